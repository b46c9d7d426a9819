package com.zalsavan.observability.events;

import com.zalsavan.events.ZalsaVanEvent;

import java.util.ArrayList;
import java.util.List;

/** The event sink a caller hands in, as tests use it: keeps every event that reaches it. */
public final class CollectingEventPublisher implements AgentEventPublisher {

    public final List<ZalsaVanEvent> events = new ArrayList<>();

    @Override
    public void publish(ZalsaVanEvent event) {
        events.add(event);
    }

    @Override
    public void publish(ZalsaVanEvent event, EventLevel level, EventContext context) {
        events.add(event);
    }

    @Override
    public boolean isEnabled(EventLevel level) {
        return true;
    }
}
