package io.github.cydebex.javafv.analyzer.concurrency;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A region of code guarded by a {@link java.util.concurrent.locks.StampedLock} stamp.
 *
 * @param lockExpression the StampedLock receiver text
 * @param stampVarName   the variable holding the stamp
 * @param mode           how the stamp was obtained
 * @param isTryLock      true when the stamp came from a {@code try*} method (0 means not held)
 * @param havocedReads   fields read inside an optimistic-read window (values may be stale)
 */
public record StampedLockRegion(
        @NonNull String lockExpression,
        @NonNull String stampVarName,
        @NonNull StampedLockMode mode,
        boolean isTryLock,
        @NonNull List<String> havocedReads
) {
    /**
     * How a stamp was acquired.
     */
    public enum StampedLockMode {
        /** {@code writeLock()} / {@code tryWriteLock()} */
        WRITE_LOCK,
        /** {@code readLock()} / {@code tryReadLock()} */
        READ_LOCK,
        /** {@code tryOptimisticRead()} */
        OPTIMISTIC_READ,
        /** {@code tryConvertToWriteLock(stamp)} */
        CONVERT_TO_WRITE
    }

    /**
     * Compact constructor with validation and defensive copy.
     */
    public StampedLockRegion {
        // isTryLock is a primitive and needs no check. The other four components must be present.
        Objects.requireNonNull(lockExpression, "lockExpression must not be null");
        Objects.requireNonNull(stampVarName, "stampVarName must not be null");
        Objects.requireNonNull(mode, "mode must not be null");
        Objects.requireNonNull(havocedReads, "havocedReads must not be null");
        // The copy is unmodifiable and rejects null entries, so havocedReads can never contain a
        // null field name.
        havocedReads = List.copyOf(havocedReads);
    }
}
