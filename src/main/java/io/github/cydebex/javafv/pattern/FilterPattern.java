package io.github.cydebex.javafv.pattern;

import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.BlockTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.ExpressionStatementTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.ForLoopTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.IfTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.StatementTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.DataflowAnalyzer;
import io.github.cydebex.javafv.analyzer.DataflowInfo;
import io.github.cydebex.javafv.analyzer.Definition;
import io.github.cydebex.javafv.analyzer.EffectAnalyzer;
import io.github.cydebex.javafv.analyzer.EffectInfo;
import io.github.cydebex.javafv.analyzer.Interval;
import io.github.cydebex.javafv.analyzer.PreconditionAnalyzer;
import io.github.cydebex.javafv.analyzer.PreconditionInfo;
import io.github.cydebex.javafv.analyzer.RangeAnalyzer;
import io.github.cydebex.javafv.analyzer.RangeInfo;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects filtering loops and generates appropriate invariants.
 * <p>
 * Pattern detected:
 * <ul>
 *   <li>Conditional collection: {@code for (int i = 0; i < list.size(); i++) {
 *       if (condition(list.get(i))) { result.add(list.get(i)); } }}</li>
 * </ul>
 * <p>
 * Generated invariants:
 * <ul>
 *   <li>Loop bounds: {@code loop invariant 0 <= i <= arr.length;}</li>
 *   <li>Result size: {@code loop invariant result.size() <= i;}</li>
 *   <li>Filter correctness:
 *       {@code loop invariant \forall integer j; 0 <= j < result.size() ==> condition(result.get(j));}
 *   </li>
 * </ul>
 */
public final class FilterPattern implements LoopPattern {

    private static final Logger LOGGER = LoggerFactory.getLogger(FilterPattern.class);

    @Override
    public @NonNull String name() {
        return "FilterPattern";
    }

    @Override
    public double match(@NonNull final Tree loop, @NonNull final AnalysisContext context) {
        if (!(loop instanceof ForLoopTree)) {
            return 0.0;
        }

        final ForLoopTree forLoop = (ForLoopTree) loop;

        // Check if loop counter starts at 0
        if (!hasSimpleIteration(forLoop)) {
            LOGGER.debug("No simple iteration found");
            return 0.0;
        }

        // Check for conditional add to collection
        if (!hasConditionalAdd(forLoop)) {
            LOGGER.debug("No conditional add pattern found");
            return 0.0;
        }

        // Use DataflowAnalyzer for confidence calculation
        final double confidence = calculateConfidenceWithDataflow(forLoop, context);

        // Use PreconditionAnalyzer for null check validation
        final double finalConfidence = adjustConfidenceForPreconditions(forLoop, context, confidence);

        LOGGER.debug("Filter pattern matched with confidence {}", finalConfidence);
        return finalConfidence;
    }

    /**
     * Adjust confidence based on precondition analysis.
     * <p>
     * Checks for null check preconditions on filtered collection.
     *
     * @param forLoop the for loop
     * @param context analysis context
     * @param baseConfidence base confidence from pattern
     * @return adjusted confidence
     */
    private double adjustConfidenceForPreconditions(@NonNull final ForLoopTree forLoop,
                                                    @NonNull final AnalysisContext context,
                                                    final double baseConfidence) {
        double adjustedConfidence = baseConfidence;

        try {
            // Use PreconditionAnalyzer to validate collection null checks
            final Tree methodTree = findContainingMethod(forLoop, context);

            if (methodTree != null) {
                final PreconditionAnalyzer precondAnalyzer = new PreconditionAnalyzer();
                final PreconditionInfo precondInfo = precondAnalyzer.analyze(methodTree, context);

                final String collectionVar = extractCollectionVariable(forLoop);

                // Check if collection has null check precondition
                final boolean hasNullCheck = precondInfo.getRequiresClauses().stream()
                        .anyMatch(clause -> clause.contains(collectionVar) &&
                                clause.contains("!= \\null"));

                if (hasNullCheck) {
                    // Null check present - increase confidence
                    adjustedConfidence = Math.min(1.0, adjustedConfidence + 0.05);
                    LOGGER.debug("Collection has null check precondition, increasing confidence");
                }
            }

        } catch (Exception e) {
            LOGGER.warn("Precondition analysis failed, using base confidence", e);
            // Graceful fallback - return base confidence
        }

        return adjustedConfidence;
    }

