package io.github.cydebex.javafv.analyzer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Immutable information about class invariants.
 *
 * <p>Represents invariants extracted from field analysis, suitable for
 * conversion to ACSL class invariants or instance invariants.
 *
 * <p>Design:
 * - Factory pattern (static constructors)
 * - Builder pattern for complex construction
 * - Immutability (all fields final, defensive copying)
 * - Clear semantics (instance vs static invariants)
 *
 */
public final class InvariantInfo {

    private final List<String> instanceInvariants;
    private final List<String> classInvariants;
    private final double confidence;

    /**
     * Private constructor for builder pattern.
     */
    private InvariantInfo(
        @NonNull List<String> instanceInvariants,
        @NonNull List<String> classInvariants,
        double confidence) {
        // Copying the lists means a builder that keeps collecting after build() cannot change an
        // instance already built, and neither can the caller's original lists.
        this.instanceInvariants = new ArrayList<>(Objects.requireNonNull(instanceInvariants));
        this.classInvariants = new ArrayList<>(Objects.requireNonNull(classInvariants));
        // The constructor does not check the range; only Builder.withConfidence rejects values
        // outside 0.0 to 1.0, so every public path through the builder or empty() keeps confidence
        // in range.
        this.confidence = confidence;
    }

    /**
     * Create empty InvariantInfo (Null Object Pattern).
     *
     * <p>Returns InvariantInfo with no invariants and 1.0 confidence.
     * Useful when no invariants are present (not uncertain).
     *
     * @return Empty InvariantInfo (never null)
     */
    @NonNull
    public static InvariantInfo empty() {
        // Confidence is 1.0 here because having no invariants is a definite result, not an
        // uncertain one.
        return new InvariantInfo(
            Collections.emptyList(),
            Collections.emptyList(),
            1.0
        );
    }

    /**
     * Create builder for constructing InvariantInfo instances.
     *
     * @return New Builder instance
     */
    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Get instance invariants (invariant without static modifier).
     *
     * @return Immutable list of instance invariant strings (never null)
     */
    @NonNull
    public List<String> getInstanceInvariants() {
        // The wrapper is a read-only view over the private copy, so callers can read it but any
        // add or remove throws UnsupportedOperationException.
        return Collections.unmodifiableList(instanceInvariants);
    }

    /**
     * Get class invariants (invariant with static modifier).
     *
     * @return Immutable list of class invariant strings (never null)
     */
    @NonNull
    public List<String> getClassInvariants() {
        return Collections.unmodifiableList(classInvariants);
    }

    /**
     * Get confidence score.
     *
     * @return Confidence value (0.0 to 1.0)
     */
    public double getConfidence() {
        return confidence;
    }

    /**
     * Check if any invariants are present.
     *
     * @return true if at least one invariant (instance or class) exists
     */
    public boolean hasInvariants() {
        return !instanceInvariants.isEmpty() || !classInvariants.isEmpty();
    }

    /**
     * Generate ACSL invariant annotations.
     *
     * <p>Converts invariants to ACSL format with or without static keyword:
     * - Instance: //@ invariant <predicate>;
     * - Class: //@ static invariant <predicate>;
     *
     * @return List of ACSL invariant annotations (never null)
     */
    @NonNull
    public List<String> toACSL() {
        // All instance invariants come before all class invariants, each list in insertion order;
        // with one of each the output is "//@ invariant x >= 0;" followed by "//@ static invariant
        // y > 0;".
        List<String> acsl = new ArrayList<>();

        // Generate instance invariants (without static modifier)
        for (String invariant : instanceInvariants) {
            // The predicate is inserted verbatim, so a string that already ends in ';' produces
            // ';;'.
            acsl.add("//@ invariant " + invariant + ";");
        }

        // Generate class invariants (with static modifier)
        for (String invariant : classInvariants) {
            acsl.add("//@ static invariant " + invariant + ";");
        }

        // A new mutable list is returned on each call, so changing it does not touch this
        // instance.
        return acsl;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof InvariantInfo other)) return false;
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which keeps
        // equals consistent with hashCode.
        return instanceInvariants.equals(other.instanceInvariants)
            && classInvariants.equals(other.classInvariants)
            && Double.compare(confidence, other.confidence) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(instanceInvariants, classInvariants, confidence);
    }

    @Override
    public String toString() {
        // Only the list sizes are printed, not the predicates, and confidence is rounded to two
        // decimals, so 0.875 appears as 0.88.
        return String.format(
            "InvariantInfo{instance=%d, class=%d, confidence=%.2f}",
            instanceInvariants.size(),
            classInvariants.size(),
            confidence
        );
    }

    /**
     * Builder for constructing InvariantInfo instances.
     *
     * <p>Provides fluent API for incremental invariant construction.
     */
    public static final class Builder {
        private final List<String> instanceInvariants = new ArrayList<>();
        private final List<String> classInvariants = new ArrayList<>();
        /**
         * A builder that never calls withConfidence produces full confidence, the same as empty().
         */
        private double confidence = 1.0;

        private Builder() {
            // Use InvariantInfo.builder()
        }

        /**
         * Add an instance invariant.
         *
         * @param invariant ACSL predicate (non-null)
         * @return This builder for chaining
         */
        @NonNull
        public Builder addInstanceInvariant(@NonNull String invariant) {
            Objects.requireNonNull(invariant, "invariant must not be null");
            instanceInvariants.add(invariant);
            return this;
        }

        /**
         * Add a class (static) invariant.
         *
         * @param invariant ACSL predicate (non-null)
         * @return This builder for chaining
         */
        @NonNull
        public Builder addClassInvariant(@NonNull String invariant) {
            Objects.requireNonNull(invariant, "invariant must not be null");
            classInvariants.add(invariant);
            return this;
        }

        /**
         * Set confidence score.
         *
         * @param confidence Confidence value (0.0 to 1.0)
         * @return This builder for chaining
         * @throws IllegalArgumentException if confidence out of range
         */
        @NonNull
        public Builder withConfidence(double confidence) {
            // Both ends are inclusive. NaN fails both comparisons and is therefore accepted.
            if (confidence < 0.0 || confidence > 1.0) {
                throw new IllegalArgumentException("Confidence must be between 0.0 and 1.0");
            }
            this.confidence = confidence;
            return this;
        }

        /**
         * Build immutable InvariantInfo instance.
         *
         * @return New InvariantInfo (never null)
         */
        @NonNull
        public InvariantInfo build() {
            // The constructor copies these lists, so the same builder can be reused and extended
            // after build().
            return new InvariantInfo(instanceInvariants, classInvariants, confidence);
        }
    }
}
