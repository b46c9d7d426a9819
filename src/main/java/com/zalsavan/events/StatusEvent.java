package com.zalsavan.events;

import java.time.Instant;
import java.util.List;

/**
 * A status change of a run, with the agent's available tools.
 */
public record StatusEvent(String eventId, Instant timestamp, String runId, String statusType,
                          String message, String agentName, List<String> availableTools) implements ZalsaVanEvent {

    @Override
    public String eventType() {
        return "status";
    }
}
