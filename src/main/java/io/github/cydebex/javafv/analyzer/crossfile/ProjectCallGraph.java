package io.github.cydebex.javafv.analyzer.crossfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Call graph for lambda propagation analysis.
 *
 * <p>This immutable value object represents the complete call relationships
 * between methods in a project, including lambda-to-SAM and lambda-to-body edges
 * for effect propagation.
 *
 * @see EdgeKind
 * @see CallEdge
 */
public final class ProjectCallGraph {

    /**
     * Kind of call edge for effect propagation.
     */
    public enum EdgeKind {
        /** Normal method call (e.g., obj.method()). */
        DIRECT,
        /** Interface/abstract method call that may resolve to multiple implementations. */
        VIRTUAL_DISPATCH,
        /** Edge from lambda creation to its SAM interface method. */
        LAMBDA_TO_SAM,
        /** Edge from lambda creation to the lambda body method. */
        LAMBDA_TO_BODY,
        /** Static method call (e.g., ClassName.staticMethod()). */
        STATIC,
        /** Constructor invocation (e.g., new ClassName()). */
        CONSTRUCTOR
    }

    /**
     * Detailed call edge for edge classification.
     *
     * <p>Captures caller, callee, and the kind of call relationship for
     * effect propagation analysis.
     *
     * @param callerKey caller method key (must not be null)
     * @param calleeKey callee method key (must not be null)
     * @param kind      kind of call edge (must not be null)
     */
    public record CallEdge(
        @NonNull String callerKey,
        @NonNull String calleeKey,
        @NonNull EdgeKind kind
    ) {
        /**
         * The compact constructor rejects nulls so that equals and hashCode on set members never
         * see null components.
         */
        public CallEdge {
            Objects.requireNonNull(callerKey, "callerKey must not be null");
            Objects.requireNonNull(calleeKey, "calleeKey must not be null");
            Objects.requireNonNull(kind, "kind must not be null");
        }
    }

    // All fields are deeply immutable
    private final Map<String, Set<String>> callees;
    /**
     * The inverse of callees. The Builder fills both maps from the same addEdge calls.
     */
    private final Map<String, Set<String>> callers;
    private final Set<String> allMethods;
    /**
     * This set holds only what addLeafNode supplied and is never computed from callees. A method
     * with no callees is not a leaf unless it was added explicitly.
     */
    private final Set<String> leafNodes;
    /**
     * Holds only LAMBDA_TO_SAM edges; LAMBDA_TO_BODY edges are not included. The field takes no
     * part in equals or hashCode.
     */
    private final Map<String, Set<String>> lambdaEdges;
    /**
     * Membership comes only from markRecursive. No cycle detection is done here.
     */
    private final Set<String> recursiveMethods;
    /**
     * This list is taken from withTopologicalOrder as supplied and is never checked against the
     * edges. It is excluded from equals and hashCode.
     */
    private final List<String> topologicalOrder;
    /**
     * Edges are keyed by (caller, callee, kind), so the same pair added with two different kinds
     * counts as two edges. getEdgeCount reflects this.
     */
    private final Set<CallEdge> detailedEdges;

    /**
     * Private constructor - use Builder or empty() factory.
     */
    private ProjectCallGraph(
        @NonNull Map<String, Set<String>> callees,
        @NonNull Map<String, Set<String>> callers,
        @NonNull Set<String> allMethods,
        @NonNull Set<String> leafNodes,
        @NonNull Map<String, Set<String>> lambdaEdges,
        @NonNull Set<String> recursiveMethods,
        @NonNull List<String> topologicalOrder,
        @NonNull Set<CallEdge> detailedEdges
    ) {
        // Copying on construction means later Builder changes cannot reach a graph that was
        // already built.
        this.callees = deepCopyMapSet(callees);
        this.callers = deepCopyMapSet(callers);
        this.allMethods = Collections.unmodifiableSet(new HashSet<>(allMethods));
        this.leafNodes = Collections.unmodifiableSet(new HashSet<>(leafNodes));
        this.lambdaEdges = deepCopyMapSet(lambdaEdges);
        this.recursiveMethods = Collections.unmodifiableSet(new HashSet<>(recursiveMethods));
        this.topologicalOrder = Collections.unmodifiableList(new ArrayList<>(topologicalOrder));
        this.detailedEdges = Collections.unmodifiableSet(new HashSet<>(detailedEdges));
    }

