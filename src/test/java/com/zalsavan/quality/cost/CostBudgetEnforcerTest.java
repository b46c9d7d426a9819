/*
 * Checks the pre-action hook that gates LLM calls on cost budgets. It resolves a budget for the
 * action, reads the spend so far from the in-memory store, and asks an estimator for the call's
 * cost. It then compares spend plus estimate with the cap and acts according to the budget's
 * policy. Each test records spend into the store before building an enforcer, so the spend must be
 * in place before apply runs.
 */
package com.zalsavan.quality.cost;

import com.zalsavan.enums.ActionType;
import com.zalsavan.hooks.HookMatcher;
import com.zalsavan.hooks.HookResult;
import com.zalsavan.hooks.Severity;
import com.zalsavan.hooks.events.PreAction;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

class CostBudgetEnforcerTest {

    /**
     * The single action every test gates: an LLM call by agent "a" of tenant "t1".
     */
    private static final PreAction LLM_CALL = new PreAction(ActionType.LLM, "t1", "a", "chat");

    /**
     * The store's one-day window matches the window of the budgets built in gate.
     */
    private final InMemoryCostBudgetStore store = new InMemoryCostBudgetStore(Duration.ofDays(1));

    /**
     * Builds a $10.00 tenant-wide budget for t1 under the given policy and a fixed estimate, so
     * each call weighs stored spend plus that estimate against the cap.
     */
    private HookResult<PreAction> gate(BudgetPolicy policy, String estimate) {
        CostBudget budget = CostBudget.tenantWide("t1", new BigDecimal("10.00"), Duration.ofDays(1), policy);
        return new CostBudgetEnforcer(store, ev -> Optional.of(budget), ev -> new BigDecimal(estimate))
                .apply(LLM_CALL);
    }

    @Test
    void projectedSpendReachingCapIsHandledPerPolicy() {
        // Spend recorded for agent "a" counts toward t1's tenant-wide budget.
        store.record(CostScope.agent("t1", "a"), new BigDecimal("9.50"));

        // 9.50 + 0.50 = 10.00 only equals the cap, yet HARD_STOP is expected to block, so reaching
        // the cap counts as exceeding it; SOFT_WARN lets the same call through.
        assertEquals(new HookResult.Block<PreAction>(
                "Budget exceeded for t1/tenant: spent=$9.50 + estimated=$0.50 would exceed cap=$10.00",
                Severity.HIGH), gate(BudgetPolicy.HARD_STOP, "0.50"));
        assertSame(HookResult.Allow.instance(), gate(BudgetPolicy.SOFT_WARN, "0.50"));
        // DEFER also blocks, with HIGH severity and a reason that names the policy.
        HookResult.Block<PreAction> deferred =
                assertInstanceOf(HookResult.Block.class, gate(BudgetPolicy.DEFER, "0.50"));
        assertTrue(deferred.reason().contains("DEFER policy requested"), deferred.reason());
        assertEquals(Severity.HIGH, deferred.severity());

        // 9.50 + 0.49 = 9.99 stays under the cap, so even HARD_STOP allows the call.
        assertSame(HookResult.Allow.instance(), gate(BudgetPolicy.HARD_STOP, "0.49"));
    }

    @Test
    void noBudgetAllows() {
        // When the resolver finds no budget, even $100 of spend allows the call; this constructor
        // takes no estimator.
        store.record(CostScope.tenant("t1"), new BigDecimal("100"));
        assertSame(HookResult.Allow.instance(),
                new CostBudgetEnforcer(store, ev -> Optional.empty()).apply(LLM_CALL));
    }

    @Test
    void matcherLetsOnlyLlmActionsThrough() {
        HookMatcher<PreAction> matcher = new CostBudgetEnforcer(store, ev -> Optional.empty()).matcher();
        assertTrue(matcher.matches(LLM_CALL));
        // Looping over every ActionType means a newly added constant is checked against the
        // matcher without editing this test.
        for (ActionType other : ActionType.values()) {
            if (other != ActionType.LLM) {
                assertFalse(matcher.matches(new PreAction(other, "t1", "a", "tool")), other.name());
            }
        }
    }
}
