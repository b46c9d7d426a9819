package com.zalsavan.memory;

import java.util.List;
import java.util.Map;

/**
 * An agent's conversation memory. Handed in by the caller.
 */
public interface MemoryStore {

    void init(String agentId);

    void addMessage(String role, String content);

    void addMessage(Map<String, Object> message);

    List<Map<String, Object>> getHistory();

    List<Map<String, Object>> getRecentHistory(int limit);

    void clear();

    /** Drops the oldest messages until the history fits in {@code maxTokens}. */
    void prune(int maxTokens);

    List<String> search(String query, int limit);
}
