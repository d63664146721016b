package io.github.cydebex.javafv.analyzer;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Represents a MemorySegment allocation site extracted from source code.
 *
 * <p>Records the variable name, allocation size, and layout name when
 * {@code Arena.allocate(size, layout)} or {@code MemorySegment.ofArray(array)}
 * is detected.</p>
 *
 */
public record SegmentAllocation(
        @NonNull String variableName,
        long byteSize,
        @NonNull String layoutName,
        boolean isHeapSegment
) {

    /**
     * Compact constructor with null checks and validation.
     */
    public SegmentAllocation {
        Objects.requireNonNull(variableName, "variableName must not be null");
        Objects.requireNonNull(layoutName, "layoutName must not be null");
        // Zero is allowed; only a negative size is rejected.
        if (byteSize < 0) {
            throw new IllegalArgumentException("byteSize must be non-negative: " + byteSize);
        }
    }

    /**
     * Creates a SegmentAllocation for a native memory segment allocated via Arena.
     *
     * @param name   the assigned variable name
     * @param size   allocation size in bytes
     * @param layout the layout name (must be non-null)
     * @return a new SegmentAllocation with isHeapSegment=false
     * @throws NullPointerException if name or layout is null
     */
    public static SegmentAllocation arenaAllocated(String name, long size,
                                                   String layout) {
        return new SegmentAllocation(name, size, layout, false);
    }

    /**
     * Creates a SegmentAllocation for a heap-backed segment via {@code MemorySegment.ofArray}.
     *
     * @param name the assigned variable name
     * @param size logical size in bytes
     * @return a new SegmentAllocation with isHeapSegment=true and empty layoutName
     * @throws NullPointerException if name is null
     */
    public static SegmentAllocation heapBacked(String name, long size) {
        // A heap segment stores an empty layout name here instead of null, so the layout null
        // check still passes.
        return new SegmentAllocation(name, size, "", true);
    }
}
