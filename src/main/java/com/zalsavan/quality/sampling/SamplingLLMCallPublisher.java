package com.zalsavan.quality.sampling;

import com.zalsavan.llm.observability.LLMCallLog;
import com.zalsavan.llm.observability.LLMCallPublisher;
import com.zalsavan.observability.events.EventContext;
import com.zalsavan.observability.events.EventLevel;

import java.util.Objects;

/**
 * {@link LLMCallPublisher} decorator that consults an
 * {@link EventSamplingPolicy} per LLM call. Failed calls
 * (where {@link LLMCallLog#isFailure()} is true)
 * are sampled at {@link EventLevel#ERROR};
 * successful calls at {@link EventLevel#INFO}.
 *
 * <p>The kind is fixed at {@link #EVENT_KIND} — the policy
 * filters LLM call volume independent of any other event family.
 */
public final class SamplingLLMCallPublisher implements LLMCallPublisher {

    /**
     * Stable kind stamped on the policy's input.
     */
    public static final String EVENT_KIND = "llm.called";

    private final LLMCallPublisher delegate;
    private final EventSamplingPolicy policy;

    public SamplingLLMCallPublisher(LLMCallPublisher delegate, EventSamplingPolicy policy) {
        this.delegate = Objects.requireNonNull(delegate, "delegate cannot be null");
        this.policy = Objects.requireNonNull(policy, "policy cannot be null");
    }

    @Override
    public void publish(LLMCallLog call) {
        if (call == null) {
            // A null call bypasses the policy and is handed to the delegate unchanged.
            delegate.publish(null);
            return;
        }
        if (shouldPublish(call)) {
            delegate.publish(call);
        }
    }

    boolean shouldPublish(LLMCallLog call) {
        // Level comes only from the failure flag. A level-based policy therefore samples failures
        // at its ERROR rate and successes at its INFO rate.
        EventLevel level = call.isFailure() ? EventLevel.ERROR : EventLevel.INFO;
        EventContext ctx = call.context() != null ? call.context() : EventContext.empty();
        // Because the kind is fixed, the rule patterns "*", "llm.*" and "llm.called" all match
        // every LLM call.
        return policy.sample(new SamplingInput(EVENT_KIND, level, ctx)).shouldPublish();
    }
}
