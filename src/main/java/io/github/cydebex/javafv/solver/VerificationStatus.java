package io.github.cydebex.javafv.solver;

import io.github.cydebex.javafv.verify.VerificationResult;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Enum representing the possible outcomes of SMT solver verification.
 *
 * <p>It represents the fundamental outcome of verification:
 * <ul>
 *   <li>{@link #PROVED} - Property holds (unsat result)</li>
 *   <li>{@link #FAILED} - Property does not hold (sat result)</li>
 *   <li>{@link #TIMEOUT} - Solver timed out</li>
 *   <li>{@link #UNKNOWN} - Solver could not determine result</li>
 *   <li>{@link #SYNTAX_ERROR} - Formula is malformed</li>
 * </ul>
 *
 * <p>Thread safety: Immutable and thread-safe (enum).
 *
 * @see SolverResult
 * @see VerificationRequest
 */
public enum VerificationStatus {

    /**
     * Verification succeeded - the property holds.
     * This corresponds to an "unsat" result from the solver.
     */
    PROVED,

    /**
     * Verification failed - a counterexample exists.
     * This corresponds to a "sat" result from the solver.
     */
    FAILED,

    /**
     * Solver timed out before reaching a result.
     */
    TIMEOUT,

    /**
     * Solver could not determine satisfiability.
     * This can occur due to incomplete decision procedures.
     */
    UNKNOWN,

    /**
     * Formula contains syntax errors or is malformed.
     */
    SYNTAX_ERROR;

    /**
     * Checks if this status indicates successful verification.
     *
     * @return true if verification succeeded
     */
    public boolean isVerified() {
        // Only PROVED counts as verified; TIMEOUT and UNKNOWN are not treated as success.
        return this == PROVED;
    }

    /**
     * Checks if this status indicates a definitive result.
     * Definitive results are PROVED and FAILED.
     *
     * @return true if result is definitive
     */
    public boolean isTerminal() {
        // TIMEOUT, UNKNOWN and SYNTAX_ERROR are non-terminal, meaning a retry with other settings
        // or a fixed formula may still give a definitive answer.
        return this == PROVED || this == FAILED;
    }

    /**
     * Converts the legacy {@link VerificationResult.Status} to a VerificationStatus.
     *
     * @param legacy the legacy status
     * @return equivalent VerificationStatus
     */
    public static VerificationStatus fromLegacy(
            final VerificationResult.@NonNull Status legacy) {
        Objects.requireNonNull(legacy, "legacy must not be null");

        // The switch expression has no default branch, so adding a constant to the legacy status
        // makes this method stop compiling until it is mapped here.
        return switch (legacy) {
            case PROVED -> VerificationStatus.PROVED;
            case FAILED -> VerificationStatus.FAILED;
            case TIMEOUT -> VerificationStatus.TIMEOUT;
            case UNKNOWN -> VerificationStatus.UNKNOWN;
            case SYNTAX_ERROR -> VerificationStatus.SYNTAX_ERROR;
        };
    }
}
