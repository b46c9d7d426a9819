package com.zalsavan.quality.sandbox;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Outcome of {@link Sandbox#execute}. {@code stdout} and {@code stderr} are delivered as
 * already-captured byte arrays so the caller can decide how to decode them (UTF-8 by default via
 * {@link #stdoutString()} / {@link #stderrString()}).
 *
 * <p>When the command was stopped due to a timeout, {@link #timedOut()} is {@code true}.
 */
public record SandboxResult(
        int exitCode,
        byte[] stdout,
        byte[] stderr,
        ResourceUsage resourceUsage,
        boolean timedOut,
        boolean outputTruncated) {

    /**
     * stdout and stderr are stored as given, without copying. Record equals and hashCode compare
     * these arrays by reference.
     */
    public SandboxResult {
        Objects.requireNonNull(stdout, "stdout");
        Objects.requireNonNull(stderr, "stderr");
        Objects.requireNonNull(resourceUsage, "resourceUsage");
    }

    /** Shorthand for five-arg construction (outputTruncated=false). */
    public SandboxResult(int exitCode, byte[] stdout, byte[] stderr,
            ResourceUsage resourceUsage, boolean timedOut) {
        this(exitCode, stdout, stderr, resourceUsage, timedOut, false);
    }

    /** Stdout as UTF-8. Allocates — caller should hold the String if reading repeatedly. */
    public String stdoutString() {
        // Malformed UTF-8 sequences are replaced with the replacement character, not rejected.
        return new String(stdout, StandardCharsets.UTF_8);
    }

    /** Stderr as UTF-8. */
    public String stderrString() {
        return new String(stderr, StandardCharsets.UTF_8);
    }

    /**
     * Convenience — {@code true} iff the process exited 0, did not time out, and did not have
     * output truncated.
     */
    public boolean success() {
        // Truncated output counts as failure even when the exit code is 0.
        return exitCode == 0 && !timedOut && !outputTruncated;
    }
}
