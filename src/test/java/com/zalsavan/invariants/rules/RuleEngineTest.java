/*
 * Checks the rule engine against an Account whose enum field "state" is the target. enforce throws
 * a RuleViolationException listing each rule whose condition holds while the state differs from
 * the rule's expected value. It returns quietly when the condition is false or the state already
 * matches. RuleParser is checked on the "X if cond" and "field = X when cond" forms, on a trailing
 * "(description)", and on the "== 1 or 2" shorthand. RuleEngine.from skips rules the parser
 * rejects instead of failing on them.
 */
package com.zalsavan.invariants.rules;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class RuleEngineTest {

    public enum Status { ACTIVE, SUSPENDED }

    /** Target with an enum state field and the values conditions read. */
    public static class Account {
        /**
         * Starting as SUSPENDED means any "ACTIVE if ..." rule whose condition holds is violated
         * until a test sets state itself.
         */
        Status state = Status.SUSPENDED;
        /**
         * balance and level are the names that rule conditions such as "balance > 0" and "level ==
         * 1" refer to.
         */
        double balance;
        int level;

        Account(double balance, int level) {
            this.balance = balance;
            this.level = level;
        }
    }

    @Test
    void enforceThrowsNamingExpectedAndActualState() {
        // With balance 10, "balance > 0" holds while state is SUSPENDED, so exactly one violation
        // is expected.
        String[] rules = {"ACTIVE if balance > 0"};
        RuleEngine.RuleViolationException e = assertThrows(RuleEngine.RuleViolationException.class,
                () -> RuleEngine.enforce(new Account(10, 0), rules, "state"));
        RuleEngine.RuleViolation v = e.getViolations().get(0);
        assertEquals("ACTIVE", v.getExpectedValue());
        assertEquals("SUSPENDED", v.getActualValue());
        // The message must carry the condition text and both values; passing it as the assertion
        // message prints it if the check fails.
        assertTrue(e.getMessage().contains("expected state=ACTIVE when balance > 0, but actual state=SUSPENDED"),
                e.getMessage());

        // Balance 0 makes "balance > 0" false, so state is not checked and nothing is thrown.
        RuleEngine.enforce(new Account(0, 0), rules, "state");   // condition false
        Account active = new Account(10, 0);
        active.state = Status.ACTIVE;
        RuleEngine.enforce(active, rules, "state");               // state matches
    }

    @Test
    void ruleFormsAndUnparseableRules() {
        RuleParser parser = new RuleParser();
        ConditionalRule when = parser.parse("state = ACTIVE when balance > 0");
        assertEquals("ACTIVE", when.getEffect());
        assertEquals("balance > 0", when.getCondition());

        // A parenthesised group after a complete condition becomes the description and is stripped
        // from the condition.
        ConditionalRule described = parser.parse("SUSPENDED if balance < 0 (overdrawn)");
        assertEquals("balance < 0", described.getCondition());
        assertEquals("overdrawn", described.getDescription());
        // A trailing group after an operator is part of the condition, not a description.
        String[] grouped = {"ACTIVE if balance > 0 && (level == 1 || level == 2)"};
        assertNull(parser.parse(grouped[0]).getDescription());
        // Balance 10 with level 2 satisfies the whole condition, so SUSPENDED is a violation;
        // level 3 fails the group, so the next call passes.
        assertThrows(RuleEngine.RuleViolationException.class,
                () -> RuleEngine.enforce(new Account(10, 2), grouped, "state"));
        RuleEngine.enforce(new Account(10, 3), grouped, "state");

        // The "or 2" shorthand expands into a parenthesised disjunction that repeats the left
        // operand.
        assertEquals("(level == 1 || level == 2)", parser.parse("ACTIVE if level == 1 or 2").getCondition());
        String[] shorthand = {"ACTIVE if level == 1 or 2"};
        // Balance plays no part here: level 2 makes the expanded condition true and throws, while
        // level 3 makes it false.
        assertThrows(RuleEngine.RuleViolationException.class,
                () -> RuleEngine.enforce(new Account(0, 2), shorthand, "state"));
        RuleEngine.enforce(new Account(0, 3), shorthand, "state");

        // Text with neither the "if" nor the "when" form cannot be parsed and throws
        // RuleParseException.
        assertThrows(RuleParser.RuleParseException.class, () -> parser.parse("balance must be positive"));
        // from keeps only the parseable rule, so the count is 1; with balance 10 and state
        // SUSPENDED, that rule gives one violation.
        RuleEngine engine = RuleEngine.from(new Account(10, 0),
                new String[] {"balance must be positive", "state = ACTIVE when balance > 0"});
        assertEquals(1, engine.getRuleCount());
        List<RuleEngine.RuleViolation> violations = engine.evaluateAllRules();
        assertEquals(1, violations.size());

        // "unchanged" rules and conditions that cannot be parsed never report a violation.
        assertTrue(RuleEngine.from(new Account(10, 0),
                new String[] {"UNCHANGED if balance > 0", "ACTIVE if balance >"}).evaluateAllRules().isEmpty());
    }
}
