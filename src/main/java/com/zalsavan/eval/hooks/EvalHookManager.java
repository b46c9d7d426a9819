/*
 * Broadcasts agent lifecycle, memory, communication and planning events to every registered
 * EvalHook. Each fire method reads the enabled flag once and returns at once if it is off.
 * Otherwise it calls the matching callback on each hook in registration order. Every call is
 * wrapped in its own try-catch on Exception, so a throwing hook is logged and the loop moves on to
 * the next hook; an Error is not caught and stops dispatch. Registration and dispatch share only
 * the hook list and the flag, so hooks may be added or removed from any thread at any time.
 */
package com.zalsavan.eval.hooks;

import com.zalsavan.planning.PlannerHandle;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages a collection of {@link EvalHook} instances and fires lifecycle events
 * to all registered hooks.
 *
 * <p>Thread-safe: hook registration uses a {@link CopyOnWriteArrayList} so that
 * event firing is lock-free and registration is safe from any thread.
 *
 * <p>A failing hook does not interfere with other hooks or the agent lifecycle:
 * each hook call is wrapped in its own try-catch and the failure is logged at WARN.
 */
public final class EvalHookManager implements EvalHandle {

    private static final Logger log = LoggerFactory.getLogger(EvalHookManager.class);
    /**
     * Iteration walks a snapshot of the array, so a hook added or removed while an event is being
     * fired takes effect only from the next event and never raises
     * ConcurrentModificationException. Each write copies the whole array, which suits rare
     * registration and frequent firing.
     */
    private final List<EvalHook> hooks = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a change made on one thread is seen by the next fire call on any other thread; a
     * dispatch already past its check runs to the end.
     */
    private volatile boolean enabled = true;

    // -------------------------------------------------------------------------
    // Hook registration
    // -------------------------------------------------------------------------

    public void addHook(EvalHook hook) {
        // Nulls are dropped so dispatch never calls a method on null; the same hook added twice is
        // stored twice and so receives each event twice.
        if (hook != null) hooks.add(hook);
    }

    public boolean removeHook(EvalHook hook) {
        // Removes only the first equal entry and returns false when none is found, so a hook added
        // twice must be removed twice.
        return hooks.remove(hook);
    }

    public void clearHooks() {
        hooks.clear();
    }

    /**
     * Counts duplicate registrations separately.
     */
    public int hookCount() {
        return hooks.size();
    }

