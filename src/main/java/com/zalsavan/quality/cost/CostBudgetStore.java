package com.zalsavan.quality.cost;

import java.math.BigDecimal;
import java.time.Duration;

/**
 * Pluggable storage for raw cost data. Default implementation is
 * in-memory ({@link InMemoryCostBudgetStore}); production deployments
 * may plug in a database- or cache-backed adapter.
 *
 * <p>{@link #currentSpend} sums the {@link #record}'d amounts for a
 * scope over a look-back window given as a {@link java.time.Duration}.
 */
public interface CostBudgetStore {

    /**
     * Record a single cost entry.
     *
     * @param scope    aggregation key (tenant + optional agent + capability)
     * @param amountUSD non-negative amount in USD
     */
    void record(CostScope scope, BigDecimal amountUSD);

    /**
     * Return the total cost recorded for the given scope, summed over
     * the supplied time window.
     *
     * @param scope  the scope to aggregate over. Implementations should
     *               treat a budget's "tenant-wide" scope (no agent /
     *               capability) by aggregating across all
     *               agents + capabilities in the tenant.
     * @param period the look-back window.
     * @return    the total cost recorded within window; zero if none
     */
    BigDecimal currentSpend(CostScope scope, Duration period);

    /**
     * Drop all records.
     */
    void clear();
}
