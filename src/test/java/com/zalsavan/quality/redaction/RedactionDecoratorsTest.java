package com.zalsavan.quality.redaction;

import com.zalsavan.LogCapture;
import com.zalsavan.observability.events.EventContext;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RedactionDecoratorsTest {

    private static final EventContext ACME = new EventContext("acme", "s1", null, null);

    @Test
    void compositeChainsRedactorsAndCollectsFindings() {
        Redactor ticket = new PatternRedactor(List.of(RedactionPattern.of("TICKET", "TCK-\\d+", Severity.LOW)));
        RedactionResult r = CompositeRedactor.of(PatternRedactor.withDefaults(), ticket)
                .scrubString("bob@example.com opened TCK-42", RedactionContext.logAttr(ACME));
        assertEquals("[REDACTED:EMAIL] opened [REDACTED:TICKET]", r.text());
        assertEquals(List.of("EMAIL", "TICKET"), r.findings().stream().map(RedactionFinding::patternName).toList());
    }

    @Test
    void auditingRedactorLogsOneLinePerScrubWithFindings() {
        Redactor audited = new AuditingRedactor(PatternRedactor.withDefaults(), LoggingRedactionAuditListener.atInfo());
        RedactionContext ctx = RedactionContext.logAttr(ACME);
        String log = LogCapture.capture(() -> {
            audited.scrubString("a@example.com and b@example.org", ctx);
            audited.scrubString("nothing to hide", ctx);
        });
        List<String> lines = log.lines().filter(l -> l.contains("redaction.applied")).toList();
        assertEquals(1, lines.size(), log);
        assertTrue(lines.get(0).endsWith(
                "redaction.applied scope=LOG_ATTR severity=MEDIUM total=2 patterns=EMAIL:2 tenant=acme session=s1"),
                lines.get(0));
    }

    @Test
    void throwingListenerDoesNotBreakRedaction() {
        Redactor audited = new AuditingRedactor(PatternRedactor.withDefaults(), e -> {
            throw new IllegalStateException("sink down");
        });
        String[] text = new String[1];
        String log = LogCapture.capture(() -> text[0] = audited
                .scrubString("key AKIAIOSFODNN7EXAMPLE", RedactionContext.logAttr(ACME)).text());
        assertEquals("key [REDACTED:AWS_ACCESS_KEY]", text[0]);
        assertTrue(log.contains("Redaction audit listener threw"), log);
    }

    @Test
    void tenantPolicyPicksOverrideThenContextTenantThenDefault() {
        Redactor acme = new PatternRedactor(List.of(RedactionPattern.of("ACME", "secret", Severity.HIGH)));
        Redactor beta = new PatternRedactor(List.of(RedactionPattern.of("BETA", "secret", Severity.HIGH)));
        TenantPolicyRedactor r = TenantPolicyRedactor.builder()
                .tenant("acme", acme).tenant("beta", beta)
                .defaultRedactor(PatternRedactor.withDefaults()).build();

        assertEquals("[REDACTED:ACME]", r.scrubString("secret", RedactionContext.logAttr(ACME)).text());
        assertEquals("[REDACTED:BETA]", r.scrubString("secret",
                new RedactionContext(ACME, RedactionScope.LOG_ATTR, Optional.of("beta"))).text());
        RedactionContext other = RedactionContext.logAttr(new EventContext("zeta", null, null, null));
        assertEquals("secret [REDACTED:EMAIL]", r.scrubString("secret x@example.com", other).text());
    }
}
