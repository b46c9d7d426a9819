package com.zalsavan.quality.cost;

import com.zalsavan.enums.ActionType;
import com.zalsavan.hooks.HookMatcher;
import com.zalsavan.hooks.HookResult;
import com.zalsavan.hooks.Severity;
import com.zalsavan.hooks.events.PreAction;
import com.zalsavan.hooks.spi.Hook;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pre-dispatch cost gate — a synchronous {@link Hook} that
 * blocks a {@link PreAction} (typically an LLM call) if its
 * projected cost would reach or exceed the active budget.
 *
 * <p>Lets a caller cap LLM spend by tenant / agent / capability.
 *
 * <h2>Behaviour</h2>
 *
 * <p>Applies only to {@link ActionType#LLM} actions (non-LLM actions
 * are allowed without any check). For each LLM action:
 *
 * <ol>
 *   <li>Resolve the active {@link CostBudget} for the action via
 *       {@code budgetResolver}.</li>
 *   <li>If no budget applies: allow.</li>
 *   <li>Look up current spend via {@link CostBudgetStore#currentSpend}.</li>
 *   <li>Estimate the action's cost via {@code estimator} (defaulting
 *       to USD zero, which means "block only if spend has already
 *       reached the budget").</li>
 *   <li>If current + estimate &lt; budget: allow.</li>
 *   <li>Otherwise dispatch by {@link BudgetPolicy}:
 *       <ul>
 *         <li>{@link BudgetPolicy#HARD_STOP} — log ERROR, return Block
 *             with the {@link BudgetExceededException} message.</li>
 *         <li>{@link BudgetPolicy#SOFT_WARN} — log WARN, allow.</li>
 *         <li>{@link BudgetPolicy#DEFER} — log ERROR, return Block
 *             with a DEFER reason for the consumer to reschedule.</li>
 *       </ul>
 *   </li>
 * </ol>
 *
 * <p><strong>Note on actual cost recording:</strong> the enforcer
 * does NOT itself record the cost — it only checks. Recording is
 * left to a separate collector calling {@link CostBudgetStore#record}.
 *
 * <p>The underlying {@link CostBudgetStore} is the synchronization
 * boundary.
 */
public final class CostBudgetEnforcer implements Hook<PreAction> {

    private static final Logger logger = LoggerFactory.getLogger(CostBudgetEnforcer.class);

    private final CostBudgetStore store;
    private final Function<PreAction, Optional<CostBudget>> budgetResolver;
    private final Function<PreAction, BigDecimal> estimator;

    /**
     * @param store          source of truth for current spend.
     * @param budgetResolver per-action lookup of the active budget;
     *                       returns {@link Optional#empty()} if no
     *                       budget applies (action allowed).
     * @param estimator      per-action cost estimator; null or negative
     *                       results count as zero.
     */
    public CostBudgetEnforcer(CostBudgetStore store,
                              Function<PreAction, Optional<CostBudget>> budgetResolver,
                              Function<PreAction, BigDecimal> estimator) {
        this.store = Objects.requireNonNull(store, "store");
        this.budgetResolver = Objects.requireNonNull(budgetResolver, "budgetResolver");
        this.estimator = Objects.requireNonNull(estimator, "estimator");
    }

    /** Convenience constructor with a zero estimator (gate-on-current-spend only). */
    public CostBudgetEnforcer(CostBudgetStore store,
                              Function<PreAction, Optional<CostBudget>> budgetResolver) {
        // With a zero estimate, a call is blocked only once recorded spend has already reached the
        // cap, because the comparison is >=.
        this(store, budgetResolver, ev -> BigDecimal.ZERO);
    }

    public Class<PreAction> eventType() { return PreAction.class; }

    public HookMatcher<PreAction> matcher() {
        // Only LLM actions reach apply. apply itself does not check the action type.
        return HookMatcher.predicate(ev -> ev.type() == ActionType.LLM);
    }

    /** Hook priority of the cost gate. */
    public int priority() { return -100; }

    @Override
    public HookResult<PreAction> apply(PreAction event) {
        // The resolver must return an Optional, never null. A null would throw
        // NullPointerException on isEmpty.
        Optional<CostBudget> resolved = budgetResolver.apply(event);
        if (resolved.isEmpty()) {
            return HookResult.Allow.instance();
        }
        CostBudget budget = resolved.get();
        CostScope scope = scopeOf(budget);
        BigDecimal spent = store.currentSpend(scope, budget.period());
        // A null or negative estimate counts as zero, so the estimator can never lower the
        // projected spend.
        BigDecimal estimate = nonNegative(estimator.apply(event));
        BigDecimal projected = spent.add(estimate);

        // Reaching the cap exactly counts as exceeded. Example: cap 10.00, spent 9.50 and estimate
        // 0.50 give a projection of 10.00, which is blocked. compareTo ignores scale, so 10.0
        // equals 10.00.
        boolean exceeded = projected.compareTo(budget.periodBudgetUSD()) >= 0;
        if (!exceeded) {
            return HookResult.Allow.instance();
        }

        return enforce(budget, scope, spent, estimate);
    }

    private HookResult<PreAction> enforce(CostBudget budget, CostScope scope,
                                          BigDecimal spent, BigDecimal estimate) {
        // Every case returns. A policy constant added later without a case here reaches the
        // IllegalStateException below.
        switch (budget.onExceed()) {
            case SOFT_WARN -> {
                logger.warn("Cost budget approaching/exceeded for {} (spent={} estimate={} cap={}); SOFT_WARN, allowing call",
                        scope, spent, estimate, budget.periodBudgetUSD());
                return HookResult.Allow.instance();
            }
            case HARD_STOP -> {
                logger.error("Cost budget exceeded for {} (spent={} estimate={} cap={}); HARD_STOP",
                        scope, spent, estimate, budget.periodBudgetUSD());
                // The exception is built only for its message and is never thrown. Its null checks
                // still apply to the arguments.
                BudgetExceededException ex = new BudgetExceededException(
                        budget.tenantId(), scopeLabel(scope),
                        budget.periodBudgetUSD(), spent, estimate);
                return new HookResult.Block(ex.getMessage(), Severity.HIGH);
            }
            case DEFER -> {
                logger.error("Cost budget exceeded for {} (spent={} estimate={} cap={}); DEFER (no framework queue, blocking)",
                        scope, spent, estimate, budget.periodBudgetUSD());
                // Both DEFER and HARD_STOP return Block with Severity.HIGH. A consumer can tell
                // them apart only by the message text.
                return new HookResult.Block(
                        "Budget exceeded — DEFER policy requested but no framework queue is configured; "
                                + "consumer must catch and reschedule. spent=" + spent
                                + " estimate=" + estimate + " cap=" + budget.periodBudgetUSD(),
                        Severity.HIGH);
            }
        }
        // Unreachable; all enum branches handled.
        throw new IllegalStateException("Unknown BudgetPolicy: " + budget.onExceed());
    }

    /**
     * Agent plus capability gives a full scope, an agent alone gives an agent scope, and anything
     * else gives a tenant scope.
     */
    private static CostScope scopeOf(CostBudget budget) {
        if (budget.agentId().isPresent() && budget.capabilityId().isPresent()) {
            return CostScope.full(budget.tenantId(),
                    budget.agentId().get(), budget.capabilityId().get());
        }
        if (budget.agentId().isPresent()) {
            return CostScope.agent(budget.tenantId(), budget.agentId().get());
        }
        return CostScope.tenant(budget.tenantId());
    }

    /**
     * Capability is checked first, so a full scope is labelled by its capability only. Example:
     * full("t","a","c") gives "capability:c".
     */
    private static String scopeLabel(CostScope scope) {
        if (scope.capabilityId().isPresent()) {
            return "capability:" + scope.capabilityId().get();
        }
        if (scope.agentId().isPresent()) {
            return "agent:" + scope.agentId().get();
        }
        return "tenant";
    }

    private static BigDecimal nonNegative(BigDecimal v) {
        if (v == null) return BigDecimal.ZERO;
        return v.signum() < 0 ? BigDecimal.ZERO : v;
    }
}
