package com.zalsavan.quality.cost;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Default in-memory implementation of {@link CostBudgetStore}.
 *
 * <p>Stores every recorded entry in an append-only deque keyed by
 * insertion timestamp, so {@link #currentSpend(CostScope, Duration)}
 * can apply a sliding-window aggregation. To bound memory growth,
 * the store evicts entries older than the configured retention
 * horizon ({@code maxAge}); evictions run lazily on every
 * {@link #record} call.
 *
 * <p>Thread-safety: every public method takes a write or read lock
 * via {@link ReentrantReadWriteLock}; concurrent {@code record}
 * calls serialize, while {@code currentSpend} is read-locked so
 * multiple reads can run in parallel.
 */
public final class InMemoryCostBudgetStore implements CostBudgetStore {

    private record Entry(CostScope scope, BigDecimal amountUSD, Instant at) {}

    /**
     * Entries are appended in record order with their timestamps, so the oldest sits at the head.
     * evictExpired relies on this to stop at the first entry still in range.
     */
    private final Deque<Entry> entries = new ArrayDeque<>();
    private final Duration maxAge;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * @param maxAge oldest entry retained; older entries are evicted
     *               opportunistically on every {@link #record} call.
     *               Must be positive.
     */
    public InMemoryCostBudgetStore(Duration maxAge) {
        Objects.requireNonNull(maxAge, "maxAge cannot be null");
        if (maxAge.isNegative() || maxAge.isZero()) {
            throw new IllegalArgumentException("maxAge must be positive: " + maxAge);
        }
        this.maxAge = maxAge;
    }

    @Override
    public void record(CostScope scope, BigDecimal amountUSD) {
        Objects.requireNonNull(scope, "scope cannot be null");
        Objects.requireNonNull(amountUSD, "amountUSD cannot be null");
        if (amountUSD.signum() < 0) {
            throw new IllegalArgumentException("amountUSD cannot be negative: " + amountUSD);
        }
        Instant now = Instant.now();
        lock.writeLock().lock();
        try {
            entries.addLast(new Entry(scope, amountUSD, now));
            // Eviction happens only here. Expired entries linger until the next record, and
            // currentSpend skips them through its own cutoff.
            evictExpired(now);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public BigDecimal currentSpend(CostScope scope, Duration period) {
        Objects.requireNonNull(scope, "scope cannot be null");
        Objects.requireNonNull(period, "period cannot be null");
        if (period.isNegative() || period.isZero()) {
            throw new IllegalArgumentException("period must be positive: " + period);
        }

        // A period longer than maxAge sees only retained entries. Example: with maxAge of 1 day, a
        // 30-day budget sums at most the last day once a record has evicted older entries.
        Instant cutoff = Instant.now().minus(period);
        lock.readLock().lock();
        try {
            BigDecimal sum = BigDecimal.ZERO;
            // This is a linear scan over every retained entry, done under the read lock.
            for (Entry e : entries) {
                // isBefore is strict, so an entry stamped exactly at the cutoff is still counted.
                if (e.at().isBefore(cutoff)) {
                    continue;
                }
                if (!scope.contains(e.scope())) {
                    continue;
                }
                sum = sum.add(e.amountUSD());
            }
            return sum;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void clear() {
        lock.writeLock().lock();
        try {
            entries.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Total entries currently retained. */
    public int size() {
        lock.readLock().lock();
        try {
            return entries.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * The caller must hold the write lock, since this mutates the deque.
     */
    private void evictExpired(Instant now) {
        Instant cutoff = now.minus(maxAge);
        // The loop stops at the first entry not older than the cutoff, so an entry exactly maxAge
        // old is kept.
        while (!entries.isEmpty() && entries.peekFirst().at().isBefore(cutoff)) {
            entries.pollFirst();
        }
    }
}
