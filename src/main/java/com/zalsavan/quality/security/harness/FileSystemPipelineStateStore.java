/*
 * Stores pipeline state as pretty-printed JSON files under one directory per project inside the
 * base directory. initProject must run first: it sets the project directory that every other
 * method checks through ensureInitialised, and it creates the files, runs and reports folders.
 * File records live under a hash of their relative path, run entries under start time plus stage
 * id, and reports under their given name. Writes go to a sibling ".tmp" file that is then
 * atomically renamed over the target. Reads deserialize from disk on each call with the same
 * mapper used for writing.
 */
package com.zalsavan.quality.security.harness;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filesystem-backed {@link PipelineStateStore}.
 *
 * <h3>Layout</h3>
 * <pre>
 * &lt;base-dir&gt;/
 *   &lt;project-id&gt;/
 *     project.json         # ProjectMeta (projectId, projectRoot, initialisedAt)
 *     files/
 *       &lt;truncated-sha256-of-relative-path&gt;.json   # FileRecord, one per file
 *     runs/
 *       &lt;epoch-millis&gt;-&lt;stage-id&gt;.json  # RunMetadata, append-only
 *     reports/
 *       findings.sarif
 *       findings.json
 *       findings.md
 * </pre>
 *
 * <h3>Concurrency</h3>
 * <p>Per-path {@link ReentrantLock} for {@link #saveFile}; the file is
 * written via a tmp-then-rename so readers never see a partial write. The
 * {@link #appendRun(RunMetadata)} path acquires a single project-wide
 * "runLogLock" before creating the run's JSON file.
 *
 * <h3>Read model</h3>
 * <p>{@link #listFiles()} and {@link #listRuns(String)} cold-read every
 * file each call.
 */
public final class FileSystemPipelineStateStore implements PipelineStateStore {

    /**
     * Used only to report entries skipped while listing.
     */
    private static final Logger log = LoggerFactory.getLogger(FileSystemPipelineStateStore.class);

    /**
     * Absolute and normalised once, so "state/../out" resolves to an absolute "out" directory.
     */
    private final Path baseDir;
    /**
     * Shared by reads and writes, so Path and Instant values round-trip in the same text form.
     */
    private final ObjectMapper mapper = buildMapper();
    /**
     * One lock per distinct path string, created on first save and never removed.
     */
    private final ConcurrentHashMap<String, ReentrantLock> pathLocks = new ConcurrentHashMap<>();
    /**
     * Serialises appendRun calls; file saves use the per-path locks instead.
     */
    private final ReentrantLock runLogLock = new ReentrantLock();

    /**
     * Null until initProject runs; a later initProject call points the store at another project.
     */
    private Path projectDir;

    public FileSystemPipelineStateStore(Path baseDir) {
        this.baseDir = Objects.requireNonNull(baseDir, "baseDir").toAbsolutePath().normalize();
    }

    @Override
    public void initProject(String projectId, Path projectRoot) {
        Objects.requireNonNull(projectId, "projectId");
        if (projectId.isBlank()) {
            throw new IllegalArgumentException("projectId must not be blank");
        }
        Objects.requireNonNull(projectRoot, "projectRoot");
        this.projectDir = baseDir.resolve(projectId);
        try {
            // createDirectories does nothing for folders that already exist, so calling
            // initProject again is harmless.
            Files.createDirectories(projectDir.resolve("files"));
            Files.createDirectories(projectDir.resolve("runs"));
            Files.createDirectories(projectDir.resolve("reports"));

            Path metaFile = projectDir.resolve("project.json");
            // Written only once, so a later call keeps the first projectRoot and initialisedAt
            // even if a different root is passed.
            if (!Files.exists(metaFile)) {
                ProjectMeta meta = new ProjectMeta(projectId, projectRoot.toString(), Instant.now());
                writeJsonAtomic(metaFile, meta);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(
                "Failed to initialise project state at " + projectDir, e);
        }
    }

    @Override
    public void saveFile(FileRecord record) {
        ensureInitialised();
        // The same relative path always maps to the same file name, which is how a save replaces
        // the prior record.
        Path target = projectDir.resolve("files").resolve(pathHash(record.path()) + ".json");
        // The lock is keyed by the path string, not the hash. It keeps two saves of one path from
        // writing the same ".tmp" file at once.
        ReentrantLock lock = pathLocks.computeIfAbsent(record.path().toString(), k -> new ReentrantLock());
        lock.lock();
        try {
            writeJsonAtomic(target, record);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to save FileRecord " + record.path(), e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Optional<FileRecord> getFile(Path path) {
        ensureInitialised();
        Path target = projectDir.resolve("files").resolve(pathHash(path) + ".json");
        // A path never saved gives empty rather than an exception.
        if (!Files.exists(target)) return Optional.empty();
        try {
            return Optional.of(mapper.readValue(target.toFile(), FileRecord.class));
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read FileRecord " + path, e);
        }
    }

    @Override
    public List<FileRecord> listFiles() {
        ensureInitialised();
        Path filesDir = projectDir.resolve("files");
        if (!Files.exists(filesDir)) return List.of();
        try (Stream<Path> stream = Files.list(filesDir)) {
            List<FileRecord> records = new ArrayList<>();
            // The suffix check skips leftover "name.json.tmp" files from an unfinished write.
            stream.filter(p -> p.toString().endsWith(".json"))
                .sorted()
                .forEach(p -> {
                    try {
                        records.add(mapper.readValue(p.toFile(), FileRecord.class));
                    } catch (IOException e) {
                        // A corrupt record is logged and left out, so the caller gets a shorter
                        // list instead of a failure.
                        log.warn("Skipping unreadable record {}: {}", p, e.getMessage());
                    }
                });
            // The files are named by hash, so the name sort carries no meaning. This re-sort by
            // path string gives the returned order.
            records.sort(Comparator.comparing(r -> r.path().toString()));
            return List.copyOf(records);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to list FileRecords", e);
        }
    }

    @Override
    public void appendRun(RunMetadata run) {
        ensureInitialised();
        runLogLock.lock();
        try {
            // A run starting at epoch millisecond 1000 for stage "export-json" becomes
            // "1000-export-json.json". A second run of the same stage in the same millisecond
            // replaces the first.
            String name = run.startedAt().toEpochMilli() + "-" + run.stage() + ".json";
            Path target = projectDir.resolve("runs").resolve(name);
            writeJsonAtomic(target, run);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to append run", e);
        } finally {
            runLogLock.unlock();
        }
    }

    @Override
    public List<RunMetadata> listRuns(String stage) {
        ensureInitialised();
        Path runsDir = projectDir.resolve("runs");
        if (!Files.exists(runsDir)) return List.of();
        try (Stream<Path> stream = Files.list(runsDir)) {
            List<RunMetadata> runs = new ArrayList<>();
            stream.filter(p -> p.toString().endsWith(".json"))
                .sorted()
                .forEach(p -> {
                    try {
                        RunMetadata r = mapper.readValue(p.toFile(), RunMetadata.class);
                        // A null stage keeps every entry.
                        if (stage == null || r.stage().equals(stage)) {
                            runs.add(r);
                        }
                    } catch (IOException e) {
                        log.warn("Skipping unreadable run-log entry {}: {}", p, e.getMessage());
                    }
                });
            return List.copyOf(runs);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to list runs", e);
        }
    }

    @Override
    public void writeReport(String name, byte[] content) {
        ensureInitialised();
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("report name must not be blank");
        }
        // Allows names like "findings.sarif" and rejects "a/b", "a\b" and "..", keeping the report
        // inside the reports folder.
        if (name.contains("/") || name.contains("\\") || name.equals("..")) {
            throw new IllegalArgumentException("report name must not traverse paths: " + name);
        }
        Objects.requireNonNull(content, "content");
        Path target = projectDir.resolve("reports").resolve(name);
        try {
            // Same tmp-then-rename pattern as writeJsonAtomic, but the bytes are stored untouched
            // and the reports folder must already exist from initProject.
            Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
            Files.write(tmp, content);
            // If the filesystem cannot move atomically, the resulting IOException surfaces as
            // UncheckedIOException.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write report " + name, e);
        }
    }

    /** @return resolved on-disk project directory (populated after {@link #initProject}). */
    public Path projectDir() {
        // Throws before initProject instead of returning null.
        ensureInitialised();
        return projectDir;
    }

    // =========================================================================
    // Internals
    // =========================================================================

    private void ensureInitialised() {
        if (projectDir == null) {
            throw new IllegalStateException(
                "FileSystemPipelineStateStore: initProject(...) must be called before use");
        }
    }

    private void writeJsonAtomic(Path target, Object value) throws IOException {
        // Recreates the parent if it was removed after initProject.
        Files.createDirectories(target.getParent());
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        // Serialising before touching disk means a serialisation failure leaves both the target
        // and its tmp file unchanged.
        byte[] bytes = mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(value);
        Files.write(tmp, bytes);
        // REPLACE_EXISTING lets the rename overwrite the previous version in one step, so readers
        // see either the old or the new content.
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static String pathHash(Path relative) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Hashes the path's string form, so "src/A.java" and "src\A.java" map to different
            // files.
            byte[] digest = md.digest(relative.toString().getBytes(StandardCharsets.UTF_8));
            // HexFormat.of() writes lowercase hex, giving 32 characters from the 16 bytes.
            return HexFormat.of().formatHex(digest, 0, 16); // first 16 bytes (32 hex chars)
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    private static ObjectMapper buildMapper() {
        SimpleModule pathModule = new SimpleModule("PathModule")
            .addSerializer(Path.class, new ToStringSerializer())
            .addDeserializer(Path.class, new JsonDeserializer<Path>() {
                @Override
                public Path deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                    // Paths are rebuilt on the default filesystem from their stored string.
                    return Paths.get(p.getValueAsString());
                }
            });
        return new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .registerModule(new Jdk8Module())
            .registerModule(pathModule)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    // =========================================================================
    // Sidecar
    // =========================================================================

    /** Persisted at the project root as {@code project.json}. */
    private record ProjectMeta(String projectId, String projectRoot, Instant initialisedAt) {}
}
