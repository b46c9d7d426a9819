package com.zalsavan.invariants;

import java.lang.reflect.Method;

/**
 * The contract checks a runtime makes around an action of a target object.
 */
public interface InvariantCheckerHandle {

    /** Checks the action's precondition before it runs. */
    void checkBeforeAction(Method method);

    /** Checks the action's postcondition and the target's state invariants after it ran. */
    void checkAfterAction(Method method);

    /** Creates a checker for one target object. */
    interface Factory {
        /**
         * @param target the object whose contracts are checked
         * @param strict true to throw on a violation, false to log it
         */
        InvariantCheckerHandle create(Object target, boolean strict);
    }
}
