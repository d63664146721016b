package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.Tree;
import com.sun.source.util.TreeScanner;

import java.util.ArrayDeque;
import java.util.ArrayList;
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
 * Forward "must"-intersection dataflow analysis computing which expressions
 * are guaranteed to have been previously evaluated on every path reaching a CFG node.
 *
 * <p>An expression is <em>available</em> at a program point if it has been computed
 * on every path from entry to that point without any of its operands being redefined.</p>
 *
 * <p><b>Dataflow equations:</b></p>
 * <pre>
 *   AVAIL_IN[n]  = ∩ AVAIL_OUT[pred] for each predecessor  (must-intersection)
 *   AVAIL_OUT[n] = (EXPR_GEN[n] - EXPR_KILL[n]) ∪ (AVAIL_IN[n] - EXPR_KILL[n])
 *   EXPR_GEN[n]  = { expr : expr is computed at n }
 *   EXPR_KILL[n] = { expr : operand of expr is redefined at n }
 * </pre>
 *
 * <p>The analysis keeps no state between calls to {@link #compute}.</p>
 */
final class AvailableExpressionsAnalysis {

    private static final Logger LOGGER = LoggerFactory.getLogger(AvailableExpressionsAnalysis.class);

    /**
     * Computes the AVAIL_OUT sets for all nodes in the CFG via worklist iteration.
     *
     * <p>The returned map maps each {@link CFGNode} to the set of expressions that are
     * <em>available</em> (guaranteed computed and operand-intact) on all paths that
     * reach the END of that node. Use this to answer "is expression E available before
     * node N?" by consulting {@code result.get(predecessor)}.</p>
     *
     * @param cfg                 the control flow graph to analyze
     * @param allExpressions      all canonical expression objects found in the method;
     *                            used as the universal set during initialization
     * @param definitionsByVariable variable name → definitions map;
     *                            used to compute EXPR_KILL sets
     * @return map from each CFG node to its AVAIL_OUT set; never null
     * @throws NullPointerException if any argument is null
     */
    @NonNull
    Map<CFGNode, Set<Expression>> compute(@NonNull final ControlFlowGraph cfg,
                                          @NonNull final List<Expression> allExpressions,
                                          @NonNull final Map<String, List<Definition>> definitionsByVariable) {
        Objects.requireNonNull(cfg, "cfg must not be null");
        Objects.requireNonNull(allExpressions, "allExpressions must not be null");
        Objects.requireNonNull(definitionsByVariable, "definitionsByVariable must not be null");

        final Map<CFGNode, Set<Expression>> in = new HashMap<>();
        final Map<CFGNode, Set<Expression>> out = new HashMap<>();

        // Initialize: entry has empty AVAIL_IN/OUT; other nodes start with universal set.
        // This ensures must-intersection converges from the top of the lattice.
        in.put(cfg.getEntry(), new HashSet<>());
        out.put(cfg.getEntry(), new HashSet<>());

        final Set<Expression> universal = new HashSet<>(allExpressions);
        for (final CFGNode node : cfg.getAllNodes()) {
            if (!node.equals(cfg.getEntry())) {
                // Starting the other nodes at the universal set lets the intersection only shrink,
                // so a loop back edge does not wrongly empty the sets on the first pass.
                in.put(node, new HashSet<>(universal));
                out.put(node, new HashSet<>(universal));
            }
        }

        // Every node is queued once up front so that nodes whose OUT never changes still get their
        // IN computed.
        final Deque<CFGNode> worklist = new ArrayDeque<>(cfg.getAllNodes());

        while (!worklist.isEmpty()) {
            final CFGNode node = worklist.removeFirst();

            // AVAIL_IN = intersection of AVAIL_OUT over all predecessors.
            // An expression is available at this node only if it was available
            // on EVERY incoming path (must-intersection semantics).
            Set<Expression> newIn = null;
            for (final CFGNode pred : cfg.getPredecessors(node)) {
                if (newIn == null) {
                    // The set is copied so that retainAll does not change the predecessor's stored
                    // OUT.
                    newIn = new HashSet<>(out.get(pred));
                } else {
                    newIn.retainAll(out.get(pred));
                }
            }
            // No predecessors means nothing is available, not the universal set; an intersection
            // over zero sets would otherwise be taken as everything.
            if (newIn == null) {
                // No predecessors (e.g. the entry node): nothing is available.
                newIn = new HashSet<>();
            }
            in.put(node, newIn);

            // GEN and KILL are recomputed on every visit; they depend only on the node, so this
            // costs time but does not change results.
            final Set<Expression> gen = computeExprGen(node);
            final Set<Expression> kill = computeExprKill(node, allExpressions, definitionsByVariable);

            // AVAIL_OUT = (GEN[n] - KILL[n]) ∪ (AVAIL_IN[n] - KILL[n])
            final Set<Expression> newOut = new HashSet<>(gen);
            newOut.removeAll(kill);
            for (final Expression expr : newIn) {
                if (!kill.contains(expr)) {
                    newOut.add(expr);
                }
            }

            final Set<Expression> current = out.get(node);
            // Successors are re-queued only when OUT changes. Since sets only shrink from the
            // universal start, the loop ends.
            if (!newOut.equals(current)) {
                out.put(node, newOut);
                worklist.addAll(cfg.getSuccessors(node));
            }
        }

        LOGGER.debug("Available expressions computed for {} nodes", out.size());
        return out;
    }

    /**
     * Computes EXPR_GEN[n]: expressions evaluated as sub-expressions within this CFG node.
     *
     * <p>Delegates to {@link ExpressionExtractor} which recursively scans the statement
     * subtree and emits one {@link Expression} per {@link BinaryTree} node with simple operands.
     *
     * @param node the CFG node to analyze
     * @return set of expressions generated at this node; never null
     */
    @NonNull
    private Set<Expression> computeExprGen(@NonNull final CFGNode node) {
        final ExpressionExtractor extractor = new ExpressionExtractor();
        extractor.scan(node.getNode(), null);
        // A list is turned into a set, so the same expression computed twice in one node counts
        // once.
        return new HashSet<>(extractor.expressions);
    }

    /**
     * Computes EXPR_KILL[n]: expressions whose operands are redefined at this node.
     *
     * <p>An expression is killed when any of its operands (variable name strings) appears
     * in the DEF[n] set for this node. The DEF set is derived from the
     * {@code definitionsByVariable} map.</p>
     *
     * @param node                  the CFG node to analyze
     * @param allExpressions        all expressions in the method (universe for kill check)
     * @param definitionsByVariable variable name → definitions map
     * @return set of expressions killed at this node; never null
     */
    @NonNull
    private Set<Expression> computeExprKill(@NonNull final CFGNode node,
                                            @NonNull final List<Expression> allExpressions,
                                            @NonNull final Map<String, List<Definition>> definitionsByVariable) {
        final Set<Expression> kill = new HashSet<>();
        final Set<String> assignedVars = computeDef(node, definitionsByVariable);

        for (final Expression expr : allExpressions) {
            for (final String operand : expr.getOperands()) {
                if (assignedVars.contains(operand)) {
                    kill.add(expr);
                    // Expressions are killed by operand name only, so a literal operand whose text
                    // equals a variable name would also match.
                    break; // one operand is enough to kill the whole expression
                }
            }
        }
        return kill;
    }

    /**
     * Computes the set of variable names defined (assigned) at this CFG node.
     *
     * <p>Scans {@code definitionsByVariable} for all entries whose
     * {@link Definition#getLocation()} equals the tree of this node,
     * collecting the variable names into the result set.</p>
     *
     * @param node                  the CFG node to analyze
     * @param definitionsByVariable variable name → definitions map
     * @return set of variable names defined at this node; never null
     */
    @NonNull
    private Set<String> computeDef(@NonNull final CFGNode node,
                                   @NonNull final Map<String, List<Definition>> definitionsByVariable) {
        final Set<String> def = new HashSet<>();
        final Tree tree = node.getNode();
        for (final Map.Entry<String, List<Definition>> entry : definitionsByVariable.entrySet()) {
            for (final Definition d : entry.getValue()) {
                // Definitions are tied to this node by tree equality; a definition nested deeper
                // inside the node's tree does not match.
                if (d.getLocation().equals(tree)) {
                    def.add(entry.getKey());
                }
            }
        }
        return def;
    }

    /**
     * AST visitor that walks a statement subtree and collects {@link BinaryTree}
     * nodes as canonical {@link Expression} instances.
     *
     * <p>Only expressions whose both operands can be reduced to a name string
     * (i.e., {@link IdentifierTree} or {@link LiteralTree}) are reported. Nested
     * sub-expressions are also visited because {@code visitBinary} scans both
     * operands.</p>
     */
    private static final class ExpressionExtractor extends TreeScanner<Void, Void> {

        /** Collected expressions from all visited binary trees. */
        final List<Expression> expressions = new ArrayList<>();

        /**
         * Visits a binary expression and, if both operands resolve to named operands,
         * records it as an {@link Expression}.
         *
         * @param node the binary tree
         * @param unused scanner context (unused)
         * @return always null
         */
        @Override
        public Void visitBinary(final BinaryTree node, final Void unused) {
            final ExpressionTree left = node.getLeftOperand();
            final ExpressionTree right = node.getRightOperand();

            final String leftName = extractOperandName(left);
            final String rightName = extractOperandName(right);

            if (leftName != null && rightName != null) {
                // The kind is kept, so i + j and i - j are different expressions.
                final Expression expr = Expression.binary(node.getKind(), leftName, rightName);
                expressions.add(expr);
            }

            // Recurse into operands to catch nested binary expressions
            scan(left, unused);
            scan(right, unused);
            return null;
        }

        /**
         * Extracts a name string from an operand expression.
         *
         * @param expr the operand expression
         * @return variable name or literal text, or null if the operand is not a simple name/literal
         */
        private String extractOperandName(final ExpressionTree expr) {
            if (expr instanceof com.sun.source.tree.IdentifierTree) {
                return ((com.sun.source.tree.IdentifierTree) expr).getName().toString();
            }
            if (expr instanceof LiteralTree) {
                // Literals are keyed by their source text, so 1 and 1L give different operand
                // names.
                return expr.toString();
            }
            return null; // complex operand — skip
        }
    }
}
