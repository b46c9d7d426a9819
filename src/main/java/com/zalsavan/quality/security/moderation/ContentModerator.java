package com.zalsavan.quality.security.moderation;

/**
 * Content moderation interface for checking AI inputs and outputs for safety.
 * <p>
 * Implementations can range from simple keyword/regex detection to sophisticated
 * ML-based classifiers. Moderation happens at multiple points in the pipeline:
 * <ul>
 *     <li>{@code checkInput()} - User input before LLM processing</li>
 *     <li>{@code checkOutput()} - LLM output before returning to user</li>
 *     <li>{@code checkToolResult()} - Tool outputs before feeding back to LLM</li>
 * </ul>
 * <p>
 * Example implementation:
 * <ul>
 *     <li>{@link PatternBasedModerator} - Regex/keyword matching</li>
 * </ul>
 *
 * @see ModerationResult
 * @see PatternBasedModerator
 */
public interface ContentModerator {

    /**
     * Check user input before sending to LLM.
     *
     * @param userInput the raw user input
     * @return moderation result with action and details
     */
    ModerationResult checkInput(String userInput);

    /**
     * Check LLM output before returning to user.
     *
     * @param modelOutput the LLM response text
     * @return moderation result with action and details
     */
    ModerationResult checkOutput(String modelOutput);

    /**
     * Check tool output before feeding back to LLM.
     * <p>
     * Tool outputs can contain harmful content from external sources,
     * so they should be moderated before entering the conversation.
     *
     * @param toolName  the name of the tool that produced the output
     * @param output    the raw tool output
     * @return moderation result with action and details
     */
    ModerationResult checkToolResult(String toolName, String output);

    /**
     * Whether this moderator is currently enabled.
     *
     * @return true if moderation checks should be performed
     */
    default boolean isEnabled() {
        // Defaults to on. Nothing in this interface reads the flag, and PatternBasedModerator does
        // not override it.
        return true;
    }

    /**
     * Get a human-readable name for this moderator.
     *
     * @return moderator name for logging/metrics
     */
    default String getName() {
        // Anonymous implementations get an empty simple name, so they should override this if the
        // name is used in logs or metrics.
        return getClass().getSimpleName();
    }
}
