package com.zalsavan.quality.observability;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Scope;

import java.util.function.Supplier;

/**
 * OpenTelemetry GenAI Semantic Conventions implementation for LLM operations.
 *
 * <p>This class provides standardized instrumentation for large language model
 * API calls following the OpenTelemetry Generative AI Semantic Conventions.
 */
public class LlmInstrumentation {
    
    // GenAI Semantic Convention Attributes
    public static final AttributeKey<String> GEN_AI_SYSTEM = 
        AttributeKey.stringKey("gen_ai.system");
    public static final AttributeKey<String> GEN_AI_REQUEST_MODEL = 
        AttributeKey.stringKey("gen_ai.request.model");
    public static final AttributeKey<Long> GEN_AI_REQUEST_MAX_TOKENS = 
        AttributeKey.longKey("gen_ai.request.max_tokens");
    public static final AttributeKey<Double> GEN_AI_REQUEST_TEMPERATURE = 
        AttributeKey.doubleKey("gen_ai.request.temperature");
    public static final AttributeKey<Double> GEN_AI_REQUEST_TOP_P = 
        AttributeKey.doubleKey("gen_ai.request.top_p");
    public static final AttributeKey<Long> GEN_AI_USAGE_PROMPT_TOKENS = 
        AttributeKey.longKey("gen_ai.usage.prompt_tokens");
    public static final AttributeKey<Long> GEN_AI_USAGE_COMPLETION_TOKENS = 
        AttributeKey.longKey("gen_ai.usage.completion_tokens");
    public static final AttributeKey<Long> GEN_AI_USAGE_TOTAL_TOKENS = 
        AttributeKey.longKey("gen_ai.usage.total_tokens");
    public static final AttributeKey<String> GEN_AI_RESPONSE_FINISH_REASONS = 
        AttributeKey.stringKey("gen_ai.response.finish_reasons");
    public static final AttributeKey<String> GEN_AI_OPERATION_NAME = 
        AttributeKey.stringKey("gen_ai.operation.name");

    // ZALSAVAN-specific extensions
    public static final AttributeKey<String> ZALSAVAN_AGENT_ID = 
        AttributeKey.stringKey("zalsavan.agent.id");
    public static final AttributeKey<String> ZALSAVAN_AGENT_NAME = 
        AttributeKey.stringKey("zalsavan.agent.name");
    public static final AttributeKey<Long> ZALSAVAN_MESSAGE_LENGTH = 
        AttributeKey.longKey("zalsavan.message.length");
    public static final AttributeKey<Boolean> ZALSAVAN_TOOL_USE_ENABLED = 
        AttributeKey.booleanKey("zalsavan.tool_use.enabled");
    public static final AttributeKey<Long> ZALSAVAN_TOOL_CALLS_COUNT = 
        AttributeKey.longKey("zalsavan.tool_calls.count");

    private final Tracer tracer;

    public LlmInstrumentation(Tracer tracer) {
        this.tracer = tracer;
    }

    /**
     * Traces an LLM chat completion call.
     *
     * @param provider The LLM provider (e.g., "anthropic", "openai")
     * @param model The model name
     * @param operation The operation to trace
     * @return The result of the operation
     */
    public <T> T traceChat(String provider, String model, Supplier<T> operation) {
        // Null max tokens and temperature mean neither attribute is written to the span.
        return traceChat(provider, model, null, null, operation);
    }

    /**
     * Traces an LLM chat completion call with additional parameters.
     *
     * @param provider The LLM provider
     * @param model The model name
     * @param maxTokens Maximum tokens requested
     * @param temperature Temperature setting
     * @param operation The operation to trace
     * @return The result of the operation
     */
    public <T> T traceChat(String provider, String model, Integer maxTokens,
                           Double temperature, Supplier<T> operation) {
        // Span name is "<provider>.chat <model>", for example provider "p1" and model "m1" give
        // "p1.chat m1". A null provider or model shows up as the text "null", because
        // String.format prints null that way.
        String spanName = String.format("%s.chat %s", provider, model);
        
        Span span = tracer.spanBuilder(spanName)
            .setSpanKind(SpanKind.CLIENT)
            .setAttribute(GEN_AI_SYSTEM, provider)
            .setAttribute(GEN_AI_REQUEST_MODEL, model)
            .setAttribute(GEN_AI_OPERATION_NAME, "chat")
            .startSpan();

        // These attributes are set after the span has started, so a sampler deciding at span
        // creation does not see them. Each one is written only when the caller supplied it.
        if (maxTokens != null) {
            span.setAttribute(GEN_AI_REQUEST_MAX_TOKENS, (long) maxTokens);
        }
        if (temperature != null) {
            span.setAttribute(GEN_AI_REQUEST_TEMPERATURE, temperature);
        }

        // "stop" is written first, so a finish reason that the operation records through
        // recordResponse on Span.current() replaces it.
        span.setAttribute(GEN_AI_RESPONSE_FINISH_REASONS, "stop");
        // The span is current while the operation runs, so spans created inside it are its
        // children and the operation reaches it through Span.current().
        try (Scope scope = span.makeCurrent()) {
            return operation.get();
        } catch (Exception e) {
            span.setAttribute(GEN_AI_RESPONSE_FINISH_REASONS, "error");
            span.setStatus(StatusCode.ERROR);
            span.recordException(e);
            // Rethrowing the Exception compiles because Supplier.get declares no checked
            // exceptions, so only unchecked ones can arrive here.
            throw e;
        } finally {
            // Ends the span exactly once on both the success path and the failure path.
            span.end();
        }
    }

