package com.zalsavan.quality.observability;

import io.prometheus.metrics.core.datapoints.CounterDataPoint;
import io.prometheus.metrics.core.datapoints.DistributionDataPoint;
import io.prometheus.metrics.core.metrics.Counter;
import io.prometheus.metrics.core.metrics.Gauge;
import io.prometheus.metrics.core.metrics.Histogram;
import io.prometheus.metrics.exporter.httpserver.HTTPServer;
import io.prometheus.metrics.model.registry.PrometheusRegistry;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prometheus metrics exporter for TN-SAI framework.
 *
 * Exposes metrics via HTTP endpoint on port 9090 (configurable) for Prometheus scraping.
 * Also integrates with the GenAI-native {@link Metrics} class, providing metrics sync
 * to Prometheus format.
 *
 * <h3>Exposed Metrics</h3>
 * <ul>
 *   <li>{@code zalsavan_agent_actions_total} - Counter: Total agent actions by status</li>
 *   <li>{@code zalsavan_agent_actions_success_total} - Counter: Successful agent actions</li>
 *   <li>{@code zalsavan_agent_actions_failed_total} - Counter: Failed agent actions by error type</li>
 *   <li>{@code zalsavan_llm_calls_total} - Counter: LLM API calls by provider and model</li>
 *   <li>{@code zalsavan_llm_calls_failed_total} - Counter: Failed LLM calls</li>
 *   <li>{@code zalsavan_llm_prompt_tokens_total} - Counter: Total prompt tokens</li>
 *   <li>{@code zalsavan_llm_completion_tokens_total} - Counter: Total completion tokens</li>
 *   <li>{@code zalsavan_agent_active} - Gauge: Number of active agents</li>
 *   <li>{@code zalsavan_agent_action_duration_seconds} - Histogram: Action execution time</li>
 *   <li>{@code zalsavan_llm_latency_seconds} - Histogram: LLM call latency</li>
 * </ul>
 *
 * <h3>Usage</h3>
 * <pre>
 * // Start the exporter (binds to port 9090)
 * PrometheusMetricsExporter exporter = PrometheusMetricsExporter.createAndStart();
 *
 * // Or with custom port
 * PrometheusMetricsExporter exporter = PrometheusMetricsExporter.builder()
 *     .port(9091)
 *     .build();
 * exporter.start();
 *
 * // Record metrics directly
 * exporter.recordActionSuccess("llm.complete", 150.0);
 * exporter.recordLlmCall("anthropic", "claude-sonnet-4-20250514", 500, 200, 1200.0);
 * </pre>
 *
 * <h3>Prometheus Configuration</h3>
 * Add to your {@code prometheus.yml}:
 * <pre>
 * scrape_configs:
 *   - job_name: 'zalsavan'
 *     static_configs:
 *       - targets: ['localhost:9090']
 * </pre>
 *
 * @see Metrics
 */
public class PrometheusMetricsExporter {

    private static final Logger log = LoggerFactory.getLogger(PrometheusMetricsExporter.class);

    // Default Prometheus port
    private static final int DEFAULT_PORT = 9090;

    private final int port;
    private final PrometheusRegistry registry;
    private final Map<String, Counter> counters = new ConcurrentHashMap<>();
    private final Map<String, Gauge> gauges = new ConcurrentHashMap<>();
    private final Map<String, Histogram> histograms = new ConcurrentHashMap<>();
    private ScheduledExecutorService syncExecutor;

    private HTTPServer server;

    /**
     * Volatile so that isRunning sees changes made by start and stop on other threads.
     */
    private volatile boolean running = false;
    
    // Pre-defined TN-SAI metrics
    private final Counter actionsTotal;
    private final Counter actionsSuccess;
    private final Counter actionsFailed;
    private final Counter llmCallsTotal;
    private final Counter llmCallsFailed;
    private final Counter llmPromptTokens;
    private final Counter llmCompletionTokens;
    private final Gauge activeAgents;
    private final Histogram actionDuration;
    private final Histogram llmLatency;

    // -------------------------------------------------------------------
    // Cardinality caps — bound the time-series count emitted under each
    // label dimension. Without these a misbehaving caller piping
    // user-supplied labels through the recorder helpers could exhaust
    // Prometheus storage.
    // -------------------------------------------------------------------
    /** Caps on the {@code llm.provider} label dimension. */
    private final LabelCardinalityGuard providerGuard = LabelCardinalityGuard.builder("llm.provider")
        .maxDistinct(32)
        .allow("anthropic", "openai", "google", "azure", "ollama", "huggingface",
               "bedrock", "mistral", "groq", "cohere", "openrouter", "deepseek",
               "minimax", "zhipu")
        .build();

