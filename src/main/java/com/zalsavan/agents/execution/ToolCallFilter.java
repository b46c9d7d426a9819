package com.zalsavan.agents.execution;

import java.util.Map;

/**
 * Decides, before a tool runs, whether an agent's tool call may go ahead.
 */
public interface ToolCallFilter {

    /** True when the call may run now, i.e. {@link #evaluate} returns an allowing action. */
    boolean isAllowed(String toolName, Map<String, Object> arguments);

    /** The action to take for this call: allow it, guide the LLM with a message, or block it. */
    ToolCallAction evaluate(String toolName, Map<String, Object> arguments);
}
