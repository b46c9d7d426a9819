package com.zalsavan.eval.hooks;

/**
 * Default factory yielding an empty {@link EvalHookManager}.
 */
public final class DefaultEvalHandleFactory implements EvalHandle.Factory {

    @Override
    public EvalHandle create() {
        // Each call returns a separate manager with no hooks, enabled by default.
        return new EvalHookManager();
    }
}
