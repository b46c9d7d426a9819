package com.zalsavan.eval.hooks;

import com.zalsavan.planning.PlannerHandle;

import java.util.List;
import java.util.Map;

/**
 * Receives the agent lifecycle events fired by {@link EvalHookManager}, e.g. to score or record a
 * run. Every method is a no-op by default, so a hook overrides only the events it needs. A hook
 * that throws is logged by the manager and does not stop the other hooks.
 */
public interface EvalHook {

    default void onAgentStart(EvalContext ctx, String agentId, String sessionId) {}

    default void onBeforeChat(EvalContext ctx, String userMessage) {}

    default void onAfterChat(EvalContext ctx, String assistantResponse, long responseLatencyMs) {}

    default void onBeforeToolCall(EvalContext ctx, String toolName, Map<String, Object> arguments) {}

    default void onAfterToolCall(EvalContext ctx, String toolName, Object result,
                                 boolean success, long executionTimeMs) {}

    default void onGoalCompleted(EvalContext ctx, String goalId, boolean success,
                                 Map<String, Object> state) {}

    default void onAgentStop(EvalContext ctx, String reason) {}

    default void onError(EvalContext ctx, Throwable error, String phase) {}

    default void onMemoryAccess(EvalContext ctx, String operation, String key,
                                int resultCount, long latencyMs) {}

    default void onAgentCommunication(EvalContext ctx, String fromAgent, String toAgent,
                                      String messageType, long latencyMs) {}

    default void onPlanGenerated(EvalContext ctx, String goalId,
                                 List<PlannerHandle.PlanStep> steps, long latencyMs) {}

    default void onPlanStepExecuted(EvalContext ctx, String actionName,
                                    boolean success, long latencyMs) {}

    default void onPlanCompleted(EvalContext ctx, boolean success,
                                 int totalSteps, int executedSteps, long totalLatencyMs) {}

    default void onPlanFailed(EvalContext ctx, String goalId, String reason) {}
}
