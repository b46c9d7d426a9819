package com.zalsavan.quality.sampling;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Random head-based sampling: every event has fixed
 * probability {@link #rate()} of being captured. Simple,
 * stateless, predictable in expectation.
 */
public final class HeadBasedSamplingPolicy implements EventSamplingPolicy {

    private final double rate;

    /**
     * @param rate capture probability, must be in {@code (0, 1]}.
     *             Use {@link AlwaysCapturePolicy} for an
     *             unconditional capture without the rolling overhead.
     */
    public HeadBasedSamplingPolicy(double rate) {
        // NaN needs its own check because it fails every comparison. 0 is excluded because
        // CaptureDownsampled rejects it.
        if (Double.isNaN(rate) || rate <= 0.0 || rate > 1.0) {
            throw new IllegalArgumentException(
                    "rate must be in (0, 1], got " + rate);
        }
        this.rate = rate;
    }

    /** Sample rate ∈ (0, 1]. */
    public double rate() {
        return rate;
    }

    @Override
    public SamplingDecision sample(SamplingInput input) {
        double roll = ThreadLocalRandom.current().nextDouble();
        if (roll < rate) {
            // Even at rate 1.0 this reports CaptureDownsampled(1.0) rather than Capture.
            // nextDouble is in [0, 1), so 1.0 keeps every event.
            return new SamplingDecision.CaptureDownsampled(rate);
        }
        return SamplingDecision.Drop.INSTANCE;
    }
}
