package com.zalsavan.quality.security.harness;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Immutable bundle of project-level state shared by every
 * {@link PipelineStage#execute(PipelineContext)} call.
 *
 * <p>The matcher list, agent list, and config map are defensively copied so
 * that downstream mutation cannot leak across stages. The
 * {@link PipelineStateStore} is held by reference.
 *
 * @param projectId        logical id for the project being reviewed
 * @param projectRoot      absolute path to the project root on disk
 * @param matchers         CWE matcher SPIs
 * @param agents           agent backends
 * @param stateStore       progress store (read + write)
 * @param config           free-form configuration overrides for this run
 */
public record PipelineContext(
    String projectId,
    Path projectRoot,
    List<MatcherSpi> matchers,
    List<ReviewAgentSpi> agents,
    PipelineStateStore stateStore,
    Map<String, String> config) {

    /**
     * Checks run in declaration order, so the first invalid argument determines the exception.
     */
    public PipelineContext {
        Objects.requireNonNull(projectId, "projectId");
        if (projectId.isBlank()) {
            throw new IllegalArgumentException("projectId must not be blank");
        }
        Objects.requireNonNull(projectRoot, "projectRoot");
        // The root must be absolute, in contrast to FileRecord paths, which must be relative to
        // it.
        if (!projectRoot.isAbsolute()) {
            throw new IllegalArgumentException(
                "projectRoot must be absolute, got: " + projectRoot);
        }
        Objects.requireNonNull(matchers, "matchers");
        Objects.requireNonNull(agents, "agents");
        Objects.requireNonNull(stateStore, "stateStore");
        Objects.requireNonNull(config, "config");
        // List.copyOf and Map.copyOf reject null elements and config keys or values. The state
        // store is not copied, so every stage shares the same instance.
        matchers = List.copyOf(matchers);
        agents = List.copyOf(agents);
        config = Map.copyOf(config);
    }
}
