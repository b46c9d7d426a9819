package com.zalsavan.quality.security.harness;

/**
 * Pipeline stage contract.
 */
public interface PipelineStage {

    /**
     * Stable identifier for this stage. Used as the
     * {@link PipelineStateStore.RunMetadata#stage()} key.
     */
    String id();

    /**
     * Execute this stage against the given pipeline context.
     *
     * @param ctx pipeline context (matchers, agents, state store, project)
     * @return aggregate progress for this stage's run
     */
    StageResult execute(PipelineContext ctx);
}
