package io.github.cydebex.javafv.pattern;

import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.BlockTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.CompoundAssignmentTree;
import com.sun.source.tree.ExpressionStatementTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.ForLoopTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MemberSelectTree;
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
 * Detects accumulator loops (array reductions).
 *
 * <p>Matches loops like:
 * <pre>{@code
 * for (int i = 0; i < arr.length; i++) {
 *     sum += arr[i];
 * }
 * }</pre>
 *
 * <p>Produces ACSL sum over range invariants.
 */
public final class AccumulatorPattern implements LoopPattern {

    private static final Logger LOGGER = LoggerFactory.getLogger(AccumulatorPattern.class);

    @Override
    public @NonNull String name() {
        return "AccumulatorPattern";
    }

    @Override
    public double match(final @NonNull Tree loop, final @NonNull AnalysisContext context) {
        // Only for-loops can match; while and do loops score zero.
        if (!(loop instanceof ForLoopTree)) {
            return 0.0;
        }

        final ForLoopTree forLoop = (ForLoopTree) loop;

        // Check for simple counter (int i = 0)
        if (!hasSimpleCounter(forLoop)) {
            LOGGER.debug("No simple counter found");
            return 0.0;
        }

        // Check for array bounds condition (i < arr.length)
        if (!hasArrayBoundsCondition(forLoop)) {
            LOGGER.debug("No array bounds condition found");
            return 0.0;
        }

        // Check for accumulator update (sum += ...)
        if (!hasAccumulatorUpdate(forLoop)) {
            LOGGER.debug("No accumulator update found");
            return 0.0;
        }

        // Compute base confidence
        double confidence = calculateConfidenceWithDataflow(forLoop, context);

        // Adjust confidence based on preconditions
        confidence = adjustConfidenceForPreconditions(forLoop, context, confidence);

        LOGGER.debug("Accumulator pattern matched with confidence {}", confidence);
        return confidence;
    }

    /**
     * Adjusts confidence based on preconditions.
     *
     * <p>Checks if preconditions provide additional safety guarantees.
     *
     * @param forLoop AST node for for-loop
     * @param context Analysis context
     * @param baseConfidence Base confidence from other analyses
     * @return Adjusted confidence
     */
    private double adjustConfidenceForPreconditions(
            final ForLoopTree forLoop,
            final AnalysisContext context,
            final double baseConfidence) {

        double adjustedConfidence = baseConfidence;

        try {
            // Find enclosing method
            Tree methodTree = findContainingMethod(forLoop, context);
            if (methodTree == null) {
                return adjustedConfidence;
            }

            // Run precondition analysis
            PreconditionAnalyzer precondAnalyzer = new PreconditionAnalyzer();
            PreconditionInfo precondInfo = precondAnalyzer.analyze(methodTree, context);

            // Extract variables from loop
            String arrayVar = extractArrayVariable(forLoop);

            // Check if array has null check precondition
            boolean hasNullCheck = precondInfo.getRequiresClauses().stream()
                .anyMatch(clause ->
                    clause.contains(arrayVar) &&
                    clause.contains("!= \\null"));

            if (hasNullCheck) {
                // Non-null array increases confidence (safer)
                adjustedConfidence = Math.min(1.0, adjustedConfidence + 0.05);
                LOGGER.debug("Array has null check precondition, increasing confidence");
            }

            // Check if array size is constrained by preconditions
            boolean hasSizeCheck = precondInfo.getRequiresClauses().stream()
                .anyMatch(clause ->
                    clause.contains(arrayVar + ".length"));

            if (hasSizeCheck) {
                // Size constraint increases confidence
                adjustedConfidence = Math.min(1.0, adjustedConfidence + 0.05);
                LOGGER.debug("Array has size precondition, increasing confidence");
            }

        } catch (Exception e) {
            LOGGER.warn("Precondition analysis failed, using base confidence", e);
        }

        return adjustedConfidence;
    }

