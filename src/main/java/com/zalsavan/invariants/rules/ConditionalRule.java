/*
 * Immutable rule pairing an expected effect with the condition text under which it applies, plus
 * an optional current-state condition, description and source text. RuleEngine reads the effect
 * and condition, and equality and hashing use only those two fields.
 */
package com.zalsavan.invariants.rules;

import java.util.Locale;
import java.util.Objects;

public class ConditionalRule {

    private final String effect;
    private final String condition;
    private final String currentStateCondition;
    private final String description;
    private final String originalRule;

    public ConditionalRule(String effect, String condition, String currentStateCondition, 
                          String description, String originalRule) {
        // Effect and condition must be non-null; the other three may be null, which the has*
        // checks treat like empty.
        this.effect = Objects.requireNonNull(effect, "Effect cannot be null");
        this.condition = Objects.requireNonNull(condition, "Condition cannot be null");
        this.currentStateCondition = currentStateCondition;
        this.description = description;
        this.originalRule = originalRule;
    }

    public ConditionalRule(String effect, String condition) {
        this(effect, condition, null, null, null);
    }

    public String getEffect() {
        return effect;
    }

    public String getCondition() {
        return condition;
    }

    public String getCurrentStateCondition() {
        return currentStateCondition;
    }

    public String getDescription() {
        return description;
    }

    public String getOriginalRule() {
        return originalRule;
    }

    public boolean hasCurrentStateCondition() {
        return currentStateCondition != null && !currentStateCondition.isEmpty();
    }

    public boolean hasDescription() {
        return description != null && !description.isEmpty();
    }

    /**
     * True only for a non-empty run of uppercase letters and underscores: "ACTIVE" and "ON_HOLD"
     * qualify, "Active" and "" do not.
     */
    public boolean isStateTransitionRule() {
        return effect.equals(effect.toUpperCase(Locale.ROOT)) && effect.matches("[A-Z_]+");
    }

    /**
     * Matches "unchanged" in any case; RuleEngine then skips the state comparison.
     */
    public boolean isUnchangedRule() {
        return "unchanged".equalsIgnoreCase(effect) || "UNCHANGED".equals(effect);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(effect).append(" if ").append(condition);
        if (hasDescription()) {
            sb.append(" (").append(description).append(")");
        }
        return sb.toString();
    }

    /**
     * The optional fields are ignored, so two rules differing only in description are equal and
     * hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConditionalRule that = (ConditionalRule) o;
        return effect.equals(that.effect) && condition.equals(that.condition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(effect, condition);
    }
}
