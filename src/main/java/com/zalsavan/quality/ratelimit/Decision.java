package com.zalsavan.quality.ratelimit;

/**
 * Outcome a {@link EventRateLimiter} reports for an event.
 *
 * <ul>
 *   <li>{@link #ACCEPT} — forward to the inner publisher.</li>
 *   <li>{@link #DROP} — silently drop. Bump the suppression counter; do
 *       not call the inner publisher.</li>
 *   <li>{@link #DEFER} — buffer for later delivery (currently not
 *       implemented; treated as DROP by {@link RateLimitedAgentEventPublisher}).</li>
 * </ul>
 */
public enum Decision {
    ACCEPT,
    DROP,
    /**
     * Resilience4jEventRateLimiter returns only ACCEPT or DROP. DEFER reaches the publisher's
     * onDefer hook instead.
     */
    DEFER
}
