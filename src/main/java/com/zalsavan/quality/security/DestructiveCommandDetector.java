package com.zalsavan.quality.security;

import com.zalsavan.agents.execution.ToolCallAction;
import com.zalsavan.agents.execution.ToolCallFilter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link ToolCallFilter} that scans the arguments of every tool call for
 * destructive command patterns — {@code rm -rf}, {@code DROP TABLE},
 * {@code shutdown}, {@code dd if=/dev/zero}, and so on — and either blocks
 * the call or asks the LLM to confirm.
 *
 * <p>Patterns are declared in a TSV resource
 * ({@code /security/destructive-patterns.txt}). Each line:
 *
 * <pre>NAME\tSEVERITY\tREGEX</pre>
 *
 * <p>Severity is mapped to a {@link ToolCallAction} via the per-severity
 * policy. Defaults:
 *
 * <ul>
 *   <li>LOW → warn (ALLOW with WARN log)</li>
 *   <li>MEDIUM → GUIDE (LLM confirms before retry)</li>
 *   <li>HIGH → BLOCK (refuse the call)</li>
 *   <li>CRITICAL → BLOCK (refuse the call)</li>
 * </ul>
 *
 * <p>Operators can override this mapping with a {@link Builder} — for
 * example, treat MEDIUM as BLOCK.
 */
public final class DestructiveCommandDetector implements ToolCallFilter {

    private static final Logger log = LoggerFactory.getLogger(DestructiveCommandDetector.class);

    public static final String DEFAULT_PATTERNS_RESOURCE = "/security/destructive-patterns.txt";

    /**
     * Ordered as bundled defaults, then extra resources in the order they were added, then
     * programmatic patterns. The first pattern that matches decides the severity, so this order
     * sets priority.
     */
    private final List<DestructivePattern> patterns;
    private final Function<Severity, ToolCallAction> defaultMapper;
    private final Map<Severity, Function<String, ToolCallAction>> overrides;

    /**
     * Use {@link Builder} via {@link #withDefaults()} or
     * {@link #builder()}. Constructor is non-public so
     * configuration always goes through the explicit factory path.
     */
    private DestructiveCommandDetector(List<DestructivePattern> patterns,
                                       Builder builder) {
        // These copies keep later Builder calls, such as another severityAction, from changing a
        // built detector.
        this.patterns = List.copyOf(patterns);
        this.defaultMapper = builder.defaultMapper;
        this.overrides = Map.copyOf(builder.overrides);
    }

