/*
 * Checks a pool that keeps at most one warm process sandbox. Each test borrows leases and
 * identifies the sandbox behind a lease from the last audit event that a run appends to the shared
 * events list. The tests cover reuse of a returned sandbox, the ephemeral fallback when the only
 * slot is leased, and shutdown. idOf relies on each execute adding an event, so the last event
 * belongs to the lease just run.
 */
package com.zalsavan.quality.sandbox;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class SandboxPoolTest {

    private final List<SandboxExecutionEvent> events = new CopyOnWriteArrayList<>();
    /**
     * The capacity argument of 1 means that one outstanding lease takes the only warm sandbox, so
     * a second borrow is starved.
     */
    private final SandboxPool pool = new SandboxPool(new ProcessSandboxFactory(events::add),
            SandboxSpec.builder().warmable(true).build(), 1, Duration.ZERO);
    private static final Command TRUE = new Command(List.of("true"));

    /** Id of the process sandbox behind a lease, read from the audit event of one run. */
    private String idOf(Sandbox lease) {
        lease.execute(TRUE);
        return events.get(events.size() - 1).sandboxId();
    }

    @Test
    void closedLeaseIsReusedAndStarvedBorrowGetsEphemeralSandbox() {
        SandboxPool.Lease first = pool.borrow();
        String warm = idOf(first);
        first.close();
        SandboxPool.Lease second = pool.borrow();
        assertEquals(warm, idOf(second));

        // The warm sandbox is still leased through second, so this borrow gets a different,
        // ephemeral sandbox, and closing it ends that sandbox.
        SandboxPool.Lease ephemeral = pool.borrow();
        assertNotEquals(warm, idOf(ephemeral));
        ephemeral.close();
        assertThrows(SandboxException.class, () -> ephemeral.execute(TRUE));
        second.close();
        // Only the warm sandbox goes back to the idle set; the closed ephemeral one is not
        // counted.
        assertEquals(1, pool.idleSize());
        assertEquals(0, pool.outstandingLeases());
    }

    @Test
    void closeTerminatesIdleSandboxesAndRefusesBorrows() {
        SandboxPool.Lease lease = pool.borrow();
        lease.close();
        pool.close();
        assertEquals(0, pool.idleSize());
        // The lease still points at the sandbox the pool held idle, now terminated.
        assertThrows(SandboxException.class, () -> lease.execute(TRUE));
        assertThrows(SandboxException.class, pool::borrow);
    }
}
