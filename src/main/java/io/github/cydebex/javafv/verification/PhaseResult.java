package io.github.cydebex.javafv.verification;

import io.github.cydebex.javafv.smtlib.SmtLibTerm;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Result of executing a single verification phase.
 *
 * <p>Immutable record capturing phase execution metrics, generated VCs, and issues.</p>
 *
 * @param phaseName human-readable phase name
 * @param requirementPrefix requirement prefix for VC matrix
 * @param vcs generated verification conditions
 * @param warnings generated warnings with source locations
 * @param durationMs execution duration in milliseconds
 */
public record PhaseResult(
    @NonNull String phaseName,
    @NonNull String requirementPrefix,
    @NonNull List<SmtLibTerm> vcs,
    @NonNull List<Warning> warnings,
    long durationMs
) {
    /**
     * Creates a phase result with validation.
     *
     * @param phaseName human-readable phase name
     * @param requirementPrefix requirement prefix
     * @param vcs verification conditions list
     * @param warnings warnings list
     * @param durationMs execution duration
     * @throws NullPointerException if any parameter is null
     */
    public PhaseResult {
        Objects.requireNonNull(phaseName, "phaseName must not be null");
        Objects.requireNonNull(requirementPrefix, "requirementPrefix must not be null");
        Objects.requireNonNull(vcs, "vcs must not be null");
        Objects.requireNonNull(warnings, "warnings must not be null");

        // Immutable copies; null elements in either list cause NullPointerException at
        // construction.
        vcs = List.copyOf(vcs);
        warnings = List.copyOf(warnings);
    }

    /**
     * Returns number of verification conditions generated.
     *
     * @return VC count
     */
    public int vcCount() {
        return vcs.size();
    }

    /**
     * Returns number of warnings generated.
     *
     * @return warning count
     */
    public int warningCount() {
        return warnings.size();
    }

    /**
     * Checks if phase generated any verification conditions.
     *
     * @return true if VCs were generated
     */
    public boolean hasVCs() {
        return !vcs.isEmpty();
    }

    /**
     * Checks if phase generated any warnings.
     *
     * @return true if warnings were generated
     */
    public boolean hasWarnings() {
        return !warnings.isEmpty();
    }

    /**
     * Creates an empty phase result.
     *
     * @param phaseName human-readable phase name
     * @param requirementPrefix requirement prefix
     * @param durationMs execution duration
     * @return empty phase result
     */
    public static @NonNull PhaseResult empty(
        @NonNull String phaseName,
        @NonNull String requirementPrefix,
        long durationMs
    ) {
        // Returns a result where hasVCs() and hasWarnings() are false while the duration is still
        // recorded.
        return new PhaseResult(phaseName, requirementPrefix, List.of(), List.of(), durationMs);
    }
}
