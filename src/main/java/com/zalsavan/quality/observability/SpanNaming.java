package com.zalsavan.quality.observability;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Canonical span naming: {@code zalsavan.<module>.<operation>}.
 *
 * <p>Modules are lowercase identifiers (e.g. {@code agent}, {@code llm});
 * operations are lowercase segments naming the concrete work (e.g.
 * {@code complete}, {@code stream}, {@code invoke}).
 *
 * <p>Examples:
 * <pre>
 *   zalsavan.agent.tick
 *   zalsavan.llm.complete
 *   zalsavan.mcp.invoke
 *   zalsavan.asc.register
 *   zalsavan.auth.login
 * </pre>
 */
public final class SpanNaming {

    /** Prefix applied to every TN-SAI span. */
    public static final String PREFIX = "zalsavan";

    /**
     * A segment starts with a lowercase letter or digit and may then contain underscores and
     * hyphens. Dots are excluded because they separate segments.
     */
    private static final Pattern SEGMENT = Pattern.compile("[a-z0-9][a-z0-9_-]*");

    private SpanNaming() {
        // utility class
    }

    /**
     * Build the canonical span name. Both segments are trimmed, lowercased and
     * validated against {@code [a-z0-9][a-z0-9_-]*} so accidental inner spaces,
     * slashes, or dots are caught at the call site rather than at trace-store ingest.
     *
     * @param module    logical subsystem (e.g. {@code agent}, {@code llm})
     * @param operation specific operation
     * @return {@code zalsavan.<module>.<operation>}
     * @throws IllegalArgumentException if either segment is blank or malformed
     */
    public static String of(String module, String operation) {
        // For example " LLM " and "Complete" give "zalsavan.llm.complete".
        String m = normalise("module", module);
        String o = normalise("operation", operation);
        return PREFIX + "." + m + "." + o;
    }

    /** True if {@code name} already follows the canonical scheme. */
    public static boolean isCanonical(String name) {
        if (name == null || !name.startsWith(PREFIX + ".")) {
            return false;
        }
        // split drops trailing empty parts, so "zalsavan.llm." has two parts and is rejected. Names
        // with more than three segments pass. Upper case fails, because nothing is lowercased
        // here.
        String[] parts = name.split("\\.");
        if (parts.length < 3) {
            return false;
        }
        for (int i = 1; i < parts.length; i++) {
            if (!SEGMENT.matcher(parts[i]).matches()) {
                return false;
            }
        }
        return true;
    }

    private static String normalise(String label, String segment) {
        Objects.requireNonNull(segment, label + " cannot be null");
        // Locale.ROOT keeps the case mapping the same whatever the default locale is.
        String lower = segment.toLowerCase(Locale.ROOT).trim();
        if (lower.isEmpty()) {
            throw new IllegalArgumentException(label + " cannot be blank");
        }
        if (!SEGMENT.matcher(lower).matches()) {
            throw new IllegalArgumentException(
                label + " must match [a-z0-9][a-z0-9_-]*, got: \"" + segment + "\"");
        }
        return lower;
    }
}
