/*
 * Sends one prompt to every configured agent and direct LLM client at once on a per-call thread
 * pool, waits up to a timeout, and reduces the replies to one answer. execute times the collection
 * step, collectResponses yields one AgentResponse per participant (failed or unfinished calls
 * become failure responses), and aggregateResults uses only the successful ones. From those it
 * derives shared phrases, divergent phrases and an agreement score, then picks or synthesizes a
 * best solution according to the strategy. Similarity is a word-set Jaccard score compared with a
 * threshold fixed at build time, and confidence is a text heuristic. Instances come only from
 * Builder, and the participant lists are copied at construction.
 */
package com.zalsavan.quality.validation.parallel;

import com.zalsavan.agents.Agent;
import com.zalsavan.llm.LLMClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parallel validation executor using multiple agents/LLMs.
 *
 * <p>Orchestrates parallel validation of tasks using multiple agents and LLMs,
 * then aggregates results according to the configured strategy.</p>
 *
 * <p>Features:</p>
 * <ul>
 *   <li>Parallel execution with configurable timeout</li>
 *   <li>Multiple aggregation strategies (consensus, voting, best-of, ensemble)</li>
 *   <li>Automatic agreement/divergence detection</li>
 *   <li>Synthesis of consensus responses</li>
 * </ul>
 *
 * @see ValidationResult
 * @see AggregationStrategy
 */
public class ParallelValidationExecutor {
    private static final Logger logger = LoggerFactory.getLogger(ParallelValidationExecutor.class);

    private final List<Agent> agents;
    private final List<LLMClient> llmClients;
    private final AggregationStrategy strategy;
    /**
     * Bounds only the wait for participant replies in collectResponses; the synthesis calls made
     * during aggregation are not covered by it.
     */
    private final Duration timeout;
    /**
     * Optional; when null, CONSENSUS and ENSEMBLE fall back to picking one of the existing
     * responses instead of asking a model to combine them.
     */
    private final LLMClient synthesisLLM;
    /**
     * Jaccard cutoff used by isSimilar for voting and pairwise agreement; the builder clamps it to
     * the range 0.0 to 1.0.
     */
    private final double similarityThreshold;

    private ParallelValidationExecutor(Builder builder) {
        // List.copyOf throws NullPointerException on a null element, so a null agent or client
        // added to the builder fails here, and later builder changes cannot reach this executor.
        this.agents = List.copyOf(builder.agents);
        this.llmClients = List.copyOf(builder.llmClients);
        this.strategy = builder.strategy;
        this.timeout = builder.timeout;
        this.synthesisLLM = builder.synthesisLLM;
        this.similarityThreshold = builder.similarityThreshold;

        // Guaranteeing at least one participant also keeps the fixed thread pool in
        // collectResponses from being created with zero threads, which would throw.
        if (agents.isEmpty() && llmClients.isEmpty()) {
            throw new IllegalArgumentException("At least one agent or LLM client is required");
        }
    }

    /**
     * Create a new builder for ParallelValidationExecutor.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Execute parallel validation on a prompt.
     *
     * @param prompt Task prompt to validate
     * @return ValidationResult with aggregated responses
     */
    public ValidationResult execute(String prompt) {
        long startTime = System.currentTimeMillis();
        logger.info("Starting parallel validation with {} participants, strategy: {}",
            agents.size() + llmClients.size(), strategy);

        // Collect responses
        List<AgentResponse> responses = collectResponses(prompt);

        // Measured before aggregation, so totalTime excludes any synthesis call made by the
        // CONSENSUS or ENSEMBLE strategies.
        Duration totalTime = Duration.ofMillis(System.currentTimeMillis() - startTime);

        // Aggregate based on strategy
        return aggregateResults(prompt, responses, totalTime);
    }

    /**
     * Execute parallel validation asynchronously.
     *
     * @param prompt Task prompt to validate
     * @return CompletableFuture with ValidationResult
     */
    public CompletableFuture<ValidationResult> executeAsync(String prompt) {
        // Without an explicit executor this runs on the common ForkJoinPool, where the worker
        // blocks for the whole collection and aggregation.
        return CompletableFuture.supplyAsync(() -> execute(prompt));
    }

