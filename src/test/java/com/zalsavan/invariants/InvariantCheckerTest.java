/*
 * Exercises the invariant checker on small annotated classes: preconditions and postconditions
 * from @ActionSpec on an action method, state invariants from @State on a field, and the
 * expression language those strings use. The static check and checkAfter throw on a violation. A
 * checker built non-strict only logs, and collectViolations returns every violation as text. Rules
 * of the form "STATE if condition" are compared against a state field: Account's field is named
 * state, while Ledger's is chosen with setStateField. The last test drives InvariantParser and
 * InvariantEvaluator directly against a Task.
 */
package com.zalsavan.invariants;

import static org.junit.jupiter.api.Assertions.*;

import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.State;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class InvariantCheckerTest {

    public enum Status { ACTIVE, CLOSED, COMPLETED }

    /** A small account agent with a contract on withdraw and invariants on its state. */
    public static class Account {
        /**
         * Here value stands for the annotated field, so Account(-5, 20) fails "value >= 0" with
         * context balance.
         */
        @State(invariants = {"value >= 0", "ACTIVE if value > 100", "stays open if the owner has paid"})
        double balance;
        double amount;
        boolean open = true;
        Status state = Status.ACTIVE;

        Account(double balance, double amount) {
            this.balance = balance;
            this.amount = amount;
        }

        /**
         * The postcondition reads amount, which withdraw never changes, so it depends only on the
         * constructor argument.
         */
        @ActionSpec(precondition = "balance >= amount && open", postcondition = "amount > 0")
        public void withdraw() {
            balance -= amount;
        }
    }

    /** An account whose state field is named phase. */
    public static class Ledger {
        @State(invariants = {"ACTIVE if value > 100"})
        double balance = 500;
        Status phase = Status.ACTIVE;

        public void settle() {
        }
    }

    /** Target for the expression language: a getter without a field, a list, an enum, a nullable. */
    public static class Task {
        Status status = Status.COMPLETED;
        String name = "report";
        List<String> items = new ArrayList<>(List.of("a", "b"));
        List<String> tags = List.of("x");
        Object owner;
        boolean done = true;

        public int getTotal() {
            return 42;
        }

        public int size() {
            return items.size();
        }
    }

    private static Method withdraw() throws NoSuchMethodException {
        return Account.class.getMethod("withdraw");
    }

    @Test
    void checkAndCheckAfterEnforceTheContractOfAnAction() {
        Account ok = new Account(50, 20);
        // Passes in order: 50 >= 20 and the account is open; after withdrawing, balance is 30 and
        // amount 20 > 0.
        InvariantChecker.check(ok, "withdraw");
        ok.withdraw();
        InvariantChecker.checkAfter(ok, "withdraw");

        // 10 >= 20 is false, so a PRECONDITION violation is raised with the action name as its
        // context.
        InvariantViolationException pre = assertThrows(InvariantViolationException.class,
                () -> InvariantChecker.check(new Account(10, 20), "withdraw"));
        assertEquals(InvariantViolationException.ViolationType.PRECONDITION, pre.getType());
        assertEquals("withdraw", pre.getContext());

        Account closed = new Account(50, 20);
        closed.open = false;
        assertThrows(InvariantViolationException.class, () -> InvariantChecker.check(closed, "withdraw"));

        // checkAfter runs without withdraw; amount 0 fails "amount > 0".
        InvariantViolationException post = assertThrows(InvariantViolationException.class,
                () -> InvariantChecker.checkAfter(new Account(10, 0), "withdraw"));
        assertEquals(InvariantViolationException.ViolationType.POSTCONDITION, post.getType());

        // The postcondition holds (20 > 0), so the failure comes from the balance field and is
        // typed STATE_INVARIANT, not the INVARIANT type used for conditional rules.
        InvariantViolationException state = assertThrows(InvariantViolationException.class,
                () -> InvariantChecker.checkAfter(new Account(-5, 20), "withdraw"));
        assertEquals(InvariantViolationException.ViolationType.STATE_INVARIANT, state.getType());
        assertEquals("balance", state.getContext());
        assertEquals("value >= 0", state.getCondition());
    }

    @Test
    void conditionalStateRuleIsCheckedAgainstTheStateField() {
        Account rich = new Account(500, 20);
        // Balance 500 is over 100 and state is ACTIVE, so the conditional rule holds.
        new InvariantChecker(rich).checkStateInvariants();

        rich.state = Status.CLOSED;
        InvariantViolationException e = assertThrows(InvariantViolationException.class,
                () -> new InvariantChecker(rich).checkStateInvariants());
        // A broken conditional rule is typed INVARIANT, and its condition text gives the expected
        // and actual state.
        assertEquals(InvariantViolationException.ViolationType.INVARIANT, e.getType());
        assertEquals("balance", e.getContext());
        assertTrue(e.getCondition().contains("expected state=ACTIVE, actual=CLOSED"), e.getCondition());

        // Condition false: any state is fine.
        Account poor = new Account(50, 20);
        poor.state = Status.CLOSED;
        new InvariantChecker(poor).checkStateInvariants();
    }

    @Test
    void nonStrictLogsAndCollectViolationsReportsEveryViolation() throws Exception {
        // Closed (precondition), amount <= 0 (postcondition), rich but not ACTIVE (conditional rule).
        Account bad = new Account(500, -1);
        bad.open = false;
        bad.state = Status.CLOSED;
        // The false flag makes checkBeforeAction and checkAfterAction log their violations instead
        // of throwing.
        InvariantChecker lenient = new InvariantChecker(bad, false);
        assertDoesNotThrow(() -> lenient.checkBeforeAction(withdraw()));
        assertDoesNotThrow(() -> lenient.checkAfterAction(withdraw()));

        // Built with the one-argument constructor, yet collectViolations does not stop at the
        // first failure; it returns precondition, postcondition and invariant, in that order.
        List<String> violations = new InvariantChecker(bad).collectViolations(withdraw());
        assertEquals(3, violations.size(), violations.toString());
        assertTrue(violations.get(0).startsWith("PRECONDITION violation in withdraw"));
        assertTrue(violations.get(1).startsWith("POSTCONDITION violation in withdraw"));
        assertTrue(violations.get(2).startsWith("INVARIANT violation in balance"));

        // The recording checker reads the same state field as the checker it was built from.
        Ledger ledger = new Ledger();
        // setStateField returns the checker. Balance 500 > 100 with phase ACTIVE gives no
        // violation; phase CLOSED gives exactly one.
        InvariantChecker byPhase = new InvariantChecker(ledger, false).setStateField("phase");
        assertEquals(List.of(), byPhase.collectViolations(Ledger.class.getMethod("settle")));
        ledger.phase = Status.CLOSED;
        assertEquals(1, byPhase.collectViolations(Ledger.class.getMethod("settle")).size());
    }

    @Test
    void factoryCreatesAWorkingChecker() {
        // The boolean selects strict or lenient; Account(10, 20) breaks the precondition, so only
        // the strict checker throws.
        InvariantCheckerHandle strict = new DefaultInvariantCheckerFactory().create(new Account(10, 20), true);
        assertThrows(InvariantViolationException.class, () -> strict.checkBeforeAction(withdraw()));
        InvariantCheckerHandle lenient = new DefaultInvariantCheckerFactory().create(new Account(10, 20), false);
        assertDoesNotThrow(() -> lenient.checkBeforeAction(withdraw()));
    }

    @Test
    void expressionLanguage() {
        InvariantParser parser = new InvariantParser();
        InvariantEvaluator evaluator = new InvariantEvaluator(new Task());
        // Every expression must be true for a fresh Task. total resolves through getTotal() with
        // no field behind it, and size() calls Task's own method, which returns 2.
        for (String holds : List.of(
                "getTotal() == 42", "total >= 42",            // getter with no field behind it
                "status == COMPLETED", "status != ACTIVE",    // enum constants
                "name == 'report'", "name != \"other\"",      // string literals
                "total > 41.5 && total < 43",                 // numbers
                "!(done && owner != null)", "owner == null",  // !, parentheses, null
                "size() == 2 && items.size() >= 2",           // calls with and without receiver
                "tags.size() == 1 && !tags.isEmpty()",        // calls on a list from List.of
                "total == 1 || total == 42")) {
            assertTrue(evaluator.evaluateAsBoolean(parser.parse(holds)), holds);
        }
        assertFalse(evaluator.evaluateAsBoolean(parser.parse("status == ACTIVE")));
        assertFalse(evaluator.evaluateAsBoolean(parser.parse("!done")));

        // These must fail at parse time: empty input, a dangling operator, an unclosed
        // parenthesis, a chained comparison and an unterminated string.
        for (String bad : List.of("", "total >", "(total > 1", "a < b < c", "name == 'open")) {
            assertThrows(InvariantParser.InvariantParseException.class, () -> parser.parse(bad), bad);
        }
        // An unknown name parses without error but fails when evaluated.
        assertThrows(InvariantEvaluator.InvariantEvaluationException.class,
                () -> evaluator.evaluate(parser.parse("missing > 0")));
    }
}
