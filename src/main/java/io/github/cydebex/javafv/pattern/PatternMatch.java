package io.github.cydebex.javafv.pattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Result of matching a loop against a {@link LoopPattern}: the pattern name, the confidence of the
 * match, a human-readable explanation and the generated ACSL clauses ({@code loop invariant},
 * {@code loop assigns}, {@code loop variant}) in the order they were added.
 *
 * <p>Instances are immutable; build them with {@link #builder(String)}.
 */
public final class PatternMatch {

    private final String patternName;
    private final double confidence;
    private final String explanation;
    private final List<String> invariants;

    /**
     * Builder fields are read directly, so the instance reflects the builder's state at the moment
     * build is called.
     */
    private PatternMatch(final Builder builder) {
        this.patternName = builder.patternName;
        this.confidence = builder.confidence;
        this.explanation = builder.explanation;
        // The list is copied so clauses added to a reused builder after build do not show up in
        // matches already built.
        this.invariants = Collections.unmodifiableList(new ArrayList<>(builder.invariants));
    }

    /**
     * Starts a match for the named pattern.
     *
     * @param patternName the pattern name, e.g. {@code AccumulatorPattern}
     * @return a new builder (confidence 0.0, empty explanation, no invariants)
     */
    public static @NonNull Builder builder(@NonNull final String patternName) {
        // Only null is rejected; an empty name is accepted.
        return new Builder(Objects.requireNonNull(patternName, "patternName must not be null"));
    }

    /**
     * Returns the name of the matched pattern.
     *
     * @return the pattern name
     */
    public @NonNull String getPatternName() {
        return patternName;
    }

    /**
     * Returns the confidence of the match, from 0.0 (no match) to 1.0 (certain).
     *
     * @return the confidence
     */
    public double getConfidence() {
        return confidence;
    }

    /**
     * Returns the explanation of the match.
     *
     * @return the explanation, empty if none was given
     */
    public @NonNull String getExplanation() {
        return explanation;
    }

    /**
     * Returns the generated ACSL clauses in insertion order.
     *
     * @return an unmodifiable list of clauses
     */
    public @NonNull List<String> getInvariants() {
        return invariants;
    }

    @Override
    public String toString() {
        // The explanation is left out of this text.
        return "PatternMatch{" + patternName + ", confidence=" + confidence
            + ", invariants=" + invariants + "}";
    }

    /**
     * Builder for {@link PatternMatch}.
     */
    public static final class Builder {
        private final String patternName;
        /**
         * Defaults to 0.0, and no range check is made, so values outside 0.0 to 1.0, or NaN, are
         * stored as given.
         */
        private double confidence;
        private String explanation = "";
        private final List<String> invariants = new ArrayList<>();

        private Builder(final String patternName) {
            this.patternName = patternName;
        }

        /**
         * Sets the confidence of the match.
         *
         * @param confidence the confidence, from 0.0 to 1.0
         * @return this builder
         */
        public @NonNull Builder confidence(final double confidence) {
            this.confidence = confidence;
            return this;
        }

        /**
         * Sets the explanation.
         *
         * @param explanation the explanation text
         * @return this builder
         */
        public @NonNull Builder explanation(@NonNull final String explanation) {
            // Null is rejected when set, so getExplanation never returns null.
            this.explanation = Objects.requireNonNull(explanation, "explanation must not be null");
            return this;
        }

        /**
         * Appends one ACSL clause, e.g. {@code loop invariant 0 <= i <= n;}.
         *
         * @param acslLine the clause
         * @return this builder
         */
        public @NonNull Builder addInvariant(@NonNull final String acslLine) {
            // Duplicates are kept; each call appends, and a rejected null leaves the list
            // unchanged.
            invariants.add(Objects.requireNonNull(acslLine, "acslLine must not be null"));
            return this;
        }

        /**
         * Builds the match; the builder may be reused afterwards.
         *
         * @return the immutable match
         */
        public @NonNull PatternMatch build() {
            return new PatternMatch(this);
        }
    }
}
