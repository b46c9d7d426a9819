/*
 * Tests enforceAccess, which checks a whole AccessRequest. It checks the executor and its
 * authority scope: the action type, the target, the expiry, and any scope delegated in the
 * invocation. It also checks the invocation's provenance: the executor id, the subject kind, the
 * subject's id against the declaration's rule, and whether the executing subject matches the host.
 * Every refusal is a SecurityException of type UNAUTHORIZED, checked through the assertDenied
 * helper of SecurityEnforcerTest. PROTECTED marks the action as protected and carries a rule
 * naming "planner", which the default request builder applies.
 */
package com.zalsavan.quality.security;

import static com.zalsavan.quality.security.SecurityEnforcerTest.assertDenied;
import static org.junit.jupiter.api.Assertions.*;

import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.annotations.Security;
import com.zalsavan.enums.ActionType;
import com.zalsavan.security.AccessRequest;
import com.zalsavan.security.AccessRequest.Declaration;
import com.zalsavan.security.AccessSubject;
import com.zalsavan.security.ExecutionRule;
import com.zalsavan.security.InvocationContext;
import com.zalsavan.security.SecurityException.ViolationType;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EnforceAccessTest {

    private static final AccessSubject EXECUTOR = agent("exec");
    private static final AccessSubject HOST = agent("host");
    private static final AccessSubject PLANNER = agent("planner");
    /**
     * SCOPE grants TOOL actions on the "crm" target and expires an hour after class load, so it
     * stays valid for the whole run.
     */
    private static final AuthorityScope SCOPE = new AuthorityScope(
            Set.of(ActionType.TOOL), Set.of("crm"), Instant.now().plus(1, ChronoUnit.HOURS));
    private static final Declaration PROTECTED =
            new Declaration(List.of(), true, List.of(new ExecutionRule(Set.of("planner"))));

    /**
     * Each test instance gets a fresh key and a null permission provider; the enforcer is closed
     * after every test.
     */
    private final SecurityEnforcer enforcer = new SecurityEnforcer(EncryptionConfig.generateKey(), null);

    @AfterEach
    void close() {
        enforcer.close();
    }

    static AccessSubject agent(String id) {
        return new AccessSubject(AccessSubject.Kind.AGENT, id, Set.of());
    }

    /**
     * Builds an invocation with no delegated scopes and a single subject, whose id is the only id
     * listed; executing must equal HOST for provenance to hold.
     */
    static InvocationContext invocation(String executorId, AccessSubject subject, AccessSubject executing) {
        return new InvocationContext(executorId, List.of(), List.of(subject), Set.of(subject.id()), executing);
    }

    static AccessRequest request(AccessSubject executor, AuthorityScope authority, ActionType type,
                                 String target, InvocationContext invocation, Declaration declaration) {
        // The action name "lookup" and the host HOST are fixed for every request built here.
        return new AccessRequest("lookup", type, executor, authority, invocation, target, HOST, declaration);
    }

    static AccessRequest request(InvocationContext invocation) {
        return request(EXECUTOR, SCOPE, ActionType.TOOL, "crm", invocation, PROTECTED);
    }

    private void denied(AccessRequest request) {
        assertDenied(ViolationType.UNAUTHORIZED, () -> enforcer.enforceAccess(request));
    }

    @Test
    void protectedActionAdmitsKnownProvenanceBoundToHost() {
        assertDoesNotThrow(() -> enforcer.enforceAccess(request(invocation("exec", PLANNER, HOST))));
    }

    @Test
    void authorityRefusals() {
        InvocationContext ok = invocation("exec", PLANNER, HOST);
        // This scope expired a second ago and lists no targets; it is used both directly and as a
        // delegated scope.
        AuthorityScope expired = new AuthorityScope(Set.of(ActionType.TOOL), Set.of(), Instant.now().minusSeconds(1));
        // Each line breaks one check: a missing executor, a missing scope, an expired scope, a
        // type the scope lacks (LLM), a target outside it, or a null target.
        denied(request(null, SCOPE, ActionType.TOOL, "crm", ok, PROTECTED));
        denied(request(EXECUTOR, null, ActionType.TOOL, "crm", ok, PROTECTED));
        denied(request(EXECUTOR, expired, ActionType.TOOL, "crm", ok, PROTECTED));
        denied(request(EXECUTOR, SCOPE, ActionType.LLM, "crm", ok, PROTECTED));
        denied(request(EXECUTOR, SCOPE, ActionType.TOOL, "billing", ok, PROTECTED));
        denied(request(EXECUTOR, SCOPE, ActionType.TOOL, null, ok, PROTECTED));
        // A valid direct scope does not save a request whose delegation chain holds an expired
        // scope.
        InvocationContext delegated = new InvocationContext("exec", List.of(expired), List.of(PLANNER),
                Set.of("planner"), HOST);
        denied(request(delegated));
    }

    @Test
    void provenanceRefusals() {
        // Provenance fails on a mismatched executor id, on an UNKNOWN-kind subject even with the
        // right id, on a subject the rule does not name, on an executing subject other than the
        // host, and on a missing invocation.
        denied(request(invocation("other", PLANNER, HOST)));
        denied(request(invocation("exec", new AccessSubject(AccessSubject.Kind.UNKNOWN, "planner", Set.of()), HOST)));
        denied(request(invocation("exec", agent("intruder"), HOST)));
        denied(request(invocation("exec", PLANNER, agent("elsewhere"))));
        denied(request(null));
    }

    @Test
    void declaredSecurityAppliesToEachSubject() throws Exception {
        Security callers = SecurityEnforcerTest.OpsRole.class.getMethod("plan").getAnnotation(Security.class);
        // With no rules and no protection flag, OpsRole.plan's allowedCallers = "planner" decides,
        // and it is applied to each invocation subject; a missing invocation is still denied.
        Declaration open = new Declaration(List.of(callers), false, List.of());
        enforcer.enforceAccess(request(EXECUTOR, SCOPE, ActionType.TOOL, "crm", invocation("exec", PLANNER, HOST), open));
        denied(request(EXECUTOR, SCOPE, ActionType.TOOL, "crm",
                invocation("exec", agent("intruder"), HOST), open));
        denied(request(EXECUTOR, SCOPE, ActionType.TOOL, "crm", null, open));
    }
}
