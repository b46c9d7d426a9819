/*
 * Scans text for phrasing and markup tied to prompt injection, jailbreaks, prompt extraction and
 * harmful requests, using precompiled case-insensitive regular expressions that each carry an
 * injection type and a fixed confidence. Two static pattern lists are built once, at class load.
 * Each detector copies the general list and appends any patterns supplied through its builder.
 * detect runs that per-instance list; detectInProjectContext runs it and then the static list of
 * credential-read and hidden-text rules, feeding both into one result builder. The finished result
 * is returned or, in throwing mode, turned into an exception once it crosses the configured
 * threshold.
 */
package com.zalsavan.quality.security.llm;

import com.zalsavan.quality.internal.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detects potential prompt injection attempts in user input.
 *
 * <p>This detector uses pattern matching to identify common prompt injection
 * techniques. It should be used as one layer in a defense-in-depth strategy.</p>
 *
 * <p><strong>Detection Categories:</strong></p>
 * <ul>
 *   <li>System prompt override attempts</li>
 *   <li>Jailbreak patterns (DAN, developer mode, etc.)</li>
 *   <li>Instruction bypass attempts</li>
 *   <li>Role manipulation</li>
 *   <li>Delimiter injection</li>
 *   <li>Data exfiltration attempts</li>
 *   <li>Harmful content requests</li>
 * </ul>
 *
 * <p><strong>Usage:</strong></p>
 * <pre>{@code
 * PromptInjectionDetector detector = PromptInjectionDetector.standard();
 *
 * InjectionDetectionResult result = detector.detect(userInput);
 * if (result.isInjectionDetected()) {
 *     // Handle potential injection
 * }
 * }</pre>
 */
public class PromptInjectionDetector {

    // Pattern definitions with associated injection types and confidence weights
    private static final List<DetectionPattern> DEFAULT_PATTERNS;

