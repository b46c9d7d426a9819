package com.zalsavan.quality.observability;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bounds the cardinality of a metric label so it cannot explode the meter
 * registry's series count.
 *
 * <p>Metrics may accept arbitrary string labels (tenant ID, model name,
 * skill name, finish reason, …). When a label value comes from a
 * user-controlled string without validation, a caller can submit a fresh
 * value per request and turn a single counter into a huge number of series.
 *
 * <p>This guard admits up to {@code maxDistinct} unique values for a label
 * name. Once the cap is hit, any new value is bucketed into a single
 * {@code "other"} bucket and a WARN log fires. A small named allow-list
 * lets specific values bypass the cap.
 *
 * <p>Per-call overhead is a few set lookups. The guard is safe to call from
 * any thread.
 */
public final class LabelCardinalityGuard {

    private static final Logger log = LoggerFactory.getLogger(LabelCardinalityGuard.class);

    /** Bucket value used once the distinct-value cap is reached. */
    public static final String OVERFLOW_BUCKET = "other";

    /** Bucket value used for missing or empty input. */
    public static final String UNKNOWN_BUCKET = "unknown";

    private final String name;
    private final int maxDistinct;
    private final Set<String> allowlist;
    private final Set<String> seen = ConcurrentHashMap.newKeySet();

    private LabelCardinalityGuard(String name, int maxDistinct, Set<String> allowlist) {
        this.name = Objects.requireNonNull(name, "name");
        // The builder does not check its values, so a non-positive cap or a null name fails here,
        // at build().
        if (maxDistinct <= 0) {
            throw new IllegalArgumentException("maxDistinct must be positive, got: " + maxDistinct);
        }
        this.maxDistinct = maxDistinct;
        this.allowlist = allowlist;
    }

    /**
     * Begin building a guard for the named label.
     */
    public static Builder builder(String name) {
        return new Builder(name);
    }

    /**
     * Bound a raw label value. Returns the value verbatim when it is on
     * the allowlist or when the cap is not yet reached; returns
     * {@link #OVERFLOW_BUCKET} afterwards. Null / empty inputs map to
     * {@link #UNKNOWN_BUCKET} without consuming a slot.
     */
    public String normalise(String raw) {
        // Null and empty input map to the unknown bucket and never use a slot.
        if (raw == null || raw.isEmpty()) {
            return UNKNOWN_BUCKET;
        }
        // Allowlisted values never enter seen, so they never count toward the cap.
        if (allowlist.contains(raw)) {
            return raw;
        }
        // Values admitted before the cap keep passing after it is reached. With cap 2: "a" and "b"
        // pass, "c" becomes "other", and "a" still passes.
        if (seen.contains(raw)) {
            return raw;
        }
        if (seen.size() < maxDistinct) {
            // Check-then-add is not atomic, so concurrent callers may
            // briefly overshoot the cap.
            if (seen.add(raw) && log.isDebugEnabled()) {
                log.debug("label '{}' admitted novel value '{}' ({}/{})",
                        name, raw, seen.size(), maxDistinct);
            }
            return raw;
        }
        // Cap reached — collapse into overflow bucket.
        log.warn("label '{}' bucketed '{}' into '{}' — distinct-cap {} reached",
                name, raw, OVERFLOW_BUCKET, maxDistinct);
        return OVERFLOW_BUCKET;
    }

    /** Number of distinct non-allowlisted values currently admitted. */
    public int admittedCount() {
        return seen.size();
    }

    /** Drop the admitted set so counting starts from zero. */
    public void reset() {
        // After a reset, earlier values must be admitted again and count against the cap anew.
        seen.clear();
    }

    /** Builder. */
    public static final class Builder {
        private final String name;
        private int maxDistinct = 64;
        private final HashSet<String> allowlist = new HashSet<>();

        private Builder(String name) {
            this.name = name;
        }

        public Builder maxDistinct(int n) {
            this.maxDistinct = n;
            return this;
        }

        /** Values that always pass, regardless of the cap. */
        public Builder allow(String... values) {
            // Null values are accepted here but make Set.copyOf throw in build().
            Collections.addAll(allowlist, values);
            return this;
        }

        public LabelCardinalityGuard build() {
            // The copy is immutable and detached, so later allow() calls on this builder do not
            // change guards already built.
            return new LabelCardinalityGuard(name, maxDistinct, Set.copyOf(allowlist));
        }
    }
}
