package com.zalsavan.quality.observability;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Structured logging for agent operations.
 * <p>
 * This logger provides:
 * <ul>
 *   <li>Key/value structured output</li>
 *   <li>Automatic trace context injection</li>
 *   <li>Agent-specific MDC fields</li>
 *   <li>Performance logging utilities</li>
 * </ul>
 *
 * <p>Usage example:
 * <pre>{@code
 * AgentLogger logger = AgentLogger.forAgent("agent-123");
 *
 * logger.info("Starting conversation")
 *     .with("prompt", "Hello!")
 *     .with("context", Map.of("user", "123"))
 *     .log();
 *
 * // With automatic timing
 * logger.timed("llm-call", () -> {
 *     return llm.chat(prompt);
 * });
 * }</pre>
 */
public final class AgentLogger {

  private final Logger logger;
  private final String agentId;
  /**
   * Mutable and unsynchronised. Entries read it when log() runs, not when they are created, so
   * calling withTrace after building an entry still affects that entry.
   */
  private TraceContext traceContext;

  private AgentLogger(String agentId, Logger logger) {
    this.agentId = agentId;
    this.logger = logger;
  }

  /**
   * Create a logger for an agent.
   *
   * @param agentId the agent identifier
   * @return the logger
   */
  public static AgentLogger forAgent(String agentId) {
    // The logger name is prefixed: agentId "agent-123" gives the logger "agent.agent-123".
    return new AgentLogger(agentId, LoggerFactory.getLogger("agent." + agentId));
  }

  /**
   * Create a logger for an agent with a specific class.
   *
   * @param agentId the agent identifier
   * @param loggerClass the class to use for logging
   * @return the logger
   */
  public static AgentLogger forAgent(String agentId, Class<?> loggerClass) {
    // The logger is named after the class, but agentId still goes into the MDC on every log.
    return new AgentLogger(agentId, LoggerFactory.getLogger(loggerClass));
  }

  /**
   * Set the trace context for correlation.
   *
   * @param trace the trace context
   * @return this logger for chaining
   */
  public AgentLogger withTrace(TraceContext trace) {
    this.traceContext = trace;
    return this;
  }

  /**
   * Set the current trace context.
   *
   * @return this logger for chaining
   */
  public AgentLogger withCurrentTrace() {
    // Captures the trace current at this call; later changes to the current trace are not picked
    // up.
    this.traceContext = TraceContext.current();
    return this;
  }

  /**
   * Log a debug message.
   *
   * @param message the message
   * @return a log entry builder
   */
  public LogEntry debug(String message) {
    return new LogEntry(LogLevel.DEBUG, message, null);
  }

  /**
   * Log an info message.
   *
   * @param message the message
   * @return a log entry builder
   */
  public LogEntry info(String message) {
    return new LogEntry(LogLevel.INFO, message, null);
  }

  /**
   * Log a warning message.
   *
   * @param message the message
   * @return a log entry builder
   */
  public LogEntry warn(String message) {
    return new LogEntry(LogLevel.WARN, message, null);
  }

  /**
   * Log a warning with exception.
   *
   * @param message the message
   * @param throwable the exception
   * @return a log entry builder
   */
  public LogEntry warn(String message, Throwable throwable) {
    return new LogEntry(LogLevel.WARN, message, throwable);
  }

  /**
   * Log an error message.
   *
   * @param message the message
   * @return a log entry builder
   */
  public LogEntry error(String message) {
    return new LogEntry(LogLevel.ERROR, message, null);
  }

  /**
   * Log an error with exception.
   *
   * @param message the message
   * @param throwable the exception
   * @return a log entry builder
   */
  public LogEntry error(String message, Throwable throwable) {
    return new LogEntry(LogLevel.ERROR, message, throwable);
  }

  /**
   * Log action execution start.
   *
   * @param actionName the action name
   * @param parameters the parameters
   */
  public void logActionStart(String actionName, Map<String, Object> parameters) {
    // A null map is logged as "{}". Because the value is a String, it appears quoted in the
    // output.
    info("Action started")
        .with("action", actionName)
        .with("parameters", parameters != null ? parameters.toString() : "{}")
        .log();
  }

  /**
   * Log action execution completion.
   *
   * @param actionName the action name
   * @param durationMs the duration in milliseconds
   * @param success whether it succeeded
   */
  public void logActionComplete(String actionName, long durationMs, boolean success) {
    // Logged at INFO whether or not the action succeeded; the outcome is only a field.
    info("Action completed")
        .with("action", actionName)
        .with("durationMs", durationMs)
        .with("success", success)
        .log();
  }

  /**
   * Log action error.
   *
   * @param actionName the action name
   * @param exception the exception
   */
  public void logActionError(String actionName, Throwable exception) {
    error("Action failed", exception)
        .with("action", actionName)
        .log();
  }

  /**
   * Log LLM call.
   *
   * @param model the model name
   * @param promptTokens the number of prompt tokens
   * @param durationMs the duration in milliseconds
   */
  public void logLLMCall(String model, int promptTokens, long durationMs) {
    info("LLM call completed")
        .with("model", model)
        .with("promptTokens", promptTokens)
        .with("durationMs", durationMs)
        .log();
  }

