package com.zalsavan.quality.sandbox;

/**
 * Best-effort resource telemetry — every backend reports what it can and leaves the rest at
 * {@link #UNKNOWN}. Callers that need strict numbers should pick a backend that supports it.
 */
public record ResourceUsage(
        long peakMemoryMb,
        long cpuMillis,
        long diskBytes,
        long wallClockMs) {

    /**
     * Sentinel for a field the backend could not measure. Compare against it before summing or
     * averaging, since -1 would skew totals.
     */
    public static final long UNKNOWN = -1L;

    public static ResourceUsage unknown() {
        return new ResourceUsage(UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN);
    }
}
