package com.zalsavan.quality.redaction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Scrubs a free-form string of PII / secrets and returns the sanitized
 * result. Implementations decide which {@link RedactionPattern}s to apply
 * based on the {@link RedactionScope} of the call.
 *
 * <h3>Two member functions</h3>
 * <ul>
 *   <li>{@link #scrubString} — the workhorse.</li>
 *   <li>{@link #scrubValue} — defaulted convenience that walks a typed value
 *       (Map / List / String / other) and applies {@link #scrubString} to
 *       every nested string. Used by {@code RedactingLLMCallPublisher} and
 *       anywhere we hold an {@code Object} graph rather than
 *       a single string.</li>
 * </ul>
 */
public interface Redactor {

    /**
     * Scan {@code input} for sensitive content per the configured patterns
     * and scopes. Returns the scrubbed text and the list of findings.
     *
     * @param input raw string.
     * @param ctx   context for scoping (tenant overrides, audit correlation).
     * @return sanitized text + list of findings (may be empty)
     */
    RedactionResult scrubString(String input, RedactionContext ctx);

    /**
     * Recursively walk {@code input} and scrub every {@link String} value.
     * Non-string leaves (numbers, booleans, dates) pass through unchanged.
     * Map / List containers are returned as fresh copies of the same shape.
     *
     * <p>Default implementation handles common JDK container types
     * ({@link Map} / {@link List}). Implementations MAY override for
     * compile-time-known shapes.
     */
    default Object scrubValue(Object input, RedactionContext ctx) {
        // Null returns null without calling scrubString.
        if (input == null) return null;
        if (input instanceof String s) {
            // Strings here always go through scrubString. maybeContainsSensitive is not consulted.
            return scrubString(s, ctx).text();
        }
        if (input instanceof Map<?, ?> m) {
            // Keys are kept unscrubbed and iteration order is preserved. The result is always a
            // mutable LinkedHashMap whatever the input type, so a TreeMap comes back as a
            // LinkedHashMap.
            LinkedHashMap<Object, Object> out = new LinkedHashMap<>(m.size());
            for (Map.Entry<?, ?> e : m.entrySet()) {
                out.put(e.getKey(), scrubValue(e.getValue(), ctx));
            }
            return out;
        }
        // Only List is walked. Sets, arrays and other non-string values fall through and are
        // returned as the same object.
        if (input instanceof List<?> list) {
            ArrayList<Object> out = new ArrayList<>(list.size());
            for (Object v : list) {
                out.add(scrubValue(v, ctx));
            }
            return out;
        }
        return input;
    }

    /**
     * Pre-flight helper — true when the input might contain sensitive
     * content and a full scrub pass should run. The default
     * implementation returns true for any non-null, non-empty input;
     * implementations can override with a cheaper check to skip the
     * regex pass on clean traffic.
     */
    default boolean maybeContainsSensitive(String input) {
        // This is false only for null or "". A blank string such as " " still triggers a full
        // scrub.
        return input != null && !input.isEmpty();
    }
}
