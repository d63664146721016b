package io.github.cydebex.javafv.analyzer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Immutable value object representing postcondition information extracted from method implementation.
 *
 * <p>This class encapsulates the postconditions detected in a Java method, including:
 * <ul>
 *   <li>Return value guarantees (e.g., {@code \result != null})
 *   <li>Return value patterns (e.g., {@code \result == \old(x) + 1})
 *   <li>State changes that must hold after execution
 *   <li>Assigns clauses indicating which variables are modified
 * </ul>
 *
 * <p>Instances of this class are immutable and thread-safe. They should be created
 * using the builder pattern:
 * <pre>{@code
 * PostconditionInfo info = PostconditionInfo.builder()
 *     .addEnsuresClause("\\result != null")
 *     .addEnsuresClause("\\result >= 0")
 *     .addAssignsClause("count")
 *     .withConfidence(0.9)
 *     .build();
 * }</pre>
 *
 * @see PostconditionAnalyzer
 */
public final class PostconditionInfo {

    private final List<String> ensuresClauses;
    private final List<String> assignsClauses;
    private final double confidence;

    /**
     * Creates a new PostconditionInfo instance.
     *
     * @param ensuresClauses list of ensures clauses (must not be null)
     * @param assignsClauses list of assigns clauses (must not be null)
     * @param confidence confidence score (0.0 to 1.0)
     */
    private PostconditionInfo(@NonNull List<String> ensuresClauses,
                               @NonNull List<String> assignsClauses,
                               double confidence) {
        // The lists are copied and then wrapped, so later changes to a builder, or to a list
        // passed to it, do not change this instance.
        this.ensuresClauses = Collections.unmodifiableList(new ArrayList<>(ensuresClauses));
        this.assignsClauses = Collections.unmodifiableList(new ArrayList<>(assignsClauses));
        this.confidence = confidence;
    }

    /**
     * Returns whether any postconditions were detected.
     *
     * <p>This returns true if either ensures clauses or assigns clauses are present.
     *
     * @return true if postconditions were detected, false otherwise
     */
    public boolean hasGuarantees() {
        // The confidence value is not considered, so empty() gives false even though its
        // confidence is 1.0.
        return !ensuresClauses.isEmpty() || !assignsClauses.isEmpty();
    }

    /**
     * Returns the list of ensures clauses (JML format without //@ prefix).
     *
     * <p>Example: {@code ["\\result != null", "\\result >= 0"]}
     *
     * @return list of ensures clauses, never null
     */
    public @NonNull List<String> getEnsuresClauses() {
        return ensuresClauses;
    }

    /**
     * Returns the list of assigns clauses.
     *
     * <p>Example: {@code ["count", "this.state"]}
     *
     * @return list of assigns clauses, never null
     */
    public @NonNull List<String> getAssignsClauses() {
        return assignsClauses;
    }

    /**
     * Returns the confidence score (0.0 to 1.0).
     *
     * <p>Higher values indicate greater confidence in the extracted postconditions.
     *
     * @return confidence score between 0.0 and 1.0
     */
    public double getConfidence() {
        return confidence;
    }

    /**
     * Formats the postconditions as ACSL annotations.
     *
     * <p>Example output:
     * <pre>
     * //@ ensures \result != null;
     * //@ ensures \result &gt;= 0;
     * //@ assigns count;
     * </pre>
     *
     * @return list of ACSL annotation strings, never null
     */
    public @NonNull List<String> toACSL() {
        List<String> acsl = new ArrayList<>();

        // Add ensures clauses
        for (String clause : ensuresClauses) {
            // Each clause is placed in the annotation unchanged, so clause text must not contain
            // its own terminating ";".
            acsl.add(String.format("//@ ensures %s;", clause));
        }

        // Add assigns clause if present
        if (!assignsClauses.isEmpty()) {
            String assignsClause = String.join(", ", assignsClauses);
            acsl.add(String.format("//@ assigns %s;", assignsClause));
        }

        return acsl;
    }

    /**
     * Returns a new builder for creating PostconditionInfo instances.
     *
     * @return a new builder, never null
     */
    public static @NonNull Builder builder() {
        return new Builder();
    }

