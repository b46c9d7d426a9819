package com.zalsavan.eval.hooks;

/**
 * The run an {@link EvalHook} event belongs to: the agent and the session it is serving.
 *
 * @param agentId   id of the agent the event comes from
 * @param sessionId id of the session (conversation) the event belongs to
 */
public record EvalContext(String agentId, String sessionId) {
}
