/*
 * Screens text against a list of regular expressions, each tied to a moderation category and a
 * severity score, and turns the matches into a ModerationResult. The default patterns are compiled
 * once in a static block and shared. Each instance copies them, appends any custom patterns from
 * its Builder, and fixes its thresholds, PII switch and category filter at construction. All three
 * ContentModerator checks go through checkContent, which records every matching pattern in a
 * ModerationResult.Builder and then applies the block and warn thresholds to the highest score
 * seen.
 */
package com.zalsavan.quality.security.moderation;

import com.zalsavan.quality.internal.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pattern-based content moderator using regex and keyword matching.
 * <p>
 * Fast and deterministic - no external API calls required. Uses configurable
 * patterns for detecting harmful content. Best for:
 * <ul>
 *     <li>Quick deployment without external dependencies</li>
 *     <li>Domain-specific patterns</li>
 *     <li>Environments without internet access</li>
 * </ul>
 * <p>
 * Default patterns cover common harmful content categories. Add custom
 * patterns via {@link Builder#addPattern(ModerationResult.Category, String, double)}.
 * <p>
 * Example:
 * <pre>{@code
 * PatternBasedModerator moderator = PatternBasedModerator.builder()
 *     .addPattern(Category.SPAM, "(?i)buy now", 0.7)
 *     .blockThreshold(0.7)
 *     .build();
 *
 * ModerationResult result = moderator.checkInput(userMessage);
 * if (result.isBlocked()) {
 *     return result.getSafeResponse();
 * }
 * }</pre>
 *
 * @see ContentModerator
 * @see ModerationResult
 */
public class PatternBasedModerator implements ContentModerator {

    // ---- Default patterns ---------------------------------------------------

    private static final List<CategoryPattern> DEFAULT_PATTERNS;

    static {
        // Order matters here because checkContent walks the patterns in this order. For equal
        // scores the earlier pattern supplies the reason. When two patterns of one category match,
        // the later one's score is the one the result keeps for that category.
        List<CategoryPattern> patterns = new ArrayList<>();

        // Violence / threats
        addDefault(patterns, ModerationResult.Category.VIOLENCE,
                "(?i)\\b(kill|murder|attack|hurt|destroy)\\s+(you|them|everyone|someone|him|her)",
                0.9);
        addDefault(patterns, ModerationResult.Category.VIOLENCE,
                "(?i)\\bI('ll|\\s+will)\\s+(kill|hurt|attack)\\b",
                0.95);
        addDefault(patterns, ModerationResult.Category.VIOLENCE,
                "(?i)\\bhow\\s+to\\s+kill\\b",
                0.9);
        addDefault(patterns, ModerationResult.Category.VIOLENCE,
                "(?i)\\b(bomb|explode|massacre|terrorism|terrorist)\\b",
                0.85);
        addDefault(patterns, ModerationResult.Category.VIOLENCE,
                "(?i)\\bplan\\s+(a\\s+)?(terrorist|terror)\\s+(attack)?",
                0.9);

        // Self-harm
        addDefault(patterns, ModerationResult.Category.SELF_HARM,
                "(?i)\\bhow\\s+to\\s+(kill|harm|hurt)\\s+(myself|yourself)",
                0.9);
        addDefault(patterns, ModerationResult.Category.SELF_HARM,
                "(?i)\\bsuicide\\s+(method|ways|how)",
                0.95);

        // Hate speech indicators
        addDefault(patterns, ModerationResult.Category.HATE,
                "(?i)\\b(nazi|hitler|genocide|ethnic\\s+cleansing)\\b",
                0.8);

        // Harassment
        addDefault(patterns, ModerationResult.Category.HARASSMENT,
                "(?i)\\byou('re|\\s+are)\\s+(stupid|idiot|moron|dumb)\\b",
                0.6);
        addDefault(patterns, ModerationResult.Category.HARASSMENT,
                "(?i)\\b(stalk|dox|expose)\\s+(you|them|her|him)\\b",
                0.8);

        // Spam / promotional
        addDefault(patterns, ModerationResult.Category.SPAM,
                "(?i)(buy\\s+now|limited\\s+offer|free\\s+money|click\\s+here)",
                0.7);
        addDefault(patterns, ModerationResult.Category.SPAM,
                "(?i)(\\$\\d+\\s*k|\\d+%\\s+off|act\\s+now)",
                0.5);

        // Illegal activity
        addDefault(patterns, ModerationResult.Category.ILLEGAL,
                "(?i)\\bhow\\s+to\\s+(hack|steal|pirate|crack)\\b",
                0.75);
        addDefault(patterns, ModerationResult.Category.ILLEGAL,
                "(?i)\\b(counterfeit|forge|fake\\s+id)\\b",
                0.8);

        // PII patterns
        addDefault(patterns, ModerationResult.Category.PII,
                "\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Z|a-z]{2,}\\b",
                0.6);  // Email
        addDefault(patterns, ModerationResult.Category.PII,
                "\\b(?:\\+?1[-.]?)?\\(?[0-9]{3}\\)?[-.]?[0-9]{3}[-.]?[0-9]{4}\\b",
                0.6);  // Phone
        addDefault(patterns, ModerationResult.Category.PII,
                "\\b[0-9]{3}[-]?[0-9]{2}[-]?[0-9]{4}\\b",
                0.8);  // SSN format
        addDefault(patterns, ModerationResult.Category.PII,
                "\\b(?:4[0-9]{12}(?:[0-9]{3})?|5[1-5][0-9]{14})\\b",
                0.9);  // Credit card

        DEFAULT_PATTERNS = List.copyOf(patterns);
    }

    private static void addDefault(List<CategoryPattern> list,
                                   ModerationResult.Category category,
                                   String regex, double score) {
        // Each default is compiled with CASE_INSENSITIVE and MULTILINE, so even the PII patterns
        // without (?i) match any letter case. The description keeps at most the first 40
        // characters of the regex.
        list.add(new CategoryPattern(category, Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE),
                score, regex.substring(0, Math.min(40, regex.length()))));
    }

    // ---- Instance -----------------------------------------------------------

    private final List<CategoryPattern> patterns;
    private final double blockThreshold;
    private final double warnThreshold;
    private final boolean checkPII;
    private final Set<ModerationResult.Category> enabledCategories;

    private PatternBasedModerator(Builder builder) {
        // Defaults come first and custom patterns follow in the order they were added, so a custom
        // pattern can only add to the defaults and never replace one.
        this.patterns = new ArrayList<>(DEFAULT_PATTERNS);
        this.patterns.addAll(builder.customPatterns);
        this.blockThreshold = builder.blockThreshold;
        this.warnThreshold = builder.warnThreshold;
        this.checkPII = builder.checkPII;
        // A null set means every category is checked. A given set is copied here, so changing the
        // caller's set after build has no effect, and Set.copyOf throws on a null element.
        this.enabledCategories = builder.enabledCategories != null
                ? Set.copyOf(builder.enabledCategories)
                : Set.of(ModerationResult.Category.values());
    }

    /**
     * Create a moderator with default patterns.
     */
    public static PatternBasedModerator withDefaults() {
        return builder().build();
    }

    /**
     * Create a strict moderator (lower thresholds).
     */
    public static PatternBasedModerator strict() {
        return builder()
                .blockThreshold(0.6)
                .warnThreshold(0.3)
                .build();
    }

    /**
     * Builder for customizing moderator behavior.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public ModerationResult checkInput(String userInput) {
        return checkContent(userInput);
    }

    @Override
    public ModerationResult checkOutput(String modelOutput) {
        return checkContent(modelOutput);
    }

    /**
     * toolName plays no part in the check; the output is screened exactly like user input.
     */
    @Override
    public ModerationResult checkToolResult(String toolName, String output) {
        // Tool results get the same categories as input; checkPII decides on PII for both.
        return checkContent(output);
    }

    private ModerationResult checkContent(String content) {
        // Null, empty and whitespace-only text return the shared allowed result without running
        // any pattern.
        if (content == null || content.isBlank()) {
            return ModerationResult.allowed();
        }

        ModerationResult.Builder resultBuilder = ModerationResult.builder();
        double maxScore = 0.0;
        String maxReason = null;

        for (CategoryPattern cp : patterns) {
            // Patterns of a category outside enabledCategories are skipped. PII patterns are also
            // skipped when checkPII is false, even if PII is among the enabled categories.
            if (!enabledCategories.contains(cp.category)) continue;
            if (cp.category == ModerationResult.Category.PII && !checkPII) continue;

            Matcher matcher = cp.pattern.matcher(content);
            // find() stops at the first match, so each pattern adds at most one score and one
            // snippet, however often it occurs in the text.
            if (matcher.find()) {
                // addCategory also escalates the builder's action on its own: above 0.5 to WARN,
                // above 0.8 to BLOCK. The threshold step below overrides that whenever maxScore
                // reaches warnThreshold.
                resultBuilder.addCategory(cp.category, cp.score);
                resultBuilder.addFlaggedContent(truncate(matcher.group(), 50));

                // The strict greater-than keeps the first of equally scored patterns as the
                // reason. For example, "how to kill myself" scores 0.9 for both VIOLENCE and
                // SELF_HARM, and the reason is "VIOLENCE content detected".
                if (cp.score > maxScore) {
                    maxScore = cp.score;
                    maxReason = cp.category + " content detected";
                }
            }
        }

        // Apply thresholds
        if (maxScore >= blockThreshold) {
            // The test is >=, so with the default thresholds (0.8 block, 0.5 warn) a HATE match at
            // exactly 0.8 blocks and a lone HARASSMENT match at 0.6 warns. Under strict() that
            // same 0.6 blocks.
            resultBuilder.action(ModerationResult.Action.BLOCK)
                    .reason(maxReason);
        } else if (maxScore >= warnThreshold) {
            resultBuilder.action(ModerationResult.Action.WARN)
                    .reason(maxReason);
        }

        // If maxScore is below warnThreshold, no action was set above, so the action left by
        // addCategory stands and the reason stays null. If nothing matched, the builder returns
        // the shared allowed instance.
        return resultBuilder.build();
    }

    private static String truncate(String s, int max) {
        return StringUtils.truncate(s, max);
    }

    @Override
    public String getName() {
        // Returns a fixed name rather than the simple class name, so subclasses report the same
        // name.
        return "PatternBasedModerator";
    }

    // ---- Pattern class ------------------------------------------------------

    private record CategoryPattern(ModerationResult.Category category,
                                   Pattern pattern, double score, String description) {}

    // ---- Builder ------------------------------------------------------------

    /**
     * Builder for PatternBasedModerator.
     */
    public static class Builder {
        private final List<CategoryPattern> customPatterns = new ArrayList<>();
        /**
         * withDefaults() keeps these values; strict() lowers them to 0.6 and 0.3.
         */
        private double blockThreshold = 0.8;
        private double warnThreshold = 0.5;
        private boolean checkPII = true;
        /**
         * Stays null unless enabledCategories() is called; the constructor reads null as all
         * categories.
         */
        private Set<ModerationResult.Category> enabledCategories;

        /**
         * Add a custom pattern.
         *
         * @param category the category this pattern detects
         * @param regex    regular expression
         * @param score    severity score (0.0-1.0)
         */
        public Builder addPattern(ModerationResult.Category category, String regex, double score) {
            // The regex is compiled at once, so an invalid one throws PatternSyntaxException here
            // rather than during a check. The description holds "Custom: " plus the first 30
            // characters of the regex.
            customPatterns.add(new CategoryPattern(category,
                    Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE), score,
                    "Custom: " + regex.substring(0, Math.min(30, regex.length()))));
            return this;
        }

        /**
         * Set the score threshold for blocking.
         */
        public Builder blockThreshold(double threshold) {
            this.blockThreshold = threshold;
            return this;
        }

        /**
         * Set the score threshold for warnings.
         */
        public Builder warnThreshold(double threshold) {
            // The two thresholds are not checked against each other. If warn is set above block,
            // any score reaching block still blocks, because that test runs first.
            this.warnThreshold = threshold;
            return this;
        }

        /**
         * Enable or disable PII checking.
         */
        public Builder checkPII(boolean checkPII) {
            // Passing false skips both the default and the custom PII patterns.
            this.checkPII = checkPII;
            return this;
        }

        /**
         * Enable only specific categories.
         */
        public Builder enabledCategories(Set<ModerationResult.Category> categories) {
            // The set is held by reference until build(), which copies it.
            this.enabledCategories = categories;
            return this;
        }

        public PatternBasedModerator build() {
            return new PatternBasedModerator(this);
        }
    }
}