    /**
     * Collect responses from all agents and LLMs in parallel.
     */
    private List<AgentResponse> collectResponses(String prompt) {
        // One thread per participant lets every call start immediately; the pool is created per
        // call and always shut down in the finally block.
        ExecutorService executor = Executors.newFixedThreadPool(agents.size() + llmClients.size());
        List<CompletableFuture<AgentResponse>> futures = new ArrayList<>();

        // Submit agent tasks
        for (Agent agent : agents) {
            // executeViaAgent catches Exception itself, so these futures normally complete with a
            // failure response rather than exceptionally.
            futures.add(CompletableFuture.supplyAsync(() ->
                executeViaAgent(agent, prompt), executor));
        }

        // Submit LLM tasks
        for (LLMClient llm : llmClients) {
            futures.add(CompletableFuture.supplyAsync(() ->
                executeViaLLM(llm, prompt), executor));
        }

        // Wait for all futures with timeout
        try {
            // On timeout the unfinished futures are left incomplete and are turned into
            // placeholder failures when results are read below.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            logger.warn("Parallel validation timeout after {}ms", timeout.toMillis());
        } catch (Exception e) {
            logger.error("Parallel validation error: {}", e.getMessage());
        } finally {
            // Waits up to five more seconds for running calls, then interrupts them, so collection
            // can last up to the timeout plus five seconds.
            executor.shutdown();
            try {
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException ie) {
                executor.shutdownNow();
                // Restores the interrupt flag so callers further up can still see that the thread
                // was interrupted.
                Thread.currentThread().interrupt();
            }
        }

        // Collect completed results
        return futures.stream()
            .map(f -> {
                try {
                    // getNow returns the placeholder for any participant still running; the
                    // placeholder carries "unknown" ids, so a timed-out participant cannot be told
                    // apart. The list keeps submission order: agents first, then LLM clients.
                    return f.getNow(AgentResponse.failure("unknown", "unknown", "Timeout", Duration.ZERO));
                } catch (Exception e) {
                    return AgentResponse.failure("unknown", "unknown", e.getMessage(), Duration.ZERO);
                }
            })
            .toList();
    }

    /**
     * Execute validation via an agent.
     */
    private AgentResponse executeViaAgent(Agent agent, String prompt) {
        long startTime = System.currentTimeMillis();
        String agentId = agent.id();
        // The model name is the simple class name of the agent's LLM object, not a model
        // identifier reported by the service.
        String modelName = agent.llm() != null ? agent.llm().getClass().getSimpleName() : "unknown";

        try {
            // Any Exception from the chat becomes a failure response carrying the elapsed time, so
            // one bad participant does not stop the others.
            String response = agent.chat(prompt);
            Duration execTime = Duration.ofMillis(System.currentTimeMillis() - startTime);

            // Estimate confidence based on response characteristics
            double confidence = estimateConfidence(response);

            logger.debug("Agent {} responded in {}ms with confidence {}",
                agentId, execTime.toMillis(), confidence);

            return AgentResponse.success(agentId, modelName, response, confidence, execTime);
        } catch (Exception e) {
            Duration execTime = Duration.ofMillis(System.currentTimeMillis() - startTime);
            logger.warn("Agent {} failed: {}", agentId, e.getMessage());
            return AgentResponse.failure(agentId, modelName, e.getMessage(), execTime);
        }
    }

    /**
     * Execute validation via a direct LLM call.
     */
    private AgentResponse executeViaLLM(LLMClient llm, String prompt) {
        long startTime = System.currentTimeMillis();
        String modelName = llm.getClass().getSimpleName();
        // Clients of the same class get the same id; findDivergences appends the list index to
        // keep such entries distinct.
        String agentId = "llm-" + modelName.toLowerCase(Locale.ROOT);

        try {
            String response = llm.chat(prompt, Optional.empty(), Optional.empty(), Optional.empty()).getContent();
            Duration execTime = Duration.ofMillis(System.currentTimeMillis() - startTime);

            // Estimate confidence based on response characteristics
            double confidence = estimateConfidence(response);

            logger.debug("LLM {} responded in {}ms with confidence {}",
                modelName, execTime.toMillis(), confidence);

            return AgentResponse.success(agentId, modelName, response, confidence, execTime);
        } catch (Exception e) {
            Duration execTime = Duration.ofMillis(System.currentTimeMillis() - startTime);
            logger.warn("LLM {} failed: {}", modelName, e.getMessage());
            return AgentResponse.failure(agentId, modelName, e.getMessage(), execTime);
        }
    }

