package com.zalsavan.quality.validation.parallel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Resultado de una validación paralela.
 *
 * <p>Contiene todas las respuestas, el análisis de consenso y las métricas
 * de una ejecución de validación paralela.
 */
public class ValidationResult {

    private final String prompt;
    private final AggregationStrategy strategy;
    private final String bestSolution;
    private final AgentResponse bestAgent;
    private final List<AgentResponse> responses;
    private final List<String> consensusPoints;
    private final List<Divergence> divergences;
    private final ValidationMetrics metrics;

    private ValidationResult(Builder builder) {
        this.prompt = builder.prompt;
        this.strategy = builder.strategy;
        this.bestSolution = builder.bestSolution;
        this.bestAgent = builder.bestAgent;
        // List.copyOf throws on null elements, so adding a null response, consensus point or
        // divergence makes build() fail. The stored lists are immutable.
        this.responses = List.copyOf(builder.responses);
        this.consensusPoints = List.copyOf(builder.consensusPoints);
        this.divergences = List.copyOf(builder.divergences);
        // Metrics may be null; getAgreementRatio then derives a value from the consensus lists.
        this.metrics = builder.metrics;
    }

    /**
     * Crea un nuevo builder para ValidationResult.
     *
     * @return Un nuevo ValidationResult.Builder
     */
    public static Builder builder() {
        return new Builder();
    }

    // ==================== Getters ====================

    public String getPrompt() {
        return prompt;
    }

    public AggregationStrategy getStrategy() {
        return strategy;
    }

    /**
     * Obtiene la mejor solución encontrada.
     *
     * @return Contenido de la mejor solución
     */
    public String getBestSolution() {
        return bestSolution;
    }

    /**
     * Obtiene el agente con la mejor solución.
     *
     * @return Optional con el mejor agente, o empty si no hay ninguno
     */
    public Optional<AgentResponse> getBestAgent() {
        // bestAgent is optional in the builder, so it may be absent.
        return Optional.ofNullable(bestAgent);
    }

    /**
     * Obtiene todas las respuestas de los agentes.
     *
     * @return Lista inmutable de respuestas
     */
    public List<AgentResponse> getResponses() {
        return responses;
    }

    /**
     * Obtiene solo las respuestas exitosas.
     *
     * @return Lista de respuestas exitosas
     */
    public List<AgentResponse> getSuccessfulResponses() {
        // This is filtered again on every call and returns an unmodifiable list.
        return responses.stream()
            .filter(AgentResponse::isSuccessful)
            .toList();
    }

    /**
     * Obtiene los puntos de consenso encontrados.
     *
     * @return Lista de puntos de consenso
     */
    public List<String> getConsensusPoints() {
        return consensusPoints;
    }

    /**
     * Obtiene las divergencias encontradas.
     *
     * @return Lista de divergencias
     */
    public List<Divergence> getDivergences() {
        return divergences;
    }

    public ValidationMetrics getMetrics() {
        return metrics;
    }

    /**
     * Verifica si hubo consenso completo.
     *
     * @return true si no hay divergencias y existen puntos de consenso
     */
    public boolean hasFullConsensus() {
        // Both conditions are required, so a result with no divergences and no consensus points is
        // not full consensus.
        return divergences.isEmpty() && !consensusPoints.isEmpty();
    }

    /**
     * Obtiene el ratio de acuerdo entre agentes (0.0-1.0).
     *
     * @return Ratio de acuerdo
     */
    public double getAgreementRatio() {
        // When metrics are present, their ratio takes priority even if it disagrees with the
        // consensus lists.
        if (metrics != null) {
            return metrics.getAgreementRatio();
        }
        // Calcular basado en puntos de consenso y divergencias
        int successful = getSuccessfulResponses().size();
        // With no successful responses, the ratio is 0 no matter what consensus points exist.
        if (successful == 0) return 0.0;
        if (consensusPoints.isEmpty()) return 0.0;
        // Consensus points are non-empty here, so the denominator is at least 1. For example, 3
        // points and 1 divergence give 0.75.
        return Math.min(1.0, (double) consensusPoints.size() / (consensusPoints.size() + divergences.size()));
    }

    @Override
    public String toString() {
        // This calls getAgreementRatio and filters the responses each time it runs.
        return "ValidationResult{" +
               "strategy=" + strategy +
               ", responses=" + responses.size() +
               ", successful=" + getSuccessfulResponses().size() +
               ", consensusPoints=" + consensusPoints.size() +
               ", divergences=" + divergences.size() +
               ", agreementRatio=" + String.format("%.2f", getAgreementRatio()) +
               '}';
    }

    /**
     * Representa una divergencia entre agentes.
     */
    public record Divergence(
        String topic,
        Map<String, String> agentPositions,
        String severity
    ) {
        /**
         * Crea una divergencia con severidad por defecto.
         */
        public Divergence(String topic, Map<String, String> agentPositions) {
            // Severity defaults to "medium" when it is not given.
            this(topic, agentPositions, "medium");
        }

        /**
         * Número de agentes con posiciones en esta divergencia.
         */
        public int getAgentCount() {
            // A null agentPositions map makes this throw.
            return agentPositions.size();
        }
    }

    /**
     * Builder para ValidationResult.
     */
    public static class Builder {
        private String prompt;
        private AggregationStrategy strategy;
        private String bestSolution;
        private AgentResponse bestAgent;
        private List<AgentResponse> responses = new ArrayList<>();
        private List<String> consensusPoints = new ArrayList<>();
        private List<Divergence> divergences = new ArrayList<>();
        private ValidationMetrics metrics;

        public Builder prompt(String prompt) {
            this.prompt = prompt;
            return this;
        }

        public Builder strategy(AggregationStrategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public Builder bestSolution(String bestSolution) {
            this.bestSolution = bestSolution;
            return this;
        }

        public Builder bestAgent(AgentResponse bestAgent) {
            this.bestAgent = bestAgent;
            return this;
        }

        public Builder responses(List<AgentResponse> responses) {
            // The list is copied, so the builder never shares the caller's list, and a null
            // argument throws. Calling this after addResponse discards the responses added
            // earlier.
            this.responses = new ArrayList<>(responses);
            return this;
        }

        public Builder addResponse(AgentResponse response) {
            // This appends to the current list, so it must come after responses(...) to be kept.
            this.responses.add(response);
            return this;
        }

        public Builder consensusPoints(List<String> consensusPoints) {
            this.consensusPoints = new ArrayList<>(consensusPoints);
            return this;
        }

        public Builder addConsensusPoint(String point) {
            this.consensusPoints.add(point);
            return this;
        }

        public Builder divergences(List<Divergence> divergences) {
            this.divergences = new ArrayList<>(divergences);
            return this;
        }

        public Builder addDivergence(Divergence divergence) {
            this.divergences.add(divergence);
            return this;
        }

        public Builder metrics(ValidationMetrics metrics) {
            this.metrics = metrics;
            return this;
        }

        public ValidationResult build() {
            return new ValidationResult(this);
        }
    }
}
