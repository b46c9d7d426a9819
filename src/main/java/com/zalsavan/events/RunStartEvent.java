package com.zalsavan.events;

import java.time.Instant;

/**
 * A run started for an agent on a thread, with its input.
 */
public record RunStartEvent(String eventId, Instant timestamp, String runId, String threadId,
                            String agentId, String agentName, String input) implements ZalsaVanEvent {

    @Override
    public String eventType() {
        return "run.start";
    }
}
