package io.github.cydebex.javafv.solver;

import io.github.cydebex.javafv.verifier.Counterexample;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Immutable result from an SMT solver verification attempt.
 *
 * <p>SolverResult encapsulates the outcome of running an SMT solver
 * (Z3, CVC5, etc.) on a verification formula. It provides:
 * <ul>
 *   <li>Status (PROVED, FAILED, TIMEOUT, UNKNOWN, SYNTAX_ERROR)</li>
 *   <li>Solver metadata (name, version)</li>
 *   <li>Execution statistics (duration)</li>
 *   <li>Optional counterexample (string and structured)</li>
 *   <li>Optional unsat core for diagnostic purposes</li>
 * </ul>
 *
 * <p>Thread safety: Immutable and thread-safe.
 *
 * @see VerificationStatus
 * @see Counterexample
 * @see UnsatCore
 */
public final class SolverResult {

    /**
     * Every field is final and the maps are unmodifiable copies, so an instance never changes once
     * built; equals and hashCode rely on that.
     */
    private final @NonNull VerificationStatus status;
    private final @NonNull String solverName;
    private final @NonNull String solverVersion;
    private final long durationMillis;
    private final @NonNull Optional<String> counterexample;
    private final @NonNull Optional<Counterexample> structuredCounterexample;
    private final @NonNull Optional<UnsatCore> unsatCore;
    private final @NonNull Optional<String> formula;
    private final @NonNull Map<String, Object> diagnostics;
    private final @NonNull Map<String, Object> metadata;

    /**
     * Creates a new verification result.
     *
     * @param status the verification status
     * @param solverName the solver name
     * @param solverVersion the solver version
     * @param durationMillis execution duration
     * @param counterexample optional counterexample
     * @param structuredCounterexample optional structured counterexample
     * @param unsatCore optional unsat core
     * @param formula optional cached formula
     * @param diagnostics diagnostic information
     * @param metadata additional metadata
     */
    private SolverResult(
            final @NonNull VerificationStatus status,
            final @NonNull String solverName,
            final @NonNull String solverVersion,
            final long durationMillis,
            final @NonNull Optional<String> counterexample,
            final @NonNull Optional<Counterexample> structuredCounterexample,
            final @NonNull Optional<UnsatCore> unsatCore,
            final @NonNull Optional<String> formula,
            final @NonNull Map<String, Object> diagnostics,
            final @NonNull Map<String, Object> metadata) {

        this.status = Objects.requireNonNull(status, "status must not be null");
        this.solverName = Objects.requireNonNull(solverName, "solverName must not be null");
        this.solverVersion = Objects.requireNonNull(solverVersion, "solverVersion must not be null");
        // Duration is not range-checked, so a negative value is stored and serialized as given.
        this.durationMillis = durationMillis;
        this.counterexample = Objects.requireNonNull(counterexample, "counterexample must not be null");
        this.structuredCounterexample = Objects.requireNonNull(structuredCounterexample,
            "structuredCounterexample must not be null");
        this.unsatCore = Objects.requireNonNull(unsatCore, "unsatCore must not be null");
        this.formula = Objects.requireNonNull(formula, "formula must not be null");
        // Map.copyOf detaches the result from the caller's map, so later puts on a builder's map
        // do not leak in; it also rejects null keys and values with a NullPointerException.
        this.diagnostics = Map.copyOf(Objects.requireNonNull(diagnostics, "diagnostics must not be null"));
        this.metadata = Map.copyOf(Objects.requireNonNull(metadata, "metadata must not be null"));
    }

    /**
     * Creates a result for a proved property.
     *
     * @param solverName solver name
     * @param solverVersion solver version
     * @param durationMillis execution duration
     * @return proved result
     */
    public static @NonNull SolverResult proved(
            final @NonNull String solverName,
            final @NonNull String solverVersion,
            final long durationMillis) {
        return new SolverResult(
            VerificationStatus.PROVED,
            solverName,
            solverVersion,
            durationMillis,
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Map.of(),
            Map.of()
        );
    }

    /**
     * Creates a result for a failed property.
     *
     * @param solverName solver name
     * @param solverVersion solver version
     * @param counterexample counterexample description
     * @param durationMillis execution duration
     * @return failed result
     */
    public static @NonNull SolverResult failed(
            final @NonNull String solverName,
            final @NonNull String solverVersion,
            final @NonNull String counterexample,
            final long durationMillis) {
        // A failed result carries only the text form of the counterexample; the structured form
        // can be set only through the builder.
        return new SolverResult(
            VerificationStatus.FAILED,
            solverName,
            solverVersion,
            durationMillis,
            Optional.of(Objects.requireNonNull(counterexample)),
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Map.of(),
            Map.of()
        );
    }