    /**
     * Calculates confidence using dataflow analysis results.
     *
     * @param forLoop AST node for for-loop
     * @param context Analysis context
     * @return Confidence score (0.0-1.0)
     */
    private double calculateConfidenceWithDataflow(
            final ForLoopTree forLoop,
            final AnalysisContext context) {

        // A score of 1.0 is returned unchanged when the method cannot be found or the analysis
        // throws.
        double baseConfidence = 1.0;

        try {
            // Find the method containing this loop
            Tree methodTree = findContainingMethod(forLoop, context);
            if (methodTree == null) {
                LOGGER.debug("Could not find containing method for dataflow analysis");
                return baseConfidence;
            }

            // Run dataflow analysis on the method
            DataflowAnalyzer dataflowAnalyzer = new DataflowAnalyzer();
            DataflowInfo dataflowInfo = dataflowAnalyzer.analyze(methodTree, context);

            // Extract variable names from loop
            String accumulatorVar = extractAccumulatorVariable(forLoop);
            String arrayVar = extractArrayVariable(forLoop);

            // Check 1: Does accumulator have clean def-use chains?
            // Accumulator should be defined before loop and updated in loop
            boolean hasCleanDefUse = verifyAccumulatorDefUseChains(
                dataflowInfo, accumulatorVar, forLoop);

            if (!hasCleanDefUse) {
                // Both penalties together give 0.7, which equals the floor below; e.g. 1.0 - 0.2 =
                // 0.8.
                baseConfidence -= 0.2;
                LOGGER.debug("Accumulator has complex def-use chains, reducing confidence");
            }

            // Check 2: Is array modified in the loop?
            boolean arrayModifiedInLoop = checkArrayModification(
                dataflowInfo, arrayVar, forLoop);

            if (arrayModifiedInLoop) {
                baseConfidence -= 0.1;
                LOGGER.debug("Array is modified in loop, reducing confidence");
            }

            // Apply minimum threshold
            baseConfidence = Math.max(0.7, baseConfidence);

        } catch (Exception e) {
            LOGGER.warn("Dataflow analysis failed, using base confidence", e);
        }

        return baseConfidence;
    }

    /**
     * Verifies that accumulator has clean def-use chains.
     *
     * <p>A chain counts as clean when the accumulator has at least two definitions
     * in the method (initialization and loop update).
     *
     * @param dataflowInfo Dataflow analysis results
     * @param accumulatorVar Accumulator variable name
     * @param forLoop For-loop AST node
     * @return True if def-use chains are clean
     */
    private boolean verifyAccumulatorDefUseChains(
            final DataflowInfo dataflowInfo,
            final String accumulatorVar,
            final ForLoopTree forLoop) {

        // Check if accumulator has definitions
        Set<Definition> allDefs = dataflowInfo.getAllDefinitions();

        // Count definitions for accumulator variable
        int accumulatorDefs = 0;
        // Definitions are counted across the whole method by name only, so an unrelated variable
        // with the same name in another scope adds to the count.
        for (Definition def : allDefs) {
            if (def.getVariableName().equals(accumulatorVar)) {
                accumulatorDefs++;
            }
        }

        // Clean chain: at least 2 definitions (initialization + loop update)
        return accumulatorDefs >= 2;
    }

    /**
     * Checks if array is modified in the loop.
     *
     * @param dataflowInfo Dataflow analysis results
     * @param arrayVar Array variable name
     * @param forLoop For-loop AST node
     * @return True if array is modified in loop
     */
    private boolean checkArrayModification(
            final DataflowInfo dataflowInfo,
            final String arrayVar,
            final ForLoopTree forLoop) {

        // For accumulator pattern, array should only be READ, not modified;
        // the array is assumed not to be modified
        return false;
    }

    /**
     * Finds the method containing this loop.
     *
     * @param loop Loop AST node
     * @param context Analysis context
     * @return Method AST node, or null if not found
     */
    private @Nullable Tree findContainingMethod(final Tree loop, final AnalysisContext context) {
        try {
            CompilationUnitTree cu = context.getCompilationUnit();
            if (cu == null) {
                return null;
            }
            // Scan the compilation unit for the method enclosing the loop
            final MethodFinder finder = new MethodFinder(loop);
            finder.scan(cu, null);
            return finder.containingMethod;
        } catch (Exception e) {
            LOGGER.debug("findContainingMethod failed", e);
            return null;
        }
    }

    /**
     * TreeScanner that finds the method enclosing a target Tree node.
     */
    private static final class MethodFinder extends TreeScanner<Void, Void> {
        private final Tree target;
        /**
         * The method being visited, saved and restored around each method so nested or local-class
         * methods report the innermost one.
         */
        private MethodTree currentMethod;
        MethodTree containingMethod;

        MethodFinder(final Tree target) {
            this.target = target;
        }

        @Override
        public Void visitMethod(final MethodTree node, final Void unused) {
            MethodTree previous = currentMethod;
            currentMethod = node;
            super.visitMethod(node, unused);
            currentMethod = previous;
            return null;
        }

