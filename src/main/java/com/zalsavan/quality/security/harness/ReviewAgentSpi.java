package com.zalsavan.quality.security.harness;

/**
 * Review agent backend handed in by the caller through {@link PipelineContext#agents()}.
 *
 * <p>Agents confirm or refute the candidates the {@link MatcherSpi} implementations surface and
 * record what they find as {@link ReviewFinding}s and {@link AgentRun}s on the
 * {@link FileRecord}. The scan and export stages do not call them, so the contract declares no
 * members yet.
 */
public interface ReviewAgentSpi {
}
