package com.zalsavan.quality.cost;

import java.util.Objects;
import java.util.Optional;

/**
 * Scope key for a cost record / budget. Tenant is mandatory; agent
 * and capability are optional refinements (a budget can be
 * tenant-wide, per-agent, or per-capability).
 *
 * <p>The hierarchy is strict: a record matches a budget if the
 * record's agent/capability is "deeper or equal" along each axis
 * (the budget's empty value matches anything; the budget's concrete
 * value must equal the record's value).
 */
public record CostScope(
        String tenantId,
        Optional<String> agentId,
        Optional<String> capabilityId
) {
    public CostScope {
        Objects.requireNonNull(tenantId, "tenantId cannot be null");
        // A null Optional is normalized to empty, so contains() can compare the axes with equals
        // and no null checks.
        agentId = Objects.requireNonNullElse(agentId, Optional.empty());
        capabilityId = Objects.requireNonNullElse(capabilityId, Optional.empty());
        if (tenantId.isBlank()) {
            throw new IllegalArgumentException("tenantId cannot be blank");
        }
    }

    public static CostScope tenant(String tenantId) {
        return new CostScope(tenantId, Optional.empty(), Optional.empty());
    }

    public static CostScope agent(String tenantId, String agentId) {
        Objects.requireNonNull(agentId, "agentId cannot be null");
        return new CostScope(tenantId, Optional.of(agentId), Optional.empty());
    }

    public static CostScope full(String tenantId, String agentId, String capabilityId) {
        Objects.requireNonNull(agentId, "agentId cannot be null");
        Objects.requireNonNull(capabilityId, "capabilityId cannot be null");
        return new CostScope(tenantId, Optional.of(agentId), Optional.of(capabilityId));
    }

    /**
     * Returns {@code true} when this scope contains the supplied
     * record scope, per the budget-matching hierarchy. A tenant-wide
     * scope contains every record for that tenant; an agent-scoped
     * scope only matches records for that agent; etc.
     */
    public boolean contains(CostScope other) {
        // contains is directional: this is the budget side and other is the record side. Tenants
        // must match exactly.
        if (!this.tenantId.equals(other.tenantId)) {
            return false;
        }
        // Only a present axis restricts the match, and Optional.equals compares contents. Example:
        // agent("t","a") contains full("t","a","c") but not tenant("t").
        if (this.agentId.isPresent() && !this.agentId.equals(other.agentId)) {
            return false;
        }
        // The capability axis is tested independently of the agent axis. A scope with a capability
        // and no agent matches that capability across all agents.
        if (this.capabilityId.isPresent() && !this.capabilityId.equals(other.capabilityId)) {
            return false;
        }
        return true;
    }
}