    /**
     * Create an empty call graph.
     *
     * @return an empty ProjectCallGraph
     */
    public static @NonNull ProjectCallGraph empty() {
        return new ProjectCallGraph(
            Collections.emptyMap(),
            Collections.emptyMap(),
            Collections.emptySet(),
            Collections.emptySet(),
            Collections.emptyMap(),
            Collections.emptySet(),
            Collections.emptyList(),
            Collections.emptySet()
        );
    }

    /**
     * Get callees for a method.
     *
     * @param methodKey method key (must not be null)
     * @return set of callee method keys (never null)
     * @throws NullPointerException if methodKey is null
     */
    public @NonNull Set<String> getCallees(@NonNull String methodKey) {
        Objects.requireNonNull(methodKey, "methodKey must not be null");
        Set<String> result = callees.get(methodKey);
        return result != null ? result : Collections.emptySet();
    }

    /**
     * Get callers of a method.
     *
     * @param methodKey method key (must not be null)
     * @return set of caller method keys (never null)
     * @throws NullPointerException if methodKey is null
     */
    public @NonNull Set<String> getCallers(@NonNull String methodKey) {
        Objects.requireNonNull(methodKey, "methodKey must not be null");
        Set<String> result = callers.get(methodKey);
        return result != null ? result : Collections.emptySet();
    }

    /**
     * Check if a method is a leaf node (has no callees).
     *
     * @param methodKey method key (must not be null)
     * @return true if the method is a leaf node
     * @throws NullPointerException if methodKey is null
     */
    public boolean isLeafNode(@NonNull String methodKey) {
        Objects.requireNonNull(methodKey, "methodKey must not be null");
        return leafNodes.contains(methodKey);
    }

    /**
     * Check if a method is recursive (calls itself directly or indirectly).
     *
     * @param methodKey method key (must not be null)
     * @return true if the method is recursive
     * @throws NullPointerException if methodKey is null
     */
    public boolean isRecursive(@NonNull String methodKey) {
        Objects.requireNonNull(methodKey, "methodKey must not be null");
        return recursiveMethods.contains(methodKey);
    }

    /**
     * Get detailed edges originating from a method.
     *
     * @param callerKey caller method key (must not be null)
     * @return set of detailed call edges (never null)
     * @throws NullPointerException if callerKey is null
     */
    public @NonNull Set<CallEdge> getDetailedEdges(@NonNull String callerKey) {
        Objects.requireNonNull(callerKey, "callerKey must not be null");
        // This is a linear scan over every edge on each call, because no per-caller index of
        // detailed edges is kept.
        Set<CallEdge> result = new HashSet<>();
        for (CallEdge edge : detailedEdges) {
            if (edge.callerKey().equals(callerKey)) {
                result.add(edge);
            }
        }
        return Collections.unmodifiableSet(result);
    }

    /**
     * Get the topological ordering for analysis.
     *
     * @return unmodifiable list of method keys in topological order (never null)
     */
    public @NonNull List<String> getTopologicalOrder() {
        return topologicalOrder;
    }

    /**
     * Get all methods in the call graph.
     *
     * @return unmodifiable set of method keys (never null)
     */
    public @NonNull Set<String> getAllMethods() {
        return allMethods;
    }

    /**
     * Get the number of edges in the call graph.
     *
     * @return edge count
     */
    public int getEdgeCount() {
        return detailedEdges.size();
    }

    /**
     * Check if the call graph is empty.
     *
     * @return true if there are no methods or edges
     */
    public boolean isEmpty() {
        // A graph that holds methods but no edges is not empty.
        return allMethods.isEmpty() && detailedEdges.isEmpty();
    }

