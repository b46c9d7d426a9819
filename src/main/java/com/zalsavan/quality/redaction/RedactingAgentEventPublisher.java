package com.zalsavan.quality.redaction;

import com.zalsavan.events.AgentHierarchyEvent;
import com.zalsavan.events.ApprovalRequestEvent;
import com.zalsavan.events.ArtifactEvent;
import com.zalsavan.events.BDIUpdateEvent;
import com.zalsavan.events.ErrorEvent;
import com.zalsavan.events.RunEndEvent;
import com.zalsavan.events.RunStartEvent;
import com.zalsavan.events.SkillActivationEvent;
import com.zalsavan.events.StatusEvent;
import com.zalsavan.events.TextDeltaEvent;
import com.zalsavan.events.ThoughtEvent;
import com.zalsavan.events.ZalsaVanEvent;
import com.zalsavan.events.ToolCallEndEvent;
import com.zalsavan.events.ToolCallStartEvent;
import com.zalsavan.events.UiComponentEvent;
import com.zalsavan.observability.events.AgentEventPublisher;
import com.zalsavan.observability.events.EventContext;
import com.zalsavan.observability.events.EventLevel;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Decorator that scrubs secrets / PII from chat-visible string fields on a
 * {@link ZalsaVanEvent} before forwarding to the inner
 * {@link AgentEventPublisher}. String fields the redactor's pre-filter
 * reports as clean are passed through unscrubbed.
 *
 * <p>Composition order in the publisher chain (recommended):
 * {@code Redacting → Otel → Annotating → SystemInfra → User}. The
 * redactor goes outermost so spans, file sinks, and downstream concerns
 * only ever see scrubbed payloads.
 *
 * <p><strong>Exceptions:</strong> exceptions thrown by the redactor or by
 * the inner publisher's chain are propagated.
 *
 * <p><strong>Threading:</strong> thread-safe.
 */
public final class RedactingAgentEventPublisher implements AgentEventPublisher {

    private final AgentEventPublisher delegate;
    private final Redactor redactor;
    private final Supplier<EventContext> contextSupplier;

    /**
     * @param delegate inner publisher (may not be {@code null})
     * @param redactor pattern-based scrubber
     */
    public RedactingAgentEventPublisher(AgentEventPublisher delegate, Redactor redactor) {
        // Audit context defaults to EventContext.empty() for every event published without one.
        this(delegate, redactor, EventContext::empty);
    }

    /**
     * @param delegate        inner publisher
     * @param redactor        pattern-based scrubber
     * @param contextSupplier supplier for the {@link EventContext} fed to
     *                        the redactor's audit log line when publish
     *                        is given none
     */
    public RedactingAgentEventPublisher(AgentEventPublisher delegate,
                                        Redactor redactor,
                                        Supplier<EventContext> contextSupplier) {
        this.delegate = Objects.requireNonNull(delegate, "delegate cannot be null");
        this.redactor = Objects.requireNonNull(redactor, "redactor cannot be null");
        this.contextSupplier = Objects.requireNonNull(contextSupplier, "contextSupplier cannot be null");
    }

    @Override
    public void publish(ZalsaVanEvent event) {
        // The delegate receives a newly built event, never the caller's instance.
        delegate.publish(scrub(event, contextSupplier.get()));
    }

    @Override
    public void publish(ZalsaVanEvent event, EventLevel level, EventContext context) {
        delegate.publish(scrub(event, context), level, context);
    }

    @Override
    public boolean isEnabled(EventLevel level) {
        return delegate.isEnabled(level);
    }

