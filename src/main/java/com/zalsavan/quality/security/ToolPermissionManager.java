package com.zalsavan.quality.security;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages per-tool permissions for agent tool execution.
 *
 * <p>Tools can be set to one of three permission levels:
 * <ul>
 * <li>{@link PermissionLevel#ALWAYS ALWAYS} - execute without confirmation</li>
 * <li>{@link PermissionLevel#ASK ASK} - require confirmation before execution</li>
 * <li>{@link PermissionLevel#DENY DENY} - never execute</li>
 * </ul>
 *
 * <p>Unknown tools fall back to a configurable default level; the no-arg constructor uses
 * {@link PermissionLevel#ASK ASK} and {@link #defaultDeny()} uses {@link PermissionLevel#DENY DENY}.
 */
public final class ToolPermissionManager {

    private static final Logger logger = LoggerFactory.getLogger(ToolPermissionManager.class);

    private final PermissionLevel defaultLevel;
    /**
     * The concurrent map allows settings and lookups from different threads. Keys are always the
     * lower-cased tool name.
     */
    private final Map<String, PermissionLevel> toolPermissions = new ConcurrentHashMap<>();

    /**
     * Constructs a ToolPermissionManager with ASK as the default level.
     */
    public ToolPermissionManager() {
        this(PermissionLevel.ASK);
    }

    /**
     * Creates a {@code ToolPermissionManager} whose unresolved tools fail closed to
     * {@link PermissionLevel#DENY}.
     */
    public static ToolPermissionManager defaultDeny() {
        // With the DENY fallback, any tool without an explicit setting is refused.
        return new ToolPermissionManager(PermissionLevel.DENY);
    }

    /**
     * Constructs a ToolPermissionManager with a custom default level.
     *
     * @param defaultLevel default permission for unknown tools (must not be null)
     */
    public ToolPermissionManager(PermissionLevel defaultLevel) {
        this.defaultLevel = Objects.requireNonNull(defaultLevel, "defaultLevel required");
    }

    /**
     * Sets the permission level for a specific tool.
     *
     * @param toolName the tool name (case-insensitive)
     * @param level the permission level
     * @throws NullPointerException if toolName or level is null
     */
    public void setToolPermission(String toolName, PermissionLevel level) {
        Objects.requireNonNull(toolName, "toolName required");
        Objects.requireNonNull(level, "level required");
        // Locale.ROOT keeps lower-casing independent of the default locale. "Shell" and "shell"
        // share one entry, and the last write wins.
        String normalized = toolName.toLowerCase(Locale.ROOT);
        toolPermissions.put(normalized, level);
        logger.debug("Tool '{}' permission set to {}", normalized, level);
    }

    /**
     * Gets the permission level for a tool.
     *
     * @param toolName the tool name (case-insensitive)
     * @return the permission level (defaults to defaultLevel if not explicitly set)
     * @throws NullPointerException if toolName is null
     */
    public PermissionLevel getPermission(String toolName) {
        Objects.requireNonNull(toolName, "toolName required");
        String normalized = toolName.toLowerCase(Locale.ROOT);
        // Tools without an entry get defaultLevel, which is fixed at construction and never
        // changes.
        return toolPermissions.getOrDefault(normalized, defaultLevel);
    }

    /**
     * Removes explicit permission for a tool, reverting to the default level.
     *
     * @param toolName the tool name (case-insensitive)
     * @throws NullPointerException if toolName is null
     */
    public void clearToolPermission(String toolName) {
        Objects.requireNonNull(toolName, "toolName required");
        String normalized = toolName.toLowerCase(Locale.ROOT);
        // Removing a tool that has no entry has no effect.
        toolPermissions.remove(normalized);
        logger.debug("Tool '{}' permission cleared (reverted to default: {})", normalized, defaultLevel);
    }

    /**
     * Checks if a tool is allowed for execution.
     *
     * @param toolName the tool name (case-insensitive)
     * @return true if the tool's permission level allows execution
     */
    public boolean isAllowed(String toolName) {
        // PermissionLevel decides what a level permits; this only resolves the level first.
        return getPermission(toolName).allowsExecution();
    }

    /**
     * Checks if a tool requires confirmation before execution.
     *
     * @param toolName the tool name (case-insensitive)
     * @return true if confirmation is required
     */
    public boolean requiresConfirmation(String toolName) {
        return getPermission(toolName).requiresConfirmation();
    }

    /**
     * Gets the default permission level for unknown tools.
     *
     * @return the default level
     */
    public PermissionLevel getDefaultLevel() {
        return defaultLevel;
    }

    /**
     * Gets all explicitly configured tool permissions (unmodifiable).
     *
     * @return map of tool names to permission levels
     */
    public Map<String, PermissionLevel> getAllPermissions() {
        // This is a read-only live view: later set or clear calls show through it, and keys appear
        // lower-cased.
        return Collections.unmodifiableMap(toolPermissions);
    }

    /**
     * Clears all explicit tool permissions.
     */
    public void clearAll() {
        // Only explicit entries are removed; the default level stays.
        toolPermissions.clear();
        logger.debug("All tool permissions cleared");
    }
}
