package io.github.cydebex.javafv.analyzer;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * MemorySegment operations found in one method by {@link MemorySegmentAnalyzer}.
 *
 * <p>Offsets and sizes are in bytes. Only operations whose sizes and offsets are compile-time
 * constants are recorded, so every entry can be checked against its allocation.</p>
 *
 * @param allocations segment allocations ({@code arena.allocate(...)}, {@code MemorySegment.ofArray(...)})
 * @param accesses    reads and writes ({@code get}, {@code set}, {@code getAtIndex}, {@code setAtIndex})
 * @param slices      {@code asSlice} operations
 */
public record MemorySegmentInfo(
        @NonNull List<SegmentAllocation> allocations,
        @NonNull List<SegmentAccess> accesses,
        @NonNull List<SliceOperation> slices
) {

    /**
     * Compact constructor with null checks and defensive copies.
     */
    public MemorySegmentInfo {
        // List.copyOf also throws NullPointerException on a null element, and later changes to the
        // caller's list never reach this record.
        allocations = List.copyOf(Objects.requireNonNull(allocations, "allocations"));
        accesses = List.copyOf(Objects.requireNonNull(accesses, "accesses"));
        slices = List.copyOf(Objects.requireNonNull(slices, "slices"));
    }

    /**
     * Result for a method that touches no MemorySegment.
     *
     * @return an info with three empty lists
     */
    public static @NonNull MemorySegmentInfo empty() {
        // List.of() lists equal any other empty list, so this result equals every info built from
        // three empty lists.
        return new MemorySegmentInfo(List.of(), List.of(), List.of());
    }

    /**
     * Tells whether no segment operation was found.
     *
     * @return true when all three lists are empty
     */
    public boolean isEmpty() {
        return allocations.isEmpty() && accesses.isEmpty() && slices.isEmpty();
    }
}
