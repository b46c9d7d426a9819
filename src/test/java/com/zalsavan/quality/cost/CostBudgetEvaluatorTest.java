/*
 * Checks how the evaluator turns a budget and the spend recorded in the store into a BudgetState.
 * Agent spend rolls up into its tenant's total and into that agent's own budget, but not into
 * another agent's budget. Spend adds up across record calls. Status moves from HEALTHY to WARNING
 * to EXHAUSTED as the consumed fraction of the cap grows.
 */
package com.zalsavan.quality.cost;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.time.Duration;

import static org.junit.jupiter.api.Assertions.*;

class CostBudgetEvaluatorTest {

    private static final Duration DAY = Duration.ofDays(1);

    private final InMemoryCostBudgetStore store = new InMemoryCostBudgetStore(DAY);
    private final CostBudgetEvaluator evaluator = new CostBudgetEvaluator(store);

    @Test
    void agentSpendCountsForTenantAndSameAgentOnly() {
        store.record(CostScope.agent("t1", "a"), new BigDecimal("4.00"));
        BigDecimal cap = new BigDecimal("10");

        assertEquals(new BigDecimal("4.00"), evaluator.evaluate(
                CostBudget.tenantWide("t1", cap, DAY, BudgetPolicy.HARD_STOP)).spentUSD());
        assertEquals(new BigDecimal("4.00"), evaluator.evaluate(
                CostBudget.forAgent("t1", "a", cap, DAY, BudgetPolicy.HARD_STOP)).spentUSD());
        // signum compares the value alone, so a zero of any scale passes where BigDecimal equals
        // would reject 0 against 0.00.
        assertEquals(0, evaluator.evaluate(
                CostBudget.forAgent("t1", "b", cap, DAY, BudgetPolicy.HARD_STOP)).spentUSD().signum());
    }

    @Test
    void statusFollowsFractionConsumedAndRemainingClampsAtZero() {
        CostBudget budget = CostBudget.tenantWide("t1", new BigDecimal("10.00"), DAY, BudgetPolicy.SOFT_WARN);
        CostScope scope = CostScope.tenant("t1");

        // 7.99 of 10.00 is 0.799 consumed, which is still HEALTHY, with 2.01 remaining.
        store.record(scope, new BigDecimal("7.99"));
        BudgetState healthy = evaluator.evaluate(budget);
        assertEquals(BudgetState.Status.HEALTHY, healthy.status());
        assertEquals(new BigDecimal("2.01"), healthy.remainingUSD());

        // The running total 8.00 is 0.8 of the cap and already counts as WARNING, so that
        // threshold lies above 0.799 and no higher than 0.8.
        store.record(scope, new BigDecimal("0.01"));
        assertEquals(BudgetState.Status.WARNING, evaluator.evaluate(budget).status());

        // The total reaches 12.00, which is 1.2 of the cap; remaining is clamped to zero instead
        // of showing -2.00.
        store.record(scope, new BigDecimal("4.00"));
        BudgetState exhausted = evaluator.evaluate(budget);
        assertEquals(BudgetState.Status.EXHAUSTED, exhausted.status());
        assertTrue(exhausted.isExhausted());
        assertEquals(0, exhausted.remainingUSD().signum());
        assertEquals(1.2, exhausted.fractionConsumed(), 1e-9);
    }
}
