package com.zalsavan.quality.ratelimit;

import com.zalsavan.events.ThoughtEvent;
import com.zalsavan.events.ZalsaVanEvent;
import com.zalsavan.observability.events.CollectingEventPublisher;
import com.zalsavan.observability.events.EventContext;
import com.zalsavan.observability.events.EventLevel;
import io.github.resilience4j.ratelimiter.RateLimiterConfig;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RateLimitedAgentEventPublisherTest {

    private static final ZalsaVanEvent EVENT = new ThoughtEvent("e1", Instant.now(), "thinking", 1);

    private static EventContext tenant(String id) {
        return new EventContext(id, "s", "a", "t");
    }

    @Test
    void dropsEventsPastEachTenantsLimitAndFlushesTheCounts() {
        CollectingEventPublisher sink = new CollectingEventPublisher();
        Resilience4jEventRateLimiter limiter = new Resilience4jEventRateLimiter(2, Duration.ofMinutes(1));
        RateLimitedAgentEventPublisher publisher = new RateLimitedAgentEventPublisher(sink, limiter);

        for (int i = 0; i < 3; i++) {
            publisher.publish(EVENT, EventLevel.INFO, tenant("t1"));
        }
        publisher.publish(EVENT, EventLevel.INFO, tenant("t2"));
        for (int i = 0; i < 3; i++) {
            publisher.publish(EVENT); // no tenant: the default tenant's budget
        }

        assertEquals(5, sink.events.size());
        assertEquals(1, limiter.getDropCount("t1"));
        assertEquals(0, limiter.getDropCount("t2"));
        assertEquals(1, limiter.getDropCount(null));
        assertEquals(Map.of("t1", 1L, Resilience4jEventRateLimiter.DEFAULT_TENANT, 1L),
                limiter.flushDropCounters());
        assertTrue(limiter.flushDropCounters().isEmpty());
    }

    @Test
    void registeredTenantGetsItsOwnLimit() {
        CollectingEventPublisher sink = new CollectingEventPublisher();
        Resilience4jEventRateLimiter limiter = new Resilience4jEventRateLimiter(1, Duration.ofMinutes(1));
        limiter.registerTenant("big", RateLimiterConfig.custom()
                .limitForPeriod(3).limitRefreshPeriod(Duration.ofMinutes(1))
                .timeoutDuration(Duration.ZERO).build());
        RateLimitedAgentEventPublisher publisher = new RateLimitedAgentEventPublisher(
                sink, limiter, () -> tenant("big"));

        for (int i = 0; i < 4; i++) {
            publisher.publish(EVENT);
        }

        assertEquals(3, sink.events.size());
        assertEquals(1, limiter.getDropCount("big"));
    }
}
