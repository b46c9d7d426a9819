package com.zalsavan.agents;

import com.zalsavan.llm.LLMClient;
import com.zalsavan.roles.Role;

import java.util.List;

/**
 * A running agent as the quality components see it. Handed in by the caller.
 */
public interface Agent {

    String id();

    String name();

    /** The LLM client the agent talks to, or null when it has none. */
    LLMClient llm();

    List<Role> roles();

    /** Sends a message to the agent and returns its answer. */
    String chat(String message);
}
