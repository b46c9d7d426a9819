package com.zalsavan.quality.security.harness;

/**
 * Report formats {@link ExportStage} renders; each is written as {@code findings.<ext>}.
 */
public enum ExportFormat {
    /** OASIS SARIF 2.1.0 JSON ({@code findings.sarif}). */
    SARIF,
    /** Plain JSON list of the findings ({@code findings.json}). */
    JSON,
    /** Human-readable report grouped by file ({@code findings.md}). */
    MARKDOWN
}