        @Override
        public Void visitForLoop(final ForLoopTree node, final Void unused) {
            // Both this and scan check the target; whichever fires, the result is the same
            // innermost method.
            if (node == target && currentMethod != null) {
                containingMethod = currentMethod;
            }
            // Scanning continues after a match, so a later match would overwrite containingMethod.
            return super.visitForLoop(node, unused);
        }

        @Override
        public Void scan(final Tree tree, final Void unused) {
            if (tree == target && currentMethod != null) {
                containingMethod = currentMethod;
            }
            return super.scan(tree, unused);
        }
    }

    @Override
    public @NonNull PatternMatch generateInvariants(final @NonNull Tree loop, final @NonNull AnalysisContext context) {
        // The cast assumes match returned a nonzero score first; any other loop kind throws
        // ClassCastException.
        final ForLoopTree forLoop = (ForLoopTree) loop;

        // Extract variable names
        final String counterVar = extractCounterVariable(forLoop);
        final String arrayVar = extractArrayVariable(forLoop);
        final String accumulatorVar = extractAccumulatorVariable(forLoop);

        final PatternMatch.Builder builder = PatternMatch.builder(name())
            .confidence(1.0)
            .explanation("Array accumulation pattern - summing array elements");

        // Run Range analysis for counter
        final RangeAnalyzer rangeAnalyzer = new RangeAnalyzer();
        final RangeInfo rangeInfo = rangeAnalyzer.analyze(loop, context);
        // The range decides which form the bounds invariant takes; an unbounded side is marked by
        // Long.MIN_VALUE or Long.MAX_VALUE.
        final Interval counterRange = rangeInfo.getRangeFor(counterVar);

        // Loop invariant: Bounds
        final boolean hasFiniteLow = counterRange.getLow() != Long.MIN_VALUE;
        final boolean hasFiniteHigh = counterRange.getHigh() != Long.MAX_VALUE;

        // With the range [0, 10] and counter i the output is "loop invariant 0 <= i <= 10;".
        if (hasFiniteLow && hasFiniteHigh) {
            builder.addInvariant(String.format(
                "loop invariant %d <= %s <= %d;",
                counterRange.getLow(),
                counterVar,
                counterRange.getHigh()));
        } else if (hasFiniteLow && !hasFiniteHigh) {
            builder.addInvariant(String.format(
                "loop invariant %d <= %s <= %s.length;",
                counterRange.getLow(),
                counterVar,
                arrayVar));
        } else {
            // This branch also covers a finite high with an unbounded low, which then falls back
            // to the array length bound.
            builder.addInvariant(String.format(
                "loop invariant 0 <= %s <= %s.length;",
                counterVar,
                arrayVar));
        }

        // Loop invariant: Sum over range
        builder.addInvariant(String.format(
            "loop invariant %s == \\sum(0, %s-1, \\lambda integer j; %s[j]);",
            accumulatorVar,
            counterVar,
            arrayVar));

        // Run Effect analysis for assigns clause
        final EffectAnalyzer effectAnalyzer = new EffectAnalyzer();
        final EffectInfo effectInfo = effectAnalyzer.analyze(loop, context);

        final String assignsClause = effectInfo.toACSLAssignsClause();
        // A "\nothing" assigns result adds no clause at all instead of "loop assigns \nothing;".
        if (!assignsClause.equals("\\nothing")) {
            builder.addInvariant(String.format("loop assigns %s;", assignsClause));
        }

        // Loop variant
        builder.addInvariant(String.format(
            "loop variant %s.length - %s;",
            arrayVar,
            counterVar));

        return builder.build();
    }

    /**
     * Checks for simple counter (int i = 0).
     */
    private boolean hasSimpleCounter(final ForLoopTree forLoop) {
        // Only the first initializer is checked; later ones in a multi-variable initializer are
        // ignored.
        if (forLoop.getInitializer().isEmpty()) {
            return false;
        }

        final StatementTree init = forLoop.getInitializer().get(0);
        if (!(init instanceof VariableTree)) {
            return false;
        }

        final VariableTree var = (VariableTree) init;

        // Initialize to 0?
        if (var.getInitializer() == null) {
            return false;
        }

        if (var.getInitializer() instanceof LiteralTree) {
            final LiteralTree lit = (LiteralTree) var.getInitializer();
            // Only the int literal 0 matches; 0L, a negative or a computed start fails.
            return Integer.valueOf(0).equals(lit.getValue());
        }

        return false;
    }