    /**
     * Creates a result for a timeout.
     *
     * @param solverName solver name
     * @param solverVersion solver version
     * @param durationMillis execution duration
     * @return timeout result
     */
    public static @NonNull SolverResult timeout(
            final @NonNull String solverName,
            final @NonNull String solverVersion,
            final long durationMillis) {
        return new SolverResult(
            VerificationStatus.TIMEOUT,
            solverName,
            solverVersion,
            durationMillis,
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Map.of(),
            Map.of()
        );
    }

    /**
     * Creates a result for an unknown outcome.
     *
     * @param solverName solver name
     * @param solverVersion solver version
     * @param durationMillis execution duration
     * @return unknown result
     */
    public static @NonNull SolverResult unknown(
            final @NonNull String solverName,
            final @NonNull String solverVersion,
            final long durationMillis) {
        return new SolverResult(
            VerificationStatus.UNKNOWN,
            solverName,
            solverVersion,
            durationMillis,
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Map.of(),
            Map.of()
        );
    }

    /**
     * Creates a result for a syntax error.
     *
     * @param solverName solver name
     * @param solverVersion solver version
     * @param error error description
     * @param durationMillis execution duration
     * @return syntax error result
     */
    public static @NonNull SolverResult syntaxError(
            final @NonNull String solverName,
            final @NonNull String solverVersion,
            final @NonNull String error,
            final long durationMillis) {
        // The error text is stored in the counterexample slot, so callers reading counterexample()
        // must check the status to tell a model from a parse error.
        return new SolverResult(
            VerificationStatus.SYNTAX_ERROR,
            solverName,
            solverVersion,
            durationMillis,
            Optional.of(Objects.requireNonNull(error)),
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Map.of(),
            Map.of()
        );
    }

    /**
     * Returns the verification status.
     *
     * @return status
     */
    public @NonNull VerificationStatus status() {
        return status;
    }

    /**
     * Returns the solver name.
     *
     * @return solver name (never null)
     */
    public @NonNull String solverName() {
        return solverName;
    }

    /**
     * Returns the solver version.
     *
     * @return solver version (never null)
     */
    public @NonNull String solverVersion() {
        return solverVersion;
    }

    /**
     * Gets the verification duration in milliseconds.
     *
     * @return duration in milliseconds
     */
    public long durationMillis() {
        return durationMillis;
    }

    /**
     * Returns the counterexample as a string, if present.
     *
     * @return optional counterexample string
     */
    public @NonNull Optional<String> counterexample() {
        return counterexample;
    }

    /**
     * Returns the structured counterexample, if present.
     *
     * <p>Structured counterexamples contain detailed information about
     * variable values and contract violations, suitable for display
     * in error messages or debugging tools.
     *
     * @return optional structured counterexample
     */
    public @NonNull Optional<Counterexample> structuredCounterexample() {
        return structuredCounterexample;
    }

    /**
     * Returns the unsat core, if present.
     *
     * @return optional unsat core
     */
    public @NonNull Optional<UnsatCore> unsatCore() {
        return unsatCore;
    }

    /**
     * Returns the cached formula, if present.
     *
     * @return optional formula string
     */
    public @NonNull Optional<String> formula() {
        return formula;
    }

    /**
     * Returns diagnostic information collected during solving.
     *
     * @return diagnostics map
     */
    public @NonNull Map<String, Object> diagnostics() {
        return diagnostics;
    }

    /**
     * Returns additional metadata.
     *
     * @return metadata map
     */
    public @NonNull Map<String, Object> metadata() {
        return metadata;
    }

    /**
     * Convenience method to check if status is verified.
     *
     * @return true if verification succeeded
     */
    public boolean isVerified() {
        return status.isVerified();
    }