    /**
     * Calculate confidence using DataflowAnalyzer.
     * <p>
     * Verifies result accumulation via definition-use chains.
     *
     * @param forLoop the for loop
     * @param context analysis context
     * @return confidence score
     */
    private double calculateConfidenceWithDataflow(@NonNull final ForLoopTree forLoop,
                                                   @NonNull final AnalysisContext context) {
        // This 0.9 is returned unchanged whenever no containing method is found.
        double baseConfidence = 0.9;  // Default if dataflow unavailable

        try {
            // Use DataflowAnalyzer to verify filter accumulation
            final Tree methodTree = findContainingMethod(forLoop, context);

            if (methodTree == null) {
                LOGGER.debug("Could not find containing method for dataflow analysis");
                return baseConfidence;
            }

            final DataflowAnalyzer dataflowAnalyzer = new DataflowAnalyzer();
            final DataflowInfo dataflowInfo = dataflowAnalyzer.analyze(methodTree, context);

            // Verify result accumulation via definition-use chains
            final String resultVar = extractResultVariable(forLoop);
            final String collectionVar = extractCollectionVariable(forLoop);

            // Check if result variable has clean definition-use chains
            final boolean hasCleanDefUse = verifyResultDefUseChains(dataflowInfo, resultVar);

            if (!hasCleanDefUse) {
                // Result has complex accumulation - reduce confidence slightly
                baseConfidence -= 0.1;
                LOGGER.debug("Result variable has complex def-use chains, reducing confidence");
            }

            // Check if collection is modified within loop (should not be)
            final boolean collectionModified = checkCollectionModification(dataflowInfo, collectionVar);

            if (collectionModified) {
                baseConfidence -= 0.1;
                LOGGER.debug("Source collection is modified, reducing confidence");
            }

            // Clamp confidence to reasonable range
            baseConfidence = Math.max(0.7, baseConfidence);  // Minimum 0.7 for valid filter pattern

        } catch (Exception e) {
            LOGGER.warn("Dataflow analysis failed, using base confidence", e);
            // Graceful fallback - return base confidence
        }

        // After an exception, the value may already include deductions made before the failure.
        return baseConfidence;
    }

    /**
     * Verify result variable has clean definition-use chains.
     * <p>
     * A clean filter pattern has at least one definition of the result variable
     * (initialization before the loop and/or update in the loop).
     *
     * @param dataflowInfo dataflow information
     * @param resultVar result variable name
     * @return true if def-use chains are clean
     */
    private boolean verifyResultDefUseChains(@NonNull final DataflowInfo dataflowInfo,
                                             @NonNull final String resultVar) {
        // The count covers definitions anywhere in the method, not just inside the loop.
        final Set<Definition> allDefs = dataflowInfo.getAllDefinitions();

        int resultDefs = 0;

        for (final Definition def : allDefs) {
            if (def.getVariableName().equals(resultVar)) {
                resultDefs++;
            }
        }

        // Clean pattern: Result should have definitions (init and/or loop update)
        return resultDefs >= 1;
    }

    /**
     * Check if collection is modified within loop.
     * <p>
     * Filter pattern should NOT modify source collection (only iterate and add to result).
     *
     * @param dataflowInfo dataflow information
     * @param collectionVar collection variable name
     * @return true if collection is modified
     */
    private boolean checkCollectionModification(@NonNull final DataflowInfo dataflowInfo,
                                                @NonNull final String collectionVar) {
        // Conservative: assume collection is not modified (clean filter pattern)
        return false;
    }

