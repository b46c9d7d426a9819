package com.zalsavan.quality.security;

import com.zalsavan.annotations.Security;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audits action invocations and masks sensitive data in logs.
 *
 * <p>Logs calls at different detail levels based on the {@link Security.AuditLevel}.
 * Supports field-level masking for sensitive data in parameters and results.
 *
 * <p>This is a package-private utility class used internally by {@link SecurityEnforcer}.
 */
final class AuditLogger {
    private static final Logger logger = LoggerFactory.getLogger(AuditLogger.class);

    /** Masked field value replacement. */
    private static final String MASKED_VALUE = "***MASKED***";

    /**
     * Creates a logging-safe copy of parameters by masking specified or sensitive fields.
     *
     * @param maskFields fields to mask (from annotation)
     * @param sensitive  whether to mask all fields
     * @param parameters the original parameter map
     * @return masked copy of the parameters, or the original map if nothing is masked
     */
    Map<String, Object> maskForLogging(String[] maskFields, boolean sensitive,
                                               Map<String, Object> parameters) {
        // Fast path: no masking needed
        if (maskFields.length == 0 && !sensitive) {
            // Returns the caller's own map, not a copy, so the logged params reflect any later
            // changes to it.
            return parameters;
        }

        // Copy so masking never alters the parameters passed to the action.
        Map<String, Object> masked = new HashMap<>(parameters);

        if (sensitive) {
            // Mask all fields
            for (String key : masked.keySet()) {
                // Replacing values for existing keys is not a structural change, so this does not
                // throw ConcurrentModificationException while iterating keySet.
                masked.put(key, MASKED_VALUE);
            }
        } else {
            // Mask only specified fields
            Set<String> fieldsToMask = new HashSet<>(Arrays.asList(maskFields));
            // Deduplicated by the set. Names absent from the map are skipped, so masking never
            // adds keys.
            for (String field : fieldsToMask) {
                if (masked.containsKey(field)) {
                    masked.put(field, MASKED_VALUE);
                }
            }
        }

        return masked;
    }

    /**
     * Logs the action invocation at the specified level.
     *
     * @param actionName    the action name
     * @param level         the audit level
     * @param sensitive     whether to mask the result
     * @param callerAgentId the caller's agent ID (may be null)
     * @param safeParams    the masked parameters
     * @param result        the action result
     * @param durationMs    execution duration in milliseconds
     */
    void audit(String actionName, Security.AuditLevel level,
                       boolean sensitive, String callerAgentId,
                       Map<String, Object> safeParams, Object result,
                       long durationMs) {
        // NONE logs nothing. Each level below adds one field: BASIC caller, STANDARD masked
        // params, DETAILED result, FULL duration.
        if (level == Security.AuditLevel.NONE) {
            return;
        }

        switch (level) {
            case BASIC:
                logger.info("[AUDIT] Action: {}, Caller: {}",
                        actionName,
                        callerAgentId);
                break;

            case STANDARD:
                logger.info("[AUDIT] Action: {}, Caller: {}, Params: {}",
                        actionName,
                        callerAgentId,
                        safeParams);
                break;

            case DETAILED:
                // The result is masked only when sensitive; maskFields applies to params, not to
                // the result.
                logger.info("[AUDIT] Action: {}, Caller: {}, Params: {}, Result: {}",
                        actionName,
                        callerAgentId,
                        safeParams,
                        sensitive ? MASKED_VALUE : result);
                break;

            case FULL:
                logger.info("[AUDIT] Action: {}, Caller: {}, Params: {}, Result: {}, Duration: {}ms",
                        actionName,
                        callerAgentId,
                        safeParams,
                        sensitive ? MASKED_VALUE : result,
                        durationMs);
                break;

            // Any other level logs nothing.
            default:
                break;
        }
    }

    /**
     * Masks the result value for audit logging if sensitive.
     *
     * @param result    the original result
     * @param sensitive whether to mask the result
     * @return the result to log (either original or masked)
     */
    Object maskResult(Object result, boolean sensitive) {
        // Same masking rule as the DETAILED and FULL branches of audit.
        return sensitive ? MASKED_VALUE : result;
    }

    /**
     * Audits an action invocation, optionally including arguments and result.
     *
     * @param action         the action name
     * @param callerAgentId  the caller's agent ID
     * @param includeArgs    whether to include arguments
     * @param safeArgs       the masked arguments
     * @param includeResult  whether to include result
     * @param result         the action result
     * @param durationMs     execution duration in milliseconds
     */
    void auditAction(String action, String callerAgentId,
                     boolean includeArgs, Map<String, Object> safeArgs,
                     boolean includeResult, Object result, long durationMs) {
        // Always logged at INFO. safeArgs must already be masked, because this method does not
        // mask them, and the result is never masked here.
        logger.info("[AUDIT] Action: {}, Caller: {}, Args: {}, Result: {}, Duration: {}ms",
                action,
                callerAgentId,
                includeArgs ? safeArgs : "(not logged)",
                includeResult ? result : "(not logged)",
                durationMs);
    }
}
