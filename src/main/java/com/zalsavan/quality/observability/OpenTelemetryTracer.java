package com.zalsavan.quality.observability;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.api.trace.TraceState;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;

import java.util.Map;
import java.util.function.Supplier;

/**
 * OpenTelemetry tracer implementation for distributed tracing.
 *
 * This wraps the OpenTelemetry SDK to provide distributed tracing compatible
 * with existing APM tools like Grafana Tempo and Jaeger.
 *
 * <h3>Usage</h3>
 * <pre>
 * // Create tracer from OpenTelemetry
 * Tracer tracer = GlobalOpenTelemetry.getTracer("zalsavan");
 * OpenTelemetryTracer otelTracer = new OpenTelemetryTracer(tracer);
 *
 * // Start a span
 * try (var span = otelTracer.startSpan("agent.act")) {
 *     span.setAttribute("agent.type", "ZALSAVANAgent");
 *     // ... work ...
 * }
 *
 * // Or use with TraceContext
 * TraceContext ctx = TraceContext.newTrace("llm.complete");
 * var otelSpan = otelTracer.toOTelSpan(ctx);
 * </pre>
 *
 * @see io.opentelemetry.api.trace.Tracer
 */
public class OpenTelemetryTracer {

    private final Tracer tracer;

    /**
     * Create an OpenTelemetryTracer wrapping the given tracer.
     *
     * @param tracer OpenTelemetry tracer instance
     */
    public OpenTelemetryTracer(Tracer tracer) {
        this.tracer = tracer;
    }

    /**
     * Start a new internal span with the given operation name.
     *
     * @param operationName operation name
     * @return span scope that should be closed when done
     */
    public SpanScope startSpan(String operationName) {
        return startSpan(operationName, SpanKind.INTERNAL);
    }

    /**
     * Start a new span with the given operation name and kind.
     *
     * @param operationName operation name
     * @param kind span kind
     * @return span scope that should be closed when done
     */
    public SpanScope startSpan(String operationName, SpanKind kind) {
        // With no setParent call the builder takes the span current on the calling thread as
        // parent, or starts a new trace if there is none. The returned scope makes the new span
        // current until it is closed.
        Span span = tracer.spanBuilder(operationName)
            .setSpanKind(kind)
            .startSpan();
        return new SpanScope(span);
    }

    /**
     * Start a child span from a TraceContext.
     *
     * Use this when you have a TraceContext from upstream (e.g., from an LLM call).
     *
     * @param parent parent trace context
     * @param operationName operation name for the child span
     * @return span scope that should be closed when done
     */
    public SpanScope startChildSpan(TraceContext parent, String operationName) {
        // The parent is the context's own span ID, not its parent ID, and the child shares its
        // padded trace ID. The parent is always marked sampled.
        SpanContext parentContext = createSpanContext(parent);
        // Span.wrap gives a non-recording span that only carries the IDs. Layering it on the
        // current context keeps any other entries the context holds.
        Context parentOtelContext = Context.current().with(Span.wrap(parentContext));

        Span span = tracer.spanBuilder(operationName)
            .setParent(parentOtelContext)
            .startSpan();
        return new SpanScope(span);
    }

