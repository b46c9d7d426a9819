package com.zalsavan.events;

import java.time.Instant;
import java.util.Map;

/**
 * The agent asks a person to approve an action before it runs.
 */
public record ApprovalRequestEvent(String eventId, Instant timestamp, String requestId, String actionName,
                                   String actionDescription, Map<String, Object> parameters,
                                   long timeoutMs, Map<String, Object> metadata) implements ZalsaVanEvent {

    @Override
    public String eventType() {
        return "approval.request";
    }
}
