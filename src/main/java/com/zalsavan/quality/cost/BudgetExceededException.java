/*
 * Carries the tenant, scope label and three USD amounts of a failed pre-action budget check, and
 * formats them into the exception message during construction. The getters return the same values
 * the message was built from, unrounded.
 */
package com.zalsavan.quality.cost;

import com.zalsavan.exceptions.ZalsaVanException;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * Describes a pre-action cost check that would exceed a
 * {@link CostBudget}. {@link CostBudgetEnforcer} attaches its message to a
 * {@link com.zalsavan.hooks.HookResult.Block} via {@code .getMessage()}.
 */
public class BudgetExceededException extends ZalsaVanException {

    private final String tenantId;
    /**
     * A free-form label rather than a CostScope; CostBudgetEnforcer passes strings such as
     * "tenant" or "agent:a1".
     */
    private final String scope;
    private final BigDecimal budgetUSD;
    private final BigDecimal spentUSD;
    private final BigDecimal estimatedUSD;

    public BudgetExceededException(String tenantId,
                                   String scope,
                                   BigDecimal budgetUSD,
                                   BigDecimal spentUSD,
                                   BigDecimal estimatedUSD) {
        // The message is formatted before the null checks below run, so a null argument shows up
        // as "null" in the text and is then rejected.
        super(buildMessage(tenantId, scope, budgetUSD, spentUSD, estimatedUSD));
        this.tenantId = Objects.requireNonNull(tenantId, "tenantId");
        this.scope = Objects.requireNonNull(scope, "scope");
        this.budgetUSD = Objects.requireNonNull(budgetUSD, "budgetUSD");
        this.spentUSD = Objects.requireNonNull(spentUSD, "spentUSD");
        this.estimatedUSD = Objects.requireNonNull(estimatedUSD, "estimatedUSD");
    }

    private static String buildMessage(String tenantId, String scope,
                                       BigDecimal budgetUSD, BigDecimal spentUSD, BigDecimal estimatedUSD) {
        // Arguments are reordered to spent, estimated, cap; e.g. spent 95, estimated 10, budget
        // 100 gives "spent=$95 + estimated=$10 would exceed cap=$100".
        return String.format("Budget exceeded for %s/%s: spent=$%s + estimated=$%s would exceed cap=$%s",
                tenantId, scope, spentUSD, estimatedUSD, budgetUSD);
    }

    public String getTenantId() { return tenantId; }
    public String getScope() { return scope; }
    public BigDecimal getBudgetUSD() { return budgetUSD; }
    public BigDecimal getSpentUSD() { return spentUSD; }
    public BigDecimal getEstimatedUSD() { return estimatedUSD; }
}
