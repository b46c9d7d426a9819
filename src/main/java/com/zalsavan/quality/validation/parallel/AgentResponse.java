package com.zalsavan.quality.validation.parallel;

import java.time.Duration;

/**
 * The answer of one participant (an agent or an LLM client) in a parallel validation: either a
 * successful response with its estimated confidence, or the error that made the call fail.
 */
public class AgentResponse {

    private final String agentId;
    private final String modelName;
    private final String response;
    private final double confidence;
    private final Duration executionTime;
    private final String error;
    private final boolean successful;

    private AgentResponse(String agentId, String modelName, String response, double confidence,
                          Duration executionTime, String error, boolean successful) {
        this.agentId = agentId;
        this.modelName = modelName;
        this.response = response;
        this.confidence = confidence;
        this.executionTime = executionTime;
        this.error = error;
        this.successful = successful;
    }

    /**
     * A participant that answered.
     */
    public static AgentResponse success(String agentId, String modelName, String response,
                                        double confidence, Duration executionTime) {
        return new AgentResponse(agentId, modelName, response, confidence, executionTime, null, true);
    }

    /**
     * A participant whose call failed; it has no response and a confidence of 0.
     */
    public static AgentResponse failure(String agentId, String modelName, String error,
                                        Duration executionTime) {
        // The flag, not the error text, marks the failure: an exception without a message gives
        // a null error.
        return new AgentResponse(agentId, modelName, null, 0.0, executionTime, error, false);
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getAgentId() {
        return agentId;
    }

    public String getModelName() {
        return modelName;
    }

    public String getResponse() {
        return response;
    }

    public double getConfidence() {
        return confidence;
    }

    public Duration getExecutionTime() {
        return executionTime;
    }

    /** The error text of a failed call, or null for a successful one. */
    public String getError() {
        return error;
    }
}
