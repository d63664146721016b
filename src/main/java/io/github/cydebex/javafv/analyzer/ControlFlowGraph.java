package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.Tree;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Control Flow Graph (CFG) representing the control flow structure of a method.
 * <p>
 * The CFG is a directed graph where nodes represent program points (statements),
 * and edges represent possible control flow transitions between statements.
 * This representation enables control flow analysis such as reachability analysis.
 * </p>
 * <h2>Graph Structure</h2>
 * <p>
 * The CFG consists of:
 * </p>
 * <ul>
 *   <li><b>Entry Node:</b> Unique entry point of the method</li>
 *   <li><b>Exit Node:</b> Unique exit point of the method</li>
 *   <li><b>Regular Nodes:</b> Statements and expressions from the AST</li>
 *   <li><b>Edges:</b> Control flow transitions</li>
 * </ul>
 * <h2>Thread Safety</h2>
 * <p>
 * This class is not thread-safe.
 * </p>
 * <h2>Example Usage</h2>
 * <pre>{@code
 * // Check if exit is reachable
 * boolean canComplete = cfg.isExitReachable();
 *
 * // Visit all nodes reachable from the entry
 * cfg.traverse(node -> {
 *     System.out.println("Visiting: " + node);
 * });
 * }</pre>
 *
 * @see CFGNode
 * @see CFGEdge
 * @see ControlFlowInfo
 */
public final class ControlFlowGraph {

    /**
     * The unique entry node of this CFG.
     * Represents the method entry point.
     */
    private final CFGNode entry;

    /**
     * The unique exit node of this CFG.
     * Represents all possible method exits.
     */
    private final CFGNode exit;

    /**
     * Maps AST trees to CFG nodes for correlation.
     * Useful for analyzer queries like "was this statement executed?"
     * Each tree maps to a SET of CFG nodes (one tree can have multiple execution points).
     */
    private final Map<Tree, Set<CFGNode>> nodesByTree;

    /**
     * All edges added through {@link #addEdge(CFGEdge)}.
     */
    private final Set<CFGEdge> allEdges;

    /**
     * Constructs a control flow graph with the specified entry and exit nodes.
     * <p>
     * The graph is initialized without edges; edges are added during construction
     * via the package-private {@code addEdge} methods.
     * </p>
     *
     * @param entry the entry node (must not be null)
     * @param exit  the exit node (must not be null)
     * @throws NullPointerException if entry or exit is null
     */
    public ControlFlowGraph(@NonNull CFGNode entry, @NonNull CFGNode exit) {
        // The graph never holds a null entry or exit, so traversal and reachability start from a
        // real node without further checks.
        this.entry = Objects.requireNonNull(entry, "entry must not be null");
        this.exit = Objects.requireNonNull(exit, "exit must not be null");
        this.nodesByTree = new HashMap<>();
        this.allEdges = new HashSet<>();

        // Register entry and exit nodes
        registerNode(entry);
        // Entry and exit are registered up front so getAllNodes includes them even before any edge
        // is added.
        registerNode(exit);
    }

    /**
     * Returns the entry node of this CFG.
     * <p>
     * The entry node represents the starting point of method execution.
     * </p>
     *
     * @return the entry node (never null)
     */
    public @NonNull CFGNode getEntry() {
        return entry;
    }

    /**
     * Returns the exit node of this CFG.
     * <p>
     * The exit node represents all possible method exits.
     * </p>
     *
     * @return the exit node (never null)
     */
    public @NonNull CFGNode getExit() {
        return exit;
    }

    /**
     * Returns the successors of the specified node.
     * <p>
     * Successors represent all possible next execution points from this node.
     * </p>
     *
     * @param node the node to query (must not be null)
     * @return set of successor nodes (never null, may be empty)
     * @throws NullPointerException if node is null
     */
    public @NonNull Set<CFGNode> getSuccessors(@NonNull CFGNode node) {
        Objects.requireNonNull(node, "node must not be null");
        // Returns the node's own set as CFGNode provides it; this method adds no copy or wrapper.
        return node.getSuccessors();
    }

    /**
     * Returns the predecessors of the specified node.
     * <p>
     * Predecessors represent all possible previous execution points to this node.
     * </p>
     *
     * @param node the node to query (must not be null)
     * @return set of predecessor nodes (never null, may be empty)
     * @throws NullPointerException if node is null
     */
    public @NonNull Set<CFGNode> getPredecessors(@NonNull CFGNode node) {
        Objects.requireNonNull(node, "node must not be null");
        return node.getPredecessors();
    }

    /**
     * Registers a node in the tree-to-nodes mapping.
     * <p>
     * Multiple nodes can map to the same tree.
     * </p>
     *
     * @param node the node to register (must not be null)
     * @throws NullPointerException if node is null
     */
    void registerNode(@NonNull CFGNode node) {
        Objects.requireNonNull(node, "node must not be null");
        // Keyed by the node's AST tree, so several CFG nodes for one tree share a bucket; the set
        // ignores re-registering the same node, which makes repeated calls from addEdge harmless.
        nodesByTree.computeIfAbsent(node.getNode(), k -> new HashSet<>()).add(node);
    }