    /**
     * Rewrite the chat-visible string fields of {@code event} through the
     * configured redactor. Returns a new event of the same concrete type
     * — the input is never mutated.
     */
    private ZalsaVanEvent scrub(ZalsaVanEvent event, EventContext eventContext) {
        if (event == null) {
            // A null event reaches the delegate as null.
            return null;
        }
        // The redaction context is the one given to publish, or the supplier's when publish takes
        // none, and the scope is always LOG_ATTR.
        RedactionContext ctx = contextFor(RedactionScope.LOG_ATTR, eventContext);
        // A switch expression over types must be exhaustive, and there is no default. A new
        // ZalsaVanEvent subtype needs its own case here, or this will not compile.
        return switch (event) {
            // Ids, timestamps and structural fields are copied unchanged; only chat-visible text
            // and payload fields are rewritten.
            case ThoughtEvent e -> new ThoughtEvent(
                    e.eventId(), e.timestamp(), str(e.content(), ctx), e.step());
            case TextDeltaEvent e -> new TextDeltaEvent(
                    e.eventId(), e.timestamp(), e.messageId(),
                    str(e.content(), ctx), e.role(), e.isFinal());
            case ToolCallStartEvent e -> new ToolCallStartEvent(
                    e.eventId(), e.timestamp(), e.toolCallId(), e.toolName(),
                    map(e.arguments(), ctx));
            case ToolCallEndEvent e -> new ToolCallEndEvent(
                    e.eventId(), e.timestamp(), e.toolCallId(), e.toolName(),
                    redactor.scrubValue(e.result(), ctx),
                    e.success(), str(e.error(), ctx), e.durationMs());
            case BDIUpdateEvent e -> new BDIUpdateEvent(
                    e.eventId(), e.timestamp(), e.component(), e.operation(),
                    e.index(),
                    redactor.scrubValue(e.oldValue(), ctx),
                    redactor.scrubValue(e.newValue(), ctx));
            case ArtifactEvent e -> new ArtifactEvent(
                    e.eventId(), e.timestamp(), e.artifactId(), e.type(),
                    str(e.title(), ctx),
                    redactor.scrubValue(e.content(), ctx),
                    map(e.metadata(), ctx));
            case ApprovalRequestEvent e -> new ApprovalRequestEvent(
                    e.eventId(), e.timestamp(), e.requestId(), e.actionName(),
                    str(e.actionDescription(), ctx),
                    map(e.parameters(), ctx),
                    e.timeoutMs(),
                    map(e.metadata(), ctx));
            case RunStartEvent e -> new RunStartEvent(
                    e.eventId(), e.timestamp(), e.runId(), e.threadId(),
                    e.agentId(), e.agentName(), str(e.input(), ctx));
            case RunEndEvent e -> new RunEndEvent(
                    e.eventId(), e.timestamp(), e.runId(), e.status(),
                    str(e.result(), ctx), e.durationMs());
            case ErrorEvent e -> new ErrorEvent(
                    e.eventId(), e.timestamp(), e.runId(), e.code(),
                    str(e.message(), ctx),
                    map(e.details(), ctx), e.recoverable());
            case StatusEvent e -> new StatusEvent(
                    e.eventId(), e.timestamp(), e.runId(), e.statusType(),
                    str(e.message(), ctx), e.agentName(), e.availableTools());
            case UiComponentEvent e -> new UiComponentEvent(
                    e.eventId(), e.timestamp(), e.componentType(),
                    map(e.payload(), ctx));
            case AgentHierarchyEvent e -> new AgentHierarchyEvent(
                    e.eventId(), e.timestamp(),
                    listOfMaps(e.agentNodes(), ctx));
            case SkillActivationEvent e -> new SkillActivationEvent(
                    e.eventId(), e.timestamp(), e.runId(), e.agentName(),
                    e.skillName(), e.source(),
                    e.arguments().stream().map(arg -> str(arg, ctx)).toList());
        };
    }

    private String str(String s, RedactionContext ctx) {
        // If the pre-filter reports the string as clean, it is returned unscrubbed. Anything the
        // pre-filter misses stays in the output.
        if (s == null || !redactor.maybeContainsSensitive(s)) {
            return s;
        }
        return redactor.scrubString(s, ctx).text();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> map(Map<String, Object> m, RedactionContext ctx) {
        if (m == null) {
            return null;
        }
        // The cast is unchecked and relies on scrubValue returning a map when given a map.
        return (Map<String, Object>) redactor.scrubValue(m, ctx);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> listOfMaps(List<Map<String, Object>> list, RedactionContext ctx) {
        if (list == null) {
            return null;
        }
        // The cast is unchecked and relies on scrubValue keeping the list-of-maps shape.
        return (List<Map<String, Object>>) redactor.scrubValue(list, ctx);
    }

    private RedactionContext contextFor(RedactionScope scope, EventContext ctx) {
        // A null context is replaced with EventContext.empty(), so the listener's format never
        // sees a null context.
        return new RedactionContext(
                ctx == null ? EventContext.empty() : ctx,
                scope,
                Optional.empty());
    }
}
