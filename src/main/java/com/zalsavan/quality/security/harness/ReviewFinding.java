package com.zalsavan.quality.security.harness;

import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * One security finding.
 *
 * @param id            non-blank finding identifier.
 * @param file          project-relative path of the file the locus points into.
 * @param startLine     start of the locus (>= 0).
 * @param endLine       end of the locus (>= startLine).
 * @param cwe           CWE identifier (e.g. {@code "CWE-89"}) or a synthetic id; opaque to this layer.
 * @param severity      severity grade of the finding.
 * @param title         short, non-blank title.
 * @param description   human description.
 * @param evidence      snippet from the locus.
 * @param mitigation    optional remediation hint; empty when there is no suggestion.
 * @param matcher       {@link MatcherSpi#id()} of the matcher that fired.
 * @param agentBackend  backend that produced the finding; empty for matcher-produced findings.
 * @param metadata      open-ended key/value bag; an immutable copy is taken on construction.
 */
public record ReviewFinding(
        String id,
        Path file,
        int startLine,
        int endLine,
        String cwe,
        Severity severity,
        String title,
        String description,
        String evidence,
        Optional<String> mitigation,
        String matcher,
        String agentBackend,
        Map<String, String> metadata) {

    /**
     * Only id, title and matcher must be non-blank. cwe, description and evidence may be empty
     * strings, and agentBackend is empty for matcher findings, but none of them may be null.
     */
    public ReviewFinding {
        Objects.requireNonNull(id, "id");
        if (id.isBlank()) {
            throw new IllegalArgumentException("id must not be blank");
        }
        Objects.requireNonNull(file, "file");
        // Any absolute path is rejected, even one that lies under the project root. Callers must
        // relativize first.
        if (file.isAbsolute()) {
            throw new IllegalArgumentException(
                    "file must be relative to the project root, got absolute: " + file);
        }
        // Line 0 is accepted, and startLine == endLine gives a single-line or zero-width locus.
        if (startLine < 0) {
            throw new IllegalArgumentException("startLine must be >= 0, got " + startLine);
        }
        if (endLine < startLine) {
            throw new IllegalArgumentException(
                    "endLine (" + endLine + ") must be >= startLine (" + startLine + ")");
        }
        Objects.requireNonNull(cwe, "cwe");
        Objects.requireNonNull(severity, "severity");
        Objects.requireNonNull(title, "title");
        if (title.isBlank()) {
            throw new IllegalArgumentException("title must not be blank");
        }
        Objects.requireNonNull(description, "description");
        Objects.requireNonNull(evidence, "evidence");
        Objects.requireNonNull(mitigation, "mitigation");
        Objects.requireNonNull(matcher, "matcher");
        if (matcher.isBlank()) {
            throw new IllegalArgumentException("matcher must not be blank");
        }
        Objects.requireNonNull(agentBackend, "agentBackend");
        Objects.requireNonNull(metadata, "metadata");
        // Reassigning the parameter makes the accessor return the unmodifiable copy. Map.copyOf
        // also rejects null keys and values.
        metadata = Map.copyOf(metadata);
    }

    /**
     * Builds a finding for a matcher hit, with no mitigation, an empty {@link #agentBackend} and
     * empty metadata.
     */
    public static ReviewFinding fromMatcher(
            String id,
            Path file,
            int startLine,
            int endLine,
            String cwe,
            Severity severity,
            String title,
            String description,
            String evidence,
            String matcherId) {
        // The empty agentBackend passes validation because only null is rejected for it. matcherId
        // must still be non-blank.
        return new ReviewFinding(
                id,
                file,
                startLine,
                endLine,
                cwe,
                severity,
                title,
                description,
                evidence,
                Optional.empty(),
                matcherId,
                "",
                Map.of());
    }
}
