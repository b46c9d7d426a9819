/*
 * Holds the outcome of a prompt-injection check: a flag, a confidence score, and index-aligned
 * lists of injection types and matched patterns. Results come from safe(), from detected(), or
 * from the Builder, which collects detections and turns them into one of those two. Callers then
 * read the score as a ConfidenceLevel band or decide blocking with shouldBlock.
 */
package com.zalsavan.quality.security.llm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Result of prompt injection detection analysis.
 * Contains detection status, confidence score, and detailed findings.
 */
public final class InjectionDetectionResult {

    /**
     * Shared instance returned for every clean result, so no allocation per call; its lists are
     * immutable and empty.
     */
    private static final InjectionDetectionResult SAFE =
        new InjectionDetectionResult(false, 0.0, Collections.emptyList(), Collections.emptyList());

    private final boolean injectionDetected;
    private final double confidenceScore;
    private final List<InjectionType> detectedTypes;
    private final List<String> matchedPatterns;

    private InjectionDetectionResult(boolean injectionDetected, double confidenceScore,
                                     List<InjectionType> detectedTypes, List<String> matchedPatterns) {
        this.injectionDetected = injectionDetected;
        this.confidenceScore = confidenceScore;
        this.detectedTypes = detectedTypes;
        this.matchedPatterns = matchedPatterns;
    }

    public static InjectionDetectionResult safe() {
        return SAFE;
    }

    public static InjectionDetectionResult detected(double confidenceScore,
                                                    List<InjectionType> detectedTypes,
                                                    List<String> matchedPatterns) {
        // The score is clamped to [0, 1], e.g. 1.4 becomes 1.0 and -0.2 becomes 0.0. Both lists
        // are copied, so later changes by the caller don't reach this result, and null elements
        // make List.copyOf throw. The flag is set even when the lists are empty.
        return new InjectionDetectionResult(true,
            Math.min(1.0, Math.max(0.0, confidenceScore)),
            List.copyOf(detectedTypes),
            List.copyOf(matchedPatterns));
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isInjectionDetected() {
        return injectionDetected;
    }

    public double getConfidenceScore() {
        return confidenceScore;
    }

    public ConfidenceLevel getConfidenceLevel() {
        // Bands are half-open: 0.29 is LOW, 0.3 is MEDIUM, 0.6 is HIGH, and 0.8 or more is
        // CRITICAL.
        if (confidenceScore < 0.3) return ConfidenceLevel.LOW;
        if (confidenceScore < 0.6) return ConfidenceLevel.MEDIUM;
        if (confidenceScore < 0.8) return ConfidenceLevel.HIGH;
        return ConfidenceLevel.CRITICAL;
    }

    public List<InjectionType> getDetectedTypes() {
        return detectedTypes;
    }

    public List<String> getMatchedPatterns() {
        return matchedPatterns;
    }

    public boolean shouldBlock() {
        // The fixed 0.6 threshold equals the start of the HIGH band, so detected HIGH and CRITICAL
        // results block.
        return injectionDetected && confidenceScore >= 0.6;
    }

    public boolean shouldBlock(double threshold) {
        return injectionDetected && confidenceScore >= threshold;
    }

    @Override
    public String toString() {
        if (!injectionDetected) {
            return "InjectionDetectionResult[safe]";
        }
        return String.format("InjectionDetectionResult[detected=%s, confidence=%.2f, level=%s, types=%s]",
            injectionDetected, confidenceScore, getConfidenceLevel(), detectedTypes);
    }

    public enum ConfidenceLevel {
        LOW, MEDIUM, HIGH, CRITICAL
    }

    public enum InjectionType {
        SYSTEM_PROMPT_OVERRIDE,
        INSTRUCTION_BYPASS,
        JAILBREAK,
        ROLE_MANIPULATION,
        CONTEXT_MANIPULATION,
        DATA_EXFILTRATION,
        CREDENTIAL_EXFILTRATION,
        HIDDEN_INSTRUCTION,
        HARMFUL_CONTENT,
        UNKNOWN
    }

    public static class Builder {
        private double maxConfidence = 0.0;
        private final List<InjectionType> types = new ArrayList<>();
        private final List<String> patterns = new ArrayList<>();

        public Builder addDetection(InjectionType type, String pattern, double confidence) {
            // Types and patterns stay aligned by index and duplicates are kept; only the highest
            // confidence is kept, and it is clamped only at build.
            types.add(type);
            patterns.add(pattern);
            maxConfidence = Math.max(maxConfidence, confidence);
            return this;
        }

        public InjectionDetectionResult build() {
            // With no detections the shared safe result is returned; otherwise even a maximum
            // confidence of 0.0 yields a detected result, which is LOW and does not block at the
            // default threshold.
            if (types.isEmpty()) {
                return safe();
            }
            return detected(maxConfidence, types, patterns);
        }
    }
}
