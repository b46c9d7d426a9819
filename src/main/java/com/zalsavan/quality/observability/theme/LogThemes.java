/*
 * Holds a fixed set of prefixing themes and a name-keyed registry through which callers look them
 * up. Each built-in theme maps a LogEvent to a bracketed or symbol prefix and returns that prefix,
 * a space, then the message, while DEFAULT returns the message unchanged. When the class loads,
 * the static block registers every built-in under its lowercased name, and from then on get,
 * register, listThemes and hasTheme all share that one map. Lookups normalize case the same way
 * registration does, and get returns DEFAULT for a name that is null, blank or unknown.
 */
package com.zalsavan.quality.observability.theme;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of available log themes.
 *
 * Provides built-in themes and allows custom theme registration.
 */
public final class LogThemes {

    /**
     * Keyed by theme name in lower case (Locale.ROOT), with the theme instance as the value. It
     * must be declared above the static block, because static initializers run in textual order
     * and register would otherwise see a null map. A ConcurrentHashMap lets register run at the
     * same time as lookups, and it rejects null keys and null values.
     */
    private static final Map<String, LogTheme> REGISTRY = new ConcurrentHashMap<>();

    /**
     * Default theme - no transformations.
     */
    public static final LogTheme DEFAULT = new LogTheme() {
        // Has no startup or shutdown override, so both fall back to the interface default of null,
        // and ThemedLogger.logStartup and logShutdown log nothing for this theme.
        @Override public String name() { return "default"; }
        // Returns the message exactly as given, including null, with no prefix.
        @Override public String format(LogEvent event, String message) { return message; }
    };

    // ========================================
    // Built-in Themes
    // ========================================

    /**
     * Star Wars theme - Bring the Force to your logs!
     */
    public static final LogTheme STAR_WARS = new LogTheme() {
        // This is the registry key, and get and hasTheme match it case-insensitively, so
        // "StarWars" finds this theme.
        @Override public String name() { return "starwars"; }

        @Override
        public String format(LogEvent event, String message) {
            // Only twenty of the enum's constants have their own case. AGENT_IDLE, BELIEF_UPDATE,
            // INFO and DEBUG fall to the default label, and every built-in theme below leaves out
            // the same four. A null event makes the switch throw NullPointerException.
            String prefix = switch (event) {
                case AGENT_START -> "[JEDI AWAKENS]";
                case AGENT_STOP -> "[JEDI RESTS]";
                case ACTION_START -> "[LIGHTSABER ON]";
                case ACTION_COMPLETE -> "[THE FORCE SUCCEEDS]";
                case ACTION_ERROR -> "[DARK SIDE]";
                case PLAN_START -> "[SENSING THE FORCE]";
                case PLAN_COMPLETE -> "[PATH CLEAR]";
                case GOAL_ACHIEVED -> "[VICTORY FOR THE REPUBLIC]";
                case GOAL_FAILED -> "[DISTURBANCE IN THE FORCE]";
                case LLM_CALL -> "[CONSULTING YODA]";
                case LLM_RESPONSE -> "[YODA SPEAKS]";
                case LLM_ERROR -> "[YODA SILENT]";
                case TOOL_CALL -> "[USING THE FORCE]";
                case MESSAGE_SENT -> "[HOLOGRAM SENT]";
                case MESSAGE_RECEIVED -> "[HOLOGRAM RECEIVED]";
                case STATE_CHANGE -> "[FORCE SHIFT]";
                case SUCCESS -> "[MAY THE FORCE BE WITH YOU]";
                case FAILURE -> "[I HAVE A BAD FEELING]";
                case WARNING -> "[ADMIRAL ACKBAR WARNS]";
                case ERROR -> "[SITH LORD DETECTED]";
                default -> "[JEDI]";
            };
            // Plain concatenation: format(ACTION_START, "fetch") gives "[LIGHTSABER ON] fetch",
            // and a null message becomes the text "null" after the prefix.
            return prefix + " " + message;
        }

        @Override
        public String startupMessage() {
            // ThemedLogger.logStartup logs this as it is, without passing it through format, so no
            // event prefix is added.
            return "A long time ago in a galaxy far, far away... ZalsaVan awakens.";
        }

        @Override
        public String shutdownMessage() {
            return "May the Force be with you. Always.";
        }
    };

