/*
 * Checks AgentLogger's structured entries and its timed helper. While an entry logs, the agent id,
 * trace id and span id sit in the SLF4J MDC, and the caller's MDC is restored afterwards. A probe
 * object whose toString runs during rendering snapshots the MDC at that moment. The class swaps in
 * a BasicMDCAdapter by reflection for all tests, restores the original afterwards, and clears the
 * MDC after each test.
 */
package com.zalsavan.quality.observability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalsavan.LogCapture;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.slf4j.helpers.BasicMDCAdapter;
import org.slf4j.spi.MDCAdapter;

class AgentLoggerTest {

    /**
     * Saved so restoreMdc can put it back after the last test.
     */
    private static MDCAdapter originalAdapter;

    // slf4j-simple, the test backend, keeps no MDC; a working adapter stands in while these run
    @BeforeAll
    static void useWorkingMdc() throws Exception {
        originalAdapter = MDC.getMDCAdapter();
        setMdcAdapter(new BasicMDCAdapter());
    }

    @AfterAll
    static void restoreMdc() throws Exception {
        setMdcAdapter(originalAdapter);
    }

    /**
     * Sets the private static MDC_ADAPTER field of SLF4J's MDC, so it depends on MDC having a
     * field with exactly that name.
     */
    private static void setMdcAdapter(MDCAdapter adapter) throws Exception {
        Field field = MDC.class.getDeclaredField("MDC_ADAPTER");
        field.setAccessible(true);
        field.set(null, adapter);
    }

    @AfterEach
    void restore() {
        // Clearing stops MDC keys set by one test from leaking into the next.
        MDC.clear();
    }

    @Test
    void entryCarriesFieldsAndIdsInMdcThenRestoresIt() {
        TraceContext trace = TraceContext.newTrace("conversation");
        // This outer agentId must survive the logging and be restored afterwards.
        MDC.put("agentId", "outer");
        // Its text is built while the entry logs, so it shows the MDC of that moment
        Map<String, String> seen = new HashMap<>();
        Object mdcProbe = new Object() {
            @Override
            public String toString() {
                seen.putAll(MDC.getCopyOfContextMap());
                return "probe";
            }
        };

        String out = LogCapture.capture(() -> {
            AgentLogger.forAgent("a-1").withTrace(trace).info("Started")
                .with("k", "v").log();
            AgentLogger.forAgent("a-1").withTrace(trace).info("Probe").with("mdc", mdcProbe).log();
        });

        // Fields are rendered after the message in braces, as k="v".
        assertTrue(out.contains("Started {k=\"v\"}"), out);
        assertEquals("a-1", seen.get("agentId"));
        assertEquals(trace.getTraceId(), seen.get("traceId"));
        assertEquals(trace.getSpanId(), seen.get("spanId"));
        // Afterwards the caller's agentId is back and the traceId the logger added is gone.
        assertEquals("outer", MDC.get("agentId"));
        assertNull(MDC.get("traceId"));
    }

    @Test
    void timedReturnsResultOrLogsFailureAndRethrows() {
        AgentLogger logger = AgentLogger.forAgent("a-1");
        // On success timed returns the supplier's value as is.
        assertEquals(42, logger.timed("compute", () -> 42));

        IllegalStateException boom = new IllegalStateException("boom");
        String out = LogCapture.capture(() -> assertSame(boom, assertThrows(IllegalStateException.class,
            () -> logger.timed("load", () -> { throw boom; }))));
        assertTrue(out.contains("Operation failed") && out.contains("operation=\"load\""), out);
        // A failure marks TraceContext.current() with ERROR status, so timed works on the current
        // trace context.
        assertEquals(TraceContext.SpanStatus.ERROR, TraceContext.current().getStatus());
    }
}
