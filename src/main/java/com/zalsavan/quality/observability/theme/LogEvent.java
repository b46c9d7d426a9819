package com.zalsavan.quality.observability.theme;

/**
 * Types of events that can be logged with theme-specific formatting.
 */
public enum LogEvent {
    // Agent lifecycle
    AGENT_START,
    AGENT_STOP,
    /**
     * No built-in theme maps AGENT_IDLE, BELIEF_UPDATE, INFO or DEBUG, so those fall through to
     * each theme's default prefix.
     */
    AGENT_IDLE,

    // Actions
    ACTION_START,
    ACTION_COMPLETE,
    ACTION_ERROR,

    // Planning
    PLAN_START,
    PLAN_COMPLETE,
    GOAL_ACHIEVED,
    GOAL_FAILED,

    // LLM/AI
    LLM_CALL,
    LLM_RESPONSE,
    LLM_ERROR,
    TOOL_CALL,

    // Communication
    MESSAGE_SENT,
    MESSAGE_RECEIVED,

    // State
    STATE_CHANGE,
    BELIEF_UPDATE,

    // General
    INFO,
    WARNING,
    ERROR,
    DEBUG,
    SUCCESS,
    FAILURE
}
