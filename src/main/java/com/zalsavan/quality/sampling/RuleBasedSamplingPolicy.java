package com.zalsavan.quality.sampling;

import com.zalsavan.observability.events.EventLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Rule-based sampling at the EVENT layer. List of rules; first
 * matching rule wins. When no rule matches, falls through to
 * the configured default decision.
 *
 * <p>{@code RuleBasedSamplingPolicy} is the GENERIC event-level
 * surface — applies to ANY event, not just LLM calls — and parallels the
 * {@link HeadBasedSamplingPolicy} /
 * {@link PriorityBasedSamplingPolicy} family:
 * <ul>
 *   <li>{@link AlwaysCapturePolicy} — every event captured;</li>
 *   <li>{@link HeadBasedSamplingPolicy} — uniform random rate;</li>
 *   <li>{@link PriorityBasedSamplingPolicy} — per-{@link
 *       EventLevel} rate map;</li>
 *   <li><strong>this class</strong> — ordered rule list matching
 *       on event kind + level + tenant.</li>
 * </ul>
 *
 * <p><strong>Rule semantics.</strong>
 * <ul>
 *   <li>Rules are TESTED IN ORDER. First match wins — stop
 *       iterating as soon as one says yes.</li>
 *   <li>Each rule's {@code eventKindPattern} is matched with
 *       simple glob semantics: {@code "*"} matches anything;
 *       {@code "x.y"} matches exact kind;
 *       {@code "x.*"} matches any kind of the form
 *       {@code "x.<segment>"} with exactly one further segment.
 *       No full regex — keeps the matcher cheap.</li>
 *   <li>{@code minLevel} matches when the input level is at or
 *       above the rule's level (uses {@link EventLevel#ordinal()}).</li>
 *   <li>{@code tenantId} matches exactly. Wildcard is spelled
 *       {@code null}.</li>
 *   <li>Each rule has an {@link Outcome}: {@code CAPTURE},
 *       {@code DROP}, or {@code SAMPLE_AT_RATE(rate)}.</li>
 * </ul>
 *
 * <p><strong>Default decision.</strong> If no rule matches,
 * apply {@code defaultDecision}. Builder default is
 * {@link SamplingDecision.Capture#INSTANCE} — observability over
 * silence; production policies override with explicit defaults.
 *
 * <p><strong>Immutable + thread-safe.</strong> Rules list is
 * defensively copied. Reuse one instance across all
 * {@link SamplingAgentEventPublisher} usage sites.
 */
public final class RuleBasedSamplingPolicy implements EventSamplingPolicy {

    private final List<Rule> rules;
    private final SamplingDecision defaultDecision;

    private RuleBasedSamplingPolicy(List<Rule> rules, SamplingDecision defaultDecision) {
        // List.copyOf rejects null rules with a NullPointerException. It holds an unmodifiable
        // copy that is independent of the builder's list.
        this.rules = List.copyOf(rules);
        this.defaultDecision = Objects.requireNonNull(defaultDecision, "defaultDecision");
    }

    /** Fluent builder. */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public SamplingDecision sample(SamplingInput input) {
        // Order matters: a broad rule such as "*" listed first hides every rule after it.
        for (Rule rule : rules) {
            if (rule.matches(input)) {
                return rule.toDecision();
            }
        }
        // Reached when no rule matches, including when the rule list is empty.
        return defaultDecision;
    }

    /** Read-only view of the registered rules in evaluation order. */
    public List<Rule> rules() {
        return rules;
    }

    /** Read-only view of the default decision. */
    public SamplingDecision defaultDecision() {
        return defaultDecision;
    }

    // --- Rule record ---

    /**
     * One sampling rule. Predicates are AND-ed:
     * eventKind ∧ minLevel ∧ tenantId, then apply {@code outcome}.
     *
     * @param eventKindPattern glob-style; {@code "*"} = any,
     *                         {@code "x.y"} = exact,
     *                         {@code "x.*"} = one segment under {@code x}
     * @param minLevel          minimum level to match (uses
     *                          {@link EventLevel#ordinal()});
     *                          {@code null} = no level filter
     * @param tenantId          exact tenant match;
     *                          {@code null} = no tenant filter
     * @param outcome           CAPTURE / DROP / SAMPLE_AT_RATE(r)
     * @param rate              used only for {@code SAMPLE_AT_RATE};
     *                          ignored otherwise; must be in
     *                          {@code [0.0, 1.0]}
     */
    public record Rule(String eventKindPattern,
                       EventLevel minLevel,
                       String tenantId,
                       Outcome outcome,
                       double rate) {
        /**
         * Only pattern and outcome are required. minLevel and tenantId may be null as wildcards,
         * and rate is range-checked only for SAMPLE_AT_RATE.
         */
        public Rule {
            Objects.requireNonNull(eventKindPattern, "eventKindPattern");
            Objects.requireNonNull(outcome, "outcome");
            if (eventKindPattern.isBlank()) {
                throw new IllegalArgumentException("eventKindPattern cannot be blank");
            }
            if (outcome == Outcome.SAMPLE_AT_RATE && (rate < 0.0 || rate > 1.0)) {
                throw new IllegalArgumentException(
                        "rate must be in [0.0, 1.0] for SAMPLE_AT_RATE; got " + rate);
            }
        }

        boolean matches(SamplingInput input) {
            // All three predicates must hold; the first one that fails returns false.
            if (!RuleBasedSamplingPolicy.matchesPattern(eventKindPattern, input.eventKind())) {
                return false;
            }
            // Comparison is by ordinal: a rule with minLevel WARN matches any level declared at or
            // after WARN in EventLevel.
            if (minLevel != null && input.level().ordinal() < minLevel.ordinal()) {
                return false;
            }
            // A rule with a tenant never matches an event whose context has no tenant id, because
            // equals(null) is false.
            if (tenantId != null && !tenantId.equals(input.context().tenantId())) {
                return false;
            }
            return true;
        }

        SamplingDecision toDecision() {
            return switch (outcome) {
                case CAPTURE -> SamplingDecision.Capture.INSTANCE;
                case DROP -> SamplingDecision.Drop.INSTANCE;
                case SAMPLE_AT_RATE -> {
                    // Rates 1.0 and 0.0 skip the roll. 0.0 must not reach CaptureDownsampled,
                    // which rejects 0.
                    if (rate >= 1.0) {
                        yield SamplingDecision.Capture.INSTANCE;
                    }
                    if (rate <= 0.0) {
                        yield SamplingDecision.Drop.INSTANCE;
                    }
                    // nextDouble is in [0, 1), so rate 0.25 keeps about one matching event in
                    // four.
                    boolean keep = ThreadLocalRandom.current().nextDouble() < rate;
                    yield keep
                            ? new SamplingDecision.CaptureDownsampled(rate)
                            : SamplingDecision.Drop.INSTANCE;
                }
            };
        }
    }

    /** Sampling outcome for a matching {@link Rule}. */
    public enum Outcome {
        /** Unconditionally publish. */
        CAPTURE,
        /** Unconditionally drop. */
        DROP,
        /**
         * Publish with probability {@code Rule.rate}. Surfaces as
         * {@link SamplingDecision.CaptureDownsampled} when sampled
         * IN and {@link SamplingDecision.Drop} when sampled OUT.
         */
        SAMPLE_AT_RATE
    }

    private static boolean matchesPattern(String pattern, String kind) {
        // "*" is a wildcard only as the whole pattern; "llm*" is compared literally.
        if ("*".equals(pattern)) {
            return true;
        }
        if (pattern.equals(kind)) {
            return true;
        }
        // For "llm.*", "llm.called" matches, but "llm" and "llm.called.retry" do not, since the
        // tail after the prefix must hold no further dot.
        if (pattern.endsWith(".*")) {
            String prefix = pattern.substring(0, pattern.length() - 2);
            if (!kind.startsWith(prefix + ".")) {
                return false;
            }
            String tail = kind.substring(prefix.length() + 1);
            return !tail.contains(".");
        }
        return false;
    }

    // --- Builder ---

    /** Fluent builder for {@link RuleBasedSamplingPolicy}. */
    public static final class Builder {
        private final List<Rule> rules = new ArrayList<>();
        /**
         * Unless defaultDrop is called, unmatched events are captured.
         */
        private SamplingDecision defaultDecision = SamplingDecision.Capture.INSTANCE;

        private Builder() {
        }

        /** Append a rule that ALWAYS captures matching events (any level / tenant). */
        public Builder capture(String pattern) {
            return capture(pattern, null, null);
        }

        /** Append a rule that ALWAYS captures matching events with optional level / tenant filter. */
        public Builder capture(String pattern, EventLevel minLevel, String tenantId) {
            // The rate argument is ignored for CAPTURE and DROP rules; 1.0 and 0.0 only fill the
            // record.
            rules.add(new Rule(pattern, minLevel, tenantId, Outcome.CAPTURE, 1.0));
            return this;
        }

        /** Append a rule that ALWAYS drops matching events. */
        public Builder drop(String pattern) {
            return drop(pattern, null, null);
        }

        /** Append a rule that ALWAYS drops matching events with optional level / tenant filter. */
        public Builder drop(String pattern, EventLevel minLevel, String tenantId) {
            rules.add(new Rule(pattern, minLevel, tenantId, Outcome.DROP, 0.0));
            return this;
        }

        /** Append a probabilistic-sampling rule (rate in {@code [0.0, 1.0]}). */
        public Builder sample(String pattern, double rate) {
            return sample(pattern, rate, null, null);
        }

        /** Append a probabilistic-sampling rule with optional level / tenant filter. */
        public Builder sample(String pattern, double rate, EventLevel minLevel, String tenantId) {
            // The Rule constructor validates the rate here, so an out-of-range rate throws at this
            // call, not at build.
            rules.add(new Rule(pattern, minLevel, tenantId, Outcome.SAMPLE_AT_RATE, rate));
            return this;
        }

        /** Override the default decision (defaults to Capture). */
        public Builder defaultCapture() {
            this.defaultDecision = SamplingDecision.Capture.INSTANCE;
            return this;
        }

        /** Override the default decision to Drop. */
        public Builder defaultDrop() {
            this.defaultDecision = SamplingDecision.Drop.INSTANCE;
            return this;
        }

        /** Set rules in bulk. Replaces any prior rules. */
        public Builder rules(List<Rule> rs) {
            // Replaces any rules added earlier through capture, drop or sample.
            this.rules.clear();
            this.rules.addAll(rs);
            return this;
        }

        public RuleBasedSamplingPolicy build() {
            // build copies the current rules, so the builder can keep changing and be reused
            // without affecting policies already built.
            return new RuleBasedSamplingPolicy(
                    Collections.unmodifiableList(new ArrayList<>(rules)),
                    defaultDecision);
        }
    }
}
