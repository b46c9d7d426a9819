package com.zalsavan.quality.redaction;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Redactor} decorator that fans findings from every redaction call
 * out to a {@link RedactionAuditListener}. Use when downstream observers
 * (metrics, alerting, retention compliance) need a hook on each redaction.
 *
 * <p><strong>Listener failure isolation:</strong> if the listener throws,
 * the exception is logged and swallowed — redaction succeeds even if
 * metrics fail.
 *
 * <p><strong>Threading:</strong> thread-safe.
 */
public final class AuditingRedactor implements Redactor {

    private static final Logger LOG = LoggerFactory.getLogger(AuditingRedactor.class);

    private final Redactor delegate;
    private final RedactionAuditListener listener;

    /**
     * @param delegate actual scrubber (e.g. {@link PatternRedactor})
     * @param listener caller-supplied audit sink
     */
    public AuditingRedactor(Redactor delegate, RedactionAuditListener listener) {
        this.delegate = Objects.requireNonNull(delegate, "delegate cannot be null");
        this.listener = Objects.requireNonNull(listener, "listener cannot be null");
    }

    @Override
    public RedactionResult scrubString(String input, RedactionContext ctx) {
        RedactionResult result = delegate.scrubString(input, ctx);
        // Only scrubs that found something reach the listener; clean input produces no audit
        // event.
        if (result.hadFindings()) {
            fire(RedactionAuditEvent.from(result.findings(), ctx));
        }
        // The delegate's result is returned as-is, whether the listener succeeds or throws.
        return result;
    }

    @Override
    public boolean maybeContainsSensitive(String input) {
        // The pre-filter is passed straight through and is never audited.
        return delegate.maybeContainsSensitive(input);
    }

    private void fire(RedactionAuditEvent event) {
        try {
            listener.onRedaction(event);
        } catch (RuntimeException ex) {
            LOG.warn("Redaction audit listener threw — event dropped (scope={}, severity={}, total={})",
                    event.scope(), event.highestSeverity(), event.totalFindings(), ex);
        }
    }
}
