/*
 * Tests the code-review pipeline on a temporary project tree. ScanStage walks the files through
 * the caller's matcher and stores a record with a content hash and candidate matchers for each
 * file with a hit; each stage execution is logged as a run. ExportStage writes reports from the
 * stored findings. Setup writes five files: two with concatenated SQL, one harmless, and one each
 * under target/ and node_modules/, which the walk excludes. Each test builds a store under the
 * temp dir and registers the project root before any stage uses it.
 */
package com.zalsavan.quality.security.harness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 21: scan a project tree through a caller's matcher, persist records, export reports. */
class CodeReviewHarnessTest {

    /** The caller's matcher: SQL text joined to a value with '+' (CWE-89). */
    static final class ConcatSqlMatcher implements MatcherSpi {
        /**
         * Matches a double-quoted string that starts with a SQL verb in any case and is followed,
         * after optional spaces, by '+'; Safe.java's quoted "SELECT 1" has no '+' and does not
         * match.
         */
        private static final Pattern SQL =
                Pattern.compile("\"\\s*(SELECT|INSERT|UPDATE|DELETE)\\b[^\"]*\"\\s*\\+", Pattern.CASE_INSENSITIVE);

        @Override public String id() { return "CWE-89"; }
        @Override public String cwe() { return "CWE-89"; }
        @Override public Severity defaultSeverity() { return Severity.HIGH; }
        @Override public String description() { return "SQL built by string concatenation"; }

        @Override
        public List<Hit> scan(Path path, String content) {
            List<Hit> hits = new ArrayList<>();
            Matcher m = SQL.matcher(content);
            while (m.find()) {
                int line = 1 + (int) content.substring(0, m.start()).chars().filter(c -> c == '\n').count();
                // Each hit spans one line, so the start and end line are equal and the matched
                // text is kept.
                hits.add(new Hit(line, line, m.group()));
            }
            return hits;
        }
    }

    private static final String DAO = "class Dao {\n  void find(String id) {\n"
            + "    db.query(\"SELECT * FROM users WHERE id = \" + id);\n  }\n}\n";
    private static final Path DAO_PATH = Path.of("src", "Dao.java");
    private static final Path PY_PATH = Path.of("scripts", "load.py");

    @TempDir Path tmp;
    Path root;

    @BeforeEach
    void writeTree() throws IOException {
        root = tmp.resolve("project");
        write(DAO_PATH, DAO);
        write(Path.of("src", "Safe.java"), "class Safe { String q = \"SELECT 1\"; }\n");
        write(PY_PATH, "cur.execute(\"DELETE FROM t WHERE k = \" + key)\n");
        write(Path.of("target", "Gen.java"), DAO);
        write(Path.of("node_modules", "lib", "db.js"), "q(\"SELECT a FROM b WHERE c=\" + d);\n");
    }

