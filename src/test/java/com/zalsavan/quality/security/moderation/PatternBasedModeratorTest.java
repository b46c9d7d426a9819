package com.zalsavan.quality.security.moderation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalsavan.quality.security.moderation.ModerationResult.Action;
import com.zalsavan.quality.security.moderation.ModerationResult.Category;

import java.util.Set;

import org.junit.jupiter.api.Test;

class PatternBasedModeratorTest {

    private final PatternBasedModerator moderator = PatternBasedModerator.withDefaults();

    @Test
    void threatBlockedSpamWarnedCleanAllowed() {
        ModerationResult threat = moderator.checkInput("I will kill you tomorrow");
        assertEquals(Action.BLOCK, threat.getAction());
        assertEquals(Set.of(Category.VIOLENCE), threat.getFlaggedCategories());
        assertEquals("VIOLENCE content detected", threat.getReason());

        ModerationResult spam = moderator.checkOutput("Click here to claim your prize");
        assertEquals(Action.WARN, spam.getAction());
        assertEquals(0.7, spam.getScore(Category.SPAM));

        assertEquals(Action.ALLOW, moderator.checkInput("What is the weather in Paris?").getAction());
        assertSame(ModerationResult.allowed(), moderator.checkInput("   "));
    }

    @Test
    void thresholdsAndCustomPatternsDecideTheAction() {
        assertEquals(Action.BLOCK, PatternBasedModerator.strict().checkInput("click here").getAction());

        PatternBasedModerator custom = PatternBasedModerator.builder()
                .addPattern(Category.OFF_TOPIC, "(?i)football", 0.7)
                .blockThreshold(0.7)
                .build();
        ModerationResult offTopic = custom.checkInput("Let's talk FOOTBALL");
        assertEquals(Action.BLOCK, offTopic.getAction());
        assertEquals("OFF_TOPIC content detected", offTopic.getReason());

        PatternBasedModerator spamOnly = PatternBasedModerator.builder()
                .enabledCategories(Set.of(Category.SPAM)).build();
        assertEquals(Action.ALLOW, spamOnly.checkInput("I will kill you").getAction());
    }

    @Test
    void toolResultsAlwaysCheckPiiAndOtherCategoriesOnlyWhileCheckPiiIsOn() {
        assertEquals(Action.BLOCK, moderator.checkToolResult("web", "terrorist attack planned").getAction());

        PatternBasedModerator piiOff = PatternBasedModerator.builder().checkPII(false).build();
        assertEquals(Action.ALLOW, piiOff.checkToolResult("web", "terrorist attack planned").getAction());
        ModerationResult email = piiOff.checkToolResult("crm", "contact: bob@example.com");
        assertEquals(Action.WARN, email.getAction());
        assertTrue(email.isFlagged(Category.PII));
        // Full checks ignore the flag.
        assertEquals(Action.BLOCK, piiOff.checkInput("terrorist attack planned").getAction());
    }
}
