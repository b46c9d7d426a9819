package com.zalsavan.quality.redaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * {@link Redactor} that runs inputs through a chain of child redactors in
 * order, accumulating findings across them.
 *
 * <p>The chain's per-redactor pre-filter is consulted as the result of
 * the chain's own {@link #maybeContainsSensitive}.
 *
 * <p><strong>Threading:</strong> thread-safe as long as member redactors
 * are.
 */
public final class CompositeRedactor implements Redactor {

    private final List<Redactor> chain;

    /**
     * @param chain ordered chain of redactors; must not be empty
     */
    public CompositeRedactor(List<Redactor> chain) {
        Objects.requireNonNull(chain, "chain cannot be null");
        if (chain.isEmpty()) {
            throw new IllegalArgumentException("chain cannot be empty (compose at least one redactor)");
        }
        // The chain is copied so later edits to the caller's list cannot change it. List.copyOf
        // also rejects null elements.
        this.chain = List.copyOf(chain);
    }

    /**
     * Convenience factory for an N-element chain.
     */
    public static CompositeRedactor of(Redactor... redactors) {
        // List.of throws on a null array or a null element.
        return new CompositeRedactor(List.of(redactors));
    }

    @Override
    public RedactionResult scrubString(String input, RedactionContext ctx) {
        Objects.requireNonNull(input, "input cannot be null");
        Objects.requireNonNull(ctx, "ctx cannot be null");
        String text = input;
        List<RedactionFinding> all = new ArrayList<>();
        for (Redactor r : chain) {
            // Each redactor scrubs the previous one's output. Offsets in later findings therefore
            // refer to already partly redacted text, not to the original input.
            RedactionResult step = r.scrubString(text, ctx);
            text = step.text();
            all.addAll(step.findings());
        }
        return new RedactionResult(text, all);
    }

    @Override
    public boolean maybeContainsSensitive(String input) {
        // OR across the chain — if ANY link might have work to do, the
        // chain can't be skipped.
        for (Redactor r : chain) {
            // Stops at the first redactor that reports possible work.
            if (r.maybeContainsSensitive(input)) {
                return true;
            }
        }
        return false;
    }
}
