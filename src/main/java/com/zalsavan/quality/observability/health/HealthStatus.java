package com.zalsavan.quality.observability.health;

/**
 * Health status levels.
 */
public enum HealthStatus {

    /**
     * Component is fully operational.
     */
    UP(0),

    /**
     * Component is operational but with reduced functionality or performance.
     */
    DEGRADED(1),

    /**
     * Health status is unknown (e.g., check timed out).
     */
    UNKNOWN(2),

    /**
     * Component is not operational.
     */
    DOWN(3);

    /**
     * The order UP < DEGRADED < UNKNOWN < DOWN drives worse(). A timed-out check therefore
     * outranks a degraded one.
     */
    private final int severity;

    HealthStatus(int severity) {
        this.severity = severity;
    }

    /**
     * Get severity level (higher = worse).
     */
    public int getSeverity() {
        return severity;
    }

    /**
     * Get the worse of two statuses.
     *
     * @param other other status
     * @return worse status
     */
    public HealthStatus worse(HealthStatus other) {
        // On a tie this status is returned. When reducing from UP, any non-UP status wins.
        return this.severity >= other.severity ? this : other;
    }

    /**
     * Check if this status allows the system to serve requests.
     *
     * @return true if UP or DEGRADED
     */
    public boolean isOperational() {
        // UNKNOWN counts as not operational.
        return this == UP || this == DEGRADED;
    }
}
