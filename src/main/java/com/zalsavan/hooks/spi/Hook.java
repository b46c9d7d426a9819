package com.zalsavan.hooks.spi;

import com.zalsavan.hooks.HookResult;

/**
 * A synchronous hook the framework applies to an event before acting on it; its
 * {@link HookResult} allows or blocks the action.
 *
 * @param <E> the event type the hook handles
 */
@FunctionalInterface
public interface Hook<E> {

    HookResult<E> apply(E event);
}
