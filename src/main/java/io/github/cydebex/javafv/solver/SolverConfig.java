package io.github.cydebex.javafv.solver;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Configuration for a solver backend.
 *
 * <p>Controls timeouts, model generation and unsat-core extraction.</p>
 */
public interface SolverConfig {

    /**
     * Returns the timeout in milliseconds for each query.
     *
     * @return timeout in milliseconds
     */
    long timeoutMillis();

    /**
     * Returns the name of the solver to use.
     *
     * @return solver name
     */
    @NonNull String solverName();

    /**
     * Returns whether models are requested for sat results.
     *
     * @return true if model generation is enabled (default)
     */
    default boolean enableModels() {
        return true;
    }

    /**
     * Returns whether unsat cores are extracted for unsat results.
     *
     * @return true if unsat-core extraction is enabled; false by default
     */
    default boolean enableUnsatCores() {
        return false;
    }
}
