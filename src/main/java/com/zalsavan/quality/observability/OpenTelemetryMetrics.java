/*
 * Wraps one Meter and keeps every instrument it builds in concurrent maps keyed by metric name, so
 * each name maps to a single counter, histogram or gauge no matter how many callers ask for it.
 * The constructor fills those maps with named instruments first; the typed record methods then
 * write to those fields with fixed attribute sets, while the name-based methods look up or lazily
 * build instruments through the same maps. Gauges are not pushed: each name has an AtomicLong that
 * gauge() overwrites and a callback that reads it whenever the SDK collects.
 */
package com.zalsavan.quality.observability;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.metrics.DoubleHistogram;
import io.opentelemetry.api.metrics.LongCounter;
import io.opentelemetry.api.metrics.LongUpDownCounter;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableLongGauge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * OpenTelemetry metrics implementation for agent framework.
 *
 * <p>Provides counters, gauges, and histograms for monitoring
 * agent behavior and performance using the OpenTelemetry Metrics API.
 */
public class OpenTelemetryMetrics {
    private final Meter meter;
    /**
     * computeIfAbsent on this map means whichever of createCounter or getOrCreateCounter first
     * sees a name decides its description and unit; later calls get that same instance.
     */
    private final Map<String, LongCounter> counters = new ConcurrentHashMap<>();
    private final Map<String, LongUpDownCounter> upDownCounters = new ConcurrentHashMap<>();
    private final Map<String, DoubleHistogram> histograms = new ConcurrentHashMap<>();
    /**
     * Holds the latest value for each gauge name. Entries are only added, and the registered
     * callback keeps a reference to the same AtomicLong, so replacing an entry here would stop the
     * exported value from changing.
     */
    private final Map<String, AtomicLong> gaugeValues = new ConcurrentHashMap<>();
    /**
     * Marks which gauge names already have a callback, so registerGauge builds at most one per
     * name through this path.
     */
    private final Map<String, ObservableLongGauge> gauges = new ConcurrentHashMap<>();

    // Predefined metrics
    private final LongCounter actionsTotal;
    private final LongCounter actionsSuccess;
    private final LongCounter actionsFailed;
    private final LongCounter llmCallsTotal;
    private final LongCounter llmCallsFailed;
    private final LongCounter llmPromptTokens;
    private final LongCounter llmCompletionTokens;
    private final LongCounter messagesSent;
    private final LongCounter messagesReceived;
    private final DoubleHistogram actionDuration;
    private final DoubleHistogram llmLatency;

    /**
     * Predefined instruments go into the same maps as ad-hoc ones. A later
     * increment("zalsavan.agent.actions.total") therefore reuses the counter that carries the
     * description and unit given here.
     */
    public OpenTelemetryMetrics(Meter meter) {
        this.meter = meter;

        // Initialize predefined counters
        this.actionsTotal = createCounter("zalsavan.agent.actions.total",
            "Total number of actions executed", "actions");
        this.actionsSuccess = createCounter("zalsavan.agent.actions.success",
            "Number of successful actions", "actions");
        this.actionsFailed = createCounter("zalsavan.agent.actions.failed",
            "Number of failed actions", "actions");
        this.llmCallsTotal = createCounter("zalsavan.llm.calls.total",
            "Total number of LLM API calls", "calls");
        this.llmCallsFailed = createCounter("zalsavan.llm.calls.failed",
            "Number of failed LLM API calls", "calls");
        this.llmPromptTokens = createCounter("zalsavan.llm.tokens.prompt",
            "Total prompt tokens used", "tokens");
        this.llmCompletionTokens = createCounter("zalsavan.llm.tokens.completion",
            "Total completion tokens used", "tokens");
        this.messagesSent = createCounter("zalsavan.agent.messages.sent",
            "Number of messages sent", "messages");
        this.messagesReceived = createCounter("zalsavan.agent.messages.received",
            "Number of messages received", "messages");

        // Initialize histograms
        this.actionDuration = createHistogram("zalsavan.agent.action.duration",
            "Action execution duration", "ms");
        this.llmLatency = createHistogram("zalsavan.llm.latency",
            "LLM API call latency", "ms");

        // Register default gauges
        registerGauge("zalsavan.agent.active", "Number of active agents", "agents");
    }

