package com.zalsavan.invariants;

import com.zalsavan.exceptions.ZalsaVanException;

/**
 * Thrown by a strict {@link InvariantChecker} when a contract does not hold.
 */
public class InvariantViolationException extends ZalsaVanException {

    /** Which kind of contract was broken. */
    public enum ViolationType { PRECONDITION, POSTCONDITION, INVARIANT, STATE_INVARIANT }

    private final String condition;
    private final String context;
    private final ViolationType type;

    /**
     * @param condition the condition (or rule message) that failed
     * @param context   where it failed: the method or field name
     * @param type      the kind of contract
     */
    public InvariantViolationException(String condition, String context, ViolationType type) {
        super(type + " violation in '" + context + "': " + condition, false);
        this.condition = condition;
        this.context = context;
        this.type = type;
    }

    public String getCondition() {
        return condition;
    }

    public String getContext() {
        return context;
    }

    public ViolationType getType() {
        return type;
    }
}
