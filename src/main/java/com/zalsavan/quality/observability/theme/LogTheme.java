package com.zalsavan.quality.observability.theme;

/**
 * Interface for log themes that transform log messages.
 *
 * Themes add personality and character to log output while preserving
 * the underlying log level filtering mechanisms.
 *
 * Example themes: Star Wars, Lord of the Rings, Matrix, Pirate, etc.
 */
public interface LogTheme {

    /**
     * Unique identifier for this theme.
     */
    String name();

    /**
     * Format a log message according to this theme.
     *
     * @param event The log event type
     * @param message The original log message
     * @return The themed message
     */
    String format(LogEvent event, String message);

    /**
     * Get startup message for this theme.
     */
    default String startupMessage() {
        // Null means the theme has no startup line, and ThemedLogger.logStartup then logs nothing.
        return null;
    }

    /**
     * Get shutdown message for this theme.
     */
    default String shutdownMessage() {
        // Same contract as startupMessage: null suppresses the shutdown line.
        return null;
    }
}
