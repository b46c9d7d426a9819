package com.zalsavan.quality.redaction;

/**
 * SPI for receiving redaction audit events. This interface stays minimal
 * so callers can plug in whatever sink they need.
 *
 * <p>Implementations should be non-blocking and should handle their own
 * exceptions, since they are invoked while redaction is in progress.
 */
@FunctionalInterface
public interface RedactionAuditListener {

    /**
     * Called for a redaction that produced at least one finding.
     */
    void onRedaction(RedactionAuditEvent event);

    /** Default no-op listener. */
    static RedactionAuditListener noop() {
        // This discards every event. It suits callers that need a listener but keep no audit
        // trail.
        return event -> { /* nothing */ };
    }
}