    /**
     * Aggregate results according to configured strategy.
     */
    private ValidationResult aggregateResults(String prompt, List<AgentResponse> responses, Duration totalTime) {
        // Only successful responses feed agreement and selection, while the full list, failures
        // included, is still stored in the result and metrics.
        List<AgentResponse> successful = responses.stream()
            .filter(AgentResponse::isSuccessful)
            .toList();

        // With no success the result has no best solution, consensus points or divergences, and
        // the agreement ratio is reported as 0.0.
        if (successful.isEmpty()) {
            return ValidationResult.builder()
                .prompt(prompt)
                .strategy(strategy)
                .responses(responses)
                .metrics(ValidationMetrics.fromResponses(responses, totalTime, 0.0))
                .build();
        }

        // Find consensus points and divergences
        List<String> consensusPoints = findConsensusPoints(successful);
        // Consensus points and divergences are computed for every strategy because both feed the
        // agreement ratio, not just CONSENSUS.
        List<ValidationResult.Divergence> divergences = findDivergences(successful);
        double agreementRatio = calculateAgreementRatio(successful, consensusPoints, divergences);

        // Select or synthesize the best solution based on strategy
        String bestSolution;
        AgentResponse bestAgent;

        // VOTING takes the response most often similar to the rest, BEST_OF the highest
        // confidence, CONSENSUS a synthesis of shared phrases, and ENSEMBLE a synthesis of all
        // responses with no single best agent; any other constant takes the first success.
        switch (strategy) {
            case VOTING:
                AgentResponse result = selectByVoting(successful);
                bestSolution = result.getResponse();
                bestAgent = result;
                break;
            case BEST_OF:
                result = selectByConfidence(successful);
                bestSolution = result.getResponse();
                bestAgent = result;
                break;
            case CONSENSUS:
                bestSolution = synthesizeConsensus(prompt, successful, consensusPoints);
                bestAgent = successful.stream().max(Comparator.comparingDouble(AgentResponse::getConfidence)).orElse(null);
                break;
            case ENSEMBLE:
                bestSolution = synthesizeEnsemble(prompt, successful);
                bestAgent = null;
                break;
            default:
                bestSolution = successful.get(0).getResponse();
                bestAgent = successful.get(0);
                break;
        }

        ValidationMetrics metrics = ValidationMetrics.fromResponses(responses, totalTime, agreementRatio);

        return ValidationResult.builder()
            .prompt(prompt)
            .strategy(strategy)
            .bestSolution(bestSolution)
            .bestAgent(bestAgent)
            .responses(responses)
            .consensusPoints(consensusPoints)
            .divergences(divergences)
            .metrics(metrics)
            .build();
    }

    /**
     * Select best response by majority voting.
     * Counts how many agents agree on similar solutions.
     */
    private AgentResponse selectByVoting(List<AgentResponse> responses) {
        // A lone response wins outright without running the pairwise comparison.
        if (responses.size() == 1) {
            return responses.get(0);
        }

        // Group similar responses (by agent)
        Map<AgentResponse, Integer> votes = new HashMap<>();

        // Each response is compared with every response, itself included; a non-null text always
        // matches itself with Jaccard 1.0, so counts start at 1. Example: A~B and B~C but not A~C
        // gives A=2, B=3, C=2, so B wins.
        for (AgentResponse r1 : responses) {
            int similarCount = 0;
            for (AgentResponse r2 : responses) {
                if (isSimilar(r1.getResponse(), r2.getResponse())) {
                    similarCount++;
                }
            }
            // Ties are resolved by HashMap iteration order, which is unspecified, so equally voted
            // responses may be chosen in any order.
            votes.put(r1, similarCount);
        }

        // Select response with most similar responses
        return votes.entrySet().stream()
            .max(Map.Entry.comparingByValue())
            .map(Map.Entry::getKey)
            .orElse(responses.get(0));
    }

    /**
     * Select best response by highest confidence.
     */
    private AgentResponse selectByConfidence(List<AgentResponse> responses) {
        // Stream.max keeps the first of equal maxima, so ties go to the earliest response in
        // submission order; the orElse argument is evaluated eagerly, so the list must not be
        // empty.
        return responses.stream()
            .max(Comparator.comparingDouble(AgentResponse::getConfidence))
            .orElse(responses.get(0));
    }

