/*
 * Keeps every WARN, ERROR and CRITICAL event as a plain capture, and keeps any other level only
 * when a uniform random draw falls below the configured rate, tagging it with that rate.
 */
package com.zalsavan.quality.sampling;

import com.zalsavan.observability.events.EventLevel;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Capture everything at WARN, ERROR, or CRITICAL; downsample
 * every other level at the configured low rate (default 0.1).
 */
public final class ErrorAlwaysPolicy implements EventSamplingPolicy {

    private final double infoDebugRate;

    public ErrorAlwaysPolicy(double infoDebugRate) {
        // NaN fails every comparison, so it is checked explicitly; zero is refused because
        // CaptureDownsampled rejects a rate of 0.
        if (Double.isNaN(infoDebugRate) || infoDebugRate <= 0.0 || infoDebugRate > 1.0) {
            throw new IllegalArgumentException(
                    "infoDebugRate must be in (0, 1], got " + infoDebugRate);
        }
        this.infoDebugRate = infoDebugRate;
    }

    /** Default: 0.1 for INFO/DEBUG. */
    public static ErrorAlwaysPolicy withDefault() {
        return new ErrorAlwaysPolicy(0.1);
    }

    public double infoDebugRate() {
        return infoDebugRate;
    }

    @Override
    public SamplingDecision sample(SamplingInput input) {
        EventLevel level = input.level();
        if (level == EventLevel.WARN
                || level == EventLevel.ERROR
                || level == EventLevel.CRITICAL) {
            return SamplingDecision.Capture.INSTANCE;
        }
        double roll = ThreadLocalRandom.current().nextDouble();
        // With rate 0.1, a draw of 0.07 keeps the event and 0.3 drops it; rate 1.0 keeps every
        // event, since nextDouble is below 1.
        if (roll < infoDebugRate) {
            return new SamplingDecision.CaptureDownsampled(infoDebugRate);
        }
        return SamplingDecision.Drop.INSTANCE;
    }
}
