/*
 * Checks ZalsaVanTelemetry's builder against a stub OTLP receiver that logs one summary line per
 * export, naming the service and the span or metric names. With telemetry enabled, both spans and
 * metrics are exported, and shutdown must flush them before the receiver's lines are read. With
 * telemetry disabled, the builder hands out the no-op OpenTelemetry and shutdown returns quickly.
 * The environment is read when builder() is called, so that case runs in a child JVM whose
 * environment the test controls.
 */
package com.zalsavan.quality.observability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalsavan.stubs.OtlpReceiverStub;
import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.Span;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ZalsaVanTelemetryTest {

    /**
     * Discards the receiver's printed output.
     */
    private static final PrintStream QUIET = new PrintStream(OutputStream.nullOutputStream());

    @Test
    void exportsSpansAndMetricsToTheOtlpReceiver() throws Exception {
        // Port 0 gives the receiver a free port, and try-with-resources stops it at the end.
        try (OtlpReceiverStub receiver = OtlpReceiverStub.start(0, QUIET)) {
            ZalsaVanTelemetry telemetry = ZalsaVanTelemetry.builder()
                .serviceName("svc")
                .otlpEndpoint("http://localhost:" + receiver.port())
                .batchDelayMillis(100)
                .build();
            telemetry.getTracer().spanBuilder("agent.chat").startSpan().end();
            telemetry.getMeter().counterBuilder("agent.requests").build().add(1);
            // The lines are read right after shutdown, so shutdown must push pending spans and
            // metrics before it returns.
            telemetry.shutdown();

            List<String> lines = receiver.lines();
            assertTrue(lines.contains("traces service=svc spans=[agent.chat]"), lines::toString);
            assertTrue(lines.contains("metrics service=svc metrics=[agent.requests]"), lines::toString);
        }
    }

    @Test
    void disabledGivesNoOpTracerAndMeterAndShutsDownAtOnce() {
        ZalsaVanTelemetry telemetry = ZalsaVanTelemetry.builder()
            .enabled(false)
            .build();

        assertFalse(telemetry.isEnabled());
        // assertSame requires the very instance returned by OpenTelemetry.noop().
        assertSame(OpenTelemetry.noop(), telemetry.getOpenTelemetry());
        Span span = telemetry.getTracer().spanBuilder("x").startSpan();
        // A span from the no-op tracer neither records nor has a valid context.
        assertFalse(span.isRecording());
        assertFalse(span.getSpanContext().isValid());

        long start = System.nanoTime();
        telemetry.shutdown();
        // Under 100 ms, since there is nothing to flush or wait for.
        assertTrue(System.nanoTime() - start < 100_000_000L);
    }

    /** The environment is only read at builder(), so these run in a child JVM with its own. */
    @Test
    void readsServiceNameEndpointAndEnabledFromTheEnvironment() throws Exception {
        try (OtlpReceiverStub receiver = OtlpReceiverStub.start(0, QUIET)) {
            // The endpoint and service name come only from the OTEL_ variables; the child exports
            // env.span there and prints enabled=true.
            assertEquals("enabled=true", runChild(Map.of(
                "OTEL_SERVICE_NAME", "env-svc",
                "OTEL_EXPORTER_OTLP_ENDPOINT", "http://localhost:" + receiver.port())));
            // runChild waited for the child to exit, and the child's shutdown flushed the span, so
            // the line is already there.
            assertTrue(receiver.lines().contains("traces service=env-svc spans=[env.span]"),
                receiver.lines()::toString);

            // Only "true" in any case enables; any other value turns telemetry off.
            assertEquals("enabled=false", runChild(Map.of("ZALSAVAN_TELEMETRY_ENABLED", "yes")));
        }
    }

    private static String runChild(Map<String, String> env) throws Exception {
        // Runs the same java binary with the same classpath, so EnvChild and the library load in
        // the child.
        ProcessBuilder pb = new ProcessBuilder(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"), EnvChild.class.getName());
        // Removes inherited OTEL_ and ZALSAVAN_ variables so that only the given map shapes the
        // child's settings.
        pb.environment().keySet().removeIf(k -> k.startsWith("OTEL_") || k.startsWith("ZALSAVAN_"));
        pb.environment().putAll(env);
        // Discarding stderr means child logging cannot fill an unread pipe; stdout is read to the
        // end before waitFor.
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process process = pb.start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The child must exit with code 0, or its output is not trusted.
        assertEquals(0, process.waitFor());
        return out.strip();
    }

    /** Child JVM: builds from the environment alone, exports one span, prints whether enabled. */
    static final class EnvChild {
        public static void main(String[] args) {
            // Only the batch delay is set in code; every other setting comes from the environment.
            ZalsaVanTelemetry telemetry = ZalsaVanTelemetry.builder().batchDelayMillis(100).build();
            telemetry.getTracer().spanBuilder("env.span").startSpan().end();
            telemetry.shutdown();
            // Printed after shutdown; this is the one stdout line the parent reads.
            System.out.println("enabled=" + telemetry.isEnabled());
        }
    }
}
