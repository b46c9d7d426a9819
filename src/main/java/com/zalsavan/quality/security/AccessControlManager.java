/*
 * Decides whether a declared action may run; it throws an UNAUTHORIZED SecurityException at the
 * first failed check and returns normally otherwise. The request-level enforce first validates the
 * executor's authority and any invocation authority scopes. It then runs every Security
 * declaration against every invocation subject through the per-annotation enforce, which checks
 * callers, then roles, then permissions. For protected-access declarations it also requires bound
 * provenance and execution rules that admit every caller.
 */
package com.zalsavan.quality.security;

import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.annotations.Security;
import com.zalsavan.security.AccessRequest;
import com.zalsavan.security.AccessSubject;
import com.zalsavan.security.ExecutionRule;
import com.zalsavan.security.InvocationContext;
import com.zalsavan.security.PermissionProvider;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enforces caller authorization based on action annotations.
 *
 * <p>Validates that the calling agent has the required roles, permissions,
 * or agent-level authorization as declared on action methods.
 *
 * <p>This is a package-private utility class used internally by {@link SecurityEnforcer}.
 */
final class AccessControlManager {
    private static final Logger logger = LoggerFactory.getLogger(AccessControlManager.class);

    private final PermissionProvider permissionProvider;

    AccessControlManager(PermissionProvider permissionProvider) {
        this.permissionProvider = permissionProvider;
    }

    void enforce(AccessRequest request) {
        InvocationContext invocation = request.invocation();
        AuthorityScope authority = request.authority();
        // deny always throws, so the authority dereference on the next line is never reached with
        // a null authority.
        if (request.executor() == null || authority == null) {
            deny("Declared action requires executor identity and authority");
        }
        if (authority.isExpired(Instant.now()) || !authority.permits(request.actionType())) {
            deny("Executor authority does not permit this action");
        }
        // checkAuthority repeats the expiry and action check and adds the target-system
        // restriction, which the line above does not cover.
        checkAuthority(authority, request);
        if (invocation != null) {
            // The invocation must name the same executor as the request, so an invocation context
            // cannot be reused for a different executor.
            if (!invocation.executorId().equals(request.executor().id())) {
                deny("Invocation executor binding rejected");
            }
            // Every authority carried by the invocation must also permit the action and target; a
            // single expired or narrower scope denies the whole request.
            for (AuthorityScope scope : invocation.authorities()) {
                checkAuthority(scope, request);
            }
        }
        // Without an invocation there are no subjects, which makes the loop below check each
        // declaration anonymously.
        List<AccessSubject> subjects =
                invocation == null ? List.of() : invocation.subjects();
        for (Security security : request.declaration().security()) {
            // With no subjects the checks run with a null caller id and no roles. For example,
            // allowedCallers {"a"} then fails with "caller identification required"; only a
            // declaration with all three arrays empty passes.
            if (subjects.isEmpty()) {
                enforce(request.actionName(), security.allowedCallers(), security.allowedRoles(),
                        security.requiredPermissions(), null, Set.of());
                continue;
            }
            // Each subject must pass on its own. An UNKNOWN subject is checked as anonymous, so it
            // passes only declarations with empty caller, role and permission lists.
            for (AccessSubject subject : subjects) {
                enforce(request.actionName(), security.allowedCallers(), security.allowedRoles(),
                        security.requiredPermissions(),
                        subject.kind() == AccessSubject.Kind.UNKNOWN ? null : subject.id(),
                        subject.kind() == AccessSubject.Kind.UNKNOWN ? Set.of() : subject.roles());
            }
        }
        // Non-protected actions need only the authority and annotation checks above.
        if (!request.declaration().protectedAccess()) {
            return;
        }
        // A protected action needs an invocation with at least one caller and one subject,
        // executed by an AGENT whose identity matches the request's executing agent; failing any
        // of these denies.
        if (invocation == null
                || invocation.callers().isEmpty()
                || subjects.isEmpty()
                || invocation.executingAgent().kind() != AccessSubject.Kind.AGENT
                || !invocation.executingAgent().sameIdentity(request.executingAgent())) {
            deny("Execution policy requires known provenance bound to the actual host agent");
        }
        for (AccessSubject subject : subjects) {
            if (subject.kind() == AccessSubject.Kind.UNKNOWN) {
                deny("Unknown caller cannot execute a protected action");
            }
        }
        // Every execution rule must contain all invocation callers. For example, callers {A, B}
        // against a rule allowing {A} is denied. The invocation cannot be null here because the
        // provenance check above would already have thrown.
        for (ExecutionRule rule : request.declaration().rules()) {
            if (!rule.execute().containsAll(invocation.callers())) {
                deny("Execution policy excludes the invocation origin");
            }
        }
    }

    private static void checkAuthority(AuthorityScope scope, AccessRequest request) {
        if (scope.isExpired(Instant.now()) || !scope.permits(request.actionType())) {
            deny("Executor authority does not permit this action");
        }
        // An empty targetSystems set places no target restriction. Otherwise the request must name
        // a target, and the scope must permit it.
        if (!scope.targetSystems().isEmpty()
                && (request.targetSystem() == null
                        || !scope.permitsTarget(request.targetSystem()))) {
            deny("Executor authority excludes the execution target system");
        }
    }

    /**
     * Always throws and never returns normally, so callers may treat a deny call as the end of
     * their method.
     */
    private static void deny(String reason) {
        throw new com.zalsavan.security.SecurityException(
                com.zalsavan.security.SecurityException.ViolationType.UNAUTHORIZED, reason);
    }

