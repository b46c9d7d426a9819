package com.zalsavan.quality.redaction;

import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * A single redaction rule: a regex that identifies sensitive content,
 * a severity score, and an optional validator that prunes false-positives
 * the regex alone cannot rule out (e.g., a Luhn check on a credit card
 * candidate).
 *
 * @param name       identifier of the rule. Must not be blank.
 * @param regex      compiled pattern.
 * @param severity   audit / dashboard rollup.
 * @param validator  optional post-match validator; may be {@code null}.
 */
public record RedactionPattern(
        String name,
        Pattern regex,
        Severity severity,
        Predicate<String> validator) {

    /**
     * validator is not checked because null is an allowed value.
     */
    public RedactionPattern {
        Objects.requireNonNull(name, "name cannot be null");
        Objects.requireNonNull(regex, "regex cannot be null");
        Objects.requireNonNull(severity, "severity cannot be null");
        // This runs after the null check, so a blank name such as "  " fails with
        // IllegalArgumentException rather than NullPointerException.
        if (name.isBlank()) {
            throw new IllegalArgumentException("name cannot be blank");
        }
    }

    /** Convenience factory for the common case — no validator. */
    public static RedactionPattern of(String name, String regex, Severity severity) {
        // Pattern.compile throws PatternSyntaxException for a bad regex, so an invalid rule fails
        // when it is built rather than on first scrub.
        return new RedactionPattern(name, Pattern.compile(regex), severity, /* validator */ null);
    }

    /** Convenience factory with a validator. */
    public static RedactionPattern of(String name,
                                      String regex,
                                      Severity severity,
                                      Predicate<String> validator) {
        return new RedactionPattern(name, Pattern.compile(regex), severity, validator);
    }
}
