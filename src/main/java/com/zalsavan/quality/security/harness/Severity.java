package com.zalsavan.quality.security.harness;

/**
 * Severity grade of a matcher candidate or review finding, most severe first.
 */
public enum Severity {
    CRITICAL,
    HIGH,
    MEDIUM,
    LOW,
    INFO
}