    /**
     * Enforces all access control checks for an action invocation.
     *
     * @param actionName       the action identifier (for error messages)
     * @param allowedCallers   array of allowed agent IDs from annotation
     * @param allowedRoles     array of allowed role names from annotation
     * @param requiredPerms    array of required permissions from annotation
     * @param callerAgentId    the ID of the calling agent, or null
     * @param callerRoles      the roles held by the calling agent
     * @throws com.zalsavan.security.SecurityException if access is denied
     */
    void enforce(String actionName,
                 String[] allowedCallers,
                 String[] allowedRoles,
                 String[] requiredPerms,
                 String callerAgentId,
                 Set<String> callerRoles) {

        // The order fixes which message is reported when several checks would fail. A missing
        // caller id is reported by the caller check before the permission check would report the
        // same thing.
        checkAllowedCallers(actionName, allowedCallers, callerAgentId);
        checkAllowedRoles(actionName, allowedRoles, callerRoles);
        checkRequiredPermissions(actionName, requiredPerms, callerAgentId);
    }

    // -----------------------------------------------------------------------------------------
    //  allowedCallers check
    // -----------------------------------------------------------------------------------------

    private void checkAllowedCallers(String actionName, String[] allowedCallers, String callerAgentId) {
        if (allowedCallers.length == 0) {
            return; // Empty array = allow all
        }

        // An empty id is treated the same as a missing one.
        if (callerAgentId == null || callerAgentId.isEmpty()) {
            logger.warn("Action '{}' requires caller identification but none provided", actionName);
            throw new com.zalsavan.security.SecurityException(
                    com.zalsavan.security.SecurityException.ViolationType.UNAUTHORIZED,
                    "Access denied: caller identification required for action '" + actionName + "'");
        }

        Set<String> allowed = new HashSet<>(Arrays.asList(allowedCallers));
        // Matching is exact and case-sensitive against the annotation's list.
        if (!allowed.contains(callerAgentId)) {
            logger.warn("Action '{}' access denied for caller '{}'. Allowed: {}",
                    actionName, callerAgentId, allowed);
            throw new com.zalsavan.security.SecurityException(
                    com.zalsavan.security.SecurityException.ViolationType.UNAUTHORIZED,
                    "Access denied: agent '" + callerAgentId + "' is not allowed to call action '" + actionName + "'");
        }

        logger.debug("Access granted for caller '{}' on action '{}'", callerAgentId, actionName);
    }

    // -----------------------------------------------------------------------------------------
    //  allowedRoles check
    // -----------------------------------------------------------------------------------------

    private void checkAllowedRoles(String actionName, String[] allowedRoleNames, Set<String> callerRoles) {
        if (allowedRoleNames.length == 0) {
            return; // Empty array = allow all
        }

        // A null role set is treated like an empty one and denies whenever roles are declared.
        if (callerRoles == null || callerRoles.isEmpty()) {
            logger.warn("Action '{}' requires role membership but caller has no roles", actionName);
            throw new com.zalsavan.security.SecurityException(
                    com.zalsavan.security.SecurityException.ViolationType.UNAUTHORIZED,
                    "Access denied: role membership required for action '" + actionName + "'");
        }

        Set<String> allowed = new HashSet<>(Arrays.asList(allowedRoleNames));
        // Any single overlapping role is enough. For example, caller roles {dev, ops} against
        // allowed {ops} passes.
        boolean hasAllowedRole = callerRoles.stream().anyMatch(allowed::contains);
        if (!hasAllowedRole) {
            logger.warn("Action '{}' access denied. Caller roles: {}, Allowed: {}",
                    actionName, callerRoles, allowed);
            throw new com.zalsavan.security.SecurityException(
                    com.zalsavan.security.SecurityException.ViolationType.UNAUTHORIZED,
                    "Access denied: caller does not have required role for action '" + actionName
                            + "'. Required one of: " + allowed);
        }

        logger.debug("Access granted for roles {} on action '{}'", callerRoles, actionName);
    }

    // -----------------------------------------------------------------------------------------
    //  requiredPermissions check
    // -----------------------------------------------------------------------------------------

    private void checkRequiredPermissions(String actionName, String[] requiredPerms, String callerAgentId) {
        if (requiredPerms.length == 0) {
            return; // No permissions required
        }

        // When permissions are declared but no provider was supplied to the constructor, the
        // action is denied rather than allowed.
        if (permissionProvider == null) {
            throw new com.zalsavan.security.SecurityException(
                    com.zalsavan.security.SecurityException.ViolationType.UNAUTHORIZED,
                    "Access denied: action '" + actionName + "' requires permissions "
                            + Arrays.toString(requiredPerms) + " but no PermissionProvider is registered");
        }

        if (callerAgentId == null || callerAgentId.isEmpty()) {
            throw new com.zalsavan.security.SecurityException(
                    com.zalsavan.security.SecurityException.ViolationType.UNAUTHORIZED,
                    "Access denied: caller identification required for permission check on action '" + actionName + "'");
        }

        // Every listed permission is required; the first one the provider reports missing ends the
        // check with a denial naming it.
        for (String perm : requiredPerms) {
            if (!permissionProvider.hasPermission(callerAgentId, perm)) {
                logger.warn("Action '{}' denied: agent '{}' lacks permission '{}'",
                        actionName, callerAgentId, perm);
                throw new com.zalsavan.security.SecurityException(
                        com.zalsavan.security.SecurityException.ViolationType.UNAUTHORIZED,
                        "Access denied: agent '" + callerAgentId + "' lacks required permission '" + perm
                                + "' for action '" + actionName + "'");
            }
        }

        logger.debug("Permission check passed for agent '{}' on action '{}'", callerAgentId, actionName);
    }
}
