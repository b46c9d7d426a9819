package com.zalsavan.invariants.rules;

import com.zalsavan.exceptions.ZalsaVanException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RuleParser {

    /**
     * Matches "EFFECT if CONDITION (description)", with "if" in any case. The lazy condition group
     * lets a trailing parenthesised part, set off by a space after a condition that does not end
     * in an operator, become the description. For example, "ACTIVE if x > 1 (note)" gives effect
     * ACTIVE, condition "x > 1" and description "note", while "ACTIVE if x > 1 && (y > 2)" and
     * "ACTIVE if has(x)" keep the whole condition.
     */
    private static final Pattern EFFECT_IF_CONDITION_PATTERN = Pattern.compile(
            "^\\s*([A-Za-z_][A-Za-z0-9_]*)\\s+if\\s+(.*?[^\\s&|!=<>(+\\-*/%,])(?:\\s+\\(([^)]+)\\))?\\s*$",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Matches "FIELD = VALUE when CONDITION". VALUE becomes the effect, and FIELD only appears in
     * the description. This form is tried second, so a string matching both is read as effect-if.
     */
    private static final Pattern ASSIGNMENT_WHEN_PATTERN = Pattern.compile(
            "^\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*=\\s*([A-Za-z_][A-Za-z0-9_]*)\\s+when\\s+(.+)$",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Only integer literals qualify. "or" must be lower case because this pattern has no
     * case-insensitive flag.
     */
    private static final Pattern OR_SHORTHAND_PATTERN = Pattern.compile(
            "([A-Za-z_][A-Za-z0-9_]*)\\s*(==|!=|>=|<=|>|<)\\s*(\\d+)\\s+or\\s+(\\d+)"
    );

    public ConditionalRule parse(String ruleString) {
        if (ruleString == null || ruleString.isBlank()) {
            throw new RuleParseException("Empty rule string");
        }

        String normalized = ruleString.trim();

        // Try effect if condition pattern
        Matcher effectIfMatcher = EFFECT_IF_CONDITION_PATTERN.matcher(normalized);
        if (effectIfMatcher.matches()) {
            String effect = effectIfMatcher.group(1);
            String condition = normalizeCondition(effectIfMatcher.group(2).trim());
            String description = effectIfMatcher.group(3);
            // originalRule keeps the caller's untrimmed text.
            return new ConditionalRule(effect, condition, null, description, ruleString);
        }

        // Try assignment when condition pattern
        Matcher assignmentWhenMatcher = ASSIGNMENT_WHEN_PATTERN.matcher(normalized);
        if (assignmentWhenMatcher.matches()) {
            String field = assignmentWhenMatcher.group(1);
            String effect = assignmentWhenMatcher.group(2);
            String condition = normalizeCondition(assignmentWhenMatcher.group(3).trim());
            return new ConditionalRule(effect, condition, null, "sets " + field, ruleString);
        }

        throw new RuleParseException(
                "Cannot parse rule: " + ruleString +
                ". Expected format: 'EFFECT if CONDITION' or 'FIELD = VALUE when CONDITION'"
        );
    }

    /**
     * Unparseable and blank entries are skipped without any logging.
     */
    public List<ConditionalRule> parseAll(String[] ruleStrings) {
        List<ConditionalRule> rules = new ArrayList<>();
        for (String rule : ruleStrings) {
            if (rule != null && !rule.isBlank()) {
                try {
                    rules.add(parse(rule));
                } catch (RuleParseException e) {
                    // Skip unparseable rules
                }
            }
        }
        return rules;
    }

    public boolean isConditionalRule(String text) {
        if (text == null || text.isBlank()) {
            return false;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        // This is a text heuristic only. It needs spaces around "if" or "when" and does not
        // guarantee that parse will succeed.
        return lower.contains(" if ") || lower.contains(" when ");
    }

    private String normalizeCondition(String condition) {
        // Expand "status == 1 or 2" into "(status == 1 || status == 2)"
        Matcher orMatcher = OR_SHORTHAND_PATTERN.matcher(condition);
        // Only the first match is expanded. "a == 1 or 2 or 3" becomes "(a == 1 || a == 2) or 3",
        // and a second shorthand later in the condition is left as written.
        if (orMatcher.find()) {
            String field = orMatcher.group(1);
            String operator = orMatcher.group(2);
            String value1 = orMatcher.group(3);
            String value2 = orMatcher.group(4);
            return condition.substring(0, orMatcher.start()) +
                    "(" + field + " " + operator + " " + value1 + " || " + field + " " + operator + " " + value2 + ")" +
                    condition.substring(orMatcher.end());
        }
        return condition;
    }

    public static class RuleParseException extends ZalsaVanException {
        public RuleParseException(String message) {
            super(message, false);
        }
    }
}
