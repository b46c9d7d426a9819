package com.zalsavan.quality.security;

import com.zalsavan.annotations.AuditLog;
import com.zalsavan.annotations.Security;
import com.zalsavan.exceptions.ZalsaVanException;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.observability.events.AgentContext;
import com.zalsavan.roles.Role;
import com.zalsavan.security.AccessRequest;
import com.zalsavan.security.PermissionProvider;
import com.zalsavan.security.SecurityEnforcerHandle;
import com.zalsavan.security.SecurityFeatures;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enforces security for action-based execution.
 *
 * <p>SecurityEnforcer handles:
 * <ul>
 * <li>Access control (@Security annotation on action method or Role class)</li>
 * <li>Parameter and result encryption</li>
 * <li>Security timeout enforcement</li>
 * <li>Audit logging</li>
 * <li>Data masking for logging (uses SecurityFeatures.maskFields())</li>
 * </ul>
 *
 * <p>Security configuration is read from the {@link Security} annotation on the action method
 * or its Role class via {@link SecurityFeatures}.
 */
public final class SecurityEnforcer implements SecurityEnforcerHandle, AutoCloseable {

    @Override
    public void enforceAccess(AccessRequest request) {
        accessControlManager.enforce(request);
    }

    private static final Logger logger = LoggerFactory.getLogger(SecurityEnforcer.class);

    private final EncryptionConfig encryptionConfig;
    private final PermissionProvider permissionProvider;
    private final AccessControlManager accessControlManager;
    private final EncryptionService encryptionService;
    private final AuditLogger auditLogger;
    private final ExecutorService timeoutExecutor;

    /**
     * Create SecurityEnforcer with default encryption config and the classpath-discovered
     * {@link PermissionProvider}.
     */
    public SecurityEnforcer() {
        // The config comes from EncryptionConfig.generateKey() at construction and stays fixed for
        // the life of this instance.
        this(EncryptionConfig.generateKey());
    }

    /**
     * Create SecurityEnforcer with custom encryption config and the classpath-discovered
     * {@link PermissionProvider}.
     */
    public SecurityEnforcer(EncryptionConfig encryptionConfig) {
        this(encryptionConfig, PermissionProvider.discover());
    }

