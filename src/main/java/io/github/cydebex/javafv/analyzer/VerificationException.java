package io.github.cydebex.javafv.analyzer;

import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Exception thrown when formal verification fails for Java source code.
 * <p>
 * It provides structured information about verification failures:
 * <ul>
 *   <li>A human-readable message</li>
 *   <li>A machine-parseable format</li>
 *   <li>An optional suggestion and location</li>
 * </ul>
 *
 * <h2>Exception Categories:</h2>
 * The exception captures different failure types:
 * <ul>
 *   <li>{@link VerificationFailureKind#LOOP_INVARIANT_INFERENCE_FAILED} - Automatic invariant inference failed</li>
 *   <li>{@link VerificationFailureKind#LOOP_INVARIANT_ESTABLISHMENT_FAILED} - Invariant doesn't hold initially</li>
 *   <li>{@link VerificationFailureKind#LOOP_INVARIANT_PRESERVATION_FAILED} - Invariant not preserved by loop body</li>
 *   <li>{@link VerificationFailureKind#PRECONDITION_NOT_SATISFIED} - Method precondition violated</li>
 *   <li>{@link VerificationFailureKind#POSTCONDITION_VERIFICATION_FAILED} - Method postcondition doesn't hold</li>
 *   <li>{@link VerificationFailureKind#CLASS_INVARIANT_VIOLATED} - Class invariant not maintained</li>
 *   <li>{@link VerificationFailureKind#ARRAY_BOUNDS_VIOLATION} - Array index out of bounds</li>
 *   <li>{@link VerificationFailureKind#NULL_POINTER_DEREFERENCE} - Null pointer dereference</li>
 *   <li>{@link VerificationFailureKind#INTEGER_OVERFLOW} - Arithmetic overflow</li>
 *   <li>{@link VerificationFailureKind#DIVISION_BY_ZERO} - Division by zero</li>
 *   <li>{@link VerificationFailureKind#GENERIC_VERIFICATION_FAILURE} - Other failures</li>
 * </ul>
 *
 * <h2>Output Format:</h2>
 * <pre>
 * // Message
 * &lt;reason&gt; at &lt;location&gt;. &lt;suggestion&gt;
 *
 * // Machine-readable
 * &lt;kind&gt;:&lt;location&gt;:&lt;reason&gt;:&lt;suggestion&gt;
 * </pre>
 */
public class VerificationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String failureReason;
    private final String suggestion;
    private final String location;
    private final VerificationFailureKind kind;

    /**
     * @param failureReason Human-readable failure reason
     * @param suggestion    Optional suggestion for fixing the issue (may be null)
     * @param location      Optional location string (file:line) (may be null)
     * @param kind          The kind of verification failure
     */
    public VerificationException(@NonNull final String failureReason,
                                 @Nullable final String suggestion,
                                 @Nullable final String location,
                                 @NonNull final VerificationFailureKind kind) {
        // The message is built before the null checks run, so a null failureReason yields the text
        // "null" in formatMessage and only then throws.
        super(formatMessage(failureReason, suggestion, location));
        this.failureReason = Objects.requireNonNull(failureReason, "failureReason must not be null");
        // Null suggestion and location are kept as null; the getters wrap them in Optional and
        // never return null.
        this.suggestion = suggestion;
        this.location = location;
        this.kind = Objects.requireNonNull(kind, "kind must not be null");
    }

    /**
     * Constructor without suggestion or location (minimal failure info).
     *
     * @param failureReason Human-readable failure reason
     * @param kind          The kind of verification failure
     */
    public VerificationException(@NonNull final String failureReason,
                                 @NonNull final VerificationFailureKind kind) {
        // Delegating keeps message formatting and null checks in one place; the message is then
        // the reason alone.
        this(failureReason, null, null, kind);
    }

    /**
     * Create a VerificationException from an InferenceFailure.
     *
     * @param failure The inference failure containing detailed failure information
     * @return A new VerificationException with the failure details
     */
    public static VerificationException fromInferenceFailure(
            final InvariantInferenceEngine.InferenceFailure failure) {
        // Every exception built here has kind LOOP_INVARIANT_INFERENCE_FAILED regardless of what
        // the failure describes.
        return new VerificationException(
                failure.getReason(),
                failure.getSuggestion(),
                failure.getLoopLocation(),
                VerificationFailureKind.LOOP_INVARIANT_INFERENCE_FAILED);
    }

    /**
     * @return The failure reason
     */
    public @NonNull String getFailureReason() {
        return failureReason;
    }

    /**
     * @return The suggestion for fixing the issue (may be empty)
     */
    public @NonNull Optional<String> getSuggestion() {
        return Optional.ofNullable(suggestion);
    }

    /**
     * @return The location string (file:line) (may be empty)
     */
    public @NonNull Optional<String> getLocation() {
        return Optional.ofNullable(location);
    }

    /**
     * @return The failure kind
     */
    public @NonNull VerificationFailureKind getKind() {
        return kind;
    }

    /**
     * Format exception as machine-parseable string.
     * <p>
     * Format: {@code <kind>:<location>:<reason>:<suggestion>}
     *
     * @return Machine-parseable failure string
     */
    public @NonNull String toMachineFormat() {
        // Colons in location, reason and suggestion become underscores so a parser can split on ':'
        // into four fields, e.g. a "file:line" location is written as "A.java_12".
        return String.format("%s:%s:%s:%s",
                kind.name(),
                location != null ? location.replace(':', '_') : "unknown",
                failureReason.replace(':', '_'),  // Escape colons
                suggestion != null ? suggestion.replace(':', '_') : "");
    }

    /**
     * Format the exception message for display.
     *
     * @param reason     Failure reason
     * @param suggestion Suggestion (may be null)
     * @param location   Location (may be null)
     * @return Formatted message
     */
    private static @NonNull String formatMessage(@NonNull final String reason,
                                                 @Nullable final String suggestion,
                                                 @Nullable final String location) {
        final StringBuilder sb = new StringBuilder();
        sb.append(reason);

        // Empty strings are skipped like null, e.g. reason "x", location "", suggestion "y" gives
        // "x. y".
        if (location != null && !location.isEmpty()) {
            sb.append(" at ").append(location);
        }

        if (suggestion != null && !suggestion.isEmpty()) {
            sb.append(". ").append(suggestion);
        }

        return sb.toString();
    }

    /**
     * Verification failure kind enumeration.
     * <p>
     * Categorizes different types of verification failures for machine parsing
     * and appropriate error handling.
     */
    public enum VerificationFailureKind {
        /**
         * Loop invariant inference failed (automatic strategies exhausted).
         */
        LOOP_INVARIANT_INFERENCE_FAILED,

        /**
         * Loop invariant doesn't hold initially (before loop executes).
         */
        LOOP_INVARIANT_ESTABLISHMENT_FAILED,

        /**
         * Loop invariant not preserved by loop body.
         */
        LOOP_INVARIANT_PRESERVATION_FAILED,

        /**
         * Method precondition not satisfied (caller violated precondition).
         */
        PRECONDITION_NOT_SATISFIED,

        /**
         * Method postcondition doesn't hold (implementation bug).
         */
        POSTCONDITION_VERIFICATION_FAILED,

        /**
         * Class invariant violated (object state inconsistent).
         */
        CLASS_INVARIANT_VIOLATED,

        /**
         * Array bounds violation (index out of bounds).
         */
        ARRAY_BOUNDS_VIOLATION,

        /**
         * Null pointer dereference.
         */
        NULL_POINTER_DEREFERENCE,

        /**
         * Integer overflow.
         */
        INTEGER_OVERFLOW,

        /**
         * Division by zero.
         */
        DIVISION_BY_ZERO,

        /**
         * Generic verification failure (other reasons).
         */
        GENERIC_VERIFICATION_FAILURE
    }
}
