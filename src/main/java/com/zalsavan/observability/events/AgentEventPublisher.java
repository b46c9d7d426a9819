package com.zalsavan.observability.events;

import com.zalsavan.events.ZalsaVanEvent;

/**
 * Sink for agent events. The caller hands in the real sink; the quality components decorate it.
 */
public interface AgentEventPublisher {

    void publish(ZalsaVanEvent event);

    void publish(ZalsaVanEvent event, EventLevel level, EventContext context);

    boolean isEnabled(EventLevel level);
}
