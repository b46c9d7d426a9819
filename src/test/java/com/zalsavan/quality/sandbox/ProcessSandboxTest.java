package com.zalsavan.quality.sandbox;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessSandboxTest {

    private final List<SandboxExecutionEvent> events = new CopyOnWriteArrayList<>();
    private final SandboxFactory factory = new ProcessSandboxFactory(events::add);

    private static Command sh(String script) {
        return new Command(List.of("sh", "-c", script));
    }

    private static SandboxSpec limits(long timeoutMs, long maxBytes) {
        return SandboxSpec.builder().resourceLimits(new ResourceLimits(Duration.ofMillis(timeoutMs), maxBytes)).build();
    }

    @Test
    void serviceLoaderPrefersProcessAndFindsWasmStub() {
        assertEquals("process", SandboxFactory.preferred().id());
        assertEquals("process", SandboxFactory.byId("process").id());
        SandboxFactory wasm = SandboxFactory.byId("WASM");
        assertInstanceOf(WasmSandboxFactory.class, wasm);
        assertThrows(SandboxException.class, () -> wasm.create(SandboxSpec.builder().build()));
        assertThrows(SandboxException.class, () -> SandboxFactory.byId("docker"));
    }

    @Test
    void runsWithSpecEnvAndWorkingDirAndAuditsEachRun(@TempDir Path dir) throws Exception {
        SandboxSpec spec = SandboxSpec.builder().image("local").env(Map.of("GREETING", "hi"))
                .workingDir(dir.toString()).build();
        try (Sandbox sandbox = SandboxFactory.preferred().create(spec)) {
            assertEquals(0, sandbox.execute(sh("echo ok")).exitCode());
        }
        try (Sandbox sandbox = factory.create(spec)) {
            SandboxResult r = sandbox.execute(sh("echo $GREETING; pwd; echo oops >&2; exit 3"));
            assertEquals(3, r.exitCode());
            assertEquals("hi\n" + dir.toRealPath() + "\n", r.stdoutString());
            assertEquals("oops\n", r.stderrString());
            assertFalse(r.timedOut() || r.outputTruncated() || r.success());
            assertTrue(r.resourceUsage().wallClockMs() >= 0);
            assertEquals(ResourceUsage.UNKNOWN, r.resourceUsage().peakMemoryMb());
            sandbox.execute(sh("true"));
        }
        assertEquals(2, events.size());
        SandboxExecutionEvent e = events.get(0);
        assertEquals("process", e.backend());
        assertEquals("local", e.image());
        assertEquals(List.of("sh", "-c", "echo $GREETING; pwd; echo oops >&2; exit 3"), e.argv());
        assertEquals(3, e.exitCode());
        assertFalse(e.timedOut());
        assertEquals("deny-all", e.networkPolicy());
        assertEquals(e.sandboxId(), events.get(1).sandboxId());
    }

    @Test
    void timeoutKillsTheProcess() {
        try (Sandbox sandbox = factory.create(limits(200, 1024))) {
            long start = System.nanoTime();
            SandboxResult r = sandbox.execute(sh("sleep 5; echo late"));
            assertTrue(System.nanoTime() - start < 1_000_000_000L, "took too long");
            assertTrue(r.timedOut());
            assertEquals("", r.stdoutString());
            assertTrue(events.get(0).timedOut());
        }
    }

    @Test
    void outputBeyondTheCapIsCutAndFlagged() {
        try (Sandbox sandbox = factory.create(limits(10_000, 10))) {
            SandboxResult r = sandbox.execute(sh("head -c 100000 /dev/zero | tr '\\0' x; echo err >&2"));
            assertEquals("xxxxxxxxxx", r.stdoutString());
            assertEquals("err\n", r.stderrString());
            assertTrue(r.outputTruncated());
            assertEquals(0, r.exitCode());
            assertFalse(r.success());
        }
    }

    @Test
    void stopEndsRunningWorkAndTerminateRefusesFurtherRuns() throws Exception {
        Sandbox sandbox = factory.create(limits(10_000, 1024));
        CompletableFuture<SandboxResult> run = CompletableFuture.supplyAsync(() -> sandbox.execute(sh("sleep 5")));
        // stop() reaches only a started process, so ask until the run ends (well before sleep's 5 s).
        long deadline = System.nanoTime() + 2_000_000_000L;
        while (!run.isDone() && System.nanoTime() < deadline) {
            sandbox.stop();
            Thread.sleep(20);
        }
        SandboxResult r = run.getNow(null);
        assertNotNull(r, "stop() did not end the run");
        assertFalse(r.timedOut());
        assertNotEquals(0, r.exitCode());
        sandbox.terminate();
        assertThrows(SandboxException.class, () -> sandbox.execute(sh("true")));
    }

    @Test
    void missingExecutableIsASandboxException() {
        try (Sandbox sandbox = factory.create(SandboxSpec.builder().build())) {
            assertThrows(SandboxException.class, () -> sandbox.execute(new Command(List.of("/no/such/binary"))));
        }
        assertTrue(events.isEmpty());
    }
}
