package com.zalsavan.security;

import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.annotations.Security;
import com.zalsavan.enums.ActionType;

import java.util.List;

/**
 * One request to execute a declared action, checked by {@code SecurityEnforcerHandle.enforceAccess}.
 *
 * @param executor       the party executing the action
 * @param authority      the executor's authority
 * @param invocation     where the invocation comes from; null when unknown
 * @param targetSystem   the system the action acts on; may be null
 * @param executingAgent the agent hosting the execution
 */
public record AccessRequest(String actionName, ActionType actionType, AccessSubject executor,
                            AuthorityScope authority, InvocationContext invocation,
                            String targetSystem, AccessSubject executingAgent, Declaration declaration) {

    /**
     * What the action declares about its access.
     *
     * @param security        the {@link Security} annotations that apply
     * @param protectedAccess whether provenance and execution rules are enforced
     * @param rules           the execution rules, all of which must admit the callers
     */
    public record Declaration(List<Security> security, boolean protectedAccess, List<ExecutionRule> rules) {

        public Declaration {
            security = security == null ? List.of() : List.copyOf(security);
            rules = rules == null ? List.of() : List.copyOf(rules);
        }
    }
}
