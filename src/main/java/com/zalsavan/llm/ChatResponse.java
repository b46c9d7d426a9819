package com.zalsavan.llm;

/**
 * The answer of an {@link LLMClient} to one chat call.
 */
public class ChatResponse {

    private final String content;

    public ChatResponse(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
