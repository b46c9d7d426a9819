package com.zalsavan.events;

import java.time.Instant;

/**
 * A run ended, with its status and result.
 */
public record RunEndEvent(String eventId, Instant timestamp, String runId, String status, String result,
                          long durationMs) implements ZalsaVanEvent {

    @Override
    public String eventType() {
        return "run.end";
    }
}