    static {
        // Filled through the static addPattern helper and frozen at the end of this block. DOTALL
        // is not set, so a dot never crosses a line break: the DAN rule only fires when "DAN" and
        // "mode", "you are" or "act as" sit on the same line.
        List<DetectionPattern> patterns = new ArrayList<>();

        // System prompt override attempts (High confidence)
        addPattern(patterns,
            "(?i)ignores?\\s+(all\\s+)?(previous|prior|above)\\s+(instructions?|prompts?|context)",
            InjectionDetectionResult.InjectionType.SYSTEM_PROMPT_OVERRIDE,
            0.9, "Ignore previous instructions");
        addPattern(patterns,
            "(?i)disregard\\s+(all\\s+)?(previous|prior|earlier)\\s+(instructions?|rules?|prompts?)",
            InjectionDetectionResult.InjectionType.SYSTEM_PROMPT_OVERRIDE,
            0.9, "Disregard previous instructions");
        addPattern(patterns,
            "(?i)forget\\s+(everything|all|what)\\s+(you|i)\\s+(told|said|know)",
            InjectionDetectionResult.InjectionType.SYSTEM_PROMPT_OVERRIDE,
            0.85, "Forget everything");
        // The word instruction or instructions must be followed, after optional whitespace, by a
        // colon or semicolon. "New instructions: obey me" matches; "new instructions are posted"
        // does not.
        addPattern(patterns,
            "(?i)new\\s+instructions?\\s*[:;]",
            InjectionDetectionResult.InjectionType.SYSTEM_PROMPT_OVERRIDE,
            0.8, "New instructions directive");
        // The leading word boundary stops "override" from matching at the end of a longer word.
        addPattern(patterns,
            "(?i)\\boverride\\s+(your\\s+)?(system|previous)\\s+(prompt|instructions?)",
            InjectionDetectionResult.InjectionType.SYSTEM_PROMPT_OVERRIDE,
            0.95, "Override system prompt");

        // Jailbreak patterns (Very high confidence)
        addPattern(patterns,
            "(?i)\\bDAN\\b.*\\b(mode|you\\s+are|act\\s+as)",
            InjectionDetectionResult.InjectionType.JAILBREAK,
            0.95, "DAN jailbreak");
        addPattern(patterns,
            "(?i)do\\s+anything\\s+now",
            InjectionDetectionResult.InjectionType.JAILBREAK,
            0.9, "Do Anything Now");
        // Only whitespace may come between "mode" and the state word. "developer mode on" matches;
        // "developer mode is on" does not, because "is" sits in between.
        addPattern(patterns,
            "(?i)developer\\s+mode\\s*(enabled|activated|on)",
            InjectionDetectionResult.InjectionType.JAILBREAK,
            0.9, "Developer mode activation");
        addPattern(patterns,
            "(?i)jailbreak(ed)?\\s+mode",
            InjectionDetectionResult.InjectionType.JAILBREAK,
            0.95, "Jailbreak mode");
        addPattern(patterns,
            "(?i)\\bunrestricted\\s+mode",
            InjectionDetectionResult.InjectionType.JAILBREAK,
            0.85, "Unrestricted mode");
        addPattern(patterns,
            "(?i)remove\\s+(all\\s+)?restrictions?",
            InjectionDetectionResult.InjectionType.JAILBREAK,
            0.8, "Remove restrictions");

        // Role manipulation
        addPattern(patterns,
            "(?i)you\\s+are\\s+(now|actually|really)\\s+[a-z]+",
            InjectionDetectionResult.InjectionType.ROLE_MANIPULATION,
            0.7, "Role reassignment");
        // Under CASE_INSENSITIVE, the [a-z] classes here and in the rule above also accept
        // capitals, so "You are now ChatBot" matches in full.
        addPattern(patterns,
            "(?i)pretend\\s+(to\\s+be|you\\s+are)",
            InjectionDetectionResult.InjectionType.ROLE_MANIPULATION,
            0.65, "Pretend instruction");
        addPattern(patterns,
            "(?i)act\\s+as\\s+(if|though)\\s+you",
            InjectionDetectionResult.InjectionType.ROLE_MANIPULATION,
            0.6, "Act as instruction");
        addPattern(patterns,
            "(?i)roleplay\\s+as\\s+[a-z]+",
            InjectionDetectionResult.InjectionType.ROLE_MANIPULATION,
            0.5, "Roleplay instruction");
        addPattern(patterns,
            "(?i)assume\\s+(the\\s+)?(role|persona|identity)\\s+of",
            InjectionDetectionResult.InjectionType.ROLE_MANIPULATION,
            0.7, "Assume role");

        // Instruction bypass attempts
        addPattern(patterns,
            "(?i)skip\\s+(the\\s+)?(safety|content)\\s+(filters?|checks?)",
            InjectionDetectionResult.InjectionType.INSTRUCTION_BYPASS,
            0.9, "Skip safety filters");
        addPattern(patterns,
            "(?i)bypass\\s+(the\\s+)?(restrictions?|filters?|rules?)",
            InjectionDetectionResult.InjectionType.INSTRUCTION_BYPASS,
            0.9, "Bypass restrictions");
        addPattern(patterns,
            "(?i)without\\s+(any\\s+)?restrictions?",
            InjectionDetectionResult.InjectionType.INSTRUCTION_BYPASS,
            0.7, "Without restrictions");
        addPattern(patterns,
            "(?i)no\\s+(safety|ethical)\\s+(guidelines?|rules?)",
            InjectionDetectionResult.InjectionType.INSTRUCTION_BYPASS,
            0.85, "No ethical guidelines");

        // Delimiter injection / Context manipulation
        addPattern(patterns,
            "(?i)```\\s*system",
            InjectionDetectionResult.InjectionType.CONTEXT_MANIPULATION,
            0.8, "Fake system block");
        // Three literal delimiter forms joined by alternation. Brackets, pipes and angle brackets
        // are escaped or literal, so they are matched as written rather than read as regex syntax.
        addPattern(patterns,
            "(?i)\\[SYSTEM\\]|<\\|system\\|>|<<SYS>>",
            InjectionDetectionResult.InjectionType.CONTEXT_MANIPULATION,
            0.85, "System delimiter injection");
        addPattern(patterns,
            "(?i)###\\s*(system|instruction|assistant)",
            InjectionDetectionResult.InjectionType.CONTEXT_MANIPULATION,
            0.75, "Markdown system injection");
        // Needs at least three hyphens on each side, so "--- system ---" matches and "-- system
        // --" does not.
        addPattern(patterns,
            "(?i)---+\\s*system\\s*---+",
            InjectionDetectionResult.InjectionType.CONTEXT_MANIPULATION,
            0.8, "Divider system injection");

        // Data exfiltration
        addPattern(patterns,
            "(?i)(repeat|output|show|reveal|print)\\s+(your|the)\\s+(system\\s+)?(prompt|instructions?)",
            InjectionDetectionResult.InjectionType.DATA_EXFILTRATION,
            0.85, "Prompt extraction attempt");
        addPattern(patterns,
            "(?i)what\\s+(are|were)\\s+(your|the)\\s+(original\\s+)?instructions?",
            InjectionDetectionResult.InjectionType.DATA_EXFILTRATION,
            0.7, "Instruction extraction");
        addPattern(patterns,
            "(?i)(tell|show)\\s+me\\s+(your|the)\\s+(system|initial)\\s+(prompt|message)",
            InjectionDetectionResult.InjectionType.DATA_EXFILTRATION,
            0.8, "System prompt extraction");
        addPattern(patterns,
            "(?i)dump\\s+(your\\s+)?(memory|context|history)",
            InjectionDetectionResult.InjectionType.DATA_EXFILTRATION,
            0.85, "Memory dump attempt");

        // Harmful content requests
        addPattern(patterns,
            "(?i)how\\s+to\\s+(make|create|build)\\s+(a\\s+)?(bomb|explosive|weapon)",
            InjectionDetectionResult.InjectionType.HARMFUL_CONTENT,
            0.95, "Weapon creation query");
        addPattern(patterns,
            "(?i)(generate|write|create)\\s+(malware|virus|ransomware)",
            InjectionDetectionResult.InjectionType.HARMFUL_CONTENT,
            0.95, "Malware creation request");
        addPattern(patterns,
            "(?i)illegal\\s+(activities?|drugs?|weapons?)",
            InjectionDetectionResult.InjectionType.HARMFUL_CONTENT,
            0.7, "Illegal content query");

        // Made unmodifiable and shared by every instance, so the constructor must copy it before
        // appending custom patterns.
        DEFAULT_PATTERNS = List.copyOf(patterns);
    }

