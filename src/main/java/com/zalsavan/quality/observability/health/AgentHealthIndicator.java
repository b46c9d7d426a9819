package com.zalsavan.quality.observability.health;

import com.zalsavan.agents.Agent;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.quality.observability.Metrics;

import java.time.Duration;
import java.util.Locale;
import java.util.Objects;

/**
 * Health indicator for a ZalsaVan agent.
 * Checks agent state, LLM client configuration, and recent activity.
 */
public class AgentHealthIndicator implements HealthIndicator {

    private final Agent agent;
    private final String name;
    private final double minSuccessRate;

    /**
     * Create an agent health indicator with default success threshold.
     */
    public AgentHealthIndicator(Agent agent) {
        // With 0.5, the agent is reported degraded once more than half of the recorded actions
        // have failed.
        this(agent, null, 0.5); // 50% minimum success rate
    }

    /**
     * Create an agent health indicator with custom name.
     */
    public AgentHealthIndicator(Agent agent, String name) {
        this(agent, name, 0.5);
    }

    /**
     * Create an agent health indicator with custom success rate threshold.
     */
    public AgentHealthIndicator(Agent agent, String name, double minSuccessRate) {
        this.agent = Objects.requireNonNull(agent, "agent must not be null");
        this.name = name;
        this.minSuccessRate = minSuccessRate;
    }

    @Override
    public String getName() {
        if (name != null) {
            return name;
        }
        // Only spaces are replaced, so "Research Bot" becomes "agent-research-bot". An agent with
        // a null name is reported as plain "agent".
        String agentName = agent.name();
        return agentName != null ?
            "agent-" + agentName.toLowerCase(Locale.ROOT).replace(" ", "-") :
            "agent";
    }

    @Override
    public HealthCheckResult check() {
        try {
            // 1. Check agent has valid name (basic validation)
            if (agent.name() == null || agent.name().isEmpty()) {
                return HealthCheckResult.degraded("Agent has no name")
                    .withDetail("agentId", agent.id());
            }

            // 2. Check LLM client is configured
            LLMClient llmClient = agent.llm();
            if (llmClient == null) {
                return HealthCheckResult.degraded("No LLM client configured")
                    .withDetail("agentId", agent.id())
                    .withDetail("agentName", agent.name());
            }

            // 3. Check recent activity if metrics available
            Metrics metrics = Metrics.getInstance();
            // These keys carry no agent id, so every AgentHealthIndicator reads the same global
            // counters.
            long totalActions = metrics.getCount("agent.actions.total");
            long failedActions = metrics.getCount("agent.actions.failed");

            // With no recorded actions the rate counts as 100%. For example, 20 total actions with
            // 12 failed gives (20 - 12) / 20 = 0.40.
            double successRate = totalActions > 0
                ? (double) (totalActions - failedActions) / totalActions
                : 1.0;

            // 4. Determine health based on success rate
            if (successRate < minSuccessRate && totalActions > 10) {
                // This is only reached once more than 10 actions exist, so a few early failures
                // cannot mark the agent degraded. With 20 actions and 12 failures, 0.40 is below
                // 0.5 and the result is degraded.
                return HealthCheckResult.degraded("Low action success rate")
                    .withDetail("agentId", agent.id())
                    .withDetail("agentName", agent.name())
                    .withDetail("successRate", String.format("%.2f%%", successRate * 100))
                    .withDetail("totalActions", totalActions)
                    .withDetail("failedActions", failedActions);
            }

            // 5. All checks passed
            return HealthCheckResult.up()
                .withDetail("agentId", agent.id())
                .withDetail("agentName", agent.name())
                .withDetail("roleCount", agent.roles().size())
                .withDetail("totalActions", totalActions)
                .withDetail("successRate", String.format("%.2f%%", successRate * 100));

        } catch (Exception e) {
            // Any exception from the agent accessors or the metrics lookup becomes DOWN, so
            // check() itself does not throw.
            return HealthCheckResult.down(e)
                .withDetail("agentId", agent.id());
        }
    }

    @Override
    public Duration getTimeout() {
        // This overrides the 10-second interface default.
        return Duration.ofSeconds(5); // Agent checks should be fast
    }
}
