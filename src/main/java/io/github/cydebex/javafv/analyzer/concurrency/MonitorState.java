package io.github.cydebex.javafv.analyzer.concurrency;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Represents the lock/unlock state of a monitor in the analysis.
 *
 * <p>Immutable state tracker for monitor acquisition. Supports
 * reentrant acquisition (hold count > 1) and release.
 *
 * <p>Invariants:
 * <ul>
 *   <li>holdCount >= 0 (zero means unlocked)</li>
 * </ul>
 *
 * @see MonitorRegion
 */
public record MonitorState(
        @NonNull String monitorId,
        int holdCount,
        @Nullable String holdingThread
) {
    /**
     * Compact constructor with validation.
     */
    public MonitorState {
        Objects.requireNonNull(monitorId, "monitorId must not be null");
        // A negative count is rejected; zero means unlocked.
        if (holdCount < 0) {
            throw new IllegalArgumentException(
                    "holdCount must be >= 0, was: " + holdCount);
        }
    }

    /**
     * Creates a state representing an unlocked monitor.
     *
     * @param monitorId the monitor identifier
     * @return unlocked monitor state
     */
    public static @NonNull MonitorState unlocked(@NonNull String monitorId) {
        Objects.requireNonNull(monitorId, "monitorId must not be null");
        return new MonitorState(monitorId, 0, null);
    }

    /**
     * Returns a new state with acquisition by the given thread.
     * Increments the hold count.
     *
     * @param threadId the thread acquiring the monitor
     * @return new state with incremented hold count
     * @throws IllegalStateException if a different thread already holds the lock
     */
    public @NonNull MonitorState acquire(@NonNull String threadId) {
        Objects.requireNonNull(threadId, "threadId must not be null");
        // Acquiring again on the same thread is allowed, which models reentrancy; a different
        // thread is rejected while the holder is set.
        if (holdingThread != null && !holdingThread.equals(threadId)) {
            throw new IllegalStateException(
                    "Monitor " + monitorId + " held by " + holdingThread
                            + ", cannot be acquired by " + threadId);
        }
        // Example: unlocked is count 0; acquire gives 1, a second acquire by the same thread gives
        // 2, and a release goes back to 1. There is no overflow check.
        return new MonitorState(monitorId, holdCount + 1, threadId);
    }

    /**
     * Returns a new state with one fewer hold count.
     * If hold count reaches 0, the lock is fully released.
     *
     * @return new state with decremented hold count
     * @throws IllegalStateException if the monitor is not held (holdCount == 0)
     */
    public @NonNull MonitorState release() {
        if (holdCount <= 0) {
            throw new IllegalStateException(
                    "Monitor " + monitorId + " is not held, cannot release");
        }
        int newCount = holdCount - 1;
        // The holding thread is cleared only when the last hold is released, so any thread may
        // acquire next.
        String newThread = newCount == 0 ? null : holdingThread;
        return new MonitorState(monitorId, newCount, newThread);
    }

    /**
     * Returns true if this is the first (non-reentrant) acquisition.
     * A fresh acquire on an unlocked monitor has holdCount == 1.
     *
     * @return true if this is the initial acquisition
     */
    public boolean isInitialAcquire() {
        // This also holds after releasing from 2 down to 1, so it reports the current count, not
        // how that state was reached.
        return holdCount == 1;
    }

    /**
     * Returns true if the monitor is fully released.
     *
     * @return true if holdCount is 0
     */
    public boolean isFinalRelease() {
        return holdCount == 0;
    }

    /**
     * Returns true if the monitor is currently reentrantly held.
     *
     * @return true if holdCount > 1
     */
    public boolean isReentrant() {
        return holdCount > 1;
    }
}