    /**
     * Lord of the Rings theme - Through the lands of Middle Earth!
     */
    public static final LogTheme LOTR = new LogTheme() {
        // Same structure as STAR_WARS: a fixed prefix per event, a default for the four events
        // without a case, then prefix, space and message.
        @Override public String name() { return "lotr"; }

        @Override
        public String format(LogEvent event, String message) {
            String prefix = switch (event) {
                case AGENT_START -> "[FELLOWSHIP FORMS]";
                case AGENT_STOP -> "[FELLOWSHIP RESTS]";
                case ACTION_START -> "[QUEST BEGINS]";
                case ACTION_COMPLETE -> "[QUEST COMPLETE]";
                case ACTION_ERROR -> "[MORDOR STRIKES]";
                case PLAN_START -> "[GANDALF PONDERS]";
                case PLAN_COMPLETE -> "[PATH THROUGH MORIA]";
                case GOAL_ACHIEVED -> "[RING DESTROYED]";
                case GOAL_FAILED -> "[SAURON PREVAILS]";
                case LLM_CALL -> "[CONSULTING GANDALF]";
                case LLM_RESPONSE -> "[GANDALF SPEAKS]";
                case LLM_ERROR -> "[GANDALF FALLS]";
                case TOOL_CALL -> "[WIELDING STING]";
                case MESSAGE_SENT -> "[EAGLE DISPATCHED]";
                case MESSAGE_RECEIVED -> "[EAGLE ARRIVES]";
                case STATE_CHANGE -> "[THE WORLD IS CHANGED]";
                case SUCCESS -> "[FOR FRODO]";
                case FAILURE -> "[ONE DOES NOT SIMPLY]";
                case WARNING -> "[DANGER AHEAD]";
                case ERROR -> "[BALROG AWAKENS]";
                default -> "[HOBBIT]";
            };
            // For example, format(GOAL_FAILED, "deploy") yields "[SAURON PREVAILS] deploy".
            return prefix + " " + message;
        }

        @Override
        public String startupMessage() {
            return "The board is set. The pieces are moving. ZalsaVan has begun.";
        }

        @Override
        public String shutdownMessage() {
            return "I will not say: do not weep; for not all tears are an evil.";
        }
    };

    /**
     * Matrix theme - There is no spoon!
     */
    public static final LogTheme MATRIX = new LogTheme() {
        @Override public String name() { return "matrix"; }

        @Override
        public String format(LogEvent event, String message) {
            String prefix = switch (event) {
                case AGENT_START -> "[NEO AWAKENS]";
                case AGENT_STOP -> "[UNPLUGGED]";
                case ACTION_START -> "[ENTERING THE MATRIX]";
                case ACTION_COMPLETE -> "[BULLET DODGED]";
                case ACTION_ERROR -> "[GLITCH IN MATRIX]";
                case PLAN_START -> "[READING THE CODE]";
                case PLAN_COMPLETE -> "[I KNOW KUNG FU]";
                case GOAL_ACHIEVED -> "[THE ONE]";
                case GOAL_FAILED -> "[BLUE PILL]";
                case LLM_CALL -> "[CALLING ORACLE]";
                case LLM_RESPONSE -> "[ORACLE SPEAKS]";
                case LLM_ERROR -> "[ORACLE OFFLINE]";
                case TOOL_CALL -> "[LOADING PROGRAM]";
                case MESSAGE_SENT -> "[SIGNAL SENT]";
                case MESSAGE_RECEIVED -> "[INCOMING SIGNAL]";
                case STATE_CHANGE -> "[REALITY SHIFT]";
                case SUCCESS -> "[THERE IS NO SPOON]";
                case FAILURE -> "[AGENTS INCOMING]";
                case WARNING -> "[DEJA VU]";
                case ERROR -> "[SYSTEM FAILURE]";
                default -> "[MATRIX]";
            };
            // For example, format(WARNING, "slow") returns "[DEJA VU] slow".
            return prefix + " " + message;
        }

        @Override
        public String startupMessage() {
            return "Wake up, Neo... The Matrix has you. Follow the white rabbit.";
        }

        @Override
        public String shutdownMessage() {
            return "I know you're out there. I can feel you now.";
        }
    };

