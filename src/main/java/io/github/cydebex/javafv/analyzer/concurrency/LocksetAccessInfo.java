package io.github.cydebex.javafv.analyzer.concurrency;

import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Records which locks were held at a specific shared mutable field access.
 *
 * <p>Created during lockset analysis for each access to a candidate shared field,
 * recording the set of locks that were held at that point in the program.
 * This per-access information supports detailed diagnostic reporting.
 *
 * @param access    the field access record from the AST
 * @param heldLocks lock IDs held at this access point (normalized)
 */
public record LocksetAccessInfo(
        @NonNull FieldAccessRecord access,
        @NonNull Set<String> heldLocks
) {
    /** Compact constructor with immutability enforcement. */
    public LocksetAccessInfo {
        Objects.requireNonNull(access, "access must not be null");
        Objects.requireNonNull(heldLocks, "heldLocks must not be null");
        // The set is copied, so later changes by the caller never show up here; Set.copyOf also
        // rejects null elements.
        heldLocks = Set.copyOf(heldLocks);
    }
}
