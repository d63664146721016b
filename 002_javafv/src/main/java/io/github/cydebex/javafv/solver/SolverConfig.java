package io.github.cydebex.javafv.solver;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Configuration for a solver backend.
 *
 * <p>Controls timeouts.</p>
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
}
