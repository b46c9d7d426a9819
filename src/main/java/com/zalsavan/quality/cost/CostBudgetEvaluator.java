package com.zalsavan.quality.cost;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Objects;

/**
 * Stateless facade over a {@link CostBudgetStore} that computes a
 * {@link BudgetState} snapshot for a given {@link CostBudget} at
 * read-time. No mutation.
 *
 * <p>This is the observer surface — it tells you where you stand
 * against a budget without acting on it. Pre-action enforcement is
 * done by {@link CostBudgetEnforcer}.
 */
public final class CostBudgetEvaluator {

    private final CostBudgetStore store;

    public CostBudgetEvaluator(CostBudgetStore store) {
        this.store = Objects.requireNonNull(store, "store cannot be null");
    }

    /**
     * Evaluate a {@link CostBudget} against the current state of the
     * underlying {@link CostBudgetStore}.
     *
     * @param budget the budget to evaluate; must not be null
     * @return a {@link BudgetState} snapshot; idempotent for a given store state
     */
    public BudgetState evaluate(CostBudget budget) {
        // The instant only stamps the result. The store measures the window against its own clock.
        return evaluate(budget, Instant.now());
    }

    /**
     * Evaluate with a caller-supplied evaluation timestamp. Cost is
     * summed by the store over the budget's {@code period}; the
     * timestamp is only recorded in the returned state.
     */
    public BudgetState evaluate(CostBudget budget, Instant evaluatedAt) {
        Objects.requireNonNull(budget, "budget cannot be null");
        Objects.requireNonNull(evaluatedAt, "evaluatedAt cannot be null");
        CostScope scope = scopeOf(budget);
        BigDecimal spent = store.currentSpend(scope, budget.period());
        return BudgetState.compute(budget, spent, evaluatedAt);
    }

    /**
     * Every present field is kept as is, including a capability without an agent.
     */
    private static CostScope scopeOf(CostBudget budget) {
        // CostBudget's tenantId/agentId/capabilityId map directly onto
        // CostScope; an empty agentId or capabilityId means "all".
        return new CostScope(
                budget.tenantId(),
                budget.agentId(),
                budget.capabilityId());
    }
}
