package com.zalsavan.quality.observability;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide store of named counts and gauges that the agent framework feeds as it runs
 * (for example the count {@code agent.actions.total} and the gauge {@code agent.active}).
 * <p>
 * Readers such as {@link PrometheusMetricsExporter} and the agent health indicator take their
 * values from here by name. A name never written reads as 0.
 */
public final class Metrics {

    private static final Metrics INSTANCE = new Metrics();

    private final Map<String, AtomicLong> counts = new ConcurrentHashMap<>();
    private final Map<String, Double> gauges = new ConcurrentHashMap<>();

    private Metrics() {
    }

    /**
     * The process-wide instance.
     */
    public static Metrics getInstance() {
        return INSTANCE;
    }

    /**
     * Add one to the named count.
     *
     * @param name count name
     */
    public void increment(String name) {
        increment(name, 1);
    }

    /**
     * Add {@code delta} to the named count.
     *
     * @param name count name
     * @param delta amount to add
     */
    public void increment(String name, long delta) {
        counts.computeIfAbsent(name, n -> new AtomicLong()).addAndGet(delta);
    }

    /**
     * Current value of the named count.
     *
     * @param name count name
     * @return the count, 0 if never incremented
     */
    public long getCount(String name) {
        AtomicLong count = counts.get(name);
        return count != null ? count.get() : 0;
    }

    /**
     * Set the named gauge, replacing its previous value.
     *
     * @param name gauge name
     * @param value new value
     */
    public void setGauge(String name, double value) {
        gauges.put(name, value);
    }

    /**
     * Current value of the named gauge.
     *
     * @param name gauge name
     * @return the last value set, 0 if never set
     */
    public double getGauge(String name) {
        return gauges.getOrDefault(name, 0.0);
    }
}
