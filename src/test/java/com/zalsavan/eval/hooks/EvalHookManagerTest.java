/*
 * Tests the eval handle from DefaultEvalHandleFactory by registering recording hooks and firing
 * events through it. Each recorder is a dynamic proxy that appends one string per call to a shared
 * list. Each test compares that list to the exact expected sequence. The tests check three things:
 * every fireOn method reaches each hook in registration order with its arguments unchanged; a
 * throwing hook is logged while later hooks still run; and disabling the handle drops events until
 * it is enabled again.
 */
package com.zalsavan.eval.hooks;

import com.zalsavan.LogCapture;
import com.zalsavan.planning.PlannerHandle;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class EvalHookManagerTest {

    /**
     * Every recorder built in this test instance writes here; JUnit creates a new instance per
     * test, so the list starts empty in each test.
     */
    private final List<String> received = new ArrayList<>();
    private final EvalContext ctx = new EvalContext("agent-1", "session-1");

    /** A hook recording "name.event[args]" for every event it receives. */
    private EvalHook recorder(String name) {
        return (EvalHook) Proxy.newProxyInstance(EvalHook.class.getClassLoader(), new Class<?>[]{EvalHook.class},
                (proxy, m, args) -> {
                    // An entry looks like "A.onAgentStop[ctx, done]"; the assertions rebuild the
                    // same text from the arguments they passed.
                    received.add(name + "." + m.getName() + Arrays.asList(args));
                    return null;
                });
    }

    /** Distinct argument values per position, so swapped arguments would show. */
    private Object[] argsFor(Method m) {
        Class<?>[] types = m.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            // Values depend on the position, so two parameters of the same type still differ: a
            // String at position 1 is "s1" and at position 2 is "s2". A handle that swapped them
            // would fail the equality check.
            args[i] = t == EvalContext.class ? ctx
                    : t == String.class ? "s" + i
                    : t == long.class ? 100L + i
                    : t == int.class ? i
                    : t == boolean.class ? i % 2 == 0
                    : t == Map.class ? Map.of("k", i)
                    : t == List.class ? List.of(new PlannerHandle.PlanStep("step" + i, Map.of()))
                    : t == Throwable.class ? new IllegalStateException("e" + i)
                    : (Object) ("o" + i);
        }
        return args;
    }

    @Test
    void everyEventReachesAllHooksInRegistrationOrderWithItsArguments() throws Exception {
        EvalHandle handle = new DefaultEvalHandleFactory().create();
        handle.addHook(recorder("A"));
        handle.addHook(recorder("B"));

        int fired = 0;
        for (Method fire : EvalHandle.class.getMethods()) {
            // The expected hook method is derived by replacing the "fireOn" prefix with "on", so
            // fireOnAgentStop must reach onAgentStop.
            if (!fire.getName().startsWith("fireOn")) continue;
            received.clear();
            Object[] args = argsFor(fire);
            fire.invoke(handle, args);
            String event = "on" + fire.getName().substring("fireOn".length());
            assertEquals(List.of("A." + event + Arrays.asList(args), "B." + event + Arrays.asList(args)),
                    received, fire.getName());
            fired++;
        }
        // Confirms the reflection loop found all 14 fire methods; adding or removing one on
        // EvalHandle means changing this number.
        assertEquals(14, fired);
    }

    @Test
    void failingHookIsLoggedAndOthersStillRun() {
        EvalHandle handle = new DefaultEvalHandleFactory().create();
        handle.addHook(new EvalHook() {
            @Override public void onBeforeChat(EvalContext c, String msg) { throw new IllegalStateException("boom"); }
        });
        handle.addHook(recorder("B"));

        // The first hook throws, yet B still receives the event, and the captured output names the
        // hook method and the exception message.
        String log = LogCapture.capture(() -> handle.fireOnBeforeChat(ctx, "hi"));
        assertEquals(List.of("B.onBeforeChat[" + ctx + ", hi]"), received);
        assertTrue(log.contains("failed in onBeforeChat: boom"), log);
    }

    @Test
    void disabledManagerDropsEvents() {
        EvalHandle handle = new DefaultEvalHandleFactory().create();
        handle.addHook(recorder("A"));
        handle.setEnabled(false);
        handle.fireOnAgentStart(ctx, "agent-1", "session-1");
        handle.fireOnAgentStop(ctx, "done");
        assertEquals(List.of(), received);

        // Events fired while disabled are not replayed, so only this later onAgentStop is
        // recorded.
        handle.setEnabled(true);
        handle.fireOnAgentStop(ctx, "done");
        assertEquals(List.of("A.onAgentStop[" + ctx + ", done]"), received);
    }
}
