package com.zalsavan.quality.sampling;

/**
 * Outcome of an {@link EventSamplingPolicy} consultation. Sealed
 * so consumers can {@code switch} exhaustively. The decision
 * tells the publisher whether to drop / forward the event and,
 * for downsampled captures, the retained sampling rate.
 */
public sealed interface SamplingDecision
        permits SamplingDecision.Capture,
                SamplingDecision.Drop,
                SamplingDecision.CaptureDownsampled {

    /** Forward the event to the underlying publisher unchanged. */
    record Capture() implements SamplingDecision {
        /**
         * Capture has no components, so all instances are equal; the shared INSTANCE avoids an
         * allocation per decision.
         */
        public static final Capture INSTANCE = new Capture();
    }

    /** Discard the event silently. */
    record Drop() implements SamplingDecision {
        public static final Drop INSTANCE = new Drop();
    }

    /**
     * Forward the event, carrying the retained sampling rate
     * ({@code samplingRate}). Used by rate-based
     * policies — the consumer can use the rate to extrapolate
     * a sampled count back to a population estimate.
     *
     * @param samplingRate retained probability in {@code (0, 1]}
     */
    record CaptureDownsampled(double samplingRate) implements SamplingDecision {
        public CaptureDownsampled {
            // A rate of 0 is rejected, so policies express "keep none" as Drop. A rate of 0.25
            // means each kept event stands for about four.
            if (Double.isNaN(samplingRate) || samplingRate <= 0.0 || samplingRate > 1.0) {
                throw new IllegalArgumentException(
                        "samplingRate must be in (0, 1], got " + samplingRate);
            }
        }
    }

    /**
     * @return true if the event should reach the delegate. All
     *         non-Drop decisions retain the event.
     */
    default boolean shouldPublish() {
        // Capture and CaptureDownsampled both publish; the rate does not affect this answer.
        return !(this instanceof Drop);
    }
}
