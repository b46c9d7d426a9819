package com.zalsavan.quality.sandbox;

import java.util.Objects;

/**
 * Network isolation a {@link SandboxSpec} asks for. The {@link #label()} is what audit records
 * carry ({@link SandboxExecutionEvent#networkPolicy()}).
 *
 * @param label human-readable name of the policy, e.g. {@code "deny-all"}
 */
public record NetPolicy(String label) {

    private static final NetPolicy DENY_ALL = new NetPolicy("deny-all");

    public NetPolicy {
        Objects.requireNonNull(label, "label");
    }

    /** No network access at all — the default of {@link SandboxSpec#builder()}. */
    public static NetPolicy denyAll() {
        return DENY_ALL;
    }
}
