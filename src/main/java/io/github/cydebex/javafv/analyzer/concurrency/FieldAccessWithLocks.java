package io.github.cydebex.javafv.analyzer.concurrency;

import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A field access inside one method together with the locks the method holds at that point.
 *
 * @param fieldKey  the field key ({@code receiver.field}, as used by {@link LocksetAnalyzer})
 * @param isWrite   true for a write access
 * @param heldLocks normalized lock ids held at the access site inside the method
 */
public record FieldAccessWithLocks(
        @NonNull String fieldKey,
        boolean isWrite,
        @NonNull Set<String> heldLocks
) {
    /**
     * Compact constructor with validation and defensive copy.
     */
    public FieldAccessWithLocks {
        Objects.requireNonNull(fieldKey, "fieldKey must not be null");
        Objects.requireNonNull(heldLocks, "heldLocks must not be null");
        // Set.copyOf throws on a null lock id and drops duplicates. The copy has no defined
        // iteration order.
        heldLocks = Set.copyOf(heldLocks);
    }
}
