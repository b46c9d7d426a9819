package com.zalsavan.agents.execution;

import java.util.Objects;

/**
 * What a {@link ToolCallFilter} decided for one tool call. GUIDE does not run the call now: its
 * message goes back to the LLM, which confirms before retrying.
 *
 * @param type    allow, guide or block
 * @param message the text handed back to the LLM for GUIDE, otherwise null
 */
public record ToolCallAction(Type type, String message) {

    /** The kinds of decision. */
    public enum Type {
        ALLOW,
        GUIDE,
        BLOCK
    }

    private static final ToolCallAction ALLOW = new ToolCallAction(Type.ALLOW, null);
    private static final ToolCallAction BLOCK = new ToolCallAction(Type.BLOCK, null);

    public ToolCallAction {
        Objects.requireNonNull(type, "type");
    }

    public static ToolCallAction allow() {
        return ALLOW;
    }

    public static ToolCallAction guide(String message) {
        return new ToolCallAction(Type.GUIDE, Objects.requireNonNull(message, "message"));
    }

    public static ToolCallAction block() {
        return BLOCK;
    }

    /** True for ALLOW only; a guided or blocked call does not run now. */
    public boolean shouldProceed() {
        return type == Type.ALLOW;
    }
}
