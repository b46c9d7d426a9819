package com.zalsavan.quality.cost;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

/**
 * Budget envelope for cost-aware agent dispatch.
 *
 * <p>Defines a spending cap for a given
 * {@code tenantId} + optional {@code agentId} + optional
 * {@code capabilityId} over a configurable {@code period}.
 *
 * <p>Used by {@link CostBudgetEvaluator} (read-only state probe) and by
 * {@link CostBudgetEnforcer} (pre-dispatch gate).
 *
 * <p>Period is a {@link Duration} — typically
 * {@code Duration.ofDays(1)} / {@code Duration.ofDays(30)} / etc.
 *
 * <p>When the caller has not specified an {@code agentId} the budget
 * applies to all agents in the tenant; when {@code capabilityId} is
 * absent the budget applies to all capabilities. The cap is
 * {@code periodBudgetUSD} and the policy for exceeding it is
 * {@link BudgetPolicy}.
 */
public record CostBudget(
        String tenantId,
        Optional<String> agentId,
        Optional<String> capabilityId,
        BigDecimal periodBudgetUSD,
        Duration period,
        BudgetPolicy onExceed
) {
    public CostBudget {
        Objects.requireNonNull(tenantId, "tenantId cannot be null");
        Objects.requireNonNull(periodBudgetUSD, "periodBudgetUSD cannot be null");
        Objects.requireNonNull(period, "period cannot be null");
        Objects.requireNonNull(onExceed, "onExceed cannot be null");
        // A null Optional is normalized to empty, so the accessors never return null and callers
        // may pass null for "all".
        agentId = Objects.requireNonNullElse(agentId, Optional.empty());
        capabilityId = Objects.requireNonNullElse(capabilityId, Optional.empty());
        if (tenantId.isBlank()) {
            throw new IllegalArgumentException("tenantId cannot be blank");
        }
        // Zero is rejected as well as negatives. BudgetState.compute divides spend by this cap.
        if (periodBudgetUSD.signum() <= 0) {
            throw new IllegalArgumentException(
                    "periodBudgetUSD must be positive, got " + periodBudgetUSD);
        }
        // The period is passed straight to CostBudgetStore.currentSpend. InMemoryCostBudgetStore
        // rejects a zero or negative window.
        if (period.isNegative() || period.isZero()) {
            throw new IllegalArgumentException("period must be positive, got " + period);
        }
    }

    /**
     * Convenience factory: a tenant-wide budget (no agent / capability
     * filter). Use for "this tenant gets $500/month".
     */
    public static CostBudget tenantWide(String tenantId,
                                        BigDecimal periodBudgetUSD,
                                        Duration period,
                                        BudgetPolicy onExceed) {
        return new CostBudget(tenantId, Optional.empty(), Optional.empty(),
                              periodBudgetUSD, period, onExceed);
    }

    /**
     * Convenience factory: a budget scoped to a specific agent. Use
     * for "this specific agent gets $50/day".
     */
    public static CostBudget forAgent(String tenantId,
                                      String agentId,
                                      BigDecimal periodBudgetUSD,
                                      Duration period,
                                      BudgetPolicy onExceed) {
        // Checked here so a null agent fails with a named message instead of inside Optional.of.
        Objects.requireNonNull(agentId, "agentId cannot be null");
        return new CostBudget(tenantId, Optional.of(agentId), Optional.empty(),
                              periodBudgetUSD, period, onExceed);
    }
}
