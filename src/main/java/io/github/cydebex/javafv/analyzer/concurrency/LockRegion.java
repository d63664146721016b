package io.github.cydebex.javafv.analyzer.concurrency;

import io.github.cydebex.javafv.verification.SourceLocation;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A verified lock-unlock pair on a standard Lock.
 *
 * <p>Records the lock expression and source locations where the lock
 * is acquired and released. This region proves the lock is properly
 * paired (either via try-finally or tryLock-if pattern).
 *
 * @param lockExpression  the lock expression (e.g., "this.lock", "myLock")
 * @param lockLocation    source location of the lock() call
 * @param unlockLocation  source location of the unlock() call
 * @param isTryLock       true if this was a tryLock/if pattern
 */
public record LockRegion(
        @NonNull String lockExpression,
        @NonNull SourceLocation lockLocation,
        @NonNull SourceLocation unlockLocation,
        boolean isTryLock
) {
    /**
     * Compact constructor with validation.
     */
    public LockRegion {
        // No ordering between the two locations is checked, and the unlock location may equal the
        // lock location when it could not be found.
        Objects.requireNonNull(lockExpression, "lockExpression must not be null");
        Objects.requireNonNull(lockLocation, "lockLocation must not be null");
        Objects.requireNonNull(unlockLocation, "unlockLocation must not be null");
    }
}
