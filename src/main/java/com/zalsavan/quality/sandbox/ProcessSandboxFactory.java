package com.zalsavan.quality.sandbox;

import java.util.Objects;

/**
 * Local-process backend: each {@link ProcessSandbox} runs commands as child processes of this JVM.
 * Always available, so it is the fallback {@link SandboxFactory#preferred()} resolves to when no
 * isolating backend (such as {@link WasmSandboxFactory}) is usable.
 */
public final class ProcessSandboxFactory implements SandboxFactory {

    private final SandboxExecutionListener listener;

    /** For {@link java.util.ServiceLoader}: executions are not audited. */
    public ProcessSandboxFactory() {
        this(SandboxExecutionListener.noop());
    }

    /** @param listener receives one {@link SandboxExecutionEvent} per execution */
    public ProcessSandboxFactory(SandboxExecutionListener listener) {
        this.listener = Objects.requireNonNull(listener, "listener");
    }

    @Override
    public String id() {
        return "process";
    }

    @Override
    public int priority() {
        // Below the wasm backend's 75: real isolation wins once it is available.
        return 50;
    }

    @Override
    public boolean available() {
        return true;
    }

    @Override
    public Sandbox create(SandboxSpec spec) {
        return new ProcessSandbox(spec, listener);
    }
}