    /** Pause / resume event firing without removing hooks. */
    public void setEnabled(boolean enabled) {
        // Hooks stay registered while disabled; events fired in that window are dropped, not
        // queued.
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // -------------------------------------------------------------------------
    // Lifecycle event dispatch (each swallows hook exceptions)
    // -------------------------------------------------------------------------

    public void fireOnAgentStart(EvalContext ctx, String agentId, String sessionId) {
        if (!enabled) return;
        for (EvalHook h : hooks) {
            try { h.onAgentStart(ctx, agentId, sessionId); }
            catch (Exception e) { logError("onAgentStart", h, e); }
        }
    }

    public void fireOnBeforeChat(EvalContext ctx, String userMessage) {
        if (!enabled) return;
        for (EvalHook h : hooks) {
            try { h.onBeforeChat(ctx, userMessage); }
            catch (Exception e) { logError("onBeforeChat", h, e); }
        }
    }

    /**
     * Values pass through unchanged; no range is checked here, so a negative latency reaches hooks
     * as given.
     */
    public void fireOnAfterChat(EvalContext ctx, String assistantResponse, long responseLatencyMs) {
        if (!enabled) return;
        for (EvalHook h : hooks) {
            try { h.onAfterChat(ctx, assistantResponse, responseLatencyMs); }
            catch (Exception e) { logError("onAfterChat", h, e); }
        }
    }

    public void fireOnBeforeToolCall(EvalContext ctx, String toolName, Map<String, Object> arguments) {
        if (!enabled) return;
        for (EvalHook h : hooks) {
            // The same arguments map reference is handed to each hook in turn; no copy is made
            // here.
            try { h.onBeforeToolCall(ctx, toolName, arguments); }
            catch (Exception e) { logError("onBeforeToolCall", h, e); }
        }
    }

    public void fireOnAfterToolCall(EvalContext ctx, String toolName, Object result,
                                    boolean success, long executionTimeMs) {
        if (!enabled) return;
        for (EvalHook h : hooks) {
            try { h.onAfterToolCall(ctx, toolName, result, success, executionTimeMs); }
            catch (Exception e) { logError("onAfterToolCall", h, e); }
        }
    }

    public void fireOnGoalCompleted(EvalContext ctx, String goalId, boolean success,
                                    Map<String, Object> state) {
        if (!enabled) return;
        for (EvalHook h : hooks) {
            try { h.onGoalCompleted(ctx, goalId, success, state); }
            catch (Exception e) { logError("onGoalCompleted", h, e); }
        }
    }

    public void fireOnAgentStop(EvalContext ctx, String reason) {
        if (!enabled) return;
        for (EvalHook h : hooks) {
            try { h.onAgentStop(ctx, reason); }
            catch (Exception e) { logError("onAgentStop", h, e); }
        }
    }

    public void fireOnError(EvalContext ctx, Throwable error, String phase) {
        if (!enabled) return;
        for (EvalHook h : hooks) {
            // An exception thrown by onError is only logged, never passed back into fireOnError,
            // so a failing error hook cannot recurse.
            try { h.onError(ctx, error, phase); }
            catch (Exception e) { logError("onError", h, e); }
        }
    }

    // Memory and communication events ----------------------------------------

    public void fireOnMemoryAccess(EvalContext ctx, String operation, String key,
                                   int resultCount, long latencyMs) {
        if (!enabled) return;
        for (EvalHook h : hooks) {
            try { h.onMemoryAccess(ctx, operation, key, resultCount, latencyMs); }
            catch (Exception e) { logError("onMemoryAccess", h, e); }
        }
    }

    public void fireOnAgentCommunication(EvalContext ctx, String fromAgent, String toAgent,
                                         String messageType, long latencyMs) {
        if (!enabled) return;
        for (EvalHook h : hooks) {
            try { h.onAgentCommunication(ctx, fromAgent, toAgent, messageType, latencyMs); }
            catch (Exception e) { logError("onAgentCommunication", h, e); }
        }
    }

    // Planning events ---------------------------------------------------------

    public void fireOnPlanGenerated(EvalContext ctx, String goalId,
                                     List<PlannerHandle.PlanStep> steps, long latencyMs) {
        if (!enabled) return;
        for (EvalHook h : hooks) {
            // As with the maps, every hook receives the same steps list reference.
            try { h.onPlanGenerated(ctx, goalId, steps, latencyMs); }
            catch (Exception e) { logError("onPlanGenerated", h, e); }
        }
    }

    public void fireOnPlanStepExecuted(EvalContext ctx, String actionName,
                                        boolean success, long latencyMs) {
        if (!enabled) return;
        for (EvalHook h : hooks) {
            try { h.onPlanStepExecuted(ctx, actionName, success, latencyMs); }
            catch (Exception e) { logError("onPlanStepExecuted", h, e); }
        }
    }

    public void fireOnPlanCompleted(EvalContext ctx, boolean success,
                                     int totalSteps, int executedSteps, long totalLatencyMs) {
        if (!enabled) return;
        for (EvalHook h : hooks) {
            try { h.onPlanCompleted(ctx, success, totalSteps, executedSteps, totalLatencyMs); }
            catch (Exception e) { logError("onPlanCompleted", h, e); }
        }
    }

    public void fireOnPlanFailed(EvalContext ctx, String goalId, String reason) {
        if (!enabled) return;
        for (EvalHook h : hooks) {
            try { h.onPlanFailed(ctx, goalId, reason); }
            catch (Exception e) { logError("onPlanFailed", h, e); }
        }
    }

    // -------------------------------------------------------------------------
    // Internal
    // -------------------------------------------------------------------------

    private void logError(String event, EvalHook hook, Exception e) {
        // Only the message is logged, not the stack trace; a null message prints as null, and an
        // anonymous hook class has an empty simple name.
        log.warn("EvalHook {} failed in {}: {}", hook.getClass().getSimpleName(), event, e.getMessage());
    }
}