    /**
     * Convert a ZALSAVAN TraceContext to an OpenTelemetry Span.
     *
     * Note: This creates a new span in OpenTelemetry with the same attributes,
     * but OpenTelemetry manages its own trace/span IDs.
     *
     * @param ctx ZALSAVAN trace context
     * @return OpenTelemetry span
     */
    public Span toOTelSpan(TraceContext ctx) {
        // OpenTelemetry assigns the new span its own span ID. The trace ID and parent span ID are
        // carried over only when a parent exists. Otherwise the span is started against the
        // current context and may join that trace instead of ctx's.
        SpanBuilder builder = tracer.spanBuilder(ctx.getOperationName());

        if (ctx.getParentSpanId() != null) {
            // Create parent context from our context
            SpanContext parentContext = SpanContext.create(
                padTraceId(ctx.getTraceId()),
                padSpanId(ctx.getParentSpanId()),
                TraceFlags.getSampled(),
                TraceState.getDefault()
            );
            builder.setParent(Context.current().with(Span.wrap(parentContext)));
        }

        Span span = builder.startSpan();

        // Copy all attributes; unknown types are written as their string form
        for (Map.Entry<String, Object> entry : ctx.getAttributes().entrySet()) {
            // Only exact Long, Double and Boolean keep their types, so an Integer 5 or a Float
            // falls through and is written as the string "5". Null values are skipped.
            Object value = entry.getValue();
            if (value instanceof String) {
                span.setAttribute(entry.getKey(), (String) value);
            } else if (value instanceof Long) {
                span.setAttribute(entry.getKey(), (Long) value);
            } else if (value instanceof Double) {
                span.setAttribute(entry.getKey(), (Double) value);
            } else if (value instanceof Boolean) {
                span.setAttribute(entry.getKey(), (Boolean) value);
            } else if (value != null) {
                span.setAttribute(entry.getKey(), value.toString());
            }
        }

        // Set status based on context
        if (ctx.getStatus() == TraceContext.SpanStatus.ERROR) {
            // Any status other than ERROR or OK leaves the span status unset.
            span.setStatus(StatusCode.ERROR, ctx.getStatusMessage());
        } else if (ctx.getStatus() == TraceContext.SpanStatus.OK) {
            span.setStatus(StatusCode.OK);
        }

        // The span is returned started but not current. The caller owns it and must end it.
        return span;
    }

    /**
     * Get the current span from OpenTelemetry context and create a TraceContext.
     *
     * This is useful when you need to propagate an existing span context to ZALSAVAN.
     *
     * @param operationName operation name for the returned context
     * @return TraceContext linked to the current OpenTelemetry span
     */
    public TraceContext fromCurrentContext(String operationName) {
        Span currentSpan = Span.current();
        SpanContext spanContext = currentSpan.getSpanContext();

        // With no active span the context is invalid, so a fresh trace is started rather than
        // linking to an invalid parent.
        if (!spanContext.isValid()) {
            return TraceContext.newTrace(operationName);
        }

        // The current trace and span IDs are handed over as the upstream IDs.
        return TraceContext.fromUpstream(
            spanContext.getTraceId(),
            spanContext.getSpanId(),
            operationName
        );
    }

    /**
     * Execute a function within a traced context.
     *
     * @param operationName operation name for the span
     * @param supplier computation to trace
     * @param <T> return type
     * @return computation result
     */
    public <T> T trace(String operationName, Supplier<T> supplier) {
        // Status is set inside the resource block, so it lands before close ends the span. Changes
        // made after a span ends are ignored.
        try (SpanScope scope = startSpan(operationName)) {
            try {
                T result = supplier.get();
                scope.setSuccess();
                return result;
            } catch (Exception e) {
                // Only Exception is caught. An Error propagates with the span still ended but its
                // status left unset. The plain rethrow compiles because a Supplier can only throw
                // unchecked exceptions.
                scope.setError(e);
                throw e;
            }
        }
    }

    /**
     * Execute a runnable within a traced context.
     *
     * @param operationName operation name for the span
     * @param runnable computation to trace
     */
    public void trace(String operationName, Runnable runnable) {
        // Same contract as the Supplier form.
        try (SpanScope scope = startSpan(operationName)) {
            try {
                runnable.run();
                scope.setSuccess();
            } catch (Exception e) {
                scope.setError(e);
                throw e;
            }
        }
    }

    /**
     * Create an OpenTelemetry SpanContext from a ZALSAVAN TraceContext.
     */
    private SpanContext createSpanContext(TraceContext ctx) {
        // The sampled flag and the default trace state are fixed, and nothing from the
        // TraceContext maps onto them.
        return SpanContext.create(
            padTraceId(ctx.getTraceId()),
            padSpanId(ctx.getSpanId()),
            TraceFlags.getSampled(),
            TraceState.getDefault()
        );
    }

    /**
     * Left-pad or truncate a trace ID to OpenTelemetry format (32 hex chars).
     */
    private String padTraceId(String traceId) {
        if (traceId == null) {
            return "00000000000000000000000000000000";
        }
        // Longer IDs keep their first 32 characters. Shorter ones are left-padded, so "abc"
        // becomes 29 zeros followed by "abc".
        if (traceId.length() >= 32) {
            return traceId.substring(0, 32);
        }
        // Pad with zeros
        return String.format("%32s", traceId).replace(' ', '0');
    }