    /** Caps on the {@code llm.model} label dimension. Open by default. */
    private final LabelCardinalityGuard modelGuard = LabelCardinalityGuard.builder("llm.model")
        .maxDistinct(256)
        .build();

    /** Caps on the {@code error_type} label dimension. */
    private final LabelCardinalityGuard errorTypeGuard = LabelCardinalityGuard.builder("error_type")
        .maxDistinct(16)
        .allow("timeout", "rate_limit", "auth", "invalid_request", "server_error",
               "parse_error", "network", "other")
        .build();

    /** Caps on the {@code action_type} label dimension. Open by default. */
    private final LabelCardinalityGuard actionTypeGuard = LabelCardinalityGuard.builder("action_type")
        .maxDistinct(128)
        .build();

    /**
     * Private constructor - use {@link #builder()} to create instances.
     */
    private PrometheusMetricsExporter(Builder builder) {
        this.port = builder.port;
        // Without a custom registry the process-wide default is used. Every metric below is
        // registered here, so a second exporter built on the same registry registers the same
        // names again, which the registry rejects.
        this.registry = builder.registry != null ? builder.registry : PrometheusRegistry.defaultRegistry;
        this.syncExecutor = newSyncExecutor();

        // Initialize pre-defined metrics
        this.actionsTotal = Counter.builder()
            .name("zalsavan_agent_actions_total")
            .help("Total number of agent actions executed")
            .labelNames("status")
            .register(registry);

        // Incremented together with actionsTotal{status="success"}, so one success shows up in
        // both series.
        this.actionsSuccess = Counter.builder()
            .name("zalsavan_agent_actions_success_total")
            .help("Number of successful agent actions")
            .register(registry);

        this.actionsFailed = Counter.builder()
            .name("zalsavan_agent_actions_failed_total")
            .help("Number of failed agent actions")
            .labelNames("error_type")
            .register(registry);

        this.llmCallsTotal = Counter.builder()
            .name("zalsavan_llm_calls_total")
            .help("Total number of LLM API calls")
            .labelNames("provider", "model", "status")
            .register(registry);

        this.llmCallsFailed = Counter.builder()
            .name("zalsavan_llm_calls_failed_total")
            .help("Number of failed LLM API calls")
            .labelNames("provider", "model", "error_type")
            .register(registry);

        this.llmPromptTokens = Counter.builder()
            .name("zalsavan_llm_prompt_tokens_total")
            .help("Total prompt tokens used")
            .labelNames("provider", "model")
            .register(registry);

        this.llmCompletionTokens = Counter.builder()
            .name("zalsavan_llm_completion_tokens_total")
            .help("Total completion tokens used")
            .labelNames("provider", "model")
            .register(registry);

        this.activeAgents = Gauge.builder()
            .name("zalsavan_agent_active")
            .help("Number of active agents")
            .register(registry);

        // No buckets are given, so the library defaults apply. Observed values are in seconds.
        this.actionDuration = Histogram.builder()
            .name("zalsavan_agent_action_duration_seconds")
            .help("Action execution duration in seconds")
            .labelNames("action_type")
            .register(registry);

        this.llmLatency = Histogram.builder()
            .name("zalsavan_llm_latency_seconds")
            .help("LLM API call latency in seconds")
            .labelNames("provider", "model")
            .register(registry);
    }

    /**
     * Start the Prometheus metrics exporter HTTP server.
     *
     * @throws IOException if the server cannot be started
     */
    public void start() throws IOException {
        if (running) {
            log.warn("Prometheus metrics exporter already running");
            return;
        }

        // If the port cannot be bound, IOException propagates with running still false and no sync
        // scheduled.
        server = HTTPServer.builder()
            .port(port)
            .registry(registry)
            .buildAndStart();

        running = true;
        log.info("Prometheus metrics exporter started on port {}", port);

        // Start background sync from Metrics class
        startMetricsSync();
    }

