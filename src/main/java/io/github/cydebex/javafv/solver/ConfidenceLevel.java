package io.github.cydebex.javafv.solver;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * How far the solvers of a multi-solver run agree on the voted status.
 *
 * @see MajorityVoter
 * @see MultiSolverResult
 */
public enum ConfidenceLevel {

    /** All participating solvers, at least two, returned the voted status. */
    HIGH("All solvers agree on the result"),

    /** A strict majority of the participating solvers returned the voted status. */
    MEDIUM("A majority of solvers agree on the result, or a single solver decided it"),

    /** No majority, a tie, or no definitive answer. */
    LOW("Solvers disagree or gave no definitive result");

    /**
     * The description is fixed per constant and returned unchanged by description().
     */
    private final @NonNull String description;

    ConfidenceLevel(@NonNull String description) {
        this.description = description;
    }

    /**
     * Returns a human-readable description of this level.
     *
     * @return description text
     */
    public @NonNull String description() {
        return description;
    }

    /**
     * Number of solvers that returned the voted status out of all participating solvers.
     *
     * <p>{@code toString()} prints {@code agreeing/total}, e.g. {@code 3/4}. An empty vote is
     * {@code 0/0}.</p>
     *
     * @param agreeing solvers whose status equals the voted status
     * @param total all participating solvers
     */
    public record Fraction(int agreeing, int total) {

        /**
         * Compact constructor with validation.
         *
         * @throws IllegalArgumentException if a count is negative or agreeing exceeds total
         */
        public Fraction {
            // Counts are never negative and agreeing never exceeds total; an empty vote is 0/0,
            // which this check accepts.
            if (agreeing < 0 || total < 0 || agreeing > total) {
                throw new IllegalArgumentException(
                    "invalid fraction " + agreeing + "/" + total);
            }
        }

        @Override
        public String toString() {
            // Prints the bare ratio, for example "3/4", with no percentage or label.
            return agreeing + "/" + total;
        }
    }
}