    /**
     * Returns all CFG nodes associated with the specified AST tree.
     * <p>
     * Multiple nodes may map to the same tree.
     * Common use case: analyzer queries like "Was this statement executed?"
     * </p>
     *
     * @param tree the AST tree to query (must not be null)
     * @return unmodifiable set of CFG nodes (never null, may be empty)
     * @throws NullPointerException if tree is null
     */
    public @NonNull Set<CFGNode> getNodesForTree(@NonNull Tree tree) {
        Objects.requireNonNull(tree, "tree must not be null");
        Set<CFGNode> nodes = nodesByTree.get(tree);
        // The live bucket is wrapped, not copied, so callers see later registrations but cannot
        // add to it.
        return nodes != null ? Collections.unmodifiableSet(nodes) : Collections.emptySet();
    }

    /**
     * Returns the single CFG node associated with the specified AST tree.
     * <p>
     * This is a convenience method for cases where you expect only one node.
     * If no node or more than one node exists, returns null.
     * </p>
     *
     * @param tree the AST tree to query (must not be null)
     * @return the only CFG node, or null if there is not exactly one
     * @throws NullPointerException if tree is null
     */
    public @Nullable CFGNode getNodeForTree(@NonNull Tree tree) {
        Objects.requireNonNull(tree, "tree must not be null");
        Set<CFGNode> nodes = nodesByTree.get(tree);
        // Null covers both "no node" and "ambiguous"; callers that must tell these apart should
        // use getNodesForTree.
        return (nodes != null && nodes.size() == 1) ? nodes.iterator().next() : null;
    }

    /**
     * Adds a directed edge from source to target (package-private, used by builder).
     * <p>
     * This only links the nodes as successor and predecessor; no {@link CFGEdge}
     * is recorded. To record an edge object, use {@link #addEdge(CFGEdge)}.
     * </p>
     *
     * @param source the source node (must not be null)
     * @param target the target node (must not be null)
     * @throws NullPointerException if source or target is null
     */
    void addEdge(@NonNull CFGNode source, @NonNull CFGNode target) {
        Objects.requireNonNull(source, "source must not be null");
        Objects.requireNonNull(target, "target must not be null");

        // Add bidirectional connection
        source.addSuccessor(target);
        // Both directions are linked so getSuccessors and getPredecessors stay consistent with
        // each other.
        target.addPredecessor(source);

        // Register nodes if not already registered
        registerNode(source);
        // Registration makes nodes reachable only through edges still appear in getAllNodes and
        // getNodesForTree.
        registerNode(target);
    }

    /**
     * Removes a directed edge from source to target (package-private, used by builder).
     *
     * @param source the source node (must not be null)
     * @param target the target node (must not be null)
     * @return true if both the successor and the predecessor link were removed, false otherwise
     * @throws NullPointerException if source or target is null
     */
    boolean removeEdge(@NonNull CFGNode source, @NonNull CFGNode target) {
        Objects.requireNonNull(source, "source must not be null");
        Objects.requireNonNull(target, "target must not be null");

        // Remove bidirectional connection
        boolean removedSuccessor = source.removeSuccessor(target);
        // Both removals run even if the first fails, so a half-linked pair is still fully
        // unlinked.
        boolean removedPredecessor = target.removePredecessor(source);

        // False when either link was missing, e.g. an edge that was never added returns false and
        // changes nothing.
        return removedSuccessor && removedPredecessor;
    }

    /**
     * Adds a directed edge to the graph (package-private, used by builder).
     * <p>
     * This method handles:
     * </p>
     * <ul>
     *   <li>Integration with CFGNode's edge tracking</li>
     *   <li>Successor/predecessor links</li>
     *   <li>Node registration</li>
     * </ul>
     *
     * @param edge the edge to add (must not be null)
     * @throws NullPointerException if edge is null
     */
    void addEdge(@NonNull CFGEdge edge) {
        Objects.requireNonNull(edge, "edge must not be null");

        // An edge object added here becomes visible to getEdgesBetween and getAllEdges, unlike the
        // two-node addEdge.
        CFGNode source = edge.getSource();
        CFGNode target = edge.getTarget();

        // Add edge to source's outgoing edges (integrated with CFGNode)
        source.addOutgoingEdge(edge);

        // Add to global edge set
        allEdges.add(edge);

        // Also maintain successor/predecessor relationships
        source.addSuccessor(target);
        // The plain links are kept as well, because traversal and reachability read successors,
        // not edge objects.
        target.addPredecessor(source);

        // Register both nodes
        registerNode(source);
        registerNode(target);
    }

