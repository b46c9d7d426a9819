package com.zalsavan.quality.ratelimit;

import com.zalsavan.observability.events.EventContext;

import io.github.resilience4j.ratelimiter.RateLimiter;
import io.github.resilience4j.ratelimiter.RateLimiterConfig;
import io.github.resilience4j.ratelimiter.RateLimiterRegistry;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link EventRateLimiter} backed by Resilience4j's per-tenant
 * {@link RateLimiter}. Each tenant gets its own limiter; tenants without
 * a registered config use the default config.
 *
 * <p>Suppression counters are maintained per tenant and surfaced via
 * {@link #flushDropCounters()} for periodic emission as a summary event.
 *
 * <p><strong>Threading:</strong> thread-safe.
 */
public final class Resilience4jEventRateLimiter implements EventRateLimiter {

    private static final Logger logger =
            LoggerFactory.getLogger(Resilience4jEventRateLimiter.class);

    /** Tenant id used when the inbound context carries none. */
    public static final String DEFAULT_TENANT = "__default__";

    private final RateLimiterRegistry registry;
    private final RateLimiterConfig defaultConfig;
    private final ConcurrentMap<String, AtomicLong> dropsByTenant = new ConcurrentHashMap<>();

    /**
     * Construct with a default per-tenant config.
     *
     * @param defaultConfig applied to any tenant without a per-tenant override
     */
    public Resilience4jEventRateLimiter(RateLimiterConfig defaultConfig) {
        this.defaultConfig = Objects.requireNonNull(defaultConfig, "defaultConfig");
        // Every limiter the registry creates without an explicit config uses defaultConfig.
        this.registry = RateLimiterRegistry.of(defaultConfig);
    }

    /**
     * Convenience constructor: build the default per-tenant config inline.
     *
     * @param limit            maximum events admitted per refresh period
     *                         (window)
     * @param period           the limiter's time window; Resilience4j
     *                         calls this a "refresh period" — every
     *                         {@code period} the bucket is
     *                         reset to {@code limit} permits
     */
    public Resilience4jEventRateLimiter(int limit, Duration period) {
        // A zero timeout makes acquirePermission fail at once instead of waiting, so check never
        // blocks the publisher. With limit 1000 and period 1s, the 1001st event in a window is
        // dropped.
        this(RateLimiterConfig.custom()
                .limitForPeriod(limit)
                .limitRefreshPeriod(period)
                .timeoutDuration(Duration.ZERO)
                .build());
    }

    /**
     * Convenience constructor: defaults to 1000 events/second/tenant.
     */
    public Resilience4jEventRateLimiter() {
        this(1000, Duration.ofSeconds(1));
    }

    /**
     * Register a tenant-specific limit. The supplied config replaces the
     * default for the given tenant id.
     */
    public void registerTenant(String tenantId, RateLimiterConfig config) {
        Objects.requireNonNull(tenantId, "tenantId");
        Objects.requireNonNull(config, "config");
        // The registry hands back a limiter that already exists under this name unchanged, so a
        // limiter made by an earlier check is removed first and the new config takes its place.
        registry.remove(tenantId);
        registry.rateLimiter(tenantId, config);
    }

    @Override
    public Decision check(EventContext context) {
        String tenant = resolveTenant(context);
        // Limiters are created lazily, one per resolved tenant key, and nothing here removes them.
        // The registry grows with the number of distinct tenant ids.
        RateLimiter limiter = registry.rateLimiter(tenant, defaultConfig);
        if (limiter.acquirePermission()) {
            return Decision.ACCEPT;
        }
        // A counter exists only after a tenant's first drop. Counters stay in the map after a
        // flush, reset to zero.
        dropsByTenant.computeIfAbsent(tenant, t -> new AtomicLong()).incrementAndGet();
        return Decision.DROP;
    }

    /**
     * Atomically read and reset the per-tenant drop counters. Returns a
     * map of {@code tenantId → drop count since last flush}. Empty map
     * when no drops have occurred since the last call. Caller is
     * responsible for emitting these as a non-canonical observability
     * event (NOT a {@code ZalsaVanEvent}).
     */
    public Map<String, Long> flushDropCounters() {
        Map<String, Long> snapshot = new HashMap<>();
        // Each counter is swapped to zero on its own, not across all tenants at once. A drop that
        // lands after a tenant is read is carried into the next flush rather than lost.
        dropsByTenant.forEach((tenant, counter) -> {
            long n = counter.getAndSet(0);
            if (n > 0) {
                snapshot.put(tenant, n);
                logger.info("ratelimit.dropped tenant={} count={} (window flush)",
                        tenant, n);
            }
        });
        // The returned map is immutable, and later drops do not change it.
        return Map.copyOf(snapshot);
    }

    /**
     * Lookup the current drop counter for a tenant (read-only; does not reset).
     */
    public long getDropCount(String tenantId) {
        // A null id maps to DEFAULT_TENANT as in resolveTenant. A blank id is looked up as given.
        AtomicLong c = dropsByTenant.get(tenantId == null ? DEFAULT_TENANT : tenantId);
        return c == null ? 0L : c.get();
    }

    private static String resolveTenant(EventContext context) {
        if (context == null) {
            return DEFAULT_TENANT;
        }
        String t = context.tenantId();
        // A null, empty or whitespace-only tenant id resolves to DEFAULT_TENANT, so all such
        // callers share one limiter and one drop counter.
        return (t == null || t.isBlank()) ? DEFAULT_TENANT : t;
    }
}