    /**
     * Synthesize consensus response using LLM.
     */
    private String synthesizeConsensus(String prompt, List<AgentResponse> responses,
                                    List<String> consensusPoints) {
        // No synthesis model, or no phrase shared by every response, falls back to the
        // highest-confidence response.
        if (synthesisLLM == null || consensusPoints.isEmpty()) {
            // Fallback to best by confidence
            return selectByConfidence(responses).getResponse();
        }

        StringBuilder synthesisPrompt = new StringBuilder();
        // The synthesis prompt carries only the shared phrases and the question, not the full
        // responses.
        synthesisPrompt.append("Based on the following consensus points, create a concise synthesized response:\n\n");
        synthesisPrompt.append("CONSENSUS POINTS:\n");
        for (String point : consensusPoints) {
            synthesisPrompt.append("- ").append(point).append("\n");
        }
        synthesisPrompt.append("\nORIGINAL QUESTION: ").append(prompt);

        try {
            return synthesisLLM.chat(synthesisPrompt.toString(), Optional.empty(), Optional.empty(), Optional.empty()).getContent();
        } catch (Exception e) {
            logger.warn("Synthesis failed, using best response: {}", e.getMessage());
            return selectByConfidence(responses).getResponse();
        }
    }

    /**
     * Synthesize ensemble response from all agent responses.
     */
    private String synthesizeEnsemble(String prompt, List<AgentResponse> responses) {
        // Without a synthesis model the first success is returned, whereas a failed synthesis call
        // below falls back to highest confidence instead.
        if (synthesisLLM == null || responses.size() == 1) {
            return responses.get(0).getResponse();
        }

        StringBuilder synthesisPrompt = new StringBuilder();
        synthesisPrompt.append("Analyze the following responses and create a comprehensive synthesis:\n\n");
        synthesisPrompt.append("ORIGINAL QUESTION: ").append(prompt).append("\n\n");

        for (int i = 0; i < responses.size(); i++) {
            AgentResponse r = responses.get(i);
            // Responses are labelled by model name only, so two participants using the same client
            // class get identical headings.
            synthesisPrompt.append(String.format("--- %s Response ---\n%s\n\n",
                r.getModelName(), r.getResponse()));
        }

        synthesisPrompt.append("Combine the best elements into a comprehensive answer.");

        try {
            return synthesisLLM.chat(synthesisPrompt.toString(), Optional.empty(), Optional.empty(), Optional.empty()).getContent();
        } catch (Exception e) {
            logger.warn("Ensemble synthesis failed: {}", e.getMessage());
            return selectByConfidence(responses).getResponse();
        }
    }

    /**
     * Find key points where all agents agree.
     */
    private List<String> findConsensusPoints(List<AgentResponse> responses) {
        // Fewer than two responses yield no consensus points, which makes CONSENSUS fall back to
        // the confidence pick.
        if (responses.size() < 2) {
            return List.of();
        }

        // Extract key phrases from each response
        List<Set<String>> phraseSets = responses.stream()
            .map(r -> extractKeyPhrases(r.getResponse()))
            .toList();

        // Find intersection
        Set<String> common = new HashSet<>(phraseSets.get(0));
        // Intersecting every phrase set keeps only phrases found in all responses; for example
        // {a,b}, {b,c} and {b} leave {b}. The returned order comes from a HashSet and is
        // unspecified.
        for (int i = 1; i < phraseSets.size(); i++) {
            common.retainAll(phraseSets.get(i));
        }

        return new ArrayList<>(common);
    }

    /**
     * Find points where agents disagree.
     */
    private List<ValidationResult.Divergence> findDivergences(List<AgentResponse> responses) {
        if (responses.size() < 2) {
            return List.of();
        }

        List<ValidationResult.Divergence> divergences = new ArrayList<>();

        // Simple divergence detection based on response differences
        Map<String, Set<String>> agentPhrases = new HashMap<>();
        for (int i = 0; i < responses.size(); i++) {
            AgentResponse r = responses.get(i);
            // The index suffix keeps keys unique when two responses share an agent id, which would
            // otherwise overwrite one entry.
            String key = r.getAgentId() + "-" + i;
            agentPhrases.put(key, extractKeyPhrases(r.getResponse()));
        }

        // Find topics where agents have different positions
        Set<String> allPhrases = agentPhrases.values().stream()
            .flatMap(Collection::stream)
            .collect(Collectors.toSet());

        // For each phrase seen in any response, every response is marked as agreeing if its set
        // contains the phrase and disagreeing otherwise.
        for (String phrase : allPhrases) {
            Map<String, String> positions = new HashMap<>();
            int count = 0;
            for (var entry : agentPhrases.entrySet()) {
                if (entry.getValue().contains(phrase)) {
                    positions.put(entry.getKey(), "agrees");
                    count++;
                } else {
                    positions.put(entry.getKey(), "disagrees");
                }
            }

            // count is at least 1 because each phrase came from some set; count equal to the size
            // means unanimity, so only partial support counts. With 5 responses, support from 2
            // gives high severity (2 <= 5/2 = 2) and from 3 gives low; with 2 responses every
            // divergence is high.
            if (count > 0 && count < responses.size()) {
                // There's some disagreement
                String severity = (count <= responses.size() / 2) ? "high" : "low";
                // Afterwards the list is sorted descending by getAgentCount and cut to ten
                // entries.
                divergences.add(new ValidationResult.Divergence(phrase, positions, severity));
            }
        }

        // Limit to top divergences
        return divergences.stream()
            .sorted((d1, d2) -> d2.getAgentCount() - d1.getAgentCount())
            .limit(10)
            .toList();
    }

