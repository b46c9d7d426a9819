package com.zalsavan.quality.sampling;

import com.zalsavan.observability.events.EventContext;
import com.zalsavan.observability.events.EventLevel;

import java.util.Objects;

/**
 * Inputs that an {@link EventSamplingPolicy} consults when
 * deciding whether to forward an event to the underlying publisher:
 * event type, level, and the {@link EventContext}.
 *
 * @param eventKind dotted event type (e.g.,
 *                  {@code llm.called}); mirrors
 *                  {@code ZalsaVanEvent#eventType()}
 * @param level     severity band
 * @param context   tenant / agent / trace correlation envelope
 */
public record SamplingInput(String eventKind, EventLevel level, EventContext context) {

    /**
     * All three fields are required, so publishers substitute EventContext.empty() for a missing
     * context first. Blank kinds are rejected, so rule matchers never see an empty kind.
     */
    public SamplingInput {
        Objects.requireNonNull(eventKind, "eventKind cannot be null");
        Objects.requireNonNull(level, "level cannot be null");
        Objects.requireNonNull(context, "context cannot be null");
        if (eventKind.isBlank()) {
            throw new IllegalArgumentException("eventKind cannot be blank");
        }
    }
}
