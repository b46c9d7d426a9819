package com.zalsavan.quality.observability.health;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central registry for health indicators.
 * Provides health check execution and aggregation.
 */
public final class HealthRegistry {

    private static final Logger log = LoggerFactory.getLogger(HealthRegistry.class);
    /**
     * The singleton uses a 30-second default timeout per checkAll wait.
     */
    private static final HealthRegistry INSTANCE = new HealthRegistry();

    private final Map<String, HealthIndicator> indicators = new ConcurrentHashMap<>();
    private final ExecutorService executor;
    private final Duration defaultTimeout;

    private HealthRegistry() {
        this(Duration.ofSeconds(30));
    }

    /**
     * Create a health registry with specified default timeout.
     *
     * @param defaultTimeout default timeout for all indicators
     */
    public HealthRegistry(Duration defaultTimeout) {
        this.defaultTimeout = defaultTimeout;
        // The cached pool adds a thread for each check running at the same time. Daemon threads
        // mean a registry that is never shut down does not keep the JVM alive.
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "health-check");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Get the global singleton instance.
     */
    public static HealthRegistry getInstance() {
        return INSTANCE;
    }

    // ========== Registration ==========

    /**
     * Register a health indicator.
     *
     * @param indicator the indicator to register
     * @return this registry for chaining
     */
    public HealthRegistry register(HealthIndicator indicator) {
        Objects.requireNonNull(indicator, "indicator must not be null");
        String name = indicator.getName();
        // put() replaces any indicator already registered under the same name, so the last
        // registration wins. Two instances of the same class share a derived name.
        indicators.put(name, indicator);
        log.debug("Registered health indicator: {}", name);
        return this;
    }

    /**
     * Register a health indicator with custom name.
     *
     * @param name custom name
     * @param indicator the indicator to register
     * @return this registry for chaining
     */
    public HealthRegistry register(String name, HealthIndicator indicator) {
        Objects.requireNonNull(name, "name must not be null");
        Objects.requireNonNull(indicator, "indicator must not be null");
        indicators.put(name, indicator);
        log.debug("Registered health indicator: {}", name);
        return this;
    }

    /**
     * Unregister a health indicator.
     *
     * @param name indicator name to remove
     * @return true if indicator was removed
     */
    public boolean unregister(String name) {
        HealthIndicator removed = indicators.remove(name);
        if (removed != null) {
            log.debug("Unregistered health indicator: {}", name);
            return true;
        }
        return false;
    }

    /**
     * Get all registered indicator names.
     *
     * @return set of indicator names
     */
    public Set<String> getIndicatorNames() {
        // Returns a snapshot that does not change when indicators are registered or removed later.
        return Set.copyOf(indicators.keySet());
    }

    /**
     * Get the number of registered indicators.
     *
     * @return count of indicators
     */
    public int getIndicatorCount() {
        return indicators.size();
    }

    // ========== Health Checking ==========

    /**
     * Check health of a specific indicator.
     *
     * @param name indicator name
     * @return health result, or empty if not found
     */
    public Optional<HealthCheckResult> check(String name) {
        HealthIndicator indicator = indicators.get(name);
        if (indicator == null) {
            return Optional.empty();
        }
        // Runs on the caller's thread with no timeout.
        return Optional.of(checkSafely(name, indicator));
    }

    /**
     * Check health of all indicators.
     *
     * @return aggregated health result
     */
    public HealthCheckResult checkAll() {
        return checkAll(defaultTimeout);
    }

    /**
     * Check health of all indicators with custom timeout.
     *
     * @param timeout timeout for checks
     * @return aggregated health result
     */
    public HealthCheckResult checkAll(Duration timeout) {
        // An empty registry counts as healthy.
        if (indicators.isEmpty()) {
            return HealthCheckResult.up("No health indicators registered");
        }

        Instant start = Instant.now();
        Map<String, CompletableFuture<HealthCheckResult>> futures = new HashMap<>();

        for (Map.Entry<String, HealthIndicator> entry : indicators.entrySet()) {
            String name = entry.getKey();
            HealthIndicator indicator = entry.getValue();

            // Every check is submitted before any is awaited, so all of them run in parallel on
            // the registry pool.
            CompletableFuture<HealthCheckResult> future = CompletableFuture
                .supplyAsync(() -> checkSafely(name, indicator), executor);

            futures.put(name, future);
        }

        // Wait for all with timeout
        Map<String, HealthCheckResult> results = new HashMap<>();
        for (Map.Entry<String, CompletableFuture<HealthCheckResult>> entry : futures.entrySet()) {
            String name = entry.getKey();
            try {
                // Each get() receives the full timeout from the moment it is called, so the total
                // wait can exceed one timeout. A timed-out task is not cancelled and keeps its
                // pool thread.
                HealthCheckResult result = entry.getValue().get(timeout.toMillis(), TimeUnit.MILLISECONDS);
                results.put(name, result);
            } catch (TimeoutException e) {
                results.put(name, HealthCheckResult.unknown("Health check timed out"));
            } catch (InterruptedException e) {
                // Restore the flag, so the remaining waits end at once and the caller sees it.
                Thread.currentThread().interrupt();
                results.put(name, HealthCheckResult.down(e));
            } catch (Exception e) {
                // checkSafely already catches exceptions, so this catches execution failures from
                // Errors.
                results.put(name, HealthCheckResult.down(e));
            }
        }

        return aggregateResults(results, Duration.between(start, Instant.now()));
    }

