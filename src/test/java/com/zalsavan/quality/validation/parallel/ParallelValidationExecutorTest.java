/*
 * Runs agents and LLM clients on one question in parallel and checks how their answers are
 * aggregated. The fixtures are three participants with fixed answers: two agents and one scripted
 * LLM. The voting, best-of, consensus and ensemble strategies are each asserted, along with
 * agreement metrics, consensus points and divergences. Further tests check the synthesis prompts,
 * the fallbacks when no synthesis client is given, and that failing or timed-out participants are
 * reported without stopping the others.
 */
package com.zalsavan.quality.validation.parallel;

import com.zalsavan.agents.Agent;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.roles.Role;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class ParallelValidationExecutorTest {

    private static final String QUESTION = "How should the cache handle writes?";
    // The LLM's answer resembles both agents' answers (Jaccard >= 0.5); theirs resemble only it.
    private static final String CENTRAL = "The cache must be invalidated on write.";
    private static final String STALE = CENTRAL + " Readers see stale data.";
    /**
     * The best-of test expects a confidence of 0.6 for this answer; the other two are expected at
     * 0.5.
     */
    private static final String LOCKED = CENTRAL + " Writers definitely hold a lock."; // most confident

    /** An LLM client as a caller would hand one in: a fixed answer, and the prompts it was sent. */
    static class Scripted implements LLMClient {
        final String answer;
        /**
         * A thread-safe list, because the executor may call chat from worker threads. One instance
         * serves two executions in a test, so its prompts are read by call index.
         */
        final List<String> prompts = new CopyOnWriteArrayList<>();

        Scripted(String answer) {
            this.answer = answer;
        }

        @Override
        public ChatResponse chat(String prompt, Optional<String> systemPrompt, Optional<Double> temperature,
                                 Optional<Integer> maxTokens) {
            prompts.add(prompt);
            return new ChatResponse(answer);
        }
    }

    /**
     * The participant's answer comes only from the supplier. That lets tests make an agent return
     * text, throw, or block.
     */
    static Agent agent(String id, Supplier<String> answer) {
        return new Agent() {
            public String id() { return id; }
            public String name() { return id; }
            public LLMClient llm() { return null; }
            public List<Role> roles() { return List.of(); }
            public String chat(String message) { return answer.get(); }
        };
    }

    /**
     * Agents are added before the LLM, and the responses keep this order. The 10-second timeout
     * leaves the fixed answers ample time.
     */
    private static ParallelValidationExecutor.Builder threeParticipants(AggregationStrategy strategy) {
        return ParallelValidationExecutor.builder()
                .addAgent(agent("stale", () -> STALE))
                .addAgent(agent("locked", () -> LOCKED))
                .addLLM(new Scripted(CENTRAL))
                .aggregationStrategy(strategy)
                .timeout(Duration.ofSeconds(10));
    }

    @Test
    void votingPicksTheAnswerMostOthersResembleAndComputesMetricsAndDivergences() {
        ValidationResult result = threeParticipants(AggregationStrategy.VOTING).build().execute(QUESTION);

        assertEquals(CENTRAL, result.getBestSolution());
        assertEquals("llm-scripted", result.getBestAgent().orElseThrow().getAgentId());
        assertEquals(List.of("stale", "locked", "llm-scripted"),
                result.getResponses().stream().map(AgentResponse::getAgentId).toList());

        // The one sentence all three answers share, expected lower-cased and without its full
        // stop.
        assertEquals(List.of("the cache must be invalidated"), result.getConsensusPoints());
        Map<String, ValidationResult.Divergence> byTopic = result.getDivergences().stream()
                .collect(Collectors.toMap(ValidationResult.Divergence::topic, d -> d));
        assertEquals(Set.of("readers see stale data", "writers definitely hold a lock"), byTopic.keySet());
        ValidationResult.Divergence stale = byTopic.get("readers see stale data");
        // Positions are keyed by agent id plus its index in response order. Only STALE contains
        // this sentence, so it alone agrees.
        assertEquals(Map.of("stale-0", "agrees", "locked-1", "disagrees", "llm-scripted-2", "disagrees"),
                stale.agentPositions());
        assertEquals("high", stale.severity());

        ValidationMetrics m = result.getMetrics();
        assertEquals(3, m.getTotalAgents());
        assertEquals(3, m.getSuccessfulAgents());
        assertEquals(0, m.getFailedAgents());
        // Sum 1.6 over three successful answers gives about 0.533.
        assertEquals((0.5 + 0.6 + 0.5) / 3, m.getAverageConfidence(), 1e-9);
        // 2 of 3 pairs similar (weight 0.6), 1 consensus point against 2 divergences (weight 0.4)
        assertEquals(0.6 * 2 / 3 + 0.4 / 3, m.getAgreementRatio(), 1e-9);
        assertEquals(m.getAgreementRatio(), result.getAgreementRatio());
    }

    @Test
    void bestOfPicksTheMostConfidentAnswer() {
        ValidationResult result = threeParticipants(AggregationStrategy.BEST_OF).build().execute(QUESTION);

        assertEquals(LOCKED, result.getBestSolution());
        assertEquals("locked", result.getBestAgent().orElseThrow().getAgentId());
        assertEquals(0.6, result.getBestAgent().orElseThrow().getConfidence(), 1e-9);
    }

    @Test
    void consensusAndEnsembleSynthesizeThroughTheSynthesisClient() {
        Scripted synthesis = new Scripted("Invalidate the cache on every write.");
        ValidationResult consensus = threeParticipants(AggregationStrategy.CONSENSUS)
                .synthesisLLM(synthesis).build().execute(QUESTION);

        assertEquals("Invalidate the cache on every write.", consensus.getBestSolution());
        // CONSENSUS takes its text from the synthesis client but still names the most confident
        // participant as best agent.
        assertEquals("locked", consensus.getBestAgent().orElseThrow().getAgentId());
        String sent = synthesis.prompts.get(0);
        assertTrue(sent.contains("CONSENSUS POINTS:\n- the cache must be invalidated\n"), sent);
        assertTrue(sent.contains("ORIGINAL QUESTION: " + QUESTION), sent);
        // "stale" occurs only in STALE's answer and its divergence topic, not in the question. Its
        // absence shows neither full answers nor divergences were sent.
        assertFalse(sent.contains("stale"), "only the consensus points go to the synthesis model");

        ValidationResult ensemble = threeParticipants(AggregationStrategy.ENSEMBLE)
                .synthesisLLM(synthesis).build().execute(QUESTION);

        assertEquals("Invalidate the cache on every write.", ensemble.getBestSolution());
        // ENSEMBLE names no single best agent.
        assertTrue(ensemble.getBestAgent().isEmpty());
        // The second execution's prompt, sent to the same synthesis client.
        sent = synthesis.prompts.get(1);
        assertTrue(sent.contains("ORIGINAL QUESTION: " + QUESTION), sent);
        for (String answer : List.of(STALE, LOCKED, CENTRAL)) {
            assertTrue(sent.contains(answer), sent);
        }
    }

    @Test
    void withoutASynthesisClientConsensusTakesTheMostConfidentAndEnsembleTheFirst() {
        // With no synthesis client, CONSENSUS falls back to the most confident answer and ENSEMBLE
        // to the first response.
        assertEquals(LOCKED,
                threeParticipants(AggregationStrategy.CONSENSUS).build().execute(QUESTION).getBestSolution());
        assertEquals(STALE,
                threeParticipants(AggregationStrategy.ENSEMBLE).build().execute(QUESTION).getBestSolution());
    }

    @Test
    void failingAndTimedOutParticipantsAreReportedAsFailedWithoutStoppingTheOthers() {
        Agent failing = agent("failing", () -> {
            throw new IllegalStateException("provider down");
        });
        Agent slow = agent("slow", () -> {
            try {
                // Sleeps far past the 200 ms timeout. If the sleep is interrupted, it throws
                // rather than returning an answer.
                Thread.sleep(60_000);
            } catch (InterruptedException e) {
                throw new IllegalStateException("interrupted");
            }
            return "too late";
        });
        ValidationResult result = ParallelValidationExecutor.builder()
                .addAgent(failing)
                .addAgent(slow)
                .addLLM(new Scripted(CENTRAL))
                .timeout(Duration.ofMillis(200))
                .build()
                .execute(QUESTION);

        List<AgentResponse> responses = result.getResponses();
        // Failed participants still appear, in the order they were added. The failing agent's
        // error is its exception's message.
        assertEquals(3, responses.size());
        assertFalse(responses.get(0).isSuccessful());
        assertEquals("failing", responses.get(0).getAgentId());
        assertEquals("provider down", responses.get(0).getError());
        assertFalse(responses.get(1).isSuccessful());
        assertTrue(responses.get(2).isSuccessful());
        // No strategy is set, and the only successful answer becomes the best solution.
        assertEquals(CENTRAL, result.getBestSolution());

        ValidationMetrics m = result.getMetrics();
        assertEquals(3, m.getTotalAgents());
        assertEquals(1, m.getSuccessfulAgents());
        assertEquals(2, m.getFailedAgents());
        // Confidence is averaged over successful responses only: here the single 0.5.
        assertEquals(0.5, m.getAverageConfidence(), 1e-9);
        // With one successful response there is nothing to disagree with, so agreement is 1.0.
        assertEquals(1.0, m.getAgreementRatio(), 1e-9);
    }
}
