package com.zalsavan.quality.sampling;

import com.zalsavan.events.ZalsaVanEvent;
import com.zalsavan.observability.events.AgentEventPublisher;
import com.zalsavan.observability.events.EventContext;
import com.zalsavan.observability.events.EventLevel;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * {@link AgentEventPublisher} decorator that consults an
 * {@link EventSamplingPolicy} per event and only forwards events
 * the policy keeps. <code>synchronized</code>-free; drops
 * silently (no log, no metric).
 *
 * <p><strong>Level gate.</strong> {@link #isEnabled(EventLevel)} is
 * delegated unchanged; the sampling policy is consulted per event
 * in {@code publish}.
 *
 * <p><strong>Context.</strong> {@link #publish(ZalsaVanEvent)} passes the
 * context from the configured supplier (or an empty
 * {@link EventContext} when the supplier returns {@code null}) to
 * the policy, at level INFO.
 */
public final class SamplingAgentEventPublisher implements AgentEventPublisher {

    private final AgentEventPublisher delegate;
    private final EventSamplingPolicy policy;
    private final Supplier<EventContext> contextSupplier;

    /**
     * @param delegate the underlying publisher; must not be
     *                 {@code null}
     * @param policy   the sampling policy; must not be {@code null}
     */
    public SamplingAgentEventPublisher(AgentEventPublisher delegate, EventSamplingPolicy policy) {
        this(delegate, policy, EventContext::empty);
    }

    /**
     * Full constructor.
     *
     * @param delegate        the underlying publisher; must not be
     *                        {@code null}
     * @param policy          sampling policy; must not be {@code null}
     * @param contextSupplier context provider invoked per call;
     *                        must not be {@code null}; supplies
     *                        the {@link EventContext} the policy
     *                        sees.
     */
    public SamplingAgentEventPublisher(AgentEventPublisher delegate,
                                       EventSamplingPolicy policy,
                                       Supplier<EventContext> contextSupplier) {
        this.delegate = Objects.requireNonNull(delegate, "delegate cannot be null");
        this.policy = Objects.requireNonNull(policy, "policy cannot be null");
        this.contextSupplier = Objects.requireNonNull(contextSupplier, "contextSupplier cannot be null");
    }

    @Override
    public void publish(ZalsaVanEvent event) {
        // Null events are passed through to the delegate unchanged.
        if (event == null) {
            // A null event cannot form a SamplingInput, so it bypasses the policy and goes to the
            // delegate as is.
            delegate.publish(null);
            return;
        }
        // The supplier is called once per non-null publish, and a null result from it is replaced
        // by an empty context.
        EventContext ctx = contextOrEmpty();
        // This overload always samples at INFO, so a level-based policy treats every such event as
        // INFO. The context is used only for the decision and is not forwarded.
        if (shouldPublish(event, EventLevel.INFO, ctx)) {
            delegate.publish(event);
        }
    }

    @Override
    public void publish(ZalsaVanEvent event, EventLevel level, EventContext context) {
        if (event == null) {
            delegate.publish(null, level, context);
            return;
        }
        // Defensive: treat a null level as INFO and a null context
        // as the supplied one so policies don't NPE.
        EventLevel effectiveLevel = (level != null) ? level : EventLevel.INFO;
        // The supplier is invoked only when the caller passed no context.
        EventContext effectiveCtx = (context != null) ? context : contextOrEmpty();
        if (shouldPublish(event, effectiveLevel, effectiveCtx)) {
            // The delegate receives the substituted level and context, never the original nulls.
            delegate.publish(event, effectiveLevel, effectiveCtx);
        }
    }

    /**
     * Returning true does not promise that an event will be published; sampling happens later, in
     * publish.
     */
    @Override
    public boolean isEnabled(EventLevel level) {
        // No policy decision per-level — the policy operates per-
        // event, not per-level.
        return delegate.isEnabled(level);
    }

    /**
     * Derive the per-event {@link SamplingInput} from the inbound
     * parts and consult the policy. Maps
     * {@link ZalsaVanEvent#eventType()} → kind; the given level →
     * level; supplied {@link EventContext} → context.
     */
    boolean shouldPublish(ZalsaVanEvent event, EventLevel level, EventContext ctx) {
        // SamplingInput rejects a null or blank event type, so such events throw here. Exceptions
        // from the policy also propagate to the caller.
        return policy.sample(new SamplingInput(event.eventType(), level, ctx)).shouldPublish();
    }

    private EventContext contextOrEmpty() {
        EventContext ctx = contextSupplier.get();
        return (ctx != null) ? ctx : EventContext.empty();
    }
}
