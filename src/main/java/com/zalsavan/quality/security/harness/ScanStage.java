/*
 * Scans the project tree each time execute runs. Include and exclude globs, taken from config or
 * from the defaults, choose the candidate files. Each candidate of at most 1 MB is read as UTF-8,
 * hashed and passed to every matcher in the context. Only files where some matcher returned hits
 * are written to the state store as a FileRecord, and a stored record whose hash and fired-matcher
 * set both match the new ones causes no write. After the loop, one StageResult with hit counts is
 * built, appended to the store as run metadata and returned.
 */
package com.zalsavan.quality.security.harness;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read-only file-system walk that dispatches matching files through every matcher and records
 * a {@link FileRecord} for each file where at least one matcher fired.
 *
 * <h3>Algorithm</h3>
 *
 * <ol>
 *   <li>Resolve include/exclude glob lists from {@link PipelineContext#config()} under {@code
 *       scan.includeGlobs} / {@code scan.excludeGlobs} (comma-separated, with a default).
 *   <li>Walk the project tree, applying the exclude glob first, then the include glob.
 *   <li>For each remaining file: read the UTF-8 content, compute SHA-256, dispatch through
 *       every {@link MatcherSpi}, and write a {@link FileRecord}.
 * </ol>
 *
 * <p>A file is skipped when a prior {@code FileRecord} already records an identical {@code
 * contentHash} and the same set of fired matchers; otherwise the record is re-upserted to
 * refresh {@code candidateMatchers}.
 */
public final class ScanStage implements PipelineStage {

    private static final Logger log = LoggerFactory.getLogger(ScanStage.class);

    /** Default include glob list. */
    public static final List<String> DEFAULT_INCLUDES =
            List.of(
                    "glob:**/*.java",
                    "glob:**/*.py",
                    "glob:**/*.js",
                    "glob:**/*.jsx",
                    "glob:**/*.mjs",
                    "glob:**/*.cjs",
                    "glob:**/*.ts",
                    "glob:**/*.tsx",
                    "glob:**/*.go",
                    "glob:**/*.rb",
                    "glob:**/*.php",
                    "glob:**/*.c",
                    "glob:**/*.cpp",
                    "glob:**/*.h",
                    "glob:**/*.hpp",
                    "glob:**/*.cs",
                    "glob:**/*.kt",
                    "glob:**/*.rs",
                    "glob:**/*.yaml",
                    "glob:**/*.yml",
                    "glob:**/*.json",
                    "glob:**/*.xml");

    /** Default exclude glob list — build outputs and VCS metadata. */
    public static final List<String> DEFAULT_EXCLUDES =
            List.of(
                    "glob:**/node_modules/**",
                    "glob:**/.git/**",
                    "glob:**/target/**",
                    "glob:**/build/**",
                    "glob:**/dist/**",
                    "glob:**/.tnsai/**",
                    "glob:**/.deepsec/**",
                    "glob:**/__pycache__/**",
                    "glob:**/*.min.js");

    /** Byte cap on a single file's content read for matcher dispatch. */
    private static final long MAX_FILE_BYTES = 1024L * 1024L; // 1 MB

    @Override
    public String id() {
        // Stage id, used both as the StageResult stage name and in the run metadata appended at
        // the end of execute.
        return "scan";
    }