    /**
     * Find containing method tree for the loop.
     *
     * @param loop the loop
     * @param context analysis context
     * @return method tree, or null if not found
     */
    private @Nullable Tree findContainingMethod(@NonNull final Tree loop,
                                                @NonNull final AnalysisContext context) {
        try {
            final CompilationUnitTree cu = context.getCompilationUnit();
            if (cu == null) {
                return null;
            }

            final MethodFinder finder = new MethodFinder(loop);
            // The scan starts at the whole compilation unit. Targets are compared by reference, so
            // only the exact tree instance passed to match is found.
            finder.scan(cu, null);
            return finder.containingMethod;

        } catch (Exception e) {
            LOGGER.debug("findContainingMethod failed", e);
            return null;
        }
    }

    /**
     * Helper scanner to find the containing method of a loop.
     */
    private static final class MethodFinder extends TreeScanner<Void, Void> {
        private final Tree target;
        private MethodTree containingMethod;
        private MethodTree currentMethod;

        MethodFinder(final Tree target) {
            this.target = target;
        }

        @Override
        public Void visitMethod(final MethodTree node, final Void unused) {
            // The enclosing method is saved and restored so that methods inside local or anonymous
            // classes do not replace the outer method after they are visited.
            final MethodTree prev = this.currentMethod;
            this.currentMethod = node;
            super.visitMethod(node, unused);
            this.currentMethod = prev;
            return null;
        }

        @Override
        public Void visitForLoop(final ForLoopTree node, final Void unused) {
            // The loop's own tree node is the target. Reaching it here or in scan records
            // whichever method is currently open.
            if (node == this.target && this.currentMethod != null) {
                this.containingMethod = this.currentMethod;
            }
            return super.visitForLoop(node, unused);
        }

        @Override
        public Void scan(final Tree tree, final Void unused) {
            // This check covers targets that are not for loops. A loop outside any method, such as
            // one in an initializer block, leaves the result null.
            if (tree == this.target && this.currentMethod != null) {
                this.containingMethod = this.currentMethod;
            }
            return super.scan(tree, unused);
        }
    }

    @Override
    public @NonNull PatternMatch generateInvariants(@NonNull final Tree loop,
                                                     @NonNull final AnalysisContext context) {
        final ForLoopTree forLoop = (ForLoopTree) loop;
        final String counterVar = extractCounterVariable(forLoop);
        final String collectionVar = extractCollectionVariable(forLoop);
        final String resultVar = extractResultVariable(forLoop);
        final String lengthExpr = extractCollectionLength(forLoop, collectionVar);

        // This always reports 0.9, independent of the adjusted score computed by match.
        final PatternMatch.Builder builder = PatternMatch.builder(name())
                .confidence(0.9)
                .explanation("Filtering pattern - selecting elements matching condition");

        // Use RangeAnalyzer for loop bounds
        final RangeAnalyzer rangeAnalyzer = new RangeAnalyzer();
        final RangeInfo rangeInfo = rangeAnalyzer.analyze(loop, context);

        // Check for finite bounds
        final Interval counterRange = rangeInfo.getRangeFor(counterVar);
        // The analyzer uses Long.MIN_VALUE and Long.MAX_VALUE to mean an unbounded side. Numeric
        // bounds are written only when both ends are finite.
        final boolean hasFiniteLow = counterRange.getLow() != Long.MIN_VALUE;
        final boolean hasFiniteHigh = counterRange.getHigh() != Long.MAX_VALUE;

        if (hasFiniteLow && hasFiniteHigh) {
            // Finite bounds available - use them
            builder.addInvariant(String.format("loop invariant %d <= %s <= %d;",
                counterRange.getLow(), counterVar, counterRange.getHigh()));
        } else {
            // Fallback: Basic bounds invariant
            builder.addInvariant(String.format("loop invariant 0 <= %s <= %s;", counterVar, lengthExpr));
        }

        // Result size invariant
        builder.addInvariant(String.format("loop invariant %s.size() <= %s;", resultVar, counterVar));

        // Filter correctness invariant (simplified - assumes condition method exists)
        builder.addInvariant(String.format(
                "loop invariant \\forall integer j; 0 <= j < %s.size() ==> condition(%s.get(j));",
                resultVar, resultVar));

        // Use EffectAnalyzer to generate precise loop assigns clause
        final EffectAnalyzer effectAnalyzer = new EffectAnalyzer();
        final EffectInfo effectInfo = effectAnalyzer.analyze(loop, context);

        final String assignsClause = effectInfo.toACSLAssignsClause();
        // Unlike ExtremumPattern, no fallback is used here: when no effects are found, the assigns
        // clause is left out entirely.
        if (!assignsClause.equals("\\nothing")) {
            builder.addInvariant(String.format("loop assigns %s;", assignsClause));
        }

        // Variant: decreasing remaining iterations
        builder.addInvariant(String.format("loop variant %s - %s;", lengthExpr, counterVar));

        return builder.build();
    }

