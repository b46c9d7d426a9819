/*
 * Exercises the regex-based moderator through its input, output and tool-result checks, and the
 * result builder directly. The assertions pin down the default, strict and custom configurations:
 * which category is flagged, the reason text, the spam score, and when a score turns into WARN,
 * BLOCK or ALLOW.
 */
package com.zalsavan.quality.security.moderation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalsavan.quality.security.moderation.ModerationResult.Action;
import com.zalsavan.quality.security.moderation.ModerationResult.Category;

import java.util.Set;

import org.junit.jupiter.api.Test;

class PatternBasedModeratorTest {

    /**
     * JUnit 5 creates a new test instance per test method by default, so each test gets its own
     * default moderator.
     */
    private final PatternBasedModerator moderator = PatternBasedModerator.withDefaults();

    @Test
    void threatBlockedSpamWarnedCleanAllowed() {
        ModerationResult threat = moderator.checkInput("I will kill you tomorrow");
        assertEquals(Action.BLOCK, threat.getAction());
        assertEquals(Set.of(Category.VIOLENCE), threat.getFlaggedCategories());
        // The test expects the reason to be the flagged category's name followed by " content
        // detected".
        assertEquals("VIOLENCE content detected", threat.getReason());

        ModerationResult spam = moderator.checkOutput("Click here to claim your prize");
        assertEquals(Action.WARN, spam.getAction());
        // Under the defaults, a spam match scoring 0.7 is only warned about, not blocked.
        assertEquals(0.7, spam.getScore(Category.SPAM));

        assertEquals(Action.ALLOW, moderator.checkInput("What is the weather in Paris?").getAction());
        // assertSame expects whitespace-only input to return the shared allowed() instance itself,
        // not just an equal result.
        assertSame(ModerationResult.allowed(), moderator.checkInput("   "));
    }

    @Test
    void thresholdsAndCustomPatternsDecideTheAction() {
        // The strict preset blocks the same spam phrase that the defaults only warn on.
        assertEquals(Action.BLOCK, PatternBasedModerator.strict().checkInput("click here").getAction());

        PatternBasedModerator custom = PatternBasedModerator.builder()
                .addPattern(Category.OFF_TOPIC, "(?i)football", 0.7)
                .blockThreshold(0.7)
                .build();
        // "(?i)" makes the pattern case-insensitive, so "FOOTBALL" matches. Its score of 0.7
        // equals the block threshold of 0.7 and still blocks, so reaching the threshold is enough.
        ModerationResult offTopic = custom.checkInput("Let's talk FOOTBALL");
        assertEquals(Action.BLOCK, offTopic.getAction());
        assertEquals("OFF_TOPIC content detected", offTopic.getReason());

        PatternBasedModerator spamOnly = PatternBasedModerator.builder()
                .enabledCategories(Set.of(Category.SPAM)).build();
        // With only SPAM enabled, the threat goes unchecked and the input is allowed.
        assertEquals(Action.ALLOW, spamOnly.checkInput("I will kill you").getAction());
    }

    @Test
    void checkPiiOffSkipsPiiOnlyAndToolResultsGetEveryOtherCategory() {
        assertEquals(Action.BLOCK, moderator.checkToolResult("web", "terrorist attack planned").getAction());
        assertTrue(moderator.checkToolResult("crm", "contact: bob@example.com").isFlagged(Category.PII));

        // Turning PII checking off must leave every other category active: violence still blocks,
        // while an email address now yields the shared allowed() instance for both tool results
        // and input.
        PatternBasedModerator piiOff = PatternBasedModerator.builder().checkPII(false).build();
        assertEquals(Action.BLOCK, piiOff.checkToolResult("web", "terrorist attack planned").getAction());
        assertSame(ModerationResult.allowed(), piiOff.checkToolResult("crm", "contact: bob@example.com"));
        assertSame(ModerationResult.allowed(), piiOff.checkInput("mail me at bob@example.com"));
    }

    @Test
    void aHighScoreAfterAModerateOneStillBlocks() {
        // SPAM 0.6 is added before VIOLENCE 0.9; the BLOCK result shows the action is not settled
        // by the earlier, moderate score.
        ModerationResult result = ModerationResult.builder()
                .addCategory(Category.SPAM, 0.6)
                .addCategory(Category.VIOLENCE, 0.9)
                .build();
        assertEquals(Action.BLOCK, result.getAction());
    }
}
