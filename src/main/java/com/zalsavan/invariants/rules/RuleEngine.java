/*
 * Checks a target object's state field against conditional rules. Rule strings go through
 * RuleParser into a list. evaluateRule parses each condition with InvariantParser once and caches
 * the tree by condition text. It evaluates the tree against the target and, when the condition
 * holds, compares the effect to the state field read by reflection. Mismatches become
 * RuleViolation records, and enforce turns any into a RuleViolationException; parse and evaluation
 * failures are logged and dropped rather than reported.
 */
package com.zalsavan.invariants.rules;

import com.zalsavan.exceptions.ZalsaVanException;
import com.zalsavan.invariants.InvariantEvaluator;
import com.zalsavan.invariants.InvariantExpression;
import com.zalsavan.invariants.InvariantParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleEngine {

    private static final Logger logger = LoggerFactory.getLogger(RuleEngine.class);

    private final Object target;
    private final Class<?> targetClass;
    private final RuleParser ruleParser;
    private final InvariantParser invariantParser;
    /**
     * Keyed by condition text, so rules sharing a condition share one tree; cleared together with
     * the rules.
     */
    private final Map<String, InvariantExpression> expressionCache;
    private final List<ConditionalRule> rules;
    /**
     * Field read by the no-argument evaluateAllRules; setStateField replaces it.
     */
    private String stateFieldName = "state";

    public RuleEngine(Object target) {
        this.target = Objects.requireNonNull(target, "Target cannot be null");
        this.targetClass = target.getClass();
        this.ruleParser = new RuleParser();
        this.invariantParser = new InvariantParser();
        this.expressionCache = new ConcurrentHashMap<>();
        this.rules = new ArrayList<>();
    }

    public RuleEngine setStateField(String fieldName) {
        this.stateFieldName = fieldName;
        return this;
    }

    /**
     * A string RuleParser rejects is logged and not added, so the rule count can stay below the
     * number of strings supplied.
     */
    public RuleEngine addRule(String ruleString) {
        try {
            ConditionalRule rule = ruleParser.parse(ruleString);
            rules.add(rule);
            logger.debug("Added rule: {}", rule);
        } catch (RuleParser.RuleParseException e) {
            logger.warn("Failed to parse rule '{}': {}", ruleString, e.getMessage());
        }
        return this;
    }

    /**
     * Null and blank entries are skipped; a null array throws NullPointerException.
     */
    public RuleEngine addRules(String[] ruleStrings) {
        for (String rule : ruleStrings) {
            if (rule != null && !rule.isBlank()) {
                addRule(rule);
            }
        }
        return this;
    }

    public RuleEngine addRule(ConditionalRule rule) {
        rules.add(rule);
        return this;
    }

    public List<RuleViolation> evaluateAllRules() {
        return evaluateAllRules(stateFieldName);
    }

    public List<RuleViolation> evaluateAllRules(String stateField) {
        List<RuleViolation> violations = new ArrayList<>();

        for (ConditionalRule rule : rules) {
            RuleViolation violation = evaluateRule(rule, stateField);
            if (violation != null) {
                violations.add(violation);
            }
        }

        return violations;
    }

    /**
     * Returns null when the rule holds, does not apply or cannot be evaluated, and a RuleViolation
     * only for a mismatch.
     */
    public RuleViolation evaluateRule(ConditionalRule rule, String stateField) {
        try {
            // ConcurrentHashMap records no entry when the function returns null, so an unparsable
            // condition is parsed, and warned about, again on every evaluation.
            InvariantExpression conditionExpr = expressionCache.computeIfAbsent(
                    rule.getCondition(),
                    c -> {
                        try {
                            return invariantParser.parse(c);
                        } catch (Exception ex) {
                            logger.warn("Cannot parse condition '{}': {}", c, ex.getMessage());
                            return null;
                        }
                    });

            if (conditionExpr == null) {
                return null;
            }

            if (!new InvariantEvaluator(target).evaluateAsBoolean(conditionExpr)) {
                logger.trace("Rule condition not met: {}", rule.getCondition());
                return null;
            }

            // An unchanged rule only needs its condition to hold; the state is not compared.
            if (rule.isUnchangedRule()) {
                logger.trace("Rule '{}' condition met - state should remain unchanged", rule);
                return null;
            }

            // A missing field reads as null and becomes the text "null". Enums compare by name(),
            // others by toString(): with effect ACTIVE, an enum constant ACTIVE and the string
            // "active" both match, since case is ignored.
            Object actualValue = getFieldValue(stateField);
            String actualStr = actualValue != null
                    ? (actualValue instanceof Enum<?> e ? e.name() : actualValue.toString())
                    : "null";

            String expectedEffect = rule.getEffect();
            boolean matches = expectedEffect.equalsIgnoreCase(actualStr)
                    || expectedEffect.equals(actualStr);

            if (!matches) {
                String message = String.format("Rule violation: expected %s=%s when %s, but actual %s=%s",
                        stateField, expectedEffect, rule.getCondition(), stateField, actualStr);
                logger.warn(message);
                return new RuleViolation(rule, expectedEffect, actualStr, message);
            }

            logger.debug("Rule passed: {} (actual: {}={})", rule, stateField, actualStr);
            return null;

        } catch (Exception e) {
            // Any exception from reflection or evaluation makes the rule count as passed, leaving
            // only an error log.
            logger.error("Error evaluating rule '{}': {}", rule, e.getMessage());
            return null;
        }
    }

    /**
     * Returns null when no class in the hierarchy declares the field; setAccessible lets private
     * fields be read.
     */
    private Object getFieldValue(String fieldName) {
        try {
            Field field = findField(targetClass, fieldName);
            if (field == null) return null;
            field.setAccessible(true);
            return field.get(target);
        } catch (IllegalAccessException e) {
            logger.warn("Cannot access field '{}': {}", fieldName, e.getMessage());
            return null;
        }
    }

    /**
     * Walks from the runtime class up to, but not including, Object; a subclass field shadows a
     * superclass field of the same name.
     */
    private Field findField(Class<?> clazz, String name) {
        while (clazz != null && clazz != Object.class) {
            try {
                return clazz.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            }
        }
        return null;
    }

    public int getRuleCount() {
        return rules.size();
    }

    /**
     * List.copyOf gives an unmodifiable snapshot, so later addRule calls do not show in it.
     */
    public List<ConditionalRule> getRules() {
        return List.copyOf(rules);
    }

    public void clearRules() {
        rules.clear();
        expressionCache.clear();
    }

    public boolean hasRules() {
        return !rules.isEmpty();
    }

    public static RuleEngine from(Object target, String[] invariants) {
        return new RuleEngine(target).addRules(invariants);
    }

    /**
     * Rules that fail to parse are only logged by addRules, so they never make enforce throw.
     */
    public static void enforce(Object target, String[] invariants, String stateField) {
        List<RuleViolation> violations = from(target, invariants).evaluateAllRules(stateField);
        if (!violations.isEmpty()) {
            throw new RuleViolationException(violations);
        }
    }

    public static class RuleViolation {
        private final ConditionalRule rule;
        private final String expectedValue;
        private final String actualValue;
        private final String message;

        public RuleViolation(ConditionalRule rule, String expectedValue, String actualValue, String message) {
            this.rule = rule;
            this.expectedValue = expectedValue;
            this.actualValue = actualValue;
            this.message = message;
        }

        public ConditionalRule getRule() {
            return rule;
        }

        public String getExpectedValue() {
            return expectedValue;
        }

        public String getActualValue() {
            return actualValue;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return message;
        }
    }

    public static class RuleViolationException extends ZalsaVanException {
        private final List<RuleViolation> violations;

        public RuleViolationException(List<RuleViolation> violations) {
            // Joins messages with "; ": two violations give "Rule violations: m1; m2", and an
            // empty list gives "Rule violations: unknown".
            super("Rule violations: " + violations.stream()
                    .map(RuleViolation::getMessage)
                    .reduce((a, b) -> a + "; " + b)
                    .orElse("unknown"), false);
            this.violations = violations;
        }

        public List<RuleViolation> getViolations() {
            return violations;
        }
    }
}