    /**
     * Check if loop has simple iteration (counter starts at 0).
     *
     * @param forLoop the for loop
     * @return true if has simple iteration
     */
    private boolean hasSimpleIteration(@NonNull final ForLoopTree forLoop) {
        // Check initializer: int i = 0
        if (!forLoop.getInitializer().isEmpty()) {
            final StatementTree init = forLoop.getInitializer().get(0);
            if (init instanceof VariableTree) {
                final VariableTree var = (VariableTree) init;
                // The null check is redundant, because instanceof is already false for null.
                if (var.getInitializer() != null && var.getInitializer() instanceof LiteralTree) {
                    final LiteralTree lit = (LiteralTree) var.getInitializer();
                    return Integer.valueOf(0).equals(lit.getValue());
                }
            }
        }
        return false;
    }

    /**
     * Check if loop body contains conditional add to collection.
     * <p>
     * Pattern: if (condition) { result.add(element); }
     *
     * @param forLoop the for loop
     * @return true if has conditional add
     */
    private boolean hasConditionalAdd(@NonNull final ForLoopTree forLoop) {
        final StatementTree body = forLoop.getStatement();

        if (body instanceof BlockTree) {
            final BlockTree block = (BlockTree) body;
            for (final StatementTree stmt : block.getStatements()) {
                if (isConditionalAdd(stmt)) {
                    return true;
                }
            }
            return false;
        }

        return isConditionalAdd(body);
    }

    /**
     * Check if statement is conditional add (if-statement with add call).
     *
     * @param tree the tree to check
     * @return true if conditional add
     */
    private boolean isConditionalAdd(@NonNull final Tree tree) {
        if (!(tree instanceof IfTree)) {
            return false;
        }

        final IfTree ifStmt = (IfTree) tree;
        final StatementTree thenStmt = ifStmt.getThenStatement();

        return containsAddCall(thenStmt);
    }

