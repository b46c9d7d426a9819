package com.zalsavan.quality.cost;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.Objects;

/**
 * Immutable evaluation result of a {@link CostBudget} at a
 * point in time. Returned by {@link CostBudgetEvaluator#evaluate}.
 */
public record BudgetState(
        CostBudget budget,
        BigDecimal spentUSD,
        BigDecimal remainingUSD,
        double fractionConsumed,
        Status status,
        Instant evaluatedAt
) {
    /** Coarse budget status. */
    public enum Status {
        /** spent < 80% of budget. */
        HEALTHY,
        /** spent in [80%, 100%). */
        WARNING,
        /** spent ≥ 100% of budget. */
        EXHAUSTED
    }

    public BudgetState {
        Objects.requireNonNull(budget, "budget cannot be null");
        Objects.requireNonNull(spentUSD, "spentUSD cannot be null");
        Objects.requireNonNull(remainingUSD, "remainingUSD cannot be null");
        Objects.requireNonNull(status, "status cannot be null");
        Objects.requireNonNull(evaluatedAt, "evaluatedAt cannot be null");
        // NaN needs its own test because NaN < 0.0 is false. There is no upper bound: overspending
        // yields a fraction above 1.0.
        if (Double.isNaN(fractionConsumed) || fractionConsumed < 0.0) {
            throw new IllegalArgumentException(
                    "fractionConsumed must be >= 0; got " + fractionConsumed);
        }
    }

    /** True iff this budget is exhausted — i.e. {@code fractionConsumed >= 1.0}. */
    public boolean isExhausted() {
        return status == Status.EXHAUSTED;
    }

    /**
     * Compute a {@link BudgetState} from raw inputs — used by
     * {@link CostBudgetEvaluator}, which builds the inputs from the
     * store.
     *
     * @param budget the budget definition; must not be null
     * @param spent   the running spend in USD; must not be null
     * @param evaluatedAt wall-clock instant
     */
    public static BudgetState compute(CostBudget budget, BigDecimal spent, Instant evaluatedAt) {
        Objects.requireNonNull(budget, "budget cannot be null");
        Objects.requireNonNull(spent, "spent cannot be null");
        Objects.requireNonNull(evaluatedAt, "evaluatedAt cannot be null");
        BigDecimal cap = budget.periodBudgetUSD();
        BigDecimal remaining = cap.subtract(spent);
        // Only remaining is clamped at zero. The fraction below keeps the real ratio.
        if (remaining.signum() < 0) {
            remaining = BigDecimal.ZERO;
        }
        // fractionConsumed = spent / cap, rounded to 6 decimal places.
        double fraction = spent.divide(cap, 6, RoundingMode.HALF_UP).doubleValue();
        Status status;
        if (fraction >= 1.0) {
            status = Status.EXHAUSTED;
        } else if (fraction >= 0.80) {
            status = Status.WARNING;
        } else {
            status = Status.HEALTHY;
        }
        return new BudgetState(budget, spent, remaining, fraction, status, evaluatedAt);
    }
}