    @Override
    public StageResult execute(PipelineContext ctx) {
        long started = System.nanoTime();
        // A non-blank config value replaces the whole default list rather than adding to it.
        List<PathMatcher> includes =
                compile(ctx.projectRoot(), parseGlobs(ctx, "scan.includeGlobs", DEFAULT_INCLUDES));
        List<PathMatcher> excludes =
                compile(ctx.projectRoot(), parseGlobs(ctx, "scan.excludeGlobs", DEFAULT_EXCLUDES));

        // filesProcessed counts only records actually saved, so files without hits, unchanged
        // files and skipped files are left out; matcherHits sums hits over all files and matchers,
        // and perMatcher keys the same sums by matcher id.
        int filesProcessed = 0;
        int matcherHits = 0;
        Map<String, Integer> perMatcher = new HashMap<>();

        try {
            List<Path> candidates = walk(ctx.projectRoot(), includes, excludes);
            for (Path file : candidates) {
                try {
                    long size = Files.size(file);
                    // Size is checked before reading so a large file is never loaded; with the cap
                    // of 1,048,576 bytes, a file of exactly that size is read and one byte more is
                    // skipped.
                    if (size > MAX_FILE_BYTES) {
                        log.debug("Skipping oversized file {} ({} bytes)", file, size);
                        continue;
                    }
                    Path relative = ctx.projectRoot().relativize(file);
                    // Content that is not valid UTF-8 makes readString throw an IOException, so
                    // the catch below logs it and skips the file instead of failing the stage.
                    String content = Files.readString(file, StandardCharsets.UTF_8);
                    // The hash is taken over the decoded text re-encoded as UTF-8, and it is what
                    // decides below whether a stored record is still current.
                    String hash = sha256Hex(content);
                    Set<String> firedMatchers = new HashSet<>();
                    // Every matcher sees every file; a matcher that returns an empty hit list
                    // leaves no trace in the record or the metrics.
                    for (MatcherSpi matcher : ctx.matchers()) {
                        List<MatcherSpi.Hit> hits = matcher.scan(relative, content);
                        if (!hits.isEmpty()) {
                            firedMatchers.add(matcher.id());
                            matcherHits += hits.size();
                            perMatcher.merge(matcher.id(), hits.size(), Integer::sum);
                        }
                    }
                    if (firedMatchers.isEmpty()) {
                        // Only files where at least one matcher fired are persisted.
                        continue;
                    }
                    Optional<FileRecord> existing = ctx.stateStore().getFile(relative);
                    // A write is skipped only when both the hash and the fired-matcher set equal
                    // the stored ones, e.g. same content but a newly firing matcher still leads to
                    // a save.
                    if (existing.isPresent()
                            && existing.get().contentHash().equals(hash)
                            && existing.get().candidateMatchers().equals(firedMatchers)) {
                        continue;
                    }
                    FileRecord record = mergeOrReplace(existing, relative, hash, firedMatchers);
                    ctx.stateStore().saveFile(record);
                    filesProcessed++;
                } catch (IOException e) {
                    // Per-file I/O failures, including size, read and decode errors, only drop
                    // that file; the loop continues with the next one.
                    log.warn("Skipping unreadable file {}: {}", file, e.getMessage());
                }
            }
        } catch (IOException e) {
            // A failure of the walk itself aborts the stage: no result is returned and no run is
            // appended.
            throw new UncheckedIOException("Scan walk failed under " + ctx.projectRoot(), e);
        }

        // Integer division truncates, e.g. 1,999,999 ns gives 1 ms.
        long durationMs = (System.nanoTime() - started) / 1_000_000L;
        Map<String, Object> metrics = new HashMap<>();
        metrics.put("matcherHits", matcherHits);
        metrics.put("perMatcherHits", Map.copyOf(perMatcher));
        StageResult result = new StageResult(id(), filesProcessed, 0, durationMs, metrics);
        // The run start is rebuilt as the current instant minus the measured duration, and the two
        // Instant.now() calls are separate clock reads.
        ctx.stateStore()
                .appendRun(
                        new PipelineStateStore.RunMetadata(
                                id(),
                                Instant.now().minusMillis(durationMs),
                                Instant.now(),
                                result,
                                Optional.empty()));
        return result;
    }

    private static FileRecord mergeOrReplace(
            Optional<FileRecord> existing, Path relative, String hash, Set<String> firedMatchers) {
        // Same hash keeps the old record's findings, runs and metadata and replaces only
        // candidateMatchers; a changed hash or no stored record starts over with
        // FileRecord.scanned, dropping what the old record held.
        if (existing.isPresent() && existing.get().contentHash().equals(hash)) {
            FileRecord prev = existing.get();
            return new FileRecord(
                    prev.path(),
                    prev.contentHash(),
                    firedMatchers,
                    prev.findings(),
                    prev.runs(),
                    prev.metadata());
        }
        return FileRecord.scanned(relative, hash, firedMatchers);
    }

    private static List<String> parseGlobs(
            PipelineContext ctx, String key, List<String> defaults) {
        String value = ctx.config().get(key);
        if (value == null || value.isBlank()) {
            return defaults;
        }
        return Arrays.stream(value.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toList();
    }

    private static List<PathMatcher> compile(Path projectRoot, List<String> globs) {
        List<PathMatcher> matchers = new ArrayList<>(globs.size());
        for (String glob : globs) {
            String normalised = glob.startsWith("glob:") ? glob : "glob:" + glob;
            matchers.add(projectRoot.getFileSystem().getPathMatcher(normalised));
        }
        return List.copyOf(matchers);
    }

    private static List<Path> walk(Path root, List<PathMatcher> includes, List<PathMatcher> excludes)
            throws IOException {
        List<Path> out = new ArrayList<>();
        // Symbolic links are followed with no depth limit; visited paths are resolved against
        // root, so matchers see them in the same form as root, absolute when root is absolute.
        Files.walkFileTree(
                root,
                Set.of(FileVisitOption.FOLLOW_LINKS),
                Integer.MAX_VALUE,
                new SimpleFileVisitor<>() {
                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                        // A directory matching an exclude prunes its whole subtree, so none of its
                        // files reach visitFile.
                        if (matchesAny(dir, excludes)) {
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                        // Excludes are checked first, so a file matching both an exclude and an
                        // include is dropped.
                        if (matchesAny(file, excludes)) {
                            return FileVisitResult.CONTINUE;
                        }
                        if (!matchesAny(file, includes)) {
                            return FileVisitResult.CONTINUE;
                        }
                        out.add(file);
                        return FileVisitResult.CONTINUE;
                    }
                });
        return out;
    }

    private static boolean matchesAny(Path path, List<PathMatcher> matchers) {
        for (PathMatcher m : matchers) {
            if (m.matches(path)) {
                return true;
            }
        }
        return false;
    }

    private static String sha256Hex(String content) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(content.getBytes(StandardCharsets.UTF_8));
            // Output is 64 lowercase hex characters, two per digest byte.
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform implementation must support SHA-256.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
