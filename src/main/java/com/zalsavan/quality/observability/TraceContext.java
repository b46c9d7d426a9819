package com.zalsavan.quality.observability;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * A lightweight trace span of the framework's own: trace and span ids in the W3C hex form
 * (32 / 16 characters), the parent span id, an operation name, attributes and an outcome.
 * <p>
 * Each context started on a thread ({@link #newTrace}, {@link #fromUpstream},
 * {@link #createChildSpan}) becomes that thread's {@link #current()} context. It carries no
 * timing and reports to no backend; {@link OpenTelemetryTracer} turns it into OpenTelemetry spans
 * and {@link AgentLogger} puts its ids into the MDC.
 */
public final class TraceContext {

    /** Outcome of a span. */
    public enum SpanStatus {
        /** Not finished yet, or finished without an outcome. */
        UNSET,
        /** Finished successfully. */
        OK,
        /** Finished with an error. */
        ERROR
    }

    private static final ThreadLocal<TraceContext> CURRENT = new ThreadLocal<>();

    private final String traceId;
    private final String spanId;
    private final String parentSpanId;
    private final String operationName;
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private volatile SpanStatus status = SpanStatus.UNSET;
    private volatile String statusMessage;

    private TraceContext(String traceId, String spanId, String parentSpanId, String operationName) {
        this.traceId = traceId;
        this.spanId = spanId;
        this.parentSpanId = parentSpanId;
        this.operationName = operationName;
    }

    /**
     * Start a new trace: fresh trace id, a root span without parent.
     *
     * @param operationName operation name of the root span
     * @return the new context, now current on this thread
     */
    public static TraceContext newTrace(String operationName) {
        return start(new TraceContext(randomHex(2), randomHex(1), null, operationName));
    }

    /**
     * Continue a trace started elsewhere: the new span joins {@code traceId} as a child of the
     * upstream span {@code spanId}.
     *
     * @param traceId upstream trace id
     * @param spanId upstream span id, the parent of the new span
     * @param operationName operation name of the new span
     * @return the new context, now current on this thread
     */
    public static TraceContext fromUpstream(String traceId, String spanId, String operationName) {
        return start(new TraceContext(Objects.requireNonNull(traceId, "traceId"), randomHex(1),
            spanId, operationName));
    }

    /**
     * The context most recently started on the calling thread.
     *
     * @return the current context, or null if none was started on this thread
     */
    public static TraceContext current() {
        return CURRENT.get();
    }

    /**
     * Start a child span of this one in the same trace.
     *
     * @param operationName operation name of the child
     * @return the child context, now current on this thread
     */
    public TraceContext createChildSpan(String operationName) {
        return start(new TraceContext(traceId, randomHex(1), spanId, operationName));
    }

    /** Mark the span as successful. */
    public void setSuccess() {
        this.status = SpanStatus.OK;
        this.statusMessage = null;
    }

    /**
     * Mark the span as failed; the status message is the exception's message, or its class
     * name when it has none.
     *
     * @param error the failure
     */
    public void setError(Throwable error) {
        this.status = SpanStatus.ERROR;
        this.statusMessage = error.getMessage() != null ? error.getMessage() : error.getClass().getName();
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    /** The parent span id, or null for a root span. */
    public String getParentSpanId() {
        return parentSpanId;
    }

    public String getOperationName() {
        return operationName;
    }

    /** The span's attributes; the map is live, so callers add attributes to it directly. */
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public SpanStatus getStatus() {
        return status;
    }

    /** The error message after {@link #setError}, otherwise null. */
    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * The ids as MDC entries: {@code traceId}, {@code spanId} and, for a child span,
     * {@code parentSpanId}.
     *
     * @return a new map of the ids
     */
    public Map<String, String> toLogContext() {
        Map<String, String> context = new LinkedHashMap<>();
        context.put("traceId", traceId);
        context.put("spanId", spanId);
        if (parentSpanId != null) {
            context.put("parentSpanId", parentSpanId);
        }
        return context;
    }

    private static TraceContext start(TraceContext context) {
        CURRENT.set(context);
        return context;
    }

    /** {@code longs} random 64-bit values as 16 lower-case hex characters each. */
    private static String randomHex(int longs) {
        StringBuilder sb = new StringBuilder(16 * longs);
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int i = 0; i < longs; i++) {
            long value;
            do {
                value = random.nextLong();
            } while (value == 0); // all-zero ids are invalid in W3C trace context
            sb.append(String.format("%016x", value));
        }
        return sb.toString();
    }
}
