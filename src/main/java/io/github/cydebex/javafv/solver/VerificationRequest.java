package io.github.cydebex.javafv.solver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Immutable request for SMT solver verification.
 *
 * <p>VerificationRequest encapsulates all information needed to request
 * verification from an SMT solver backend. It includes:
 * <ul>
 *   <li>SMT-LIB2 formula to verify</li>
 *   <li>Optional timeout</li>
 *   <li>Solver-specific options</li>
 *   <li>Optional metadata for diagnostics</li>
 * </ul>
 *
 * <p>Known limitations:
 * <ul>
 *   <li>No built-in SMT-LIB2 validation</li>
 *   <li>Options are not type-safe (String-based)</li>
 * </ul>
 *
 * <p>Thread safety: Immutable and thread-safe.
 *
 * @param formula the SMT-LIB2 formula to verify (never null)
 * @param timeoutMillis timeout in milliseconds (0 = no timeout)
 * @param options solver-specific options (never null, may be empty)
 * @param metadata additional metadata for diagnostics (never null, may be empty)
 */
public record VerificationRequest(
        @NonNull String formula,
        long timeoutMillis,
        @NonNull Map<String, String> options,
        @NonNull Map<String, Object> metadata) {

    /**
     * Compact constructor with validation.
     */
    public VerificationRequest {
        Objects.requireNonNull(formula, "formula must not be null");
        Objects.requireNonNull(options, "options must not be null");
        Objects.requireNonNull(metadata, "metadata must not be null");

        // Zero is allowed and means no timeout, so only negative values are rejected.
        if (timeoutMillis < 0) {
            throw new IllegalArgumentException(
                "timeoutMillis must be >= 0, got: " + timeoutMillis);
        }

        // Defensive copying (immutability)
        options = Map.copyOf(options);
        metadata = Map.copyOf(metadata);
    }

    /**
     * Creates a simple verification request without timeout or options.
     *
     * @param formula the SMT-LIB2 formula
     * @return request with default settings
     */
    public static @NonNull VerificationRequest of(final @NonNull String formula) {
        // A timeout of 0 means the request runs without a time limit.
        return new VerificationRequest(formula, 0, Map.of(), Map.of());
    }

    /**
     * Creates a verification request with timeout.
     *
     * @param formula the SMT-LIB2 formula
     * @param timeoutMillis timeout in milliseconds
     * @return request with specified timeout
     */
    public static @NonNull VerificationRequest of(
            final @NonNull String formula,
            final long timeoutMillis) {
        return new VerificationRequest(formula, timeoutMillis, Map.of(), Map.of());
    }

    /**
     * Creates a new builder for constructing VerificationRequest instances.
     *
     * @return a new builder
     */
    public static @NonNull Builder builder() {
        return new Builder();
    }

    /**
     * Builder for constructing VerificationRequest instances.
     */
    public static final class Builder {
        private String formula;
        /**
         * Defaults to 0, which means no timeout, when timeout is never called.
         */
        private long timeoutMillis;
        private final Map<String, String> options = new LinkedHashMap<>();
        private final Map<String, Object> metadata = new LinkedHashMap<>();

        private Builder() {
            // Private constructor - use VerificationRequest.builder()
        }

        /**
         * Sets the SMT-LIB2 formula to verify.
         *
         * @param formula the formula
         * @return this builder
         */
        public @NonNull Builder formula(final @NonNull String formula) {
            this.formula = Objects.requireNonNull(formula, "formula must not be null");
            return this;
        }

        /**
         * Sets the timeout in milliseconds.
         *
         * @param timeoutMillis timeout (0 = no timeout)
         * @return this builder
         */
        public @NonNull Builder timeout(final long timeoutMillis) {
            // The same check as the record constructor, repeated here so a bad value fails at the
            // call that set it rather than at build.
            if (timeoutMillis < 0) {
                throw new IllegalArgumentException(
                    "timeoutMillis must be >= 0, got: " + timeoutMillis);
            }
            this.timeoutMillis = timeoutMillis;
            return this;
        }

        /**
         * Adds a solver-specific option.
         *
         * @param key the option key
         * @param value the option value
         * @return this builder
         */
        public @NonNull Builder option(
                final @NonNull String key,
                final @NonNull String value) {
            options.put(Objects.requireNonNull(key, "key must not be null"),
                       Objects.requireNonNull(value, "value must not be null"));
            return this;
        }

        /**
         * Adds metadata for diagnostics.
         *
         * @param key the metadata key
         * @param value the metadata value
         * @return this builder
         */
        public @NonNull Builder metadata(
                final @NonNull String key,
                final @NonNull Object value) {
            metadata.put(Objects.requireNonNull(key, "key must not be null"),
                        Objects.requireNonNull(value, "value must not be null"));
            return this;
        }

        /**
         * Builds the VerificationRequest instance.
         *
         * @return the constructed request
         * @throws NullPointerException if formula is not set
         */
        public @NonNull VerificationRequest build() {
            // An unset formula reaches the record constructor as null and throws there; the
            // builder's maps are copied, so further option or metadata calls do not change
            // requests already built.
            return new VerificationRequest(formula, timeoutMillis, options, metadata);
        }
    }
}
