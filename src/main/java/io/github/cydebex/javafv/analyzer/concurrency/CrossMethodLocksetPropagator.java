package io.github.cydebex.javafv.analyzer.concurrency;

import io.github.cydebex.javafv.analyzer.crossfile.ConcurrencyEffect;
import io.github.cydebex.javafv.analyzer.crossfile.EnhancedMethodSummary;
import io.github.cydebex.javafv.analyzer.crossfile.ProjectAnalysisStore;
import io.github.cydebex.javafv.analyzer.crossfile.ProjectCallGraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Propagates held-lock sets across method boundaries.
 *
 * <p>Builds per-method {@link MethodLockContext} by scanning method summaries
 * for lock acquire/release effects, then propagates locks from callers to callees
 * over the {@link ProjectCallGraph}.</p>
 *
 * <h3>Algorithm</h3>
 * <ol>
 *   <li>For each method, scan its summary for
 *       {@link ConcurrencyEffect.LockAcquire}/{@link ConcurrencyEffect.LockRelease}
 *       to compute locksAcquired/locksReleased</li>
 *   <li>Starting from entry points, walk the call graph depth-first, visiting
 *       each method once per set of locks held on entry</li>
 *   <li>Compute effective lock set = caller locks + own acquired</li>
 *   <li>For each field access in the method, attach the effective lock set</li>
 * </ol>
 *
 * @see ProjectCallGraph
 * @see ConcurrencyEffect
 */
public final class CrossMethodLocksetPropagator {

    /**
     * Builds per-method lock contexts by scanning summaries for concurrency effects.
     *
     * <p>This method does NOT propagate locks from callers to callees --
     * it only extracts the locks each method itself acquires and releases
     * from its concurrency effects, and the fields it writes.</p>
     *
     * @param callGraph the project call graph (provides topological order)
     * @param store the analysis store (provides method summaries with effects)
     * @return map from method key to its MethodLockContext
     */
    public @NonNull Map<String, MethodLockContext> propagate(
            @NonNull ProjectCallGraph callGraph,
            @NonNull ProjectAnalysisStore store) {
        Objects.requireNonNull(callGraph, "callGraph must not be null");
        Objects.requireNonNull(store, "store must not be null");

        var contexts = new LinkedHashMap<String, MethodLockContext>();

        // Phase 1: Build per-method context from own effects
        for (var methodKey : callGraph.getTopologicalOrder()) {
            // Guards against a method appearing more than once in the topological order.
            if (contexts.containsKey(methodKey)) continue;
            var context = buildContextForMethod(methodKey, store);
            contexts.put(methodKey, context);
        }

        // Phase 2: Methods not in topological order also get contexts
        for (var methodKey : callGraph.getAllMethods()) {
            if (!contexts.containsKey(methodKey)) {
                var context = buildContextForMethod(methodKey, store);
                contexts.put(methodKey, context);
            }
        }

        return Collections.unmodifiableMap(contexts);
    }

    /**
     * Computes effective lock sets for all method accesses via top-down propagation.
     *
     * <p>Starting from entry points (methods with no callers), propagates
     * held locks to each accessor depth-first over the call graph. For each
     * field access in a method, the effective lock set is the union of
     * all locks held by callers in the call chain plus the method's own
     * acquired locks.</p>
     *
     * @param contexts the per-method lock contexts
     * @param callGraph the project call graph
     * @return list of cross-method field accesses with effective lock sets
     */
    public @NonNull List<CrossMethodFieldAccess> computeEffectiveLockSets(
            @NonNull Map<String, MethodLockContext> contexts,
            @NonNull ProjectCallGraph callGraph) {
        Objects.requireNonNull(contexts, "contexts must not be null");
        Objects.requireNonNull(callGraph, "callGraph must not be null");

        var results = new ArrayList<CrossMethodFieldAccess>();
        // One visited set is shared across all entry points; a method is walked once per set of
        // locks held on entry, so a method reached along chains holding different locks is recorded
        // for each of them.
        var visited = new HashSet<String>();

        // Walk from entry points (no callers)
        for (var methodKey : callGraph.getAllMethods()) {
            // Only methods with no callers start a walk; a method reachable only through a cycle
            // gets no accesses recorded.
            if (callGraph.getCallers(methodKey).isEmpty()) {
                propagateTopDown(
                    methodKey,
                    Collections.emptySet(),
                    new ArrayList<>(),
                    contexts,
                    callGraph,
                    visited,
                    results
                );
            }
        }

        return Collections.unmodifiableList(results);
    }