    /**
     * Serializes this result to JSON.
     *
     * <p>Metadata is not included in the output.
     *
     * @return JSON string representation
     */
    public @NonNull String toJson() {
        // Simple manual JSON serialization
        final var sb = new StringBuilder();
        // Field order here fixes the key order of the output; status and verified are always
        // written, optional parts only when present.
        sb.append("{");
        // The enum name needs no escaping because constant names hold only letters and
        // underscores.
        sb
            .append("\"status\":\"")
            .append(status)
            .append("\"");
        sb
            .append(",\"solverName\":\"")
            .append(escapeJson(solverName))
            .append("\"");
        sb
            .append(",\"solverVersion\":\"")
            .append(escapeJson(solverVersion))
            .append("\"");
        sb.append(",\"durationMillis\":").append(durationMillis);
        // The verified flag duplicates what status implies so consumers need not map status names
        // themselves.
        sb.append(",\"verified\":").append(isVerified());

        counterexample.ifPresent(cx ->
            sb.append(",\"counterexample\":\"").append(escapeJson(cx)).append("\""));

        // Variable values are written as JSON strings via String.valueOf, so numbers and booleans
        // lose their type; for example, 5 is written as "5".
        structuredCounterexample.ifPresent(cx -> {
            sb.append(",\"structuredCounterexample\":{");
            sb.append("\"variables\":{");
            var first = true;
            // Key order follows the counterexample's own map iteration order.
            for (final var entry : cx.getVariableValues().entrySet()) {
                if (!first) {
                    sb.append(",");
                }
                sb.append("\"").append(escapeJson(entry.getKey())).append("\":");
                sb.append("\"").append(escapeJson(String.valueOf(entry.getValue()))).append("\"");
                first = false;
            }
            sb.append("}");
            // The explanation is passed straight to escapeJson, so a null explanation throws a
            // NullPointerException here.
            sb.append(",\"explanation\":\"").append(escapeJson(cx.getExplanation())).append("\"");
            sb.append("}");
        });

        unsatCore.ifPresent(uc -> {
            sb.append(",\"unsatCore\":{");
            sb.append("\"solverName\":\"").append(escapeJson(uc.solverName())).append("\"");
            sb.append(",\"assertionNames\":[");
            var first = true;
            for (final var name : uc.assertionNames()) {
                if (!first) {
                    sb.append(",");
                }
                sb.append("\"").append(escapeJson(name)).append("\"");
                first = false;
            }
            sb.append("]");
            sb.append("}");
        });

        formula.ifPresent(f ->
            sb.append(",\"formula\":\"").append(escapeJson(f)).append("\""));

        // The diagnostics object is omitted entirely when empty rather than written as {}.
        if (!diagnostics.isEmpty()) {
            sb.append(",\"diagnostics\":{");
            var first = true;
            // Diagnostics come from Map.copyOf, whose iteration order is unspecified, so key order
            // in the output can differ between runs.
            for (final var entry : diagnostics.entrySet()) {
                if (!first) {
                    sb.append(",");
                }
                sb.append("\"").append(escapeJson(entry.getKey())).append("\":");
                sb.append("\"").append(escapeJson(String.valueOf(entry.getValue()))).append("\"");
                first = false;
            }
            sb.append("}");
        }

        sb.append("}");
        return sb.toString();
    }

    /**
     * Only backslash, quote, newline, carriage return and tab are escaped; backslash goes first so
     * the backslashes added by later steps are not doubled. Other control characters pass through
     * unchanged.
     */
    private static String escapeJson(final String str) {
        return str
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t");
    }

