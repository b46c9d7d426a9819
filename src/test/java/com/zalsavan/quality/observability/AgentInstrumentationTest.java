/*
 * Checks AgentInstrumentation, which wraps agent chats, tool calls, actions and LLM calls in spans
 * and records counters, histograms and gauges for them. The tracer and meter sit on in-memory
 * OpenTelemetry SDK parts, so the tests can read spans and metrics right after each call. The
 * wrapped supplier's result comes back unchanged, and its exception is rethrown as the same object
 * after the error span and metrics are recorded. The last test checks that OpenTelemetryTracer
 * links its own TraceContext objects and OpenTelemetry spans in both directions.
 */
package com.zalsavan.quality.observability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalsavan.agents.Agent;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.roles.Role;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.metrics.data.MetricData;
import io.opentelemetry.sdk.testing.exporter.InMemoryMetricReader;
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AgentInstrumentationTest {

    /**
     * A minimal agent whose llm() is null and whose chat echoes its input, so no model is needed;
     * only id and name feed span attributes.
     */
    record TestAgent(String id, String name) implements Agent {
        public LLMClient llm() { return null; }
        public List<Role> roles() { return List.of(); }
        public String chat(String message) { return "echo " + message; }
    }

    /**
     * Holds finished spans in the order they ended.
     */
    private final InMemorySpanExporter spans = InMemorySpanExporter.create();
    private final InMemoryMetricReader reader = InMemoryMetricReader.create();
    /**
     * SimpleSpanProcessor exports each span as it ends, so assertions need no flush first.
     */
    private final OpenTelemetryTracer tracer = new OpenTelemetryTracer(SdkTracerProvider.builder()
        .addSpanProcessor(SimpleSpanProcessor.create(spans)).build().get("test"));
    /**
     * The metric reader collects only when asked, through collectAllMetrics.
     */
    private final AgentInstrumentation instrumentation = new AgentInstrumentation(tracer,
        new OpenTelemetryMetrics(SdkMeterProvider.builder().registerMetricReader(reader).build().get("test")));
    private final Agent agent = new TestAgent("a-1", "Bot");

    /**
     * Fails unless exactly one span has finished, then returns that span.
     */
    private SpanData onlySpan() {
        assertEquals(1, spans.getFinishedSpanItems().size());
        return spans.getFinishedSpanItems().get(0);
    }

    /**
     * Picks a metric by name; orElseThrow fails the test when the metric was never recorded.
     */
    private MetricData metric(Collection<MetricData> all, String name) {
        return all.stream().filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void chatSpanCarriesAgentAttributesAndDuration() {
        // 150 characters is long enough to test both the length attribute and the truncated
        // preview.
        String message = "x".repeat(150);
        assertEquals("echo " + message, instrumentation.traceChat(agent, message, () -> agent.chat(message)));

        SpanData span = onlySpan();
        assertEquals("agent.chat", span.getName());
        assertEquals(StatusCode.OK, span.getStatus().getStatusCode());
        assertEquals("a-1", span.getAttributes().get(AttributeKey.stringKey("agent.id")));
        assertEquals("Bot", span.getAttributes().get(AttributeKey.stringKey("agent.name")));
        assertEquals(150L, span.getAttributes().get(AttributeKey.longKey("message.length")));
        // The preview keeps the first 100 characters and appends "...", giving 103 characters.
        assertEquals("x".repeat(100) + "...", span.getAttributes().get(AttributeKey.stringKey("message.preview")));
        // One histogram point with count 1 means a single duration was recorded for the single
        // chat.
        assertEquals(1, metric(reader.collectAllMetrics(), "zalsavan.agent.chat.duration")
            .getHistogramData().getPoints().iterator().next().getCount());
    }

    @Test
    void failingChatRecordsErrorAndRethrowsSameException() {
        IllegalStateException boom = new IllegalStateException("boom");
        // assertSame shows the supplier's own exception is rethrown, not wrapped.
        assertSame(boom, assertThrows(IllegalStateException.class,
            () -> instrumentation.traceChat(agent, "hi", () -> { throw boom; })));

        SpanData span = onlySpan();
        assertEquals(StatusCode.ERROR, span.getStatus().getStatusCode());
        assertEquals("exception", span.getEvents().get(0).getName());
        var point = metric(reader.collectAllMetrics(), "zalsavan.agent.chat.errors")
            .getLongSumData().getPoints().iterator().next();
        assertEquals(1, point.getValue());
        // The error counter is tagged with the exception's simple class name.
        assertEquals("IllegalStateException", point.getAttributes().get(AttributeKey.stringKey("error.type")));
    }

    @Test
    void toolActionAndLlmCallsRecordTheirOutcome() {
        // Four spans finish in this order: the successful tool call, the failed tool call, the
        // failed action and the failed LLM call; the indexes below rely on it.
        assertEquals("ok", instrumentation.traceToolCall(agent, "search", Map.of("q", "x"), () -> "ok"));
        // An exception with a null message, so the tool error path is checked without any message
        // text.
        RuntimeException noMessage = new RuntimeException();
        assertSame(noMessage, assertThrows(RuntimeException.class,
            () -> instrumentation.traceToolCall(agent, "search", Map.of(), () -> { throw noMessage; })));
        assertThrows(IllegalArgumentException.class, () -> instrumentation.traceAction(agent, "plan",
            Map.of(), () -> { throw new IllegalArgumentException("bad"); }));
        assertThrows(IllegalStateException.class, () -> instrumentation.traceLlmCall(agent, "anthropic",
            "m-1", () -> { throw new IllegalStateException("down"); }));
        // Records token counts without a span; the 500 prompt tokens are asserted among the
        // collected metrics.
        instrumentation.recordLlmTokens("anthropic", "m-1", 500, 200, 1200.0);

        List<SpanData> finished = spans.getFinishedSpanItems();
        // A successful tool call adds a "tool.completed" event as its first event.
        assertEquals("tool.completed", finished.get(0).getEvents().get(0).getName());
        // On the failed tool call the second event carries the fully qualified class name under
        // "error", unlike the simple name used on the chat error counter.
        assertEquals("java.lang.RuntimeException", finished.get(1).getEvents().get(1).getAttributes()
            .get(AttributeKey.stringKey("error")));
        assertEquals("agent.action", finished.get(2).getName());
        assertEquals(StatusCode.ERROR, finished.get(2).getStatus().getStatusCode());
        // The LLM span is of CLIENT kind, and a failure sets its finish reason to "error".
        SpanData llm = finished.get(3);
        assertEquals(SpanKind.CLIENT, llm.getKind());
        assertEquals("error", llm.getAttributes().get(AttributeKey.stringKey("gen_ai.response.finish_reasons")));

        Collection<MetricData> metrics = reader.collectAllMetrics();
        // A single point, since only one tool call failed.
        assertEquals(1, metric(metrics, "zalsavan.agent.tool.errors").getLongSumData().getPoints().size());
        assertEquals(1, metric(metrics, "zalsavan.agent.actions.failed").getLongSumData().getPoints()
            .iterator().next().getValue());
        assertEquals(500, metric(metrics, "zalsavan.llm.tokens.prompt").getLongSumData().getPoints()
            .iterator().next().getValue());
    }

    @Test
    void registeringOneIdTwiceCountsOneActiveAgent() {
        // The active gauge counts distinct ids: registering "a-1" again under another name keeps
        // it at 1, and a new id raises it to 2.
        instrumentation.registerAgent(agent);
        instrumentation.registerAgent(new TestAgent("a-1", "Bot again"));
        assertEquals(1, metric(reader.collectAllMetrics(), "zalsavan.agent.active")
            .getLongGaugeData().getPoints().iterator().next().getValue());
        instrumentation.registerAgent(new TestAgent("a-2", "Other"));
        assertEquals(2, metric(reader.collectAllMetrics(), "zalsavan.agent.active")
            .getLongGaugeData().getPoints().iterator().next().getValue());
    }

    @Test
    void tracerLinksTraceContextsAndOpenTelemetrySpans() {
        // A root context created outside OpenTelemetry, whose ids the child span must take over.
        TraceContext root = TraceContext.newTrace("op");
        try (OpenTelemetryTracer.SpanScope child = tracer.startChildSpan(root, "child")) {
            // The child span reuses the root's trace id.
            assertEquals(root.getTraceId(), child.getSpan().getSpanContext().getTraceId());

            // While the child scope is open the child is Span.current(), so the new context takes
            // its trace id and uses its span id as the parent.
            TraceContext linked = tracer.fromCurrentContext("inner");
            Span current = Span.current();
            assertEquals(current.getSpanContext().getTraceId(), linked.getTraceId());
            assertEquals(current.getSpanContext().getSpanId(), linked.getParentSpanId());
        }
        // Closing the scope ends the child, whose parent is the root's span id; fromCurrentContext
        // left no finished span, so this is the only one.
        assertEquals(root.getSpanId(), onlySpan().getParentSpanId());
    }
}
