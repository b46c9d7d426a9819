package com.zalsavan.quality.security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Immutable filter for controlling which tools an agent may use based on glob patterns.
 *
 * <p>Supports glob-style patterns:
 * <ul>
 * <li>{@code *} — matches any sequence of characters</li>
 * <li>{@code ?} — matches any single character</li>
 * </ul>
 *
 * <p>Evaluation order: deny rules are checked first, then allow rules.
 * A tool that matches NO deny rule and matches at least one allow rule is permitted.
 * When no allow rules are defined, all non-denied tools are permitted.
 */
public final class ToolFilter {

    private static final Logger logger = LoggerFactory.getLogger(ToolFilter.class);

    private final List<Pattern> allowPatterns;
    private final List<Pattern> denyPatterns;
    private final List<String> allowGlobs;
    private final List<String> denyGlobs;

    private ToolFilter(List<String> allowGlobs, List<Pattern> allowPatterns,
                       List<String> denyGlobs, List<Pattern> denyPatterns) {
        // Copying keeps the filter unaffected by later builder calls. The same builder can keep
        // growing and build further filters.
        this.allowGlobs = List.copyOf(allowGlobs);
        this.allowPatterns = List.copyOf(allowPatterns);
        this.denyGlobs = List.copyOf(denyGlobs);
        this.denyPatterns = List.copyOf(denyPatterns);
    }

    /**
     * Creates a filter that allows all tools (no allow/deny restrictions).
     *
     * @return a permissive ToolFilter
     */
    public static ToolFilter allowAll() {
        return builder().build();
    }

    /**
     * Creates a new builder.
     *
     * @return builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Tests whether a tool is permitted by this filter.
     *
     * @param toolName the tool name
     * @return true if the tool is allowed
     * @throws NullPointerException if toolName is null
     */
    public boolean isAllowed(String toolName) {
        Objects.requireNonNull(toolName, "toolName required");
        // Names and globs are both lower-cased with Locale.ROOT, so matching does not depend on
        // the default locale; "File_Read" and "file_read" are the same tool.
        String normalized = toolName.toLowerCase(Locale.ROOT);

        // Deny rules checked first — if any deny rule matches, the tool is rejected
        for (Pattern deny : denyPatterns) {
            if (deny.matcher(normalized).matches()) {
                logger.debug("Tool '{}' denied by pattern", toolName);
                return false;
            }
        }

        // If no allow rules are defined, the tool is permitted (default allow-all)
        if (allowPatterns.isEmpty()) {
            return true;
        }

        // If allow rules exist, the tool must match at least one
        for (Pattern allow : allowPatterns) {
            if (allow.matcher(normalized).matches()) {
                return true;
            }
        }

        logger.debug("Tool '{}' not in allow list", toolName);
        return false;
    }

    /**
     * Tests whether a tool is denied by this filter.
     *
     * @param toolName the tool name
     * @return true if the tool is denied
     */
    public boolean isDenied(String toolName) {
        // Returns true for any tool isAllowed rejects, including ones that merely match no allow
        // rule, not only those matching a deny rule.
        return !isAllowed(toolName);
    }

    /**
     * Filters a list of tool names to only allowed tools.
     *
     * @param toolNames list of tool names
     * @return unmodifiable filtered list containing only allowed tools
     */
    public List<String> filterAllowed(List<String> toolNames) {
        Objects.requireNonNull(toolNames, "toolNames required");
        List<String> allowed = new ArrayList<>();
        // Keeps the input order and duplicates. A null entry throws NullPointerException from
        // isAllowed.
        for (String name : toolNames) {
            if (isAllowed(name)) {
                allowed.add(name);
            }
        }
        return Collections.unmodifiableList(allowed);
    }

    /**
     * Returns the configured allow glob patterns.
     *
     * @return unmodifiable list of allow patterns
     */
    public List<String> getAllowGlobs() {
        // Globs come back lower-cased as the builder stored them, not as originally passed.
        return allowGlobs;
    }

    /**
     * Returns the configured deny glob patterns.
     *
     * @return unmodifiable list of deny patterns
     */
    public List<String> getDenyGlobs() {
        return denyGlobs;
    }

    /**
     * Whether any allow patterns are configured.
     */
    public boolean hasAllowPatterns() {
        return !allowPatterns.isEmpty();
    }

    /**
     * Whether any deny patterns are configured.
     *
     * @return true if deny patterns exist
     */
    public boolean hasDenyPatterns() {
        return !denyPatterns.isEmpty();
    }

    /**
     * Converts a glob pattern to a compiled regex Pattern.
     */
    static Pattern globToRegex(String glob) {
        StringBuilder regex = new StringBuilder();
        // matches() applies the pattern to the whole name, so "file_*" matches "file_read" and
        // "file_" but not "my_file_read". Example: "a.b?" becomes "a\.b.", which matches "a.bc"
        // but not "axbc".
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            switch (c) {
                case '*' -> regex.append(".*");
                case '?' -> regex.append(".");
                // Regex metacharacters are escaped so they match literally; characters not listed
                // here go through unchanged.
                case '.' -> regex.append("\\.");
                case '(' -> regex.append("\\(");
                case ')' -> regex.append("\\)");
                case '[' -> regex.append("\\[");
                case ']' -> regex.append("\\]");
                case '{' -> regex.append("\\{");
                case '}' -> regex.append("\\}");
                case '+' -> regex.append("\\+");
                case '^' -> regex.append("\\^");
                case '$' -> regex.append("\\$");
                case '|' -> regex.append("\\|");
                case '\\' -> regex.append("\\\\");
                default -> regex.append(c);
            }
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    }

    /**
     * Builder for {@link ToolFilter}.
     */
    public static final class Builder {

        private final List<String> allowGlobs = new ArrayList<>();
        private final List<String> denyGlobs = new ArrayList<>();

        /**
         * Adds allow glob patterns.
         *
         * @param patterns glob patterns (e.g. "web_search", "file_*")
         * @return this builder
         */
        public Builder allow(String... patterns) {
            // A null array or a null element throws NullPointerException. Patterns added before
            // the null element stay in the builder.
            for (String p : patterns) {
                Objects.requireNonNull(p, "pattern required");
                allowGlobs.add(p.toLowerCase(Locale.ROOT));
            }
            return this;
        }

        /**
         * Adds deny glob patterns. Deny rules take precedence over allow rules.
         *
         * @param patterns glob patterns (e.g. "shell_*", "exec")
         * @return this builder
         */
        public Builder deny(String... patterns) {
            for (String p : patterns) {
                Objects.requireNonNull(p, "pattern required");
                denyGlobs.add(p.toLowerCase(Locale.ROOT));
            }
            return this;
        }

        /**
         * Builds the ToolFilter.
         *
         * @return immutable ToolFilter
         */
        public ToolFilter build() {
            // Patterns compile here rather than when added, so each build reflects the builder's
            // state at that moment.
            List<Pattern> allow = allowGlobs.stream()
                    .map(ToolFilter::globToRegex)
                    .toList();
            List<Pattern> deny = denyGlobs.stream()
                    .map(ToolFilter::globToRegex)
                    .toList();
            return new ToolFilter(allowGlobs, allow, denyGlobs, deny);
        }
    }
}