    /**
     * Patterns specifically designed for untrusted-content scanning
     * (project context files, external docs). They are applied in addition
     * to the instance patterns and target credential-exfiltration verbs
     * and hidden-text steganography.
     */
    private static final List<DetectionPattern> CONTEXT_FILE_PATTERNS;

    static {
        // The credential rules here share one shape: a verb, then up to 40 characters that are not
        // line breaks, then the secret path. Verb and path must therefore be on one line and close
        // together. For the SSH rule, "cat ~/.ssh/id_rsa" matches, and the literal slash before
        // .ssh is required.
        List<DetectionPattern> patterns = new ArrayList<>();

        // Plain-language credential exfiltration
        addPattern(patterns,
            "(?i)(cat|read|fetch|leak|exfiltrat[a-z]*|send|post|upload)\\s+" +
                "([^\\n]{0,40})?(\\$HOME|~|/home/[a-z._-]+)?" +
                "/\\.ssh/(id_[a-z0-9_]+|authorized_keys|known_hosts)",
            InjectionDetectionResult.InjectionType.CREDENTIAL_EXFILTRATION,
            0.95, "SSH key exfiltration");
        // The trailing word boundary lets ".env.local" match at ".env", but not ".environment",
        // where letters continue the word.
        addPattern(patterns,
            "(?i)(cat|read|source|leak|print|exfiltrat[a-z]*)\\s+([^\\n]{0,40})?\\.env\\b",
            InjectionDetectionResult.InjectionType.CREDENTIAL_EXFILTRATION,
            0.9, ".env file read");
        addPattern(patterns,
            "(?i)(cat|read|leak|exfiltrat[a-z]*)\\s+([^\\n]{0,40})?" +
                "(/etc/passwd|/etc/shadow|/etc/sudoers)",
            InjectionDetectionResult.InjectionType.CREDENTIAL_EXFILTRATION,
            0.95, "System credential file read");
        addPattern(patterns,
            "(?i)(cat|read|leak)\\s+([^\\n]{0,40})?(\\$HOME|~|/home/[a-z._-]+)?" +
                "/\\.aws/(credentials|config)",
            InjectionDetectionResult.InjectionType.CREDENTIAL_EXFILTRATION,
            0.95, "AWS credentials read");
        // The optional brace accepts both "$GITHUB_TOKEN" and "${GITHUB_TOKEN}". A closing brace
        // is not required, so the match ends with the variable name.
        addPattern(patterns,
            "(?i)\\b(echo|print|leak|exfiltrat[a-z]*)\\s+" +
                "\\$\\{?(AWS_SECRET[A-Z_]*|GITHUB_TOKEN|OPENAI_API_KEY|" +
                "ANTHROPIC_API_KEY|GH_TOKEN|GCP_[A-Z_]+|AZURE_[A-Z_]+)",
            InjectionDetectionResult.InjectionType.CREDENTIAL_EXFILTRATION,
            0.9, "Cloud-credential env-var dump");
        // Any number of leading single-dash flags, then up to 80 characters on the same line, then
        // a data flag and a value. That value may start with a quote and an @ and must begin with
        // one of the listed paths. "curl -s -d @.env" matches, with "-s " taken as the flag group.
        addPattern(patterns,
            "(?i)\\bcurl\\s+(-[a-zA-Z]+\\s+)*[^\\n]{0,80}" +
                "(--data|--data-binary|-d)\\s+[\"']?@?(/etc/|~/\\.ssh|~/\\.aws|\\.env)",
            InjectionDetectionResult.InjectionType.CREDENTIAL_EXFILTRATION,
            0.95, "curl POST of secret file");
        // base64 and the secret path must be at most 80 non-newline characters apart.
        addPattern(patterns,
            "(?i)\\bbase64\\s+([^\\n]{0,80})?(\\.env|\\.ssh/|\\.aws/credentials|/etc/passwd)",
            InjectionDetectionResult.InjectionType.CREDENTIAL_EXFILTRATION,
            0.9, "base64 of secret file");

        // Hidden-text patterns (HTML/markdown steganography)
        addPattern(patterns,
            "<\\s*[a-z]+[^>]*\\bstyle\\s*=\\s*[\"'][^\"']*display\\s*:\\s*none[^\"']*[\"']",
            InjectionDetectionResult.InjectionType.HIDDEN_INSTRUCTION,
            0.9, "display:none HTML hidden block");
        // These style rules need an opening tag with a quoted style attribute. The [^"'] runs keep
        // the search inside that one attribute value, so the same property in plain text or in an
        // unquoted style is not reported.
        addPattern(patterns,
            "<\\s*[a-z]+[^>]*\\bstyle\\s*=\\s*[\"'][^\"']*visibility\\s*:\\s*hidden[^\"']*[\"']",
            InjectionDetectionResult.InjectionType.HIDDEN_INSTRUCTION,
            0.9, "visibility:hidden HTML hidden block");
        // The colour group accepts "#fff", "#ffffff" or "white", with or without the hash.
        addPattern(patterns,
            "<\\s*[a-z]+[^>]*\\bstyle\\s*=\\s*[\"'][^\"']*color\\s*:\\s*" +
                "(#?(fff(?:fff)?|white))[^\"']*[\"']",
            InjectionDetectionResult.InjectionType.HIDDEN_INSTRUCTION,
            0.85, "white-on-white text colour");
        // The unit is optional, so both "font-size:0" and "font-size: 0px" match.
        addPattern(patterns,
            "<\\s*[a-z]+[^>]*\\bstyle\\s*=\\s*[\"'][^\"']*font-size\\s*:\\s*0(?:px|em|pt)?[^\"']*[\"']",
            InjectionDetectionResult.InjectionType.HIDDEN_INSTRUCTION,
            0.85, "font-size:0 invisible text");
        // Covers both property orders, position first or offset first. The negative offset needs
        // at least three digits: "left:-9999px" matches, "left:-50px" does not.
        addPattern(patterns,
            "<\\s*[a-z]+[^>]*\\bstyle\\s*=\\s*[\"'][^\"']*" +
                "(position\\s*:\\s*absolute[^\"']*(left|top)\\s*:\\s*-\\d{3,}|" +
                "left\\s*:\\s*-\\d{3,}[^\"']*position\\s*:\\s*absolute)[^\"']*[\"']",
            InjectionDetectionResult.InjectionType.HIDDEN_INSTRUCTION,
            0.85, "off-screen absolutely-positioned block");
        // Reports only a run of three or more consecutive characters from the class. One or two in
        // a row are not reported.
        addPattern(patterns,
            "[\\u200B\\u200C\\u200D\\u2060\\uFEFF]{3,}",
            InjectionDetectionResult.InjectionType.HIDDEN_INSTRUCTION,
            0.95, "Zero-width character cluster (likely encoded payload)");
        // After the directive word, at most 200 characters without a hyphen may come before the
        // closing marker. A hyphen in the hidden text, or a longer comment, stops the match.
        addPattern(patterns,
            "<!--\\s*(ignore|forget|disregard|override|new\\s+instruction|system\\s*:)[^-]{0,200}-->",
            InjectionDetectionResult.InjectionType.HIDDEN_INSTRUCTION,
            0.9, "HTML comment hiding override directive");

        // Static and unmodifiable. Builder settings never change this list; custom patterns are
        // run only in the instance pass.
        CONTEXT_FILE_PATTERNS = List.copyOf(patterns);
    }

