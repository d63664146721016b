package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.Tree;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Backward dataflow analysis for live variables.
 *
 * <p>Computes which variables may be used before their next definition (are "live")
 * at each CFG node. A variable is live if it might be read along any path
 * from that point before being redefined.</p>
 *
 * <p>Classic backward dataflow with gen-kill framework:</p>
 * <ul>
 *   <li><b>gen[n]</b> = variables used in node n</li>
 *   <li><b>kill[n]</b> = variables defined in node n</li>
 *   <li><b>out[n]</b> = U { in[s]  | s  in  successors(n) }</li>
 *   <li><b>in[n]</b> = gen[n]  U  (out[n] - kill[n])</li>
 * </ul>
 *
 * <p>Worklist algorithm: process nodes from a worklist, iterate until
 * no changes occur. Since this is a powerset domain with union join (monotonic),
 * convergence is guaranteed without artificial iteration limits.</p>
 */
final class LiveVariablesAnalysis {

    private static final Logger LOGGER = LoggerFactory.getLogger(LiveVariablesAnalysis.class);

    /**
     * Compute live variables at each CFG node using backward dataflow analysis.
     *
     * @param cfg the control flow graph
     * @param usesByLocation map from tree location to variable names read
     * @param definitionsByVariable map from variable name to list of definitions
     * @return map from CFG node to set of live variable names
     * @throws NullPointerException if any parameter is null
     */
    @NonNull Map<CFGNode, Set<String>> compute(
        @NonNull ControlFlowGraph cfg,
        @NonNull Map<Tree, Set<String>> usesByLocation,
        @NonNull Map<String, List<Definition>> definitionsByVariable
    ) {
        Objects.requireNonNull(cfg, "cfg must not be null");
        Objects.requireNonNull(usesByLocation, "usesByLocation must not be null");
        Objects.requireNonNull(definitionsByVariable, "definitionsByVariable must not be null");

        // Both maps are keyed by CFGNode and start empty per node, so the result always has an
        // entry for every node in getAllNodes(), even unreachable ones.
        Map<CFGNode, Set<String>> in = new HashMap<>();
        Map<CFGNode, Set<String>> out = new HashMap<>();

        // Initialize exit node with nothing live after it
        in.put(cfg.getExit(), new HashSet<>());
        out.put(cfg.getExit(), new HashSet<>());

        // Initialize all nodes
        for (CFGNode node : cfg.getAllNodes()) {
            // This overwrites the exit entries put above if the exit is also in getAllNodes();
            // either way the exit starts with nothing live.
            in.put(node, new HashSet<>());
            out.put(node, new HashSet<>());
        }

        // Worklist algorithm - process nodes until fixed point
        Deque<CFGNode> worklist = new ArrayDeque<>(cfg.getAllNodes());

        while (!worklist.isEmpty()) {
            CFGNode node = worklist.removeFirst();

            // Compute out[node] = U { in[successor] | successor in successors(node) }
            Set<String> newOut = new HashSet<>();
            for (CFGNode succ : cfg.getSuccessors(node)) {
                // in.get(succ) returns null for a successor outside getAllNodes() and the exit, so
                // addAll would throw; every successor must be one of those nodes.
                newOut.addAll(in.get(succ));
            }

            out.put(node, newOut);

            // Compute in[node] = gen[node] U (out[node] - kill[node])
            Set<String> use = usesByLocation.getOrDefault(node.getNode(), Collections.emptySet());
            // Definitions are matched by tree location, so a node whose tree holds no definition
            // kills nothing.
            Set<String> def = computeDef(node, definitionsByVariable);

            Set<String> newIn = new HashSet<>(use);

            // Add live variables that aren't killed at this node
            for (String var : newOut) {
                if (!def.contains(var)) {
                    newIn.add(var);
                }
            }

            // If changed, update and re-process predecessors
            if (!newIn.equals(in.get(node))) {
                in.put(node, newIn);
                // Predecessors read this node's in set to build their out sets, so they must be
                // revisited after it changes.
                worklist.addAll(cfg.getPredecessors(node));
            }
        }

        LOGGER.debug("Live variables computed for {} nodes", in.size());
        return in;
    }

    /**
     * Compute variables defined at a CFG node.
     *
     * @param node the CFG node
     * @param definitionsByVariable map from variable to definitions
     * @return set of variables defined at this node
     */
    private @NonNull Set<String> computeDef(
        @NonNull CFGNode node,
        @NonNull Map<String, List<Definition>> definitionsByVariable
    ) {
        Set<String> def = new HashSet<>();
        Tree tree = node.getNode();

        // Find all definitions at this location
        for (Map.Entry<String, List<Definition>> entry : definitionsByVariable.entrySet()) {
            for (Definition d : entry.getValue()) {
                // The comparison uses Tree.equals, so a definition counts only when its location
                // is the same tree as the node's.
                if (d.getLocation().equals(tree)) {
                    def.add(entry.getKey());
                }
            }
        }

        return def;
    }
}
