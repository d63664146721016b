package io.github.cydebex.javafv.analyzer;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contains metadata about exception handling requirements in a guard predicate.
 *
 * <p>This record captures whether a guard expression can throw exceptions and, if so,
 * what kind of exceptions (checked vs unchecked).
 *
 * <p>Exception kinds are classified as:
 * <ul>
 *   <li>NONE: Guard cannot throw exceptions</li>
 *   <li>CHECKED: Guard may throw checked exceptions (e.g., IOException)</li>
 *   <li>UNCHECKED: Guard may throw unchecked exceptions (e.g., NullPointerException)</li>
 *   <li>UNKNOWN: Cannot determine statically - assume runtime exceptions possible</li>
 * </ul>
 *
 * <p>Example usage:
 * <pre>{@code
 * GuardExceptionInfo noThrow = new GuardExceptionInfo(
 *     0, false, GuardExceptionInfo.ExceptionKind.NONE, ""
 * );
 *
 * GuardExceptionInfo throwsChecked = new GuardExceptionInfo(
 *     1, true, GuardExceptionInfo.ExceptionKind.CHECKED,
 *     "Guard throws java.io.IOException"
 * );
 * }</pre>
 *
 * @param caseIndex the zero-based index of the case in the switch expression
 * @param canThrow whether the guard predicate can throw any exception
 * @param exceptionKind the kind of exception (NONE, CHECKED, UNCHECKED, UNKNOWN)
 * @param description human-readable description of why/how the guard can throw
 */
public record GuardExceptionInfo(
    int caseIndex,
    boolean canThrow,
    @NonNull ExceptionKind exceptionKind,
    @NonNull String description
) {

    /**
     * Classification of exception types that can be thrown by a guard.
     */
    public enum ExceptionKind {
        /** Guard cannot throw any exception. */
        NONE,

        /** Guard may throw checked exceptions (must be caught or declared). */
        CHECKED,

        /** Guard may throw unchecked (RuntimeException and subclasses) exceptions. */
        UNCHECKED,

        /** Cannot determine statically - conservatively assume unchecked exceptions possible. */
        UNKNOWN
    }

    /**
     * Compact constructor with validation.
     */
    public GuardExceptionInfo {
        // The canThrow flag and exceptionKind are not cross-checked, so a record with canThrow
        // false and kind CHECKED is accepted.
        Objects.requireNonNull(exceptionKind, "exceptionKind");
        // Callers use an empty string, not null, when there is nothing to describe.
        Objects.requireNonNull(description, "description");
    }
}
