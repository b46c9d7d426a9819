package com.zalsavan.security;

import java.util.Set;

/**
 * A rule of a protected action: the callers allowed to have it executed.
 */
public record ExecutionRule(Set<String> execute) {

    public ExecutionRule {
        execute = Set.copyOf(execute);
    }
}
