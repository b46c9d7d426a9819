package com.zalsavan.quality.internal;

/**
 * String helpers shared by the quality components.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Cuts {@code s} to at most {@code maxLength} characters and marks the cut with a trailing
     * "...". Null stays null; a string within the limit is returned as it is.
     */
    public static String truncate(String s, int maxLength) {
        if (s == null || s.length() <= maxLength) {
            return s;
        }
        return s.substring(0, maxLength) + "...";
    }
}
