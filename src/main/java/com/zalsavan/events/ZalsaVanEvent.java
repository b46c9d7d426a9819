package com.zalsavan.events;

import java.time.Instant;

/**
 * An event an agent run emits to its observers (UI stream, logs, spans).
 */
public sealed interface ZalsaVanEvent
        permits ThoughtEvent, TextDeltaEvent, ToolCallStartEvent, ToolCallEndEvent, BDIUpdateEvent,
        ArtifactEvent, ApprovalRequestEvent, RunStartEvent, RunEndEvent, ErrorEvent, StatusEvent,
        UiComponentEvent, AgentHierarchyEvent, SkillActivationEvent {

    String eventId();

    Instant timestamp();

    /** The event's kind as a dotted name, e.g. {@code "tool.call.end"}; sampling rules match on it. */
    String eventType();
}
