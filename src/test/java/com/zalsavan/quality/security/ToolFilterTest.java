/*
 * Tests ToolFilter glob matching. Names match case-insensitively, a deny glob wins over an allow
 * glob, and an empty allow list admits every name that is not denied. Only '*' and '?' are
 * wildcards, while '.', '(', ')' and '+' match literally; filterAllowed drops rejected names and
 * keeps the input order.
 */
package com.zalsavan.quality.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ToolFilterTest {

    @Test
    void denyGlobsBeatAllowGlobs() {
        ToolFilter filter = ToolFilter.builder().allow("file_*", "web_search").deny("file_del*").build();
        assertTrue(filter.isAllowed("File_Read"));
        assertFalse(filter.isAllowed("file_delete"));
        assertFalse(filter.isAllowed("shell_exec"), "not in the allow list");
        // The input order is kept: web_search stays ahead of file_read, and file_delete and exec
        // are dropped.
        assertEquals(List.of("web_search", "file_read"),
                filter.filterAllowed(List.of("web_search", "file_delete", "file_read", "exec")));
    }

    @Test
    void withoutAllowGlobsEveryToolNotDeniedPasses() {
        ToolFilter filter = ToolFilter.builder().deny("shell_*").build();
        assertTrue(filter.isAllowed("anything"));
        assertTrue(filter.isDenied("shell_run"));
        assertTrue(ToolFilter.allowAll().isAllowed("shell_run"));
    }

    @Test
    void globWildcardsAndLiteralMetacharacters() {
        ToolFilter filter = ToolFilter.builder().allow("a.b?", "x(1)+").build();
        assertTrue(filter.isAllowed("a.bc"));
        // Because '.' is literal, an 'x' in its place fails, and the regex-like pattern "x(1)+"
        // only matches itself.
        assertFalse(filter.isAllowed("axbc"), "'.' is literal");
        assertFalse(filter.isAllowed("a.bcd"), "'?' is one character");
        assertTrue(filter.isAllowed("x(1)+"));
        assertFalse(filter.isAllowed("x11"));
    }
}
