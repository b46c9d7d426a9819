package com.zalsavan.observability.events;

import java.util.concurrent.Callable;

/**
 * The context of the agent running on the current thread (tenant, session, agent, trace).
 * {@link #wrap(Callable)} carries it over to tasks run on other threads.
 */
public final class AgentContext {

    private static final ThreadLocal<EventContext> CURRENT = new ThreadLocal<>();

    private AgentContext() {
    }

    /** The current thread's context, or {@link EventContext#empty()} when none is set. */
    public static EventContext current() {
        EventContext context = CURRENT.get();
        return context == null ? EventContext.empty() : context;
    }

    /** Binds a context to the current thread; null clears it. */
    public static void set(EventContext context) {
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }

    /**
     * Wraps a task so that it runs with the context of the thread calling this method; the
     * running thread's own context is restored afterwards.
     */
    public static <T> Callable<T> wrap(Callable<T> task) {
        EventContext captured = CURRENT.get();
        return () -> {
            EventContext previous = CURRENT.get();
            set(captured);
            try {
                return task.call();
            } finally {
                set(previous);
            }
        };
    }
}
