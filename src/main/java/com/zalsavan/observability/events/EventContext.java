package com.zalsavan.observability.events;

/**
 * Who an event belongs to: tenant, session, agent and trace. Any part may be null.
 */
public record EventContext(String tenantId, String sessionId, String agentId, String traceId) {

    private static final EventContext EMPTY = new EventContext(null, null, null, null);

    /** A context with every part null. */
    public static EventContext empty() {
        return EMPTY;
    }
}
