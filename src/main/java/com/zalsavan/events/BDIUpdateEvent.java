package com.zalsavan.events;

import java.time.Instant;

/**
 * A change to the agent's beliefs, desires or intentions: {@code component} changed by {@code operation} at {@code index}.
 */
public record BDIUpdateEvent(String eventId, Instant timestamp, String component, String operation,
                             int index, Object oldValue, Object newValue) implements ZalsaVanEvent {

    @Override
    public String eventType() {
        return "bdi.update";
    }
}
