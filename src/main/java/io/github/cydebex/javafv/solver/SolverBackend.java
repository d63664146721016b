package io.github.cydebex.javafv.solver;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Common interface for SMT solver backends.
 *
 * <p>Each implementation wraps a native solver library (Z3, CVC5, Yices2, Bitwuzla)
 * and translates between the common {@code VerificationRequest}/{@code SolverResult}
 * types and the solver-specific API.</p>
 *
 * <p><b>Thread safety contract:</b> Implementations should be thread-confined.
 * Do NOT use a single instance from multiple threads without external synchronization.
 * For multi-threaded scenarios, create separate instances per thread or use external
 * synchronization.</p>
 *
 * <p>Implements {@link AutoCloseable} to ensure native resource cleanup.</p>
 */
public interface SolverBackend extends AutoCloseable {

    /**
     * Obtains metadata about this solver.
     *
     * @return solver information; never null
     */
    @NonNull SolverInfo getInfo();

    /**
     * Obtains the capabilities of this solver.
     *
     * @return solver capabilities; never null
     */
    @NonNull SolverCapabilities getCapabilities();

    /**
     * Checks if the solver is available and properly initialized.
     *
     * <p>Returns {@code true} if the native library is loaded and the context
     * was successfully created. Returns {@code false} if initialization failed
     * (e.g., native library not found, missing dependencies).</p>
     *
     * @return true if the solver is available for use
     */
    boolean isAvailable();

    /**
     * Verifies a VerificationRequest.
     *
     * <p>Routes the query to the backend solver, applies the timeout,
     * and maps the result to the common representation.</p>
     *
     * <p><b>Error handling:</b> May throw {@link SolverException} for solver errors,
     * or return {@code SolverResult} with {@code ERROR} status for fatal errors.</p>
     *
     * @param request verification request to check
     * @return verification result with status, model, core, and metadata
     * @throws SolverException if solver encounters recoverable error
     */
    @NonNull SolverResult verify(@NonNull VerificationRequest request);

    /**
     * Verifies multiple VerificationRequests.
     *
     * <p>Default implementation processes requests sequentially.
     * Results are returned in the same order as input.</p>
     *
     * <p><b>Error handling:</b> If any individual request fails, the exception
     * is propagated immediately and the entire batch fails (fail-fast behavior).</p>
     *
     * @param requests list of verification requests to process
     * @return list of results in same order as input; never null
     * @throws SolverException if any solver encounters recoverable error
     */
    default @NonNull List<SolverResult> verifyBatch(@NonNull List<VerificationRequest> requests) {
        // Fail-fast: the first exception from verify aborts the stream, and no partial list is
        // returned.
        return requests.stream()
            .map(this::verify)
            .toList();
    }

    /**
     * Closes this solver and releases all native resources.
     *
     * <p>Overrides {@link AutoCloseable#close()} to remove checked exception.</p>
     */
    @Override
    void close();
}
