package com.zalsavan.quality.ratelimit;

import com.zalsavan.observability.events.EventContext;

/**
 * Decides whether an inbound {@code (ZalsaVanEvent, EventContext)} pair
 * should be forwarded, dropped, or deferred before it reaches the inner
 * {@link com.zalsavan.observability.events.AgentEventPublisher}.
 *
 * <p>Implementations are expected to key on tenant identity carried by the
 * {@link EventContext} (typically {@code context.tenantId()} or a
 * derived key). When no tenant is set, implementations must apply
 * their configured default key so a single noisy caller can't
 * cross-pollinate to others.
 *
 * <p>Implementations <strong>must</strong> be thread-safe — the publisher
 * does not synchronize around the {@link #check(EventContext)} call.
 */
public interface EventRateLimiter {

    /**
     * Decide whether the supplied event should be admitted.
     *
     * @param context resolved {@link EventContext} carrying the tenant
     *                and other identity fields the limiter keys on.
     *                Never {@code null}; may have an empty tenantId.
     * @return the {@link Decision}.
     */
    Decision check(EventContext context);
}
