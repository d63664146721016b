package io.github.cydebex.javafv.analyzer.concurrency;

import io.github.cydebex.javafv.verification.SourceLocation;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Represents a non-atomic check-then-act pattern violation.
 * <p>
 * Detected when methods are used sequentially on the same collection receiver
 * without external synchronization, creating a TOCTOU (time-of-check-time-of-use) vulnerability.
 * </p>
 *
 * <p>Common patterns:</p>
 * <ul>
 *   <li>{@code containsKey()} followed by {@code put()} on a Map</li>
 *   <li>{@code contains()} followed by {@code add()} on a Collection</li>
 *   <li>{@code iterator()} loops on synchronized collections without external lock</li>
 * </ul>
 *
 * @see CheckThenActDetector
 *
 * <p>Design pattern: Value Object
 * Immutable and thread-safe
 */
public record CheckThenActViolation(
    /**
     * Receiver expression of the collection.
     */
    @NonNull String receiverType,

    /**
     * Name of the check method (e.g., "containsKey", "contains").
     */
    @NonNull String checkMethod,

    /**
     * Name of the action method (e.g., "put", "add").
     */
    @NonNull String actMethod,

    /**
     * Suggested fix (e.g., "use putIfAbsent() instead").
     */
    @NonNull String suggestion,

    /**
     * Source location of the check operation.
     */
    @NonNull SourceLocation checkLocation,

    /**
     * Source location of the act operation.
     */
    @NonNull SourceLocation actLocation
) {

    /**
     * Compact constructor with validation.
     *
     * @throws NullPointerException if any parameter is null
     */
    public CheckThenActViolation {
        // All six components are required; the detector fills both locations with
        // SourceLocation.UNKNOWN rather than null when no position is known.
        Objects.requireNonNull(receiverType, "receiverType must not be null");
        Objects.requireNonNull(checkMethod, "checkMethod must not be null");
        Objects.requireNonNull(actMethod, "actMethod must not be null");
        Objects.requireNonNull(suggestion, "suggestion must not be null");
        Objects.requireNonNull(checkLocation, "checkLocation must not be null");
        Objects.requireNonNull(actLocation, "actLocation must not be null");
    }

    /**
     * Converts violation to human-readable string.
     *
     * @return display string with pattern and suggestion
     */
    @NonNull
    public String toDisplayString() {
        // Only checkLocation appears in the message; actLocation is kept but not displayed.
        // Example: "Non-atomic containsKey()+put() on cache at <loc>; use putIfAbsent()...".
        return "Non-atomic " + checkMethod + "()+" + actMethod + "() on " + receiverType +
               " at " + checkLocation.toDisplayString() + "; " + suggestion;
    }
}
