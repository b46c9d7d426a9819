package com.zalsavan.quality.redaction;

/**
 * How material a redaction finding is, ordered from {@link #LOW} to
 * {@link #CRITICAL}. Audit events roll findings up to the highest one.
 */
public enum Severity {

    /**
     * Declaration order is the ranking. RedactionAuditEvent compares ordinal(), so reordering
     * constants changes the rollup.
     */
    LOW,
    MEDIUM,
    HIGH,
    CRITICAL
}
