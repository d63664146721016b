/*
 * Records one get or set on a memory segment: the segment variable, the offset and access size,
 * the layout name, and whether it writes or is indexed.
 */
package io.github.cydebex.javafv.analyzer;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Represents a MemorySegment.get or MemorySegment.set operation.
 *
 */
public record SegmentAccess(
        @NonNull String segmentName,
        long offset,
        long accessSize,
        @NonNull String layoutName,
        boolean isWrite,
        boolean isIndexed
) {

    /**
     * Compact constructor with null checks.
     */
    public SegmentAccess {
        Objects.requireNonNull(segmentName, "segmentName must not be null");
        Objects.requireNonNull(layoutName, "layoutName must not be null");
    }
}
