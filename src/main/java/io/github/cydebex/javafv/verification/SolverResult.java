package io.github.cydebex.javafv.verification;

/**
 * Result of SMT solver verification.
 *
 * <p>Represents the outcome of checking satisfiability of verification conditions.</p>
 */
public enum SolverResult {
    /**
     * UNSAT: verification condition is unsatisfiable (verified successfully).
     */
    UNSAT,

    /**
     * SAT: verification condition is satisfiable (verification failed, counterexample exists).
     */
    SAT,

    /**
     * UNKNOWN: solver could not determine satisfiability.
     */
    UNKNOWN,

    /**
     * TIMEOUT: solver exceeded time limit.
     */
    TIMEOUT;

    /**
     * Checks if the result indicates successful verification.
     *
     * @return true if UNSAT (verified)
     */
    public boolean isVerified() {
        // Only UNSAT counts as verified, because the condition is checked for a counterexample,
        // not for truth.
        return this == UNSAT;
    }

    /**
     * Checks if the result indicates verification failure.
     *
     * @return true if SAT (counterexample found)
     */
    public boolean isFailed() {
        return this == SAT;
    }

    /**
     * Checks if the result is inconclusive.
     *
     * @return true if UNKNOWN or TIMEOUT
     */
    public boolean isInconclusive() {
        // Exactly one of isVerified, isFailed and isInconclusive holds for every constant; adding
        // a constant means updating these checks.
        return this == UNKNOWN || this == TIMEOUT;
    }
}
