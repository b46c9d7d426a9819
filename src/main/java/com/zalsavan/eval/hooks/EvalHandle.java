package com.zalsavan.eval.hooks;

import com.zalsavan.planning.PlannerHandle;

import java.util.List;
import java.util.Map;

/**
 * What an agent runtime holds to register {@link EvalHook}s and fire lifecycle events to them.
 * Implemented by {@link EvalHookManager}; obtained from a {@link Factory}.
 */
public interface EvalHandle {

    /** Creates handles, e.g. {@link DefaultEvalHandleFactory}. */
    interface Factory {
        EvalHandle create();
    }

    void addHook(EvalHook hook);

    boolean removeHook(EvalHook hook);

    void clearHooks();

    int hookCount();

    void setEnabled(boolean enabled);

    boolean isEnabled();

    void fireOnAgentStart(EvalContext ctx, String agentId, String sessionId);

    void fireOnBeforeChat(EvalContext ctx, String userMessage);

    void fireOnAfterChat(EvalContext ctx, String assistantResponse, long responseLatencyMs);

    void fireOnBeforeToolCall(EvalContext ctx, String toolName, Map<String, Object> arguments);

    void fireOnAfterToolCall(EvalContext ctx, String toolName, Object result,
                             boolean success, long executionTimeMs);

    void fireOnGoalCompleted(EvalContext ctx, String goalId, boolean success, Map<String, Object> state);

    void fireOnAgentStop(EvalContext ctx, String reason);

    void fireOnError(EvalContext ctx, Throwable error, String phase);

    void fireOnMemoryAccess(EvalContext ctx, String operation, String key, int resultCount, long latencyMs);

    void fireOnAgentCommunication(EvalContext ctx, String fromAgent, String toAgent,
                                  String messageType, long latencyMs);

    void fireOnPlanGenerated(EvalContext ctx, String goalId,
                             List<PlannerHandle.PlanStep> steps, long latencyMs);

    void fireOnPlanStepExecuted(EvalContext ctx, String actionName, boolean success, long latencyMs);

    void fireOnPlanCompleted(EvalContext ctx, boolean success,
                             int totalSteps, int executedSteps, long totalLatencyMs);

    void fireOnPlanFailed(EvalContext ctx, String goalId, String reason);
}