    /**
     * Traces a streaming LLM chat completion.
     *
     * @param provider The LLM provider
     * @param model The model name
     * @param operation The operation to trace
     * @return The result of the operation
     */
    public <T> T traceStreamChat(String provider, String model, Supplier<T> operation) {
        String spanName = String.format("%s.stream_chat %s", provider, model);
        
        Span span = tracer.spanBuilder(spanName)
            .setSpanKind(SpanKind.CLIENT)
            .setAttribute(GEN_AI_SYSTEM, provider)
            .setAttribute(GEN_AI_REQUEST_MODEL, model)
            .setAttribute(GEN_AI_OPERATION_NAME, "stream_chat")
            .startSpan();

        // The span ends when the supplier returns, not when the stream is consumed. Its duration
        // therefore covers only setting up the stream, and no finish reason is recorded.
        try (Scope scope = span.makeCurrent()) {
            T result = operation.get();
            // This event is added only after the supplier returns normally. A failed start records
            // the exception instead.
            span.addEvent("stream_started");
            return result;
        } catch (Exception e) {
            span.setStatus(StatusCode.ERROR);
            span.recordException(e);
            throw e;
        } finally {
            span.end();
        }
    }

    /**
     * Traces an LLM embedding call.
     *
     * @param provider The LLM provider
     * @param model The model name
     * @param inputCount Number of inputs
     * @param operation The operation to trace
     * @return The result of the operation
     */
    public <T> T traceEmbeddings(String provider, String model, int inputCount,
                                  Supplier<T> operation) {
        String spanName = String.format("%s.embeddings %s", provider, model);
        
        Span span = tracer.spanBuilder(spanName)
            .setSpanKind(SpanKind.CLIENT)
            .setAttribute(GEN_AI_SYSTEM, provider)
            .setAttribute(GEN_AI_REQUEST_MODEL, model)
            .setAttribute(GEN_AI_OPERATION_NAME, "embeddings")
            .setAttribute("gen_ai.request.embedding_inputs", inputCount)
            .startSpan();

        // Unlike traceChat, no finish reason is written on either path.
        try (Scope scope = span.makeCurrent()) {
            return operation.get();
        } catch (Exception e) {
            span.setStatus(StatusCode.ERROR);
            span.recordException(e);
            throw e;
        } finally {
            span.end();
        }
    }

    /**
     * Records token usage from an LLM response.
     *
     * @param span The current span
     * @param promptTokens Number of prompt tokens
     * @param completionTokens Number of completion tokens
     */
    public void recordTokenUsage(Span span, long promptTokens, long completionTokens) {
        span.setAttribute(GEN_AI_USAGE_PROMPT_TOKENS, promptTokens);
        span.setAttribute(GEN_AI_USAGE_COMPLETION_TOKENS, completionTokens);
        // Total is the plain sum, for example 120 prompt plus 30 completion gives 150. Long
        // addition wraps silently if the sum exceeds Long.MAX_VALUE.
        span.setAttribute(GEN_AI_USAGE_TOTAL_TOKENS, promptTokens + completionTokens);
    }

    /**
     * Records the response from an LLM call.
     *
     * @param span The current span
     * @param promptTokens Number of prompt tokens
     * @param completionTokens Number of completion tokens
     * @param finishReason Reason for completion (e.g., "stop", "length", "tool_use")
     */
    public void recordResponse(Span span, long promptTokens, long completionTokens,
                               String finishReason) {
        recordTokenUsage(span, promptTokens, completionTokens);
        // A null reason leaves any finish reason already on the span unchanged. Token counts are
        // still written.
        if (finishReason != null) {
            span.setAttribute(GEN_AI_RESPONSE_FINISH_REASONS, finishReason);
        }
    }

