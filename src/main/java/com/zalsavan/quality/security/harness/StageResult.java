package com.zalsavan.quality.security.harness;

import java.util.Map;
import java.util.Objects;

/**
 * Result of a single {@link PipelineStage} execute call.
 *
 * <p>{@link #metrics()} is the free-form extension point — each stage may stash additional
 * telemetry without changing the record schema.
 *
 * @param stage         stage id (non-blank).
 * @param filesProcessed files visited / written / fixed depending on stage semantics (>= 0).
 * @param findingsAdded net new findings produced (>= 0).
 * @param durationMs    wall-clock duration of the stage in milliseconds (>= 0).
 * @param metrics       open-ended metric bag — always non-null; an immutable copy is taken on
 *                      construction.
 */
public record StageResult(
        String stage,
        int filesProcessed,
        int findingsAdded,
        long durationMs,
        Map<String, Object> metrics) {

    /**
     * Zero is valid for every count and for the duration. Only negatives are rejected.
     */
    public StageResult {
        Objects.requireNonNull(stage, "stage");
        if (stage.isBlank()) {
            throw new IllegalArgumentException("stage must not be blank");
        }
        if (filesProcessed < 0) {
            throw new IllegalArgumentException(
                    "filesProcessed must be >= 0, got " + filesProcessed);
        }
        if (findingsAdded < 0) {
            throw new IllegalArgumentException(
                    "findingsAdded must be >= 0, got " + findingsAdded);
        }
        if (durationMs < 0L) {
            throw new IllegalArgumentException("durationMs must be >= 0, got " + durationMs);
        }
        Objects.requireNonNull(metrics, "metrics");
        // Map.copyOf rejects null keys or values and copies only one level, so nested maps are
        // stored as given.
        metrics = Map.copyOf(metrics);
    }

    /** No-op result with empty metrics — convenient for stages that produce no changes. */
    public static StageResult empty(String stage) {
        // The stage id must still be non-blank.
        return new StageResult(stage, 0, 0, 0L, Map.of());
    }
}
