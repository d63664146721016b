package io.github.cydebex.javafv.solver;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Configuration settings for the parallel solver orchestrator.
 *
 * <p>Controls timeout behavior for parallel solver execution. The orchestrator
 * uses two types of timeouts:</p>
 * <ul>
 *   <li>Per-solver timeout: Individual solver execution time limit</li>
 *   <li>Overall timeout: Total time limit for all solvers to complete</li>
 * </ul>
 *
 * <p><b>Thread Safety:</b> All fields are {@code final}, guaranteeing safe publication
 * across threads.</p>
 *
 * @see ParallelSolverOrchestrator
 */
public record OrchestratorConfig(
    long perSolverTimeoutMillis,
    long overallTimeoutMillis
) {

    /**
     * Defaults satisfy the constructor rule overall >= per-solver, with 180000 >= 60000.
     */
    private static final long DEFAULT_PER_SOLVER_TIMEOUT_MILLIS = 60_000L;
    private static final long DEFAULT_OVERALL_TIMEOUT_MILLIS = 180_000L;

    /**
     * Creates an OrchestratorConfig with validation.
     *
     * @param perSolverTimeoutMillis timeout for each individual solver (must be > 0)
     * @param overallTimeoutMillis total timeout for all solvers (must be >= perSolverTimeoutMillis)
     * @throws IllegalArgumentException if timeouts are invalid
     */
    public OrchestratorConfig {
        // Zero is rejected as well as negatives. A zero timeout would make every solver future
        // time out at once.
        if (perSolverTimeoutMillis <= 0) {
            throw new IllegalArgumentException(
                "perSolverTimeoutMillis must be > 0, got: " + perSolverTimeoutMillis);
        }
        if (overallTimeoutMillis <= 0) {
            throw new IllegalArgumentException(
                "overallTimeoutMillis must be > 0, got: " + overallTimeoutMillis);
        }
        // Equal values are allowed. With per-solver 60000 and overall 50000 construction fails,
        // because the overall wait would cut solvers off before their own limit.
        if (overallTimeoutMillis < perSolverTimeoutMillis) {
            throw new IllegalArgumentException(
                "overallTimeoutMillis (" + overallTimeoutMillis +
                ") must be >= perSolverTimeoutMillis (" + perSolverTimeoutMillis + ")");
        }
    }

    /**
     * Returns the default configuration.
     *
     * <p>Default values:</p>
     * <ul>
     *   <li>Per-solver timeout: 60,000 ms (1 minute)</li>
     *   <li>Overall timeout: 180,000 ms (3 minutes)</li>
     * </ul>
     *
     * @return default configuration
     */
    public static @NonNull OrchestratorConfig defaults() {
        return new OrchestratorConfig(
            DEFAULT_PER_SOLVER_TIMEOUT_MILLIS,
            DEFAULT_OVERALL_TIMEOUT_MILLIS
        );
    }
}
