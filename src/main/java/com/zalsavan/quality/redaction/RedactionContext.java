package com.zalsavan.quality.redaction;

import com.zalsavan.observability.events.EventContext;

import java.util.Objects;
import java.util.Optional;

/**
 * Context carried alongside a {@link Redactor} invocation so the redactor
 * can scope its behavior (per-scope handling, per-tenant policies, audit
 * correlation) without forcing the caller to thread that information
 * through every method signature.
 *
 * @param eventContext              the {@link EventContext} of the call
 *                                  site. May be {@link EventContext#empty()}
 *                                  when no context is in scope.
 * @param scope                     the subsystem boundary doing the redaction
 * @param tenantPolicyId            optional tenant-specific policy override
 *                                  for multi-tenant deployments. When empty,
 *                                  {@link TenantPolicyRedactor} falls back to
 *                                  {@link EventContext#tenantId()}.
 */
public record RedactionContext(
        EventContext eventContext,
        RedactionScope scope,
        Optional<String> tenantPolicyId) {

    /**
     * eventContext and scope are required. A null tenantPolicyId is normalised to
     * Optional.empty(), so readers can call orElse without a null check.
     */
    public RedactionContext {
        Objects.requireNonNull(eventContext, "eventContext cannot be null");
        Objects.requireNonNull(scope, "scope cannot be null");
        tenantPolicyId = Objects.requireNonNullElse(tenantPolicyId, Optional.empty());
    }

    /** Convenience: build a context with no tenant override. */
    public static RedactionContext logAttr(EventContext eventContext) {
        // These factories cover only three scopes. Other scopes, such as MEMORY_WRITE, are built
        // through the constructor.
        return new RedactionContext(eventContext, RedactionScope.LOG_ATTR, Optional.empty());
    }

    /** Convenience: build a context with no tenant override. */
    public static RedactionContext llmPrompt(EventContext eventContext) {
        return new RedactionContext(eventContext, RedactionScope.LLM_PROMPT, Optional.empty());
    }

    /** Convenience: build a context with no tenant override. */
    public static RedactionContext llmResponse(EventContext eventContext) {
        return new RedactionContext(eventContext, RedactionScope.LLM_RESPONSE, Optional.empty());
    }
}
