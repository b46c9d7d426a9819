/*
 * Builds a new InvariantChecker on each create call, passing target and strict through unchanged.
 */
package com.zalsavan.invariants;

/** Default factory yielding in-process {@link InvariantChecker}. */
public final class DefaultInvariantCheckerFactory implements InvariantCheckerHandle.Factory {

    @Override
    public InvariantCheckerHandle create(Object target, boolean strict) {
        return new InvariantChecker(target, strict);
    }
}
