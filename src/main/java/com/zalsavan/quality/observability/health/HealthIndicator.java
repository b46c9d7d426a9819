package com.zalsavan.quality.observability.health;

import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Interface for components that can report their health status.
 * Implementations should be thread-safe and handle exceptions gracefully.
 */
@FunctionalInterface
public interface HealthIndicator {

    /**
     * Default timeout for health checks.
     */
    Duration DEFAULT_TIMEOUT = Duration.ofSeconds(10);

    /**
     * Perform a health check.
     * Implementations should not throw exceptions but return HealthCheckResult.down() instead.
     *
     * @return the health check result
     */
    HealthCheckResult check();

    /**
     * Get the name of this health indicator.
     * Used for identification in health reports.
     *
     * @return indicator name (default: derived from class name)
     */
    default String getName() {
        String className = getClass().getSimpleName();
        if (className.endsWith("HealthIndicator")) {
            // 15 is the length of "HealthIndicator", so "DatabaseHealthIndicator" yields
            // "database". Anonymous classes have an empty simple name, which is why the factory
            // methods below override getName().
            return className.substring(0, className.length() - 15).toLowerCase(Locale.ROOT);
        }
        return className.toLowerCase(Locale.ROOT);
    }

    /**
     * Get the timeout for this health check.
     *
     * @return timeout duration
     */
    default Duration getTimeout() {
        return DEFAULT_TIMEOUT;
    }

    /**
     * Execute the health check asynchronously.
     *
     * @return a future containing the health check result
     */
    default CompletableFuture<HealthCheckResult> checkAsync() {
        // No executor is given, so the check runs on the common ForkJoinPool. The timing starts
        // inside the task, so time spent waiting in the queue is not counted.
        return CompletableFuture.supplyAsync(() -> {
            Instant start = Instant.now();
            try {
                HealthCheckResult result = check();
                Duration duration = Duration.between(start, Instant.now());
                return result.withDuration(duration);
            } catch (Exception e) {
                Duration duration = Duration.between(start, Instant.now());
                return HealthCheckResult.down(e).withDuration(duration);
            }
        });
    }

    /**
     * Check with timeout.
     * Returns unknown status if timeout exceeded.
     *
     * @param timeout maximum time to wait
     * @return the health check result
     */
    default HealthCheckResult checkWithTimeout(Duration timeout) {
        // checkAsync already turns exceptions from check() into DOWN, so what normally arrives
        // here is the timeout raised by orTimeout. The underlying task is not cancelled and keeps
        // running after the timeout.
        try {
            return checkAsync()
                .orTimeout(timeout.toMillis(), TimeUnit.MILLISECONDS)
                .join();
        } catch (Exception e) {
            return HealthCheckResult.unknown("Health check timed out after " + timeout.toMillis() + "ms")
                .withDetail("timeout_ms", timeout.toMillis());
        }
    }

    // ========== Factory methods ==========

    /**
     * Create a simple health indicator from a boolean supplier.
     *
     * @param name the indicator name
     * @param healthCheck the health check logic
     * @return a new health indicator
     */
    static HealthIndicator of(String name, BooleanSupplier healthCheck) {
        return new HealthIndicator() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public HealthCheckResult check() {
                try {
                    // A false result maps to DOWN with no message. A thrown exception maps to
                    // down(e).
                    return healthCheck.getAsBoolean()
                        ? HealthCheckResult.up()
                        : HealthCheckResult.down();
                } catch (Exception e) {
                    return HealthCheckResult.down(e);
                }
            }
        };
    }

    /**
     * Create a health indicator from a result supplier.
     *
     * @param name the indicator name
     * @param healthCheck the health check logic
     * @return a new health indicator
     */
    static HealthIndicator of(String name, Supplier<HealthCheckResult> healthCheck) {
        return new HealthIndicator() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public HealthCheckResult check() {
                try {
                    return healthCheck.get();
                } catch (Exception e) {
                    return HealthCheckResult.down(e);
                }
            }
        };
    }
}
