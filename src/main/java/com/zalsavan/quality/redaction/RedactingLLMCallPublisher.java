/*
 * Rewrites each LLM call log so that prompt text, response text, tool-call arguments, the error
 * message and provider extensions pass through the Redactor before the wrapped publisher sees the
 * log. publish builds two RedactionContexts from the call's EventContext: one for the prompt and
 * one shared by the response, error and extensions. Every other field of the log is copied as it
 * is. String fields are scrubbed one at a time, guarded by maybeContainsSensitive. Maps and lists
 * go whole through scrubValue.
 */
package com.zalsavan.quality.redaction;

import com.zalsavan.llm.observability.ErrorInfo;
import com.zalsavan.llm.observability.LLMCallLog;
import com.zalsavan.llm.observability.LLMCallPublisher;
import com.zalsavan.llm.observability.LLMPrompt;
import com.zalsavan.llm.observability.LLMResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Decorator that scrubs prompts, responses, and errors before
 * delegating to the actual {@link LLMCallPublisher} sink. The
 * underlying publisher never sees the unscrubbed text.
 *
 * <h3>What's scrubbed</h3>
 * <ul>
 *   <li>{@link LLMPrompt#systemPrompt()}</li>
 *   <li>{@link LLMPrompt#messages()} — each message Map is walked by
 *       {@link Redactor#scrubValue(Object, RedactionContext)}</li>
 *   <li>{@link LLMPrompt#parameters()} — model params, walked the same way</li>
 *   <li>{@link LLMResponse#content()} and {@link LLMResponse#reasoningContent()}</li>
 *   <li>{@link LLMResponse#toolCalls()} — arguments Map walked</li>
 *   <li>{@link LLMCallLog#error()} — message</li>
 *   <li>{@link LLMCallLog#providerExtensions()} — walked</li>
 * </ul>
 *
 * <h3>What's NOT scrubbed</h3>
 * <ul>
 *   <li>Numeric fields, latencies, IDs, dates</li>
 *   <li>{@link LLMCallLog#provider()} / model / endpoint</li>
 * </ul>
 */
public final class RedactingLLMCallPublisher implements LLMCallPublisher {

    private final LLMCallPublisher delegate;
    private final Redactor redactor;

    public RedactingLLMCallPublisher(LLMCallPublisher delegate, Redactor redactor) {
        this.delegate = Objects.requireNonNull(delegate, "delegate cannot be null");
        this.redactor = Objects.requireNonNull(redactor, "redactor cannot be null");
    }

    @Override
    public void publish(LLMCallLog call) {
        // A null log is forwarded unchanged, so the delegate decides what null means.
        if (call == null) {
            delegate.publish(null);
            return;
        }
        delegate.publish(scrub(call));
    }

    private LLMCallLog scrub(LLMCallLog call) {
        // Neither context carries a tenant override, so TenantPolicyRedactor falls back to the
        // EventContext's tenant id.
        RedactionContext promptCtx   = RedactionContext.llmPrompt(call.context());
        RedactionContext responseCtx = RedactionContext.llmResponse(call.context());

        LLMPrompt scrubbedPrompt      = scrubPrompt(call.prompt(), promptCtx);
        LLMResponse scrubbedResponse  = scrubResponse(call.response(), responseCtx);
        Optional<ErrorInfo> scrubbedError = call.error().map(e -> scrubError(e, responseCtx));
        Map<String, Object> scrubbedExtensions = scrubMap(call.providerExtensions(), responseCtx);

        // Optional fields are unwrapped to null when absent, because the builder takes plain
        // values.
        return LLMCallLog.builder()
                .callId(call.callId())
                .startedAt(call.startedAt())
                .completedAt(call.completedAt())
                .provider(call.provider())
                .model(call.model())
                .endpoint(call.endpoint())
                .context(call.context())
                .prompt(scrubbedPrompt)
                .tools(call.tools())
                .response(scrubbedResponse)
                .usage(call.usage())
                .cost(call.cost())
                .finishReason(call.finishReason())
                .streamMetrics(call.streamMetrics().orElse(null))
                .error(scrubbedError.orElse(null))
                .retryAttempt(call.retryAttempt())
                .providerExtensions(scrubbedExtensions)
                .build();
    }

    private LLMPrompt scrubPrompt(LLMPrompt prompt, RedactionContext ctx) {
        // An absent system prompt stays absent, and a present one is scrubbed through str.
        Optional<String> scrubbedSystem = prompt.systemPrompt()
                .map(s -> str(s, ctx))
                .filter(Objects::nonNull);

        List<Map<String, Object>> scrubbedMessages = scrubListOfMaps(prompt.messages(), ctx);
        Map<String, Object> scrubbedParameters = scrubMap(prompt.parameters(), ctx);

        return new LLMPrompt(
                scrubbedMessages,
                scrubbedSystem,
                scrubbedParameters,
                prompt.cacheInfo()
        );
    }

    private LLMResponse scrubResponse(LLMResponse response, RedactionContext ctx) {
        // Null content becomes "", so the rebuilt response never carries null content.
        String scrubbedContent = strOrEmpty(response.content(), ctx);
        Optional<String> scrubbedReasoning = response.reasoningContent()
                .map(s -> str(s, ctx))
                .filter(Objects::nonNull);
        List<LLMResponse.ToolCallRequest> scrubbedToolCalls = scrubToolCalls(response.toolCalls(), ctx);

        return new LLMResponse(scrubbedContent, scrubbedToolCalls, scrubbedReasoning);
    }

    private List<LLMResponse.ToolCallRequest> scrubToolCalls(List<LLMResponse.ToolCallRequest> calls,
                                                              RedactionContext ctx) {
        // A null or empty list yields an immutable empty list. Otherwise order is kept, and each
        // call keeps its name and callId with only its arguments rewritten.
        if (calls == null || calls.isEmpty()) return List.of();
        List<LLMResponse.ToolCallRequest> scrubbed = new ArrayList<>(calls.size());
        for (LLMResponse.ToolCallRequest c : calls) {
            // Arguments are walked recursively so non-string leaves are kept.
            scrubbed.add(new LLMResponse.ToolCallRequest(
                    c.name(),
                    scrubMap(c.arguments(), ctx),
                    c.callId()));
        }
        return scrubbed;
    }

    private ErrorInfo scrubError(ErrorInfo err, RedactionContext ctx) {
        // Only the message is scrubbed, under the response context. Class, HTTP status, provider
        // code and the retryable flag are copied.
        return new ErrorInfo(
                err.errorClass(),
                strOrEmpty(err.errorMessage(), ctx),
                err.httpStatus(),
                err.providerErrorCode(),
                err.retryable()
        );
    }

    private String str(String s, RedactionContext ctx) {
        if (s == null) return null;
        // With the interface default, only "" fails this check, so an empty string comes back as
        // the same instance without a scrub pass.
        if (!redactor.maybeContainsSensitive(s)) return s;
        return redactor.scrubString(s, ctx).text();
    }

    private String strOrEmpty(String s, RedactionContext ctx) {
        // Behaves like str except on null, which yields "" instead of null.
        if (s == null) return "";
        if (!redactor.maybeContainsSensitive(s)) return s;
        return redactor.scrubString(s, ctx).text();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> scrubMap(Map<String, Object> m, RedactionContext ctx) {
        // Null and empty maps become Map.of() without calling the redactor. Otherwise every nested
        // string leaf goes to scrubString directly, with no maybeContainsSensitive pre-check. The
        // cast relies on scrubValue returning a Map for a Map input, which the Redactor default
        // does with a LinkedHashMap.
        if (m == null || m.isEmpty()) return Map.of();
        return (Map<String, Object>) redactor.scrubValue(m, ctx);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> scrubListOfMaps(List<Map<String, Object>> list, RedactionContext ctx) {
        // Only null short-circuits here. An empty list still goes through scrubValue, which by
        // default returns a new empty ArrayList.
        if (list == null) return List.of();
        return (List<Map<String, Object>>) redactor.scrubValue(list, ctx);
    }
}
