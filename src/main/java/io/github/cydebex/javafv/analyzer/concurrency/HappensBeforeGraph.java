package io.github.cydebex.javafv.analyzer.concurrency;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Graph of happens-before edges for a single analysis run.
 *
 * <p>Edges are added during AST traversal and used by checkers to determine
 * whether two program events have a happens-before relationship (eliminating
 * false-positive data race warnings).
 *
 * <p>Stateful — unlike the stateless contract types — because the graph is
 * built incrementally as the checker visitor traverses the AST.
 *
 * <p>Not thread-safe: {@link #addEdge} and {@link #addAllEdges} mutate the
 * graph without synchronization.
 *
 * @see HappensBeforeEdge
 */
public final class HappensBeforeGraph {

    /**
     * Insertion order is kept and duplicates are allowed; edges are never removed or deduplicated.
     */
    private final List<HappensBeforeEdge> edges = new ArrayList<>();

    /**
     * Factory method to create a fresh empty graph.
     *
     * @return empty HappensBeforeGraph
     */
    public static @NonNull HappensBeforeGraph empty() {
        // Each call returns a new, independent instance; nothing is shared between graphs.
        return new HappensBeforeGraph();
    }

    /**
     * Add a single happens-before edge.
     *
     * @param edge non-null edge to record
     * @throws NullPointerException if edge is null
     */
    public void addEdge(@NonNull final HappensBeforeEdge edge) {
        // Rejects null here so every stored edge is non-null, which the rule filter relies on.
        java.util.Objects.requireNonNull(edge, "edge must not be null");
        edges.add(edge);
    }

    /**
     * Add all edges from the provided collection.
     *
     * @param newEdges edges to add
     * @throws NullPointerException if newEdges is null or contains null
     */
    public void addAllEdges(@NonNull final Collection<? extends HappensBeforeEdge> newEdges) {
        java.util.Objects.requireNonNull(newEdges, "newEdges must not be null");
        // Edges before a null element are already added when the exception is thrown, so a failed
        // call can leave the graph partly extended.
        for (HappensBeforeEdge edge : newEdges) {
            java.util.Objects.requireNonNull(edge, "edge in collection must not be null");
            edges.add(edge);
        }
    }

    /**
     * Immutable view of all edges currently in the graph.
     *
     * @return all edges added so far
     */
    public @NonNull List<HappensBeforeEdge> getEdges() {
        // Snapshot: later additions do not show up in a list already returned.
        return List.copyOf(edges);
    }

    /**
     * Return only the edges matching a specific rule.
     *
     * @param rule the HappensBeforeRule to filter by
     * @return filtered list of edges
     * @throws NullPointerException if rule is null
     */
    public @NonNull List<HappensBeforeEdge> getEdgesByRule(final HappensBeforeEdge.@NonNull HappensBeforeRule rule) {
        java.util.Objects.requireNonNull(rule, "rule must not be null");
        // Filters on the reported rule, not the record type, so THREAD_START also returns
        // ForkJoinEdges and MONITOR_UNLOCK_LOCK also returns LockEdges. Result order follows
        // insertion order.
        return edges.stream()
                .filter(e -> e.rule() == rule)
                .toList();
    }

    /**
     * Whether this graph contains no edges.
     *
     * @return {@code true} if no edges have been added
     */
    public boolean isEmpty() {
        return edges.isEmpty();
    }

    /**
     * Number of edges in the graph.
     *
     * @return edge count
     */
    public int size() {
        return edges.size();
    }
}
