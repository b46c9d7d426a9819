/*
 * Tests ToolPermissionManager. Tool names are keyed case-insensitively, and an unknown or cleared
 * tool falls back to the manager's default level. The plain constructor defaults to ASK, while
 * defaultDeny refuses any tool not granted.
 */
package com.zalsavan.quality.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ToolPermissionManagerTest {

    @Test
    void perToolLevelsWithTheManagersDefaultForUnknownTools() {
        ToolPermissionManager manager = new ToolPermissionManager();
        manager.setToolPermission("Read_File", PermissionLevel.ALWAYS);
        manager.setToolPermission("rm", PermissionLevel.DENY);

        assertTrue(manager.isAllowed("read_file"));
        assertFalse(manager.requiresConfirmation("READ_FILE"));
        assertFalse(manager.isAllowed("rm"));
        // ASK counts as allowed but requires confirmation, so unknown tools run only after the
        // user agrees.
        assertEquals(PermissionLevel.ASK, manager.getPermission("unknown"));
        assertTrue(manager.isAllowed("unknown"));
        assertTrue(manager.requiresConfirmation("unknown"));

        // Clearing is case-insensitive too; "RM" removes the rule set as "rm", and the tool falls
        // back to ASK.
        manager.clearToolPermission("RM");
        assertEquals(PermissionLevel.ASK, manager.getPermission("rm"));
    }

    @Test
    void defaultDenyFailsClosed() {
        ToolPermissionManager manager = ToolPermissionManager.defaultDeny();
        manager.setToolPermission("search", PermissionLevel.ALWAYS);
        assertTrue(manager.isAllowed("search"));
        assertFalse(manager.isAllowed("write_file"));
        // clearAll removes the explicit grant, so search falls back to the deny default.
        manager.clearAll();
        assertFalse(manager.isAllowed("search"));
    }
}
