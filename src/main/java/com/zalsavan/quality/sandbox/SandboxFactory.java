package com.zalsavan.quality.sandbox;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.ServiceLoader;

/**
 * Service-discoverable backend selector and provisioner. {@link #preferred()} selects the highest
 * {@link #priority()} among currently-available factories. Consumers may pin a specific backend by
 * registering only the factories they want reachable under
 * {@code META-INF/services/com.zalsavan.quality.sandbox.SandboxFactory}, or resolve one directly via
 * {@link #byId(String)}.
 */
public interface SandboxFactory {

    /** Short lowercase id, e.g. {@code "wasm"}. */
    String id();

    /** Higher is preferred. Ties resolved by registration order. */
    int priority();

    /**
     * @return {@code true} if this factory is usable on the current host right now
     */
    boolean available();

    /**
     * Provisions a sandbox from the given spec.
     *
     * @throws SandboxException if the spec is unsupported by this backend, or if provisioning fails
     */
    Sandbox create(SandboxSpec spec);

    /**
     * The highest-priority available factory on the classpath.
     *
     * @throws SandboxException if no available factory is registered (consumer must wire a backend)
     */
    static SandboxFactory preferred() {
        // Instantiates every registered provider on each call and drops unavailable ones before
        // sorting. The sort is stable, so equal priorities keep ServiceLoader registration order.
        List<SandboxFactory> available = ServiceLoader.load(SandboxFactory.class).stream()
                .map(ServiceLoader.Provider::get)
                .filter(SandboxFactory::available)
                .sorted(Comparator.comparingInt(SandboxFactory::priority).reversed())
                .toList();
        if (available.isEmpty()) {
            throw new SandboxException("No SandboxFactory available on the classpath — wire ProcessSandboxFactory or a custom backend.");
        }
        // The comparator is reversed, so index 0 is the highest priority. With 100 and 75 both
        // available, the 100 factory is returned.
        return available.get(0);
    }

    /**
     * The factory with the given {@link #id()} (matched case-insensitively). Does NOT enforce
     * availability — callers who want an operational factory should check {@link #available()}
     * after resolving, or prefer {@link #preferred()}.
     *
     * @throws SandboxException if no factory with that id is registered
     */
    static SandboxFactory byId(String id) {
        // A null id throws NullPointerException. Availability is not checked, so an unavailable
        // factory such as the wasm stub is still returned.
        String normalized = id.toLowerCase(Locale.ROOT);
        return ServiceLoader.load(SandboxFactory.class).stream()
                .map(ServiceLoader.Provider::get)
                .filter(f -> f.id().equalsIgnoreCase(normalized))
                .findFirst()
                .orElseThrow(() -> new SandboxException("No SandboxFactory registered with id '" + id + "'"));
    }
}
