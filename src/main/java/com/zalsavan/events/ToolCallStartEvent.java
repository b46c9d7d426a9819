package com.zalsavan.events;

import java.time.Instant;
import java.util.Map;

/**
 * A tool call is about to run with its arguments.
 */
public record ToolCallStartEvent(String eventId, Instant timestamp, String toolCallId, String toolName,
                                 Map<String, Object> arguments) implements ZalsaVanEvent {

    @Override
    public String eventType() {
        return "tool.call.start";
    }
}