    /**
     * Pirate theme - Yarrr!
     */
    public static final LogTheme PIRATE = new LogTheme() {
        @Override public String name() { return "pirate"; }

        @Override
        public String format(LogEvent event, String message) {
            String prefix = switch (event) {
                case AGENT_START -> "[AHOY CAPTAIN]";
                case AGENT_STOP -> "[ANCHOR DOWN]";
                case ACTION_START -> "[SETTING SAIL]";
                case ACTION_COMPLETE -> "[TREASURE FOUND]";
                case ACTION_ERROR -> "[KRAKEN ATTACK]";
                case PLAN_START -> "[READING MAP]";
                case PLAN_COMPLETE -> "[COURSE CHARTED]";
                case GOAL_ACHIEVED -> "[X MARKS THE SPOT]";
                case GOAL_FAILED -> "[SHIP SUNK]";
                case LLM_CALL -> "[CONSULTING DAVY JONES]";
                case LLM_RESPONSE -> "[DAVY JONES SPEAKS]";
                case LLM_ERROR -> "[DAVY JONES LOCKER]";
                case TOOL_CALL -> "[LOADING CANNONS]";
                case MESSAGE_SENT -> "[BOTTLE IN SEA]";
                case MESSAGE_RECEIVED -> "[BOTTLE FOUND]";
                case STATE_CHANGE -> "[WIND CHANGES]";
                case SUCCESS -> "[YO HO HO]";
                case FAILURE -> "[WALK THE PLANK]";
                case WARNING -> "[STORM AHEAD]";
                case ERROR -> "[MUTINY]";
                default -> "[ARRR]";
            };
            // For example, format(AGENT_STOP, "done") gives "[ANCHOR DOWN] done".
            return prefix + " " + message;
        }

        @Override
        public String startupMessage() {
            return "Ahoy! ZalsaVan be settin' sail on the digital seas!";
        }

        @Override
        public String shutdownMessage() {
            return "Fair winds and following seas, matey!";
        }
    };

    /**
     * Turkish theme - Yaşasın!
     */
    public static final LogTheme TURKISH = new LogTheme() {
        @Override public String name() { return "turkish"; }

        @Override
        public String format(LogEvent event, String message) {
            // Every prefix here uses only ASCII letters and spaces inside the brackets.
            String prefix = switch (event) {
                case AGENT_START -> "[HAYDI BASLA]";
                case AGENT_STOP -> "[MOLA ZAMANI]";
                case ACTION_START -> "[IS BASLIYOR]";
                case ACTION_COMPLETE -> "[TAMAM USTAM]";
                case ACTION_ERROR -> "[EYVAH]";
                case PLAN_START -> "[DUSUNUYORUM]";
                case PLAN_COMPLETE -> "[PLAN HAZIR]";
                case GOAL_ACHIEVED -> "[HELAL OLSUN]";
                case GOAL_FAILED -> "[OLMADI BE]";
                case LLM_CALL -> "[AKIL DANIYOR]";
                case LLM_RESPONSE -> "[AKIL KONUSTU]";
                case LLM_ERROR -> "[AKIL SUSTU]";
                case TOOL_CALL -> "[ALET KULLAN]";
                case MESSAGE_SENT -> "[MESAJ GITTI]";
                case MESSAGE_RECEIVED -> "[MESAJ GELDI]";
                case STATE_CHANGE -> "[DURUM DEGISTI]";
                case SUCCESS -> "[AFERIN]";
                case FAILURE -> "[ALLAH ALLAH]";
                case WARNING -> "[DIKKAT]";
                case ERROR -> "[FELAKET]";
                default -> "[AJAN]";
            };
            return prefix + " " + message;
        }

        @Override
        public String startupMessage() {
            return "Bismillah, ZalsaVan basliyor!";
        }

        @Override
        public String shutdownMessage() {
            return "Allah'a emanet, gorusuruz!";
        }
    };