    /**
     * Increments the counter with the given name by 1.
     */
    public void increment(String name) {
        increment(name, 1);
    }

    /**
     * Increments the counter with the given name by the given delta.
     */
    public void increment(String name, long delta) {
        getOrCreateCounter(name).add(delta);
    }

    /**
     * Increments the counter with labels.
     */
    public void incrementWithAttributes(String name, Map<String, String> attributes) {
        incrementWithAttributes(name, 1, attributes);
    }

    /**
     * Increments the counter with labels and delta.
     */
    public void incrementWithAttributes(String name, long delta,
                                        Map<String, String> attributes) {
        getOrCreateCounter(name).add(delta, toAttributes(attributes));
    }

    /**
     * Sets the value of a gauge.
     */
    public void gauge(String name, long value) {
        // Fast path: a known name only needs its AtomicLong updated, with no instrument work.
        AtomicLong atomicValue = gaugeValues.get(name);
        if (atomicValue == null) {
            atomicValue = new AtomicLong(value);
            // putIfAbsent settles two threads racing on a new name: both end up with the stored
            // AtomicLong, and only the thread whose object was stored goes on to register the
            // callback.
            AtomicLong existing = gaugeValues.putIfAbsent(name, atomicValue);
            if (existing != null) {
                atomicValue = existing;
            } else {
                // registerGauge's computeIfAbsent finds the AtomicLong just stored, so the
                // callback reads the same object this method writes. For example, gauge("queue",
                // 5) on a new name stores AtomicLong(5), registers, and the next collection
                // reports 5.
                registerGauge(name, "Gauge: " + name, "1");
            }
        }
        // Runs on every path; for a thread that lost the putIfAbsent race this is where its value
        // is written, overwriting whatever the other thread set.
        atomicValue.set(value);
    }

    /**
     * Records a value in a histogram.
     */
    public void record(String name, double value) {
        getOrCreateHistogram(name).record(value);
    }

    /**
     * Records a histogram value with labels.
     */
    public void recordWithAttributes(String name, double value,
                                     Map<String, String> attributes) {
        getOrCreateHistogram(name).record(value, toAttributes(attributes));
    }

    /**
     * Records an action execution result.
     */
    public void recordActionSuccess(String actionType, double durationMs) {
        // The same attributes go to the total, success and duration instruments, so the total
        // counter is split into separate series by action.status as well as action.type.
        Attributes attrs = Attributes.of(
            AttributeKey.stringKey("action.type"), actionType,
            AttributeKey.stringKey("action.status"), "success"
        );
        actionsTotal.add(1, attrs);
        actionsSuccess.add(1, attrs);
        actionDuration.record(durationMs, attrs);
    }

    /**
     * Records an action execution failure.
     */
    public void recordActionFailure(String actionType, double durationMs, String errorType) {
        // Adding error.type puts failures of one action type into a different series from its
        // successes, one series for each distinct error type.
        Attributes attrs = Attributes.of(
            AttributeKey.stringKey("action.type"), actionType,
            AttributeKey.stringKey("action.status"), "failed",
            AttributeKey.stringKey("error.type"), errorType
        );
        actionsTotal.add(1, attrs);
        actionsFailed.add(1, attrs);
        actionDuration.record(durationMs, attrs);
    }

    /**
     * Records LLM API call metrics.
     */
    public void recordLlmCall(String provider, String model,
                              long promptTokens, long completionTokens,
                              double latencyMs) {
        // The token counters carry the same provider, model and status attributes as the call
        // count; a failed call records no tokens at all.
        Attributes attrs = Attributes.of(
            AttributeKey.stringKey("llm.provider"), provider,
            AttributeKey.stringKey("llm.model"), model,
            AttributeKey.stringKey("llm.status"), "success"
        );
        llmCallsTotal.add(1, attrs);
        llmPromptTokens.add(promptTokens, attrs);
        llmCompletionTokens.add(completionTokens, attrs);
        llmLatency.record(latencyMs, attrs);
    }

