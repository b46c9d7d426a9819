package com.zalsavan.quality.sampling;

import com.zalsavan.observability.events.EventContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Per-tenant {@link EventSamplingPolicy} resolver. Wraps a per-
 * tenant {@code Map<tenantId, EventSamplingPolicy>} plus a
 * fallback default; routes each {@link SamplingInput} to the
 * tenant's policy via {@link EventContext#tenantId()} lookup.
 *
 * <p><strong>Use.</strong> Lets tenants sharing one publisher carry
 * their own sampling policy — e.g. full {@code verbose()} capture
 * for one tenant and sampled {@code production()} mode for another.
 *
 * <p><strong>Fallback default.</strong> Inputs whose
 * {@link EventContext#tenantId()} is missing, blank, OR not present in
 * the per-tenant map route to the {@code defaultPolicy}.
 *
 * <p><strong>Thread safety.</strong> The resolver itself is
 * stateless post-construction; per-tenant policies are typically
 * stateless too (the built-in
 * {@link AlwaysCapturePolicy} / {@link PriorityBasedSamplingPolicy}
 * / {@link RuleBasedSamplingPolicy} all qualify). Stateful
 * tenant policies MUST be thread-safe themselves.
 */
public final class TenantPolicySamplingPolicy implements EventSamplingPolicy {

    private final Map<String, EventSamplingPolicy> byTenant;
    private final EventSamplingPolicy defaultPolicy;

    /**
     * @param byTenant per-tenant policy map (keyed by
     *                 {@code EventContext.tenantId()}); defensively
     *                 copied; must not be {@code null}
     * @param defaultPolicy fallback applied when no tenant
     *                      override matches; must not be
     *                      {@code null}
     */
    public TenantPolicySamplingPolicy(Map<String, EventSamplingPolicy> byTenant,
                                      EventSamplingPolicy defaultPolicy) {
        Objects.requireNonNull(byTenant, "byTenant cannot be null");
        // Map.copyOf makes an unmodifiable copy and throws NullPointerException on null keys or
        // values. Later changes to the caller's map are not seen.
        this.byTenant = Map.copyOf(byTenant);
        this.defaultPolicy = Objects.requireNonNull(defaultPolicy, "defaultPolicy cannot be null");
    }

    /** Fluent builder. */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public SamplingDecision sample(SamplingInput input) {
        // Fails fast on a null input instead of inside the resolved policy.
        Objects.requireNonNull(input, "input cannot be null");
        // The resolved policy's decision is returned unchanged; this class adds no sampling of its
        // own.
        return resolve(input.context()).sample(input);
    }

    /**
     * Look up the resolved policy for a given {@link EventContext}.
     * Exposed so callers can introspect "which policy WILL be
     * applied for this context" without going through
     * {@link #sample}.
     *
     * @param ctx the event's context; may be {@code null} (treated
     *            as missing tenant → default)
     * @return the per-tenant policy if {@code ctx.tenantId()}
     *         matches; otherwise the default
     */
    public EventSamplingPolicy resolve(EventContext ctx) {
        if (ctx == null) {
            return defaultPolicy;
        }
        String key = ctx.tenantId();
        // A null or blank tenant id always uses the default, so a blank key passed in through the
        // constructor map is never selected.
        if (key == null || key.isBlank()) {
            return defaultPolicy;
        }
        // Lookup is an exact, case-sensitive string match.
        return byTenant.getOrDefault(key, defaultPolicy);
    }

    /** Read-only view of the per-tenant map (defensive copy). */
    public Map<String, EventSamplingPolicy> tenantOverrides() {
        // The stored map is already an unmodifiable copy, so it is returned directly.
        return byTenant;
    }

    /** Read-only view of the default fallback policy. */
    public EventSamplingPolicy defaultPolicy() {
        return defaultPolicy;
    }

    /** Fluent builder. */
    public static final class Builder {
        private final Map<String, EventSamplingPolicy> byTenant = new HashMap<>();
        private EventSamplingPolicy defaultPolicy;

        private Builder() {
        }

        /**
         * Register a per-tenant policy. Later calls
         * with the same {@code tenantId} overwrite.
         *
         * @param tenantId tenant identifier; must match
         *                 {@link EventContext#tenantId()} verbatim
         * @param policy   policy applied when matching; must not
         *                 be {@code null}
         */
        public Builder tenant(String tenantId, EventSamplingPolicy policy) {
            Objects.requireNonNull(tenantId, "tenantId cannot be null");
            Objects.requireNonNull(policy, "policy cannot be null");
            if (tenantId.isBlank()) {
                throw new IllegalArgumentException("tenantId cannot be blank");
            }
            // A later registration for the same tenant id replaces the earlier one.
            byTenant.put(tenantId, policy);
            return this;
        }

        /** Set the fallback policy. Required. */
        public Builder defaultPolicy(EventSamplingPolicy policy) {
            this.defaultPolicy = Objects.requireNonNull(policy, "policy cannot be null");
            return this;
        }

        public TenantPolicySamplingPolicy build() {
            // Checked at build so a missing default fails here with a clear message, not as a
            // NullPointerException in the constructor.
            if (defaultPolicy == null) {
                throw new IllegalStateException(
                        "defaultPolicy() is required — every dispatch needs a fallback");
            }
            // The constructor copies the map, so changing the builder afterwards does not affect
            // this policy.
            return new TenantPolicySamplingPolicy(byTenant, defaultPolicy);
        }
    }
}