    /**
     * Emoji theme - Visual and colorful logs!
     */
    public static final LogTheme EMOJI = new LogTheme() {
        @Override public String name() { return "emoji"; }

        @Override
        public String format(LogEvent event, String message) {
            // These prefixes are Java Unicode escapes rather than bracketed words. Some are one
            // UTF-16 char and others two, so the prefix length in chars differs by event and the
            // message does not start at a fixed column.
            String prefix = switch (event) {
                case AGENT_START -> "\ud83d\ude80";
                case AGENT_STOP -> "\ud83d\udca4";
                case ACTION_START -> "\u26a1";
                case ACTION_COMPLETE -> "\u2705";
                case ACTION_ERROR -> "\u274c";
                case PLAN_START -> "\ud83e\udde0";
                case PLAN_COMPLETE -> "\ud83d\uddfa";
                case GOAL_ACHIEVED -> "\ud83c\udfc6";
                case GOAL_FAILED -> "\ud83d\udca5";
                case LLM_CALL -> "\ud83e\udd16";
                case LLM_RESPONSE -> "\ud83d\udcac";
                case LLM_ERROR -> "\ud83e\udd2f";
                case TOOL_CALL -> "\ud83d\udd27";
                case MESSAGE_SENT -> "\ud83d\udce4";
                case MESSAGE_RECEIVED -> "\ud83d\udce5";
                case STATE_CHANGE -> "\ud83d\udd04";
                case SUCCESS -> "\ud83c\udf89";
                case FAILURE -> "\ud83d\ude2d";
                case WARNING -> "\u26a0\ufe0f";
                case ERROR -> "\ud83d\uded1";
                default -> "\ud83d\udcdd";
            };
            return prefix + " " + message;
        }

        @Override
        public String startupMessage() {
            return "\ud83c\udf1f TnsAI is starting... Let's go! \ud83d\ude80";
        }

        @Override
        public String shutdownMessage() {
            return "\ud83d\udc4b Goodbye! See you next time! \ud83c\udf1f";
        }
    };

    static {
        // Registration order does not set the order of listThemes, because ConcurrentHashMap
        // iteration order is unspecified. A later register call that reuses one of these names,
        // such as "matrix", replaces the built-in in the map, yet the public constant still refers
        // to the original object.
        register(DEFAULT);
        register(STAR_WARS);
        register(LOTR);
        register(MATRIX);
        register(PIRATE);
        register(TURKISH);
        register(EMOJI);
    }

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private LogThemes() {}

    /**
     * Get a theme by name.
     */
    public static LogTheme get(String name) {
        // Null, empty or whitespace-only names select DEFAULT without touching the map.
        if (name == null || name.isBlank()) {
            return DEFAULT;
        }
        // Lowercasing with Locale.ROOT matches the key that register built and avoids
        // locale-specific rules. Under a Turkish default locale, for example, "MATRIX" would
        // lowercase with a dotless i and miss "matrix". An unknown name also yields DEFAULT, so a
        // misspelled name turns theming off without any error.
        return REGISTRY.getOrDefault(name.toLowerCase(Locale.ROOT), DEFAULT);
    }

    /**
     * Register a custom theme.
     */
    public static void register(LogTheme theme) {
        // The key comes from the theme's own name(), lowercased, so "Pirate" and "pirate" collide
        // and the later call overwrites the earlier entry. A null theme or a null name throws
        // NullPointerException before the map is touched.
        REGISTRY.put(theme.name().toLowerCase(Locale.ROOT), theme);
    }

    /**
     * Get list of available theme names.
     */
    public static String[] listThemes() {
        // Returns a new array of the current keys, all in lower case and in no guaranteed order.
        // Themes registered later do not appear in an array that was already returned.
        return REGISTRY.keySet().toArray(new String[0]);
    }

    /**
     * Check if a theme exists.
     */
    public static boolean hasTheme(String name) {
        // Null gives false; any other name is lowercased as in get. Unlike get, a blank name
        // counts as missing, and "default" counts as present because DEFAULT is registered.
        return name != null && REGISTRY.containsKey(name.toLowerCase(Locale.ROOT));
    }
}
