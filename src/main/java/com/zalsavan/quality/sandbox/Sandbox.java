package com.zalsavan.quality.sandbox;

/**
 * A single resource-isolation environment — the execution substrate. Backend-provisioning here;
 * caching / warm pools / pre-warmed images belong to the consumer, not to this library.
 *
 * <p>A sandbox is returned provisioned and ready via {@link SandboxFactory#create}.
 * {@link #terminate} kills running work. A sandbox is a single-acquire resource — once terminated
 * it is not reused; for pooling consumers acquire from {@link SandboxPool} instead.
 */
public interface Sandbox extends AutoCloseable {

    /** The launch contract this sandbox was provisioned with. */
    SandboxSpec spec();

    /**
     * Executes a command inside the sandbox. On timeout the result is returned with
     * {@link SandboxResult#timedOut()} {@code == true}.
     *
     * @throws SandboxException on a backend failure
     */
    SandboxResult execute(Command command);

    /**
     * Asks any long-running work to stop gracefully (best-effort). Does NOT release resources
     * (that's {@link #terminate}).
     */
    void stop();

    /** Terminates the sandbox and releases all resources. */
    void terminate();

    /** {@link AutoCloseable} shorthand — equivalent to {@link #terminate()}. */
    @Override
    default void close() {
        // Closing goes through terminate, so try-with-resources releases resources rather than
        // only stopping work. Lease overrides this so that closing returns the sandbox to the pool
        // instead.
        terminate();
    }
}
