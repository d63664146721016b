package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.CompoundAssignmentTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import java.util.ArrayList;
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
 * Builds def-use chains mapping definitions to their uses.
 *
 * <p><b>Responsibilities:</b></p>
 * <ul>
 *   <li>Connect definitions to their uses based on reaching definitions</li>
 *   <li>Provide an internal AST collector for this specific analysis</li>
 * </ul>
 */
final class DefUseChainBuilder {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefUseChainBuilder.class);

    /**
     * Creates a new def-use chain builder.
     */
    DefUseChainBuilder() {
        // No dependencies needed - simple builder class
    }

    /**
     * Builds def-use chains connecting definitions to their uses.
     *
     * @param reachingDefs map from CFG node to reaching definitions
     * @param usesByLocation map from AST tree location to used variable names
     * @return map from definition to set of use locations
     * @throws NullPointerException if any parameter is null
     */
    @NonNull Map<Definition, Set<Tree>> build(
            @NonNull Map<CFGNode, Set<Definition>> reachingDefs,
            @NonNull Map<Tree, Set<String>> usesByLocation) {

        Objects.requireNonNull(reachingDefs, "reachingDefs must not be null");
        Objects.requireNonNull(usesByLocation, "usesByLocation must not be null");

        // The result maps each definition to every use location it reaches whose variable names
        // include the definition's variable name; definitions that reach no use are absent, never
        // mapped to an empty set.
        Map<Definition, Set<Tree>> chains = new HashMap<>();
        Map<Tree, Tree> useNodes = innermostNodeTrees(reachingDefs.keySet(), usesByLocation.keySet());

        // For each use location, find which definitions reach it
        for (Map.Entry<Tree, Set<String>> entry : usesByLocation.entrySet()) {
            Tree useLocation = entry.getKey();
            Set<String> usedVars = entry.getValue();
            Tree useNode = useNodes.get(useLocation);

            // Look at the reaching definitions of the CFG nodes of the statement holding the use
            for (Map.Entry<CFGNode, Set<Definition>> reachEntry : reachingDefs.entrySet()) {
                if (reachEntry.getKey().getNode() != useNode) {
                    continue;
                }
                Set<Definition> reachingDefinitions = reachEntry.getValue();

                // Find definitions matching used variables
                for (Definition def : reachingDefinitions) {
                    if (usedVars.contains(def.getVariableName())) {
                        // Since the sets are keyed by Tree, a definition found through several CFG
                        // nodes adds the same use location only once.
                        chains.computeIfAbsent(def, k -> new HashSet<>()).add(useLocation);
                    }
                }
            }
        }

        LOGGER.debug("Built def-use chains for {} definitions", chains.size());
        return chains;
    }

    /**
     * Maps each use location to the smallest CFG node tree that holds it; a use that no node
     * holds is absent. Each node tree is scanned down to the node trees nested in it, so every
     * use is found once, under its innermost node.
     */
    private static @NonNull Map<Tree, Tree> innermostNodeTrees(
            @NonNull Set<CFGNode> nodes, @NonNull Set<Tree> uses) {
        Set<Tree> nodeTrees = new HashSet<>();
        for (CFGNode node : nodes) {
            nodeTrees.add(node.getNode());
        }
        Map<Tree, Tree> innermost = new HashMap<>();
        for (Tree root : nodeTrees) {
            new TreeScanner<Void, Void>() {
                @Override
                public Void scan(Tree tree, Void unused) {
                    if (tree == null || (tree != root && nodeTrees.contains(tree))) {
                        return null;
                    }
                    if (uses.contains(tree)) {
                        innermost.put(tree, root);
                    }
                    return super.scan(tree, unused);
                }
            }.scan(root, null);
        }
        return innermost;
    }

    /**
     * Creates a def-use collector for use with TreeScanner.
     *
     * <p>This collector gathers variable definitions and uses from the AST
     * for analysis purposes.
     * </p>
     *
     * @return a new DefUseCollector instance
     */
    @NonNull DefUseCollector createCollector() {
        return new DefUseCollector();
    }

    /**
     * Collector for variable definitions and uses.
     */
    static final class DefUseCollector extends TreeScanner<Void, Void> {
        /**
         * These collections are filled as the scanner visits and are read directly by the caller;
         * a collector reused across scans keeps accumulating into them.
         */
        final List<Definition> definitions = new ArrayList<>();
        final Map<String, List<Definition>> definitionsByVariable = new HashMap<>();
        final Map<Tree, Set<String>> uses = new HashMap<>();
        final List<Expression> expressions = new ArrayList<>();

        @Override
        public Void visitVariable(VariableTree node, Void unused) {
            String varName = node.getName().toString();
            ExpressionTree init = node.getInitializer();

            // Create definition
            Definition def = (init != null)
                ? Definition.of(varName, node, init)
                : Definition.uninitialized(varName, node);

            definitions.add(def);
            // Definitions are grouped per simple name in visit order, so shadowed or same-named
            // variables in different scopes share one list.
            definitionsByVariable.computeIfAbsent(varName, k -> new ArrayList<>()).add(def);

            // The initializer is scanned for uses once, by super.visitVariable.
            return super.visitVariable(node, unused);
        }

        @Override
        public Void visitAssignment(AssignmentTree node, Void unused) {
            ExpressionTree variable = node.getVariable();
            ExpressionTree value = node.getExpression();

            // Record definition
            if (variable instanceof IdentifierTree) {
                // Only plain-name targets become definitions; field or array targets such as a.b =
                // v or arr[i] = v are skipped as definitions, though their subexpressions are
                // still scanned.
                String varName = ((IdentifierTree) variable).getName().toString();
                Definition def = Definition.of(varName, node, value);
                definitions.add(def);
                definitionsByVariable.computeIfAbsent(varName, k -> new ArrayList<>()).add(def);
            }

            // Scan value for uses
            scan(value, unused);

            // A plain-name target is written, not read; other targets still have their
            // subexpressions scanned.
            if (!(variable instanceof IdentifierTree)) {
                scan(variable, unused);
            }
            return null;
        }

        @Override
        public Void visitCompoundAssignment(CompoundAssignmentTree node, Void unused) {
            // x op= e defines x; its value is the compound expression itself.
            if (node.getVariable() instanceof IdentifierTree identifier) {
                String varName = identifier.getName().toString();
                Definition def = Definition.of(varName, node, node);
                definitions.add(def);
                definitionsByVariable.computeIfAbsent(varName, k -> new ArrayList<>()).add(def);
            }
            return super.visitCompoundAssignment(node, unused);
        }

        @Override
        public Void visitIdentifier(IdentifierTree node, Void unused) {
            String varName = node.getName().toString();

            // Record use
            uses.computeIfAbsent(node, k -> new HashSet<>()).add(varName);

            return super.visitIdentifier(node, unused);
        }

        @Override
        public Void visitBinary(BinaryTree node, Void unused) {
            // Process binary expressions to extract operand information
            ExpressionTree left = node.getLeftOperand();
            ExpressionTree right = node.getRightOperand();

            // Extract operand names
            String leftName = extractOperandName(left);
            String rightName = extractOperandName(right);

            // Create expression record
            if (leftName != null && rightName != null) {
                Expression expr = Expression.binary(node.getKind(), leftName, rightName);
                expressions.add(expr);
            }

            return super.visitBinary(node, unused);
        }

        /**
         * Extracts a name from an operand expression.
         *
         * @param expr the operand expression
         * @return the operand name, or null if it cannot be extracted
         */
        private String extractOperandName(ExpressionTree expr) {
            if (expr instanceof IdentifierTree) {
                return ((IdentifierTree) expr).getName().toString();
            } else if (expr instanceof LiteralTree) {
                // Literals are named by their source text, so 1 and 1L give different operand
                // names.
                return expr.toString();
            }
            return null;
        }
    }
}
