package com.zalsavan.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Security settings of an action method, or of a role class for all its actions. A method's
 * annotation replaces its role's; empty arrays and zero values mean "no restriction".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface Security {

    /** How much of a call the audit record carries; each level adds to the one before. */
    enum AuditLevel { NONE, BASIC, STANDARD, DETAILED, FULL }

    /** Agent ids allowed to call; empty allows all. */
    String[] allowedCallers() default {};

    /** Roles of which the caller must hold one; empty allows all. */
    String[] allowedRoles() default {};

    /** Permissions the caller must all hold, checked through the {@code PermissionProvider}. */
    String[] requiredPermissions() default {};

    /** Encrypt the String parameters. */
    boolean encryptParams() default false;

    /** Encrypt a String result. */
    boolean encryptResult() default false;

    /** Time limit of one call in milliseconds; 0 = none. */
    int timeout() default 0;

    /** Parameter names masked in audit records. */
    String[] maskFields() default {};

    /** Mask every parameter and the result in audit records. */
    boolean sensitive() default false;

    /** Audit level; NONE writes no audit record. */
    AuditLevel audit() default AuditLevel.NONE;
}
