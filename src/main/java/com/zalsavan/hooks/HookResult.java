package com.zalsavan.hooks;

/**
 * The verdict of a {@link com.zalsavan.hooks.spi.Hook} on one event: let the action go on
 * ({@link Allow}) or stop it ({@link Block}) with a reason.
 *
 * @param <E> the event type the hook handles
 */
public sealed interface HookResult<E> permits HookResult.Allow, HookResult.Block {

    /** Lets the action proceed. Carries nothing, so one shared instance serves every event type. */
    final class Allow<E> implements HookResult<E> {
        private static final Allow<?> INSTANCE = new Allow<>();

        private Allow() {}

        @SuppressWarnings("unchecked")
        public static <E> Allow<E> instance() {
            return (Allow<E>) INSTANCE;
        }

        @Override
        public String toString() {
            return "Allow";
        }
    }

    /**
     * Stops the action.
     *
     * @param reason   why the action was stopped
     * @param severity how serious the reason is
     */
    record Block<E>(String reason, Severity severity) implements HookResult<E> {
    }
}
