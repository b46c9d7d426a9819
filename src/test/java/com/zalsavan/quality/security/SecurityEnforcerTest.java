/*
 * Tests the SecurityEnforcer behaviour driven by @Security and @AuditLog on role methods. It
 * covers caller, role and permission checks in enforceAccessControl, optional encryption of string
 * parameters and results, running an action under a timeout on another thread, and audit lines
 * whose detail depends on the audit level. OpsRole supplies one method per feature, and a method
 * without its own annotation falls back to the class-level one. Each test gets its own enforcer
 * with a fresh key. Teardown closes the enforcer and clears AgentContext, so the context set by
 * the timeout test does not remain for later tests.
 */
package com.zalsavan.quality.security;

import static org.junit.jupiter.api.Assertions.*;

import com.zalsavan.LogCapture;
import com.zalsavan.annotations.AuditLog;
import com.zalsavan.annotations.Security;
import com.zalsavan.annotations.Security.AuditLevel;
import com.zalsavan.exceptions.ZalsaVanException;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.observability.events.AgentContext;
import com.zalsavan.observability.events.EventContext;
import com.zalsavan.roles.Role;
import com.zalsavan.security.SecurityEnforcerHandle;
import com.zalsavan.security.SecurityException;
import com.zalsavan.security.SecurityException.ViolationType;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SecurityEnforcerTest {

    /** A role whose class-level @Security applies to actions without their own. */
    @Security(allowedRoles = "admin")
    static class OpsRole implements Role {
        @Security(allowedCallers = "planner") public void plan() { }
        @Security(requiredPermissions = "db:write") public void write() { }
        public void inherit() { }
        @Security(encryptParams = true, encryptResult = true) public void secret() { }
        @Security(timeout = 100) public void timed() { }
        @Security(audit = AuditLevel.BASIC) public void basic() { }
        @Security(audit = AuditLevel.STANDARD, maskFields = "password") public void login() { }
        @Security(audit = AuditLevel.DETAILED, sensitive = true)
        @AuditLog(action = "transfer", includeResult = true) public void transfer() { }
        @Security(audit = AuditLevel.FULL) public void full() { }
    }

    static class PlainRole implements Role {
        public void untimed() { }
    }

    private final OpsRole role = new OpsRole();
    private final SecurityEnforcer enforcer = new SecurityEnforcer(EncryptionConfig.generateKey(), null);

    @AfterEach
    void close() {
        enforcer.close();
        AgentContext.set(null);
    }

    /**
     * Looks up a public method by name; a misspelt name fails the test with AssertionError instead
     * of a checked exception.
     */
    static ActionMetadata action(Class<?> type, String name) {
        try {
            return new ActionMetadata(name, type.getMethod(name));
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
    }

    static ActionMetadata action(String name) {
        return action(OpsRole.class, name);
    }

    /**
     * Also used by EnforceAccessTest; it requires a SecurityException whose violation type equals
     * the expected one.
     */
    static void assertDenied(ViolationType type, Runnable call) {
        assertEquals(type, assertThrows(SecurityException.class, call::run).getViolationType());
    }

    @Test
    void factoryCreatesWorkingEnforcer() throws Exception {
        // The factory creates its own key, and decrypt on the returned enforcer shows that
        // processResult encrypted with that same key.
        SecurityEnforcerHandle handle = new DefaultSecurityEnforcerFactory().create();
        try (SecurityEnforcer created = assertInstanceOf(SecurityEnforcer.class, handle)) {
            Object encrypted = handle.processResult(action("secret"), role, "payload");
            assertNotEquals("payload", encrypted);
            assertEquals("payload", created.decrypt((String) encrypted));
            assertEquals(7, handle.executeWithTimeout(action("timed"), role, () -> 7));
            created.enforceAccessControl(action("plan"), role, "planner", Set.of());
        }
    }

    @Test
    void allowedCallersAdmitListedAgentOnly() throws Exception {
        ActionMetadata plan = action("plan");
        // allowedCallers is matched against the caller id; an unlisted id and a null id are both
        // denied.
        enforcer.enforceAccessControl(plan, role, "planner", Set.of());
        assertDenied(ViolationType.UNAUTHORIZED, () -> enforcer.enforceAccessControl(plan, role, "intruder", Set.of()));
        assertDenied(ViolationType.UNAUTHORIZED, () -> enforcer.enforceAccessControl(plan, role, null, Set.of()));
    }

    @Test
    void methodWithoutSecurityUsesRoleClassRoles() throws Exception {
        ActionMetadata inherit = action("inherit");
        // The role set must contain "admin"; an extra role such as guest does no harm, but guest
        // alone or an empty set is denied.
        enforcer.enforceAccessControl(inherit, role, "anyone", Set.of("guest", "admin"));
        assertDenied(ViolationType.UNAUTHORIZED, () -> enforcer.enforceAccessControl(inherit, role, "anyone", Set.of("guest")));
        assertDenied(ViolationType.UNAUTHORIZED, () -> enforcer.enforceAccessControl(inherit, role, "anyone", Set.of()));
    }

    @Test
    void requiredPermissionsNeedProviderGrant() throws Exception {
        ActionMetadata write = action("write");
        // Permissions come from the provider: writer is granted db:write and reader is not. The
        // shared enforcer has a null provider, so it denies even writer.
        DefaultPermissionProvider provider = new DefaultPermissionProvider();
        provider.grant("writer", "db:write");
        try (SecurityEnforcer withProvider = new SecurityEnforcer(EncryptionConfig.generateKey(), provider)) {
            withProvider.enforceAccessControl(write, role, "writer", Set.of());
            assertDenied(ViolationType.UNAUTHORIZED, () -> withProvider.enforceAccessControl(write, role, "reader", Set.of()));
        }
        assertDenied(ViolationType.UNAUTHORIZED, () -> enforcer.enforceAccessControl(write, role, "writer", Set.of()));
    }

    @Test
    void encryptsStringParamsAndResultsOnlyWhenEnabled() throws Exception {
        Map<String, Object> params = Map.of("q", "hi", "n", 3);
        // Only String values are encrypted, and the integer 3 comes back unchanged. An action
        // without encryptParams gets the very same map instance back.
        Map<String, Object> encrypted = enforcer.processParameters(action("secret"), (Role) role, params);
        assertEquals(3, encrypted.get("n"));
        assertNotEquals("hi", encrypted.get("q"));
        assertEquals("hi", enforcer.decrypt((String) encrypted.get("q")));
        assertSame(params, enforcer.processParameters(action("plan"), (Role) role, params));

        Object result = enforcer.processResult(action("secret"), (Role) role, "answer");
        assertEquals("answer", enforcer.decrypt((String) result));
        assertEquals("answer", enforcer.processResult(action("plan"), (Role) role, "answer"));
    }

    @Test
    void ciphertextIsFreshPerCallAndPortableByKey() {
        String key = enforcer.getEncryptionConfig().toBase64Key();
        // Two encryptions of the same text differ, yet an enforcer rebuilt from the exported
        // Base64 key decrypts the ciphertext, so only the key is needed to read it.
        assertNotEquals(enforcer.encrypt("same"), enforcer.encrypt("same"));
        try (SecurityEnforcer other = new SecurityEnforcer(EncryptionConfig.fromBase64Key(key), null)) {
            assertEquals("same", other.decrypt(enforcer.encrypt("same")));
        }
    }

    @Test
    void timeoutStopsSlowTaskAndCarriesAgentContext() throws Exception {
        ActionMetadata timed = action("timed");
        // The latch is never counted down, so the task would block for up to 5 seconds, past the
        // action's timeout; the enforcer gives up with a GENERAL "Security timeout".
        CountDownLatch never = new CountDownLatch(1);
        SecurityException e = assertThrows(SecurityException.class,
                () -> enforcer.executeWithTimeout(timed, (Role) role, () -> never.await(5, TimeUnit.SECONDS)));
        assertEquals(ViolationType.GENERAL, e.getViolationType());
        assertTrue(e.getMessage().startsWith("Security timeout"));

        EventContext context = new EventContext("t", "s", "agent-1", "trace");
        AgentContext.set(context);
        Thread caller = Thread.currentThread();
        // The task runs on a different thread yet reads the caller's AgentContext, so the enforcer
        // carries the context across threads.
        assertEquals(context, enforcer.executeWithTimeout(timed, (Role) role, () -> {
            assertNotSame(caller, Thread.currentThread());
            return AgentContext.current();
        }));
    }

    @Test
    void taskExceptionsPerOverload() throws Exception {
        // One checked and one unchecked failure, each run through both the timed action and
        // PlainRole's untimed one.
        Callable<Object> failing = () -> { throw new IOException("disk"); };
        Callable<Object> unchecked = () -> { throw new IllegalStateException("bad"); };
        PlainRole plain = new PlainRole();
        for (ActionMetadata a : new ActionMetadata[] {action("timed"), action(PlainRole.class, "untimed")}) {
            Role host = a.getName().equals("timed") ? role : plain;
            // The Role overload wraps a checked exception in ZalsaVanException, with "Action
            // execution failed: " plus the cause's message, and rethrows unchecked ones as they
            // are. The Object overload lets the checked IOException through unwrapped.
            ZalsaVanException wrapped = assertThrows(ZalsaVanException.class,
                    () -> enforcer.executeWithTimeout(a, host, failing));
            assertEquals("Action execution failed: disk", wrapped.getMessage());
            assertInstanceOf(IOException.class, wrapped.getCause());
            assertThrows(IllegalStateException.class, () -> enforcer.executeWithTimeout(a, host, unchecked));
            assertThrows(IOException.class, () -> enforcer.executeWithTimeout(a, (Object) host, failing));
        }
    }

    @Test
    void auditWritesLinesPerLevelWithMasking() throws Exception {
        // BASIC logs only the action and caller. STANDARD adds the params, with the maskFields
        // entries hidden. DETAILED with sensitive masks every param value and the result. FULL
        // logs params, result and duration in ms. plan's annotation sets no audit level and writes
        // nothing.
        String out = LogCapture.capture(() -> {
            enforcer.audit(action("basic"), (Role) role, "planner", Map.of("a", 1), "r", 5);
            enforcer.audit(action("login"), (Role) role, "planner", Map.of("user", "bob", "password", "s3cret"), "ok", 5);
            enforcer.audit(action("transfer"), (Role) role, "planner", Map.of("amount", 10), "done", 5);
            // The Object overload of audit is used here and writes the same line format as the
            // Role overload.
            enforcer.audit(action("full"), (Object) role, "planner", Map.of("a", 1), "r", 42);
            enforcer.audit(action("plan"), (Role) role, "planner", Map.of("a", 1), "r", 5);
        });
        assertTrue(out.contains("[AUDIT] Action: basic, Caller: planner\n"), out);
        assertTrue(out.contains("[AUDIT] Action: login, Caller: planner, Params: {"), out);
        assertTrue(out.contains("password=***MASKED***") && out.contains("user=bob"), out);
        assertFalse(out.contains("s3cret"), out);
        assertTrue(out.contains("[AUDIT] Action: transfer, Caller: planner, Params: {amount=***MASKED***}, Result: ***MASKED***"), out);
        assertTrue(out.contains("[AUDIT] Action: transfer, Caller: planner, Args: {amount=***MASKED***}, Result: ***MASKED***, Duration: 5ms"), out);
        assertTrue(out.contains("[AUDIT] Action: full, Caller: planner, Params: {a=1}, Result: r, Duration: 42ms"), out);
        assertFalse(out.contains("Action: plan"), out);
    }
}
