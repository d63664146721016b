package io.github.cydebex.javafv.analyzer.concurrency;

import io.github.cydebex.javafv.analyzer.crossfile.ProjectCallGraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Cross-method @GuardedBy contract inference.
 *
 * <p>Groups {@link CrossMethodFieldAccess} records by field name and infers
 * {@link GuardedByContract} records based on intersection and partial-path analysis.</p>
 *
 * <h3>Algorithm</h3>
 * <ol>
 *   <li>Group accesses by field name</li>
 *   <li>For each field: compute lock set intersection (HIGH confidence)</li>
 *   <li>If intersection empty: compute partial-path hint (LOW confidence)</li>
 *   <li>Special: if the accessor method touches a single field, resolve @GuardedBy
 *       to that field's key</li>
 * </ol>
 *
 * @see CrossMethodLocksetPropagator
 * @see GuardedByContract
 */
public final class CrossMethodGuardedByInferrer {

    /** Minimum fraction of paths a lock must appear on to produce a LOW-confidence hint. */
    private static final double PARTIAL_PATH_THRESHOLD = 0.5;

    /**
     * Infers @GuardedBy contracts from cross-method field accesses.
     *
     * @param contexts the method lock contexts (for field resolution)
     * @param effectiveAccesses the cross-method field accesses
     * @param callGraph the call graph; must not be null
     * @return list of inferred @GuardedBy contracts
     */
    public @NonNull List<GuardedByContract> infer(
            @NonNull Map<String, MethodLockContext> contexts,
            @NonNull List<CrossMethodFieldAccess> effectiveAccesses,
            @NonNull ProjectCallGraph callGraph) {
        Objects.requireNonNull(contexts, "contexts must not be null");
        Objects.requireNonNull(effectiveAccesses, "effectiveAccesses must not be null");
        Objects.requireNonNull(callGraph, "callGraph must not be null");

        // No accesses means no fields to infer for, so an empty list is returned without touching
        // the call graph.
        if (effectiveAccesses.isEmpty()) {
            return List.of();
        }

        var byField = groupByField(effectiveAccesses);
        var contracts = new ArrayList<GuardedByContract>();

        for (var entry : byField.entrySet()) {
            var fieldKey = entry.getKey();
            var accesses = entry.getValue();

            // Resolve the target field name
            var resolvedFieldKey = resolveFieldKey(fieldKey, accesses, contexts);

            // Compute intersection of all lock sets
            var intersection = computeIntersection(accesses);

            if (!intersection.isEmpty()) {
                // HIGH confidence: all paths hold the lock
                // Pick the lexicographically smallest lock for deterministic output
                var guardLock = new TreeSet<>(intersection).first();
                contracts.add(new GuardedByContract(
                    resolvedFieldKey,
                    guardLock,
                    true,
                    GuardedByConfidence.HIGH
                ));
            } else {
                // Partial path analysis: find lock held on >50% of paths
                var hint = computePartialPathHint(resolvedFieldKey, accesses);
                if (hint != null) {
                    contracts.add(hint);
                }
            }
        }

        // An immutable snapshot is returned; order follows HashMap iteration over field keys, so
        // it is not guaranteed.
        return List.copyOf(contracts);
    }

    /**
     * Computes the intersection of all lock sets across the given accesses.
     *
     * @return set of locks held on ALL paths to the field
     */
    private static @NonNull Set<String> computeIntersection(
            @NonNull List<CrossMethodFieldAccess> accesses) {
        // Null marks "no set seen yet" so the first set seeds the intersection instead of
        // intersecting with empty.
        Set<String> intersection = null;
        for (var access : accesses) {
            var locks = access.effectiveLockSet();
            if (intersection == null) {
                intersection = new HashSet<>(locks);
            } else {
                intersection.retainAll(locks);
            }
        }
        // An empty access list yields an empty intersection, never "all locks".
        return intersection != null ? intersection : Set.of();
    }

    /**
     * Computes a LOW-confidence hint for the lock held most frequently across paths.
     *
     * @return a LOW-confidence contract, or null if no lock exceeds the threshold
     */
    private static @Nullable GuardedByContract computePartialPathHint(
            @NonNull String fieldKey,
            @NonNull List<CrossMethodFieldAccess> accesses) {
        // Count how many paths hold each lock
        var lockCounts = new HashMap<String, Integer>();
        int totalPaths = accesses.size();

        for (var access : accesses) {
            for (var lock : access.effectiveLockSet()) {
                lockCounts.merge(lock, 1, Integer::sum);
            }
        }

        // Find the lock with the highest count that exceeds the threshold
        String bestLock = null;
        int bestCount = 0;
        for (var entry : lockCounts.entrySet()) {
            // Strict greater-than keeps the first maximum seen, and HashMap order makes ties
            // resolve arbitrarily.
            if (entry.getValue() > bestCount) {
                bestCount = entry.getValue();
                bestLock = entry.getKey();
            }
        }

        // The ratio must strictly exceed 0.5: 2 of 4 paths gives 0.5 and no hint, 3 of 4 gives
        // 0.75 and a hint.
        if (bestLock != null && (double) bestCount / totalPaths > PARTIAL_PATH_THRESHOLD) {
            return new GuardedByContract(
                fieldKey,
                bestLock,
                false,
                GuardedByConfidence.LOW
            );
        }

        return null;
    }

    /**
     * Resolves the field key for a group of accesses.
     *
     * <p>If some access comes through a call chain of at least two methods whose
     * final accessor touches exactly one field, that field's key is used;
     * otherwise the original key is returned.</p>
     *
     * @param fieldKey the original field key from grouping
     * @param accesses the accesses for this field
     * @param contexts method lock contexts
     * @return the resolved field key
     */
    private static @NonNull String resolveFieldKey(
            @NonNull String fieldKey,
            @NonNull List<CrossMethodFieldAccess> accesses,
            @NonNull Map<String, MethodLockContext> contexts) {
        // Check for a single-accessor pattern (accessor method touching a single field)
        for (var access : accesses) {
            var chain = access.callChain();
            // A chain of one is the entry method itself, which is never treated as a single-field
            // accessor.
            if (chain.size() >= 2) {
                // Check if the accessor method accesses exactly one field
                var accessorMethod = chain.get(chain.size() - 1);
                var accessorCtx = contexts.get(accessorMethod);
                // The first qualifying access wins, even if its single field differs from the
                // grouping key.
                if (accessorCtx != null && accessorCtx.fieldAccesses().size() == 1) {
                    // Single-accessor: resolve to the field key itself
                    return accessorCtx.fieldAccesses().get(0).fieldKey();
                }
            }
        }

        return fieldKey;
    }

    /**
     * Groups cross-method field accesses by their target field key.
     *
     * @param accesses the field accesses to group
     * @return map from field key to list of accesses
     */
    private static @NonNull Map<String, List<CrossMethodFieldAccess>> groupByField(
            @NonNull List<CrossMethodFieldAccess> accesses) {
        var result = new HashMap<String, List<CrossMethodFieldAccess>>();
        for (var access : accesses) {
            // Grouping uses the intra-method field key, not the resolved key.
            result.computeIfAbsent(access.fieldAccess().fieldKey(), k -> new ArrayList<>())
                  .add(access);
        }
        return result;
    }
}