    /**
     * Extract key phrases from a response for comparison.
     */
    private Set<String> extractKeyPhrases(String text) {
        // A null response contributes no phrases instead of failing the comparison.
        if (text == null) return Set.of();

        // Simple extraction: split by sentences and filter
        String[] sentences = text.split("[.!?]");
        // Splitting on every '.', '!' or '?' also breaks decimals and abbreviations, so "version
        // 2.5 works" yields two fragments.
        Set<String> phrases = new HashSet<>();

        for (String sentence : sentences) {
            String cleaned = sentence.trim().toLowerCase(Locale.ROOT);
            // Keeps trimmed sentences of 11 to 199 characters; shorter or longer ones are ignored
            // entirely.
            if (cleaned.length() > 10 && cleaned.length() < 200) {
                // Normalize and tokenize
                String[] words = cleaned.split("\\s+");
                // A phrase is the first five words of a sentence of three or more words, so "The
                // cache must be cleared first" becomes "the cache must be cleared".
                if (words.length >= 3) {
                    phrases.add(String.join(" ", Arrays.copyOf(words, Math.min(5, words.length))));
                }
            }
        }

        return phrases;
    }

    /**
     * Calculate overall agreement ratio among agents.
     */
    private double calculateAgreementRatio(List<AgentResponse> responses,
                                            List<String> consensusPoints,
                                            List<ValidationResult.Divergence> divergences) {
        // A single response counts as full agreement with itself.
        if (responses.size() < 2) {
            return 1.0;
        }

        // Calculate pairwise similarity
        double totalSimilarity = 0;
        int pairs = 0;

        // Visits each unordered pair once, n(n-1)/2 pairs, counting those whose Jaccard score
        // reaches the threshold.
        for (int i = 0; i < responses.size(); i++) {
            for (int j = i + 1; j < responses.size(); j++) {
                if (isSimilar(responses.get(i).getResponse(), responses.get(j).getResponse())) {
                    totalSimilarity += 1.0;
                }
                pairs++;
            }
        }

        // Example: 3 responses with 2 of 3 pairs similar give 0.667; 4 consensus points and 1
        // divergence give 0.8; the result is 0.6 × 0.667 + 0.4 × 0.8 = 0.72. With neither points
        // nor divergences the consensus part is a neutral 0.5.
        double pairwiseAgreement = pairs > 0 ? totalSimilarity / pairs : 0;

        // Weight by consensus ratio
        double consensusRatio = consensusPoints.size() + divergences.size() > 0
            ? (double) consensusPoints.size() / (consensusPoints.size() + divergences.size())
            : 0.5;

        // Combined metric
        return (pairwiseAgreement * 0.6) + (consensusRatio * 0.4);
    }

    /**
     * Check if two responses are similar (simple Jaccard similarity).
     */
    private boolean isSimilar(String s1, String s2) {
        // A null text never counts as similar, not even to another null.
        if (s1 == null || s2 == null) return false;

        // Words are whitespace-separated lowercase tokens with punctuation left attached, so
        // "done." and "done" are different words.
        String[] words1 = s1.toLowerCase(Locale.ROOT).split("\\s+");
        String[] words2 = s2.toLowerCase(Locale.ROOT).split("\\s+");

        Set<String> set1 = new HashSet<>(Arrays.asList(words1));
        Set<String> set2 = new HashSet<>(Arrays.asList(words2));

        Set<String> intersection = new HashSet<>(set1);
        intersection.retainAll(set2);

        Set<String> union = new HashSet<>(set1);
        union.addAll(set2);

        // Example: "fix the bug" against "fix the test" gives intersection {fix, the} = 2 over
        // union of 4 = 0.5, which meets the default threshold.
        double similarity = union.isEmpty() ? 0 : (double) intersection.size() / union.size();
        return similarity >= similarityThreshold;
    }

