package com.zalsavan.quality.sandbox;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

/**
 * A lightweight audit record describing one completed (or timed-out) sandbox execution.
 *
 * <p>No dependency on the accountability ledger — a {@link SandboxExecutionListener} can forward
 * events wherever they are needed.
 *
 * @param eventId       identifier for this execution record
 * @param timestamp     instant when the command finished (or timed out)
 * @param sandboxId     identifier of the sandbox that ran the command
 * @param backend       identifier of the backend that ran this command
 * @param image         image the sandbox was provisioned with
 * @param argv          full command argv (executable + args), always a non-null List
 * @param exitCode      process exit code
 * @param timedOut      {@code true} iff the command was killed by timeout enforcement
 * @param resourceUsage best-effort telemetry from the backend
 * @param networkPolicy the network isolation policy applied, as a human-readable label
 */
public record SandboxExecutionEvent(
        String eventId,
        Instant timestamp,
        String sandboxId,
        String backend,
        String image,
        List<String> argv,
        int exitCode,
        boolean timedOut,
        ResourceUsage resourceUsage,
        String networkPolicy) {

    /**
     * Every reference field is mandatory. exitCode and timedOut are primitives, so they cannot be
     * missing.
     */
    public SandboxExecutionEvent {
        Objects.requireNonNull(eventId, "eventId");
        Objects.requireNonNull(timestamp, "timestamp");
        Objects.requireNonNull(sandboxId, "sandboxId");
        Objects.requireNonNull(backend, "backend");
        Objects.requireNonNull(image, "image");
        Objects.requireNonNull(argv, "argv");
        Objects.requireNonNull(resourceUsage, "resourceUsage");
        Objects.requireNonNull(networkPolicy, "networkPolicy");
        // Immutable snapshot, so later changes to the caller's list cannot alter the audit record.
        // List.copyOf also rejects null elements.
        argv = List.copyOf(argv);
    }
}