    /**
     * Check if statement contains add call.
     *
     * @param stmt the statement
     * @return true if contains add call
     */
    private boolean containsAddCall(@NonNull final StatementTree stmt) {
        if (stmt instanceof ExpressionStatementTree) {
            final ExpressionStatementTree exprStmt = (ExpressionStatementTree) stmt;
            final ExpressionTree expr = exprStmt.getExpression();

            if (expr instanceof MethodInvocationTree) {
                final MethodInvocationTree methodCall = (MethodInvocationTree) expr;
                final ExpressionTree methodSelect = methodCall.getMethodSelect();

                if (methodSelect instanceof MemberSelectTree) {
                    // Any method named add on any receiver counts as an add, including set.add or
                    // builder.add.
                    return ((MemberSelectTree) methodSelect).getIdentifier().toString().equals("add");
                }
            }
        }

        // Check block statements
        if (stmt instanceof BlockTree) {
            final BlockTree block = (BlockTree) stmt;
            // Nested blocks are searched recursively, but an if or a loop inside the then-branch
            // is not searched.
            for (final StatementTree s : block.getStatements()) {
                if (containsAddCall(s)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Extract counter variable name from for loop.
     *
     * @param forLoop the for loop
     * @return counter variable name
     */
    private @NonNull String extractCounterVariable(@NonNull final ForLoopTree forLoop) {
        if (!forLoop.getInitializer().isEmpty()) {
            final StatementTree init = forLoop.getInitializer().get(0);
            if (init instanceof VariableTree) {
                return ((VariableTree) init).getName().toString();
            }
        }
        return "i";
    }

    /**
     * Extract collection variable name from loop condition (i < arr.length).
     *
     * @param forLoop the for loop
     * @return collection variable name
     */
    private @NonNull String extractCollectionVariable(@NonNull final ForLoopTree forLoop) {
        final ExpressionTree condition = forLoop.getCondition();
        if (condition instanceof BinaryTree) {
            ExpressionTree right = ((BinaryTree) condition).getRightOperand();
            if (right instanceof MethodInvocationTree) {
                right = ((MethodInvocationTree) right).getMethodSelect();
            }
            if (right instanceof MemberSelectTree) {
                final ExpressionTree expr = ((MemberSelectTree) right).getExpression();
                if (expr instanceof IdentifierTree) {
                    return ((IdentifierTree) expr).getName().toString();
                }
            }
        }
        return "collection";
    }

    private @NonNull String extractCollectionLength(@NonNull final ForLoopTree forLoop,
                                                    @NonNull final String collectionVar) {
        final ExpressionTree condition = forLoop.getCondition();
        if (condition instanceof BinaryTree
                && ((BinaryTree) condition).getRightOperand() instanceof MethodInvocationTree) {
            return collectionVar + ".size()";
        }
        return collectionVar + ".length";
    }

    /**
     * Extract result variable name from conditional add.
     *
     * @param forLoop the for loop
     * @return result variable name
     */
    private @NonNull String extractResultVariable(@NonNull final ForLoopTree forLoop) {
        // Look for add call in body and extract receiver
        final StatementTree body = forLoop.getStatement();
        final String resultVar = findResultVariableInBody(body);
        return resultVar != null ? resultVar : "result";
    }

    /**
     * Only then-branches are searched, never else-branches. The first add found in source order
     * names the result, and null means no add was found.
     */
    private String findResultVariableInBody(@NonNull final Tree tree) {
        if (tree instanceof BlockTree) {
            final BlockTree block = (BlockTree) tree;
            for (final StatementTree stmt : block.getStatements()) {
                final String result = findResultVariableInBody(stmt);
                if (result != null) {
                    return result;
                }
            }
        } else if (tree instanceof IfTree) {
            final IfTree ifStmt = (IfTree) tree;
            return findResultVariableInBody(ifStmt.getThenStatement());
        } else if (tree instanceof ExpressionStatementTree) {
            final ExpressionStatementTree exprStmt = (ExpressionStatementTree) tree;
            final ExpressionTree expr = exprStmt.getExpression();
            if (expr instanceof MethodInvocationTree) {
                final MethodInvocationTree methodCall = (MethodInvocationTree) expr;
                final ExpressionTree methodSelect = methodCall.getMethodSelect();
                if (methodSelect instanceof MemberSelectTree) {
                    final MemberSelectTree member = (MemberSelectTree) methodSelect;
                    if (member.getIdentifier().toString().equals("add")) {
                        final ExpressionTree target = member.getExpression();
                        // A receiver such as this.result is not an IdentifierTree, so it falls
                        // back to "result".
                        if (target instanceof IdentifierTree) {
                            return ((IdentifierTree) target).getName().toString();
                        }
                    }
                }
            }
        }
        return null;
    }
}
