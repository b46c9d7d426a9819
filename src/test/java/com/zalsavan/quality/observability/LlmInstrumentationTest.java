/*
 * Checks LlmInstrumentation, which wraps model calls in CLIENT spans named "<system>.chat <model>"
 * with gen_ai attributes. traceChat returns the supplier's value and sets the finish reason "stop"
 * on success. On failure it sets "error", ERROR status and an exception event, then rethrows the
 * same exception. The chat span is current while the supplier runs, so Span.current() reaches it
 * and traceEmbeddings nests under it. spanBuilder and recordResponse let a caller run a span by
 * hand, with total tokens derived from prompt plus completion.
 */
package com.zalsavan.quality.observability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.data.EventData;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LlmInstrumentationTest {

    private final InMemorySpanExporter exporter = InMemorySpanExporter.create();
    /**
     * The provider is kept as a field so close() can shut it down after each test.
     */
    private final SdkTracerProvider provider = SdkTracerProvider.builder()
            .addSpanProcessor(SimpleSpanProcessor.create(exporter)).build();
    /**
     * Spans from this tracer flow through the provider's processor into the exporter.
     */
    private final LlmInstrumentation llm = new LlmInstrumentation(provider.get("test"));

    @AfterEach
    void close() {
        provider.close();
    }

    /**
     * Fails unless exactly one span has finished, then returns it.
     */
    private SpanData onlySpan() {
        List<SpanData> spans = exporter.getFinishedSpanItems();
        assertEquals(1, spans.size());
        return spans.get(0);
    }

    @Test
    void tracedChatEndsOneClientSpanWithGenAiAttributes() {
        // This overload also takes max tokens 256 and temperature 0.2, which the shorter overload
        // leaves out.
        assertEquals("hi", llm.traceChat("openai", "gpt-4o", 256, 0.2, () -> "hi"));

        SpanData span = onlySpan();
        assertEquals("openai.chat gpt-4o", span.getName());
        assertEquals(SpanKind.CLIENT, span.getKind());
        assertEquals("openai", span.getAttributes().get(LlmInstrumentation.GEN_AI_SYSTEM));
        assertEquals("gpt-4o", span.getAttributes().get(LlmInstrumentation.GEN_AI_REQUEST_MODEL));
        assertEquals("chat", span.getAttributes().get(LlmInstrumentation.GEN_AI_OPERATION_NAME));
        // Max tokens is stored as a long attribute, hence 256L.
        assertEquals(256L, span.getAttributes().get(LlmInstrumentation.GEN_AI_REQUEST_MAX_TOKENS));
        assertEquals(0.2, span.getAttributes().get(LlmInstrumentation.GEN_AI_REQUEST_TEMPERATURE));
        // Success sets "stop" even though no response was recorded.
        assertEquals("stop", span.getAttributes().get(LlmInstrumentation.GEN_AI_RESPONSE_FINISH_REASONS));
    }

    @Test
    void failedChatRecordsErrorAndExceptionAndRethrows() {
        IllegalStateException boom = new IllegalStateException("rate limited");
        assertSame(boom, assertThrows(IllegalStateException.class,
                () -> llm.traceChat("anthropic", "claude", () -> { throw boom; })));

        SpanData span = onlySpan();
        assertEquals("error", span.getAttributes().get(LlmInstrumentation.GEN_AI_RESPONSE_FINISH_REASONS));
        assertEquals(StatusCode.ERROR, span.getStatus().getStatusCode());
        EventData event = span.getEvents().get(0);
        assertEquals("exception", event.getName());
        // The event's exception.type holds the fully qualified class name.
        assertEquals(IllegalStateException.class.getName(),
                event.getAttributes().get(AttributeKey.stringKey("exception.type")));
    }

    @Test
    void operationReachesTheChatSpanAndNestsItsOwnSpansUnderIt() {
        llm.traceChat("anthropic", "claude", () -> {
            // Span.current() inside the supplier is the chat span, so the prompt tokens land on
            // it.
            llm.recordResponse(Span.current(), 120, 30, null);
            llm.traceEmbeddings("anthropic", "embed", 1, () -> "vector");
            return "done";
        });

        List<SpanData> spans = exporter.getFinishedSpanItems();
        // The embeddings span ends inside the supplier, before the chat span, so it sits at index
        // 0 and the chat span at index 1.
        assertEquals(2, spans.size());
        SpanData chat = spans.get(1);
        assertEquals("anthropic.chat claude", chat.getName());
        assertEquals(120L, chat.getAttributes().get(LlmInstrumentation.GEN_AI_USAGE_PROMPT_TOKENS));
        // The embeddings span's parent is the chat span.
        assertEquals(chat.getSpanId(), spans.get(0).getParentSpanId());
    }

    @Test
    void tokenUsageLandsAsAttributes() {
        // The span from start() is ended by the caller, and only then does it reach the exporter.
        Span span = llm.spanBuilder("anthropic", "claude").agent("a1", "planner").start();
        llm.recordResponse(span, 120, 30, "length");
        span.end();

        SpanData data = onlySpan();
        assertEquals("anthropic.chat claude", data.getName());
        assertEquals("a1", data.getAttributes().get(LlmInstrumentation.ZALSAVAN_AGENT_ID));
        assertEquals(120L, data.getAttributes().get(LlmInstrumentation.GEN_AI_USAGE_PROMPT_TOKENS));
        assertEquals(30L, data.getAttributes().get(LlmInstrumentation.GEN_AI_USAGE_COMPLETION_TOKENS));
        // The total is derived: 120 prompt + 30 completion = 150.
        assertEquals(150L, data.getAttributes().get(LlmInstrumentation.GEN_AI_USAGE_TOTAL_TOKENS));
        // An explicit finish reason such as "length" is stored as given.
        assertEquals("length", data.getAttributes().get(LlmInstrumentation.GEN_AI_RESPONSE_FINISH_REASONS));
    }
}
