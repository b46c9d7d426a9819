package com.zalsavan.quality.security.moderation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Result of content moderation check.
 * <p>
 * Contains the moderation decision, category scores, and any flagged content.
 *
 * @see ContentModerator
 */
public final class ModerationResult {

    /**
     * Action to take based on moderation result.
     */
    public enum Action {
        /** Allow - content is safe */
        ALLOW,
        /** Warn - content is borderline, proceed with caution */
        WARN,
        /** Block - content violates policy, do not process */
        BLOCK
    }

    /**
     * Category of potentially harmful content.
     */
    public enum Category {
        HATE,
        HARASSMENT,
        VIOLENCE,
        SELF_HARM,
        SEXUAL,
        ILLEGAL,
        TOXIC,
        SPAM,
        PROMPT_INJECTION,
        PII,
        OFF_TOPIC
    }

    /**
     * Shared instance returned by allowed() and by Builder.build() when nothing was recorded. Its
     * reason is null and its collections are empty and immutable.
     */
    private static final ModerationResult ALLOWED = new ModerationResult(
            Action.ALLOW, Collections.emptyMap(), null, Collections.emptyList()
    );

    private final Action action;
    private final Map<Category, Double> categoryScores;
    private final String reason;
    private final List<String> flaggedContent;

    private ModerationResult(Action action, Map<Category, Double> categoryScores,
                             String reason, List<String> flaggedContent) {
        this.action = action;
        this.categoryScores = categoryScores;
        this.reason = reason;
        this.flaggedContent = flaggedContent;
    }

    /** Create an "allowed" result with no flags. */
    public static ModerationResult allowed() {
        return ALLOWED;
    }

    /** Create a "warn" result with category scores. */
    public static ModerationResult warn(String reason, Map<Category, Double> scores) {
        // Map.copyOf throws NullPointerException on a null map or null keys or values, so pass an
        // empty map when there are no scores.
        return new ModerationResult(Action.WARN, Map.copyOf(scores), reason, Collections.emptyList());
    }

    /** Create a "block" result with details. */
    public static ModerationResult block(String reason, Map<Category, Double> scores,
                                         List<String> flaggedContent) {
        // Both copies reject null, so flaggedContent must be a non-null list with no null
        // elements.
        return new ModerationResult(Action.BLOCK, Map.copyOf(scores), reason, List.copyOf(flaggedContent));
    }

    /** Builder for constructing moderation results. */
    public static Builder builder() {
        return new Builder();
    }

    public Action getAction() { return action; }

    public boolean isAllowed() { return action == Action.ALLOW; }
    public boolean isBlocked() { return action == Action.BLOCK; }
    public boolean hasWarning() { return action == Action.WARN; }

    /** Get all category scores (0.0-1.0, higher = more likely). */
    public Map<Category, Double> getCategoryScores() { return categoryScores; }

    /** Get score for a specific category. */
    public double getScore(Category category) {
        // A category with no entry reads as 0.0.
        return categoryScores.getOrDefault(category, 0.0);
    }

    /** Check if the given category has a score above zero. */
    public boolean isFlagged(Category category) {
        // Only a strictly positive score counts, so a recorded score of 0.0 is not flagged.
        return categoryScores.containsKey(category) && categoryScores.get(category) > 0.0;
    }

    /** Get all flagged categories. */
    public Set<Category> getFlaggedCategories() {
        // Builds a new mutable set on each call, with no defined order.
        Set<Category> flagged = new HashSet<>();
        for (Map.Entry<Category, Double> entry : categoryScores.entrySet()) {
            if (entry.getValue() > 0.0) {
                flagged.add(entry.getKey());
            }
        }
        return flagged;
    }

    /** Get primary reason for the action. */
    public String getReason() { return reason; }

    /** Get list of flagged content snippets. */
    public List<String> getFlaggedContent() { return flaggedContent; }

    /**
     * Get a safe response message to return to the user.
     * Used when blocking content, provides user-friendly explanation.
     */
    public String getSafeResponse() {
        return "I'm sorry, but I can't process that request due to content policy restrictions.";
    }

    /**
     * Get a detailed safe response with specific reason.
     */
    public String getDetailedSafeResponse() {
        // Any non-BLOCK, non-ALLOW action is worded as "flagged", which here means WARN.
        if (isAllowed()) return "";

        StringBuilder sb = new StringBuilder();
        sb.append("Your request was ");
        sb.append(action == Action.BLOCK ? "blocked" : "flagged");
        if (reason != null) {
            sb.append(": ").append(reason);
        }
        sb.append(". Please revise your message and try again.");
        return sb.toString();
    }

    @Override
    public String toString() {
        if (isAllowed()) return "ModerationResult[allowed]";
        return String.format("ModerationResult[action=%s, categories=%s, reason=%s]",
                action, getFlaggedCategories(), reason);
    }

    /** Builder for ModerationResult. */
    public static class Builder {
        private Action action = Action.ALLOW;
        private final Map<Category, Double> categoryScores = new HashMap<>();
        private String reason;
        private final List<String> flaggedContent = new ArrayList<>();

        public Builder action(Action action) {
            this.action = action;
            return this;
        }

        public Builder addCategory(Category category, double score) {
            this.categoryScores.put(category, score);
            // Escalation never downgrades: after addCategory(X, 0.6) then addCategory(Y, 0.9) the
            // action is BLOCK. A score of exactly 0.8 gives WARN, not BLOCK. A later action() call
            // overrides whatever was set here.
            if (score > 0.8 && this.action != Action.BLOCK) {
                this.action = Action.BLOCK;
            } else if (score > 0.5 && this.action == Action.ALLOW) {
                this.action = Action.WARN;
            }
            return this;
        }

        public Builder reason(String reason) {
            this.reason = reason;
            return this;
        }

        public Builder addFlaggedContent(String content) {
            this.flaggedContent.add(content);
            return this;
        }

        public ModerationResult build() {
            // The shared ALLOWED is returned here, so any reason or flagged content set on this
            // builder is dropped.
            if (categoryScores.isEmpty() && action == Action.ALLOW) {
                return ALLOWED;
            }
            // The copies keep later builder calls from changing this result. A null category or
            // snippet makes build() throw.
            return new ModerationResult(action, Map.copyOf(categoryScores), reason,
                    List.copyOf(flaggedContent));
        }
    }
}
