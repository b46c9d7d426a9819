package com.zalsavan.quality.redaction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * Regex-driven {@link Redactor} implementation.
 *
 * <p>The redactor applies a list of compiled {@link RedactionPattern}s to
 * inputs. Matches are de-overlapping: when two matches overlap, the one
 * that starts first wins. Among matches starting at the same position the
 * longer match wins; on ties (same length), the pattern with the
 * higher {@link Severity#ordinal()} wins.
 *
 * <p>An empty input or a pattern set with zero entries is a fast-path:
 * the input is returned unchanged without invoking the regex engine.
 *
 * <p><strong>Threading:</strong> thread-safe (the pattern list is
 * immutable; {@link Matcher} instances are local to each call).
 */
public final class PatternRedactor implements Redactor {

    private final List<RedactionPattern> patterns;

    /**
     * @param patterns compiled patterns to apply (immutable view copied)
     */
    public PatternRedactor(List<RedactionPattern> patterns) {
        Objects.requireNonNull(patterns, "patterns cannot be null");
        this.patterns = List.copyOf(patterns);
    }

    /**
     * Convenience factory for the built-in pattern set.
     *
     * @return a new {@link PatternRedactor} backed by
     *         {@link RedactionPatterns#defaults()}
     */
    public static PatternRedactor withDefaults() {
        return new PatternRedactor(RedactionPatterns.defaults());
    }

    @Override
    public RedactionResult scrubString(String input, RedactionContext ctx) {
        Objects.requireNonNull(input, "input cannot be null");
        Objects.requireNonNull(ctx, "ctx cannot be null");
        // Returns before any regex runs; RedactionResult.unchanged carries the input through.
        if (input.isEmpty() || patterns.isEmpty()) {
            return RedactionResult.unchanged(input);
        }
        // Collect raw matches across all patterns, then sort and de-overlap.
        List<RawMatch> matches = new ArrayList<>();
        for (RedactionPattern p : patterns) {
            Matcher m = p.regex().matcher(input);
            int from = 0;
            // find(from) resets the matcher and searches from that index. Allowing from == length
            // lets a pattern still match at the end of the input.
            while (from <= input.length() && m.find(from)) {
                String matched = m.group();
                if (matched.isEmpty() || (p.validator() != null && !p.validator().test(matched))) {
                    // Empty, so nothing to redact, or rejected by the validator: retry one
                    // position further on.
                    from = m.start() + 1;
                    continue;
                }
                matches.add(new RawMatch(p, m.start(), m.end()));
                // Resuming at the end keeps one pattern's accepted matches from overlapping one
                // another.
                from = m.end();
            }
        }
        if (matches.isEmpty()) {
            return RedactionResult.unchanged(input);
        }
        // Sort by start ascending; tie-break by length descending; tie further
        // by severity ordinal descending.
        matches.sort(Comparator.comparingInt(RawMatch::start)
                .thenComparingInt((RawMatch r) -> -r.length())
                .thenComparingInt((RawMatch r) -> -r.pattern.severity().ordinal()));
        // De-overlap, keeping the first match in sorted order on overlap.
        List<RawMatch> kept = new ArrayList<>();
        // -1 lets a match starting at offset 0 be kept.
        int lastEnd = -1;
        for (RawMatch m : matches) {
            // Overlap is a strict start < lastEnd test. Adjacent matches, such as [0,5) and [5,9),
            // are both kept.
            if (m.start() < lastEnd) {
                continue; // overlaps a previously kept match — skip
            }
            kept.add(m);
            lastEnd = m.end();
        }
        // Project to text + findings.
        StringBuilder out = new StringBuilder(input.length());
        List<RedactionFinding> findings = new ArrayList<>(kept.size());
        int cursor = 0;
        for (RawMatch m : kept) {
            if (m.start() > cursor) {
                out.append(input, cursor, m.start());
            }
            // The placeholder length differs from the match, so output offsets drift from input
            // offsets.
            String placeholder = "[REDACTED:" + m.pattern.name() + "]";
            out.append(placeholder);
            // start and end are offsets into the original input, not into the redacted output.
            findings.add(new RedactionFinding(
                    m.pattern.name(), m.start(), m.end(), placeholder, m.pattern.severity()));
            cursor = m.end();
        }
        if (cursor < input.length()) {
            out.append(input, cursor, input.length());
        }
        return new RedactionResult(out.toString(), findings);
    }

    @Override
    public boolean maybeContainsSensitive(String input) {
        // Defer to the default substring pre-filter.
        return Redactor.super.maybeContainsSensitive(input);
    }

    /**
     * Internal raw-match record used during the two-pass redact.
     */
    private record RawMatch(RedactionPattern pattern, int start, int end) {
        int length() {
            return end - start;
        }
    }
}