    /**
     * Left-pad or truncate a span ID to OpenTelemetry format (16 hex chars).
     */
    private String padSpanId(String spanId) {
        if (spanId == null) {
            return "0000000000000000";
        }
        // Same rule at 16 characters: "1234567890abcdefXY" keeps "1234567890abcdef", and "ff"
        // becomes 14 zeros then "ff".
        if (spanId.length() >= 16) {
            return spanId.substring(0, 16);
        }
        // Pad with zeros
        return String.format("%16s", spanId).replace(' ', '0');
    }

    /**
     * Wrapper for Span with AutoCloseable support.
     */
    public static class SpanScope implements AutoCloseable {
        private final Span span;
        private final Scope scope;

        SpanScope(Span span) {
            this.span = span;
            // Making the span current here means every SpanScope must be closed on the thread that
            // created it, in reverse order of creation. Otherwise that thread's current context is
            // left pointing at the wrong span.
            this.scope = span.makeCurrent();
        }

        /**
         * Get the underlying OpenTelemetry span.
         */
        public Span getSpan() {
            return span;
        }

        /**
         * Set an attribute on the span.
         */
        public SpanScope setAttribute(String key, String value) {
            span.setAttribute(key, value);
            return this;
        }

        public SpanScope setAttribute(String key, long value) {
            span.setAttribute(key, value);
            return this;
        }

        public SpanScope setAttribute(String key, double value) {
            span.setAttribute(key, value);
            return this;
        }

        public SpanScope setAttribute(String key, boolean value) {
            span.setAttribute(key, value);
            return this;
        }

        /**
         * Set attributes from a map.
         */
        public SpanScope setAttributes(Map<String, ?> attributes) {
            // Attributes are collected and applied in a single call. Types follow the same rules
            // as toOTelSpan, and null values are skipped.
            AttributesBuilder builder = Attributes.builder();
            for (Map.Entry<String, ?> entry : attributes.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof String) {
                    builder.put(entry.getKey(), (String) value);
                } else if (value instanceof Long) {
                    builder.put(entry.getKey(), (Long) value);
                } else if (value instanceof Double) {
                    builder.put(entry.getKey(), (Double) value);
                } else if (value instanceof Boolean) {
                    builder.put(entry.getKey(), (Boolean) value);
                } else if (value != null) {
                    builder.put(entry.getKey(), value.toString());
                }
            }
            span.setAllAttributes(builder.build());
            return this;
        }

        /**
         * Add an event to the span.
         */
        public SpanScope addEvent(String name) {
            span.addEvent(name);
            return this;
        }

        /**
         * Add an event with attributes.
         */
        public SpanScope addEvent(String name, Map<String, ?> attributes) {
            AttributesBuilder builder = Attributes.builder();
            // Unlike setAttributes, only String keeps its type here. Numbers and booleans are
            // written in their string form.
            for (Map.Entry<String, ?> entry : attributes.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof String) {
                    builder.put(entry.getKey(), (String) value);
                } else if (value != null) {
                    builder.put(entry.getKey(), value.toString());
                }
            }
            span.addEvent(name, builder.build());
            return this;
        }

        /**
         * Mark the span as successful.
         */
        public SpanScope setSuccess() {
            span.setStatus(StatusCode.OK);
            return this;
        }

        /**
         * Mark the span as failed.
         */
        public SpanScope setError(String message) {
            span.setStatus(StatusCode.ERROR, message);
            return this;
        }

        /**
         * Mark the span as failed with an exception.
         */
        public SpanScope setError(Throwable exception) {
            // The status description is the exception message, which may be null. The exception is
            // also recorded on the span as an event.
            span.setStatus(StatusCode.ERROR, exception.getMessage());
            span.recordException(exception);
            return this;
        }

        @Override
        public void close() {
            // The scope is closed before the span ends, so the previous context is restored first.
            scope.close();
            span.end();
        }
    }
}