    /**
     * Returns all edges between the specified source and target nodes.
     *
     * @param source the source node (must not be null)
     * @param target the target node (must not be null)
     * @return unmodifiable set of edges from source to target (may be empty)
     */
    public @NonNull Set<CFGEdge> getEdgesBetween(@NonNull CFGNode source, @NonNull CFGNode target) {
        Objects.requireNonNull(source, "source must not be null");
        Objects.requireNonNull(target, "target must not be null");

        Set<CFGEdge> result = new HashSet<>();
        for (CFGEdge edge : source.getOutgoingEdges()) {
            // Identity comparison: only an edge to this exact target node counts, not one to an
            // equal node.
            if (edge.getTarget() == target) {
                result.add(edge);
            }
        }

        // Built fresh per call, so a result set never reflects later changes to the graph.
        return Collections.unmodifiableSet(result);
    }

    /**
     * Returns all edges in the graph.
     *
     * @return unmodifiable set of all edges (never null, may be empty)
     */
    public @NonNull Set<CFGEdge> getAllEdges() {
        return Collections.unmodifiableSet(allEdges);
    }

    /**
     * Returns all nodes in the graph.
     * <p>
     * Includes entry, exit, and all registered nodes.
     * </p>
     *
     * @return unmodifiable set of all nodes (never null)
     */
    public @NonNull Set<CFGNode> getAllNodes() {
        // Rebuilt from the tree index on every call, so the cost grows with node count; a node in
        // several buckets is counted once.
        Set<CFGNode> allNodes = new HashSet<>();
        for (Set<CFGNode> nodes : nodesByTree.values()) {
            allNodes.addAll(nodes);
        }
        return Collections.unmodifiableSet(allNodes);
    }

    /**
     * Traverses the graph from the entry node, invoking the visitor on each reachable node.
     * <p>
     * Nodes are visited in depth-first order.
     * </p>
     *
     * @param visitor the visitor to invoke on each node (must not be null)
     * @throws NullPointerException if visitor is null
     */
    public void traverse(@NonNull CFGVisitor visitor) {
        Objects.requireNonNull(visitor, "visitor must not be null");
        // The visited set stops cycles such as loops from recursing forever; each reachable node
        // is visited exactly once.
        Set<CFGNode> visited = new HashSet<>();
        traverseHelper(entry, visitor, visited);
    }

    /**
     * Helper method for depth-first traversal.
     *
     * @param node the current node
     * @param visitor the visitor to invoke
     * @param visited the set of already visited nodes
     */
    private void traverseHelper(@NonNull CFGNode node, @NonNull CFGVisitor visitor,
                                 @NonNull Set<CFGNode> visited) {
        if (visited.contains(node)) {
            return;
        }

        visited.add(node);
        // Marked before visiting, so a visitor that reaches back to this node cannot trigger a
        // second visit.
        visitor.visit(node);

        for (CFGNode successor : node.getSuccessors()) {
            // Recursion depth grows with the longest acyclic path, so very long methods can
            // exhaust the stack.
            traverseHelper(successor, visitor, visited);
        }
    }

    /**
     * Checks if the exit node is reachable from the entry node.
     *
     * @return true if exit is reachable, false otherwise
     */
    public boolean isExitReachable() {
        Set<CFGNode> visited = new HashSet<>();
        // A fresh visited set per call keeps results independent between queries.
        return isReachable(entry, exit, visited);
    }

    /**
     * Helper method to check reachability between two nodes.
     *
     * @param from the source node
     * @param to the target node
     * @param visited the set of visited nodes
     * @return true if to is reachable from from
     */
    private boolean isReachable(@NonNull CFGNode from, @NonNull CFGNode to,
                                 @NonNull Set<CFGNode> visited) {
        // Checked before the visited test so reaching the target succeeds even if it was seen on
        // another path.
        if (from.equals(to)) {
            return true;
        }

        // A revisited node has already been fully explored or is on the current path, so exploring
        // it again cannot find a new route.
        if (visited.contains(from)) {
            return false;
        }

        visited.add(from);

        for (CFGNode successor : from.getSuccessors()) {
            if (isReachable(successor, to, visited)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        // Node count here recomputes getAllNodes, while edge count covers only edges added as
        // objects.
        return "ControlFlowGraph{" +
                "nodes=" + getAllNodes().size() +
                ", edges=" + allEdges.size() +
                ", entry=" + entry +
                ", exit=" + exit +
                '}';
    }

    /**
     * Visitor interface for traversing the CFG.
     * <p>
     * This functional interface allows clients to process each node in the graph
     * during traversal operations.
     * </p>
     */
    @FunctionalInterface
    public interface CFGVisitor {
        /**
         * Visits a node in the control flow graph.
         *
         * @param node the current node being visited (never null)
         */
        void visit(@NonNull CFGNode node);
    }
}
