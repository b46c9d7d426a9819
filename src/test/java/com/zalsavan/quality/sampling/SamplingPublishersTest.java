package com.zalsavan.quality.sampling;

import com.zalsavan.events.ThoughtEvent;
import com.zalsavan.events.ToolCallEndEvent;
import com.zalsavan.events.ZalsaVanEvent;
import com.zalsavan.llm.observability.ErrorInfo;
import com.zalsavan.llm.observability.LLMCallLog;
import com.zalsavan.observability.events.CollectingEventPublisher;
import com.zalsavan.observability.events.EventContext;
import com.zalsavan.observability.events.EventLevel;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SamplingPublishersTest {

    private static final ZalsaVanEvent THOUGHT = new ThoughtEvent("e1", Instant.now(), "hm", 1);
    private static final ZalsaVanEvent TOOL_END =
            new ToolCallEndEvent("e2", Instant.now(), "c1", "shell", "ok", true, null, 5);

    private static SamplingInput input(EventLevel level, String tenant) {
        return new SamplingInput("thought", level, new EventContext(tenant, null, null, null));
    }

    @Test
    void ruleBasedPublisherForwardsAndDropsByKindAndLevel() {
        CollectingEventPublisher sink = new CollectingEventPublisher();
        RuleBasedSamplingPolicy policy = RuleBasedSamplingPolicy.builder()
                .drop("tool.call.*")
                .capture("*", EventLevel.WARN, null)
                .defaultDrop()
                .build();
        SamplingAgentEventPublisher publisher = new SamplingAgentEventPublisher(sink, policy);

        publisher.publish(TOOL_END, EventLevel.ERROR, EventContext.empty());
        publisher.publish(THOUGHT, EventLevel.INFO, EventContext.empty());
        publisher.publish(THOUGHT, EventLevel.WARN, null);

        assertEquals(List.of(THOUGHT), sink.events);
    }

    @Test
    void kindPatternsMatchOneSegmentUnderTheirPrefix() {
        RuleBasedSamplingPolicy policy = RuleBasedSamplingPolicy.builder()
                .drop("tool.*").defaultCapture().build();

        assertTrue(policy.sample(new SamplingInput("tool.call.end", EventLevel.INFO,
                EventContext.empty())).shouldPublish());
        assertFalse(policy.sample(new SamplingInput("tool.call", EventLevel.INFO,
                EventContext.empty())).shouldPublish());
    }

    @Test
    void priorityPolicyKeepsWarnAndAbove() {
        PriorityBasedSamplingPolicy policy = new PriorityBasedSamplingPolicy(
                Map.of(EventLevel.INFO, 0.0, EventLevel.DEBUG, 0.0));

        assertFalse(policy.sample(input(EventLevel.INFO, null)).shouldPublish());
        assertTrue(policy.sample(input(EventLevel.WARN, null)).shouldPublish());
        assertTrue(policy.sample(input(EventLevel.CRITICAL, null)).shouldPublish());
    }

    @Test
    void tenantPolicyRoutesByTenantElseDefault() {
        EventSamplingPolicy dropAll = in -> SamplingDecision.Drop.INSTANCE;
        TenantPolicySamplingPolicy policy = TenantPolicySamplingPolicy.builder()
                .tenant("quiet", dropAll)
                .defaultPolicy(SamplingPolicies.verbose())
                .build();

        assertFalse(policy.sample(input(EventLevel.ERROR, "quiet")).shouldPublish());
        assertTrue(policy.sample(input(EventLevel.DEBUG, "loud")).shouldPublish());
        assertTrue(policy.sample(input(EventLevel.DEBUG, null)).shouldPublish());
    }

    @Test
    void adaptivePolicyDropsNonCriticalAtHighWaterAndPassesBelowLowWater() {
        double[] utilisation = {0.95};
        AdaptiveSamplingPolicy policy = new AdaptiveSamplingPolicy(
                SamplingPolicies.verbose(), () -> utilisation[0]);

        assertFalse(policy.sample(input(EventLevel.INFO, null)).shouldPublish());
        assertTrue(policy.sample(input(EventLevel.ERROR, null)).shouldPublish());
        assertEquals(1, policy.droppedDueToPressureCount());

        utilisation[0] = 0.7; // halfway up the ramp: about half are kept, each at rate 0.5
        int kept = 0;
        for (int i = 0; i < 4000; i++) {
            SamplingDecision d = policy.sample(input(EventLevel.INFO, null));
            if (d.shouldPublish()) {
                kept++;
                assertEquals(0.5, assertInstanceOf(SamplingDecision.CaptureDownsampled.class, d).samplingRate(), 1e-9);
            }
        }
        assertTrue(kept > 1500 && kept < 2500, "kept " + kept);
        assertEquals(1 + 4000 - kept, policy.droppedDueToPressureCount());

        utilisation[0] = 0.1;
        assertInstanceOf(SamplingDecision.Capture.class, policy.sample(input(EventLevel.DEBUG, null)));
    }

    @Test
    void llmCallPublisherSamplesFailuresAtErrorAndSuccessesAtInfo() {
        List<LLMCallLog> sink = new ArrayList<>();
        SamplingLLMCallPublisher publisher = new SamplingLLMCallPublisher(sink::add,
                new PriorityBasedSamplingPolicy(Map.of(EventLevel.INFO, 0.0)));
        LLMCallLog ok = LLMCallLog.builder().callId("ok").provider("p").model("m").build();
        LLMCallLog failed = LLMCallLog.builder().callId("failed").provider("p").model("m")
                .error(new ErrorInfo("IOException", "reset", 503, null, true)).build();

        publisher.publish(ok);
        publisher.publish(failed);

        assertEquals(List.of(failed), sink);
    }
}
