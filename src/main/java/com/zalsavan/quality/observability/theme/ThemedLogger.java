/*
 * Wraps an SLF4J logger so that each domain call, such as actionStart or llmError, tags its text
 * with a LogEvent, runs it through the current theme's format, and emits it at a level fixed for
 * that method. The theme can be swapped at runtime through a volatile field that every log call
 * reads afresh, while the logger and context are set once at construction. The SLF4J configuration
 * for the wrapped logger's name decides which calls actually appear.
 */
package com.zalsavan.quality.observability.theme;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A themed logger wrapper that delegates to SLF4J but applies themes to messages.
 *
 * The logging level is controlled by the SLF4J logging configuration.
 * The theme only changes the message content, not the filtering.
 */
public final class ThemedLogger {

    private final Logger logger;
    private final String context;
    /**
     * Volatile so that a setTheme on one thread is seen by log calls on other threads; each log
     * method reads it once per call.
     */
    private volatile LogTheme theme;

    private ThemedLogger(String context, Logger logger, LogTheme theme) {
        this.context = context;
        this.logger = logger;
        this.theme = theme;
    }

    /**
     * Create a themed logger with the specified theme.
     */
    public static ThemedLogger create(String context, LogTheme theme) {
        // Context "planner" gives logger "zalsavan.planner", so levels can be set under "zalsavan";
        // forClass uses the class name instead.
        Logger logger = LoggerFactory.getLogger("zalsavan." + context);
        return new ThemedLogger(context, logger, theme);
    }

    /**
     * Create a themed logger with default theme.
     */
    public static ThemedLogger create(String context) {
        // With DEFAULT, messages pass through unchanged, so only the level and the logger name
        // come from this class.
        return create(context, LogThemes.DEFAULT);
    }

    /**
     * Create a themed logger for a class.
     */
    public static ThemedLogger forClass(Class<?> clazz, LogTheme theme) {
        // The logger name is the class's fully qualified name without the "zalsavan." prefix, so
        // its level follows the configuration for that class's package.
        Logger logger = LoggerFactory.getLogger(clazz);
        // The context is only the simple name, for example "Planner" for a class
        // com.example.Planner.
        return new ThemedLogger(clazz.getSimpleName(), logger, theme);
    }

    /**
     * Change the theme at runtime.
     */
    public ThemedLogger setTheme(LogTheme theme) {
        // A null theme is replaced with DEFAULT, so later format calls always have a theme to
        // call; returning this allows chained calls.
        this.theme = theme != null ? theme : LogThemes.DEFAULT;
        return this;
    }

    /**
     * Get current theme.
     */
    public LogTheme getTheme() {
        return theme;
    }

    // ========================================
    // Themed log methods
    // ========================================

    public void agentStart(String message) {
        // Lifecycle, action, plan, goal-achieved, state-change and success events go to INFO.
        logger.info(theme.format(LogEvent.AGENT_START, message));
    }

    public void agentStop(String message) {
        logger.info(theme.format(LogEvent.AGENT_STOP, message));
    }

    public void agentIdle(String message) {
        // theme.format runs before SLF4J checks the level, so the themed string is built even when
        // DEBUG is off; callers can test isDebugEnabled first to avoid building costly messages.
        logger.debug(theme.format(LogEvent.AGENT_IDLE, message));
    }

    public void actionStart(String message) {
        logger.info(theme.format(LogEvent.ACTION_START, message));
    }

    public void actionComplete(String message) {
        logger.info(theme.format(LogEvent.ACTION_COMPLETE, message));
    }

    public void actionError(String message) {
        // Action errors log at ERROR; the two-argument overload below hands the Throwable to SLF4J
        // separately so its stack trace follows the themed text.
        logger.error(theme.format(LogEvent.ACTION_ERROR, message));
    }

    public void actionError(String message, Throwable t) {
        logger.error(theme.format(LogEvent.ACTION_ERROR, message), t);
    }

