package com.zalsavan.events;

import java.time.Instant;

/**
 * A piece of streamed message text; {@code isFinal} marks the last piece of a message.
 */
public record TextDeltaEvent(String eventId, Instant timestamp, String messageId, String content, String role,
                             boolean isFinal) implements ZalsaVanEvent {

    @Override
    public String eventType() {
        return "text.delta";
    }
}
