package com.zalsavan.quality.observability.health;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalsavan.agents.Agent;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.quality.observability.Metrics;
import com.zalsavan.roles.Role;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class HealthRegistryTest {

    record TestAgent(String id, String name, Supplier<LLMClient> client) implements Agent {
        public LLMClient llm() { return client.get(); }
        public List<Role> roles() { return List.of(); }
        public String chat(String message) { return message; }
    }

    private static final LLMClient CLIENT = (prompt, system, temperature, maxTokens) -> new ChatResponse("ok");

    @Test
    @SuppressWarnings("unchecked")
    void worstStatusWinsAndTimedOutCheckIsUnknown() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        HealthRegistry registry = new HealthRegistry(Duration.ofSeconds(5))
            .register(HealthIndicator.of("db", () -> true))
            .register(HealthIndicator.of("cache", () -> HealthCheckResult.degraded("slow cache")))
            .register(HealthIndicator.of("queue", () -> {
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return HealthCheckResult.up();
            }));

        Map<String, Object> all = registry.checkAll(Duration.ofMillis(300)).toMap();
        release.countDown();
        assertEquals("UNKNOWN", all.get("status"));
        assertEquals("1/3 components healthy", all.get("message"));
        Map<String, Map<String, Object>> details = (Map<String, Map<String, Object>>) all.get("details");
        assertEquals("UNKNOWN", details.get("queue").get("status"));
        assertEquals("DEGRADED", details.get("cache").get("status"));

        Map<String, Object> summary = registry.getHealthSummary();
        assertEquals("DEGRADED", summary.get("status"));
        assertEquals(3, ((Map<String, Object>) summary.get("components")).size());
        assertEquals("0/1 components healthy", registry.checkMatching("c*").toMap().get("message"));
    }

    @Test
    void agentIndicatorFollowsClientAndSuccessRateFromMetrics() {
        Agent healthy = new TestAgent("a-1", "Research Bot", () -> CLIENT);
        assertEquals(HealthStatus.DEGRADED,
            new AgentHealthIndicator(new TestAgent("a-2", "Bot", () -> null)).check().getStatus());
        assertEquals(HealthStatus.DOWN, new AgentHealthIndicator(new TestAgent("a-3", "Bot",
            () -> { throw new IllegalStateException("crashed"); })).check().getStatus());

        // The framework counts every action and every failed one
        Metrics.getInstance().increment("agent.actions.total", 11);
        Metrics.getInstance().increment("agent.actions.failed");
        assertEquals(HealthStatus.DEGRADED, new AgentHealthIndicator(healthy, null, 1.0).check().getStatus());
        assertEquals(HealthStatus.UP, new AgentHealthIndicator(healthy, null, 0.0).check().getStatus());
    }
}