    /**
     * Stop the Prometheus metrics exporter.
     */
    public void stop() {
        if (!running) {
            return;
        }

        // The sync task is stopped before the server closes, waiting up to 5 seconds. A later start
        // schedules it on a new executor.
        syncExecutor.shutdown();
        try {
            syncExecutor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restore the interrupt flag and carry on closing the server.
            Thread.currentThread().interrupt();
        }

        if (server != null) {
            server.close();
        }

        running = false;
        log.info("Prometheus metrics exporter stopped");
    }

    /**
     * Check if the exporter is running.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Get the port the exporter is listening on.
     */
    public int getPort() {
        return port;
    }

    /**
     * Record a successful agent action.
     *
     * @param actionType the type of action (e.g., "llm.complete")
     * @param durationMs duration in milliseconds
     */
    public void recordActionSuccess(String actionType, double durationMs) {
        // Caller-supplied labels go through their guard first; the fixed status values need none.
        // A duration of 150.0 ms is observed as 0.15 s.
        String safeActionType = actionTypeGuard.normalise(actionType);
        actionsTotal.labelValues("success").inc();
        actionsSuccess.inc();
        actionDuration.labelValues(safeActionType).observe(durationMs / 1000.0);
    }

    /**
     * Record a failed agent action.
     *
     * @param actionType the type of action
     * @param errorType  the error type/category
     * @param durationMs duration in milliseconds
     */
    public void recordActionFailure(String actionType, String errorType, double durationMs) {
        String safeActionType = actionTypeGuard.normalise(actionType);
        // error_type has its own guard: at most 16 distinct values, with a fixed allow list.
        String safeErrorType = errorTypeGuard.normalise(errorType);
        actionsTotal.labelValues("failed").inc();
        actionsFailed.labelValues(safeErrorType).inc();
        actionDuration.labelValues(safeActionType).observe(durationMs / 1000.0);
    }

    /**
     * Record an LLM API call.
     *
     * @param provider         LLM provider (anthropic, openai, etc.)
     * @param model            Model name
     * @param promptTokens     Number of prompt tokens
     * @param completionTokens Number of completion tokens
     * @param latencyMs        Call latency in milliseconds
     */
    public void recordLlmCall(String provider, String model,
                               long promptTokens, long completionTokens, double latencyMs) {
        String safeProvider = providerGuard.normalise(provider);
        String safeModel = modelGuard.normalise(model);
        llmCallsTotal.labelValues(safeProvider, safeModel, "success").inc();
        // Counters reject negative increments, so token counts must be zero or more. A count of
        // zero is accepted.
        llmPromptTokens.labelValues(safeProvider, safeModel).inc(promptTokens);
        llmCompletionTokens.labelValues(safeProvider, safeModel).inc(completionTokens);
        llmLatency.labelValues(safeProvider, safeModel).observe(latencyMs / 1000.0);
    }

    /**
     * Record a failed LLM API call.
     *
     * @param provider  LLM provider
     * @param model     Model name
     * @param errorType Error type/category
     * @param latencyMs Call latency in milliseconds
     */
    public void recordLlmCallFailure(String provider, String model, String errorType, double latencyMs) {
        String safeProvider = providerGuard.normalise(provider);
        String safeModel = modelGuard.normalise(model);
        String safeError = errorTypeGuard.normalise(errorType);
        llmCallsTotal.labelValues(safeProvider, safeModel, "failed").inc();
        // A failure counts once in llmCallsTotal with status "failed" and once in llmCallsFailed.
        // Its latency goes into the same histogram as successful calls.
        llmCallsFailed.labelValues(safeProvider, safeModel, safeError).inc();
        llmLatency.labelValues(safeProvider, safeModel).observe(latencyMs / 1000.0);
    }

    /**
     * Set the active agent count.
     *
     * @param count number of active agents
     */
    public void setActiveAgents(long count) {
        // While the exporter is running, the sync task overwrites this value every 15 seconds with
        // the agent.active gauge.
        activeAgents.set(count);
    }

    /**
     * Get or create a custom counter.
     *
     * @param name  metric name
     * @param help  metric description
     * @param labelNames label names
     * @return the counter
     */
    public Counter getOrCreateCounter(String name, String help, String... labelNames) {
        // Cached by name only, so a later call with different help or label names returns the
        // first counter. computeIfAbsent runs the registration at most once per name.
        return counters.computeIfAbsent(name, n ->
            Counter.builder()
                .name(n)
                .help(help)
                .labelNames(labelNames)
                .register(registry)
        );
    }

