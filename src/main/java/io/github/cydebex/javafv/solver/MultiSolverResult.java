package io.github.cydebex.javafv.solver;

import io.github.cydebex.javafv.verifier.Counterexample;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Outcome of a multi-solver verification run after majority voting.
 *
 * <p>Aggregates the results from all participating SMT solvers together with
 * the consensus verification status. Provides confidence metrics, disagreement
 * detection, and access to individual solver results for detailed analysis.</p>
 *
 * <h2>Thread Safety</h2>
 * <p>Instances are immutable after construction.
 * The {@link #individualResults()} list is defensively copied.</p>
 */
public final class MultiSolverResult {

    /**
     * status() and votedStatus() both return this field, so the two accessors can never disagree.
     */
    private final @NonNull VerificationStatus votedStatus;
    private final @NonNull ConfidenceLevel confidence;
    private final ConfidenceLevel.@NonNull Fraction fraction;
    private final boolean hasDisagreement;
    private final @NonNull List<SolverResult> individualResults;
    /**
     * Never null: an absent notice is held as Optional.empty(), which the constructor enforces.
     */
    private final Optional<DegradationNotice> degradationNotice;

    private MultiSolverResult(
            @NonNull VerificationStatus votedStatus,
            @NonNull ConfidenceLevel confidence,
            ConfidenceLevel.@NonNull Fraction fraction,
            boolean hasDisagreement,
            @NonNull List<SolverResult> individualResults,
            Optional<DegradationNotice> degradationNotice) {
        this.votedStatus = Objects.requireNonNull(votedStatus, "votedStatus must not be null");
        this.confidence = Objects.requireNonNull(confidence, "confidence must not be null");
        this.fraction = Objects.requireNonNull(fraction, "fraction must not be null");
        this.hasDisagreement = hasDisagreement;
        // List.copyOf rejects null elements and takes a snapshot, so later changes to the caller's
        // list do not show through and the accessor's list cannot be modified.
        this.individualResults = List.copyOf(
            Objects.requireNonNull(individualResults, "individualResults must not be null"));
        // The builder turns an unset notice into Optional.empty(), so this check only fails if the
        // constructor is called with a null Optional directly.
        this.degradationNotice = Objects.requireNonNull(degradationNotice, "degradationNotice must not be null");
    }

    /**
     * Returns the consensus status from voting.
     *
     * <p>This is the overall verification result after majority voting.</p>
     *
     * @return the voted status; never null
     */
    public @NonNull VerificationStatus status() {
        return votedStatus;
    }

    /**
     * Checks if the verification was successful.
     *
     * <p>Returns {@code status().isVerified()}.</p>
     *
     * @return {@code true} if the voted status is verified
     */
    public boolean isVerified() {
        return votedStatus.isVerified();
    }

    /**
     * Returns the maximum duration across all solvers.
     *
     * <p>Since solvers run in parallel, this represents the overall
     * wall-clock time for the verification.</p>
     *
     * @return maximum duration in milliseconds
     */
    public long durationMillis() {
        // Solvers run concurrently, so the slowest one bounds the run. With durations 120, 450 and
        // 300 ms this returns 450. An empty result list gives 0 rather than throwing.
        return individualResults.stream()
            .mapToLong(SolverResult::durationMillis)
            .max()
            .orElse(0L);
    }

    /**
     * Returns the consensus verification status.
     *
     * <p>This is the overall verification result after majority voting.</p>
     *
     * @return the voted status; never null
     */
    public @NonNull VerificationStatus votedStatus() {
        return votedStatus;
    }

    /**
     * Returns the confidence level of the voting result.
     *
     * @return the confidence level; never null
     */
    public @NonNull ConfidenceLevel confidence() {
        return confidence;
    }

    /**
     * Returns the fraction representation of confidence.
     *
     * @return the fraction (agreeing/total); never null
     */
    public ConfidenceLevel.@NonNull Fraction fraction() {
        return fraction;
    }

    /**
     * Returns whether any dissenting solvers disagreed with the majority.
     *
     * @return true if there was disagreement among participating solvers
     */
    public boolean hasDisagreement() {
        return hasDisagreement;
    }

    /**
     * Returns the full results from all participating solvers.
     *
     * <p>Always includes all solvers that participated in the voting,
     * regardless of whether they agreed with the consensus.</p>
     *
     * @return immutable list of solver results; never null
     */
    public @NonNull List<SolverResult> individualResults() {
        return individualResults;
    }

    /**
     * Returns information about solver degradation, if any.
     *
     * @return an Optional containing the degradation notice if degradation occurred, empty otherwise
     */
    public @NonNull Optional<DegradationNotice> degradationNotice() {
        return degradationNotice;
    }

    /**
     * Returns counterexamples from all solvers that provided one.
     *
     * @return list of counterexample strings; empty if none
     */
    public @NonNull List<String> allCounterexamples() {
        // Only solvers that produced a counterexample contribute. The list keeps individualResults
        // order, so index i here need not match index i there.
        return individualResults.stream()
            .map(SolverResult::counterexample)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .toList();
    }

    /**
     * Returns unsat cores from all solvers that provided one.
     *
     * @return list of unsat cores; empty if none
     */
    public @NonNull List<UnsatCore> allUnsatCores() {
        // As with counterexamples, entries are filtered, so positions do not line up with
        // individualResults.
        return individualResults.stream()
            .map(SolverResult::unsatCore)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .toList();
    }

    /**
     * Returns structured counterexamples from all solvers that provided one.
     *
     * @return list of counterexamples; empty if none
     */
    public @NonNull List<Counterexample> allStructuredCounterexamples() {
        // Filtered like the other collectors. toList() returns an unmodifiable list.
        return individualResults.stream()
            .map(SolverResult::structuredCounterexample)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .toList();
    }

    @Override
    public String toString() {
        var sb = new StringBuilder();
        sb.append("MultiSolverResult{status=").append(votedStatus);
        sb.append(", confidence=").append(confidence);
        sb.append(", fraction=").append(fraction);
        sb.append(", disagreement=").append(hasDisagreement);
        sb.append(", solvers=").append(individualResults.size());
        // The notice is printed only when present, so a result in full mode has no degraded field.
        degradationNotice.ifPresent(dn -> sb.append(", degraded=").append(dn.isDegraded()));
        sb.append('}');
        return sb.toString();
    }

    /**
     * Creates a new builder for constructing a MultiSolverResult.
     *
     * @return a new builder instance
     */
    public static @NonNull Builder builder() {
        return new Builder();
    }

    /**
     * Builder for constructing MultiSolverResult instances.
     */
    public static final class Builder {
        /**
         * Builder fields start null. A required field left unset fails in the constructor's
         * requireNonNull when build() runs, not earlier.
         */
        private VerificationStatus votedStatus;
        private ConfidenceLevel confidence;
        private ConfidenceLevel.Fraction fraction;
        /**
         * Defaults to false if never set, so build() cannot detect a forgotten hasDisagreement
         * call.
         */
        private boolean hasDisagreement;
        private List<SolverResult> individualResults;
        /**
         * The only optional field. A null here becomes Optional.empty() in build().
         */
        private DegradationNotice degradationNotice;

        private Builder() {}

        /**
         * Sets the voted status (required).
         *
         * @param votedStatus the consensus status after voting
         * @return this builder
         */
        public @NonNull Builder votedStatus(@NonNull VerificationStatus votedStatus) {
            this.votedStatus = Objects.requireNonNull(votedStatus);
            return this;
        }

        /**
         * Sets the confidence level (required).
         *
         * @param confidence the confidence level
         * @return this builder
         */
        public @NonNull Builder confidence(@NonNull ConfidenceLevel confidence) {
            this.confidence = Objects.requireNonNull(confidence);
            return this;
        }

        /**
         * Sets the confidence fraction (required).
         *
         * @param fraction the fraction representation
         * @return this builder
         */
        public @NonNull Builder fraction(ConfidenceLevel.@NonNull Fraction fraction) {
            this.fraction = Objects.requireNonNull(fraction);
            return this;
        }

        /**
         * Sets whether there was disagreement (required).
         *
         * @param hasDisagreement true if dissenting results exist
         * @return this builder
         */
        public @NonNull Builder hasDisagreement(boolean hasDisagreement) {
            this.hasDisagreement = hasDisagreement;
            return this;
        }

        /**
         * Sets the individual solver results (required).
         *
         * @param individualResults the results from all solvers
         * @return this builder
         */
        public @NonNull Builder individualResults(@NonNull List<SolverResult> individualResults) {
            this.individualResults = Objects.requireNonNull(individualResults);
            return this;
        }

        /**
         * Sets the degradation notice (optional).
         *
         * @param degradationNotice the degradation information
         * @return this builder
         */
        public @NonNull Builder degradationNotice(@NonNull DegradationNotice degradationNotice) {
            this.degradationNotice = Objects.requireNonNull(degradationNotice);
            return this;
        }

        /**
         * Builds the MultiSolverResult instance.
         *
         * @return the constructed MultiSolverResult; never null
         * @throws NullPointerException if any required field is null
         */
        public @NonNull MultiSolverResult build() {
            // The builder can be reused after build(). The result copies the results list, so
            // later builder changes do not affect results already built.
            return new MultiSolverResult(
                votedStatus,
                confidence,
                fraction,
                hasDisagreement,
                individualResults,
                Optional.ofNullable(degradationNotice));
        }
    }
}
