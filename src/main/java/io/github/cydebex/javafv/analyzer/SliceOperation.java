/*
 * Records one slice of a memory segment: the parent segment name, the variable holding the slice,
 * and the slice's offset and size.
 */
package io.github.cydebex.javafv.analyzer;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Represents a MemorySegment.asSlice operation.
 *
 */
public record SliceOperation(
        @NonNull String parentSegment,
        @NonNull String sliceVariable,
        long sliceOffset,
        long sliceSize
) {

    /**
     * Compact constructor with null checks.
     */
    public SliceOperation {
        // Only the two names are checked; offset and size accept any long, including negatives.
        Objects.requireNonNull(parentSegment, "parentSegment must not be null");
        Objects.requireNonNull(sliceVariable, "sliceVariable must not be null");
    }
}