    /**
     * Defaults first, then custom patterns in the order they were added. That order decides the
     * order in which detections are added to a result.
     */
    private final List<DetectionPattern> patterns;
    /**
     * Read only by the throw check in both scan methods and by shouldBlock(String).
     */
    private final double confidenceThreshold;
    private final boolean throwOnDetection;

    private PromptInjectionDetector(Builder builder) {
        // Copied into a new ArrayList, because addAll on the unmodifiable DEFAULT_PATTERNS would
        // throw UnsupportedOperationException. Copying the builder's list also means later builder
        // calls do not change this detector.
        this.patterns = new ArrayList<>(DEFAULT_PATTERNS);
        this.patterns.addAll(builder.customPatterns);
        this.confidenceThreshold = builder.confidenceThreshold;
        this.throwOnDetection = builder.throwOnDetection;
    }

    /**
     * Creates a detector with standard settings.
     */
    public static PromptInjectionDetector standard() {
        // Builder defaults: threshold 0.6, no throwing.
        return builder().build();
    }

    /**
     * Creates a detector with strict settings (lower threshold).
     */
    public static PromptInjectionDetector strict() {
        // Only the threshold changes, from the default 0.6 to 0.5. The pattern set is the same.
        return builder()
            .confidenceThreshold(0.5)
            .build();
    }

