package com.zalsavan.enums;

/**
 * The kinds of action an agent performs, as hooks and access checks see them.
 */
public enum ActionType {
    /** A call to an LLM. */
    LLM,
    /** A tool invocation. */
    TOOL
}
