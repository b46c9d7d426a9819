package com.zalsavan.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a state field of an agent. Each invariant must always hold; {@code value} stands for the
 * field itself ({@code "value >= 0"}), and {@code "ACTIVE if balance > 0"} is a conditional rule
 * on the state field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface State {

    /** The invariants of this field. */
    String[] invariants() default {};
}
