package io.github.cydebex.javafv.verification;

import io.github.cydebex.javafv.smtlib.SmtLibTerm;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Verification condition with full metadata for traceability and reporting.
 *
 * <p>Bridges the SmtLibTerm (SMT-LIB representation) and the phase that produced it
 * while preserving the metadata needed for debugging and reporting.
 *
 * <p>Design: Immutable value object implemented as a record.
 *
 * <p>Pattern: Value Object, Wrapper, Adapter
 */
public record VCWithMetadata(
    @NonNull SmtLibTerm vc,
    @NonNull SourceLocation sourceLocation,
    @NonNull String phaseOrigin,
    @NonNull String requirementId,
    @Nullable SolverResult solverResult,
    long solverTimeMs
) {

    /**
     * Compact constructor with validation.
     */
    public VCWithMetadata {
        // A VC is always tied to its term, location, phase and requirement; only the solver fields
        // stay empty until it is solved.
        Objects.requireNonNull(vc, "vc must not be null");
        Objects.requireNonNull(sourceLocation, "sourceLocation must not be null");
        Objects.requireNonNull(phaseOrigin, "phaseOrigin must not be null");
        Objects.requireNonNull(requirementId, "requirementId must not be null");
        // solverResult can be null if VC hasn't been verified yet
    }

    /**
     * Creates a new VCWithMetadata with solver result attached.
     *
     * @param result Solver result
     * @param timeMs Solver execution time in milliseconds
     * @return New VCWithMetadata with solver result
     */
    public @NonNull VCWithMetadata withSolverResult(@NonNull SolverResult result, long timeMs) {
        Objects.requireNonNull(result, "result must not be null");
        // Returns a copy and leaves this instance unsolved, so one unsolved VC can be solved more
        // than once and each solving keeps its own result and timing.
        return new VCWithMetadata(vc, sourceLocation, phaseOrigin, requirementId, result, timeMs);
    }

    /**
     * Checks if this VC has been solved.
     *
     * @return true if solverResult is present
     */
    public boolean isSolved() {
        return solverResult != null;
    }

    /**
     * Checks if this VC was verified successfully.
     *
     * @return true if solved and the result reports verified
     */
    public boolean isVerified() {
        // An unsolved VC is neither verified nor failed; both checks return false until a result
        // is attached.
        return solverResult != null && solverResult.isVerified();
    }

    /**
     * Checks if this VC failed verification.
     *
     * @return true if solved and the result reports failed
     */
    public boolean isFailed() {
        return solverResult != null && solverResult.isFailed();
    }

    /**
     * Converts the SMT-LIB term to SMT-LIB2 format string.
     *
     * @return SMT-LIB2 representation of the VC
     */
    public @NonNull String toSmtLib() {
        return vc.toSmtLib();
    }

    /**
     * Returns a human-readable description for debugging and reporting.
     *
     * @return Description string with location, phase, and requirement info
     */
    public @NonNull String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(phaseOrigin).append("] ");
        sb.append(requirementId).append(" at ");
        sb.append(sourceLocation.toDisplayString());
        // Timing is printed only alongside a result, because solverTimeMs carries no meaning
        // before solving; for example "[CF] CF-1 at Foo.java:10:5 -> <result> (42ms)".
        if (solverResult != null) {
            sb.append(" -> ").append(solverResult);
            sb.append(" (").append(solverTimeMs).append("ms)");
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // Records would otherwise print every component, including the whole SMT-LIB term; logs
        // and reports get the short description instead.
        return describe();
    }
}