    public void planStart(String message) {
        logger.info(theme.format(LogEvent.PLAN_START, message));
    }

    public void planComplete(String message) {
        logger.info(theme.format(LogEvent.PLAN_COMPLETE, message));
    }

    public void goalAchieved(String message) {
        logger.info(theme.format(LogEvent.GOAL_ACHIEVED, message));
    }

    public void goalFailed(String message) {
        // A failed goal logs at WARN, not ERROR, so it still appears when a logger is set to show
        // warnings and above.
        logger.warn(theme.format(LogEvent.GOAL_FAILED, message));
    }

    public void llmCall(String message) {
        // LLM calls and responses, tool calls, sent and received messages and belief updates all
        // log at DEBUG and appear only when this logger enables debug.
        logger.debug(theme.format(LogEvent.LLM_CALL, message));
    }

    public void llmResponse(String message) {
        logger.debug(theme.format(LogEvent.LLM_RESPONSE, message));
    }

    public void llmError(String message) {
        logger.error(theme.format(LogEvent.LLM_ERROR, message));
    }

    public void llmError(String message, Throwable t) {
        logger.error(theme.format(LogEvent.LLM_ERROR, message), t);
    }

    public void toolCall(String message) {
        logger.debug(theme.format(LogEvent.TOOL_CALL, message));
    }

    public void messageSent(String message) {
        logger.debug(theme.format(LogEvent.MESSAGE_SENT, message));
    }

    public void messageReceived(String message) {
        logger.debug(theme.format(LogEvent.MESSAGE_RECEIVED, message));
    }

    public void stateChange(String message) {
        logger.info(theme.format(LogEvent.STATE_CHANGE, message));
    }

    public void beliefUpdate(String message) {
        // No built-in theme has a case for BELIEF_UPDATE, so it gets each theme's default prefix,
        // as INFO and DEBUG below also do.
        logger.debug(theme.format(LogEvent.BELIEF_UPDATE, message));
    }

    // ========================================
    // Standard log methods (themed)
    // ========================================

    public void info(String message) {
        logger.info(theme.format(LogEvent.INFO, message));
    }

    public void debug(String message) {
        logger.debug(theme.format(LogEvent.DEBUG, message));
    }

    public void warn(String message) {
        // The event passed is WARNING, which differs from the method name warn.
        logger.warn(theme.format(LogEvent.WARNING, message));
    }

    public void warn(String message, Throwable t) {
        logger.warn(theme.format(LogEvent.WARNING, message), t);
    }

    public void error(String message) {
        logger.error(theme.format(LogEvent.ERROR, message));
    }

    public void error(String message, Throwable t) {
        logger.error(theme.format(LogEvent.ERROR, message), t);
    }

    public void success(String message) {
        logger.info(theme.format(LogEvent.SUCCESS, message));
    }

    public void failure(String message) {
        // FAILURE goes to WARN, while SUCCESS above goes to INFO.
        logger.warn(theme.format(LogEvent.FAILURE, message));
    }

    /**
     * Log theme startup message.
     */
    public void logStartup() {
        // The startup text skips format, so it carries no event prefix, and a null from the theme,
        // as with DEFAULT, means nothing is logged.
        String msg = theme.startupMessage();
        if (msg != null) {
            logger.info(msg);
        }
    }

    /**
     * Log theme shutdown message.
     */
    public void logShutdown() {
        // Follows the same null rule as logStartup and likewise carries no event prefix.
        String msg = theme.shutdownMessage();
        if (msg != null) {
            logger.info(msg);
        }
    }

    // ========================================
    // Utility
    // ========================================

    public String getContext() {
        // Holds either the string passed to create or the simple class name taken by forClass.
        return context;
    }

    public boolean isDebugEnabled() {
        // Reports the wrapped SLF4J logger's setting; the theme has no effect on it.
        return logger.isDebugEnabled();
    }
}
