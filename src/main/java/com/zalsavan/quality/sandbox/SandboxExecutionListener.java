package com.zalsavan.quality.sandbox;

/**
 * Audit hook called each time a sandbox execution completes (or times out). Does NOT depend on
 * the accountability ledger — callers can wire a no-op listener or forward the event elsewhere.
 */
@FunctionalInterface
public interface SandboxExecutionListener {

    /**
     * Called with the audit event for one completed (or timed-out) execution.
     *
     * @param event the completed execution record
     */
    void onExecution(SandboxExecutionEvent event);

    /** No-op listener — default when no explicit audit hook is wired. */
    static SandboxExecutionListener noop() {
        // Stateless lambda that discards every event, so nothing is audited unless a real listener
        // is supplied.
        return event -> { /* intentionally empty */ };
    }
}
