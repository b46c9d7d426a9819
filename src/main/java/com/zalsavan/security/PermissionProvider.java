package com.zalsavan.security;

import java.util.ServiceLoader;

/**
 * Answers whether an agent holds a permission named in {@code @Security(requiredPermissions)}.
 */
public interface PermissionProvider {

    boolean hasPermission(String agentId, String permission);

    /**
     * The first provider registered through {@link ServiceLoader}
     * ({@code META-INF/services/com.zalsavan.security.PermissionProvider}), or null when none is.
     */
    static PermissionProvider discover() {
        return ServiceLoader.load(PermissionProvider.class).findFirst().orElse(null);
    }
}
