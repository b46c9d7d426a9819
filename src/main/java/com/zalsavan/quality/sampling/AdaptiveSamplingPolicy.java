package com.zalsavan.quality.sampling;

import com.zalsavan.observability.events.EventLevel;

import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Backpressure-driven adaptive sampling. When downstream sink
 * utilisation crosses configurable water marks, the policy
 * lowers the retention rate of non-critical events to relieve pressure.
 *
 * <p><strong>Trigger.</strong> {@link BackpressureSignal#utilisation()}
 * returns a {@code 0.0 – 1.0} fraction. Below
 * {@code lowWaterMark} the policy is a no-op (passes the
 * delegate's decision through unchanged). Between low and high
 * water marks, the policy linearly steps down the
 * retention rate from `1.0 → 0.0`. At or above high water, the
 * policy drops every event whose level is below the
 * {@code criticalLevel}.
 *
 * <p><strong>Decision composition.</strong> Above-low watermark
 * pressure keeps an event with the ramp's retention as its chance and
 * drops the rest; a kept {@link SamplingDecision.Capture} becomes a
 * {@link SamplingDecision.CaptureDownsampled}. A delegate decision of
 * {@link SamplingDecision.Drop} stays {@code Drop}; the policy
 * cannot make a dropped event captured. A
 * {@link SamplingDecision.CaptureDownsampled} from the delegate is
 * multiplied with the pressure-derived rate so both layers
 * compose.
 *
 * <p><strong>Delegation.</strong> Once backpressure is engaged the
 * underlying tenant / level rules still apply — only the rate gets
 * pushed down.
 *
 * <p><strong>Thread safety.</strong> Configuration is immutable and
 * the pressure-drop counter is an {@link AtomicLong}. Safe to share.
 */
public final class AdaptiveSamplingPolicy implements EventSamplingPolicy {

    /**
     * Pluggable backpressure source.
     */
    @FunctionalInterface
    public interface BackpressureSignal {
        /**
         * @return current pressure score in {@code [0.0, 1.0]}.
         *         {@code 0.0} = sink empty / no pressure;
         *         {@code 1.0} = sink at capacity.
         */
        double utilisation();
    }

    private final EventSamplingPolicy delegate;
    private final BackpressureSignal signal;
    private final double lowWaterMark;
    private final double highWaterMark;
    private final EventLevel criticalLevel;
    /**
     * Counts only the drops this policy returns itself: the hard drop at or above high water, and
     * the events the ramp sheds when its draw against the retention misses.
     */
    private final AtomicLong droppedDueToPressure = new AtomicLong();

    /**
     * @param delegate       the underlying policy consulted
     *                       BEFORE pressure overrides; must
     *                       not be {@code null}
     * @param signal         backpressure source; must not be
     *                       {@code null}
     * @param lowWaterMark   pressure threshold where downsampling
     *                       begins; in {@code [0.0, 1.0)}
     * @param highWaterMark  pressure threshold where non-critical
     *                       events drop entirely; in
     *                       {@code (lowWaterMark, 1.0]}
     * @param criticalLevel  minimum level treated as critical;
     *                       must not be {@code null}
     */
    public AdaptiveSamplingPolicy(EventSamplingPolicy delegate,
                                  BackpressureSignal signal,
                                  double lowWaterMark,
                                  double highWaterMark,
                                  EventLevel criticalLevel) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.signal = Objects.requireNonNull(signal, "signal");
        this.criticalLevel = Objects.requireNonNull(criticalLevel, "criticalLevel");
        // lowWaterMark must sit in [0.0, 1.0), so there is always room for a higher high-water
        // mark.
        if (lowWaterMark < 0.0 || lowWaterMark >= 1.0) {
            throw new IllegalArgumentException(
                "lowWaterMark must be in [0.0, 1.0): " + lowWaterMark);
        }
        // highWaterMark must be strictly above lowWaterMark. This keeps the ramp's range positive,
        // so the division in sample never divides by zero.
        if (highWaterMark <= lowWaterMark || highWaterMark > 1.0) {
            throw new IllegalArgumentException(
                "highWaterMark must be in (lowWaterMark, 1.0]: " + highWaterMark);
        }
        this.lowWaterMark = lowWaterMark;
        this.highWaterMark = highWaterMark;
    }

    /**
     * Convenience constructor with defaults:
     * low-water = 0.5, high-water = 0.9, critical = ERROR.
     */
    public AdaptiveSamplingPolicy(EventSamplingPolicy delegate, BackpressureSignal signal) {
        // With these defaults, utilisation 0.7 gives pressure (0.7 − 0.5) / 0.4 = 0.5 and a
        // retention of 0.5.
        this(delegate, signal, 0.5, 0.9, EventLevel.ERROR);
    }

    @Override
    public SamplingDecision sample(SamplingInput input) {
        // Readings outside [0, 1] are pinned to the nearest bound before they are compared with
        // the water marks.
        double u = clamp(signal.utilisation(), 0.0, 1.0);
        // The delegate is consulted on every call, before any pressure check. A stateful delegate
        // therefore sees every event, even when pressure later overrides its decision.
        SamplingDecision base = delegate.sample(input);

        if (u < lowWaterMark) {
            // No pressure — pass through delegate's decision.
            return base;
        }

        // Critical events always pass (subject to delegate's
        // pre-pressure decision — Drop stays Drop).
        if (input.level().ordinal() >= criticalLevel.ordinal()) {
            // Severity is compared by enum ordinal, so this depends on EventLevel declaring more
            // severe levels later.
            return base;
        }

        // Pressure-driven hard drop for non-critical.
        if (u >= highWaterMark) {
            droppedDueToPressure.incrementAndGet();
            return SamplingDecision.Drop.INSTANCE;
        }

        // Linearly ramp from 1.0 (at lowWaterMark) to 0.0
        // (at highWaterMark). Multiply with delegate's rate if
        // it already emitted CaptureDownsampled.
        double range = highWaterMark - lowWaterMark;
        // Here u is in [low, high), so pressure is in [0, 1). Example: low 0.5, high 0.9, u 0.8
        // gives 0.3 / 0.4 = 0.75 and a retention of 0.25.
        double pressure = (u - lowWaterMark) / range;          // [0, 1)
        double retention = 1.0 - pressure;                     // (0, 1]

        if (base instanceof SamplingDecision.Drop) {
            // Delegate already dropped — respect that.
            return base;
        }
        // Keep the event with probability retention, as the other rate-based policies draw. A
        // non-positive retention always misses, so CaptureDownsampled never gets a rate of 0.
        if (ThreadLocalRandom.current().nextDouble() >= retention) {
            droppedDueToPressure.incrementAndGet();
            return SamplingDecision.Drop.INSTANCE;
        }
        if (base instanceof SamplingDecision.CaptureDownsampled cd) {
            // Both factors are in (0, 1], so the product stays valid for CaptureDownsampled.
            // Delegate rate 0.1 times retention 0.5 reports 0.05.
            double composite = cd.samplingRate() * retention;
            return new SamplingDecision.CaptureDownsampled(composite);
        }
        // base was Capture — apply pressure rate.
        if (retention >= 1.0) {
            return base;
        }
        // Report the pressure-derived retention rate.
        return new SamplingDecision.CaptureDownsampled(retention);
    }

    /** Count of events this policy has dropped due to pressure alone. */
    public long droppedDueToPressureCount() {
        return droppedDueToPressure.get();
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
