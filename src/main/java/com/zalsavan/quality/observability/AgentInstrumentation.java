package com.zalsavan.quality.observability;

import com.zalsavan.agents.Agent;
import com.zalsavan.quality.internal.StringUtils;

import io.opentelemetry.api.trace.SpanKind;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Agent instrumentation hooks for automatic telemetry collection.
 * <p>
 * This component provides hooks into the agent lifecycle for:
 * <ul>
 *   <li>Agent chat operations</li>
 *   <li>Action execution</li>
 *   <li>Tool calls</li>
 *   <li>LLM calls with token tracking</li>
 * </ul>
 */
public class AgentInstrumentation {

  private final OpenTelemetryTracer tracer;
  private final OpenTelemetryMetrics metrics;

  // Track active agents
  private final Map<String, AgentContext> registeredAgents = new ConcurrentHashMap<>();

  /**
   * Per-agent entry keyed by agent id. registeredAt is the wall-clock time of the first
   * registration for that id.
   */
  private static class AgentContext {
    final Agent agent;
    final long registeredAt;

    AgentContext(Agent agent) {
      this.agent = agent;
      this.registeredAt = System.currentTimeMillis();
    }
  }

  /**
   * Create an instrumentation instance using a ZalsaVanTelemetry facade.
   *
   * @param telemetry the telemetry facade
   */
  public AgentInstrumentation(ZalsaVanTelemetry telemetry) {
    this.tracer = new OpenTelemetryTracer(telemetry.getTracer());
    this.metrics = new OpenTelemetryMetrics(telemetry.getMeter());
  }

  /**
   * Create an instrumentation instance using component wrappers.
   *
   * @param tracer the tracer
   * @param metrics the metrics
   */
  public AgentInstrumentation(OpenTelemetryTracer tracer, OpenTelemetryMetrics metrics) {
    this.tracer = tracer;
    this.metrics = metrics;
  }

  /**
   * Register an agent for tracking.
   *
   * @param agent the agent to register
   */
  public void registerAgent(Agent agent) {
    // Only the first registration of an id creates an entry and updates the gauge, so registering
    // the same id again does nothing. The new entry is not yet in the map while this function
    // runs, hence size() + 1: with two agents registered, a third sets the gauge to 3.
    registeredAgents.computeIfAbsent(agent.id(), id -> {
      metrics.setActiveAgents(registeredAgents.size() + 1);
      return new AgentContext(agent);
    });
  }

  /**
   * Unregister an agent.
   *
   * @param agent the agent to unregister
   */
  public void unregisterAgent(Agent agent) {
    // The gauge is updated only when an entry was actually removed, so unregistering an unknown
    // agent leaves it unchanged.
    if (registeredAgents.remove(agent.id()) != null) {
      metrics.setActiveAgents(registeredAgents.size());
    }
  }

  /**
   * Instrument a chat operation.
   * <p>
   * Wraps the chat execution with OpenTelemetry tracing and metrics.
   *
   * @param agent the agent executing the chat
   * @param message the chat message
   * @param chatOperation the actual chat operation
   * @param <T> the return type
   * @return the result from the chat operation
   */
  public <T> T traceChat(Agent agent, String message, Supplier<T> chatOperation) {
    // The wall-clock start is taken before the span opens, so recorded durations include span
    // setup.
    long startTime = System.currentTimeMillis();

    // Try-with-resources closes the span on both return and rethrow, after the inner block has
    // marked the outcome.
    try (OpenTelemetryTracer.SpanScope scope = tracer.startSpan(
        "agent.chat",
        SpanKind.INTERNAL)) {

      // Add context attributes
      scope.setAttribute("agent.id", agent.id())
          .setAttribute("agent.name", agent.name())
          .setAttribute("message.length", message.length())
          .setAttribute("message.preview", truncate(message, 100));

      try {
        // Supplier cannot throw checked exceptions, so the catch below sees only runtime
        // exceptions. An Error skips it, and the span then closes without setError or an error
        // metric.
        T result = chatOperation.get();

        scope.setSuccess();

        // Record metrics
        long duration = System.currentTimeMillis() - startTime;
        // Duration is recorded only on success, and a failed chat only increments the error
        // counter. Map.of rejects null values, so agent.name() must not be null here.
        metrics.recordWithAttributes("zalsavan.agent.chat.duration", duration,
            Map.of("agent.name", agent.name()));

        return result;

      } catch (Exception e) {
        scope.setError(e);
        metrics.incrementWithAttributes("zalsavan.agent.chat.errors",
            Map.of("agent.name", agent.name(), "error.type", e.getClass().getSimpleName()));
        // Rethrows the original exception unchanged. This compiles without a throws clause because
        // the try body can throw only unchecked exceptions.
        throw e;
      }
    }
  }

