package com.zalsavan.quality.sampling;

/**
 * The "no sampling" policy — every event captures.
 * Effectively a no-op that lets every event pipe through
 * unchanged.
 *
 * <p><strong>When to use.</strong> Dev/staging where you want to see
 * every event, or unit tests where downsampling would obscure the
 * assertion. Production should pick {@link HeadBasedSamplingPolicy}
 * or {@link PriorityBasedSamplingPolicy}.
 *
 * <p><strong>Singleton.</strong> Stateless; one instance per JVM is
 * plenty. Use {@link #INSTANCE}.
 */
public final class AlwaysCapturePolicy implements EventSamplingPolicy {

    /** Shared instance — the policy is stateless. */
    public static final AlwaysCapturePolicy INSTANCE = new AlwaysCapturePolicy();

    @Override
    public SamplingDecision sample(SamplingInput input) {
        // Input is ignored and the shared Capture is returned, so nothing is allocated per event
        // and no sampling rate is reported.
        return SamplingDecision.Capture.INSTANCE;
    }
}