    /**
     * Estimate confidence based on response characteristics.
     */
    private double estimateConfidence(String response) {
        // Empty or whitespace-only text scores zero confidence.
        if (response == null || response.isBlank()) {
            return 0.0;
        }

        // Each rule below applies at most once however often its words appear, so non-blank text
        // scores from 0.4 to 0.9; for example 1200 characters with "might" and a "\n-" list gives
        // 0.5 + 0.2 − 0.1 + 0.1 = 0.7.
        double confidence = 0.5;

        // Length factor
        int length = response.length();
        if (length > 500) confidence += 0.1;
        if (length > 1000) confidence += 0.1;

        // Certainty indicators
        String lower = response.toLowerCase(Locale.ROOT);
        // Plain substring checks, so words that merely contain these, such as "mighty", also lower
        // the score.
        if (lower.contains("i think") || lower.contains("possibly") || lower.contains("might")) {
            confidence -= 0.1;
        }
        if (lower.contains("definitely") || lower.contains("certainly") || lower.contains("clearly")) {
            confidence += 0.1;
        }

        // Structure factor
        if (response.contains("\n-") || response.contains("\n*") || response.contains("1.")) {
            confidence += 0.1;
        }

        return Math.max(0, Math.min(1, confidence));
    }

    /**
     * Get the configured aggregation strategy.
     */
    public AggregationStrategy getStrategy() {
        return strategy;
    }

    /**
     * Get the total number of participants (agents + LLMs).
     */
    public int getParticipantCount() {
        // Counts configured participants, which equals the thread pool size used for each
        // execution.
        return agents.size() + llmClients.size();
    }

    /**
     * Builder for ParallelValidationExecutor.
     */
    public static class Builder {
        private final List<Agent> agents = new ArrayList<>();
        private final List<LLMClient> llmClients = new ArrayList<>();
        private AggregationStrategy strategy = AggregationStrategy.VOTING;
        /**
         * Defaults: VOTING strategy, a 120 second wait, no synthesis model and a 0.5 similarity
         * threshold.
         */
        private Duration timeout = Duration.ofSeconds(120);
        private LLMClient synthesisLLM;
        private double similarityThreshold = 0.5;

        /**
         * Add an agent for parallel execution.
         */
        public Builder addAgent(Agent agent) {
            this.agents.add(agent);
            return this;
        }

        /**
         * Add multiple agents.
         */
        public Builder agents(List<Agent> agents) {
            // Appends to any agents already added rather than replacing them.
            this.agents.addAll(agents);
            return this;
        }

        /**
         * Add a direct LLM for parallel execution.
         */
        public Builder addLLM(LLMClient llm) {
            this.llmClients.add(llm);
            return this;
        }

        /**
         * Add multiple LLMs.
         */
        public Builder llms(List<LLMClient> llms) {
            // Appends to any clients already added rather than replacing them.
            this.llmClients.addAll(llms);
            return this;
        }

        /**
         * Set the aggregation strategy.
         */
        public Builder aggregationStrategy(AggregationStrategy strategy) {
            this.strategy = strategy;
            return this;
        }

        /**
         * Set the execution timeout.
         */
        public Builder timeout(Duration timeout) {
            // A null timeout is accepted here but fails with NullPointerException when an
            // execution reads it.
            this.timeout = timeout;
            return this;
        }

        /**
         * Set the LLM for synthesis (used by CONSENSUS and ENSEMBLE strategies).
         */
        public Builder synthesisLLM(LLMClient llm) {
            this.synthesisLLM = llm;
            return this;
        }

        /**
         * Set the similarity threshold for consensus detection.
         *
         * @param threshold 0.0 to 1.0 (default 0.5)
         */
        public Builder similarityThreshold(double threshold) {
            // Out-of-range values are clamped rather than rejected, so 1.5 becomes 1.0 and −0.2
            // becomes 0.0.
            this.similarityThreshold = Math.max(0.0, Math.min(1.0, threshold));
            return this;
        }

        /**
         * Build the ParallelValidationExecutor.
         */
        public ParallelValidationExecutor build() {
            // The constructor copies the lists and throws IllegalArgumentException when no agent
            // or LLM client was added.
            return new ParallelValidationExecutor(this);
        }
    }
}
