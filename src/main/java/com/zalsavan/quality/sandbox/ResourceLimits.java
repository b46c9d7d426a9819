package com.zalsavan.quality.sandbox;

import java.time.Duration;
import java.util.Objects;

/**
 * The limits a backend enforces on each {@link Sandbox#execute} call.
 *
 * @param wallClockTimeout how long a command may run before it is killed
 *     ({@link SandboxResult#timedOut()})
 * @param maxOutputBytes   bytes kept of each of stdout and stderr; the rest is discarded
 *     ({@link SandboxResult#outputTruncated()})
 */
public record ResourceLimits(Duration wallClockTimeout, long maxOutputBytes) {

    public ResourceLimits {
        Objects.requireNonNull(wallClockTimeout, "wallClockTimeout");
    }

    /** One minute of wall-clock time and 1 MiB per output stream. */
    public static ResourceLimits standard() {
        return new ResourceLimits(Duration.ofMinutes(1), 1024 * 1024);
    }
}
