package com.zalsavan.quality.sampling;

/**
 * Cookbook factories for the default policies.
 *
 * <p>Three named modes:
 * <ul>
 *   <li>{@link #verbose()} — keep everything (dev / staging);</li>
 *   <li>{@link #defaults()} — per-level priority;</li>
 *   <li>{@link #production()} — keep every WARN/ERROR/CRITICAL
 *       + 10 % of the other levels.</li>
 * </ul>
 */
public final class SamplingPolicies {

    private SamplingPolicies() {
        // utility class
    }

    /**
     * Verbose mode — every event captures at 100 % retention.
     * The right choice for dev, staging, and short-lived
     * debugging windows.
     */
    public static EventSamplingPolicy verbose() {
        // Returns the shared singleton rather than a new instance.
        return AlwaysCapturePolicy.INSTANCE;
    }

    /**
     * Default mode — per-level priority. CRITICAL/ERROR/WARN at
     * 100 %; INFO at 10 %; DEBUG at 1 %. Matches the
     * {@link PriorityBasedSamplingPolicy#withDefaults()}
     * mapping.
     */
    public static EventSamplingPolicy defaults() {
        // Each call builds a new instance.
        return PriorityBasedSamplingPolicy.withDefaults();
    }

    /**
     * Production-tuned mode — alias for
     * {@link ErrorAlwaysPolicy#withDefault()}, which keeps every
     * WARN/ERROR/CRITICAL plus 10 % of the other levels, lowering
     * publishing cost without hiding failures.
     */
    public static EventSamplingPolicy production() {
        // Each call builds a new instance. Unlike defaults(), DEBUG is kept at 10 % rather than 1
        // %, and kept INFO/DEBUG events report rate 0.1.
        return ErrorAlwaysPolicy.withDefault();
    }
}