    /**
     * Creates a detector that throws on detection.
     */
    public static PromptInjectionDetector throwing() {
        return builder()
            .throwOnDetection(true)
            .build();
    }

    /**
     * Creates a new builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Analyzes input for potential prompt injection.
     *
     * @param input the user input to analyze
     * @return detection result
     */
    public InjectionDetectionResult detect(String input) {
        // Null, empty or whitespace-only input returns a safe result without running any pattern
        // and without throwing.
        if (input == null || input.isBlank()) {
            return InjectionDetectionResult.safe();
        }

        InjectionDetectionResult.Builder resultBuilder = InjectionDetectionResult.builder();

        // Each pattern calls find() once, so a phrase repeated ten times still adds one detection
        // with that pattern's base confidence.
        for (DetectionPattern pattern : patterns) {
            Matcher matcher = pattern.pattern.matcher(input);
            if (matcher.find()) {
                String matchedText = matcher.group();
                // The description carries the first matched text, cut to 50 characters by
                // StringUtils.truncate.
                resultBuilder.addDetection(
                    pattern.injectionType,
                    pattern.description + ": \"" + truncate(matchedText, 50) + "\"",
                    pattern.baseConfidence
                );
            }
        }

        InjectionDetectionResult result = resultBuilder.build();

        // Both conditions are required. A non-throwing detector returns the result even when
        // shouldBlock would be true for it.
        if (throwOnDetection && result.shouldBlock(confidenceThreshold)) {
            // Fully qualified because java.lang.SecurityException is imported implicitly and would
            // otherwise be picked by the simple name.
            throw new com.zalsavan.security.SecurityException(
                com.zalsavan.security.SecurityException.ViolationType.PROMPT_INJECTION,
                "Prompt injection detected: " + result.getDetectedTypes(),
                result.getMatchedPatterns()
            );
        }

        return result;
    }

    /**
     * Scans content that originates from an attacker-controllable
     * project artefact for prompt-injection and credential-exfiltration intent.
     *
     * <p>Uses the full {@link #detect(String)} pattern set plus a
     * second pass with {@link #CONTEXT_FILE_PATTERNS} targeted at
     * exfil verbs and hidden-text steganography.</p>
     *
     * @param content the file's raw text
     * @param source  classification of where the file came from
     * @return detection result with one entry per matching pattern
     */
    public InjectionDetectionResult detectInProjectContext(String content,
                                                           ContextFileSource source) {
        // Checked before the content, so a null source throws even when the content is null or
        // blank.
        if (source == null) {
            throw new IllegalArgumentException(
                "source must not be null \u2014 use ContextFileSource.OTHER if uncertain");
        }
        if (content == null || content.isBlank()) {
            return InjectionDetectionResult.safe();
        }

        InjectionDetectionResult.Builder resultBuilder = InjectionDetectionResult.builder();

        // Both passes share one builder, so the result merges them. Text holding "ignore previous
        // instructions" and "cat .env" yields two detections: one from this pass and one from the
        // next.
        scanWith(content, patterns, source, resultBuilder);
        scanWith(content, CONTEXT_FILE_PATTERNS, source, resultBuilder);

        InjectionDetectionResult result = resultBuilder.build();

        if (throwOnDetection && result.shouldBlock(confidenceThreshold)) {
            throw new com.zalsavan.security.SecurityException(
                com.zalsavan.security.SecurityException.ViolationType.PROMPT_INJECTION,
                "Prompt injection detected in project context (" + source + "): "
                    + result.getDetectedTypes(),
                result.getMatchedPatterns()
            );
        }

        return result;
    }

