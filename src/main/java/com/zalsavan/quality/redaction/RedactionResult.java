package com.zalsavan.quality.redaction;

import java.util.List;
import java.util.Objects;

/**
 * Result of a {@link Redactor#scrubString(String, RedactionContext)} call.
 *
 * @param text     scrubbed output (or equal to the input when no findings)
 * @param findings ordered list of every match the redactor flagged. Empty
 *                 when no patterns hit.
 */
public record RedactionResult(String text, List<RedactionFinding> findings) {

    public RedactionResult {
        Objects.requireNonNull(text, "text cannot be null");
        Objects.requireNonNull(findings, "findings cannot be null");
        // List.copyOf snapshots the caller's list, makes it immutable and rejects null findings.
        findings = List.copyOf(findings);
    }

    /**
     * Convenience — true when at least one finding was produced. Lets
     * callers fire audit events only on episodes that actually scrubbed.
     */
    public boolean hadFindings() {
        return !findings.isEmpty();
    }

    /**
     * Build a result wrapping the unchanged input, with no findings.
     */
    public static RedactionResult unchanged(String text) {
        // text is still required, so unchanged(null) throws NullPointerException.
        return new RedactionResult(text, List.of());
    }
}
