package com.zalsavan.quality.redaction;

import com.zalsavan.memory.MemoryStore;
import com.zalsavan.observability.events.EventContext;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Decorator that scrubs sensitive content from {@link MemoryStore} writes
 * before delegating. Read paths
 * ({@link MemoryStore#getHistory()}, {@link MemoryStore#getRecentHistory(int)})
 * are pass-through — the data scrubbed at write time is the stored
 * representation, so reading it returns scrubbed text.
 *
 * <h3>Coverage</h3>
 * <ul>
 *   <li>{@link MemoryStore#addMessage(String, String)} — primary scrub point</li>
 *   <li>{@link MemoryStore#addMessage(Map)} — Map-shaped variant, scrubs
 *       every string value in the Map</li>
 *   <li>{@link MemoryStore#search(String, int)} — query is scrubbed
 *       before retrieval</li>
 * </ul>
 */
public final class RedactingMemoryStore implements MemoryStore {

    private final MemoryStore delegate;
    private final Redactor redactor;

    /**
     * Side-channel context. The {@link MemoryStore} API doesn't carry
     * context, so the caller can supply one through a {@link Supplier}.
     * The two-argument constructor uses {@link EventContext#empty()}.
     */
    private final Supplier<EventContext> contextSupplier;

    /**
     * With this constructor, every scrub runs with EventContext.empty(), so a tenant-keyed
     * redactor falls back to its default.
     */
    public RedactingMemoryStore(MemoryStore delegate, Redactor redactor) {
        this(delegate, redactor, EventContext::empty);
    }

    public RedactingMemoryStore(MemoryStore delegate,
                                Redactor redactor,
                                Supplier<EventContext> contextSupplier) {
        this.delegate = Objects.requireNonNull(delegate, "delegate cannot be null");
        this.redactor = Objects.requireNonNull(redactor, "redactor cannot be null");
        this.contextSupplier = Objects.requireNonNull(contextSupplier, "contextSupplier cannot be null");
    }

    @Override
    public void init(String agentId) {
        delegate.init(agentId);
    }

    @Override
    public void addMessage(String role, String content) {
        // Null content, or content the pre-flight check does not flag, is forwarded unchanged.
        if (content == null || !redactor.maybeContainsSensitive(content)) {
            delegate.addMessage(role, content);
            return;
        }
        RedactionResult result = redactor.scrubString(content, contextFor(RedactionScope.MEMORY_WRITE));
        delegate.addMessage(role, result.text());
    }

    @Override
    public void addMessage(Map<String, Object> message) {
        // A null map is forwarded to the delegate unchanged.
        if (message == null) {
            delegate.addMessage(message);
            return;
        }
        // Map messages skip the pre-flight check, so every string value goes through scrubString.
        // The cast depends on scrubValue returning a Map for Map input.
        Object scrubbed = redactor.scrubValue(message, contextFor(RedactionScope.MEMORY_WRITE));
        @SuppressWarnings("unchecked")
        Map<String, Object> scrubbedMap = (Map<String, Object>) scrubbed;
        delegate.addMessage(scrubbedMap);
    }

    @Override
    public List<Map<String, Object>> getHistory() {
        // Reads are not scrubbed. Only entries written through this decorator come back scrubbed,
        // and entries written straight to the delegate come back as stored.
        return delegate.getHistory();
    }

    @Override
    public List<Map<String, Object>> getRecentHistory(int limit) {
        return delegate.getRecentHistory(limit);
    }

    @Override
    public void clear() {
        delegate.clear();
    }

    @Override
    public void prune(int maxTokens) {
        delegate.prune(maxTokens);
    }

    @Override
    public List<String> search(String query, int limit) {
        if (query == null || !redactor.maybeContainsSensitive(query)) {
            return delegate.search(query, limit);
        }
        // The query is scrubbed under the same MEMORY_WRITE scope as stored text, so both pass
        // through the same scope's rules.
        RedactionResult result = redactor.scrubString(query, contextFor(RedactionScope.MEMORY_WRITE));
        return delegate.search(result.text(), limit);
    }

    /**
     * The supplier is called on every scrub, and a null result is replaced with
     * EventContext.empty(). No tenant override is set, so tenant choice relies on the event
     * context alone.
     */
    private RedactionContext contextFor(RedactionScope scope) {
        EventContext ctx = contextSupplier.get();
        return new RedactionContext(
                ctx == null ? EventContext.empty() : ctx,
                scope,
                Optional.empty());
    }
}
