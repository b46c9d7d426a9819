/*
 * Checks the Prometheus exporter, which serves its own registry over HTTP at /metrics and records
 * LLM calls as labelled counters. After start it also mirrors the "agent.active" gauge from the
 * Metrics singleton on a background thread. The test takes a free port, starts the exporter,
 * scrapes and matches lines of the text format, then stops it and checks the port refuses
 * connections. It then starts the same exporter again. Metrics is process-wide, so each finally
 * resets the gauge to 0 for other tests.
 */
package com.zalsavan.quality.observability;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.prometheus.metrics.model.registry.PrometheusRegistry;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class PrometheusMetricsExporterTest {

    private static String scrape(int port) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/metrics")).build(),
            HttpResponse.BodyHandlers.ofString());
        return response.body();
    }

    /**
     * A line matches when it starts with the name followed by "{" or a space, contains every label
     * text, and ends with a space and the value; the name check keeps metrics that share a prefix
     * apart.
     */
    private static boolean hasLine(String body, String name, String value, String... labels) {
        return body.lines().anyMatch(line -> {
            if (!line.startsWith(name + "{") && !line.startsWith(name + " ")) {
                return false;
            }
            for (String label : labels) {
                if (!line.contains(label)) {
                    return false;
                }
            }
            // Values appear as the text format prints them, such as "1.0" for a count of one.
            return line.endsWith(" " + value);
        });
    }

    /** The sync from Metrics runs on its own thread right after start(), so the gauge may lag. */
    private static void awaitActiveAgents(int port, String value) throws Exception {
        String body = scrape(port);
        // Polls every 50 ms for up to five seconds, then asserts once more so a failure prints the
        // last body scraped.
        long deadline = System.currentTimeMillis() + 5000;
        while (!hasLine(body, "zalsavan_agent_active", value) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            body = scrape(port);
        }
        assertTrue(hasLine(body, "zalsavan_agent_active", value), body);
    }

    @Test
    void servesRecordedMetricsAndMirrorsActiveAgentGauge() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; closing the socket releases it for the
        // exporter.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        PrometheusMetricsExporter exporter = PrometheusMetricsExporter.builder()
            .port(port).registry(new PrometheusRegistry()).build();
        // The gauge is set before start so the first sync can already mirror 3.
        Metrics.getInstance().setGauge("agent.active", 3);
        exporter.start();
        try {
            exporter.recordLlmCall("anthropic", "m-1", 500, 200, 1200.0);
            // 33 more calls with providers vendor-0 through vendor-32 test the cap on distinct
            // provider labels.
            for (int i = 0; i <= 32; i++) {
                exporter.recordLlmCall("vendor-" + i, "m-1", 1, 1, 10.0);
            }

            String body = scrape(port);
            assertTrue(hasLine(body, "zalsavan_llm_calls_total", "1.0",
                "provider=\"anthropic\"", "model=\"m-1\"", "status=\"success\""), body);
            assertTrue(hasLine(body, "zalsavan_llm_prompt_tokens_total", "500.0", "provider=\"anthropic\""), body);
            assertTrue(hasLine(body, "zalsavan_llm_completion_tokens_total", "200.0", "provider=\"anthropic\""), body);
            // vendor-31 is expected under its own label, while exactly one call is expected to be
            // counted as provider="other", so distinct provider values are bounded.
            assertTrue(hasLine(body, "zalsavan_llm_calls_total", "1.0", "provider=\"vendor-31\""), body);
            assertTrue(hasLine(body, "zalsavan_llm_calls_total", "1.0", "provider=\"other\""), body);

            // The gauge is synced on another thread, so this waits for it instead of asserting at
            // once.
            awaitActiveAgents(port, "3.0");
        } finally {
            exporter.stop();
            Metrics.getInstance().setGauge("agent.active", 0);
        }
        // A final copy is needed for the lambda below.
        final int closedPort = port;
        // After stop, connecting to the port is refused, so the server has released it.
        assertThrows(ConnectException.class, () -> {
            try (Socket socket = new Socket("localhost", closedPort)) {
                socket.getPort();
            }
        });

        // A stopped exporter starts again and serves and syncs as before.
        Metrics.getInstance().setGauge("agent.active", 2);
        exporter.start();
        try {
            awaitActiveAgents(port, "2.0");
        } finally {
            exporter.stop();
            Metrics.getInstance().setGauge("agent.active", 0);
        }
    }
}
