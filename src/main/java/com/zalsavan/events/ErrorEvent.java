package com.zalsavan.events;

import java.time.Instant;
import java.util.Map;

/**
 * An error in a run; {@code recoverable} tells whether the run goes on.
 */
public record ErrorEvent(String eventId, Instant timestamp, String runId, String code, String message,
                         Map<String, Object> details, boolean recoverable) implements ZalsaVanEvent {

    @Override
    public String eventType() {
        return "error";
    }
}
