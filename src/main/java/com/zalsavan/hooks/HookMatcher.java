package com.zalsavan.hooks;

import java.util.function.Predicate;

/**
 * Decides which events a hook is applied to; events it does not match never reach the hook.
 *
 * @param <E> the event type
 */
@FunctionalInterface
public interface HookMatcher<E> {

    boolean matches(E event);

    /** A matcher that accepts the events the predicate accepts. */
    static <E> HookMatcher<E> predicate(Predicate<E> predicate) {
        return predicate::test;
    }
}
