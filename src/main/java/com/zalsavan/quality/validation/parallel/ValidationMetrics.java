/*
 * Computes and holds immutable summary statistics for one parallel validation run: agent counts,
 * total, average, fastest and slowest times, an agreement ratio, the mean and variance of
 * confidence, and a time for each agent. fromResponses is the main entry point. It takes the agent
 * responses, the overall wall time and an agreement ratio computed elsewhere, derives the other
 * figures in a single pass, and passes them through the Builder. Fields the caller never sets keep
 * the Builder's zero defaults. Some setters normalize their input: a null total time becomes zero,
 * and the agreement ratio is clamped to [0, 1].
 */
package com.zalsavan.quality.validation.parallel;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Métricas de una operación de validación paralela.
 *
 * <p>Proporciona estadísticas detalladas sobre la ejecución de validación,
 * incluyendo tiempos, confianza y acuerdos.
 */
public class ValidationMetrics {

    private final int totalAgents;
    private final int successfulAgents;
    private final int failedAgents;
    private final Duration totalExecutionTime;
    private final Duration averageExecutionTime;
    private final Duration fastestExecutionTime;
    private final Duration slowestExecutionTime;
    /**
     * Always within [0, 1], because the Builder clamps it before construction.
     */
    private final double agreementRatio;
    private final double averageConfidence;
    /**
     * Population variance, which divides by n rather than n - 1. It is zero when there are fewer
     * than two successful responses.
     */
    private final double confidenceVariance;
    /**
     * Maps agent ID to execution time. Agents that reported no time are stored as Duration.ZERO.
     */
    private final Map<String, Duration> agentExecutionTimes;

    private ValidationMetrics(Builder builder) {
        this.totalAgents = builder.totalAgents;
        this.successfulAgents = builder.successfulAgents;
        this.failedAgents = builder.failedAgents;
        this.totalExecutionTime = builder.totalExecutionTime;
        this.averageExecutionTime = builder.averageExecutionTime;
        this.fastestExecutionTime = builder.fastestExecutionTime;
        this.slowestExecutionTime = builder.slowestExecutionTime;
        this.agreementRatio = builder.agreementRatio;
        this.averageConfidence = builder.averageConfidence;
        this.confidenceVariance = builder.confidenceVariance;
        // Map.copyOf returns an unmodifiable copy, so the built object cannot change later. It
        // throws NullPointerException if any key or value is null, so every agent ID must be
        // non-null.
        this.agentExecutionTimes = Map.copyOf(builder.agentExecutionTimes);
    }

    /**
     * Crea un nuevo builder para ValidationMetrics.
     *
     * @return Un nuevo ValidationMetrics.Builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Crea métricas a partir de respuestas de agentes.
     *
     * @param responses Lista de respuestas de agentes
     * @param totalTime Tiempo total de ejecución
     * @param agreementRatio Ratio de acuerdo calculado
     * @return ValidationMetrics calculadas
     */
    public static ValidationMetrics fromResponses(
        List<AgentResponse> responses,
        Duration totalTime,
        double agreementRatio
    ) {
        // For null or empty input, only the total time is recorded and every other figure stays
        // zero. The agreementRatio argument is ignored in this case.
        if (responses == null || responses.isEmpty()) {
            return builder()
                .totalAgents(0)
                .totalExecutionTime(totalTime)
                .build();
        }

        // Only successful responses feed the confidence mean and variance; confidence values from
        // failed agents are ignored.
        List<AgentResponse> successful = responses.stream()
            .filter(AgentResponse::isSuccessful)
            .toList();

        // Calcular tiempos
        Duration fastest = null;
        Duration slowest = null;
        long totalMillis = 0;
        // Counts only responses with a non-null time, so untimed agents do not lower the average.
        // For example, 100ms, 300ms and one null give an average of 200ms, a fastest of 100ms and
        // a slowest of 300ms.
        int timedResponseCount = 0;
        double totalConfidence = 0;
        Map<String, Duration> executionTimes = new HashMap<>();

        for (AgentResponse r : responses) {
            Duration execTime = r.getExecutionTime();
            if (execTime != null) {
                // When two responses share an agent ID, the later one overwrites the earlier time.
                executionTimes.put(r.getAgentId(), execTime);
                // Times are summed in whole milliseconds and later divided with integer division.
                // For example, 100ms and 101ms average to 100ms.
                totalMillis += execTime.toMillis();
                timedResponseCount++;

                if (fastest == null || execTime.compareTo(fastest) < 0) {
                    fastest = execTime;
                }
                if (slowest == null || execTime.compareTo(slowest) > 0) {
                    slowest = execTime;
                }
            } else {
                // An untimed agent appears in the map as zero but is excluded from the average,
                // fastest and slowest.
                executionTimes.put(r.getAgentId(), Duration.ZERO);
            }

            if (r.isSuccessful()) {
                totalConfidence += r.getConfidence();
            }
        }

        // Calcular confianza promedio
        double avgConfidence = successful.isEmpty() ? 0 : totalConfidence / successful.size();

        // Calcular tiempo promedio
        Duration avgTime = Duration.ofMillis(timedResponseCount == 0 ? 0 : totalMillis / timedResponseCount);

        // Calcular varianza de confianza
        double variance = 0;
        // Variance needs at least two values. For example, confidences 0.6 and 0.8 give a mean of
        // 0.7 and a variance of (0.01 + 0.01) / 2 = 0.01, so the standard deviation is 0.1.
        if (successful.size() > 1) {
            for (AgentResponse r : successful) {
                variance += Math.pow(r.getConfidence() - avgConfidence, 2);
            }
            variance /= successful.size();
        }

        // failedAgents is derived as total minus successful, so the two counts always add up to
        // the total when built here.
        return builder()
            .totalAgents(responses.size())
            .successfulAgents(successful.size())
            .failedAgents(responses.size() - successful.size())
            .totalExecutionTime(totalTime)
            .averageExecutionTime(avgTime)
            .fastestExecutionTime(fastest != null ? fastest : Duration.ZERO)
            .slowestExecutionTime(slowest != null ? slowest : Duration.ZERO)
            .agreementRatio(agreementRatio)
            .averageConfidence(avgConfidence)
            .confidenceVariance(variance)
            .agentExecutionTimes(executionTimes)
            .build();
    }

