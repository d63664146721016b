package io.github.cydebex.javafv.analyzer.concurrency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Represents a cross-method field access with effective lock set computed via call chain propagation.
 *
 * <p>Unlike {@link FieldAccessWithLocks}, this type carries the full call chain
 * from the entry point to the accessing method, along with the union of all locks
 * held across the chain (caller locks + method's own internal locks).</p>
 *
 * @param fieldAccess the underlying intra-method field access
 * @param callChain ordered list of method keys from entry point to accessor
 * @param effectiveLockSet union of all locks held along the call chain
 * @see CrossMethodLocksetPropagator
 */
public record CrossMethodFieldAccess(
        @NonNull FieldAccessWithLocks fieldAccess,
        @NonNull List<String> callChain,
        @NonNull Set<String> effectiveLockSet) {

    /**
     * Compact constructor with null checks and defensive copies.
     *
     * @param fieldAccess the underlying field access
     * @param callChain the call chain from entry to accessor
     * @param effectiveLockSet the union of all locks held
     */
    public CrossMethodFieldAccess {
        Objects.requireNonNull(fieldAccess, "fieldAccess must not be null");
        Objects.requireNonNull(callChain, "callChain must not be null");
        Objects.requireNonNull(effectiveLockSet, "effectiveLockSet must not be null");
        // Copies are taken so later changes to the caller's collections cannot alter the record;
        // chain order is kept, and the unmodifiable wrapper rejects mutation.
        callChain = Collections.unmodifiableList(new ArrayList<>(callChain));
        // The lock set is copied into a HashSet, so iteration order is unspecified and duplicates
        // are dropped.
        effectiveLockSet = Collections.unmodifiableSet(new HashSet<>(effectiveLockSet));
    }
}
