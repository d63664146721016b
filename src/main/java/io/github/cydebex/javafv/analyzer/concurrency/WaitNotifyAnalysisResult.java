package io.github.cydebex.javafv.analyzer.concurrency;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Result of the wait/notify analysis of a class.
 *
 * @param calls                    every wait/notify/notifyAll call found
 * @param hasCorrectWhileGuard     some wait() is inside a loop and synchronized on its monitor
 * @param hasBareWait              some synchronized wait() is not inside a loop (spurious wakeups)
 * @param hasOutOfSyncWait         some wait() is not inside synchronized on its monitor
 * @param hasMultiWaiterNotifyRisk several waits and a notify() that wakes only one of them
 * @param guardedFields            fields whose values must be havoced after a wait() returns
 */
public record WaitNotifyAnalysisResult(
        @NonNull List<WaitNotifyCall> calls,
        boolean hasCorrectWhileGuard,
        boolean hasBareWait,
        boolean hasOutOfSyncWait,
        boolean hasMultiWaiterNotifyRisk,
        @NonNull List<String> guardedFields
) {
    /**
     * One instance serves every empty() call. Its lists come from List.of and cannot be changed,
     * so sharing it is fine.
     */
    private static final WaitNotifyAnalysisResult EMPTY =
            new WaitNotifyAnalysisResult(List.of(), false, false, false, false, List.of());

    /**
     * Compact constructor with validation and defensive copies.
     */
    public WaitNotifyAnalysisResult {
        // A null list fails here with the given message, before copying.
        Objects.requireNonNull(calls, "calls must not be null");
        Objects.requireNonNull(guardedFields, "guardedFields must not be null");
        // List.copyOf also rejects null elements. Later changes to the caller's list do not show
        // in this record.
        calls = List.copyOf(calls);
        guardedFields = List.copyOf(guardedFields);
    }

    /**
     * Returns a result with no calls and no flags set.
     *
     * @return the shared empty instance
     */
    public static @NonNull WaitNotifyAnalysisResult empty() {
        return EMPTY;
    }

    /**
     * Whether any wait/notify/notifyAll call was found.
     *
     * @return true when {@link #calls()} is not empty
     */
    public boolean hasWaitNotifyCalls() {
        return !calls.isEmpty();
    }
}