    // ==================== Getters ====================

    public int getTotalAgents() {
        return totalAgents;
    }

    public int getSuccessfulAgents() {
        return successfulAgents;
    }

    public int getFailedAgents() {
        return failedAgents;
    }

    public Duration getTotalExecutionTime() {
        return totalExecutionTime;
    }

    public Duration getAverageExecutionTime() {
        return averageExecutionTime;
    }

    public Duration getFastestExecutionTime() {
        return fastestExecutionTime;
    }

    public Duration getSlowestExecutionTime() {
        return slowestExecutionTime;
    }

    public double getAgreementRatio() {
        return agreementRatio;
    }

    public double getAverageConfidence() {
        return averageConfidence;
    }

    public double getConfidenceVariance() {
        return confidenceVariance;
    }

    public Map<String, Duration> getAgentExecutionTimes() {
        // Returns the unmodifiable copy made in the constructor, so callers cannot alter it.
        return agentExecutionTimes;
    }

    /**
     * Calcula el ratio de éxito (agentes exitosos / total).
     *
     * @return Ratio de éxito
     */
    public double getSuccessRate() {
        // Guards against division by zero. For example, 3 successes out of 4 agents give 0.75, and
        // zero agents give 0.
        return totalAgents == 0 ? 0 : (double) successfulAgents / totalAgents;
    }

    /**
     * Obtiene la desviación estándar de la confianza.
     *
     * @return Desviación estándar
     */
    public double getConfidenceStdDev() {
        // Square root of the population variance. For the 0.01 example above this gives 0.1.
        return Math.sqrt(confidenceVariance);
    }

    @Override
    public String toString() {
        // totalExecutionTime can be dereferenced without a check because the Builder never lets it
        // become null. averageExecutionTime can be null, so it is checked and printed as 0.
        return "ValidationMetrics{" +
               "agents=" + successfulAgents + "/" + totalAgents +
               ", totalTime=" + totalExecutionTime.toMillis() + "ms" +
               ", avgTime=" + (averageExecutionTime != null ? averageExecutionTime.toMillis() : 0) + "ms" +
               ", agreement=" + String.format("%.2f", agreementRatio) +
               ", avgConfidence=" + String.format("%.2f", averageConfidence) +
               '}';
    }

    /**
     * Builder para ValidationMetrics.
     */
    public static class Builder {
        /**
         * Zero defaults mean any field the caller leaves unset reads as zero.
         */
        private int totalAgents = 0;
        private int successfulAgents = 0;
        private int failedAgents = 0;
        private Duration totalExecutionTime = Duration.ZERO;
        private Duration averageExecutionTime = Duration.ZERO;
        private Duration fastestExecutionTime = Duration.ZERO;
        private Duration slowestExecutionTime = Duration.ZERO;
        private double agreementRatio = 0.0;
        private double averageConfidence = 0.0;
        private double confidenceVariance = 0.0;
        private Map<String, Duration> agentExecutionTimes = new HashMap<>();

        public Builder totalAgents(int totalAgents) {
            this.totalAgents = totalAgents;
            return this;
        }

        public Builder successfulAgents(int successfulAgents) {
            this.successfulAgents = successfulAgents;
            return this;
        }

        public Builder failedAgents(int failedAgents) {
            this.failedAgents = failedAgents;
            return this;
        }

        public Builder totalExecutionTime(Duration totalExecutionTime) {
            // Maps null to zero, which toString depends on.
            this.totalExecutionTime = totalExecutionTime != null ? totalExecutionTime : Duration.ZERO;
            return this;
        }

        public Builder averageExecutionTime(Duration averageExecutionTime) {
            // Stored as given, including null, unlike the total time.
            this.averageExecutionTime = averageExecutionTime;
            return this;
        }

        public Builder fastestExecutionTime(Duration fastestExecutionTime) {
            this.fastestExecutionTime = fastestExecutionTime;
            return this;
        }

        public Builder slowestExecutionTime(Duration slowestExecutionTime) {
            this.slowestExecutionTime = slowestExecutionTime;
            return this;
        }

        public Builder agreementRatio(double agreementRatio) {
            // Clamps to [0, 1]. For example, 1.3 becomes 1.0 and -0.2 becomes 0.0.
            this.agreementRatio = Math.max(0.0, Math.min(1.0, agreementRatio));
            return this;
        }

        public Builder averageConfidence(double averageConfidence) {
            this.averageConfidence = averageConfidence;
            return this;
        }

        public Builder confidenceVariance(double confidenceVariance) {
            this.confidenceVariance = confidenceVariance;
            return this;
        }

        public Builder agentExecutionTimes(Map<String, Duration> agentExecutionTimes) {
            // Takes a mutable copy, so later changes to the caller's map do not reach the builder.
            // A null argument throws NullPointerException from the HashMap constructor.
            this.agentExecutionTimes = new HashMap<>(agentExecutionTimes);
            return this;
        }

        public ValidationMetrics build() {
            // Each call creates a new instance with its own map copy, so one builder can be reused
            // for several builds.
            return new ValidationMetrics(this);
        }
    }
}
