package com.zalsavan.quality.security;

/**
 * Permission levels for tool execution.
 *
 * <p>This enum defines three levels of permission for executing tools:
 * {@link #ALWAYS} (auto-execute), {@link #ASK} (require confirmation),
 * and {@link #DENY} (block execution).
 *
 * <p>Usage example:
 * <pre>
 * PermissionLevel level = toolPermissionManager.getPermission("read_file");
 * if (level.allowsExecution()) {
 *     if (level.requiresConfirmation()) {
 *         // Ask user for permission
 *     }
 *     // Execute tool
 * }
 * </pre>
 *
 * @see ToolPermissionManager
 */
public enum PermissionLevel {

    /**
     * Auto-execute without asking.
     *
     * <p>Use for safe, read-only operations like reading files
     * or searching the codebase.
     */
    ALWAYS,

    /**
     * Ask user for permission before execution.
     *
     * <p>Use for operations that modify state or could be
     * destructive, like writing files or executing scripts.
     */
    ASK,

    /**
     * Deny execution.
     *
     * <p>Use for operations that are not permitted,
     * like accessing restricted paths or deleting files.
     */
    DENY;

    /**
     * Checks if this permission level allows execution.
     *
     * @return true if tool can be executed (ALWAYS or ASK)
     */
    public boolean allowsExecution() {
        // ASK also counts as allowed, so callers must still check requiresConfirmation before
        // executing.
        return this != DENY;
    }

    /**
     * Checks if this permission level requires user confirmation.
     *
     * @return true if user confirmation is required (ASK)
     */
    public boolean requiresConfirmation() {
        // For each constant, exactly one holds: isAutoExecute, requiresConfirmation, or
        // !allowsExecution.
        return this == ASK;
    }

    /**
     * Checks if this permission level automatically executes.
     *
     * @return true if tool executes without confirmation (ALWAYS)
     */
    public boolean isAutoExecute() {
        return this == ALWAYS;
    }
}
