package com.zalsavan.events;

import java.time.Instant;

/**
 * A reasoning step the agent thought aloud.
 */
public record ThoughtEvent(String eventId, Instant timestamp, String content, int step) implements ZalsaVanEvent {

    @Override
    public String eventType() {
        return "thought";
    }
}
