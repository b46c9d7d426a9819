package com.zalsavan.events;

import java.time.Instant;
import java.util.List;

/**
 * A skill was activated for an agent, with the arguments it got.
 */
public record SkillActivationEvent(String eventId, Instant timestamp, String runId, String agentName,
                                   String skillName, String source, List<String> arguments) implements ZalsaVanEvent {

    @Override
    public String eventType() {
        return "skill.activation";
    }
}
