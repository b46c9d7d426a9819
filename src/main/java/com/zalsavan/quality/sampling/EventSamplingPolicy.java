package com.zalsavan.quality.sampling;

/**
 * Stable SPI for event sampling. Plugged into the
 * {@link SamplingAgentEventPublisher} decorator (and its
 * {@link SamplingLLMCallPublisher} sibling) to gate whether a
 * given event reaches the underlying publisher.
 *
 * <p><strong>Threading.</strong> Implementations are invoked on
 * whatever thread calls publish. Stateless policies
 * (rate-only / level-only) layer over multiple threads without
 * additional locking. Stateful policies that DO hold mutable
 * counters MUST be thread-safe (typically via
 * {@link java.util.concurrent.atomic.AtomicLong}).
 */
public interface EventSamplingPolicy {

    /**
     * Decide whether the event should be published.
     *
     * @param input the event's type, level, and trace context
     * @return the sampling decision; never {@code null}
     */
    SamplingDecision sample(SamplingInput input);
}
