package io.github.cydebex.javafv.analyzer.concurrency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Lock context for a single method during call graph traversal.
 *
 * <p>Records which locks a method acquires, its direct field accesses (with lock context),
 * and whether the method is {@code synchronized}.
 *
 * @param methodKey      canonical method identifier
 * @param locksAcquired  all lock IDs this method acquires
 * @param locksReleased  all lock IDs this method releases
 * @param fieldAccesses  direct field accesses with the lock context active at each access site
 * @param isSynchronized true if the method itself is marked {@code synchronized}
 */
public record MethodLockContext(
        @NonNull String methodKey,
        @NonNull Set<String> locksAcquired,
        @NonNull Set<String> locksReleased,
        @NonNull List<FieldAccessWithLocks> fieldAccesses,
        boolean isSynchronized) {

    /**
     * Compact constructor with defensive copying and null validation.
     */
    public MethodLockContext {
        Objects.requireNonNull(methodKey, "methodKey must not be null");
        Objects.requireNonNull(locksAcquired, "locksAcquired must not be null");
        Objects.requireNonNull(locksReleased, "locksReleased must not be null");
        Objects.requireNonNull(fieldAccesses, "fieldAccesses must not be null");
        // This wraps a fresh copy instead of calling Set.copyOf, so null elements are accepted;
        // the result is unmodifiable and separate from the caller's set.
        locksAcquired = Collections.unmodifiableSet(new HashSet<>(locksAcquired));
        locksReleased = Collections.unmodifiableSet(new HashSet<>(locksReleased));
        // Null list elements are accepted for the same reason.
        fieldAccesses = Collections.unmodifiableList(new ArrayList<>(fieldAccesses));
    }
}
