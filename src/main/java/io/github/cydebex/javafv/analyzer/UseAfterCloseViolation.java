package io.github.cydebex.javafv.analyzer;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Represents a use-after-close violation detected during static analysis.
 * <p>
 * Raised when a MemorySegment or Arena is accessed after its owning Arena has been closed.
 * This is a common memory-safety bug when using the FFM API.
 *
 * @param segmentName the name of the segment that was used after close
 * @param arenaName the name of the arena that was closed
 * @param arenaType the type of arena involved
 */
public record UseAfterCloseViolation(
    @NonNull String segmentName,
    @NonNull String arenaName,
    @NonNull ArenaType arenaType
) {

    /**
     * @param segmentName the name of the segment (must not be null)
     * @param arenaName the name of the arena (must not be null)
     * @param arenaType the type of arena (must not be null)
     */
    public UseAfterCloseViolation {
        // The checks run before the record fields are assigned, so no instance ever holds a null
        // component and callers need no null handling when reporting.
        Objects.requireNonNull(segmentName, "segmentName");
        Objects.requireNonNull(arenaName, "arenaName");
        Objects.requireNonNull(arenaType, "arenaType");
    }
}