  /**
   * Execute an operation with timing.
   * <p>
   * Logs the completion or failure of the operation with duration.
   *
   * @param operationName the operation name
   * @param operation the operation to execute
   * @param <T> the return type
   * @return the result of the operation
   */
  public <T> T timed(String operationName, Supplier<T> operation) {
    long start = System.currentTimeMillis();
    // Without a trace set, each call starts a new trace. The span is not put into the MDC, so the
    // log lines below carry traceContext, not this child span.
    TraceContext span = traceContext != null
        ? traceContext.createChildSpan(operationName)
        : TraceContext.newTrace(operationName);

    try {
      T result = operation.get();

      span.setSuccess();
      long duration = System.currentTimeMillis() - start;

      // Success is logged at DEBUG, failure at ERROR with the exception attached.
      debug("Operation completed")
          .with("operation", operationName)
          .with("durationMs", duration)
          .log();

      return result;

    } catch (Exception e) {
      span.setError(e);
      long duration = System.currentTimeMillis() - start;

      error("Operation failed", e)
          .with("operation", operationName)
          .with("durationMs", duration)
          .log();

      // The same exception is rethrown; the try body can throw only unchecked exceptions.
      throw e;
    }
  }

  /**
   * Execute a void operation with timing.
   *
   * @param operationName the operation name
   * @param operation the operation to execute
   */
  public void timedRun(String operationName, Runnable operation) {
    // Adapts the Runnable to a Supplier; the null result is discarded.
    timed(operationName, () -> {
      operation.run();
      return null;
    });
  }

  /**
   * Log entry builder for structured logging.
   */
  public final class LogEntry {

    /**
     * This inner class reads the outer logger, agentId and traceContext at log() time. Fields live
     * in a plain HashMap, so one thread should build and log each entry.
     */
    private final LogLevel level;
    private final String message;
    private final Throwable throwable;
    private final Map<String, Object> context = new HashMap<>();

    private LogEntry(LogLevel level, String message, Throwable throwable) {
      this.level = level;
      this.message = message;
      this.throwable = throwable;
    }

    /**
     * Add a structured field.
     *
     * @param key the field key
     * @param value the field value
     * @return this entry for chaining
     */
    public LogEntry with(String key, Object value) {
      // A repeated key overwrites the earlier value. Null values are kept and print as null.
      context.put(key, value);
      return this;
    }

    /**
     * Add all fields from a map.
     *
     * @param fields the fields to add
     * @return this entry for chaining
     */
    public LogEntry withAll(Map<String, Object> fields) {
      // Keys already present are overwritten by the map's values.
      context.putAll(fields);
      return this;
    }

    /**
     * Log the entry with appropriate MDC context.
     */
    public void log() {
      // Save and set MDC
      Map<String, String> previousMdc = new HashMap<>();
      // Every MDC key touched is backed up first, so the finally block restores the thread's
      // previous MDC even if logging throws. This keeps these fields out of later log lines on the
      // same thread.
      try {
        // Always set agent ID
        setMdc("agentId", agentId, previousMdc);

        // Set trace context if available
        if (traceContext != null) {
          for (Map.Entry<String, String> entry : traceContext.toLogContext().entrySet()) {
            setMdc(entry.getKey(), entry.getValue(), previousMdc);
          }
        }

        // Build structured message
        String structuredMessage = buildMessage();

        // Log at appropriate level
        switch (level) {
          case DEBUG -> {
            if (throwable != null) {
              logger.debug(structuredMessage, throwable);
            } else {
              logger.debug(structuredMessage);
            }
          }
          case INFO -> {
            if (throwable != null) {
              logger.info(structuredMessage, throwable);
            } else {
              logger.info(structuredMessage);
            }
          }
          case WARN -> {
            if (throwable != null) {
              logger.warn(structuredMessage, throwable);
            } else {
              logger.warn(structuredMessage);
            }
          }
          case ERROR -> {
            if (throwable != null) {
              logger.error(structuredMessage, throwable);
            } else {
              logger.error(structuredMessage);
            }
          }
          default -> {
          }
        }
      } finally {
        // Restore previous MDC
        for (Map.Entry<String, String> entry : previousMdc.entrySet()) {
          // A null backup means the key was absent before, so it is removed rather than put back.
          if (entry.getValue() == null) {
            MDC.remove(entry.getKey());
          } else {
            MDC.put(entry.getKey(), entry.getValue());
          }
        }
      }
    }

    private void setMdc(String key, String value, Map<String, String> backup) {
      // The prior value is recorded even when value is null and the MDC is left untouched, so
      // restoring it changes nothing.
      backup.put(key, MDC.get(key));
      if (value != null) {
        MDC.put(key, value);
      }
    }

    private String buildMessage() {
      // With no fields, the message is logged as is, without braces.
      if (context.isEmpty()) {
        return message;
      }

      StringBuilder sb = new StringBuilder(message);
      sb.append(" {");

      boolean first = true;
      // HashMap iteration order is unspecified, so field order can vary. For example, "Action
      // completed" with action "run" and success true gives Action completed {action="run",
      // success=true}, in either order.
      for (Map.Entry<String, Object> entry : context.entrySet()) {
        if (!first) {
          sb.append(", ");
        }
        first = false;

        sb.append(entry.getKey())
            .append("=");

        Object value = entry.getValue();
        // Only String values are quoted; numbers, booleans, maps and null are appended as they
        // print.
        if (value instanceof String) {
          sb.append("\"").append(value).append("\"");
        } else {
          sb.append(value);
        }
      }

      sb.append("}");
      return sb.toString();
    }
  }

  private enum LogLevel {
    DEBUG, INFO, WARN, ERROR
  }
}
