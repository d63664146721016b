package io.github.cydebex.javafv.analyzer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Immutable value object representing preconditions extracted from method code.
 *
 * <p>This class contains ACSL {@code \requires} clauses detected by
 * {@link PreconditionAnalyzer} and provides methods to generate ACSL annotations.</p>
 *
 * <p><b>Thread Safety:</b> This class is immutable and thread-safe.</p>
 *
 * <p><b>Usage Example:</b></p>
 * <pre>{@code
 * PreconditionInfo info = PreconditionInfo.builder()
 *     .addRequiresClause("b != 0")
 *     .addParameter("b")
 *     .withConfidence(0.95)
 *     .build();
 *
 * List<String> acsl = info.toACSL();
 * // Returns: ["//@ requires b != 0;"]
 * }</pre>
 *
 * @see PreconditionAnalyzer
 */
public final class PreconditionInfo {

    /**
     * List of ACSL {@code \requires} clauses (without annotations).
     * Example: "b != 0", "x >= 0", "x < 100"
     */
    private final List<String> requiresClauses;

    /**
     * List of parameter names.
     */
    private final List<String> parameters;

    /**
     * Confidence score for detected preconditions (0.0-1.0).
     */
    private final double confidence;

    /**
     * Private constructor. Use {@link Builder} to create instances.
     *
     * @param requiresClauses list of ACSL requires clauses
     * @param parameters list of parameter names
     * @param confidence confidence score
     */
    private PreconditionInfo(@NonNull List<String> requiresClauses,
                            @NonNull List<String> parameters,
                            double confidence) {
        // The lists are copied before being wrapped, so later changes to the builder's lists do
        // not show through the built instance.
        this.requiresClauses = Collections.unmodifiableList(new ArrayList<>(requiresClauses));
        this.parameters = Collections.unmodifiableList(new ArrayList<>(parameters));
        this.confidence = confidence;
    }

    /**
     * Check if this method has any preconditions.
     *
     * @return true if there are requires clauses
     */
    public boolean hasRequirements() {
        return !requiresClauses.isEmpty();
    }

    /**
     * Get list of ACSL \requires clauses.
     *
     * <p>Returns clauses without ACSL annotations.</p>
     *
     * @return unmodifiable list of requires clauses
     */
    public @NonNull List<String> getRequiresClauses() {
        return requiresClauses;
    }

    /**
     * Get list of parameter names.
     *
     * @return unmodifiable list of parameter names
     */
    public @NonNull List<String> getParameters() {
        return parameters;
    }

    /**
     * Get confidence score for this precondition detection.
     *
     * @return confidence value (0.0-1.0)
     */
    public double getConfidence() {
        return confidence;
    }

    /**
     * Generate ACSL precondition annotations.
     *
     * <p>Returns fully-formatted ACSL {@code //@ requires ...} statements
     * ready to be placed before the method.</p>
     *
     * @return list of ACSL requires annotations
     */
    public @NonNull List<String> toACSL() {
        List<String> acsl = new ArrayList<>();
        for (String clause : requiresClauses) {
            // Each clause becomes a one-line annotation; for example "b != 0" becomes "//@
            // requires b != 0;". Clauses are not deduplicated.
            acsl.add(String.format("//@ requires %s;", clause));
        }
        return acsl;
    }

    /**
     * Create a new builder for constructing PreconditionInfo instances.
     *
     * @return new Builder instance
     */
    public static @NonNull Builder builder() {
        return new Builder();
    }

    /**
     * Create an empty PreconditionInfo instance.
     *
     * <p>Returns a new instance with no clauses, no parameters and confidence 1.0.</p>
     *
     * @return empty PreconditionInfo
     */
    public static @NonNull PreconditionInfo empty() {
        // Confidence 1.0 matches what the analyzer reports when no clauses are found.
        return new PreconditionInfo(
            Collections.emptyList(),
            Collections.emptyList(),
            1.0
        );
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PreconditionInfo that = (PreconditionInfo) o;
        // Double.compare is used so that instances with the same NaN confidence are still equal,
        // keeping equals consistent with hashCode.
        return Double.compare(that.confidence, confidence) == 0 &&
               requiresClauses.equals(that.requiresClauses) &&
               parameters.equals(that.parameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(requiresClauses, parameters, confidence);
    }

    @Override
    public String toString() {
        // Only the clause count and confidence are printed; the clause texts and parameters are
        // left out.
        return String.format("PreconditionInfo{clauses=%d, confidence=%.2f}",
            requiresClauses.size(), confidence);
    }

    /**
     * Builder for constructing PreconditionInfo instances.
     */
    public static final class Builder {

        private List<String> requiresClauses = new ArrayList<>();
        private List<String> parameters = new ArrayList<>();
        private double confidence = 1.0;

        /**
         * Private constructor. Use {@link PreconditionInfo#builder()}.
         */
        private Builder() {
        }

        /**
         * Add an ACSL \requires clause (without annotation).
         *
         * @param clause the ACSL clause (e.g., "b != 0")
         * @return this builder
         */
        public @NonNull Builder addRequiresClause(@NonNull String clause) {
            Objects.requireNonNull(clause, "clause must not be null");
            this.requiresClauses.add(clause);
            return this;
        }

        /**
         * Set requires clauses, replacing any previously added.
         *
         * @param clauses list of ACSL clauses
         * @return this builder
         */
        public @NonNull Builder withRequiresClauses(@NonNull List<String> clauses) {
            Objects.requireNonNull(clauses, "clauses must not be null");
            // Replacing a list copies it, so the caller can change its own list afterwards without
            // affecting this builder.
            this.requiresClauses = new ArrayList<>(clauses);
            return this;
        }

        /**
         * Add a parameter name.
         *
         * @param parameter parameter name
         * @return this builder
         */
        public @NonNull Builder addParameter(@NonNull String parameter) {
            Objects.requireNonNull(parameter, "parameter must not be null");
            this.parameters.add(parameter);
            return this;
        }

        /**
         * Set parameter list.
         *
         * @param params list of parameter names
         * @return this builder
         */
        public @NonNull Builder withParameters(@NonNull List<String> params) {
            Objects.requireNonNull(params, "params must not be null");
            this.parameters = new ArrayList<>(params);
            return this;
        }

        /**
         * Set confidence score.
         *
         * @param confidence confidence value (0.0-1.0)
         * @return this builder
         * @throws IllegalArgumentException if confidence not in range [0.0, 1.0]
         */
        public @NonNull Builder withConfidence(double confidence) {
            // The range is inclusive at both ends; NaN passes this check because both comparisons
            // with NaN are false.
            if (confidence < 0.0 || confidence > 1.0) {
                throw new IllegalArgumentException("Confidence must be between 0.0 and 1.0");
            }
            this.confidence = confidence;
            return this;
        }

        /**
         * Build the PreconditionInfo instance.
         *
         * @return immutable PreconditionInfo instance
         */
        public @NonNull PreconditionInfo build() {
            // The builder can be used again after build; each built instance holds its own copies
            // of the lists.
            return new PreconditionInfo(requiresClauses, parameters, confidence);
        }
    }
}