    /**
     * Builds the MethodLockContext for a single method by scanning its effects.
     *
     * @param methodKey the method key
     * @param store the analysis store
     * @return the lock context
     */
    private @NonNull MethodLockContext buildContextForMethod(
            @NonNull String methodKey,
            @NonNull ProjectAnalysisStore store) {
        var summaryOpt = store.getSummary(methodKey);
        // A method without a summary gets an empty context rather than being dropped, so
        // propagation still walks through it.
        if (summaryOpt.isEmpty()) {
            return new MethodLockContext(
                methodKey,
                Collections.emptySet(),
                Collections.emptySet(),
                Collections.emptyList(),
                false
            );
        }

        var summary = summaryOpt.get();
        var locksAcquired = new HashSet<String>();
        var locksReleased = new HashSet<String>();
        boolean isSynchronized = false;

        for (var effect : summary.getConcurrencyEffects()) {
            switch (effect) {
                case ConcurrencyEffect.LockAcquire la ->
                    locksAcquired.add(normalizeLock(la.lockExpression()));
                case ConcurrencyEffect.LockRelease lr ->
                    locksReleased.add(normalizeLock(lr.lockExpression()));
                case ConcurrencyEffect.SynchronizedBlock sb -> {
                    // A synchronized block counts as acquiring its monitor, the same as an
                    // explicit lock acquire.
                    locksAcquired.add(normalizeLock(sb.monitorExpression()));
                    isSynchronized = true;
                }
                case ConcurrencyEffect.VolatileRead vr -> {
                    // Volatile reads don't acquire locks
                }
                case ConcurrencyEffect.VolatileWrite vw -> {
                    // Volatile writes don't acquire locks
                }
            }
        }

        // The summary records the fields the method writes by name, with no per-write lock
        // context; the method's own acquired locks are added when propagating. Starred names
        // stand for groups of fields (receiver, arguments, ...), not for a field.
        var fieldAccesses = new ArrayList<FieldAccessWithLocks>();
        for (var field : summary.getModifiedFields()) {
            if (!field.startsWith("*")) {
                fieldAccesses.add(new FieldAccessWithLocks("this." + field, true, Set.of()));
            }
        }

        return new MethodLockContext(
            methodKey,
            locksAcquired,
            locksReleased,
            fieldAccesses,
            isSynchronized
        );
    }

    /**
     * Recursively propagates locks top-down through the call graph.
     *
     * <p>For each method, the effective lock set is the union of the locks held
     * along the call chain plus the method's own acquired locks. Field
     * accesses in each method inherit this effective lock set.</p>
     *
     * @param methodKey the current method
     * @param callerLocks locks held along the call chain so far
     * @param callChain the current call chain from entry point
     * @param contexts all method lock contexts
     * @param callGraph the project call graph
     * @param visited visited methods, each with the locks held on entry (for cycle detection)
     * @param results accumulated field access results
     */
    private void propagateTopDown(
            @NonNull String methodKey,
            @NonNull Set<String> callerLocks,
            @NonNull List<String> callChain,
            @NonNull Map<String, MethodLockContext> contexts,
            @NonNull ProjectCallGraph callGraph,
            @NonNull Set<String> visited,
            @NonNull List<CrossMethodFieldAccess> results) {

        // Marked before the null-context check, so a method without a context is still skipped on
        // later visits with the same locks. Locks only grow along a chain, so cycles end.
        if (!visited.add(visitKey(methodKey, callerLocks))) {
            return;
        }

        var currentChain = new ArrayList<>(callChain);
        currentChain.add(methodKey);

        var ctx = contexts.get(methodKey);
        // A method with no context stops the walk, so its callees are not reached through it.
        if (ctx == null) {
            return;
        }

        // Effective lock set = caller locks + this method's acquired locks
        var effectiveLocks = new HashSet<>(callerLocks);
        effectiveLocks.addAll(ctx.locksAcquired());
        // Released locks are not removed from the effective lock set

        // Attach effective locks to field accesses from this method
        for (var fa : ctx.fieldAccesses()) {
            // A fresh set per access, so each record's lock set holds locks held at that access in
            // addition to the method's own.
            var fullLocks = new HashSet<>(effectiveLocks);
            fullLocks.addAll(fa.heldLocks());
            results.add(new CrossMethodFieldAccess(fa, currentChain, fullLocks));
        }

        // Propagate to callees (respecting recursion bounds)
        for (var calleeKey : callGraph.getCallees(methodKey)) {
            // The visited check at entry already stops revisits; this skip avoids the call for
            // recursive callees.
            if (callGraph.isRecursive(calleeKey) && visited.contains(visitKey(calleeKey, effectiveLocks))) {
                // Recursive cycle: stop infinite recursion (callee already visited)
                continue;
            }
            // The callee inherits effectiveLocks, which excludes per-access held locks.
            propagateTopDown(calleeKey, effectiveLocks, currentChain, contexts, callGraph, visited, results);
        }
    }

    /**
     * Key of a method visit: the method with the locks held on entry, in sorted order.
     */
    private static @NonNull String visitKey(@NonNull String methodKey, @NonNull Set<String> locks) {
        return methodKey + " " + new TreeSet<>(locks);
    }

    /**
     * Normalizes a lock expression for consistent comparison.
     *
     * @param lockExpression the raw lock expression from the AST
     * @return normalized lock expression
     */
    private static @NonNull String normalizeLock(@NonNull String lockExpression) {
        // A synchronized monitor is recorded with its parentheses, "(this.lock)"; they are
        // dropped so it matches "lock".
        return LocksetAnalyzer.normalizeLockId(ConcurrencyPrimitiveDetector.stripParentheses(lockExpression));
    }
}