    private static Map<String, Set<String>> deepCopyMapSet(Map<String, Set<String>> source) {
        Map<String, Set<String>> copy = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : source.entrySet()) {
            // Inner sets are wrapped as well, so getCallees and getCallers can return them
            // directly without another copy.
            copy.put(entry.getKey(), Collections.unmodifiableSet(new HashSet<>(entry.getValue())));
        }
        return Collections.unmodifiableMap(copy);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProjectCallGraph that = (ProjectCallGraph) o;
        // lambdaEdges and topologicalOrder are excluded, so two graphs that differ only in those
        // compare equal.
        return callees.equals(that.callees)
            && callers.equals(that.callers)
            && allMethods.equals(that.allMethods)
            && leafNodes.equals(that.leafNodes)
            && recursiveMethods.equals(that.recursiveMethods)
            && detailedEdges.equals(that.detailedEdges);
    }

    @Override
    public int hashCode() {
        return Objects.hash(callees, callers, allMethods, leafNodes, recursiveMethods, detailedEdges);
    }

    @Override
    public String toString() {
        return String.format("ProjectCallGraph{methods=%d, edges=%d, leafNodes=%d, recursive=%d}",
            allMethods.size(), detailedEdges.size(), leafNodes.size(), recursiveMethods.size());
    }

    /**
     * Builder for ProjectCallGraph.
     */
    public static final class Builder {
        private final Map<String, Set<String>> callees = new HashMap<>();
        private final Map<String, Set<String>> callers = new HashMap<>();
        private final Set<String> allMethods = new HashSet<>();
        private final Set<String> leafNodes = new HashSet<>();
        private final Map<String, Set<String>> lambdaEdges = new HashMap<>();
        private final Set<String> recursiveMethods = new HashSet<>();
        private final Set<CallEdge> detailedEdges = new HashSet<>();
        private List<String> topologicalOrder = new ArrayList<>();

        /**
         * Add an edge to the call graph.
         *
         * @param callerKey caller method key (must not be null)
         * @param calleeKey callee method key (must not be null)
         * @param kind      edge kind (must not be null)
         * @return this builder (never null)
         * @throws NullPointerException if any argument is null
         */
        public @NonNull Builder addEdge(
            @NonNull String callerKey,
            @NonNull String calleeKey,
            @NonNull EdgeKind kind
        ) {
            Objects.requireNonNull(callerKey, "callerKey must not be null");
            Objects.requireNonNull(calleeKey, "calleeKey must not be null");
            Objects.requireNonNull(kind, "kind must not be null");

            callees.computeIfAbsent(callerKey, k -> new HashSet<>()).add(calleeKey);
            callers.computeIfAbsent(calleeKey, k -> new HashSet<>()).add(callerKey);
            // Both endpoints are registered, so a method seen only as a callee still appears in
            // getAllMethods.
            allMethods.add(callerKey);
            allMethods.add(calleeKey);
            detailedEdges.add(new CallEdge(callerKey, calleeKey, kind));

            if (kind == EdgeKind.LAMBDA_TO_SAM) {
                // Only the caller→SAM direction is recorded in lambdaEdges; callers continues to
                // hold the reverse direction for every kind.
                lambdaEdges.computeIfAbsent(callerKey, k -> new HashSet<>()).add(calleeKey);
            }

            return this;
        }

        /**
         * Add a leaf node to the call graph.
         *
         * @param methodKey method key (must not be null)
         * @return this builder (never null)
         * @throws NullPointerException if methodKey is null
         */
        public @NonNull Builder addLeafNode(@NonNull String methodKey) {
            Objects.requireNonNull(methodKey, "methodKey must not be null");
            // Marking a method as a leaf does not check whether it already has callees.
            leafNodes.add(methodKey);
            allMethods.add(methodKey);
            return this;
        }

        /**
         * Add a method to the call graph.
         *
         * @param methodKey method key (must not be null)
         * @return this builder (never null)
         * @throws NullPointerException if methodKey is null
         */
        public @NonNull Builder addMethod(@NonNull String methodKey) {
            Objects.requireNonNull(methodKey, "methodKey must not be null");
            allMethods.add(methodKey);
            return this;
        }

        /**
         * Mark a method as recursive.
         *
         * @param methodKey method key (must not be null)
         * @return this builder (never null)
         * @throws NullPointerException if methodKey is null
         */
        public @NonNull Builder markRecursive(@NonNull String methodKey) {
            Objects.requireNonNull(methodKey, "methodKey must not be null");
            recursiveMethods.add(methodKey);
            return this;
        }

        /**
         * Set the topological ordering.
         *
         * @param order list of method keys in topological order (must not be null)
         * @return this builder (never null)
         * @throws NullPointerException if order is null
         */
        public @NonNull Builder withTopologicalOrder(@NonNull List<String> order) {
            Objects.requireNonNull(order, "order must not be null");
            // The list is copied, so later changes to the caller's list have no effect on the
            // builder.
            this.topologicalOrder = new ArrayList<>(order);
            return this;
        }

        /**
         * Build the immutable ProjectCallGraph.
         *
         * @return a new ProjectCallGraph (never null)
         */
        public @NonNull ProjectCallGraph build() {
            // The Builder can be used again after build. The constructor copies everything, so
            // each graph built stays independent.
            return new ProjectCallGraph(
                callees, callers, allMethods, leafNodes,
                lambdaEdges, recursiveMethods, topologicalOrder, detailedEdges);
        }
    }
}
