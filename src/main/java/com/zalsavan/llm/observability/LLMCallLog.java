/*
 * Builds an immutable record of one LLM call, assembled through the nested Builder, whose setters
 * each store one field and return the same builder for chaining. Setters may be called in any
 * order and repeated; the last value wins. Only build() changes values on the way in: a null
 * context, prompt or response becomes an empty one, and stream metrics and error are wrapped in
 * Optionals. isFailure reads only that error Optional, so a log from the builder counts as failed
 * exactly when a non-null ErrorInfo was set.
 */
package com.zalsavan.llm.observability;

import com.zalsavan.observability.events.EventContext;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The record of one LLM call: who made it, what was sent and answered, usage, cost and any error.
 * Built with {@link #builder()}.
 */
public record LLMCallLog(String callId,
                         Instant startedAt,
                         Instant completedAt,
                         String provider,
                         String model,
                         String endpoint,
                         EventContext context,
                         LLMPrompt prompt,
                         List<Map<String, Object>> tools,
                         LLMResponse response,
                         Map<String, Object> usage,
                         BigDecimal cost,
                         String finishReason,
                         Optional<Map<String, Object>> streamMetrics,
                         Optional<ErrorInfo> error,
                         int retryAttempt,
                         Map<String, Object> providerExtensions) {

    /** True when the call failed, i.e. an error is present. */
    public boolean isFailure() {
        // For a log made by build(), error is never null, so this never throws; an error() left
        // unset reads as success.
        return error.isPresent();
    }

    /**
     * Each call gives a new builder with every field unset: references are null and retryAttempt
     * is 0.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder of {@link LLMCallLog}; a null stream-metrics or error value means absent, and a null
     * context, prompt or response becomes the empty one.
     */
    public static final class Builder {
        private String callId;
        private Instant startedAt;
        private Instant completedAt;
        private String provider;
        private String model;
        private String endpoint;
        private EventContext context;
        private LLMPrompt prompt;
        private List<Map<String, Object>> tools;
        private LLMResponse response;
        private Map<String, Object> usage;
        private BigDecimal cost;
        private String finishReason;
        /**
         * Held as a plain map here; build() turns a null value into an empty Optional rather than
         * storing null.
         */
        private Map<String, Object> streamMetrics;
        private ErrorInfo error;
        /**
         * A primitive, so an unset attempt count reaches the log as 0, not null.
         */
        private int retryAttempt;
        private Map<String, Object> providerExtensions;

        /**
         * Private, so builder() is the only way to get a Builder.
         */
        private Builder() {
        }

        public Builder callId(String callId) {
            this.callId = callId;
            return this;
        }

        public Builder startedAt(Instant startedAt) {
            this.startedAt = startedAt;
            return this;
        }

        public Builder completedAt(Instant completedAt) {
            this.completedAt = completedAt;
            return this;
        }

        public Builder provider(String provider) {
            this.provider = provider;
            return this;
        }

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        public Builder endpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public Builder context(EventContext context) {
            this.context = context;
            return this;
        }

        public Builder prompt(LLMPrompt prompt) {
            this.prompt = prompt;
            return this;
        }

        /**
         * Stored as given; unlike prompt and response, a null tools list stays null in the built
         * log.
         */
        public Builder tools(List<Map<String, Object>> tools) {
            this.tools = tools;
            return this;
        }

        public Builder response(LLMResponse response) {
            this.response = response;
            return this;
        }

        public Builder usage(Map<String, Object> usage) {
            this.usage = usage;
            return this;
        }

        public Builder cost(BigDecimal cost) {
            this.cost = cost;
            return this;
        }

        public Builder finishReason(String finishReason) {
            this.finishReason = finishReason;
            return this;
        }

        public Builder streamMetrics(Map<String, Object> streamMetrics) {
            this.streamMetrics = streamMetrics;
            return this;
        }

        /**
         * Passing null drops an earlier error, because build() maps null to an empty Optional and
         * the log then reads as success.
         */
        public Builder error(ErrorInfo error) {
            this.error = error;
            return this;
        }

        public Builder retryAttempt(int retryAttempt) {
            this.retryAttempt = retryAttempt;
            return this;
        }

        public Builder providerExtensions(Map<String, Object> providerExtensions) {
            this.providerExtensions = providerExtensions;
            return this;
        }

        /**
         * Example: a builder given only callId and model yields a log with an empty EventContext,
         * a prompt with no messages, no system prompt and empty parameter and cache maps, a
         * response with content "" and no tool calls, empty streamMetrics and error, and null
         * tools, usage, cost, finishReason and providerExtensions.
         */
        public LLMCallLog build() {
            return new LLMCallLog(callId, startedAt, completedAt, provider, model, endpoint,
                    context == null ? EventContext.empty() : context,
                    prompt == null ? new LLMPrompt(List.of(), Optional.empty(), Map.of(), Map.of()) : prompt,
                    tools, response == null ? new LLMResponse("", List.of(), Optional.empty()) : response,
                    usage, cost, finishReason,
                    Optional.ofNullable(streamMetrics), Optional.ofNullable(error), retryAttempt,
                    providerExtensions);
        }
    }
}
