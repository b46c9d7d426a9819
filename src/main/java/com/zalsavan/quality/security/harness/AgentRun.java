package com.zalsavan.quality.security.harness;

import java.time.Instant;

/**
 * One entry of {@link FileRecord#runs()}: a review agent's pass over a file. Stored as JSON
 * with the record and read back by the state store.
 *
 * @param agentBackend      backend that ran, as in {@link ReviewFinding#agentBackend()}
 * @param startedAt         when the agent started on the file
 * @param finishedAt        when it finished
 * @param findingsReported  number of findings it reported for the file
 */
public record AgentRun(
    String agentBackend,
    Instant startedAt,
    Instant finishedAt,
    int findingsReported) {
}
