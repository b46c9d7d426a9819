package com.zalsavan.quality.validation.parallel;

/**
 * How {@link ParallelValidationExecutor} turns the participants' answers into one solution.
 */
public enum AggregationStrategy {
    /** The answer that the most other answers resemble. */
    VOTING,
    /** The answer with the highest estimated confidence. */
    BEST_OF,
    /** An answer synthesized from the points every participant agrees on. */
    CONSENSUS,
    /** An answer synthesized from all the participants' answers. */
    ENSEMBLE
}
