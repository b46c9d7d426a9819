package com.zalsavan.invariants;

import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.State;
import com.zalsavan.invariants.rules.ConditionalRule;
import com.zalsavan.invariants.rules.RuleEngine;
import com.zalsavan.invariants.rules.RuleParser;
import com.zalsavan.quality.internal.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main runtime invariant checker for design-by-contract enforcement.
 *
 * <p>Checks preconditions, postconditions, and state invariants
 * based on annotations and class field metadata.
 *
 * <h3>Usage</h3>
 * <pre>{@code
 * InvariantChecker checker = new InvariantChecker(agent);
 * checker.checkPrecondition(method);
 * checker.checkPostcondition(method);
 * }</pre>
 *
 * <h3>Contract Types</h3>
 * <ul>
 *   <li><b>Precondition</b>: Checked BEFORE action execution (@ActionSpec.precondition)</li>
 *   <li><b>Postcondition</b>: Checked AFTER action execution (@ActionSpec.postcondition)</li>
 *   <li><b>State Invariant</b>: ALWAYS must be true (@State.invariants)</li>
 * </ul>
 *
 * @see InvariantParser
 * @see InvariantEvaluator
 */
public class InvariantChecker implements InvariantCheckerHandle {
    
    private static final Logger logger = LoggerFactory.getLogger(InvariantChecker.class);
    
    private final Object target;
    private final InvariantParser parser;
    private final RuleParser ruleParser;
    /**
     * Keyed by the exact condition text. It lives as long as this checker and has no size bound.
     */
    private final Map<String, InvariantExpression> expressionCache;
    private final boolean strict;
    private String stateFieldName = "state";
    
    /**
     * Creates a new invariant checker for the target object.
     *
     * @param target the object to check invariants for
     */
    public InvariantChecker(Object target) {
        this(target, true);
    }
    
    /**
     * Creates a new invariant checker with configurable strictness.
     *
     * @param target the object to check invariants for
     * @param strict if true, throws on violation; if false, logs warning
     */
    public InvariantChecker(Object target, boolean strict) {
        // The target must be non-null. Evaluation and state checks call methods on it and fail
        // otherwise.
        this.target = target;
        this.parser = new InvariantParser();
        this.ruleParser = new RuleParser();
        this.expressionCache = new ConcurrentHashMap<>();
        this.strict = strict;
    }
    
    /**
     * Sets the state field name for conditional rules.
     */
    public InvariantChecker setStateField(String fieldName) {
        this.stateFieldName = fieldName;
        return this;
    }
    
    /**
     * Checks precondition before action execution.
     */
    public void checkPrecondition(Method method) {
        ActionSpec action = method.getAnnotation(ActionSpec.class);
        // A method without the annotation, or with an empty precondition, passes with no
        // evaluation.
        if (action == null || action.precondition().isEmpty()) {
            return; // No precondition to check
        }
        
        String precondition = action.precondition();
        // Parse or evaluation failures propagate as exceptions, not as violations.
        if (!evaluateCondition(precondition)) {
            handleViolation(precondition, method.getName(), 
                InvariantViolationException.ViolationType.PRECONDITION);
        }
    }
    
    /**
     * Checks postcondition after action execution.
     */
    public void checkPostcondition(Method method) {
        ActionSpec action = method.getAnnotation(ActionSpec.class);
        if (action == null || action.postcondition().isEmpty()) {
            return; // No postcondition to check
        }
        
        String postcondition = action.postcondition();
        if (!evaluateCondition(postcondition)) {
            handleViolation(postcondition, method.getName(), 
                InvariantViolationException.ViolationType.POSTCONDITION);
        }
    }
    
    /**
     * Checks if invariant is a conditional rule (contains "if" but not at start).
     */
    private boolean isConditionalRule(String invariant) {
        if (invariant == null) return false;
        String lower = invariant.toLowerCase(Locale.ROOT).trim();
        return lower.contains(" if ") && !lower.startsWith("if ");
    }
    
