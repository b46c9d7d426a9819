package com.zalsavan.events;

import java.time.Instant;
import java.util.Map;

/**
 * A UI component for the client to render, with its payload.
 */
public record UiComponentEvent(String eventId, Instant timestamp, String componentType,
                               Map<String, Object> payload) implements ZalsaVanEvent {

    @Override
    public String eventType() {
        return "ui.component";
    }
}
