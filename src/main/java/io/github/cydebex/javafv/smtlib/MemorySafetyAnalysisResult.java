package io.github.cydebex.javafv.smtlib;

import io.github.cydebex.javafv.analyzer.ArenaLifecycleInfo;
import io.github.cydebex.javafv.analyzer.MemorySegmentInfo;
import io.github.cydebex.javafv.analyzer.NativeFunctionInfo;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Memory safety findings of one method (Foreign Function and Memory API): MemorySegment
 * operations, Arena lifetimes and native calls, as produced by
 * {@code MemorySafetyAnalysisPipeline} and encoded by {@link MemorySafetyContractGenerator}.
 *
 * @param segmentInfo the segment allocations, accesses and slices
 * @param arenaInfo the arena declarations and use-after-close violations
 * @param nativeInfo the downcall invocations and reinterpret calls
 */
public record MemorySafetyAnalysisResult(
        @NonNull MemorySegmentInfo segmentInfo,
        @NonNull ArenaLifecycleInfo arenaInfo,
        @NonNull NativeFunctionInfo nativeInfo) {

    /**
     * Compact constructor with null checks.
     */
    public MemorySafetyAnalysisResult {
        // Rejecting null here lets isEmpty and the generators read all three parts without null
        // checks of their own.
        Objects.requireNonNull(segmentInfo, "segmentInfo must not be null");
        Objects.requireNonNull(arenaInfo, "arenaInfo must not be null");
        Objects.requireNonNull(nativeInfo, "nativeInfo must not be null");
    }

    /**
     * Result for a method that uses no memory API.
     *
     * @return a result whose three parts are empty
     */
    public static @NonNull MemorySafetyAnalysisResult empty() {
        return new MemorySafetyAnalysisResult(
            MemorySegmentInfo.empty(), ArenaLifecycleInfo.empty(), NativeFunctionInfo.empty());
    }

    /**
     * Tells whether nothing memory related was found.
     *
     * @return true when all three parts are empty
     */
    public boolean isEmpty() {
        // All three parts must be empty; a method whose only finding is a native call or a
        // reinterpret warning still counts as non-empty and is encoded.
        return segmentInfo.isEmpty() && arenaInfo.isEmpty() && nativeInfo.isEmpty();
    }
}
