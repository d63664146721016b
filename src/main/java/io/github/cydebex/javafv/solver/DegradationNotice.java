package io.github.cydebex.javafv.solver;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Notice that the orchestrator runs with fewer solvers than expected.
 *
 * <p>Built once by {@link ParallelSolverOrchestrator} and attached to every
 * {@link MultiSolverResult} it returns.</p>
 *
 * @param availableSolvers number of registered solvers
 * @param expectedSolvers number of solvers in full mode
 * @param missingSolvers registry names of the solvers that are not available
 * @param message human-readable warning
 */
public record DegradationNotice(
        int availableSolvers,
        int expectedSolvers,
        @NonNull List<String> missingSolvers,
        @NonNull String message) {

    /**
     * Compact constructor with validation and defensive copying.
     *
     * @throws NullPointerException if missingSolvers or message is null
     */
    public DegradationNotice {
        // List.copyOf also rejects null elements and returns an unmodifiable list, so later
        // changes to the caller's list never reach the notice.
        missingSolvers = List.copyOf(Objects.requireNonNull(missingSolvers, "missingSolvers must not be null"));
        Objects.requireNonNull(message, "message must not be null");
    }

    /**
     * Tells whether fewer solvers than expected are available.
     *
     * @return true if {@code availableSolvers < expectedSolvers}
     */
    public boolean isDegraded() {
        // Only a strict shortfall counts; exactly as many solvers as expected, or more, is not
        // degraded.
        return availableSolvers < expectedSolvers;
    }
}
