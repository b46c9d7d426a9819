package com.zalsavan.llm.observability;

/**
 * Sink for LLM call logs. Handed in by the caller.
 */
public interface LLMCallPublisher {

    void publish(LLMCallLog call);
}