    private void write(Path relative, String content) throws IOException {
        Path file = root.resolve(relative);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    /**
     * Each store name gets its own directory, so tests using different names share no state; the
     * context has one matcher, an empty second list and the given config.
     */
    private PipelineContext context(String storeName, Map<String, String> config) {
        FileSystemPipelineStateStore store = new FileSystemPipelineStateStore(tmp.resolve(storeName));
        store.initProject("demo", root);
        return new PipelineContext("demo", root, List.of(new ConcatSqlMatcher()), List.of(), store, config);
    }

    private static List<Path> paths(List<FileRecord> records) {
        return records.stream().map(FileRecord::path).toList();
    }

    @Test
    void scanRecordsFiredFilesSkipsExcludedAndUnchangedOnes() throws IOException {
        PipelineContext ctx = context("state", Map.of());
        ScanStage scan = new ScanStage();

        // Only load.py and Dao.java fire; the later findings test relies on this listing order
        // through get(1).
        StageResult first = scan.execute(ctx);
        assertEquals(2, first.filesProcessed());
        // Safe.java has no concatenation; target/ and node_modules/ are excluded.
        assertEquals(List.of(PY_PATH, DAO_PATH), paths(ctx.stateStore().listFiles()));
        FileRecord dao = ctx.stateStore().getFile(DAO_PATH).orElseThrow();
        assertEquals(Set.of("CWE-89"), dao.candidateMatchers());
        assertEquals(1, ctx.stateStore().listRuns("scan").size());

        // Unchanged files are skipped on a second run.
        StageResult second = scan.execute(ctx);
        assertEquals(0, second.filesProcessed());
        // The skipped pass is still logged as a run, with zero files processed.
        assertEquals(0, ctx.stateStore().listRuns("scan").getLast().result().filesProcessed());

        // A changed file is scanned again under a new hash.
        write(DAO_PATH, "// changed\n" + DAO);
        assertEquals(1, scan.execute(ctx).filesProcessed());
        assertNotEquals(dao.contentHash(), ctx.stateStore().getFile(DAO_PATH).orElseThrow().contentHash());
    }

    @Test
    void includeGlobsNarrowTheWalk() {
        PipelineContext ctx = context("narrow", Map.of("scan.includeGlobs", "**/*.py"));
        new ScanStage().execute(ctx);
        assertEquals(List.of(PY_PATH), paths(ctx.stateStore().listFiles()));
    }

    @Test
    void findingsPersistAndExportAsSarifJsonAndMarkdown() throws IOException {
        PipelineContext ctx = context("state", Map.of());
        new ScanStage().execute(ctx);
        PipelineStateStore store = ctx.stateStore();

        Instant t0 = Instant.parse("2026-01-01T10:00:00Z");
        // withFinding and withRun yield a new record; saveFile stores it, and reading back by path
        // or by listing gives an equal record.
        FileRecord reviewed = store.getFile(DAO_PATH).orElseThrow()
                .withFinding(ReviewFinding.fromMatcher("f-1", DAO_PATH, 3, 3, "CWE-89", Severity.HIGH,
                        "SQL injection", "User id joined into SQL text.", "\"SELECT ...\" + id", "CWE-89"))
                .withRun(new AgentRun("regex", t0, t0.plusSeconds(2), 1));
        store.saveFile(reviewed);
        assertEquals(reviewed, store.getFile(DAO_PATH).orElseThrow());
        assertEquals(reviewed, store.listFiles().get(1));

        // Each format runs as its own stage, logged as "export-" plus the lower-case format name,
        // and writes into the store's reports directory.
        for (ExportFormat format : ExportFormat.values()) {
            new ExportStage(format).execute(ctx);
        }
        Path reports = ((FileSystemPipelineStateStore) store).projectDir().resolve("reports");
        ObjectMapper json = new ObjectMapper();

        JsonNode sarif = json.readTree(reports.resolve("findings.sarif").toFile());
        assertEquals("2.1.0", sarif.path("version").asText());
        JsonNode run = sarif.path("runs").get(0);
        assertEquals("CWE-89", run.path("tool").path("driver").path("rules").get(0).path("id").asText());
        JsonNode result = run.path("results").get(0);
        // HIGH severity becomes SARIF level "error", and the artifact uri is the path relative to
        // the root with forward slashes.
        assertEquals("error", result.path("level").asText());
        JsonNode physical = result.path("locations").get(0).path("physicalLocation");
        assertEquals("src/Dao.java", physical.path("artifactLocation").path("uri").asText());
        assertEquals(3, physical.path("region").path("startLine").asInt());

        JsonNode findings = json.readTree(reports.resolve("findings.json").toFile());
        assertEquals(1, findings.size());
        assertEquals("f-1", findings.get(0).path("id").asText());

        String md = Files.readString(reports.resolve("findings.md"), StandardCharsets.UTF_8);
        assertTrue(md.contains("**Total:** 1"), md);
        // The Markdown groups findings under a heading per file, then the title, severity and CWE.
        assertTrue(md.contains("## src/Dao.java\n\n### SQL injection — HIGH (CWE-89)"), md);
        assertTrue(md.contains("**Lines:** 3\n"), md);

        for (ExportFormat format : ExportFormat.values()) {
            String stage = "export-" + format.name().toLowerCase();
            assertEquals(1, store.listRuns(stage).size(), stage);
        }
        // The export run records the number of findings in its metrics, here 1.
        assertEquals(1, store.listRuns("export-sarif").getFirst().result().metrics().get("findings"));
    }

    @Test
    void writeReportRefusesPathSeparators() {
        PipelineStateStore store = context("state", Map.of()).stateStore();
        // Names that contain '/', '\\' or "..", including ".." alone, are rejected before anything
        // is written, even for empty content.
        for (String name : List.of("../escape.sarif", "sub/findings.md", "sub\\findings.md", "..")) {
            assertThrows(IllegalArgumentException.class, () -> store.writeReport(name, new byte[0]), name);
        }
    }
}