    /**
     * Creates a new builder for constructing SolverResult instances.
     *
     * @return a new builder
     */
    public static @NonNull Builder builder() {
        return new Builder();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SolverResult other)) {
            return false;
        }
        // Durations take part in equality, so two otherwise identical results with different
        // timings are not equal.
        return status == other.status &&
               solverName.equals(other.solverName) &&
               solverVersion.equals(other.solverVersion) &&
               durationMillis == other.durationMillis &&
               counterexample.equals(other.counterexample) &&
               structuredCounterexample.equals(other.structuredCounterexample) &&
               unsatCore.equals(other.unsatCore) &&
               formula.equals(other.formula) &&
               diagnostics.equals(other.diagnostics) &&
               metadata.equals(other.metadata);
    }

    @Override
    public int hashCode() {
        return Objects.hash(
            status,
            solverName,
            solverVersion,
            durationMillis,
            counterexample,
            structuredCounterexample,
            unsatCore,
            formula,
            diagnostics,
            metadata
        );
    }

    /**
     * The formula, diagnostics and metadata are left out to keep the text short; the
     * counterexample is printed unescaped.
     */
    @Override
    public String toString() {
        final var sb = new StringBuilder();
        sb.append("SolverResult{status=").append(status);
        sb.append(", solver=").append(solverName).append(" ").append(solverVersion);
        sb.append(", durationMillis=").append(durationMillis);

        counterexample.ifPresent(cx ->
            sb.append(", counterexample='").append(cx).append('\''));

        structuredCounterexample.ifPresent(cx ->
            sb.append(", structuredCounterexample=").append(cx));

        unsatCore.ifPresent(uc ->
            sb.append(", unsatCore=").append(uc));

        sb.append('}');
        return sb.toString();
    }

    /**
     * Builder for constructing SolverResult instances.
     */
    public static final class Builder {
        private VerificationStatus status;
        private String solverName;
        private String solverVersion;
        /**
         * Defaults to 0 when durationMillis is never called.
         */
        private long durationMillis;
        private String counterexample;
        private Counterexample structuredCounterexample;
        private UnsatCore unsatCore;
        private String formula;
        /**
         * Insertion-ordered maps keep a repeated key's first position while its later value wins;
         * build copies them, so the builder can be reused without affecting results already built.
         */
        private final Map<String, Object> diagnostics = new LinkedHashMap<>();
        private final Map<String, Object> metadata = new LinkedHashMap<>();

        private Builder() {
            // Private constructor - use SolverResult.builder()
        }

        /**
         * Sets the verification status.
         *
         * @param status the status
         * @return this builder
         */
        public @NonNull Builder status(final @NonNull VerificationStatus status) {
            this.status = Objects.requireNonNull(status);
            return this;
        }

        /**
         * Sets the solver name.
         *
         * @param solverName the solver name
         * @return this builder
         */
        public @NonNull Builder solverName(final @NonNull String solverName) {
            this.solverName = Objects.requireNonNull(solverName);
            return this;
        }

        /**
         * Sets the solver version.
         *
         * @param solverVersion the solver version
         * @return this builder
         */
        public @NonNull Builder solverVersion(final @NonNull String solverVersion) {
            this.solverVersion = Objects.requireNonNull(solverVersion);
            return this;
        }

        /**
         * Sets the execution duration.
         *
         * @param durationMillis duration in milliseconds
         * @return this builder
         */
        public @NonNull Builder durationMillis(final long durationMillis) {
            this.durationMillis = durationMillis;
            return this;
        }

        /**
         * Sets the counterexample string.
         *
         * @param counterexample the counterexample
         * @return this builder
         */
        public @NonNull Builder counterexample(final @NonNull String counterexample) {
            this.counterexample = Objects.requireNonNull(counterexample);
            return this;
        }

        /**
         * Sets the structured counterexample.
         *
         * @param structuredCounterexample the structured counterexample
         * @return this builder
         */
        public @NonNull Builder structuredCounterexample(
                final @NonNull Counterexample structuredCounterexample) {
            this.structuredCounterexample = Objects.requireNonNull(structuredCounterexample);
            return this;
        }

        /**
         * Sets the unsat core.
         *
         * @param unsatCore the unsat core
         * @return this builder
         */
        public @NonNull Builder unsatCore(final @NonNull UnsatCore unsatCore) {
            this.unsatCore = Objects.requireNonNull(unsatCore);
            return this;
        }

        /**
         * Sets the formula.
         *
         * @param formula the SMT formula
         * @return this builder
         */
        public @NonNull Builder formula(final @NonNull String formula) {
            this.formula = Objects.requireNonNull(formula);
            return this;
        }

        /**
         * Adds a diagnostic entry.
         *
         * @param key the diagnostic key
         * @param value the diagnostic value
         * @return this builder
         */
        public @NonNull Builder diagnostic(
                final @NonNull String key,
                final @NonNull Object value) {
            diagnostics.put(Objects.requireNonNull(key), Objects.requireNonNull(value));
            return this;
        }

        /**
         * Adds a metadata entry.
         *
         * @param key the metadata key
         * @param value the metadata value
         * @return this builder
         */
        public @NonNull Builder metadata(
                final @NonNull String key,
                final @NonNull Object value) {
            metadata.put(Objects.requireNonNull(key), Objects.requireNonNull(value));
            return this;
        }

        /**
         * Builds the SolverResult instance.
         *
         * @return the constructed result
         * @throws NullPointerException if status, solver name or solver version is not set
         */
        public @NonNull SolverResult build() {
            // Unset optional parts become empty; unset status, solverName or solverVersion fail in
            // the constructor's null checks.
            return new SolverResult(
                status,
                solverName,
                solverVersion,
                durationMillis,
                Optional.ofNullable(counterexample),
                Optional.ofNullable(structuredCounterexample),
                Optional.ofNullable(unsatCore),
                Optional.ofNullable(formula),
                diagnostics,
                metadata
            );
        }
    }
}
