/*
 * Renders every finding held in the state store into one report format and records the export as a
 * run. execute flattens the findings of all file records, picks a renderer and report name from
 * the format fixed at construction, writes the bytes through the store, then appends a run-log
 * entry with size metrics. Only the SARIF renderer uses the context; the JSON and SARIF renderers
 * share one static mapper. If rendering or writing throws, the exception leaves execute before any
 * run-log entry is appended.
 */
package com.zalsavan.quality.security.harness;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pipeline stage that renders accumulated findings to one of three formats:
 *
 * <ul>
 *   <li>{@link ExportFormat#SARIF} — OASIS SARIF 2.1.0 JSON.</li>
 *   <li>{@link ExportFormat#JSON} — Jackson serialisation of the full
 *       {@link ReviewFinding} list.</li>
 *   <li>{@link ExportFormat#MARKDOWN} — human-readable report grouped by
 *       file.</li>
 * </ul>
 *
 * <p>Output is handed to the state store as report {@code findings.<ext>}.
 */
public final class ExportStage implements PipelineStage {

    private static final Logger log = LoggerFactory.getLogger(ExportStage.class);

    /**
     * Configured once and shared by every instance. JavaTimeModule with timestamps disabled writes
     * Instant values as ISO-8601 text, Jdk8Module handles Optional values, and Path values are
     * written with their toString form.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .registerModule(new JavaTimeModule())
        .registerModule(new Jdk8Module())
        .registerModule(new SimpleModule()
            .addSerializer(Path.class, new ToStringSerializer()))
        .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    /**
     * Fixes both the report file name and the stage id for the life of the stage.
     */
    private final ExportFormat format;

    public ExportStage(ExportFormat format) {
        this.format = Objects.requireNonNull(format, "format");
    }

    @Override
    public String id() {
        // SARIF becomes "export-sarif". The same string keys the run-log entry and, in the
        // filesystem store, forms part of the run file name.
        return "export-" + format.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public StageResult execute(PipelineContext ctx) {
        // nanoTime is monotonic, so it measures the duration; the Instant is only for the run-log
        // start time.
        long started = System.nanoTime();
        Instant startInstant = Instant.now();

        // Findings are concatenated in the order listFiles returns records, so each renderer sees
        // that order. The filesystem store sorts records by path string.
        List<FileRecord> all = ctx.stateStore().listFiles();
        List<ReviewFinding> flat = new ArrayList<>();
        for (FileRecord r : all) flat.addAll(r.findings());

        String reportName;
        byte[] payload;
        // The default branch throws for any constant not handled above.
        switch (format) {
            case SARIF -> {
                reportName = "findings.sarif";
                payload = renderSarif(flat, ctx).getBytes(StandardCharsets.UTF_8);
            }
            case JSON -> {
                reportName = "findings.json";
                payload = renderJson(flat).getBytes(StandardCharsets.UTF_8);
            }
            case MARKDOWN -> {
                reportName = "findings.md";
                payload = renderMarkdown(flat).getBytes(StandardCharsets.UTF_8);
            }
            default -> throw new IllegalStateException("Unknown format: " + format);
        }
        // A report with the same name from an earlier export is replaced, not appended to.
        ctx.stateStore().writeReport(reportName, payload);

        // Integer division truncates: 2,999,999 ns gives 2 ms.
        long durationMs = (System.nanoTime() - started) / 1_000_000L;

        Map<String, Object> metrics = new HashMap<>();
        metrics.put("format", format.name());
        metrics.put("findings", flat.size());
        metrics.put("bytes", payload.length);

        // The count passed here is the number of file records, not findings. The findings count
        // reaches only the metrics map.
        StageResult result = new StageResult(id(), all.size(), 0, durationMs, metrics);

        // RunMetadata rejects a finish time before the start time. The error is always empty here
        // because failures never reach this line.
        ctx.stateStore().appendRun(new PipelineStateStore.RunMetadata(
            id(), startInstant, Instant.now(), result, Optional.empty()));
        return result;
    }

    // =========================================================================
    // SARIF
    // =========================================================================

    static String renderSarif(List<ReviewFinding> findings, PipelineContext ctx) {
        // LinkedHashMap keeps insertion order, so the JSON fields come out as $schema, version,
        // runs.
        Map<String, Object> sarif = new LinkedHashMap<>();
        sarif.put("$schema", "https://raw.githubusercontent.com/oasis-tcs/sarif-spec/master/Schemata/sarif-schema-2.1.0.json");
        sarif.put("version", "2.1.0");

        // Single run.
        Map<String, Object> tool = new LinkedHashMap<>();
        Map<String, Object> driver = new LinkedHashMap<>();
        driver.put("name", "zalsavan-code-review-harness");
        driver.put("informationUri", "https://harness.example/");
        // Rules are built from the full list before any result, one rule per distinct CWE id.
        driver.put("rules", buildRules(findings));
        tool.put("driver", driver);

        // One result per finding, in input order. An empty list still yields a valid run with no
        // results or rules.
        List<Map<String, Object>> results = new ArrayList<>(findings.size());
        for (ReviewFinding f : findings) {
            results.add(buildSarifResult(f));
        }

        Map<String, Object> run = new LinkedHashMap<>();
        run.put("tool", tool);
        run.put("results", results);

        sarif.put("runs", List.of(run));
        try {
            // Jackson's processing exceptions are IOExceptions, so they are rethrown unchecked for
            // the caller of execute.
            return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(sarif);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to render SARIF", e);
        }
    }

    private static List<Map<String, Object>> buildRules(List<ReviewFinding> findings) {
        Map<String, Map<String, Object>> ruleById = new LinkedHashMap<>();
        for (ReviewFinding f : findings) {
            // The first finding seen for a CWE decides that rule's text and helpUri. For example,
            // with two CWE-89 findings where only the second has cweName, the rule uses the first
            // finding's title.
            ruleById.computeIfAbsent(f.cwe(), cwe -> {
                Map<String, Object> rule = new LinkedHashMap<>();
                rule.put("id", cwe);
                Map<String, Object> shortDesc = new LinkedHashMap<>();
                shortDesc.put("text", f.metadata().getOrDefault("cweName", f.title()));
                rule.put("shortDescription", shortDesc);
                String url = f.metadata().get("cweUrl");
                // helpUri is left out entirely rather than written as null when no cweUrl is
                // recorded.
                if (url != null) rule.put("helpUri", url);
                return rule;
            });
        }
        return new ArrayList<>(ruleById.values());
    }

    private static Map<String, Object> buildSarifResult(ReviewFinding f) {
        Map<String, Object> result = new LinkedHashMap<>();
        // Matches the rule id emitted by buildRules, since both use the finding's CWE.
        result.put("ruleId", f.cwe());
        result.put("level", sarifLevel(f.severity()));
        result.put("message", Map.of("text", f.title()));

        Map<String, Object> location = new LinkedHashMap<>();
        Map<String, Object> physical = new LinkedHashMap<>();
        physical.put("artifactLocation", Map.of("uri", f.file().toString()));
        Map<String, Object> region = new LinkedHashMap<>();
        // Line numbers of zero or less mean unknown and are omitted. With startLine 12 and endLine
        // 0, the region holds only startLine 12. With both unknown, the region key is dropped.
        if (f.startLine() > 0) region.put("startLine", f.startLine());
        if (f.endLine() > 0) region.put("endLine", f.endLine());
        if (!region.isEmpty()) physical.put("region", region);
        location.put("physicalLocation", physical);
        result.put("locations", List.of(location));

        // Mitigation appears only when present; the other three properties are always written,
        // even when their value is null.
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("evidence", f.evidence());
        f.mitigation().ifPresent(m -> properties.put("mitigation", m));
        properties.put("agentBackend", f.agentBackend());
        properties.put("matcher", f.matcher());
        result.put("properties", properties);
        return result;
    }

    private static String sarifLevel(Severity severity) {
        // The switch has no default, so the compiler requires every Severity constant to be
        // mapped. Five severities fold into SARIF's three levels.
        return switch (severity) {
            case CRITICAL, HIGH -> "error";
            case MEDIUM, LOW -> "warning";
            case INFO -> "note";
        };
    }

    // =========================================================================
    // JSON
    // =========================================================================

    static String renderJson(List<ReviewFinding> findings) {
        try {
            // Serialises the findings as they are, with no grouping, so the JSON keeps the
            // flattened store order.
            return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(findings);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to render JSON", e);
        }
    }

    // =========================================================================
    // Markdown
    // =========================================================================

    static String renderMarkdown(List<ReviewFinding> findings) {
        StringBuilder sb = new StringBuilder();
        sb.append("# Code Review Findings\n\n");
        sb.append("**Total:** ").append(findings.size()).append("\n\n");

        // Group by file.
        Map<Path, List<ReviewFinding>> byFile = new LinkedHashMap<>();
        for (ReviewFinding f : findings) {
            byFile.computeIfAbsent(f.file(), p -> new ArrayList<>()).add(f);
        }
        for (Map.Entry<Path, List<ReviewFinding>> e : byFile.entrySet()) {
            sb.append("## ").append(e.getKey()).append("\n\n");
            for (ReviewFinding f : e.getValue()) {
                // Produces a heading such as "SQL injection — HIGH (CWE-89)", using the severity's
                // toString.
                sb.append("### ").append(f.title())
                    .append(" — ").append(f.severity())
                    .append(" (").append(f.cwe()).append(")\n\n");
                // Findings without a known start line get no Lines entry at all.
                if (f.startLine() > 0) {
                    sb.append("**Lines:** ").append(f.startLine());
                    // A single-line finding, or one with an unknown end line (0 or less), prints
                    // one number, e.g. "Lines: 12"; a span prints "12–15".
                    if (f.endLine() > 0 && f.endLine() != f.startLine()) {
                        sb.append("–").append(f.endLine());
                    }
                    sb.append("\n\n");
                }
                // Blank descriptions and evidence are skipped, so no empty paragraph or empty code
                // fence is written.
                if (!f.description().isBlank()) {
                    sb.append(f.description()).append("\n\n");
                }
                if (!f.evidence().isBlank()) {
                    sb.append("```\n").append(f.evidence()).append("\n```\n\n");
                }
                f.mitigation().ifPresent(m -> sb.append("**Mitigation:** ").append(m).append("\n\n"));
                String url = f.metadata().get("cweUrl");
                if (url != null) {
                    sb.append("[CWE Reference](").append(url).append(")\n\n");
                }
            }
        }
        return sb.toString();
    }
}
