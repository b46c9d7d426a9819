package com.zalsavan.quality.sampling;

import com.zalsavan.observability.events.EventLevel;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Per-{@link EventLevel} sample rate. CRITICAL / ERROR / WARN
 * default to rate 1.0 (always captured).
 * INFO and DEBUG default lower (0.1 / 0.01) so a busy
 * agent doesn't drown the journal in routine traffic.
 *
 * <p><strong>Custom rates.</strong> Pass a {@code Map<EventLevel,
 * Double>} to override defaults; missing levels inherit the
 * built-in defaults. Validation: every rate must be in
 * {@code [0, 1]} (0 means drop entirely).
 */
public final class PriorityBasedSamplingPolicy implements EventSamplingPolicy {

    private final EnumMap<EventLevel, Double> rates;

    public PriorityBasedSamplingPolicy(Map<EventLevel, Double> rates) {
        Objects.requireNonNull(rates, "rates cannot be null");
        // A fresh map is built on each call. Caller entries overwrite the defaults, and omitted
        // levels keep theirs: {INFO: 0.5} leaves DEBUG at 0.01.
        EnumMap<EventLevel, Double> defaults = defaults();
        defaults.putAll(rates);
        for (Map.Entry<EventLevel, Double> e : defaults.entrySet()) {
            // A null rate in the caller's map fails here with a NullPointerException on unboxing.
            double r = e.getValue();
            if (Double.isNaN(r) || r < 0.0 || r > 1.0) {
                throw new IllegalArgumentException(
                        "rate for " + e.getKey() + " must be in [0, 1], got " + r);
            }
        }
        this.rates = defaults;
    }

    /** Convenience: factory for the built-in default mapping. */
    public static PriorityBasedSamplingPolicy withDefaults() {
        return new PriorityBasedSamplingPolicy(Map.of());
    }

    @Override
    public SamplingDecision sample(SamplingInput input) {
        double rate = rates.get(input.level());
        // Rates 1.0 and 0.0 skip the roll. 0.0 must become Drop because CaptureDownsampled rejects
        // 0.
        if (rate >= 1.0) {
            return SamplingDecision.Capture.INSTANCE;
        }
        if (rate <= 0.0) {
            return SamplingDecision.Drop.INSTANCE;
        }
        // With INFO at 0.1, about one INFO event in ten is kept and reported with rate 0.1.
        double roll = ThreadLocalRandom.current().nextDouble();
        if (roll < rate) {
            return new SamplingDecision.CaptureDownsampled(rate);
        }
        return SamplingDecision.Drop.INSTANCE;
    }

    private static EnumMap<EventLevel, Double> defaults() {
        EnumMap<EventLevel, Double> d = new EnumMap<>(EventLevel.class);
        d.put(EventLevel.CRITICAL, 1.0);
        d.put(EventLevel.ERROR, 1.0);
        d.put(EventLevel.WARN, 1.0);
        d.put(EventLevel.INFO, 0.1);
        d.put(EventLevel.DEBUG, 0.01);
        return d;
    }
}
