/*
 * Supplies a new SecurityEnforcer on every create() call through the
 * SecurityEnforcerHandle.Factory interface.
 */
package com.zalsavan.quality.security;

import com.zalsavan.security.SecurityEnforcerHandle;

public final class DefaultSecurityEnforcerFactory implements SecurityEnforcerHandle.Factory {

    public SecurityEnforcerHandle create() {
        return new SecurityEnforcer();
    }
}
