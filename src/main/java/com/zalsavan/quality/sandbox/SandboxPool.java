package com.zalsavan.quality.sandbox;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bounded pool of warm {@link Sandbox}s over a single {@link SandboxFactory} + {@link SandboxSpec}.
 * Sandbox resources are single-acquire; the pool provides reuse across calls, not within a
 * single call (once a lease is released the caller must not use the sandbox further).
 *
 * <h2>Semantics</h2>
 * <ul>
 *   <li><b>Borrow.</b> If at {@code maxSize} total outstanding leases, the caller blocks and
 *       returns as soon as any other lease is released; if it waits longer than
 *       {@code acquireTimeout} (constructor argument), it receives an ephemeral out-of-pool
 *       sandbox (factory-created, terminated immediately on release). The behaviour under
 *       starvation is therefore "degrade to ephemeral" rather than "throw".</li>
 *   <li><b>Release.</b> Put the lease back on the warm stack if the pool is open; terminate if the
 *       pool is closed or the lease was out-of-pool.</li>
 *   <li><b>Close.</b> Drains the warm queue (terminating every sandbox); outstanding leases are
 *       terminated as they come back. Idempotent.</li>
 * </ul>
 */
public final class SandboxPool implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(SandboxPool.class);

    private final SandboxFactory factory;
    private final SandboxSpec spec;
    private final int maxSize;
    private final Duration acquireTimeout;

    /**
     * Warm sandboxes ready for reuse. This and outstanding are only touched while holding this
     * pool's monitor.
     */
    private final Deque<Sandbox> idle = new ArrayDeque<>();
    /**
     * Pooled leases currently handed out. Ephemeral sandboxes are never counted here.
     */
    private int outstanding;
    /**
     * Atomic so borrow can read it without taking the lock.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * @param factory the backend to provision warm sandboxes from
     * @param spec the sandbox spec — a non-warmable spec is only logged; the consumer chose to
     *     use a pool, so honor it
     * @param maxSize the maximum number of pooled sandboxes; the pool will also create ephemeral
     *     out-of-pool sandboxes when starved (see class docs)
     * @param acquireTimeout how long {@link #borrow} waits for a warm sandbox before degrading to
     *     an ephemeral one. Negative values are rejected
     */
    public SandboxPool(SandboxFactory factory, SandboxSpec spec, int maxSize, Duration acquireTimeout) {
        this.factory = Objects.requireNonNull(factory, "factory");
        this.spec = Objects.requireNonNull(spec, "spec");
        this.acquireTimeout = Objects.requireNonNull(acquireTimeout, "acquireTimeout");
        // At least one pooled slot is required.
        if (maxSize < 1) {
            throw new IllegalArgumentException("maxSize must be ≥ 1");
        }
        if (acquireTimeout.isNegative()) {
            throw new IllegalArgumentException("acquireTimeout must be non-negative");
        }
        // Only a debug hint; the pool behaves the same for non-warmable specs.
        if (!spec.warmable()) {
            log.debug("SandboxPool created over a non-warmable spec — pool will still work, but the spec hint suggests the consumer doesn't actually need pooling");
        }
        this.maxSize = maxSize;
    }

    /**
     * Borrows a warm sandbox, or creates a fresh one if the pool is at capacity and the acquireTimeout
     * elapses with no warm sandbox being released.
     *
     * @throws SandboxException if the pool is closed, if interrupted while waiting, or if the
     *     factory fails to create a fresh sandbox
     */
    public Lease borrow() {
        // Rejects early, before taking the lock or calling the factory.
        if (closed.get()) {
            throw new SandboxException("Pool is closed");
        }
        // The deadline is fixed before entering the monitor, so time spent waiting for the lock
        // also counts against acquireTimeout. A zero timeout sends an at-capacity borrow straight
        // to an ephemeral sandbox.
        long deadlineNanos = System.nanoTime() + acquireTimeout.toNanos();
        Sandbox sandbox;
        boolean pooled;
        // Everything below, including factory.create, runs while holding the pool lock, so a slow
        // create also holds up other borrows and releases.
        synchronized (this) {
            while (true) {
                // A close while this borrower waited, or before it took the lock, ends the borrow.
                if (closed.get()) {
                    throw new SandboxException("Pool is closed");
                }
                // Reuse a warm sandbox first. release appends to the tail, so the oldest returned
                // one goes out first.
                if (!idle.isEmpty()) {
                    sandbox = idle.removeFirst();
                    pooled = true;
                    outstanding++;
                    break;
                }
                if (outstanding < maxSize) {
                    // Below capacity — create a new pooled sandbox
                    sandbox = factory.create(spec);
                    pooled = true;
                    outstanding++;
                    break;
                }
                // At capacity — wait for a release or timeout
                long remainingNanos = deadlineNanos - System.nanoTime();
                if (remainingNanos <= 0) {
                    // Starved — degrade to an out-of-pool ephemeral sandbox
                    sandbox = factory.create(spec);
                    pooled = false;
                    break;
                }
                try {
                    // Rounds down to millis but never below 1, because wait(0) would block with no
                    // timeout. E.g. 400,000 ns remaining waits 1 ms.
                    long millis = Math.max(1, remainingNanos / 1_000_000);
                    // Releases the monitor while waiting. notifyAll in release, discard and close
                    // wakes this thread. The loop then re-checks, since a wakeup may be spurious
                    // or another borrower may have taken the slot.
                    wait(millis);
                } catch (InterruptedException ie) {
                    // Restore the interrupt flag before converting to an unchecked exception, so
                    // callers can still observe it.
                    Thread.currentThread().interrupt();
                    throw new SandboxException("Interrupted waiting for sandbox lease");
                }
            }
        }
        // The lease carries the pooled flag so that release knows whether to free a slot.
        return new Lease(this, sandbox, pooled);
    }

    /**
     * Reached at most once per lease, from Lease.close. Ephemeral sandboxes never touched the
     * counter, so they are terminated without notifying waiters.
     */
    private synchronized void release(Sandbox sandbox, boolean pooled) {
        if (!pooled) {
            sandbox.terminate();
            return;
        }
        outstanding--;
        // After close, or when the warm stack is already full, the sandbox is terminated rather
        // than kept.
        if (closed.get() || idle.size() >= maxSize) {
            sandbox.terminate();
        } else {
            idle.addLast(sandbox);
        }
        // Wakes every waiting borrower, since a slot or a warm sandbox may now be free.
        notifyAll();
    }

    /** Terminates a sandbox without returning it to the warm stack, freeing its slot if pooled. */
    private synchronized void discard(Sandbox sandbox, boolean pooled) {
        // Used by Lease.terminate. The slot is freed but the sandbox never returns to the warm
        // stack, so the next borrow for that slot creates a fresh one.
        sandbox.terminate();
        if (pooled) {
            outstanding--;
            notifyAll();
        }
    }

    /** Drains the warm queue and terminates every sandbox. Idempotent. */
    @Override
    public synchronized void close() {
        // compareAndSet makes close idempotent; only the first caller drains.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        Sandbox sb;
        // Only idle sandboxes are terminated here. Leased ones see closed in release and are
        // terminated then.
        while ((sb = idle.pollFirst()) != null) {
            sb.terminate();
        }
        // outstanding sandboxes terminate on their own release(...) calls (closed guard in release)
        notifyAll();
    }

    /** For diagnostics: current warm sandbox count. */
    synchronized int idleSize() {
        return idle.size();
    }

    /** For diagnostics: current outstanding (borrowed) count. */
    synchronized int outstandingLeases() {
        return outstanding;
    }

    /**
     * Pool lease — a {@link Sandbox} handle that returns the underlying sandbox to the pool on
     * {@link #close()}. One-shot: calling {@link #terminate()} on a lease terminates the underlying
     * sandbox and does not return it to the warm stack — the pool has no way of knowing whether
     * the sandbox survives termination, so the safe choice is to revoke pooling for it.
     */
    public static final class Lease implements Sandbox {
        private final SandboxPool pool;
        private final Sandbox delegate;
        private final boolean pooled;
        /**
         * Shared by close and terminate. Whichever runs first wins, and later calls are no-ops.
         */
        private final AtomicBoolean released = new AtomicBoolean(false);

        Lease(SandboxPool pool, Sandbox delegate, boolean pooled) {
            this.pool = pool;
            this.delegate = delegate;
            this.pooled = pooled;
        }

        @Override
        public SandboxSpec spec() {
            return delegate.spec();
        }

        @Override
        public SandboxResult execute(Command command) {
            return delegate.execute(command);
        }

        @Override
        public void stop() {
            delegate.stop();
        }

        @Override
        public void terminate() {
            // A second terminate, or terminate after close, does nothing, so the pool slot is
            // freed at most once.
            if (!released.compareAndSet(false, true)) {
                return;
            }
            // pool.discard terminates the delegate and frees the slot.
            pool.discard(delegate, pooled);
        }

        @Override
        public void close() {
            // A second close, or close after terminate, does nothing, so outstanding is
            // decremented at most once per lease.
            if (!released.compareAndSet(false, true)) {
                return;
            }
            // Hands the sandbox back; the pool decides whether to keep it warm or terminate it.
            pool.release(delegate, pooled);
        }
    }
}
