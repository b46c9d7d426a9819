package com.zalsavan.quality.redaction;

import com.zalsavan.observability.events.EventContext;

import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default {@link RedactionAuditListener} implementation. Emits one
 * structured slf4j line per event and elevates critical findings to
 * WARN, regardless of the configured floor.
 *
 * <p>The line shape is stable and parser-friendly:
 * <pre>
 *   redaction.applied scope=LOG_ATTR severity=CRITICAL total=3 patterns=AWS_ACCESS_KEY:2,JWT:1 tenant=acme session=abc123
 * </pre>
 *
 * <p><strong>Threading:</strong> thread-safe.
 */
public final class LoggingRedactionAuditListener implements RedactionAuditListener {

    private static final Logger LOG = LoggerFactory.getLogger(LoggingRedactionAuditListener.class);

    /**
     * Minimum log level the listener will emit at. Emission at each level
     * is gated on the matching slf4j {@code isXxxEnabled()} check.
     */
    public enum Level { TRACE, DEBUG, INFO, WARN }

    private final Level floor;

    /**
     * @param floor minimum level to emit non-critical events at
     */
    public LoggingRedactionAuditListener(Level floor) {
        this.floor = Objects.requireNonNull(floor, "floor cannot be null");
    }

    /**
     * Convenience factory for INFO floor.
     */
    public static LoggingRedactionAuditListener atInfo() {
        return new LoggingRedactionAuditListener(Level.INFO);
    }

    /**
     * Convenience factory for DEBUG floor.
     */
    public static LoggingRedactionAuditListener atDebug() {
        return new LoggingRedactionAuditListener(Level.DEBUG);
    }

    @Override
    public void onRedaction(RedactionAuditEvent event) {
        // Critical events always log at WARN, even with a TRACE floor. Non-critical events use the
        // floor, so a WARN floor logs everything at WARN.
        Level effective = event.isCritical() ? Level.WARN : floor;
        // The level is checked before format so the line is never built when it would be
        // discarded.
        if (!isEnabled(effective)) {
            return;
        }
        String message = format(event);
        // Every Level constant has a case, so each enabled event is logged exactly once.
        switch (effective) {
            case TRACE -> LOG.trace(message);
            case DEBUG -> LOG.debug(message);
            case INFO -> LOG.info(message);
            case WARN -> LOG.warn(message);
        }
    }

    /**
     * Format the event into the log line shape this listener emits.
     * Pure function — no side effects — exposed for tests/integration.
     */
    String format(RedactionAuditEvent event) {
        // Pattern order in the line follows the iteration order of patternCounts(). For example,
        // AWS_ACCESS_KEY:2,JWT:1.
        String patterns = event.patternCounts().entrySet().stream()
                .map(e -> e.getKey() + ":" + e.getValue())
                .collect(Collectors.joining(","));
        // The event context is dereferenced without a null check, so every event must carry one.
        EventContext ec = event.eventContext();
        // 160 is only an initial capacity; longer lines still grow the builder.
        StringBuilder sb = new StringBuilder(160);
        sb.append("redaction.applied")
                .append(" scope=").append(event.scope())
                .append(" severity=").append(event.highestSeverity())
                .append(" total=").append(event.totalFindings())
                .append(" patterns=").append(patterns);
        // Null or blank identity fields are left out entirely. With only a session set, the line
        // ends "patterns=JWT:1 session=abc123".
        appendIfPresent(sb, "tenant", ec.tenantId());
        appendIfPresent(sb, "session", ec.sessionId());
        appendIfPresent(sb, "agent", ec.agentId());
        appendIfPresent(sb, "trace", ec.traceId());
        return sb.toString();
    }

    private static void appendIfPresent(StringBuilder sb, String key, String value) {
        if (value != null && !value.isBlank()) {
            sb.append(' ').append(key).append('=').append(value);
        }
    }

    private boolean isEnabled(Level level) {
        return switch (level) {
            case TRACE -> LOG.isTraceEnabled();
            case DEBUG -> LOG.isDebugEnabled();
            case INFO  -> LOG.isInfoEnabled();
            case WARN  -> LOG.isWarnEnabled();
        };
    }
}
