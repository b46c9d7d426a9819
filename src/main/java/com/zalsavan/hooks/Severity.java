package com.zalsavan.hooks;

/**
 * How serious a hook's finding is, e.g. the reason a {@link HookResult.Block} stopped an action.
 */
public enum Severity {
    LOW,
    MEDIUM,
    HIGH,
    CRITICAL
}
