package com.zalsavan.quality.security.harness;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Per-file aggregated view stored in the pipeline state store.
 *
 * <p>Carries everything that has been learned about a single source file
 * across the pipeline runs — content hash, matcher candidates, every review
 * finding emitted for it, and a log of the agent runs. The {@code metadata}
 * bag holds fields that don't fit the typed surface.
 *
 * @param path               file path, relative to the project root
 * @param contentHash        hash of the file's content at last scan
 * @param candidateMatchers  matcher ids that flagged this file
 * @param findings           every finding recorded against the file
 *                           (deduplicated by {@link ReviewFinding#id()})
 * @param runs               append-only log of agent executions
 * @param metadata           free-form additional fields
 */
public record FileRecord(
    Path path,
    String contentHash,
    Set<String> candidateMatchers,
    List<ReviewFinding> findings,
    List<AgentRun> runs,
    Map<String, String> metadata) {

    /**
     * Validates, then replaces each collection with an unmodifiable copy. The copies make the
     * record immutable, and List.copyOf, Set.copyOf and Map.copyOf reject null elements.
     */
    public FileRecord {
        Objects.requireNonNull(path, "path");
        // The path string is the store's key: it is hashed into the file name and used as the lock
        // key. An absolute spelling of the same file would therefore map to a different entry.
        if (path.isAbsolute()) {
            throw new IllegalArgumentException(
                "path must be relative to the project root, got absolute: " + path);
        }
        Objects.requireNonNull(contentHash, "contentHash");
        if (contentHash.isBlank()) {
            throw new IllegalArgumentException("contentHash must not be blank");
        }
        Objects.requireNonNull(candidateMatchers, "candidateMatchers");
        Objects.requireNonNull(findings, "findings");
        Objects.requireNonNull(runs, "runs");
        Objects.requireNonNull(metadata, "metadata");
        candidateMatchers = Set.copyOf(candidateMatchers);
        findings = List.copyOf(findings);
        runs = List.copyOf(runs);
        metadata = Map.copyOf(metadata);
    }

    /** Convenience: build an initial record at scan time, before any agent run. */
    public static FileRecord scanned(Path path, String contentHash, Set<String> matchers) {
        // Starts with no findings, runs or metadata.
        return new FileRecord(path, contentHash, matchers, List.of(), List.of(), Map.of());
    }

    /**
     * Returns a copy with {@code finding} appended (and de-duplicated by
     * {@link ReviewFinding#id()} — the latest occurrence wins).
     */
    public FileRecord withFinding(ReviewFinding finding) {
        List<ReviewFinding> next = new ArrayList<>(findings);
        // Removal followed by add moves a replaced finding to the end, e.g. [a, b, c] plus a new b
        // gives [a, c, b].
        next.removeIf(f -> f.id().equals(finding.id()));
        next.add(finding);
        return new FileRecord(path, contentHash, candidateMatchers, next, runs, metadata);
    }

    /** Returns a copy with {@code run} appended to the agent-run log. */
    public FileRecord withRun(AgentRun run) {
        List<AgentRun> next = new ArrayList<>(runs);
        next.add(run);
        return new FileRecord(path, contentHash, candidateMatchers, findings, next, metadata);
    }
}
