package com.zalsavan.quality.sandbox;

import java.util.List;
import java.util.Objects;

/**
 * What {@link Sandbox#execute} runs: the full argv, executable first, then its arguments. No
 * shell is involved unless the argv names one (e.g. {@code sh -c "..."}).
 *
 * @param argv executable + args
 */
public record Command(List<String> argv) {

    public Command {
        Objects.requireNonNull(argv, "argv");
        // Immutable snapshot; List.copyOf also rejects null elements.
        argv = List.copyOf(argv);
    }
}
