package com.zalsavan.llm.observability;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * What the model answered: text, the tool calls it asked for and any reasoning text.
 */
public record LLMResponse(String content,
                          List<ToolCallRequest> toolCalls,
                          Optional<String> reasoningContent) {

    /** A tool call the model asked for. */
    public record ToolCallRequest(String name, Map<String, Object> arguments, String callId) {
    }
}
