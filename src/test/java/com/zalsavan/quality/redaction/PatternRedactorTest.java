package com.zalsavan.quality.redaction;

import com.zalsavan.observability.events.EventContext;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class PatternRedactorTest {

    private static final RedactionContext CTX = RedactionContext.logAttr(EventContext.empty());

    @Test
    void defaultsReplaceEmailAndAwsKeyWithFindingsIntoTheInput() {
        String input = "mail bob@example.com key AKIAIOSFODNN7EXAMPLE now";
        RedactionResult r = PatternRedactor.withDefaults().scrubString(input, CTX);

        assertEquals("mail [REDACTED:EMAIL] key [REDACTED:AWS_ACCESS_KEY] now", r.text());
        assertEquals(List.of(
                new RedactionFinding("EMAIL", 5, 20, "[REDACTED:EMAIL]", Severity.MEDIUM),
                new RedactionFinding("AWS_ACCESS_KEY", 25, 45, "[REDACTED:AWS_ACCESS_KEY]", Severity.CRITICAL)),
                r.findings());
        assertEquals("bob@example.com", input.substring(5, 20));
    }

    @Test
    void cardNumbersMustPassLuhn() {
        Redactor redactor = PatternRedactor.withDefaults();
        assertEquals("card [REDACTED:CREDIT_CARD] ok",
                redactor.scrubString("card 4111-1111-1111-1111 ok", CTX).text());
        RedactionResult bad = redactor.scrubString("order 4111 1111 1111 1112 ok", CTX);
        assertEquals("order 4111 1111 1111 1112 ok", bad.text());
        assertFalse(bad.hadFindings());
    }

    @Test
    void defaultsCatchCredentialShapes() {
        String jwt = "eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiIxMjM0NTY3ODkwIn0.dozjgNryP4J3jVmNHl0w5N_XgL0n3I9PlFUP0THsR8U";
        String input = "token " + jwt + "\n"
                + "Authorization: Bearer abcdef0123456789ABCDEF\n"
                + "api_key=\"q1w2e3r4t5y6u7i8o9\" gh ghp_" + "a".repeat(36) + "\n"
                + "-----BEGIN RSA PRIVATE KEY-----\nMIIEow\nIBAAKC\n-----END RSA PRIVATE KEY-----\nend";
        assertEquals("token [REDACTED:JWT]\n"
                        + "Authorization: Bearer [REDACTED:BEARER_TOKEN]\n"
                        + "api_key=\"[REDACTED:API_KEY]\" gh [REDACTED:API_KEY]\n"
                        + "[REDACTED:PRIVATE_KEY]\nend",
                PatternRedactor.withDefaults().scrubString(input, CTX).text());
    }

    @Test
    void overlapKeepsEarliestThenLongestThenMostSevere() {
        PatternRedactor r = new PatternRedactor(List.of(
                RedactionPattern.of("SHORT", "abc", Severity.CRITICAL),
                RedactionPattern.of("LONG", "abcdef", Severity.LOW),
                RedactionPattern.of("LATER", "defgh", Severity.CRITICAL),
                RedactionPattern.of("LOW_TIE", "xyz", Severity.LOW),
                RedactionPattern.of("HIGH_TIE", "xyz", Severity.HIGH)));
        RedactionResult res = r.scrubString("abcdefgh xyz", CTX);
        assertEquals("[REDACTED:LONG]gh [REDACTED:HIGH_TIE]", res.text());
        assertEquals(List.of("LONG", "HIGH_TIE"),
                res.findings().stream().map(RedactionFinding::patternName).toList());
    }

    @Test
    void patternThatCanMatchEmptyRedactsOnlyRealMatches() {
        PatternRedactor r = new PatternRedactor(List.of(RedactionPattern.of("DIGITS", "\\d*", Severity.LOW)));
        RedactionResult res = assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> r.scrubString("id 42 ok", CTX));
        assertEquals("id [REDACTED:DIGITS] ok", res.text());
    }
}
