package io.github.cydebex.javafv.incremental;

import io.github.cydebex.javafv.analyzer.crossfile.ProjectCallGraph;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Computes the transitive invalidation set for incremental verification.
 *
 * <p>Uses BFS on the REVERSED call graph to find all transitive callers
 * of changed methods (caller invalidation propagation). When method M
 * changes, all methods that transitively call M must be re-verified.
 *
 * <p>Virtual dispatch handling: targets of VIRTUAL_DISPATCH edges leaving
 * an invalidated method are invalidated as well.
 *
 * <p><b>Thread-safety:</b> Stateless, thread-safe.
 *
 * @see IncrementalCache
 * @see MethodContentHasher
 * @see ProjectCallGraph#getCallers(String)
 */
public final class InvalidationComputer {

    private InvalidationComputer() {
        // Utility class - no instantiation
    }

    /**
     * Computes the transitive caller invalidation set from changed methods.
     *
     * <p>BFS forward from each changed method in the reversed call graph
     * collects all transitive callers. Results are unioned into a single set.
     *
     * @param changedMethods       methods whose code changed (hash mismatch); must not be {@code null}
     * @param graph                project call graph for transitive caller lookup; must not be {@code null}
     * @return set of methods needing re-verification (changed methods + all transitive callers); NEVER {@code null}
     * @throws NullPointerException if any parameter is {@code null}
     */
    public static @NonNull Set<String> computeInvalidationSet(@NonNull Set<String> changedMethods,
                                                                @NonNull ProjectCallGraph graph) {
        Objects.requireNonNull(changedMethods, "changedMethods must not be null");
        Objects.requireNonNull(graph, "graph must not be null");

        return bfsInvalidation(changedMethods, graph);
    }

    /**
     * Computes the transitive caller invalidation set, including methods
     * invalidated by class structure changes.
     *
     * <p>When a class's structure hash changes (field/hierarchy/interface changes),
     * ALL methods in that class are invalidated, then transitive callers are
     * added via BFS.
     *
     * @param changedMethods           methods whose code changed; must not be {@code null}
     * @param classStructureInvalidated methods invalidated by class structure change; must not be {@code null}
     * @param graph                    project call graph; must not be {@code null}
     * @return union of changedMethods, classStructureInvalidated, and all transitive callers; NEVER {@code null}
     * @throws NullPointerException if any parameter is {@code null}
     */
    public static @NonNull Set<String> computeInvalidationSet(@NonNull Set<String> changedMethods,
                                                                @NonNull Set<String> classStructureInvalidated,
                                                                @NonNull ProjectCallGraph graph) {
        Objects.requireNonNull(changedMethods, "changedMethods must not be null");
        Objects.requireNonNull(classStructureInvalidated, "classStructureInvalidated must not be null");
        Objects.requireNonNull(graph, "graph must not be null");

        Set<String> allChanged = new LinkedHashSet<>(changedMethods);
        allChanged.addAll(classStructureInvalidated);

        return bfsInvalidation(allChanged, graph);
    }

    /**
     * BFS from seed methods following reversed call graph edges.
     *
     * <p>For each changed method:
     * <ol>
     *   <li>Add to visited set</li>
     *   <li>Get callers from ProjectCallGraph.getCallers()</li>
     *   <li>For each caller not yet visited: add to worklist</li>
     *   <li>Check virtual dispatch: add the targets of its VIRTUAL_DISPATCH edges to worklist</li>
     * </ol>
     *
     * @param seeds  initial set of changed methods
     * @param graph  project call graph
     * @return complete invalidation set (seeds + all transitive callers)
     */
    private static @NonNull Set<String> bfsInvalidation(@NonNull Set<String> seeds,
                                                          @NonNull ProjectCallGraph graph) {
        Set<String> visited = new LinkedHashSet<>();
        Deque<String> worklist = new ArrayDeque<>(seeds);

        while (!worklist.isEmpty()) {
            // A node can sit in the worklist more than once; the visited check below makes sure it
            // is expanded only once.
            String current = worklist.poll();
            // Marking on dequeue is what ends the loop on call-graph cycles, for example a
            // recursive method.
            if (!visited.add(current)) {
                // Already visited - skip
                continue;
            }

            // Step 1: Get callers from reversed graph
            Set<String> callers = graph.getCallers(current);
            for (String caller : callers) {
                if (!visited.contains(caller)) {
                    // Only callers are followed, so a changed method never invalidates the methods
                    // it calls; callee changes reach it through the callers of that callee.
                    worklist.add(caller);
                }
            }

            // Step 2: Virtual dispatch - add dispatch targets to worklist
            handleVirtualDispatch(current, graph, visited, worklist);
        }

        // Seeds are always included, even when the graph knows nothing about them, provided
        // getCallers and getDetailedEdges return empty sets for unknown keys.
        return visited;
    }

    /**
     * Handles virtual dispatch invalidation for a single method.
     *
     * <p>Scans the outgoing edges of {@code methodKey} for VIRTUAL_DISPATCH edges
     * and adds their callee methods to the worklist.
     *
     * @param methodKey method being processed
     * @param graph      project call graph
     * @param visited    already-visited methods (to avoid re-processing)
     * @param worklist   current worklist (dispatch targets added here)
     */
    private static void handleVirtualDispatch(@NonNull String methodKey,
                                               @NonNull ProjectCallGraph graph,
                                               @NonNull Set<String> visited,
                                               @NonNull Deque<String> worklist) {
        Set<ProjectCallGraph.CallEdge> edges = graph.getDetailedEdges(methodKey);
        for (ProjectCallGraph.CallEdge edge : edges) {
            if (edge.kind() == ProjectCallGraph.EdgeKind.VIRTUAL_DISPATCH) {
                // Add the callee of the dispatch edge to the worklist
                String dispatchTarget = edge.calleeKey();
                if (!visited.contains(dispatchTarget)) {
                    worklist.add(dispatchTarget);
                }
            }
        }
    }
}
