package com.zalsavan.quality.redaction;

import com.zalsavan.observability.events.EventContext;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Audit record describing a single redaction episode with at least one
 * finding.
 *
 * <p>Carries no raw matched values — only the pattern name(s), severity,
 * and EventContext for correlation.
 *
 * <h3>Severity rollup</h3>
 * <p>{@link #highestSeverity} is the max severity in the finding set.
 */
public record RedactionAuditEvent(
        String eventId,
        Instant timestamp,
        RedactionScope scope,
        EventContext eventContext,
        Map<String, Integer> patternCounts,
        Severity highestSeverity,
        int totalFindings) {

    /**
     * Map.copyOf makes the counts immutable, detaches them from the caller's map and rejects null
     * keys or values. It does not keep the insertion order that from() builds.
     */
    public RedactionAuditEvent {
        Objects.requireNonNull(eventId, "eventId cannot be null");
        Objects.requireNonNull(timestamp, "timestamp cannot be null");
        Objects.requireNonNull(scope, "scope cannot be null");
        Objects.requireNonNull(eventContext, "eventContext cannot be null");
        Objects.requireNonNull(patternCounts, "patternCounts cannot be null");
        Objects.requireNonNull(highestSeverity, "highestSeverity cannot be null");
        // totalFindings is not checked against the sum of patternCounts. from() keeps the two
        // consistent.
        if (totalFindings < 0) {
            throw new IllegalArgumentException("totalFindings cannot be negative: " + totalFindings);
        }
        patternCounts = Map.copyOf(patternCounts);
    }

    /**
     * Build an audit event from a list of findings + a context.
     *
     * @throws IllegalArgumentException if {@code findings} is empty
     *         (audit events are only fired on real redactions)
     */
    public static RedactionAuditEvent from(List<RedactionFinding> findings, RedactionContext ctx) {
        Objects.requireNonNull(findings, "findings cannot be null");
        Objects.requireNonNull(ctx, "ctx cannot be null");
        if (findings.isEmpty()) {
            throw new IllegalArgumentException(
                    "findings cannot be empty — audit only fires on real redactions");
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        // Starting at LOW, the lowest constant, always gives a valid maximum for a non-empty list.
        // For example, LOW, HIGH, MEDIUM gives HIGH.
        Severity highest = Severity.LOW;
        for (RedactionFinding f : findings) {
            // Findings for email, email and card give {email=2, card=1}, with totalFindings 3.
            counts.merge(f.patternName(), 1, Integer::sum);
            if (f.severity().ordinal() > highest.ordinal()) {
                highest = f.severity();
            }
        }
        EventContext ec = ctx.eventContext() != null ? ctx.eventContext() : EventContext.empty();
        // Each call draws a fresh random id and the current time, so identical finding lists still
        // yield distinct events.
        return new RedactionAuditEvent(
                UUID.randomUUID().toString(),
                Instant.now(),
                ctx.scope(),
                ec,
                counts,
                highest,
                findings.size());
    }

    /** True if any finding was at CRITICAL severity. */
    public boolean isCritical() {
        return highestSeverity == Severity.CRITICAL;
    }
}
