package com.zalsavan.quality.redaction;

/**
 * One span a {@link Redactor} replaced. Carries no raw matched value.
 *
 * @param patternName name of the {@link RedactionPattern} that matched
 * @param start       start offset (inclusive) into the scrubbed input
 * @param end         end offset (exclusive) into the scrubbed input
 * @param placeholder text written in place of the match, e.g. {@code [REDACTED:EMAIL]}
 * @param severity    severity of the matching pattern
 */
public record RedactionFinding(
        String patternName,
        int start,
        int end,
        String placeholder,
        Severity severity) {
}
