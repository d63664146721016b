package io.github.cydebex.javafv.analyzer;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Native (downcall) calls and restricted segment operations found in one method by
 * {@link NativeFunctionAnalyzer}.
 *
 * @param nativeCalls          invocations of downcall method handles
 * @param reinterpretWarnings  names of segments on which {@code reinterpret(...)} is called,
 *                             one entry per call
 */
public record NativeFunctionInfo(
        @NonNull List<NativeCall> nativeCalls,
        @NonNull List<String> reinterpretWarnings
) {

    /**
     * One {@code invoke}/{@code invokeExact} call on a downcall handle.
     *
     * @param handleVariable    the variable holding the handle
     * @param segmentArguments  arguments that are MemorySegment variables, passed to native code
     */
    public record NativeCall(@NonNull String handleVariable, @NonNull List<String> segmentArguments) {

        /**
         * Compact constructor with null checks and a defensive copy.
         */
        public NativeCall {
            Objects.requireNonNull(handleVariable, "handleVariable");
            // List.copyOf also rejects null elements, so a null argument name fails here with a
            // NullPointerException. The copy keeps later changes to the caller's list out of this
            // record.
            segmentArguments = List.copyOf(Objects.requireNonNull(segmentArguments, "segmentArguments"));
        }
    }

    /**
     * Compact constructor with null checks and defensive copies.
     */
    public NativeFunctionInfo {
        // As in NativeCall, both lists become unmodifiable copies and null elements are rejected,
        // so the accessors never return a list the caller can change.
        nativeCalls = List.copyOf(Objects.requireNonNull(nativeCalls, "nativeCalls"));
        reinterpretWarnings = List.copyOf(Objects.requireNonNull(reinterpretWarnings, "reinterpretWarnings"));
    }

    /**
     * Result for a method without native calls.
     *
     * @return an info with two empty lists
     */
    public static @NonNull NativeFunctionInfo empty() {
        return new NativeFunctionInfo(List.of(), List.of());
    }

    /**
     * Tells whether nothing native was found.
     *
     * @return true when both lists are empty
     */
    public boolean isEmpty() {
        // A method with only reinterpret calls and no downcalls is still reported as non-empty.
        return nativeCalls.isEmpty() && reinterpretWarnings.isEmpty();
    }
}
