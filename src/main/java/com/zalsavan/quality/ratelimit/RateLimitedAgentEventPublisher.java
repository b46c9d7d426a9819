package com.zalsavan.quality.ratelimit;

import com.zalsavan.events.ZalsaVanEvent;
import com.zalsavan.observability.events.AgentEventPublisher;
import com.zalsavan.observability.events.EventContext;
import com.zalsavan.observability.events.EventLevel;

import java.util.Objects;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decorator that gates an inner {@link AgentEventPublisher} behind an
 * {@link EventRateLimiter}. {@link Decision#ACCEPT} forwards;
 * {@link Decision#DROP} and {@link Decision#DEFER} drop.
 *
 * <p>Per-tenant suppression counters (logged summaries) live in the
 * underlying {@link EventRateLimiter} implementation — this layer is a
 * thin admit/drop seam.
 *
 * <p><strong>Threading:</strong> thread-safe when the delegate and
 * limiter are.
 */
public class RateLimitedAgentEventPublisher implements AgentEventPublisher {

    private static final Logger logger =
            LoggerFactory.getLogger(RateLimitedAgentEventPublisher.class);

    private final AgentEventPublisher delegate;
    private final EventRateLimiter limiter;
    private final Supplier<EventContext> contextSupplier;

    /**
     * Create a new rate-limited publisher.
     *
     * @param delegate        inner publisher (may not be {@code null})
     * @param limiter         rate limiter (may not be {@code null})
     */
    public RateLimitedAgentEventPublisher(AgentEventPublisher delegate,
                                          EventRateLimiter limiter) {
        // Without a supplier, the single-argument publish always checks EventContext.empty(), so
        // tenant identity must come through the three-argument overload.
        this(delegate, limiter, EventContext::empty);
    }

    /**
     * Create a new rate-limited publisher with an explicit
     * {@link EventContext} supplier.
     *
     * @param delegate        inner publisher
     * @param limiter         rate limiter
     * @param contextSupplier mints the {@link EventContext} used to
     *                        check each event (typically resolves the
     *                        tenant id from a {@code RunContext} or
     *                        thread-local); may not be {@code null}
     */
    public RateLimitedAgentEventPublisher(AgentEventPublisher delegate,
                                          EventRateLimiter limiter,
                                          Supplier<EventContext> contextSupplier) {
        this.delegate = Objects.requireNonNull(delegate, "delegate cannot be null");
        this.limiter = Objects.requireNonNull(limiter, "limiter cannot be null");
        this.contextSupplier = Objects.requireNonNull(contextSupplier,
                "contextSupplier cannot be null");
    }

    @Override
    public void publish(ZalsaVanEvent event) {
        // The supplier runs once per event, on the publishing thread, before the limiter is
        // consulted.
        EventContext ctx = contextSupplier.get();
        // An event published without a level is treated as INFO.
        publish(event, EventLevel.INFO, ctx);
    }

    @Override
    public void publish(ZalsaVanEvent event, EventLevel level, EventContext context) {
        // Every call uses a limiter permit, even for levels the delegate would not emit, because
        // isEnabled is not checked here. A null Decision throws NullPointerException at the
        // switch.
        Decision d = limiter.check(context);
        // This is a switch statement over an enum, so it need not be exhaustive. A Decision
        // constant added later would match no case and the event would be neither forwarded nor
        // deferred.
        switch (d) {
            case ACCEPT -> delegate.publish(event, level, context);
            // Nothing is counted here; for Resilience4jEventRateLimiter the drop was already
            // recorded inside check.
            case DROP -> { /* drop silently */ }
            case DEFER -> onDefer(event, level, context);
        }
    }

    @Override
    public boolean isEnabled(EventLevel level) {
        // Defer to the delegate. The rate limiter doesn't alter log-level
        // visibility — it admits or drops a specific (event, tenant) pair.
        return delegate.isEnabled(level);
    }

    /**
     * Hook for {@link Decision#DEFER}. Default implementation drops
     * with a debug log; subclasses can override to push onto a queue.
     */
    protected void onDefer(ZalsaVanEvent event, EventLevel level, EventContext context) {
        // The guard skips the eventType() call and argument setup when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Dropping deferred event {} (no queue configured)",
                    event.eventType());
        }
    }
}
