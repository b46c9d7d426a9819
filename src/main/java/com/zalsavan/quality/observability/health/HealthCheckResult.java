package com.zalsavan.quality.observability.health;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The outcome of one health check: a status, an optional message, details and how long the
 * check took.
 * <p>
 * Immutable; the {@code with...} methods return a copy with the change applied.
 */
public final class HealthCheckResult {

    private final HealthStatus status;
    private final String message;
    private final Map<String, Object> details;
    private final Duration duration;

    private HealthCheckResult(HealthStatus status, String message, Map<String, Object> details,
                              Duration duration) {
        this.status = status;
        this.message = message;
        this.details = Collections.unmodifiableMap(details);
        this.duration = duration;
    }

    public static HealthCheckResult up() {
        return of(HealthStatus.UP, null);
    }

    public static HealthCheckResult up(String message) {
        return of(HealthStatus.UP, message);
    }

    public static HealthCheckResult down() {
        return of(HealthStatus.DOWN, null);
    }

    /**
     * DOWN because of an exception: its message (or class name when it has none) becomes the
     * message, and its class the {@code error} detail.
     */
    public static HealthCheckResult down(Throwable error) {
        String message = error.getMessage() != null ? error.getMessage() : error.getClass().getName();
        return of(HealthStatus.DOWN, message).withDetail("error", error.getClass().getName());
    }

    public static HealthCheckResult degraded(String message) {
        return of(HealthStatus.DEGRADED, message);
    }

    public static HealthCheckResult unknown(String message) {
        return of(HealthStatus.UNKNOWN, message);
    }

    public static HealthCheckResult of(HealthStatus status, String message) {
        return new HealthCheckResult(status, message, new LinkedHashMap<>(), null);
    }

    /** A copy with one more detail (a repeated key replaces the earlier value). */
    public HealthCheckResult withDetail(String key, Object value) {
        Map<String, Object> copy = new LinkedHashMap<>(details);
        copy.put(key, value);
        return new HealthCheckResult(status, message, copy, duration);
    }

    /** A copy with all the given details added. */
    public HealthCheckResult withDetails(Map<String, ?> more) {
        Map<String, Object> copy = new LinkedHashMap<>(details);
        copy.putAll(more);
        return new HealthCheckResult(status, message, copy, duration);
    }

    /** A copy that records how long the check took. */
    public HealthCheckResult withDuration(Duration checkDuration) {
        return new HealthCheckResult(status, message, details, checkDuration);
    }

    public HealthStatus getStatus() {
        return status;
    }

    /**
     * The result as a map suitable for JSON: {@code status} (the status name), then
     * {@code message}, {@code details} and {@code durationMs} where present.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("status", status.name());
        if (message != null) {
            map.put("message", message);
        }
        if (!details.isEmpty()) {
            map.put("details", details);
        }
        if (duration != null) {
            map.put("durationMs", duration.toMillis());
        }
        return map;
    }
}
