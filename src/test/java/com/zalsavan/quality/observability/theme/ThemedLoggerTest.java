package com.zalsavan.quality.observability.theme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalsavan.LogCapture;

import org.junit.jupiter.api.Test;

class ThemedLoggerTest {

    @Test
    void themedLoggerWritesThePrefixBeforeTheMessageAndStartupShutdownLines() {
        ThemedLogger log = ThemedLogger.create("planner", LogThemes.get("StarWars"));
        String out = LogCapture.capture(() -> {
            log.logStartup();
            log.actionStart("fetch");
            log.logShutdown();
        });
        assertTrue(out.contains("zalsavan.planner - [LIGHTSABER ON] fetch"), out);
        assertTrue(out.contains(LogThemes.STAR_WARS.startupMessage()), out);
        assertTrue(out.contains(LogThemes.STAR_WARS.shutdownMessage()), out);

        // Switching back to the default theme logs the bare message and no startup line.
        log.setTheme(null);
        String plain = LogCapture.capture(() -> {
            log.logStartup();
            log.info("ready");
        });
        assertTrue(plain.contains("zalsavan.planner - ready"), plain);
        assertEquals(1, plain.lines().count(), plain);
    }

    @Test
    void getIsCaseInsensitiveAndFallsBackToDefault() {
        assertSame(LogThemes.MATRIX, LogThemes.get("MaTrIx"));
        assertSame(LogThemes.DEFAULT, LogThemes.get("no-such-theme"));
        assertSame(LogThemes.DEFAULT, LogThemes.get(null));
        assertSame(LogThemes.DEFAULT, LogThemes.get(" lotr"));
        assertEquals("[HOBBIT] idle", LogThemes.LOTR.format(LogEvent.AGENT_IDLE, "idle"));
    }
}
