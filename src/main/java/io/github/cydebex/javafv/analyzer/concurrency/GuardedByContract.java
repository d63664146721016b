package io.github.cydebex.javafv.analyzer.concurrency;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A suggested {@code @GuardedBy} annotation derived from lockset analysis.
 *
 * <p>Represents the analyser's recommendation that {@code fieldKey} should be
 * annotated with {@code @GuardedBy(guardLockExpression)}. When
 * {@code isConsistentlyGuarded} is {@code true}, this is a strong suggestion
 * (the analysis proved that the lock is always held at every access point).
 *
 * @param fieldKey              qualified field identifier (e.g., {@code "this.count"})
 * @param guardLockExpression   suggested guard expression (e.g., {@code "this.lock"},
 *                              or {@code "this"} for the instance monitor)
 * @param isConsistentlyGuarded {@code true} when the lockset analysis proved that
 *                              {@code guardLockExpression} is held at every access
 * @param confidence            how confident the analysis is in this suggestion
 *
 * @see GuardedByConfidence
 * @see GuardedByInferrer
 */
public record GuardedByContract(
        @NonNull String fieldKey,
        @NonNull String guardLockExpression,
        boolean isConsistentlyGuarded,
        @NonNull GuardedByConfidence confidence
) {

    /**
     * Compact constructor — validates arguments.
     *
     * @throws NullPointerException if any reference-type argument is null
     */
    public GuardedByContract {
        // Only reference components are checked; isConsistentlyGuarded is a primitive and cannot
        // be null. No format is imposed on fieldKey or guardLockExpression, so an empty expression
        // is accepted.
        java.util.Objects.requireNonNull(fieldKey, "fieldKey must not be null");
        java.util.Objects.requireNonNull(guardLockExpression,
                "guardLockExpression must not be null");
        java.util.Objects.requireNonNull(confidence, "confidence must not be null");
    }
}
