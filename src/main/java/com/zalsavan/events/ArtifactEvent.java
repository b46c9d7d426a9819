package com.zalsavan.events;

import java.time.Instant;
import java.util.Map;

/**
 * An artifact (document, code, chart ...) the agent produced.
 */
public record ArtifactEvent(String eventId, Instant timestamp, String artifactId, String type,
                            String title, Object content, Map<String, Object> metadata) implements ZalsaVanEvent {

    @Override
    public String eventType() {
        return "artifact";
    }
}