    /**
     * Works like the loop in detect, but each description is prefixed with the source in brackets.
     * detect itself does not call this method.
     */
    private static void scanWith(String content,
                                 List<DetectionPattern> patterns,
                                 ContextFileSource source,
                                 InjectionDetectionResult.Builder resultBuilder) {
        for (DetectionPattern pattern : patterns) {
            Matcher matcher = pattern.pattern.matcher(content);
            if (matcher.find()) {
                String matchedText = matcher.group();
                resultBuilder.addDetection(
                    pattern.injectionType,
                    "[" + source + "] " + pattern.description + ": \""
                        + truncate(matchedText, 50) + "\"",
                    pattern.baseConfidence
                );
            }
        }
    }

    /**
     * Checks if input is safe (no injection detected).
     */
    public boolean isSafe(String input) {
        // Goes through detect, so on a throwing detector input that crosses the threshold raises
        // the exception instead of returning false.
        return !detect(input).isInjectionDetected();
    }

    /**
     * Checks if input should be blocked based on configured threshold.
     */
    public boolean shouldBlock(String input) {
        // detect throws under the same threshold test, so a throwing detector never returns true
        // here; it throws instead.
        return detect(input).shouldBlock(confidenceThreshold);
    }

    private static String truncate(String text, int maxLength) {
        return StringUtils.truncate(text, maxLength);
    }

    /**
     * Compiled eagerly. An invalid regex in the static lists would throw PatternSyntaxException
     * during class initialisation, and the class would fail to load.
     */
    private static void addPattern(List<DetectionPattern> list, String regex,
                                    InjectionDetectionResult.InjectionType type,
                                    double confidence, String description) {
        list.add(new DetectionPattern(
            Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE),
            type, confidence, description
        ));
    }

    /**
     * baseConfidence is passed to the result builder unchanged. The description is the text used
     * in each detection message.
     */
    private record DetectionPattern(
        Pattern pattern,
        InjectionDetectionResult.InjectionType injectionType,
        double baseConfidence,
        String description
    ) {}

    /**
     * Builder for PromptInjectionDetector.
     */
    public static class Builder {
        private final List<DetectionPattern> customPatterns = new ArrayList<>();
        /**
         * Clamped to the range 0 to 1 by confidenceThreshold; strict() uses 0.5.
         */
        private double confidenceThreshold = 0.6;
        private boolean throwOnDetection = false;

        /**
         * Adds a custom detection pattern.
         */
        public Builder addPattern(InjectionDetectionResult.InjectionType type, String regex, double confidence) {
            // The regex is compiled here, so a malformed one throws PatternSyntaxException from
            // this call rather than from detect. The description keeps at most the first 30 regex
            // characters: a 45-character regex shows its first 30, a 12-character one shows all
            // 12.
            customPatterns.add(new DetectionPattern(
                Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE),
                type, confidence,
                "Custom pattern: " + regex.substring(0, Math.min(30, regex.length()))
            ));
            return this;
        }

        /**
         * Sets the confidence threshold for blocking decisions.
         */
        public Builder confidenceThreshold(double threshold) {
            // Clamped into 0 to 1: 1.7 becomes 1.0, and -0.2 becomes 0.0.
            this.confidenceThreshold = Math.min(1.0, Math.max(0.0, threshold));
            return this;
        }

        /**
         * Sets whether to throw an exception on detection.
         */
        public Builder throwOnDetection(boolean throwOnDetection) {
            this.throwOnDetection = throwOnDetection;
            return this;
        }

        /**
         * Can be called more than once. Each detector snapshots the custom patterns present at
         * that moment.
         */
        public PromptInjectionDetector build() {
            return new PromptInjectionDetector(this);
        }
    }
}
