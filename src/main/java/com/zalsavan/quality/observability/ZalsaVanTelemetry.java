/*
 * Builds an OpenTelemetry SDK that sends spans and metrics over OTLP gRPC to one endpoint, or a
 * no-op instance when telemetry is turned off. The nested Builder gathers settings, taking some
 * defaults from environment variables, and build() passes it to the private constructor. The
 * constructor wires a batch span processor and a periodic metric reader, both tagged with the same
 * service resource, into one SDK. It then takes the tracer and meter from that SDK, with only W3C
 * trace context set as the propagator. Call shutdown() at the end so that buffered data is
 * flushed.
 */
package com.zalsavan.quality.observability;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.propagation.ContextPropagators;
import io.opentelemetry.exporter.otlp.metrics.OtlpGrpcMetricExporter;
import io.opentelemetry.exporter.otlp.trace.OtlpGrpcSpanExporter;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.metrics.export.PeriodicMetricReader;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OpenTelemetry integration for ZalsaVan Framework.
 * Provides distributed tracing and metrics export capabilities.
 *
 * Configuration via environment variables:
 * - OTEL_SERVICE_NAME: Service name for traces (default: zalsavan-agent)
 * - OTEL_EXPORTER_OTLP_ENDPOINT: OTLP endpoint (default: http://localhost:4317)
 * - ZALSAVAN_TELEMETRY_ENABLED: Enable ZalsaVan telemetry (default: true)
 */
public class ZalsaVanTelemetry {

    private static final Logger log = LoggerFactory.getLogger(ZalsaVanTelemetry.class);

    /**
     * The name is used for both the tracer and the meter. The version goes to the tracer and to
     * the zalsavan.framework.version resource attribute, but not to the meter.
     */
    private static final String INSTRUMENTATION_NAME = "com.zalsavan";
    private static final String INSTRUMENTATION_VERSION = "0.1.0";

    private final OpenTelemetry openTelemetry;
    /**
     * Both providers are null when telemetry is disabled, and shutdown() checks for that before
     * using them.
     */
    private final SdkTracerProvider tracerProvider;
    private final SdkMeterProvider meterProvider;
    private final Tracer tracer;
    private final Meter meter;
    private final boolean enabled;

    private ZalsaVanTelemetry(Builder builder) {
        this.enabled = builder.enabled;

        if (!enabled) {
            log.info("ZalsaVan Telemetry is disabled");
            // The tracer and meter are still taken from the no-op instance, so callers never need
            // a null check. Whatever they record is simply discarded.
            this.openTelemetry = OpenTelemetry.noop();
            this.tracerProvider = null;
            this.meterProvider = null;
            this.tracer = openTelemetry.getTracer(INSTRUMENTATION_NAME, INSTRUMENTATION_VERSION);
            this.meter = openTelemetry.getMeter(INSTRUMENTATION_NAME);
            return;
        }

        // Build resource with service info
        Resource resource = Resource.getDefault().merge(
            Resource.create(Attributes.of(
                AttributeKey.stringKey("service.name"), builder.serviceName,
                AttributeKey.stringKey("service.version"), builder.serviceVersion,
                AttributeKey.stringKey("zalsavan.framework.version"), INSTRUMENTATION_VERSION
            ))
        );

        // Create span exporter
        this.tracerProvider = SdkTracerProvider.builder()
            .addSpanProcessor(BatchSpanProcessor.builder(
                OtlpGrpcSpanExporter.builder()
                    .setEndpoint(builder.otlpEndpoint)
                    .setTimeout(Duration.ofSeconds(builder.exportTimeoutSeconds))
                    .build()
            )
            .setScheduleDelay(Duration.ofMillis(builder.batchDelayMillis))
            .setMaxQueueSize(builder.maxQueueSize)
            .setMaxExportBatchSize(builder.maxBatchSize)
            .build())
            .setResource(resource)
            .build();

        // Create metric exporter
        OtlpGrpcMetricExporter metricExporter = OtlpGrpcMetricExporter.builder()
            .setEndpoint(builder.otlpEndpoint)
            .setTimeout(Duration.ofSeconds(builder.exportTimeoutSeconds))
            .build();

        // The meter provider uses the same resource as the tracer provider, so metrics and spans
        // carry the same service.name and service.version.
        this.meterProvider = SdkMeterProvider.builder()
            .registerMetricReader(
                PeriodicMetricReader.builder(metricExporter)
                    .setInterval(Duration.ofSeconds(builder.metricExportIntervalSeconds))
                    .build()
            )
            .setResource(resource)
            .build();

        // Build OpenTelemetry SDK
        this.openTelemetry = OpenTelemetrySdk.builder()
            .setTracerProvider(tracerProvider)
            .setMeterProvider(meterProvider)
            .setPropagators(ContextPropagators.create(
                W3CTraceContextPropagator.getInstance()))
            .build();

        // The tracer and meter come from the built SDK rather than from the global instance, so
        // only code holding this object reports through these exporters.
        this.tracer = openTelemetry.getTracer(INSTRUMENTATION_NAME, INSTRUMENTATION_VERSION);
        this.meter = openTelemetry.getMeter(INSTRUMENTATION_NAME);

        log.info("ZalsaVan Telemetry initialized - service: {}, endpoint: {}",
            builder.serviceName, builder.otlpEndpoint);
    }

    /**
     * Get the OpenTelemetry instance.
     */
    public OpenTelemetry getOpenTelemetry() {
        return openTelemetry;
    }

    /**
     * Get the tracer for creating spans.
     */
    public Tracer getTracer() {
        return tracer;
    }

    /**
     * Get the meter for recording metrics.
     */
    public Meter getMeter() {
        return meter;
    }

    /**
     * Check if telemetry is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Shutdown telemetry gracefully, flushing any pending data.
     */
    public void shutdown() {
        // When disabled there are no providers and nothing buffered, so there is nothing to flush.
        if (!enabled) {
            return;
        }

        log.info("Shutting down ZalsaVan Telemetry...");

        if (tracerProvider != null) {
            // join waits for completion or 10 seconds, whichever comes first. Traces are flushed
            // before metrics shutdown begins, so the whole call can block for about 20 seconds.
            tracerProvider.shutdown().join(10, TimeUnit.SECONDS);
        }

        if (meterProvider != null) {
            meterProvider.shutdown().join(10, TimeUnit.SECONDS);
        }

        log.info("ZalsaVan Telemetry shutdown complete");
    }

    /**
     * Builder for ZalsaVanTelemetry configuration.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * These initializers run when builder() creates the Builder, so the environment is read
         * once then. Setter calls made afterwards override those values.
         */
        private String serviceName = getEnvOrDefault("OTEL_SERVICE_NAME", "zalsavan-agent");
        private String serviceVersion = "1.0.0";
        private String otlpEndpoint = getEnvOrDefault("OTEL_EXPORTER_OTLP_ENDPOINT", "http://localhost:4317");
        /**
         * parseBoolean only treats "true", in any case, as true. A value such as "yes" or "1"
         * therefore disables telemetry.
         */
        private boolean enabled = Boolean.parseBoolean(
            getEnvOrDefault("ZALSAVAN_TELEMETRY_ENABLED", "true"));
        private int exportTimeoutSeconds = 10;
        /**
         * Pending spans are exported every 5000 ms, or sooner once 512 of them have built up. Up
         * to 2048 spans are held in the queue, and spans beyond that are dropped by the processor.
         */
        private int batchDelayMillis = 5000;
        private int maxQueueSize = 2048;
        private int maxBatchSize = 512;
        /**
         * Metrics are pushed to the endpoint every 60 seconds.
         */
        private int metricExportIntervalSeconds = 60;

        /**
         * The private constructor forces callers to go through ZalsaVanTelemetry.builder().
         */
        private Builder() {}

        public Builder serviceName(String serviceName) {
            this.serviceName = serviceName;
            return this;
        }

        public Builder serviceVersion(String serviceVersion) {
            this.serviceVersion = serviceVersion;
            return this;
        }

        public Builder otlpEndpoint(String endpoint) {
            this.otlpEndpoint = endpoint;
            return this;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder exportTimeoutSeconds(int seconds) {
            this.exportTimeoutSeconds = seconds;
            return this;
        }

        public Builder batchDelayMillis(int millis) {
            this.batchDelayMillis = millis;
            return this;
        }

        public Builder maxQueueSize(int size) {
            this.maxQueueSize = size;
            return this;
        }

        public Builder maxBatchSize(int size) {
            this.maxBatchSize = size;
            return this;
        }

        public Builder metricExportIntervalSeconds(int seconds) {
            this.metricExportIntervalSeconds = seconds;
            return this;
        }

        /**
         * Each call builds a separate SDK with its own exporters. Every instance needs its own
         * shutdown() call.
         */
        public ZalsaVanTelemetry build() {
            return new ZalsaVanTelemetry(this);
        }

        private static String getEnvOrDefault(String key, String defaultValue) {
            String value = System.getenv(key);
            // An unset or empty variable falls back to the default. For example,
            // OTEL_SERVICE_NAME="" gives "zalsavan-agent".
            return value != null && !value.isEmpty() ? value : defaultValue;
        }
    }
}
