package com.zalsavan.quality.redaction;

import com.zalsavan.events.ToolCallEndEvent;
import com.zalsavan.events.ToolCallStartEvent;
import com.zalsavan.llm.observability.ErrorInfo;
import com.zalsavan.llm.observability.LLMCallLog;
import com.zalsavan.llm.observability.LLMCallPublisher;
import com.zalsavan.llm.observability.LLMPrompt;
import com.zalsavan.llm.observability.LLMResponse;
import com.zalsavan.memory.MemoryStore;
import com.zalsavan.observability.events.AgentEventPublisher;
import com.zalsavan.observability.events.CollectingEventPublisher;
import com.zalsavan.observability.events.EventContext;
import com.zalsavan.observability.events.EventLevel;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RedactingSinksTest {

    private static final String KEY = "AKIAIOSFODNN7EXAMPLE";
    private static final String KEY_OUT = "[REDACTED:AWS_ACCESS_KEY]";
    private static final Instant T = Instant.parse("2025-01-01T00:00:00Z");

    @Test
    void eventPublisherForwardsScrubbedCopiesKeepingIds() {
        CollectingEventPublisher sink = new CollectingEventPublisher();
        AgentEventPublisher pub = new RedactingAgentEventPublisher(sink, PatternRedactor.withDefaults());

        pub.publish(new ToolCallStartEvent("e1", T, "c1", "s3", Map.of("key", KEY, "n", 3)));
        pub.publish(new ToolCallEndEvent("e2", T, "c1", "s3", "listed by " + KEY, false,
                "denied for bob@example.com", 12), EventLevel.INFO, EventContext.empty());

        assertEquals(new ToolCallStartEvent("e1", T, "c1", "s3", Map.of("key", KEY_OUT, "n", 3)), sink.events.get(0));
        assertEquals(new ToolCallEndEvent("e2", T, "c1", "s3", "listed by " + KEY_OUT, false,
                "denied for [REDACTED:EMAIL]", 12), sink.events.get(1));
    }

    @Test
    void llmCallPublisherScrubsPromptResponseAndErrorOnly() {
        List<LLMCallLog> seen = new ArrayList<>();
        LLMCallPublisher pub = new RedactingLLMCallPublisher(seen::add, PatternRedactor.withDefaults());
        LLMPrompt prompt = new LLMPrompt(List.of(Map.of("role", "user", "content", "mail bob@example.com")),
                Optional.of("use " + KEY), Map.of("temperature", 0.0), Map.of());
        LLMResponse response = new LLMResponse("key is " + KEY,
                List.of(new LLMResponse.ToolCallRequest("pay", Map.of("card", "4111111111111111"), "t1")),
                Optional.empty());
        pub.publish(LLMCallLog.builder().callId("call-1").provider("acme-llm").model("m-1")
                .context(new EventContext("acme", null, null, null)).prompt(prompt).response(response)
                .error(new ErrorInfo("Boom", "quota for bob@example.com", 429, "rate", true)).build());

        LLMCallLog out = seen.get(0);
        assertEquals(List.of("call-1", "acme-llm", "m-1"), List.of(out.callId(), out.provider(), out.model()));
        assertEquals(Optional.of("use " + KEY_OUT), out.prompt().systemPrompt());
        assertEquals("mail [REDACTED:EMAIL]", out.prompt().messages().get(0).get("content"));
        assertEquals(0.0, out.prompt().parameters().get("temperature"));
        assertEquals("key is " + KEY_OUT, out.response().content());
        assertEquals(new LLMResponse.ToolCallRequest("pay", Map.of("card", "[REDACTED:CREDIT_CARD]"), "t1"),
                out.response().toolCalls().get(0));
        assertEquals(new ErrorInfo("Boom", "quota for [REDACTED:EMAIL]", 429, "rate", true), out.error().get());

        // A failed call with no context and no response still reaches the sink, scrubbed.
        pub.publish(LLMCallLog.builder().callId("call-2").provider("acme-llm").model("m-1").prompt(prompt)
                .error(new ErrorInfo("IOException", "reset while serving alice@example.com", 503, null, true)).build());
        assertEquals("reset while serving [REDACTED:EMAIL]", seen.get(1).error().get().errorMessage());
    }

    @Test
    void memoryStoreScrubsWritesAndQueriesButNotReads() {
        ListMemory inner = new ListMemory();
        MemoryStore store = new RedactingMemoryStore(inner, PatternRedactor.withDefaults());

        store.addMessage("user", "my key " + KEY);
        store.addMessage(Map.of("role", "tool", "content", "bob@example.com", "tokens", 7));
        store.search("who owns " + KEY, 5);
        inner.history.add(Map.of("role", "system", "content", "raw " + KEY));

        assertEquals(List.of(
                Map.of("role", "user", "content", "my key " + KEY_OUT),
                Map.of("role", "tool", "content", "[REDACTED:EMAIL]", "tokens", 7),
                Map.of("role", "system", "content", "raw " + KEY)), store.getHistory());
        assertEquals(List.of("who owns " + KEY_OUT), inner.queries);
    }

    /** The caller's memory: a plain list, recording search queries. */
    private static final class ListMemory implements MemoryStore {
        final List<Map<String, Object>> history = new ArrayList<>();
        final List<String> queries = new ArrayList<>();

        public void init(String agentId) { }
        public void addMessage(String role, String content) { history.add(Map.of("role", role, "content", content)); }
        public void addMessage(Map<String, Object> message) { history.add(message); }
        public List<Map<String, Object>> getHistory() { return history; }
        public List<Map<String, Object>> getRecentHistory(int limit) { return history.subList(Math.max(0, history.size() - limit), history.size()); }
        public void clear() { history.clear(); }
        public void prune(int maxTokens) { }
        public List<String> search(String query, int limit) { queries.add(query); return List.of(); }
    }
}
