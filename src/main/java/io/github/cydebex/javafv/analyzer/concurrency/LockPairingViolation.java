package io.github.cydebex.javafv.analyzer.concurrency;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A lock operation that is not correctly paired with its release.
 *
 * @param operation the offending lock, tryLock or unlock operation
 * @param kind      the kind of pairing fault
 * @param message   human-readable description
 */
public record LockPairingViolation(
        ConcurrencyPrimitive.@NonNull LockOperation operation,
        @NonNull Kind kind,
        @NonNull String message
) {
    /**
     * Kinds of lock pairing faults.
     */
    public enum Kind {
        /** unlock() on a lock that is never acquired in the method */
        UNLOCK_WITHOUT_LOCK,
        /** lock() not immediately followed by try/finally */
        MISSING_TRY_FINALLY,
        /** the finally block after lock() does not release the lock */
        MISSING_UNLOCK_IN_FINALLY,
        /** tryLock() whose unlock is not (only) in the true branch */
        TRYLOCK_UNLOCK_OUTSIDE_TRUE_BRANCH
    }

    /**
     * Compact constructor with validation.
     */
    public LockPairingViolation {
        // All three components are checked at construction, so a violation with no operation, kind
        // or message fails at once with a NullPointerException naming that component, not later
        // when the violation is reported.
        Objects.requireNonNull(operation, "operation must not be null");
        Objects.requireNonNull(kind, "kind must not be null");
        Objects.requireNonNull(message, "message must not be null");
    }
}