    /**
     * Check health of all indicators asynchronously.
     *
     * @return future containing aggregated result
     */
    public CompletableFuture<HealthCheckResult> checkAllAsync() {
        // This occupies one pool thread for the aggregation, plus one thread per indicator inside
        // checkAll.
        return CompletableFuture.supplyAsync(this::checkAll, executor);
    }

    /**
     * Check only indicators matching a pattern.
     *
     * @param pattern regex pattern for indicator names, where * matches any characters
     * @return aggregated health result
     */
    public HealthCheckResult checkMatching(String pattern) {
        // Only * is translated. Other regex metacharacters keep their meaning, and matches() needs
        // the whole name to match. For example, "agent-*" becomes "agent-.*" and matches
        // "agent-research-bot".
        String regex = pattern.replace("*", ".*");
        Map<String, HealthCheckResult> results = new HashMap<>();

        for (Map.Entry<String, HealthIndicator> entry : indicators.entrySet()) {
            if (entry.getKey().matches(regex)) {
                // Matching checks run one after another on the caller's thread with no timeout. No
                // total duration is recorded.
                results.put(entry.getKey(), checkSafely(entry.getKey(), entry.getValue()));
            }
        }

        return aggregateResults(results, null);
    }

    // ========== Aggregation ==========

    /**
     * Get a health summary map.
     * Suitable for JSON serialization.
     *
     * @return health summary as map
     */
    public Map<String, Object> getHealthSummary() {
        Instant start = Instant.now();
        // Results follow the iteration order of the concurrent map, not registration order. The
        // checks run sequentially with no timeout.
        Map<String, HealthCheckResult> results = new LinkedHashMap<>();

        for (Map.Entry<String, HealthIndicator> entry : indicators.entrySet()) {
            results.put(entry.getKey(), checkSafely(entry.getKey(), entry.getValue()));
        }

        Duration totalDuration = Duration.between(start, Instant.now());
        // Reducing from UP means an empty registry reports UP with an empty components map.
        HealthStatus overallStatus = results.values().stream()
            .map(HealthCheckResult::getStatus)
            .reduce(HealthStatus.UP, HealthStatus::worse);

        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("status", overallStatus.name());
        summary.put("timestamp", Instant.now().toString());
        summary.put("totalDurationMs", totalDuration.toMillis());

        Map<String, Object> components = new LinkedHashMap<>();
        for (Map.Entry<String, HealthCheckResult> entry : results.entrySet()) {
            components.put(entry.getKey(), entry.getValue().toMap());
        }
        summary.put("components", components);

        return summary;
    }

    /**
     * Get quick status using a short per-indicator timeout.
     *
     * @return overall status estimate
     */
    public HealthStatus getQuickStatus() {
        // Check every indicator with the short timeout
        return indicators.values().stream()
            .map(this::checkQuickly)
            .map(HealthCheckResult::getStatus)
            .reduce(HealthStatus.UP, HealthStatus::worse);
    }

    // ========== Internal Methods ==========

    private HealthCheckResult checkSafely(String name, HealthIndicator indicator) {
        Instant start = Instant.now();
        try {
            HealthCheckResult result = indicator.check();
            Duration duration = Duration.between(start, Instant.now());
            return result.withDuration(duration);
        } catch (Exception e) {
            log.warn("Health check failed for {}: {}", name, e.getMessage());
            Duration duration = Duration.between(start, Instant.now());
            return HealthCheckResult.down(e).withDuration(duration);
        }
    }

    /**
     * getQuickStatus calls this for each indicator in turn, so n slow indicators take about 2n
     * seconds. The indicator's own getTimeout() is not consulted.
     */
    private HealthCheckResult checkQuickly(HealthIndicator indicator) {
        // Use shorter timeout for quick check
        try {
            return indicator.checkWithTimeout(Duration.ofSeconds(2));
        } catch (Exception e) {
            return HealthCheckResult.down(e);
        }
    }

    /**
     * The overall status is the worst one, but the message counts only UP results. For example, 3
     * UP and 1 DEGRADED gives "3/4 components healthy" with status DEGRADED.
     */
    private HealthCheckResult aggregateResults(Map<String, HealthCheckResult> results, Duration totalDuration) {
        // This is reached from checkMatching when no name matches.
        if (results.isEmpty()) {
            return HealthCheckResult.up("No health indicators checked");
        }

        // Determine overall status (worst of all)
        HealthStatus overallStatus = results.values().stream()
            .map(HealthCheckResult::getStatus)
            .reduce(HealthStatus.UP, HealthStatus::worse);

        // Count statuses
        long upCount = results.values().stream()
            .filter(r -> r.getStatus() == HealthStatus.UP)
            .count();
        long totalCount = results.size();

        // Build message
        String message = String.format("%d/%d components healthy", upCount, totalCount);

        // Build details
        Map<String, Object> details = results.entrySet().stream()
            .collect(Collectors.toMap(
                Map.Entry::getKey,
                e -> e.getValue().toMap(),
                (a, b) -> a,
                LinkedHashMap::new
            ));

        HealthCheckResult result = HealthCheckResult.of(overallStatus, message)
            .withDetails(details);

        // checkMatching passes null here, leaving the result without a duration.
        if (totalDuration != null) {
            result = result.withDuration(totalDuration);
        }

        return result;
    }

    /**
     * Clear all indicators.
     */
    public void clear() {
        indicators.clear();
    }

    /**
     * Shutdown the executor service.
     */
    public void shutdown() {
        // After shutdown, checkAll and checkAllAsync can no longer submit work to the executor.
        // Checks still running after 5 seconds are interrupted.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