    /** Create SecurityEnforcer with explicit encryption config and permission provider (may be null). */
    public SecurityEnforcer(EncryptionConfig encryptionConfig, PermissionProvider permissionProvider) {
        this.encryptionConfig = encryptionConfig;
        this.permissionProvider = permissionProvider;
        // A null provider is passed on to AccessControlManager as-is; how permission checks behave
        // then is decided there.
        this.accessControlManager = new AccessControlManager(permissionProvider);
        this.encryptionService = new EncryptionService(encryptionConfig);
        this.auditLogger = new AuditLogger();
        // The cached pool runs one thread per concurrently executing timed action and reuses
        // threads once they are idle. Daemon threads keep an enforcer that is never shut down from
        // holding the JVM open.
        this.timeoutExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "security-timeout");
            t.setDaemon(true);
            return t;
        });
        if (permissionProvider != null) {
            logger.info("PermissionProvider registered: {}", permissionProvider.getClass().getSimpleName());
        } else {
            logger.warn("No PermissionProvider on classpath; actions with requiredPermissions will be rejected");
        }
    }

    /**
     * Get the encryption config used by this enforcer.
     */
    public EncryptionConfig getEncryptionConfig() {
        return encryptionConfig;
    }

    /**
     * The permission provider in effect, or null when none was discovered.
     */
    public PermissionProvider getPermissionProvider() {
        return permissionProvider;
    }

    /**
     * Enforce access control (throws if denied).
     */
    public void enforceAccessControl(
            ActionMetadata action,
            Role role,
            String callerAgentId,
            Set<String> callerRoles) {

        // Method-level @Security wins over the role's. With neither present, the call is allowed
        // without consulting AccessControlManager.
        Security security = getSecurityAnnotation(action, role);
        if (security == null) {
            // No security configuration, allow
            return;
        }

        accessControlManager.enforce(
                action.getName(),
                security.allowedCallers(),
                security.allowedRoles(),
                security.requiredPermissions(),
                callerAgentId,
                callerRoles
        );
    }

    /**
     * Process parameters (encrypt if enabled).
     */
    public Map<String, Object> processParameters(ActionMetadata action, Role role, Map<String, Object> parameters) {
        return processParametersFor(action, role, parameters);
    }

    /**
     * {@inheritDoc}
     *
     * <p>Intentionally does nothing here.
     */
    @Override
    public void requireHonored(ActionMetadata action, Object target) {
    }

    /**
     * {@inheritDoc}
     *
     * <p>Same {@code encryptParams} gate and semantics as the
     * {@link #processParameters(ActionMetadata, Role, Map)} variant.
     */
    @Override
    public Map<String, Object> processParameters(ActionMetadata action, Object target, Map<String, Object> parameters) {
        return processParametersFor(action, target, parameters);
    }

    private Map<String, Object> processParametersFor(ActionMetadata action, Object host, Map<String, Object> parameters) {
        // When encryption is off, the caller's own map comes back unchanged, so callers must not
        // assume they received a copy.
        if (!features(action, host).encryptParams()) {
            return parameters;
        }

        logger.debug("Encrypting parameters for action '{}'", action.getName());

        // Encrypt all string parameters
        Map<String, Object> encrypted = new HashMap<>();
        // Builds a new map, so the input is never modified. Only String values are encrypted;
        // nulls and other types are copied by reference. A null parameters map fails here with
        // NullPointerException. Example: {"q":"hi","n":3} becomes {"q":<ciphertext of
        // "hi">,"n":3}.
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            if (entry.getValue() instanceof String) {
                encrypted.put(entry.getKey(), encryptionService.encrypt((String) entry.getValue()));
            } else {
                encrypted.put(entry.getKey(), entry.getValue());
            }
        }
        return encrypted;
    }

    /**
     * Process result (encrypt if enabled).
     */
    public Object processResult(ActionMetadata action, Role role, Object result) {
        return processResultFor(action, role, result);
    }

    /**
     * {@inheritDoc}
     *
     * <p>Same as the {@link #processResult(ActionMetadata, Role, Object)} variant;
     * encrypts only when {@code encryptResult} is enabled.
     */
    @Override
    public Object processResult(ActionMetadata action, Object target, Object result) {
        return processResultFor(action, target, result);
    }

    private Object processResultFor(ActionMetadata action, Object host, Object result) {
        if (!features(action, host).encryptResult()) {
            return result;
        }

        logger.debug("Encrypting result for action '{}'", action.getName());

        // Encrypt string result
        if (result instanceof String) {
            // Only a String result is encrypted. Null and any other type pass through as they are,
            // even with encryptResult on.
            return encryptionService.encrypt((String) result);
        }

        // Other types are returned unchanged
        return result;
    }

    /**
     * Execute action with security timeout.
     *
     * @param action the action metadata
     * @param role the role
     * @param task the behavior to execute
     * @param <T> the result type
     * @return the result from the behavior
     */
    public <T> T executeWithTimeout(ActionMetadata action, Role role, Callable<T> task) {
        SecurityFeatures features = features(action, role);
        if (!features.timed()) {
            // The untimed path runs the task on the caller's thread. Checked exceptions are
            // wrapped by taskFailure; unchecked ones propagate unchanged.
            try {
                return task.call();
            } catch (Exception e) {
                throw taskFailure(e);
            }
        }
        int timeoutMs = features.securityTimeout();
        logger.debug("Executing action '{}' with security timeout of {}ms", action.getName(), timeoutMs);

        // The timed path runs the task on a pool thread, not the caller's. What it sees of the
        // calling thread's context is whatever AgentContext.wrap carries over.
        Future<T> future = timeoutExecutor.submit(AgentContext.wrap(task));

        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);

        } catch (TimeoutException e) {
            // cancel(true) interrupts the worker thread, but a task that ignores interruption
            // keeps running after this exception is thrown. The SecurityException thrown here
            // carries no cause.
            future.cancel(true);
            logger.error("Action '{}' exceeded security timeout of {}ms", action.getName(), timeoutMs);
            throw new com.zalsavan.security.SecurityException(
                    com.zalsavan.security.SecurityException.ViolationType.GENERAL,
                    "Security timeout: action '" + action.getName() + "' exceeded " + timeoutMs + "ms limit"
            );

        } catch (InterruptedException e) {
            future.cancel(true);
            // Restore the interrupt flag so callers further up the stack still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new com.zalsavan.security.SecurityException(
                    com.zalsavan.security.SecurityException.ViolationType.GENERAL,
                    "Action execution interrupted",
                    e
            );

        } catch (ExecutionException e) {
            // Errors are rethrown as-is; unchecked exceptions propagate unchanged and
            // checked ones are wrapped in a ZalsaVanException.
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            // A missing cause, or one that is neither Error nor Exception, falls back to passing
            // the ExecutionException itself to taskFailure.
            throw taskFailure(e.getCause() instanceof Exception exception ? exception : e);
        }
    }

    /**
     * Unchecked exceptions are returned as-is for the caller to throw. Checked ones become a
     * ZalsaVanException with the original as cause; for example, an IOException("disk") becomes
     * "Action execution failed: disk".
     */
    private static RuntimeException taskFailure(Exception failure) {
        if (failure instanceof RuntimeException unchecked) {
            return unchecked;
        }
        return new ZalsaVanException("Action execution failed: " + failure.getMessage(), failure);
    }

    /**
     * {@inheritDoc}
     *
     * <p>Cancels ({@code future.cancel(true)}) the submitted task both when the timeout
     * elapses and when the awaiting thread is interrupted, like the
     * {@link #executeWithTimeout(ActionMetadata, Role, Callable)} variant.
     * Exceptions thrown by the task propagate unchanged, so the method declares
     * {@code throws Exception}.
     */
    @Override
    public <T> T executeWithTimeout(ActionMetadata action, Object target, Callable<T> task) throws Exception {
        SecurityFeatures features = features(action, target);
        if (!features.timed()) {
            // Unlike the Role variant, checked exceptions from the untimed call are not wrapped.
            return task.call();
        }

        int timeoutMs = features.securityTimeout();
        logger.debug("Executing action '{}' with security timeout of {}ms", action.getName(), timeoutMs);

        Future<T> future = timeoutExecutor.submit(AgentContext.wrap(task));

        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);

        } catch (TimeoutException e) {
            future.cancel(true);
            logger.error("Action '{}' exceeded security timeout of {}ms", action.getName(), timeoutMs);
            throw new com.zalsavan.security.SecurityException(
                    com.zalsavan.security.SecurityException.ViolationType.GENERAL,
                    "Security timeout: action '" + action.getName() + "' exceeded " + timeoutMs + "ms limit"
            );

        } catch (InterruptedException e) {
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw new com.zalsavan.security.SecurityException(
                    com.zalsavan.security.SecurityException.ViolationType.GENERAL,
                    "Action execution interrupted",
                    e
            );

        } catch (ExecutionException e) {
            // Unwraps so the caller sees the task's own exception. Only a cause that is neither
            // Exception nor Error leaves the ExecutionException itself to be thrown.
            Throwable cause = e.getCause();
            if (cause instanceof Exception exception) {
                throw exception;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw e;
        }
    }

    /**
     * Mask sensitive data in parameters (for logging).
     */
    public Map<String, Object> maskForLogging(ActionMetadata action, Role role, Map<String, Object> parameters) {
        return maskForLoggingFor(action, role, parameters);
    }

    private Map<String, Object> maskForLoggingFor(ActionMetadata action, Object host, Map<String, Object> parameters) {
        return maskForLogging(features(action, host), parameters);
    }

    /**
     * Masks parameters through the AuditLogger using the configured maskFields and
     * sensitive flag.
     */
    private Map<String, Object> maskForLogging(SecurityFeatures features, Map<String, Object> parameters) {
        // Both the field list and the sensitive flag come from the resolved features, so one
        // action masks the same way in every audit record.
        return auditLogger.maskForLogging(features.maskFields().toArray(String[]::new),
                features.sensitive(), parameters);
    }

    /**
     * Log audit trail.
     */
    public void audit(ActionMetadata action, Role role, String callerAgentId,
                     Map<String, Object> parameters, Object result, long durationMs) {
        auditFor(action, role, callerAgentId, parameters, result, durationMs);
    }

    /**
     * {@inheritDoc} Same as the {@link #audit(ActionMetadata, Role, String, Map, Object, long)}
     * variant; annotations are looked up via {@link SecurityFeatures#of} and
     * {@link SecurityFeatures#auditLog}.
     */
    @Override
    public void audit(ActionMetadata action, Object target, String callerAgentId,
                      Map<String, Object> parameters, Object result, long durationMs) {
        auditFor(action, target, callerAgentId, parameters, result, durationMs);
    }

    private void auditFor(ActionMetadata action, Object host, String callerAgentId,
                          Map<String, Object> parameters, Object result, long durationMs) {
        // Record-level audit, gated on the annotation's audited flag, carrying its
        // tier and sensitive flag. Both the record audit and any explicit @AuditLog
        // action-audit are emitted when both are present.
        SecurityFeatures features = features(action, host);
        // The two records are independent: an action with audited on and an @AuditLog gets both,
        // and each masks the parameters separately. Parameters reach AuditLogger only after
        // maskForLogging.
        if (features.audited()) {
            Map<String, Object> safeParams = maskForLogging(features, parameters);
            auditLogger.audit(action.getName(), features.audit(), features.sensitive(),
                    callerAgentId, safeParams, result, durationMs);
        }
        // @AuditLog is read whether or not audited() is set, so the annotation alone still
        // produces an action record.
        AuditLog auditLog = SecurityFeatures.auditLog(host, action.getMethod());
        if (auditLog != null) {
            Map<String, Object> safeArgs = maskForLogging(features, parameters);
            // The result is masked using the sensitive flag, for this record only.
            Object safeResult = auditLogger.maskResult(result, features.sensitive());
            auditLogger.auditAction(auditLog.action(), callerAgentId,
                    auditLog.includeArgs(), safeArgs,
                    auditLog.includeResult(), safeResult,
                    durationMs);
        }
    }

    /**
     * Encrypt a value.
     */
    public String encrypt(String value) {
        return encryptionService.encrypt(value);
    }

    /**
     * Decrypt an encrypted value.
     */
    public String decrypt(String encrypted) {
        return encryptionService.decrypt(encrypted);
    }

    // ========== Private Helper Methods ==========

    /**
     * Resolve the security configuration for an action and its host
     * via {@link SecurityFeatures#of}.
     */
    private static SecurityFeatures features(ActionMetadata action, Object host) {
        // Every Object-target path, and the Role paths for parameters, results, timeout, masking
        // and audit, resolve their configuration here. enforceAccessControl alone reads @Security
        // itself.
        return SecurityFeatures.of(host, action.getMethod());
    }

    /**
     * Get @Security annotation from method or role.
     */
    private Security getSecurityAnnotation(ActionMetadata action, Role role) {
        // Check action method first
        Method method = action.getMethod();
        if (method != null) {
            // Reads @Security from the method first, then from the role's runtime class. role must
            // be non-null when the method has no @Security, or getClass throws.
            Security methodSecurity = method.getAnnotation(Security.class);
            if (methodSecurity != null) {
                return methodSecurity;
            }
        }

        // Fall back to role class
        return role.getClass().getAnnotation(Security.class);
    }

    @Override
    public void close() {
        // Closing stops the timeout pool, which lets the enforcer be used in try-with-resources.
        shutdown();
    }

    /**
     * Shutdown the timeout executor gracefully.
     */
    public void shutdown() {
        // Running timed actions get up to 5 seconds to finish before shutdownNow interrupts them.
        // Once shutdown starts, the executor rejects any further timed execution on submit.
        timeoutExecutor.shutdown();
        try {
            if (!timeoutExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                timeoutExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // If interrupted while waiting, force the stop and restore the flag for the caller.
            timeoutExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
