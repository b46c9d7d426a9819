package com.zalsavan.llm.observability;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * What was sent to the model: chat messages, the system prompt, model parameters and the
 * provider's prompt-cache information.
 */
public record LLMPrompt(List<Map<String, Object>> messages,
                        Optional<String> systemPrompt,
                        Map<String, Object> parameters,
                        Map<String, Object> cacheInfo) {
}
