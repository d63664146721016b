package io.github.cydebex.javafv.analyzer.concurrency;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Result of lockset analysis for a single field.
 *
 * <p>Records the candidate locks common to all access paths to a field.
 * A field is considered <em>consistently guarded</em> when at least one lock
 * appears in every access path — i.e., {@code candidateLocks} is non-empty.
 *
 * <p><strong>Conservative semantics:</strong> if any access path holds no lock,
 * the intersection becomes empty and the lockset analysis fails for this field.
 *
 * @param fieldKey       qualified field identifier (e.g., {@code "this.count"})
 * @param candidateLocks intersection of all locksets at all access points;
 *                       empty means the field is not consistently guarded
 * @param accessInfos    per-access-point lockset data used to compute the intersection
 */
public record FieldLockset(
        @NonNull String fieldKey,
        @NonNull Set<String> candidateLocks,
        @NonNull List<LocksetAccessInfo> accessInfos
) {

    /**
     * Compact constructor — validates arguments and makes defensive copies.
     *
     * @throws NullPointerException if any argument is null
     */
    public FieldLockset {
        java.util.Objects.requireNonNull(fieldKey, "fieldKey must not be null");
        java.util.Objects.requireNonNull(candidateLocks, "candidateLocks must not be null");
        java.util.Objects.requireNonNull(accessInfos, "accessInfos must not be null");
        // Set.copyOf and List.copyOf reject null elements, so a null lock or access info fails
        // here with NullPointerException rather than later. The copies also make the record immune
        // to later changes in the caller's collections.
        candidateLocks = Set.copyOf(candidateLocks);
        accessInfos = List.copyOf(accessInfos);
    }

    /**
     * Whether this field has no consistent lock.
     *
     * <p>Returns {@code true} when {@code candidateLocks} is empty, which means
     * no single lock guards every access path.
     *
     * @return {@code true} if no lock is consistently held at every access
     */
    public boolean isEmptyLockset() {
        // Consistent with the conservative rule: one unguarded access path empties the
        // intersection, so this turns true even if every other path holds the same lock.
        return candidateLocks.isEmpty();
    }

    /**
     * Suggest the most commonly held lock across all access paths.
     *
     * <p>When access paths hold multiple locks, the suggestion is derived from
     * a frequency count across all access paths — the lock held most often is
     * returned. This provides a sensible default for {@code @GuardedBy} annotations.
     * Returns {@code null} when no lock was ever observed across any access path.
     *
     * @return the lock expression held most frequently across all access paths,
     *         or {@code null} if no locks appear in any access path
     */
    public @Nullable String suggestedLock() {
        // Counts every lock occurrence over all access infos, not just candidate locks, so the
        // result may be a lock missing from candidateLocks. Example: paths {A,B}, {A}, {B,C} count
        // A=2, B=2, C=1. On a tie, which maximum wins depends on the grouping map's iteration
        // order, so it is not deterministic by name.
        return accessInfos.stream()
                .flatMap(info -> info.heldLocks().stream())
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()))
                .entrySet().stream()
                .max(java.util.Map.Entry.comparingByValue())
                .map(java.util.Map.Entry::getKey)
                .orElse(null);
    }
}
