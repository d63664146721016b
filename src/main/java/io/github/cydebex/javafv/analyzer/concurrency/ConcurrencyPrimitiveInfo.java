package io.github.cydebex.javafv.analyzer.concurrency;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The concurrency primitives found in one class by {@link ConcurrencyPrimitiveDetector}.
 *
 * @param primitives synchronized methods/blocks, volatile fields, lock and atomic operations,
 *                   in source order
 */
public record ConcurrencyPrimitiveInfo(@NonNull List<ConcurrencyPrimitive> primitives) {

    /**
     * The record is immutable, so one shared instance serves every empty() call.
     */
    private static final ConcurrencyPrimitiveInfo EMPTY = new ConcurrencyPrimitiveInfo(List.of());

    /**
     * Compact constructor with validation and defensive copy.
     */
    public ConcurrencyPrimitiveInfo {
        Objects.requireNonNull(primitives, "primitives must not be null");
        // List.copyOf throws on a null element, and later changes to the caller's list do not
        // reach this record.
        primitives = List.copyOf(primitives);
    }

    /**
     * Returns a result with no primitives.
     *
     * @return the shared empty instance
     */
    public static @NonNull ConcurrencyPrimitiveInfo empty() {
        return EMPTY;
    }

    /**
     * Whether any concurrency primitive was found.
     *
     * @return true when {@link #primitives()} is not empty
     */
    public boolean hasConcurrencyPrimitives() {
        return !primitives.isEmpty();
    }
}
