package com.zalsavan.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The contract of an action method, checked by {@code InvariantChecker}. Conditions are
 * expressions over the target's fields, e.g. {@code "balance >= amount && open"}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ActionSpec {

    /** Must hold before the action runs; empty means none. */
    String precondition() default "";

    /** Must hold after the action ran; empty means none. */
    String postcondition() default "";
}