    /**
     * Records an LLM API call failure.
     */
    public void recordLlmCallFailure(String provider, String model,
                                     double latencyMs, String errorType) {
        Attributes attrs = Attributes.of(
            AttributeKey.stringKey("llm.provider"), provider,
            AttributeKey.stringKey("llm.model"), model,
            AttributeKey.stringKey("llm.status"), "failed",
            AttributeKey.stringKey("error.type"), errorType
        );
        // A failure counts in both the total and the failed counter, so successes can be derived
        // as total minus failed for the same provider and model.
        llmCallsTotal.add(1, attrs);
        llmCallsFailed.add(1, attrs);
        llmLatency.record(latencyMs, attrs);
    }

    /**
     * Records a message sent.
     */
    public void recordMessageSent(String agentId, String messageType) {
        messagesSent.add(1, Attributes.of(
            AttributeKey.stringKey("agent.id"), agentId,
            AttributeKey.stringKey("message.type"), messageType
        ));
    }

    /**
     * Records a message received.
     */
    public void recordMessageReceived(String agentId, String messageType) {
        messagesReceived.add(1, Attributes.of(
            AttributeKey.stringKey("agent.id"), agentId,
            AttributeKey.stringKey("message.type"), messageType
        ));
    }

    /**
     * Sets the active agents count.
     */
    public void setActiveAgents(long count) {
        // Uses the name the constructor already registered, so this only updates the AtomicLong
        // read by that callback and never builds a second gauge.
        gauge("zalsavan.agent.active", count);
    }

    private LongCounter getOrCreateCounter(String name) {
        // Lazily built counters get a generic description and no unit. Predefined names are
        // already in the map by the time any caller gets here, so they keep the values set in the
        // constructor.
        return counters.computeIfAbsent(name, n ->
            meter.counterBuilder(n)
                .setDescription("Counter: " + n)
                .build());
    }

    /**
     * If the name is already in the map, the description and unit passed here are ignored and the
     * existing counter is returned.
     */
    private LongCounter createCounter(String name, String description, String unit) {
        return counters.computeIfAbsent(name, n ->
            meter.counterBuilder(n)
                .setDescription(description)
                .setUnit(unit)
                .build());
    }

    /**
     * Same lazy pattern as counters: a generic description, no unit, and one histogram per name.
     */
    private DoubleHistogram getOrCreateHistogram(String name) {
        return histograms.computeIfAbsent(name, n ->
            meter.histogramBuilder(n)
                .setDescription("Histogram: " + n)
                .build());
    }

    private DoubleHistogram createHistogram(String name, String description, String unit) {
        return histograms.computeIfAbsent(name, n ->
            meter.histogramBuilder(n)
                .setDescription(description)
                .setUnit(unit)
                .build());
    }

    private void registerGauge(String name, String description, String unit) {
        if (!gauges.containsKey(name)) {
            // computeIfAbsent reuses an AtomicLong that gauge() has already stored, or creates one
            // at 0, so a gauge that was registered but never set reports 0.
            AtomicLong value = gaugeValues.computeIfAbsent(name, k -> new AtomicLong(0));
            // The callback records only the current value of the AtomicLong at each collection, so
            // intermediate values set between collections are never exported.
            ObservableLongGauge gauge = meter.gaugeBuilder(name)
                .setDescription(description)
                .setUnit(unit)
                .ofLongs()
                .buildWithCallback(measurement ->
                    measurement.record(value.get()));
            gauges.put(name, gauge);
        }
    }

    private Attributes toAttributes(Map<String, String> map) {
        // A null or empty map gives empty attributes, so the value goes to the instrument's
        // unlabelled series.
        if (map == null || map.isEmpty()) {
            return Attributes.empty();
        }
        AttributesBuilder builder = Attributes.builder();
        // Every entry becomes a string attribute keyed by the map key, so different maps create
        // separate series on the same instrument.
        map.forEach((k, v) -> builder.put(AttributeKey.stringKey(k), v));
        return builder.build();
    }

    /**
     * Gets the Meter instance used by this metrics instance.
     *
     * @return the Meter instance
     */
    public Meter getMeter() {
        return meter;
    }
}