    /**
     * Get or create a custom gauge.
     *
     * @param name  metric name
     * @param help  metric description
     * @param labelNames label names
     * @return the gauge
     */
    public Gauge getOrCreateGauge(String name, String help, String... labelNames) {
        // Same name-only caching as getOrCreateCounter.
        return gauges.computeIfAbsent(name, n ->
            Gauge.builder()
                .name(n)
                .help(help)
                .labelNames(labelNames)
                .register(registry)
        );
    }

    /**
     * Get or create a custom histogram.
     *
     * @param name  metric name
     * @param help  metric description
     * @param labelNames label names
     * @return the histogram
     */
    public Histogram getOrCreateHistogram(String name, String help, String... labelNames) {
        // Same name-only caching as getOrCreateCounter.
        return histograms.computeIfAbsent(name, n ->
            Histogram.builder()
                .name(n)
                .help(help)
                .labelNames(labelNames)
                .register(registry)
        );
    }

    /**
     * Start background synchronization from Metrics class, every 15 seconds.
     */
    private void startMetricsSync() {
        // stop shuts the executor down, so a start after a stop needs a new one.
        if (syncExecutor.isShutdown()) {
            syncExecutor = newSyncExecutor();
        }
        // Without the catch, one failed run would suppress every later run of a fixed-rate task.
        // The first sync runs at once, then every 15 seconds.
        syncExecutor.scheduleAtFixedRate(() -> {
            try {
                syncFromMetrics();
            } catch (Exception e) {
                log.debug("Error syncing metrics: {}", e.getMessage());
            }
        }, 0, 15, TimeUnit.SECONDS);
    }

    private static ScheduledExecutorService newSyncExecutor() {
        // A daemon thread, so the sync task alone never keeps the JVM alive.
        return Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "prometheus-sync");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Sync metrics from the GenAI Metrics class to Prometheus.
     *
     * This reads the {@code agent.active} gauge from the {@link Metrics} singleton
     * and updates the active-agent Prometheus gauge.
     */
    private void syncFromMetrics() {
        // Values come from the Metrics singleton, so every exporter mirrors the same process-wide
        // value.
        Metrics metrics = Metrics.getInstance();

        // Sync agent counts
        activeAgents.set(metrics.getGauge("agent.active"));
    }

    /**
     * Create a builder for configuring the exporter.
     *
     * @return a new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Create and start the exporter with default configuration.
     *
     * @return the started exporter
     * @throws IOException if the server cannot be started
     */
    public static PrometheusMetricsExporter createAndStart() throws IOException {
        // Environment variables are not read here. Call fromEnvironment on a builder to honour
        // ZALSAVAN_PROMETHEUS_PORT.
        PrometheusMetricsExporter exporter = builder().build();
        exporter.start();
        return exporter;
    }

    /**
     * Builder for {@link PrometheusMetricsExporter}.
     */
    public static class Builder {
        private int port = DEFAULT_PORT;
        private PrometheusRegistry registry;

        /**
         * Set the HTTP server port.
         *
         * @param port the port (default: 9090)
         * @return this builder
         */
        public Builder port(int port) {
            this.port = port;
            return this;
        }

        /**
         * Set a custom Prometheus registry.
         *
         * @param registry custom registry (default: default registry)
         * @return this builder
         */
        public Builder registry(PrometheusRegistry registry) {
            this.registry = registry;
            return this;
        }

        /**
         * Configure from environment variables.
         *
         * Reads:
         * <ul>
         *   <li>{@code ZALSAVAN_PROMETHEUS_PORT} - port number</li>
         * </ul>
         *
         * @return this builder
         */
        public Builder fromEnvironment() {
            String portStr = System.getenv("ZALSAVAN_PROMETHEUS_PORT");
            // Unset, empty or non-numeric values leave the current port unchanged. Called after
            // port(), this overrides it; called before, port() wins.
            if (portStr != null && !portStr.isEmpty()) {
                try {
                    this.port = Integer.parseInt(portStr);
                } catch (NumberFormatException e) {
                    log.warn("Invalid ZALSAVAN_PROMETHEUS_PORT: {}", portStr);
                }
            }

            return this;
        }

        /**
         * Build the exporter (without starting).
         *
         * @return the configured exporter
         */
        public PrometheusMetricsExporter build() {
            return new PrometheusMetricsExporter(this);
        }
    }
}
