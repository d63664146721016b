package io.github.cydebex.javafv.analyzer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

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

    /**
     * Size in bytes of a segment variable: its allocation, or the size of the slice it was
     * cut from when that size is known.
     *
     * @param segmentName the variable name
     * @return the known size, or empty when the segment was not allocated here
     */
    public @NonNull Optional<Long> sizeOf(@NonNull String segmentName) {
        for (SegmentAllocation allocation : allocations) {
            if (allocation.variableName().equals(segmentName)) {
                return Optional.of(allocation.byteSize());
            }
        }
        for (SliceOperation slice : slices) {
            // A negative slice size means "to the end of a parent of unknown size".
            if (slice.sliceVariable().equals(segmentName) && slice.sliceSize() >= 0) {
                return Optional.of(slice.sliceSize());
            }
        }
        return Optional.empty();
    }

    /**
     * Accesses that leave the bounds of their segment: a negative offset, or an offset plus
     * access size beyond the known size of the segment (spatial safety violations).
     *
     * @return the out-of-bounds accesses, in source order
     */
    public @NonNull List<SegmentAccess> outOfBoundsAccesses() {
        List<SegmentAccess> violations = new ArrayList<>();
        for (SegmentAccess access : accesses) {
            Optional<Long> size = sizeOf(access.segmentName());
            if (access.offset() < 0
                    || (size.isPresent() && access.offset() + access.accessSize() > size.get())) {
                violations.add(access);
            }
        }
        return violations;
    }
}
