package com.zalsavan.events;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * The current tree of agents, one map per node.
 */
public record AgentHierarchyEvent(String eventId, Instant timestamp, List<Map<String, Object>> agentNodes) implements ZalsaVanEvent {

    @Override
    public String eventType() {
        return "agent.hierarchy";
    }
}
