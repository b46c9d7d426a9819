package com.zalsavan.security;

import com.zalsavan.exceptions.ZalsaVanException;

import java.util.List;

/**
 * A security check refused an action; the violation type tells which kind of check.
 */
public class SecurityException extends ZalsaVanException {

    /** The kind of security violation. */
    public enum ViolationType {
        UNAUTHORIZED,
        GENERAL,
        PROMPT_INJECTION
    }

    private final ViolationType violationType;
    private final List<String> details;

    public SecurityException(ViolationType violationType, String message) {
        this(violationType, message, List.of());
    }

    public SecurityException(ViolationType violationType, String message, Throwable cause) {
        super(message, cause);
        this.violationType = violationType;
        this.details = List.of();
    }

    /** @param details what the check found, e.g. the matched patterns */
    public SecurityException(ViolationType violationType, String message, List<String> details) {
        super(message);
        this.violationType = violationType;
        this.details = details == null ? List.of() : List.copyOf(details);
    }

    public ViolationType getViolationType() {
        return violationType;
    }

    public List<String> getDetails() {
        return details;
    }
}
