package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.Tree;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A node in the Control Flow Graph.
 *
 * <p>CFGNode represents a single statement or expression in the program.
 * It maintains references to successor and predecessor nodes, as well as
 * outgoing edges with labels indicating control flow type (normal or
 * exceptional).
 *
 * <ul>
 *   <li>Mutable (not a record) with mutable Set fields</li>
 *   <li>Maintains successors, predecessors, and outgoingEdges</li>
 *   <li>Uses identity equals/hashCode</li>
 * </ul>
 *
 * <p>Note: This class is NOT a record because it requires
 * mutable collections and circular references between nodes.
 */
public final class CFGNode {
    private final Tree node;
    /**
     * Successor and predecessor sets are kept separately; the builder must update both sides,
     * because adding a successor here does not add the matching predecessor on the other node.
     */
    private final Set<CFGNode> successors;
    private final Set<CFGNode> predecessors;
    private final Set<CFGEdge> outgoingEdges;

    /**
     * Creates a new CFG node wrapping the given AST node.
     *
     * @param node the AST node this CFG node represents
     * @throws NullPointerException if node is null
     */
    public CFGNode(@NonNull Tree node) {
        this.node = Objects.requireNonNull(node, "node must not be null");
        this.successors = new HashSet<>();
        this.predecessors = new HashSet<>();
        this.outgoingEdges = new HashSet<>();
    }

    /**
     * Gets the AST node this CFG node represents.
     *
     * @return the AST node
     */
    public @NonNull Tree getNode() {
        return node;
    }

    /**
     * Gets the set of successor nodes (unmodifiable).
     *
     * @return unmodifiable set of successors
     */
    public @NonNull Set<CFGNode> getSuccessors() {
        // Returns a read-only live view; it reflects later builder changes and is not a snapshot.
        return Collections.unmodifiableSet(successors);
    }

    /**
     * Gets the set of predecessor nodes (unmodifiable).
     *
     * @return unmodifiable set of predecessors
     */
    public @NonNull Set<CFGNode> getPredecessors() {
        return Collections.unmodifiableSet(predecessors);
    }

    /**
     * Adds a successor node to this node (package-private for builder access).
     *
     * @param successor the successor node to add
     */
    void addSuccessor(@NonNull CFGNode successor) {
        Objects.requireNonNull(successor, "successor must not be null");
        successors.add(successor);
    }

    /**
     * Adds a predecessor node to this node (package-private for builder access).
     *
     * @param predecessor the predecessor node to add
     */
    void addPredecessor(@NonNull CFGNode predecessor) {
        Objects.requireNonNull(predecessor, "predecessor must not be null");
        predecessors.add(predecessor);
    }

    /**
     * Adds an outgoing edge from this node (package-private for builder access).
     *
     * @param edge the edge to add
     * @throws IllegalArgumentException if the edge source is not this node
     */
    void addOutgoingEdge(@NonNull CFGEdge edge) {
        Objects.requireNonNull(edge, "edge must not be null");
        // Reference check: an edge must start at this exact node object, matching the identity
        // equality used for nodes.
        if (edge.getSource() != this) {
            throw new IllegalArgumentException("Edge source must be this node");
        }
        // Edges are not linked to the successor set; removing a successor leaves any edge to it in
        // place.
        outgoingEdges.add(edge);
    }

    /**
     * Gets the set of outgoing edges (unmodifiable).
     *
     * @return unmodifiable set of outgoing edges
     */
    public @NonNull Set<CFGEdge> getOutgoingEdges() {
        return Collections.unmodifiableSet(outgoingEdges);
    }

    /**
     * Removes a successor from this node (package-private).
     *
     * @param successor the successor to remove
     * @return true if the successor was removed, false if it wasn't present
     */
    boolean removeSuccessor(@NonNull CFGNode successor) {
        Objects.requireNonNull(successor, "successor must not be null");
        return successors.remove(successor);
    }

    /**
     * Removes a predecessor from this node (package-private).
     *
     * @param predecessor the predecessor to remove
     * @return true if the predecessor was removed, false if it wasn't present
     */
    boolean removePredecessor(@NonNull CFGNode predecessor) {
        Objects.requireNonNull(predecessor, "predecessor must not be null");
        return predecessors.remove(predecessor);
    }

    /**
     * Identity-based equality (reference equality).
     *
     * @param o the object to compare
     * @return true if this is the same object reference
     */
    @Override
    public boolean equals(Object o) {
        // Identity equality keeps two nodes for equal trees distinct and keeps hashing stable
        // while the mutable sets change; value equality over the neighbour sets could recurse
        // through cycles.
        return this == o;
    }

    /**
     * Identity-based hashCode.
     *
     * @return identity hash code
     */
    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    /**
     * Returns a string representation of this CFG node.
     *
     * @return string representation
     */
    @Override
    public String toString() {
        return "CFGNode{" +
                "node=" + node.getKind() +
                ", successors=" + successors.size() +
                ", predecessors=" + predecessors.size() +
                ", outgoingEdges=" + outgoingEdges.size() +
                '}';
    }
}
