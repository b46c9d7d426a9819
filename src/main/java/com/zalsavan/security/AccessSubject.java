package com.zalsavan.security;

import java.util.Objects;
import java.util.Set;

/**
 * A party taking part in an invocation (a caller or the executing agent).
 *
 * @param kind  what the party is; UNKNOWN when its provenance cannot be established
 * @param id    its identifier
 * @param roles the roles it holds
 */
public record AccessSubject(Kind kind, String id, Set<String> roles) {

    /** What kind of party a subject is. */
    public enum Kind { AGENT, UNKNOWN }

    public AccessSubject {
        roles = roles == null ? Set.of() : Set.copyOf(roles);
    }

    /** Whether both name the same known party: same kind and id, neither UNKNOWN. */
    public boolean sameIdentity(AccessSubject other) {
        return other != null && kind != Kind.UNKNOWN && kind == other.kind
                && id != null && Objects.equals(id, other.id);
    }
}
