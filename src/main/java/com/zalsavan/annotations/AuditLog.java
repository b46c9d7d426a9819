package com.zalsavan.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Writes an audit record under the given action name for each call of the annotated action
 * method, or of every action of the annotated role class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface AuditLog {

    /** Action name the record is written under. */
    String action();

    /** Include the (masked) arguments. */
    boolean includeArgs() default true;

    /** Include the result. */
    boolean includeResult() default false;
}