    public static DestructiveCommandDetector withDefaults() {
        return builder().build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<DestructivePattern> patterns() {
        return patterns;
    }

    @Override
    public boolean isAllowed(String toolName, Map<String, Object> arguments) {
        return evaluate(toolName, arguments).shouldProceed();
    }

    @Override
    public ToolCallAction evaluate(String toolName, Map<String, Object> arguments) {
        // Only the first match is acted on, even if a later pattern of higher severity would also
        // match. If a LOW pattern comes before a CRITICAL one and both match "rm -rf /", the call
        // is handled as LOW.
        Optional<DestructivePattern> hit = firstMatch(arguments);
        if (hit.isEmpty()) {
            return ToolCallAction.allow();
        }

        DestructivePattern p = hit.get();
        // Only the tool name, pattern name and severity are logged, never the argument text.
        log.warn("DestructiveCommandDetector: tool='{}' matched pattern='{}' severity={}",
                toolName, p.name(), p.severity());
        // An override for this severity replaces defaultMapper entirely and receives the matched
        // pattern's name instead of the severity.
        Function<String, ToolCallAction> override = overrides.get(p.severity());
        if (override != null) {
            return override.apply(p.name());
        }
        return defaultMapper.apply(p.severity());
    }

    /**
     * Walks every value in {@code arguments} and tests each {@link CharSequence}
     * leaf against every pattern, stopping at the first match.
     */
    private Optional<DestructivePattern> firstMatch(Map<String, Object> arguments) {
        // Null or empty arguments never match, so such calls always get allow().
        if (arguments == null || arguments.isEmpty()) {
            return Optional.empty();
        }
        // Values are scanned in the map's iteration order, and keys are never scanned.
        for (Object value : arguments.values()) {
            Optional<DestructivePattern> hit = scanValue(value);
            if (hit.isPresent()) {
                return hit;
            }
        }
        return Optional.empty();
    }

    /**
     * Scans one level deep only: a string, or the string elements of an Iterable or the string
     * values of a Map. Nested collections, numbers and other objects are not examined.
     */
    private Optional<DestructivePattern> scanValue(Object value) {
        if (value == null) {
            return Optional.empty();
        }
        if (value instanceof CharSequence text) {
            return scanString(text.toString());
        }
        if (value instanceof Iterable<?> iterable) {
            for (Object element : iterable) {
                if (element instanceof CharSequence c) {
                    Optional<DestructivePattern> hit = scanString(c.toString());
                    if (hit.isPresent()) return hit;
                }
            }
        }
        // Only map values are scanned, not keys.
        if (value instanceof Map<?, ?> map) {
            for (Object element : map.values()) {
                if (element instanceof CharSequence c) {
                    Optional<DestructivePattern> hit = scanString(c.toString());
                    if (hit.isPresent()) return hit;
                }
            }
        }
        return Optional.empty();
    }

    private Optional<DestructivePattern> scanString(String s) {
        // An empty string is skipped, so no pattern is run against it.
        if (s.isEmpty()) {
            return Optional.empty();
        }
        for (DestructivePattern p : patterns) {
            // find() matches anywhere in the text, so "echo ok; rm -rf /" is caught by an rm -rf
            // pattern as readily as "rm -rf /" on its own.
            if (p.regex().matcher(s).find()) {
                return Optional.of(p);
            }
        }
        return Optional.empty();
    }

    // --- Value objects ----------------------------------------------------

    /**
     * Severity ladder. Operators override the action mapping via
     * {@link Builder#severityAction(Severity, Function)} when the default
     * policy (LOW=ALLOW(warn), MEDIUM=GUIDE, HIGH/CRITICAL=BLOCK) does
     * not match their trust model.
     */
    public enum Severity {
        LOW,
        MEDIUM,
        HIGH,
        CRITICAL
    }

    /**
     * One configured pattern. Patterns created via {@link #of} are
     * case-insensitive. The {@link #name()} is a short identifier shown in
     * warning logs.
     */
    public record DestructivePattern(String name, Severity severity, Pattern regex) {

        /**
         * Rejects a null field or a blank name. A pattern loaded from a resource fails here,
         * during build().
         */
        public DestructivePattern {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(severity, "severity");
            Objects.requireNonNull(regex, "regex");
            if (name.isBlank()) {
                throw new IllegalArgumentException("name cannot be blank");
            }
        }

        /**
         * Compiled case-insensitive, so "drop table" and "DROP TABLE" hit the same pattern. An
         * invalid regex throws PatternSyntaxException here, during build().
         */
        public static DestructivePattern of(String name, Severity severity, String regex) {
            return new DestructivePattern(name, severity,
                    Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
        }
    }

    // --- Builder ----------------------------------------------------------

    public static final class Builder {

        private final List<DestructivePattern> patterns = new ArrayList<>();
        private boolean loadDefaults = true;
        private final List<String> additionalResources = new ArrayList<>();
        private Function<Severity, ToolCallAction> defaultMapper = Builder::defaultMap;
        private final Map<Severity, Function<String, ToolCallAction>> overrides =
                new EnumMap<>(Severity.class);

        private Builder() {
        }

        /**
         * Skip the bundled TSV and start from zero, adding
         * patterns explicitly.
         */
        public Builder withoutDefaults() {
            this.loadDefaults = false;
            return this;
        }

        /**
         * Load patterns from an additional TSV. Resource path is
         * absolute on the classpath (e.g. {@code /security/acme-patterns.txt}).
         */
        public Builder additionalPatternsResource(String resourcePath) {
            this.additionalResources.add(Objects.requireNonNull(resourcePath));
            return this;
        }

        /** Add a single pattern programmatically. */
        public Builder pattern(DestructivePattern p) {
            this.patterns.add(Objects.requireNonNull(p));
            return this;
        }

        /**
         * Override the action returned for a specific severity, e.g.
         * to promote MEDIUM to BLOCK.
         */
        public Builder severityAction(Severity severity, Function<String, ToolCallAction> mapper) {
            this.overrides.put(Objects.requireNonNull(severity), Objects.requireNonNull(mapper));
            return this;
        }

        /** Replace the default severity → action mapper. */
        public Builder defaultMapper(Function<Severity, ToolCallAction> mapper) {
            this.defaultMapper = Objects.requireNonNull(mapper);
            return this;
        }

        public DestructiveCommandDetector build() {
            List<DestructivePattern> all = new ArrayList<>();
            // A missing or malformed resource throws, so build fails instead of returning a
            // detector with fewer patterns.
            if (loadDefaults) {
                all.addAll(loadFromResource(DEFAULT_PATTERNS_RESOURCE));
            }
            for (String resource : additionalResources) {
                all.addAll(loadFromResource(resource));
            }
            all.addAll(patterns);
            // For example, withoutDefaults() with nothing added lands here. Otherwise a detector
            // with no patterns would allow every call.
            if (all.isEmpty()) {
                throw new IllegalStateException(
                        "No patterns configured — call withDefaults() factory or add patterns explicitly");
            }
            return new DestructiveCommandDetector(all, this);
        }

        /**
         * Default severity → action policy. LOW allows; MEDIUM guides the
         * LLM to confirm before retrying; HIGH and CRITICAL block.
         */
        private static ToolCallAction defaultMap(Severity severity) {
            // The switch is exhaustive over the enum, so adding a Severity constant forces a new
            // case here.
            return switch (severity) {
                case LOW -> ToolCallAction.allow();
                case MEDIUM -> ToolCallAction.guide(
                        "Detected potentially destructive command. "
                                + "Confirm this is intentional before retrying with the same arguments.");
                case HIGH, CRITICAL -> ToolCallAction.block();
            };
        }

        private static List<DestructivePattern> loadFromResource(String path) {
            // A leading "/" makes the path absolute on the classpath. Without it, the path
            // resolves against this class's package.
            try (InputStream input = DestructiveCommandDetector.class.getResourceAsStream(path)) {
                if (input == null) {
                    throw new IllegalStateException("Pattern resource not found on classpath: " + path);
                }
                String content = new String(input.readAllBytes(), StandardCharsets.UTF_8);
                List<DestructivePattern> out = new ArrayList<>();
                int lineNumber = 0;
                // \R splits on any line break (LF, CRLF or CR), so files saved on any platform
                // parse the same.
                for (String line : content.split("\\R")) {
                    // Blank and comment lines are counted too, so error messages give the file's
                    // own 1-based line.
                    lineNumber++;
                    // Trimming also strips leading and trailing tabs, so a regex field cannot end
                    // in whitespace.
                    String trimmed = line.trim();
                    if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                        continue;
                    }
                    // Limit 3 keeps any further tabs inside the regex field. For example,
                    // "rm_rf\tHIGH\trm\s+-rf" gives the fields "rm_rf", "HIGH" and "rm\s+-rf".
                    String[] fields = trimmed.split("\t", 3);
                    if (fields.length != 3) {
                        throw new IllegalStateException(
                                path + ":" + lineNumber + " — expected 3 tab-separated fields, got " + fields.length);
                    }
                    Severity severity;
                    try {
                        // The severity column is case-insensitive. Locale.ROOT keeps the
                        // upper-casing independent of the default locale.
                        severity = Severity.valueOf(fields[1].toUpperCase(Locale.ROOT));
                    } catch (IllegalArgumentException ex) {
                        throw new IllegalStateException(
                                path + ":" + lineNumber + " — unknown severity '" + fields[1] + "'");
                    }
                    out.add(DestructivePattern.of(fields[0], severity, fields[2]));
                }
                return Collections.unmodifiableList(out);
            } catch (IOException e) {
                // I/O failure surfaces as IllegalStateException, so build() declares no checked
                // exception.
                throw new IllegalStateException("Failed to read pattern resource: " + path, e);
            }
        }
    }
}
