package com.zalsavan.quality.security.harness;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Persistent processing-state contract for pipeline runs.
 *
 * <p>Tracks per-file processing status across pipeline runs and holds the
 * run log and generated reports.
 *
 * <p>Implementations are expected to be safe for concurrent calls from
 * multiple worker threads.
 */
public interface PipelineStateStore {

    /** Initialise state for {@code projectId}, anchored at {@code projectRoot}. */
    void initProject(String projectId, Path projectRoot);

    /** Persist {@code record}, replacing any prior entry for {@link FileRecord#path()}. */
    void saveFile(FileRecord record);

    /** @return record for {@code path}, or empty if none has been saved. */
    Optional<FileRecord> getFile(Path path);

    /** @return all records currently tracked. Order is implementation-defined. */
    List<FileRecord> listFiles();

    /** Append a run-log entry. Existing entries are immutable. */
    void appendRun(RunMetadata run);

    /**
     * @param stage  filter on {@link RunMetadata#stage()}; pass {@code null}
     *               for "every stage"
     * @return all run-log entries matching the stage filter, ordered by
     *         {@link RunMetadata#startedAt()} ascending
     */
    List<RunMetadata> listRuns(String stage);

    /**
     * Write a report payload (raw bytes) keyed by {@code name} (e.g.
     * {@code "findings.sarif"}). Implementations should store reports as-is,
     * preserving exporter formatting.
     */
    void writeReport(String name, byte[] content);

    // =========================================================================
    // Run-log entry
    // =========================================================================

    /**
     * One stage's run-log entry.
     *
     * @param stage         {@link PipelineStage#id()} that produced this entry
     * @param startedAt     when the stage started
     * @param finishedAt    when the stage finished (failure included)
     * @param result        aggregate progress for the run
     * @param error         optional fatal error message if the stage threw
     */
    record RunMetadata(
        String stage,
        Instant startedAt,
        Instant finishedAt,
        StageResult result,
        Optional<String> error) {

        /**
         * A stage that did not fail passes Optional.empty(); a null Optional is rejected.
         */
        public RunMetadata {
            Objects.requireNonNull(stage, "stage");
            Objects.requireNonNull(startedAt, "startedAt");
            Objects.requireNonNull(finishedAt, "finishedAt");
            // isBefore is strict, so finishedAt equal to startedAt is accepted as a zero-length
            // run.
            if (finishedAt.isBefore(startedAt)) {
                throw new IllegalArgumentException(
                    "finishedAt (" + finishedAt + ") must not be before startedAt ("
                    + startedAt + ")");
            }
            Objects.requireNonNull(result, "result");
            Objects.requireNonNull(error, "error");
        }
    }
}
