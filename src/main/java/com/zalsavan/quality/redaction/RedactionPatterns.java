package com.zalsavan.quality.redaction;

import java.util.List;

/**
 * The built-in {@link RedactionPattern} set applied by
 * {@link PatternRedactor#withDefaults()}: common PII and credential shapes.
 */
public final class RedactionPatterns {

    private RedactionPatterns() {
    }

    /**
     * @return the default patterns, names in UPPER_SNAKE
     */
    public static List<RedactionPattern> defaults() {
        return List.of(
                // PEM block, header to footer (RSA / EC / OPENSSH / ENCRYPTED / plain PKCS#8).
                RedactionPattern.of("PRIVATE_KEY",
                        "-----BEGIN (?:[A-Z0-9]+ )*PRIVATE KEY-----[\\s\\S]*?-----END (?:[A-Z0-9]+ )*PRIVATE KEY-----",
                        Severity.CRITICAL),
                // Long-term (AKIA) and temporary (ASIA) access key ids, plus the other AWS id prefixes.
                RedactionPattern.of("AWS_ACCESS_KEY",
                        "\\b(?:AKIA|ASIA|ABIA|ACCA)[A-Z0-9]{16}\\b",
                        Severity.CRITICAL),
                // header.payload.signature; both JSON parts start with base64url("{\"") = "eyJ".
                RedactionPattern.of("JWT",
                        "\\beyJ[A-Za-z0-9_-]+\\.eyJ[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]*",
                        Severity.HIGH),
                // Only the token after "Bearer " is replaced, so the header name stays readable.
                RedactionPattern.of("BEARER_TOKEN",
                        "(?i)(?<=\\bbearer\\s{1,8})[A-Za-z0-9._~+/-]{16,}=*",
                        Severity.HIGH),
                // The value of an api_key / secret / token assignment (key kept), or a key
                // carrying a well-known provider prefix.
                RedactionPattern.of("API_KEY",
                        "(?i)(?<=\\b(?:api[_-]?key|secret[_-]?key|client[_-]?secret|access[_-]?token|auth[_-]?token)"
                                + "[\"']?\\s{0,4}[:=]\\s{0,4}[\"']?)[A-Za-z0-9_.+/=-]{12,}"
                                + "|\\b(?:sk-[A-Za-z0-9_-]{20,}|(?:sk|pk|rk)_(?:live|test)_[A-Za-z0-9]{16,}"
                                + "|gh[pousr]_[A-Za-z0-9]{36,}|xox[abprs]-[A-Za-z0-9-]{10,})",
                        Severity.HIGH),
                // 13-19 digits, optionally grouped by single spaces or dashes; Luhn prunes
                // order numbers and other digit runs.
                RedactionPattern.of("CREDIT_CARD",
                        "\\b(?:\\d[ -]?){12,18}\\d\\b",
                        Severity.HIGH,
                        RedactionPatterns::luhnValid),
                RedactionPattern.of("EMAIL",
                        "\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}\\b",
                        Severity.MEDIUM));
    }

    /** Luhn (mod 10) check over the digits of {@code candidate}, separators ignored. */
    static boolean luhnValid(String candidate) {
        int sum = 0;
        int digits = 0;
        boolean doubleIt = false;
        for (int i = candidate.length() - 1; i >= 0; i--) {
            char c = candidate.charAt(i);
            if (c < '0' || c > '9') {
                continue;
            }
            int d = c - '0';
            if (doubleIt) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            digits++;
            doubleIt = !doubleIt;
        }
        return digits >= 13 && sum % 10 == 0;
    }
}