    /**
     * Returns an empty PostconditionInfo instance with no postconditions.
     *
     * <p>This is useful for representing methods with no detected postconditions.
     *
     * @return an empty PostconditionInfo, never null
     */
    public static @NonNull PostconditionInfo empty() {
        return new PostconditionInfo(Collections.emptyList(), Collections.emptyList(), 1.0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PostconditionInfo that = (PostconditionInfo) o;
        // Double.compare treats NaN as equal to itself and 0.0 as unequal to -0.0, unlike ==;
        // withConfidence cannot produce NaN or -0.0, because both fail or pass its range check
        // differently: NaN fails neither comparison and is accepted.
        return Double.compare(that.confidence, confidence) == 0 &&
               ensuresClauses.equals(that.ensuresClauses) &&
               assignsClauses.equals(that.assignsClauses);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ensuresClauses, assignsClauses, confidence);
    }

    @Override
    public String toString() {
        return String.format("PostconditionInfo{ensures=%d, assigns=%d, confidence=%.2f}",
                ensuresClauses.size(), assignsClauses.size(), confidence);
    }

    /**
     * Builder for creating PostconditionInfo instances.
     *
     * <p>This builder is mutable and NOT thread-safe. It should only be used
     * in a single thread during construction.
     *
     * <p>Example usage:
     * <pre>{@code
     * PostconditionInfo info = PostconditionInfo.builder()
     *     .addEnsuresClause("\\result != null")
     *     .addAssignsClause("balance")
     *     .withConfidence(0.85)
     *     .build();
     * }</pre>
     */
    public static final class Builder {
        private List<String> ensuresClauses = new ArrayList<>();
        private List<String> assignsClauses = new ArrayList<>();
        /**
         * The default of 1.0 matches empty(), so a builder given no clauses builds an instance
         * equal to empty().
         */
        private double confidence = 1.0;

        private Builder() {
            // Use static factory method
        }

        /**
         * Adds a single ensures clause.
         *
         * <p>The clause should be in JML format without the //@ prefix.
         * Example: {@code "\\result != null"}
         *
         * @param clause the ensures clause (must not be null)
         * @return this builder for method chaining
         * @throws NullPointerException if clause is null
         */
        public @NonNull Builder addEnsuresClause(@NonNull String clause) {
            Objects.requireNonNull(clause, "clause must not be null");
            this.ensuresClauses.add(clause);
            return this;
        }

        /**
         * Sets multiple ensures clauses at once.
         *
         * <p>Replaces any previously added ensures clauses.
         *
         * @param clauses the list of ensures clauses (must not be null)
         * @return this builder for method chaining
         * @throws NullPointerException if clauses is null
         */
        public @NonNull Builder withEnsuresClauses(@NonNull List<String> clauses) {
            Objects.requireNonNull(clauses, "clauses must not be null");
            // The list is copied, so later changes to the caller's list are not seen, and adding
            // to the builder does not change the caller's list.
            this.ensuresClauses = new ArrayList<>(clauses);
            return this;
        }

        /**
         * Adds a single assigns clause.
         *
         * <p>The clause should be a variable or expression name.
         * Example: {@code "count"}, {@code "this.balance"}
         *
         * @param clause the assigns clause (must not be null)
         * @return this builder for method chaining
         * @throws NullPointerException if clause is null
         */
        public @NonNull Builder addAssignsClause(@NonNull String clause) {
            Objects.requireNonNull(clause, "clause must not be null");
            this.assignsClauses.add(clause);
            return this;
        }

        /**
         * Sets multiple assigns clauses at once.
         *
         * <p>Replaces any previously added assigns clauses.
         *
         * @param clauses the list of assigns clauses (must not be null)
         * @return this builder for method chaining
         * @throws NullPointerException if clauses is null
         */
        public @NonNull Builder withAssignsClauses(@NonNull List<String> clauses) {
            Objects.requireNonNull(clauses, "clauses must not be null");
            this.assignsClauses = new ArrayList<>(clauses);
            return this;
        }

        /**
         * Sets the confidence score.
         *
         * @param confidence the confidence score (must be between 0.0 and 1.0)
         * @return this builder for method chaining
         * @throws IllegalArgumentException if confidence is not between 0.0 and 1.0
         */
        public @NonNull Builder withConfidence(double confidence) {
            // The bounds are inclusive, so both 0.0 and 1.0 are accepted.
            if (confidence < 0.0 || confidence > 1.0) {
                throw new IllegalArgumentException(
                    "Confidence must be between 0.0 and 1.0");
            }
            this.confidence = confidence;
            return this;
        }

        /**
         * Builds and returns a new PostconditionInfo instance.
         *
         * <p>The returned instance is immutable.
         *
         * @return a new PostconditionInfo instance, never null
         */
        public @NonNull PostconditionInfo build() {
            // The builder can be used again after build; each instance made copies the lists as
            // they are when it is built.
            return new PostconditionInfo(ensuresClauses, assignsClauses, confidence);
        }
    }
}