  /**
   * Instrument an action execution.
   *
   * @param agent the agent executing the action
   * @param actionName the name of the action
   * @param parameters the action parameters
   * @param actionOperation the action operation
   * @param <T> the return type
   * @return the result from the action
   */
  public <T> T traceAction(Agent agent, String actionName,
      Map<String, Object> parameters, Supplier<T> actionOperation) {
    long startTime = System.currentTimeMillis();

    try (OpenTelemetryTracer.SpanScope scope = tracer.startSpan(
        "agent.action",
        SpanKind.INTERNAL)) {

      // Add context
      scope
          .setAttribute("agent.id", agent.id())
          .setAttribute("agent.name", agent.name())
          .setAttribute("action.name", actionName)
          .setAttribute("action.parameters.count", parameters.size());

      try {
        T result = actionOperation.get();

        scope.setSuccess();

        // Record metrics
        long duration = System.currentTimeMillis() - startTime;
        // Unlike chat and tool calls, actions record a duration on both success and failure.
        metrics.recordActionSuccess(actionName, duration);

        return result;

      } catch (Exception e) {
        scope.setError(e);
        long duration = System.currentTimeMillis() - startTime;
        metrics.recordActionFailure(actionName, duration, e.getClass().getSimpleName());
        throw e;
      }
    }
  }

  /**
   * Instrument a tool call.
   *
   * @param agent the agent calling the tool
   * @param toolName the name of the tool
   * @param arguments the tool arguments
   * @param toolOperation the tool operation
   * @param <T> the return type
   * @return the result from the tool
   */
  public <T> T traceToolCall(Agent agent, String toolName,
      Map<String, Object> arguments, Supplier<T> toolOperation) {
    long startTime = System.currentTimeMillis();

    try (OpenTelemetryTracer.SpanScope scope = tracer.startSpan(
        "agent.tool_call",
        SpanKind.INTERNAL)) {

      // Add context
      scope.setAttribute("agent.id", agent.id())
          .setAttribute("tool.name", toolName)
          .setAttribute("tool.arguments.count", arguments.size());

      try {
        T result = toolOperation.get();

        scope.setSuccess();
        scope.addEvent("tool.completed");

        // Record metrics
        long duration = System.currentTimeMillis() - startTime;
        metrics.recordWithAttributes("zalsavan.agent.tool.duration", duration,
            Map.of("tool.name", toolName));

        return result;

      } catch (Exception e) {
        scope.setError(e);
        // Map.of rejects null values, and many exceptions carry no message
        String errorMessage = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
        scope.addEvent("tool.failed", Map.of("error", errorMessage));
        metrics.incrementWithAttributes("zalsavan.agent.tool.errors",
            Map.of("tool.name", toolName, "error.type", e.getClass().getSimpleName()));
        throw e;
      }
    }
  }

  /**
   * Instrument an LLM call.
   *
   * @param agent the agent making the LLM call
   * @param provider the LLM provider
   * @param model the model name
   * @param llmOperation the LLM operation
   * @param <T> the return type
   * @return the result from the LLM
   */
  public <T> T traceLlmCall(Agent agent, String provider, String model,
      Supplier<T> llmOperation) {
    long startTime = System.currentTimeMillis();

    // CLIENT kind marks an outbound call to the model provider rather than in-process work.
    try (OpenTelemetryTracer.SpanScope scope = tracer.startSpan(
        "agent.llm_call",
        SpanKind.CLIENT)) {

      // Add context using OpenTelemetry semantic conventions for GenAI
      scope.setAttribute("agent.id", agent.id())
          .setAttribute("gen_ai.system", provider)
          .setAttribute("gen_ai.request.model", model)
          .setAttribute("gen_ai.operation.name", "chat");

      try {
        T result = llmOperation.get();

        scope.setSuccess();

        // Calculate duration
        long duration = System.currentTimeMillis() - startTime;
        // LLM latency is kept here only as a span attribute. Latency and token metrics come from
        // recordLlmTokens or recordLlmFailure, which callers invoke separately.
        scope.setAttribute("gen_ai.response.duration_ms", duration);

        return result;

      } catch (Exception e) {
        scope.setError(e);
        // Failure is also flagged through the finish-reason attribute; on success it is left
        // unset.
        scope.setAttribute("gen_ai.response.finish_reasons", "error");
        throw e;
      }
    }
  }

  /**
   * Record LLM token usage metrics.
   *
   * @param provider the LLM provider
   * @param model the model name
   * @param promptTokens the number of prompt tokens
   * @param completionTokens the number of completion tokens
   * @param latencyMs the latency in milliseconds
   */
  public void recordLlmTokens(String provider, String model,
      long promptTokens, long completionTokens, double latencyMs) {
    // Not tied to any span; the caller supplies the counts and the latency.
    metrics.recordLlmCall(provider, model, promptTokens, completionTokens, latencyMs);
  }

  /**
   * Record an LLM call failure.
   *
   * @param provider the LLM provider
   * @param model the model name
   * @param latencyMs the latency in milliseconds
   * @param errorType the error type
   */
  public void recordLlmFailure(String provider, String model, double latencyMs, String errorType) {
    metrics.recordLlmCallFailure(provider, model, latencyMs, errorType);
  }

  /**
   * Get the tracer component.
   *
   * @return the OpenTelemetryTracer
   */
  public OpenTelemetryTracer getTracer() {
    return tracer;
  }

  /**
   * Get the metrics component.
   *
   * @return the OpenTelemetryMetrics
   */
  public OpenTelemetryMetrics getMetrics() {
    return metrics;
  }

  private static String truncate(String s, int maxLength) {
    return StringUtils.truncate(s, maxLength);
  }
}
