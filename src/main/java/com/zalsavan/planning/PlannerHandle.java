package com.zalsavan.planning;

import java.util.Map;

/**
 * A planner of the agent framework, as the evaluation hooks see it. Only its {@link PlanStep}
 * type is used here: the steps of a generated plan reported to the hooks.
 */
public interface PlannerHandle {

    /**
     * One step of a plan: the action to run and the parameters to run it with.
     *
     * @param actionName name of the action the step runs
     * @param parameters the action's arguments, by name
     */
    record PlanStep(String actionName, Map<String, Object> parameters) {
    }
}
