package com.zalsavan.quality.redaction;

import com.zalsavan.observability.events.EventContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Multi-tenant {@link Redactor} that resolves the right {@link Redactor}
 * delegate per-call based on a tenant identifier carried on the
 * {@link RedactionContext}.
 *
 * <h3>Where the tenant id comes from</h3>
 * <p>In priority order:
 * <ol>
 *   <li>{@link RedactionContext#tenantPolicyId()} when present (explicit override).</li>
 *   <li>{@code EventContext.tenantId()}.</li>
 *   <li>Falls back to {@link #defaultRedactor()} when both are empty or
 *       blank, or when no redactor is registered for the tenant.</li>
 * </ol>
 */
public final class TenantPolicyRedactor implements Redactor {

    private final Map<String, Redactor> byTenant;
    private final Redactor defaultRedactor;

    public TenantPolicyRedactor(Map<String, Redactor> byTenant, Redactor defaultRedactor) {
        Objects.requireNonNull(byTenant, "byTenant cannot be null");
        // Map.copyOf rejects null keys or values, and later changes to the caller's map are not
        // seen.
        this.byTenant = Map.copyOf(byTenant);
        this.defaultRedactor = Objects.requireNonNull(defaultRedactor, "defaultRedactor cannot be null");
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public RedactionResult scrubString(String input, RedactionContext ctx) {
        // Null input is rejected here, while scrubValue passes null through to the resolved
        // delegate.
        Objects.requireNonNull(input, "input cannot be null");
        Objects.requireNonNull(ctx, "ctx cannot be null");
        return resolve(ctx).scrubString(input, ctx);
    }

    @Override
    public Object scrubValue(Object input, RedactionContext ctx) {
        // Null input is not rejected. The resolved delegate decides, and the interface default
        // returns null.
        Objects.requireNonNull(ctx, "ctx cannot be null");
        return resolve(ctx).scrubValue(input, ctx);
    }

    @Override
    public boolean maybeContainsSensitive(String input) {
        // No context is available here to pick a tenant, so the interface
        // default applies. The scrubString call still resolves the tenant.
        return Redactor.super.maybeContainsSensitive(input);
    }

    /**
     * Resolve the tenant-specific delegate for the given context, without
     * invoking it.
     */
    public Redactor resolve(RedactionContext ctx) {
        Objects.requireNonNull(ctx, "ctx cannot be null");
        // An explicit override wins even when blank. tenantPolicyId " " with tenantId "t1"
        // resolves to the default, not to t1's redactor.
        String key = ctx.tenantPolicyId().orElse(null);
        if (key == null) {
            EventContext ec = ctx.eventContext();
            if (ec != null) {
                key = ec.tenantId();
            }
        }
        if (key == null || key.isBlank()) {
            return defaultRedactor;
        }
        // Lookup is an exact, case-sensitive match, and unregistered tenants get the default
        // redactor.
        return byTenant.getOrDefault(key, defaultRedactor);
    }

    public Map<String, Redactor> tenantOverrides() {
        // The returned map is the immutable copy made in the constructor.
        return byTenant;
    }

    public Redactor defaultRedactor() {
        return defaultRedactor;
    }

    public static final class Builder {
        private final Map<String, Redactor> byTenant = new HashMap<>();
        private Redactor defaultRedactor;

        private Builder() {}

        public Builder tenant(String tenantId, Redactor redactor) {
            Objects.requireNonNull(tenantId, "tenantId cannot be null");
            Objects.requireNonNull(redactor, "redactor cannot be null");
            if (tenantId.isBlank()) {
                throw new IllegalArgumentException("tenantId cannot be blank");
            }
            // Registering the same tenantId again replaces the earlier redactor.
            byTenant.put(tenantId, redactor);
            return this;
        }

        public Builder defaultRedactor(Redactor redactor) {
            this.defaultRedactor = Objects.requireNonNull(redactor, "redactor cannot be null");
            return this;
        }

        public TenantPolicyRedactor build() {
            // The default is mandatory because resolve returns it for missing, blank or
            // unregistered tenants.
            if (defaultRedactor == null) {
                throw new IllegalStateException(
                        "defaultRedactor() is required — every dispatch needs a fallback");
            }
            // The constructor copies byTenant, so changing this builder after build() does not
            // affect the built redactor.
            return new TenantPolicyRedactor(byTenant, defaultRedactor);
        }
    }
}