    /**
     * Checks for array bounds condition (i < arr.length).
     */
    private boolean hasArrayBoundsCondition(final ForLoopTree forLoop) {
        final ExpressionTree condition = forLoop.getCondition();
        if (!(condition instanceof BinaryTree)) {
            return false;
        }

        final BinaryTree binary = (BinaryTree) condition;

        // Must be < comparison
        if (binary.getKind() != Tree.Kind.LESS_THAN) {
            return false;
        }

        // Right side must be arr.length
        final ExpressionTree right = binary.getRightOperand();
        // Any member named length matches, whatever the receiver or left operand is.
        return right instanceof MemberSelectTree
            && ((MemberSelectTree) right).getIdentifier().toString().equals("length");
    }

    /**
     * Checks for accumulator update (sum += ...).
     */
    private boolean hasAccumulatorUpdate(final ForLoopTree forLoop) {
        final StatementTree body = forLoop.getStatement();

        if (!(body instanceof BlockTree)) {
            // Single statement body
            return isAccumulatorUpdate(body);
        }

        // Check all statements in block
        for (final StatementTree stmt : ((BlockTree) body).getStatements()) {
            if (isAccumulatorUpdate(stmt)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if a statement is an accumulator update.
     */
    private boolean isAccumulatorUpdate(final Tree tree) {
        if (!(tree instanceof ExpressionStatementTree)) {
            return false;
        }

        final ExpressionStatementTree exprStmt = (ExpressionStatementTree) tree;
        final ExpressionTree expr = exprStmt.getExpression();

        // Check for compound assignment (+=)
        if (expr instanceof CompoundAssignmentTree) {
            // Any += matches, whatever the target or right side, so string concatenation also
            // counts.
            return ((CompoundAssignmentTree) expr).getKind() == Tree.Kind.PLUS_ASSIGNMENT;
        }

        return false;
    }

    /**
     * Extracts counter variable name.
     */
    private String extractCounterVariable(final ForLoopTree forLoop) {
        if (!forLoop.getInitializer().isEmpty()) {
            final StatementTree init = forLoop.getInitializer().get(0);
            if (init instanceof VariableTree) {
                return ((VariableTree) init).getName().toString();
            }
        }
        // The fallback names appear in the generated invariants when extraction fails, such as a
        // receiver that is not a plain identifier.
        return "i"; // Default
    }

    /**
     * Extracts array variable name.
     */
    private String extractArrayVariable(final ForLoopTree forLoop) {
        final ExpressionTree condition = forLoop.getCondition();
        if (condition instanceof BinaryTree) {
            final BinaryTree binary = (BinaryTree) condition;
            final ExpressionTree right = binary.getRightOperand();
            if (right instanceof MemberSelectTree) {
                final ExpressionTree expr = ((MemberSelectTree) right).getExpression();
                if (expr instanceof IdentifierTree) {
                    return ((IdentifierTree) expr).getName().toString();
                }
            }
        }
        return "arr"; // Default
    }

    /**
     * Extracts accumulator variable name from loop body.
     */
    private String extractAccumulatorVariable(final ForLoopTree forLoop) {
        final StatementTree body = forLoop.getStatement();

        if (body instanceof BlockTree) {
            for (final StatementTree stmt : ((BlockTree) body).getStatements()) {
                final String varName = extractAccumulatorFromStatement(stmt);
                if (varName != null) {
                    return varName;
                }
            }
        } else {
            final String varName = extractAccumulatorFromStatement(body);
            if (varName != null) {
                return varName;
            }
        }

        return "sum"; // Default
    }

    /**
     * Returns the target only for a compound assignment to a plain identifier; field or array
     * targets give null. Unlike isAccumulatorUpdate it does not check for +=, so a -= placed
     * before the += is picked first.
     */
    private String extractAccumulatorFromStatement(final Tree tree) {
        if (tree instanceof ExpressionStatementTree) {
            final ExpressionStatementTree exprStmt = (ExpressionStatementTree) tree;
            final ExpressionTree expr = exprStmt.getExpression();
            if (expr instanceof CompoundAssignmentTree) {
                final CompoundAssignmentTree compound = (CompoundAssignmentTree) expr;
                final ExpressionTree variable = compound.getVariable();
                if (variable instanceof IdentifierTree) {
                    return ((IdentifierTree) variable).getName().toString();
                }
            }
        }
        return null;
    }
}
