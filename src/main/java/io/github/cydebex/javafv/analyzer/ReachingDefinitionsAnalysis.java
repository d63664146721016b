package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.ExpressionStatementTree;
import com.sun.source.tree.Tree;

import java.util.ArrayDeque;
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
 * Forward dataflow analysis for reaching definitions.
 *
 * <p>A definition reaches a program point if there is a path from the definition to that point
 * on which its variable is not redefined.</p>
 *
 * <p>Classic forward may-analysis with the gen-kill framework:</p>
 * <ul>
 *   <li><b>gen[n]</b> = definitions located at n</li>
 *   <li><b>kill[n]</b> = the other definitions of the variables defined at n</li>
 *   <li><b>in[n]</b> = U { out[p] | p in predecessors(n) }</li>
 *   <li><b>out[n]</b> = gen[n] U (in[n] - kill[n])</li>
 * </ul>
 *
 * <p>A node defines a definition when the definition's location is the node's tree, as in
 * {@link LiveVariablesAnalysis}, or when the node is an expression statement whose expression is
 * the location: the control flow graph puts {@code x = e;} in a node for the statement, while the
 * definition is located at the assignment.</p>
 *
 * <p>The worklist runs to a fixed point; the powerset domain with union join is monotonic, so it
 * terminates. The analysis keeps no state between calls.</p>
 */
final class ReachingDefinitionsAnalysis {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReachingDefinitionsAnalysis.class);

    /**
     * Computes the definitions reaching each CFG node, i.e. the definitions that may hold just
     * before the node executes.
     *
     * @param cfg the control flow graph
     * @param allDefinitions every definition in the method
     * @param definitionsByVariable the same definitions grouped by variable name
     * @return map from every CFG node to the definitions reaching it (in[n])
     * @throws NullPointerException if any parameter is null
     */
    @NonNull Map<CFGNode, Set<Definition>> compute(
        @NonNull ControlFlowGraph cfg,
        @NonNull List<Definition> allDefinitions,
        @NonNull Map<String, List<Definition>> definitionsByVariable
    ) {
        Objects.requireNonNull(cfg, "cfg must not be null");
        Objects.requireNonNull(allDefinitions, "allDefinitions must not be null");
        Objects.requireNonNull(definitionsByVariable, "definitionsByVariable must not be null");

        Map<CFGNode, Set<Definition>> in = new HashMap<>();
        Map<CFGNode, Set<Definition>> out = new HashMap<>();
        Map<CFGNode, Set<Definition>> gen = new HashMap<>();
        Map<CFGNode, Set<Definition>> kill = new HashMap<>();

        // Entry and exit are added so that they get in, out, gen and kill entries even if
        // getAllNodes() leaves them out; the set drops duplicates.
        Set<CFGNode> nodes = new HashSet<>(cfg.getAllNodes());
        nodes.add(cfg.getEntry());
        nodes.add(cfg.getExit());
        for (CFGNode node : nodes) {
            // Every set starts empty, the bottom of this may-analysis, and only grows from here.
            in.put(node, new HashSet<>());
            out.put(node, new HashSet<>());
            Set<Definition> nodeGen = computeGen(node, allDefinitions);
            gen.put(node, nodeGen);
            // Kill depends only on gen, so it is computed once per node rather than on every
            // visit.
            kill.put(node, computeKill(nodeGen, definitionsByVariable));
        }

        // Every node is queued once so that each gen set reaches out[] even where in[] stays
        // empty.
        Deque<CFGNode> worklist = new ArrayDeque<>(nodes);
        while (!worklist.isEmpty()) {
            CFGNode node = worklist.removeFirst();

            // in[n] = union of out[p] over the predecessors
            Set<Definition> newIn = new HashSet<>();
            for (CFGNode pred : cfg.getPredecessors(node)) {
                // Predecessors outside nodes contribute nothing instead of causing a null.
                newIn.addAll(out.getOrDefault(pred, Set.of()));
            }
            // in[] is stored on every visit, even when out[] is unchanged, so the returned map
            // holds the final inputs.
            in.put(node, newIn);

            // out[n] = gen[n] U (in[n] - kill[n])
            Set<Definition> newOut = new HashSet<>(newIn);
            // Kill never contains the node's own definitions, so gen survives whatever in[] holds.
            newOut.removeAll(kill.get(node));
            newOut.addAll(gen.get(node));

            // Successors are requeued only when out[] changes, and out[] only grows within the
            // finite set of definitions, which ends the loop. A node queued twice just recomputes
            // the same sets.
            if (!newOut.equals(out.get(node))) {
                out.put(node, newOut);
                worklist.addAll(cfg.getSuccessors(node));
            }
        }

        LOGGER.debug("Reaching definitions computed for {} nodes, {} definitions",
            in.size(), allDefinitions.size());
        // The result is in[], the definitions holding before each node, not out[].
        return in;
    }

    /**
     * Returns the definitions located at a CFG node.
     */
    private @NonNull Set<Definition> computeGen(@NonNull CFGNode node, @NonNull List<Definition> allDefinitions) {
        Set<Definition> result = new HashSet<>();
        for (Definition d : allDefinitions) {
            if (definesAt(d, node)) {
                result.add(d);
            }
        }
        return result;
    }

    /**
     * Returns every definition of the variables defined by gen, except gen itself.
     */
    private @NonNull Set<Definition> computeKill(@NonNull Set<Definition> nodeGen,
                                                 @NonNull Map<String, List<Definition>> definitionsByVariable) {
        Set<Definition> result = new HashSet<>();
        for (Definition d : nodeGen) {
            // If a node defines x as d1 and x has d1, d3 and d7, kill is {d3, d7}. Two definitions
            // of the same variable at one node are both in gen and neither is killed.
            result.addAll(definitionsByVariable.getOrDefault(d.getVariableName(), List.of()));
        }
        result.removeAll(nodeGen);
        return result;
    }

    /**
     * Returns whether a definition is located at a CFG node.
     *
     * @param def the definition
     * @param node the CFG node
     * @return true if the node's tree is the definition's location, or an expression statement
     *     wrapping it
     */
    static boolean definesAt(@NonNull Definition def, @NonNull CFGNode node) {
        Tree tree = node.getNode();
        if (def.getLocation().equals(tree)) {
            return true;
        }
        // This covers "x = e;", where the CFG node is the statement but the definition is located
        // at its assignment expression.
        return tree instanceof ExpressionStatementTree stmt && def.getLocation().equals(stmt.getExpression());
    }
}
