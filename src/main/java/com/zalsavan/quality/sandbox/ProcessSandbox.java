package com.zalsavan.quality.sandbox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Runs each {@link Command} as a local child process, created by {@link ProcessSandboxFactory}.
 *
 * <p>The process sees only the spec's {@code env} (not this JVM's environment) and starts in the
 * spec's {@code workingDir}. The spec's {@link ResourceLimits} are enforced: the process (and its
 * descendants) is killed once the wall-clock timeout passes, and each of stdout / stderr keeps at
 * most {@code maxOutputBytes}. The {@code image}, file-system mounts and network policy are not
 * isolated by this backend — they are only carried into the audit event.
 */
public final class ProcessSandbox implements Sandbox {

    private final String id = UUID.randomUUID().toString();
    private final SandboxSpec spec;
    private final SandboxExecutionListener listener;
    /** Processes of the executions in flight, so stop / terminate can reach them. */
    private final Set<Process> running = ConcurrentHashMap.newKeySet();
    private volatile boolean terminated;

    ProcessSandbox(SandboxSpec spec, SandboxExecutionListener listener) {
        this.spec = Objects.requireNonNull(spec, "spec");
        this.listener = Objects.requireNonNull(listener, "listener");
    }

    @Override
    public SandboxSpec spec() {
        return spec;
    }

    @Override
    public SandboxResult execute(Command command) {
        if (terminated) {
            throw new SandboxException("Sandbox " + id + " is terminated");
        }
        ProcessBuilder pb = new ProcessBuilder(command.argv());
        pb.environment().clear();
        pb.environment().putAll(spec.env());
        spec.workingDir().map(File::new).ifPresent(pb::directory);

        ResourceLimits limits = spec.resourceLimits();
        long start = System.nanoTime();
        Process process;
        try {
            process = pb.start();
        } catch (IOException e) {
            SandboxException ex = new SandboxException("Cannot start " + command.argv() + ": " + e.getMessage());
            ex.initCause(e);
            throw ex;
        }
        running.add(process);
        try {
            Capture out = Capture.start(process.getInputStream(), limits.maxOutputBytes());
            Capture err = Capture.start(process.getErrorStream(), limits.maxOutputBytes());
            boolean timedOut = false;
            try {
                if (!process.waitFor(limits.wallClockTimeout().toNanos(), TimeUnit.NANOSECONDS)) {
                    timedOut = true;
                    kill(process);
                }
                int exitCode = process.waitFor();
                out.thread.join();
                err.thread.join();
                ResourceUsage usage = new ResourceUsage(ResourceUsage.UNKNOWN, ResourceUsage.UNKNOWN,
                        ResourceUsage.UNKNOWN, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
                SandboxResult result = new SandboxResult(exitCode, out.buffer.toByteArray(), err.buffer.toByteArray(),
                        usage, timedOut, out.truncated || err.truncated);
                listener.onExecution(new SandboxExecutionEvent(UUID.randomUUID().toString(), Instant.now(), id,
                        "process", spec.image(), command.argv(), exitCode, timedOut, usage,
                        spec.networkPolicy().label()));
                return result;
            } catch (InterruptedException ie) {
                kill(process);
                Thread.currentThread().interrupt();
                throw new SandboxException("Interrupted while running " + command.argv());
            }
        } finally {
            running.remove(process);
        }
    }

    @Override
    public void stop() {
        // SIGTERM to the process and its descendants: the command may clean up and exit on its own.
        running.forEach(process -> {
            List<ProcessHandle> descendants = process.descendants().toList();
            process.destroy();
            descendants.forEach(ProcessHandle::destroy);
        });
    }

    @Override
    public void terminate() {
        // Idempotent: a second call only kills what is still running.
        terminated = true;
        running.forEach(ProcessSandbox::kill);
    }

    /**
     * Kills the process and its descendants, which would otherwise keep the output pipes open. The
     * process goes first, so a shell cannot run its next command once the child it waits on dies.
     */
    private static void kill(Process process) {
        List<ProcessHandle> descendants = process.descendants().toList();
        process.destroyForcibly();
        descendants.forEach(ProcessHandle::destroyForcibly);
    }

    /** Drains one output stream on its own thread, keeping at most {@code cap} bytes. */
    private static final class Capture implements Runnable {
        private final InputStream in;
        private final long cap;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private volatile boolean truncated;
        private Thread thread;

        private Capture(InputStream in, long cap) {
            this.in = in;
            this.cap = cap;
        }

        static Capture start(InputStream in, long cap) {
            Capture capture = new Capture(in, cap);
            capture.thread = Thread.ofVirtual().start(capture);
            return capture;
        }

        @Override
        public void run() {
            byte[] chunk = new byte[8192];
            try (in) {
                int n;
                // Keep reading past the cap so a chatty process never blocks on a full pipe.
                while ((n = in.read(chunk)) != -1) {
                    int keep = (int) Math.max(0, Math.min(n, cap - buffer.size()));
                    buffer.write(chunk, 0, keep);
                    if (keep < n) {
                        truncated = true;
                    }
                }
            } catch (IOException e) {
                // The stream closes under us when the process is killed; keep what was read.
            }
        }
    }
}
