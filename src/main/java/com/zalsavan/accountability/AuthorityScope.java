package com.zalsavan.accountability;

import com.zalsavan.enums.ActionType;

import java.time.Instant;
import java.util.Set;

/**
 * What an executor is authorised to do: which action types, on which target systems, until when.
 *
 * @param actionTypes   the action types permitted
 * @param targetSystems the target systems permitted; empty places no restriction
 * @param expiresAt     end of validity; null never expires
 */
public record AuthorityScope(Set<ActionType> actionTypes, Set<String> targetSystems, Instant expiresAt) {

    public AuthorityScope {
        actionTypes = actionTypes == null ? Set.of() : Set.copyOf(actionTypes);
        targetSystems = targetSystems == null ? Set.of() : Set.copyOf(targetSystems);
    }

    public boolean isExpired(Instant now) {
        return expiresAt != null && !now.isBefore(expiresAt);
    }

    public boolean permits(ActionType type) {
        return actionTypes.contains(type);
    }

    public boolean permitsTarget(String targetSystem) {
        return targetSystems.contains(targetSystem);
    }
}
