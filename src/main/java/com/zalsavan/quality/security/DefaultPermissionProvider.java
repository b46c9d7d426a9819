package com.zalsavan.quality.security;

import com.zalsavan.security.PermissionProvider;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory {@link PermissionProvider} implementation.
 *
 * <p>Stores permissions in a {@link ConcurrentHashMap} keyed by agent ID,
 * providing thread-safe read and write access.
 *
 * <p>Permissions are stored as string keys and matched by simple
 * {@link Set#contains} lookup. Representative usage:
 *
 * <pre>{@code
 * DefaultPermissionProvider provider = new DefaultPermissionProvider();
 * provider.grant("backend-agent", "database:select");
 * provider.grant("backend-agent", "database:insert");
 * provider.grant("frontend-agent", "ui:render");
 *
 * boolean canQuery = provider.hasPermission("backend-agent", "database:select"); // true
 * boolean canRender = provider.hasPermission("backend-agent", "ui:render");     // false
 * }</pre>
 */
public final class DefaultPermissionProvider implements PermissionProvider {

    /**
     * Per-agent sets come from ConcurrentHashMap.newKeySet, so concurrent grants and revokes on
     * one agent are thread-safe as well.
     */
    private final Map<String, Set<String>> permissions = new ConcurrentHashMap<>();

    @Override
    public boolean hasPermission(String agentId, String permission) {
        Objects.requireNonNull(agentId, "agentId required");
        Objects.requireNonNull(permission, "permission required");

        Set<String> agentPerms = permissions.get(agentId);
        // Unknown agents hold no permissions. Matching is exact, with no wildcard or prefix logic.
        return agentPerms != null && agentPerms.contains(permission);
    }

    /**
     * Returns all permissions held by the given agent.
     *
     * @param agentId the agent identifier
     * @return an unmodifiable set of permission strings, or an empty set if none
     */
    public Set<String> getPermissions(String agentId) {
        Objects.requireNonNull(agentId, "agentId required");

        Set<String> agentPerms = permissions.get(agentId);
        // Read-only view of the live set, so it reflects later grants and revokes for that agent.
        return agentPerms != null ? Collections.unmodifiableSet(agentPerms) : Set.of();
    }

    /**
     * Grants a permission to an agent.
     *
     * @param agentId     the agent identifier
     * @param permission  the permission string to grant
     */
    public void grant(String agentId, String permission) {
        Objects.requireNonNull(agentId, "agentId required");
        Objects.requireNonNull(permission, "permission required");
        // computeIfAbsent creates the set atomically, so concurrent first grants for one agent
        // share a single set.
        permissions.computeIfAbsent(agentId, k -> ConcurrentHashMap.newKeySet()).add(permission);
    }

    /**
     * Revokes a permission from an agent.
     *
     * @param agentId     the agent identifier
     * @param permission  the permission string to revoke
     * @return {@code true} if the permission was present and removed
     */
    public boolean revoke(String agentId, String permission) {
        Objects.requireNonNull(agentId, "agentId required");
        Objects.requireNonNull(permission, "permission required");
        Set<String> agentPerms = permissions.get(agentId);
        // Removing the last permission leaves an empty set in the map; hasPermission still returns
        // false for that agent.
        return agentPerms != null && agentPerms.remove(permission);
    }

    /**
     * Revokes all permissions from an agent.
     *
     * @param agentId the agent identifier
     */
    public void revokeAll(String agentId) {
        Objects.requireNonNull(agentId, "agentId required");
        // Drops the agent's entry entirely rather than emptying its set.
        permissions.remove(agentId);
    }

    /**
     * Grants multiple permissions to an agent at once.
     *
     * @param agentId      the agent identifier
     * @param permissions  the permission strings to grant
     */
    public void grantAll(String agentId, Set<String> permissions) {
        Objects.requireNonNull(agentId, "agentId required");
        Objects.requireNonNull(permissions, "permissions required");
        // Adds to existing permissions rather than replacing them. A null element in the set
        // throws NullPointerException, since the concurrent key set rejects nulls.
        this.permissions.computeIfAbsent(agentId, k -> ConcurrentHashMap.newKeySet())
                .addAll(permissions);
    }
}
