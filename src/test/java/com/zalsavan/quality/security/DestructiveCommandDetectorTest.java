/*
 * Checks the bundled destructive-command patterns and the builder. evaluate scans every string in
 * a tool call's arguments, including strings nested in lists and maps, and turns the severity of a
 * matching pattern into a ToolCallAction; isAllowed reports whether that action lets the call
 * proceed. The tests pin which commands block, guide or pass. They also check that a per-severity
 * override replaces only its own mapping and receives the pattern name. A malformed or missing
 * patterns resource, or no patterns at all, makes build throw IllegalStateException.
 */
package com.zalsavan.quality.security;

import com.zalsavan.agents.execution.ToolCallAction;
import com.zalsavan.quality.security.DestructiveCommandDetector.Severity;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class DestructiveCommandDetectorTest {

    private final DestructiveCommandDetector detector = DestructiveCommandDetector.withDefaults();

    @Test
    void bundledPatternsDecideBySeverity() {
        // A destructive command placed after a harmless one in the same string is still found.
        assertEquals(ToolCallAction.Type.BLOCK,
                detector.evaluate("shell", Map.of("cmd", "echo ok; rm -rf /")).type());
        assertFalse(detector.isAllowed("sql", Map.of("q", "DROP TABLE users;")));
        assertFalse(detector.isAllowed("shell", Map.of("cmd", "dd if=/dev/zero of=big.img bs=1M")));
        assertFalse(detector.isAllowed("shell", Map.of("cmd", "sudo shutdown -h now")));

        // This match maps to GUIDE, which carries a message and has shouldProceed false, so the
        // call does not run.
        ToolCallAction guided = detector.evaluate("shell", Map.of("cmd", "git push --force origin main"));
        assertEquals(ToolCallAction.Type.GUIDE, guided.type());
        assertTrue(guided.message().startsWith("Detected potentially destructive command"));
        assertFalse(guided.shouldProceed());

        assertTrue(detector.evaluate("shell", Map.of("cmd", "git branch -d old-feature")).shouldProceed());
        // A DELETE restricted by a WHERE clause passes even under the "sql" key, as does a plain
        // listing.
        assertTrue(detector.isAllowed("shell", Map.of("cmd", "ls -la /tmp", "sql", "DELETE FROM t WHERE id = 1")));

        // The bundled patterns cover every Severity value, so each default severity mapping can be
        // reached.
        assertEquals(EnumSet.allOf(Severity.class), detector.patterns().stream()
                .map(DestructiveCommandDetector.DestructivePattern::severity).collect(Collectors.toSet()));
    }

    @Test
    void scansStringsInsideListsAndMaps() {
        assertFalse(detector.isAllowed("batch", Map.of("cmds", List.of("ls", "mkfs.ext4 /dev/sdb1"))));
        assertFalse(detector.isAllowed("db", Map.of("opts", Map.of("sql", "TRUNCATE TABLE orders"))));
        // Non-string values such as the integer 3 are skipped, and harmless strings in a list
        // pass.
        assertTrue(detector.isAllowed("batch", Map.of("n", 3, "cmds", List.of("ls", "pwd"))));
    }

    @Test
    void severityOverrideGetsPatternNameAndPromotesMedium() {
        List<String> seen = new ArrayList<>();
        DestructiveCommandDetector promoted = DestructiveCommandDetector.builder()
                .severityAction(Severity.MEDIUM, name -> {
                    seen.add(name);
                    return ToolCallAction.block();
                })
                .build();
        assertEquals(ToolCallAction.Type.BLOCK,
                promoted.evaluate("shell", Map.of("cmd", "git reset --hard HEAD~3")).type());
        // The override runs once, with the matched pattern's name as its argument.
        assertEquals(List.of("git_reset_hard"), seen);
        // Other severities keep the default mapping.
        assertTrue(promoted.isAllowed("shell", Map.of("cmd", "npm uninstall left-pad")));
    }

    @Test
    void badConfigurationFailsBuild() {
        IllegalStateException ex = assertThrows(IllegalStateException.class,
                () -> DestructiveCommandDetector.builder()
                        .additionalPatternsResource("/security/bad-patterns.txt").build());
        // The message begins with the resource path followed by ":4 ", so a failing build points
        // at where in the resource the bad entry is.
        assertTrue(ex.getMessage().startsWith("/security/bad-patterns.txt:4 "), ex.getMessage());

        assertThrows(IllegalStateException.class,
                () -> DestructiveCommandDetector.builder().additionalPatternsResource("/security/none.txt").build());
        // withoutDefaults with no extra resource leaves nothing to match, and build refuses that.
        assertThrows(IllegalStateException.class,
                () -> DestructiveCommandDetector.builder().withoutDefaults().build());
    }
}
