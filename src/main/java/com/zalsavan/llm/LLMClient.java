package com.zalsavan.llm;

import java.util.Optional;

/**
 * A client of an LLM provider. Handed in by the caller.
 */
public interface LLMClient {

    /**
     * Sends one prompt and returns the model's answer.
     *
     * @param prompt       the user prompt
     * @param systemPrompt an optional system prompt
     * @param temperature  an optional sampling temperature
     * @param maxTokens    an optional cap on the answer's tokens
     */
    ChatResponse chat(String prompt, Optional<String> systemPrompt, Optional<Double> temperature,
                      Optional<Integer> maxTokens);
}
