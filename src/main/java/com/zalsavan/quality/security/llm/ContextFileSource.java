package com.zalsavan.quality.security.llm;

/**
 * Source of a context file for injection scanning.
 */
public enum ContextFileSource {
    ZALSAVAN_MD,
    CLAUDE_MD,
    AGENTS_MD,
    README_MD,
    /**
     * Catch-all for sources without a dedicated constant.
     */
    OTHER
}
