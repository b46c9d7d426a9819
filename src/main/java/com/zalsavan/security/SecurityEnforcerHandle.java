package com.zalsavan.security;

import com.zalsavan.metadata.ActionMetadata;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The security calls a runtime makes around an action; {@code target} is the object (role)
 * whose method implements the action.
 */
public interface SecurityEnforcerHandle {

    /** Creates enforcers. */
    interface Factory {
        SecurityEnforcerHandle create();
    }

    /** Throws {@link SecurityException} when the request is not allowed. */
    void enforceAccess(AccessRequest request);

    /** Throws when the action's security settings cannot be honoured for the target. */
    void requireHonored(ActionMetadata action, Object target);

    /** The parameters to pass on, encrypted when the action asks for it. */
    Map<String, Object> processParameters(ActionMetadata action, Object target, Map<String, Object> parameters);

    /** The result to hand back, encrypted when the action asks for it. */
    Object processResult(ActionMetadata action, Object target, Object result);

    /** Runs the task within the action's security timeout, if it has one. */
    <T> T executeWithTimeout(ActionMetadata action, Object target, Callable<T> task) throws Exception;

    /** Writes the action's audit records. */
    void audit(ActionMetadata action, Object target, String callerAgentId,
               Map<String, Object> parameters, Object result, long durationMs);
}