    /**
     * Records tool use in an agentic LLM call.
     *
     * @param span The current span
     * @param toolCallsCount Number of tool calls
     */
    public void recordToolUse(Span span, int toolCallsCount) {
        // The enabled flag is set to true even when toolCallsCount is 0.
        span.setAttribute(ZALSAVAN_TOOL_USE_ENABLED, true);
        span.setAttribute(ZALSAVAN_TOOL_CALLS_COUNT, toolCallsCount);
    }

    /**
     * Records a tool call event.
     *
     * @param span The current span
     * @param toolName Name of the tool called
     * @param success Whether the tool call succeeded
     */
    public void recordToolCallEvent(Span span, String toolName, boolean success) {
        Attributes attrs = Attributes.of(
            AttributeKey.stringKey("tool.name"), toolName,
            AttributeKey.booleanKey("tool.success"), success
        );
        // The event name carries the outcome as well as the tool.success attribute, so events can
        // be filtered on either.
        span.addEvent(success ? "tool_call_success" : "tool_call_failure", attrs);
    }

    /**
     * Creates a new LLM span builder for custom instrumentation.
     *
     * @param provider The LLM provider
     * @param model The model name
     * @return A new span builder
     */
    public LlmSpanBuilder spanBuilder(String provider, String model) {
        return new LlmSpanBuilder(tracer, provider, model);
    }

    /**
     * Builder for custom LLM spans.
     */
    public static class LlmSpanBuilder {
        private final Tracer tracer;
        private final String provider;
        private final String model;
        private String operation = "chat";
        private Integer maxTokens;
        private Double temperature;
        private Double topP;
        private String agentId;
        private String agentName;
        private Integer messageLength;
        private Boolean toolUseEnabled;

        LlmSpanBuilder(Tracer tracer, String provider, String model) {
            this.tracer = tracer;
            this.provider = provider;
            this.model = model;
        }

        public LlmSpanBuilder operation(String operation) {
            this.operation = operation;
            return this;
        }

        public LlmSpanBuilder maxTokens(int maxTokens) {
            this.maxTokens = maxTokens;
            return this;
        }

        public LlmSpanBuilder temperature(double temperature) {
            this.temperature = temperature;
            return this;
        }

        public LlmSpanBuilder topP(double topP) {
            this.topP = topP;
            return this;
        }

        public LlmSpanBuilder agent(String agentId, String agentName) {
            this.agentId = agentId;
            this.agentName = agentName;
            return this;
        }

        public LlmSpanBuilder messageLength(int length) {
            this.messageLength = length;
            return this;
        }

        public LlmSpanBuilder toolUseEnabled(boolean enabled) {
            this.toolUseEnabled = enabled;
            return this;
        }

        /**
         * Each call starts a new span. The caller owns it and must end it.
         */
        public Span start() {
            // For example provider "p1", operation "embeddings" and model "m1" give the name
            // "p1.embeddings m1".
            String spanName = String.format("%s.%s %s", provider, operation, model);
            
            // Unlike traceChat, optional attributes here are set on the builder before startSpan,
            // so they exist from the moment the span is created.
            SpanBuilder builder = tracer.spanBuilder(spanName)
                .setSpanKind(SpanKind.CLIENT)
                .setAttribute(GEN_AI_SYSTEM, provider)
                .setAttribute(GEN_AI_REQUEST_MODEL, model)
                .setAttribute(GEN_AI_OPERATION_NAME, operation);

            if (maxTokens != null) {
                builder.setAttribute(GEN_AI_REQUEST_MAX_TOKENS, (long) maxTokens);
            }
            if (temperature != null) {
                builder.setAttribute(GEN_AI_REQUEST_TEMPERATURE, temperature);
            }
            if (topP != null) {
                builder.setAttribute(GEN_AI_REQUEST_TOP_P, topP);
            }
            if (agentId != null) {
                builder.setAttribute(ZALSAVAN_AGENT_ID, agentId);
            }
            if (agentName != null) {
                builder.setAttribute(ZALSAVAN_AGENT_NAME, agentName);
            }
            if (messageLength != null) {
                builder.setAttribute(ZALSAVAN_MESSAGE_LENGTH, (long) messageLength);
            }
            if (toolUseEnabled != null) {
                builder.setAttribute(ZALSAVAN_TOOL_USE_ENABLED, toolUseEnabled);
            }

            return builder.startSpan();
        }
    }
}
