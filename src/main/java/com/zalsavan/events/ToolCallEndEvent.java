package com.zalsavan.events;

import java.time.Instant;
import java.util.Map;

/**
 * A tool call finished, with its result or error.
 */
public record ToolCallEndEvent(String eventId, Instant timestamp, String toolCallId, String toolName,
                               Object result, boolean success, String error, long durationMs) implements ZalsaVanEvent {

    @Override
    public String eventType() {
        return "tool.call.end";
    }
}