    /**
     * Checks a conditional rule and reports detailed violations.
     */
    private void checkConditionalRule(String ruleString, String context) {
        ConditionalRule rule = ruleParser.parse(ruleString);
        RuleEngine engine = new RuleEngine(target);
        engine.setStateField(stateFieldName);
        engine.addRule(rule);
        
        List<RuleEngine.RuleViolation> violations = engine.evaluateAllRules();
        for (RuleEngine.RuleViolation v : violations) {
            String violationMsg = String.format(
                "Conditional rule violated: %s (expected %s=%s, actual=%s)",
                rule, stateFieldName, v.getExpectedValue(), v.getActualValue()
            );
            handleViolation(violationMsg, context, 
                InvariantViolationException.ViolationType.INVARIANT);
        }
        
        if (violations.isEmpty()) {
            logger.debug("Conditional rule passed: {} in {}", rule, context);
        }
    }
    
    /**
     * Checks all state invariants.
     */
    public void checkStateInvariants() {
        Field[] fields = getAllFields(target.getClass());
        for (Field field : fields) {
            State stateAnn = field.getAnnotation(State.class);
            if (stateAnn != null) {
                for (String invariant : stateAnn.invariants()) {
                    if (!invariant.isEmpty()) {
                        // Every occurrence of "value" is replaced, including inside longer words.
                        // Example: "value >= 0" on field balance becomes "balance >= 0".
                        String evalInvariant = invariant.replace("value", field.getName());
                        // "ACTIVE if balance > 0" is checked against the state field; text not in
                        // rule form falls through to the checks below.
                        if (isConditionalRule(evalInvariant)) {
                            try {
                                checkConditionalRule(evalInvariant, field.getName());
                                continue;
                            } catch (RuleParser.RuleParseException e) {
                                logger.debug("Not a conditional rule: {}", invariant);
                            }
                        }
                        // Skip natural language invariants that can't be parsed by the expression parser.
                        if (isNaturalLanguage(evalInvariant)) {
                            logger.debug("Skipping natural language state invariant: {}", invariant);
                            continue;
                        }
                        try {
                            if (!evaluateCondition(evalInvariant)) {
                                handleViolation(invariant, field.getName(), 
                                    InvariantViolationException.ViolationType.STATE_INVARIANT);
                            }
                        } catch (InvariantViolationException v) {
                            throw v;
                        } catch (Exception e) {
                            logger.warn("Cannot evaluate state invariant '{}' for field '{}': {}",
                                invariant, field.getName(), e.getMessage());
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Checks the precondition of a method before execution.
     */
    public void checkBeforeAction(Method method) {
        checkPrecondition(method);
    }
    
    /**
     * Checks the postcondition of a method and all state invariants after execution.
     */
    public void checkAfterAction(Method method) {
        checkPostcondition(method);
        // Postcondition runs first. In strict mode a failing postcondition throws before any state
        // invariant is checked.
        checkStateInvariants();
    }
    
    /**
     * Collects all violations without throwing.
     */
    public List<String> collectViolations(Method method) {
        List<String> violations = new ArrayList<>();
        // This override records violations instead of logging or throwing, so strictness has no
        // effect here.
        InvariantChecker nonStrictChecker = new InvariantChecker(target, false) {
            @Override
            protected void handleViolation(String condition, String context, 
                    InvariantViolationException.ViolationType type) {
                violations.add(type + " violation in " + context + ": " + condition);
            }
        }.setStateField(stateFieldName);
        
        // An evaluation failure in the precondition or postcondition ends collection. Later checks
        // are skipped, and only the violations gathered so far are returned.
        try {
            nonStrictChecker.checkPrecondition(method);
            nonStrictChecker.checkPostcondition(method);
            nonStrictChecker.checkStateInvariants();
        } catch (Exception e) {
            // Swallow exceptions during validation
            logger.trace("Invariant check failed for method {}: {}", method.getName(), e.getMessage());
        }
        
        return violations;
    }
    
    // ==================== CONVENIENCE STATIC METHODS ====================
    
    /**
     * Static convenience method to check precondition by method name on an object.
     *
     * @param target the object to check
     * @param methodName the name of the method whose precondition to check
     * @throws InvariantViolationException if precondition is violated
     */
    public static void check(Object target, String methodName) {
        logger.info("InvariantChecker.check() called for method: {} on {}", methodName, target.getClass().getSimpleName());
        // Strict checker, so a violation throws to the caller.
        InvariantChecker checker = new InvariantChecker(target);
        try {
            // With overloads, the first match wins. If nothing matches, no check runs and nothing
            // is reported.
            Method method = findMethod(target.getClass(), methodName);
            if (method != null) {
                checker.checkBeforeAction(method);
                logger.info("Precondition check PASSED for {}", methodName);
            }
        } catch (InvariantViolationException ive) {
            logger.warn("Precondition check FAILED for {}: {}", methodName, ive.getMessage());
            throw ive;
        } catch (Exception e) {
            logger.warn("Cannot check invariants for {}: {}", methodName, e.getMessage());
        }
    }
    
    /**
     * Static convenience method to check postcondition by method name on an object.
     *
     * @param target the object to check
     * @param methodName the name of the method whose postcondition to check
     * @throws InvariantViolationException if postcondition is violated
     */
    public static void checkAfter(Object target, String methodName) {
        logger.info("InvariantChecker.checkAfter() called for method: {} on {}", methodName, target.getClass().getSimpleName());
        InvariantChecker checker = new InvariantChecker(target);
        try {
            Method method = findMethod(target.getClass(), methodName);
            if (method != null) {
                checker.checkAfterAction(method);
                logger.info("Postcondition check PASSED for {}", methodName);
            }
        } catch (InvariantViolationException ive) {
            logger.warn("Postcondition check FAILED for {}: {}", methodName, ive.getMessage());
            throw ive;
        } catch (Exception e) {
            logger.warn("Cannot check post-invariants for {}: {}", methodName, e.getMessage());
        }
    }

    
    // ==================== PRIVATE HELPER METHODS ====================
    
    /**
     * Evaluates a condition expression.
     */
    private boolean evaluateCondition(String condition) {
        // If parsing throws, nothing is cached, so the same text is parsed again on the next call.
        InvariantExpression expr = expressionCache.computeIfAbsent(condition, parser::parse);
        return new InvariantEvaluator(target).evaluateAsBoolean(expr);
    }
    
    /**
     * Handles a contract violation based on strictness.
     */
    protected void handleViolation(String condition, String context, 
            InvariantViolationException.ViolationType type) {
        String message = type + " violation in '" + context + "': " + condition;
        if (strict) {
            logger.error(message);
            // Logged at error before throwing, so a violation that a caller catches still leaves a
            // log entry.
            throw new InvariantViolationException(condition, context, type);
        } else {
            logger.warn(message);
        }
    }
    
    /**
     * Checks if an invariant looks like natural language (not a parseable expression).
     * Used to skip documentation-style invariants that the expression parser can't handle.
     */
    private boolean isNaturalLanguage(String text) {
        // If it contains a known relational operator, it's likely a parseable expression
        if (text.contains("==") || text.contains("!=") || text.contains(">=")
                || text.contains("<=") || text.contains("&&") || text.contains("||")) {
            // Only these operators count. A lone "<" or ">" does not.
            return false;
        }
        // If it's mostly words with spaces (no operators), likely natural language
        long spaceCount = text.chars().filter(c -> c == ' ').count();
        long wordCount = text.split("\\s+").length;
        // "balance must stay positive" has 4 words and 3 spaces, so it is skipped. "count > 0" has
        // 3 words and 2 spaces, so it is evaluated. "x > 0 or y" has 4 words and 3 spaces, so it
        // is skipped.
        return wordCount > 3 && spaceCount > 2;
    }
    
    private static Field[] getAllFields(Class<?> clazz) {
        return ReflectionUtils.getAllFields(clazz);
    }
    
    private static Method findMethod(Class<?> clazz, String name) {
        // Public methods, including inherited ones, are searched first, then all methods declared
        // on the class itself. Private methods of superclasses are never found.
        for (Method m : clazz.getMethods()) {
            if (m.getName().equals(name)) return m;
        }
        for (Method m : clazz.getDeclaredMethods()) {
            if (m.getName().equals(name)) return m;
        }
        return null;
    }
}
