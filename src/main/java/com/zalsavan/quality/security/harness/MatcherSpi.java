package com.zalsavan.quality.security.harness;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

/**
 * Pluggable CWE matcher contract.
 *
 * <p>A matcher inspects a source file's content and reports zero or more
 * candidate findings. Matchers themselves do not make the final
 * determination — they surface candidates that the
 * {@link ReviewAgentSpi} backends will then confirm or refute.
 *
 * <p>Implementations MUST be thread-safe — {@link #scan} can
 * be invoked from multiple worker threads concurrently.
 */
public interface MatcherSpi {

    /**
     * Stable identifier for this matcher (typically the CWE id, e.g.
     * {@code "CWE-89"}).
     */
    String id();

    /** Canonical CWE id this matcher targets, e.g. {@code "CWE-89"}. */
    String cwe();

    /** Severity assigned to candidate findings flagged by this matcher. */
    Severity defaultSeverity();

    /** Short human-readable description of the matcher. */
    String description();

    /**
     * Scan {@code content} for candidate vulnerabilities of the CWE this
     * matcher targets.
     *
     * <p>Implementations should return <em>candidates</em> — the agent layer
     * decides which candidates are real.
     *
     * @param path     logical path of the file being scanned (relative to
     *                 project root)
     * @param content  file content
     * @return line ranges + brief evidence snippets. Empty list = no candidates.
     */
    List<Hit> scan(Path path, String content);

    /**
     * A candidate vulnerability span and short evidence label.
     *
     * @param startLine  1-indexed start line (inclusive); must be >= 1
     * @param endLine    1-indexed end line (inclusive); must be >= {@code startLine}
     * @param snippet    brief excerpt that triggered the match
     */
    record Hit(int startLine, int endLine, String snippet) {
        /**
         * Lines are 1-indexed and inclusive, so a single-line hit is (7, 7). Hits such as (0, 3)
         * or (5, 4) are rejected at construction. The snippet must be non-null but may be empty.
         */
        public Hit {
            if (startLine < 1) {
                throw new IllegalArgumentException(
                    "startLine must be >= 1, got " + startLine);
            }
            if (endLine < startLine) {
                throw new IllegalArgumentException(
                    "endLine (" + endLine + ") must be >= startLine (" + startLine + ")");
            }
            Objects.requireNonNull(snippet, "snippet");
        }
    }
}
