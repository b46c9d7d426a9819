package com.zalsavan.quality.cost;

/**
 * What to do when a pre-action cost check would exceed the
 * budget. See {@link CostBudgetEnforcer} for the per-policy
 * behaviour.
 */
public enum BudgetPolicy {

    /**
     * Allow the action to proceed but log a {@code WARN}.
     */
    SOFT_WARN,

    /**
     * Block the action synchronously by returning
     * {@link com.zalsavan.hooks.HookResult.Block} carrying the
     * {@link BudgetExceededException} message.
     */
    HARD_STOP,

    /**
     * Deferral requested. No framework queue is available, so the
     * hook returns {@link com.zalsavan.hooks.HookResult.Block} with a
     * "DEFER" reason and consumer code must reschedule.
     */
    DEFER
}
