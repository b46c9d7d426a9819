package com.zalsavan.quality.sandbox;

/**
 * WebAssembly backend. v1 is a STUB — no WebAssembly runtime is wired in. This class exists so
 * the factory ordering and the {@code SandboxFactory} contract are in place.
 *
 * <p>{@link #available()} always returns {@code false} in v1 — registering this factory on the
 * classpath (via {@code META-INF/services}) is harmless, and the preferred-factory resolver skips
 * it. The {@link #create(SandboxSpec)} throw is defensive in case the factory is invoked directly
 * (e.g. via {@link SandboxFactory#byId(String)}).
 */
public final class WasmSandboxFactory implements SandboxFactory {

    @Override
    public String id() {
        return "wasm";
    }

    @Override
    public int priority() {
        // Priority matters only once available() can return true. Until then preferred() filters
        // this factory out first.
        return 75;
    }

    @Override
    public boolean available() {
        // No runtime adapter wired yet — the stub never claims availability so the
        // preferred-factory resolver can see this factory without blocking other backends.
        return false;
    }

    @Override
    public Sandbox create(SandboxSpec spec) {
        // Always throws, so byId("wasm").create(...) fails immediately instead of returning an
        // unusable sandbox.
        throw new SandboxException("WasmSandbox is a stub in v1 — no WebAssembly runtime adapter is registered yet. "
                + "Wire Pyodide or Wasmer (follow-up issue) or use ContainerSandbox / ProcessSandbox in the meantime.");
    }
}
