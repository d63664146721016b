package io.github.cydebex.javafv.pattern;

import com.sun.source.tree.ArrayAccessTree;
import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.BlockTree;
import com.sun.source.tree.ExpressionStatementTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.ForLoopTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.IfTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.ParenthesizedTree;
import com.sun.source.tree.StatementTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.EffectAnalyzer;
import io.github.cydebex.javafv.analyzer.EffectInfo;
import io.github.cydebex.javafv.analyzer.RangeAnalyzer;
import io.github.cydebex.javafv.analyzer.RangeInfo;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects extremum (maximum/minimum) search loops and generates appropriate invariants.
 * <p>
 * Patterns detected:
 * <ul>
 *   <li>Maximum: {@code for (int i = 1; i < arr.length; i++) { if (arr[i] > max) max = arr[i]; }}</li>
 *   <li>Minimum: {@code for (int i = 1; i < arr.length; i++) { if (arr[i] < min) min = arr[i]; }}</li>
 * </ul>
 * <p>
 * Generated invariants:
 * <ul>
 *   <li>Precondition: {@code requires arr.length > 0;}</li>
 *   <li>Loop bounds: {@code loop invariant 1 <= i <= arr.length;}</li>
 *   <li>Max invariant: {@code loop invariant \forall integer j; 0 <= j < i ==> arr[j] <= max;}</li>
 *   <li>Max exists: {@code loop invariant \exists integer k; 0 <= k < i && arr[k] == max;}</li>
 *   <li>Min invariant: {@code loop invariant \forall integer j; 0 <= j < i ==> arr[j] >= min;}</li>
 *   <li>Min exists: {@code loop invariant \exists integer k; 0 <= k < i && arr[k] == min;}</li>
 * </ul>
 * <p>
 * Confidence: 1.0 (100%)
 */
public final class ExtremumPattern implements LoopPattern {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExtremumPattern.class);

    /**
     * Extremum type: Maximum or Minimum.
     */
    private enum ExtremumType {
        MAXIMUM,
        MINIMUM
    }

    @Override
    public @NonNull String name() {
        return "ExtremumPattern";
    }

    @Override
    public double match(@NonNull final Tree loop, @NonNull final AnalysisContext context) {
        if (!(loop instanceof ForLoopTree)) {
            return 0.0;
        }

        final ForLoopTree forLoop = (ForLoopTree) loop;

        // Check loop starts at 1 (skip first element)
        if (!hasCounterStartingAtOne(forLoop)) {
            LOGGER.debug("Counter doesn't start at 1");
            return 0.0;
        }

        // Check loop condition: i < arr.length
        if (!hasArrayBoundsCondition(forLoop)) {
            LOGGER.debug("No array bounds condition found");
            return 0.0;
        }

        // Check for extremum update pattern
        final ExtremumType type = detectExtremumType(forLoop);
        if (type == null) {
            LOGGER.debug("No extremum update pattern found");
            return 0.0;
        }

        LOGGER.debug("Extremum pattern ({}) matched with confidence 1.0", type);
        return 1.0;  // 100% confidence
    }

    @Override
    public @NonNull PatternMatch generateInvariants(@NonNull final Tree loop,
                                                     @NonNull final AnalysisContext context) {
        // The cast assumes match returned a non-zero score for this tree; any other loop kind
        // throws ClassCastException here.
        final ForLoopTree forLoop = (ForLoopTree) loop;
        final String counterVar = extractCounterVariable(forLoop);
        final String arrayVar = extractArrayVariable(forLoop);
        final String extremumVar = extractExtremumVariable(forLoop);
        // This detects the type again rather than reusing the result from match. On a body with no
        // comparison it is null, and the operator below falls back to the minimum form.
        final ExtremumType type = detectExtremumType(forLoop);

        // The operator is reversed from the if condition: a loop that updates on arr[i] > max
        // keeps every earlier element <= max.
        final String operator = (type == ExtremumType.MAXIMUM) ? "<=" : ">=";
        final String typeStr = (type == ExtremumType.MAXIMUM) ? "maximum" : "minimum";

        final PatternMatch.Builder builder = PatternMatch.builder(name())
                .confidence(1.0)
                .explanation(String.format("Array %s pattern - finding %s value", typeStr, typeStr));

        // Use RangeAnalyzer for array access validation
        final RangeAnalyzer rangeAnalyzer = new RangeAnalyzer();
        // The range result only drives a debug message; the invariants below are emitted whether
        // the index is proven in bounds or not.
        final RangeInfo rangeInfo = rangeAnalyzer.analyze(loop, context);

        // Check if array index is within valid bounds
        if (rangeInfo.isArrayIndexSafe(counterVar, arrayVar)) {
            LOGGER.debug("Array index safety verified by range analysis for {}", counterVar);
        }

        // Precondition: Array must not be empty
        builder.addInvariant(String.format("requires %s.length > 0;", arrayVar));

        // Loop bounds invariant
        builder.addInvariant(String.format("loop invariant 1 <= %s <= %s.length;", counterVar, arrayVar));

        // Extremum invariant: all elements checked so far are <= or >= extremum
        builder.addInvariant(String.format(
                "loop invariant \\forall integer j; 0 <= j < %s ==> %s[j] %s %s;",
                counterVar, arrayVar, operator, extremumVar));

        // Extremum exists: the extremum value is actually in the array
        builder.addInvariant(String.format(
                "loop invariant \\exists integer k; 0 <= k < %s && %s[k] == %s;",
                counterVar, arrayVar, extremumVar));

        // Use EffectAnalyzer to generate precise loop assigns clause
        final EffectAnalyzer effectAnalyzer = new EffectAnalyzer();
        final EffectInfo effectInfo = effectAnalyzer.analyze(loop, context);

        final String assignsClause = effectInfo.toACSLAssignsClause();
        // The string "\\nothing" is the analyzer's way of saying it found no writes. An empty
        // assigns clause would wrongly claim the loop changes nothing, so the counter and extremum
        // variable are listed by hand instead.
        if (!assignsClause.equals("\\nothing")) {
            builder.addInvariant(String.format("loop assigns %s;", assignsClause));
        } else {
            // Fallback: if no effects detected, use conservative clause
            builder.addInvariant(String.format("loop assigns %s, %s;", counterVar, extremumVar));
        }

        // Variant: remaining elements
        builder.addInvariant(String.format("loop variant %s.length - %s;", arrayVar, counterVar));

        return builder.build();
    }

    /**
     * Unwrap parentheses from expression.
     * <p>
     * Handles parentheses wrapping binary expressions like ((x < y)).
     *
     * @param expr the expression (possibly wrapped in parentheses)
     * @return the unwrapped expression
     */
    private @NonNull ExpressionTree unwrapParentheses(@NonNull final ExpressionTree expr) {
        // Each nesting level is removed in turn, so ((x > y)) reduces to the bare binary tree x >
        // y.
        ExpressionTree current = expr;
        while (current instanceof ParenthesizedTree) {
            current = ((ParenthesizedTree) current).getExpression();
        }
        return current;
    }

    /**
     * Check if counter starts at 1 (skip first element).
     *
     * @param forLoop the for loop
     * @return true if counter starts at 1
     */
    private boolean hasCounterStartingAtOne(@NonNull final ForLoopTree forLoop) {
        if (forLoop.getInitializer().isEmpty()) {
            return false;
        }

        // Only the first initializer is examined. In a declaration such as int i = 1, j = 0 the
        // counter must come first.
        final StatementTree init = forLoop.getInitializer().get(0);
        if (!(init instanceof VariableTree)) {
            return false;
        }

        final VariableTree var = (VariableTree) init;
        if (var.getInitializer() == null) {
            return false;
        }

        if (var.getInitializer() instanceof LiteralTree) {
            final LiteralTree lit = (LiteralTree) var.getInitializer();
            // A literal 1 is boxed as an Integer. The literal 1L is a Long and fails this equals,
            // so long counters do not match.
            return Integer.valueOf(1).equals(lit.getValue());
        }

        return false;
    }

    /**
     * Check if loop has array bounds condition (i < arr.length).
     *
     * @param forLoop the for loop
     * @return true if has array bounds condition
     */
    private boolean hasArrayBoundsCondition(@NonNull final ForLoopTree forLoop) {
        // A for loop with no condition has a null condition here. Null is not an instance of
        // BinaryTree, so such a loop is rejected.
        final ExpressionTree condition = forLoop.getCondition();
        if (!(condition instanceof BinaryTree)) {
            return false;
        }

        final BinaryTree binary = (BinaryTree) condition;
        if (binary.getKind() != Tree.Kind.LESS_THAN) {
            return false;
        }

        // Check right side is arr.length
        final ExpressionTree right = binary.getRightOperand();
        // Only the member name "length" is checked, so the receiver can be any expression. The
        // array name itself is resolved later and falls back to "arr".
        return right instanceof MemberSelectTree &&
               ((MemberSelectTree) right).getIdentifier().toString().equals("length");
    }

    /**
     * Detect extremum type (maximum or minimum) from if statement in loop body.
     *
     * @param forLoop the for loop
     * @return ExtremumType if detected, null otherwise
     */
    private ExtremumType detectExtremumType(@NonNull final ForLoopTree forLoop) {
        final StatementTree body = forLoop.getStatement();

        if (body instanceof BlockTree) {
            final BlockTree block = (BlockTree) body;
            // The first if statement that has a > or < condition decides the type. Any later if
            // statements in the body are ignored.
            for (final StatementTree stmt : block.getStatements()) {
                final ExtremumType type = detectExtremumInStatement(stmt);
                if (type != null) {
                    return type;
                }
            }
            return null;
        }

        return detectExtremumInStatement(body);
    }

    /**
     * Detect extremum pattern from statement.
     * <p>
     * Pattern: if (arr[i] > extremum) { extremum = arr[i]; }
     *      or: if (arr[i] < extremum) { extremum = arr[i]; }
     *
     * @param tree the tree to check
     * @return ExtremumType if detected, null otherwise
     */
    private ExtremumType detectExtremumInStatement(@NonNull final Tree tree) {
        if (!(tree instanceof IfTree)) {
            return null;
        }

        final IfTree ifStmt = (IfTree) tree;
        // Unwrap parentheses from condition (for patterns like ((x > y)))
        final ExpressionTree condition = unwrapParentheses(ifStmt.getCondition());

        // Check if condition is binary comparison
        if (!(condition instanceof BinaryTree)) {
            return null;
        }

        final BinaryTree binary = (BinaryTree) condition;
        final boolean swapped = binary.getRightOperand() instanceof ArrayAccessTree
                && !(binary.getLeftOperand() instanceof ArrayAccessTree);

        // Maximum: arr[i] > extremum (or extremum < arr[i])
        if (binary.getKind() == Tree.Kind.GREATER_THAN) {
            return swapped ? ExtremumType.MINIMUM : ExtremumType.MAXIMUM;
        }

        // Minimum: arr[i] < extremum (or extremum > arr[i])
        if (binary.getKind() == Tree.Kind.LESS_THAN) {
            return swapped ? ExtremumType.MAXIMUM : ExtremumType.MINIMUM;
        }

        return null;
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
        // These fallback names ("i", "arr", "max") are used whenever the tree shape differs. They
        // can then appear in the invariants without existing in the source.
        return "i";
    }

    /**
     * Extract array variable name from loop condition (i < arr.length).
     *
     * @param forLoop the for loop
     * @return array variable name
     */
    private @NonNull String extractArrayVariable(@NonNull final ForLoopTree forLoop) {
        final ExpressionTree condition = forLoop.getCondition();
        if (condition instanceof BinaryTree) {
            final ExpressionTree right = ((BinaryTree) condition).getRightOperand();
            if (right instanceof MemberSelectTree) {
                final ExpressionTree expr = ((MemberSelectTree) right).getExpression();
                if (expr instanceof IdentifierTree) {
                    return ((IdentifierTree) expr).getName().toString();
                }
            }
        }
        return "arr";
    }

    /**
     * Extract extremum variable name from if statement in loop body.
     * <p>
     * Looks for pattern: if (arr[i] > extremum) { extremum = arr[i]; }
     *
     * @param forLoop the for loop
     * @return extremum variable name
     */
    private @NonNull String extractExtremumVariable(@NonNull final ForLoopTree forLoop) {
        final StatementTree body = forLoop.getStatement();

        if (body instanceof BlockTree) {
            final BlockTree block = (BlockTree) body;
            for (final StatementTree stmt : block.getStatements()) {
                // The first if whose then-branch starts with a simple assignment supplies the
                // name. This can be a different if from the one detectExtremumType used.
                final String var = extractExtremumFromIf(stmt);
                if (var != null) {
                    return var;
                }
            }
        } else {
            final String var = extractExtremumFromIf(body);
            if (var != null) {
                return var;
            }
        }

        return "max";
    }

    /**
     * Extract extremum variable from if statement.
     *
     * @param tree the tree to check
     * @return variable name if extremum update, null otherwise
     */
    private String extractExtremumFromIf(@NonNull final Tree tree) {
        if (!(tree instanceof IfTree)) {
            return null;
        }

        final IfTree ifStmt = (IfTree) tree;
        final StatementTree thenStmt = ifStmt.getThenStatement();

        // Check for assignment: extremum = arr[i]
        if (thenStmt instanceof BlockTree) {
            final BlockTree block = (BlockTree) thenStmt;
            if (!block.getStatements().isEmpty()) {
                // Only the first statement of the then-block is inspected. An empty block yields
                // null.
                final StatementTree first = block.getStatements().get(0);
                return extractVariableFromAssignment(first);
            }
        } else {
            return extractVariableFromAssignment(thenStmt);
        }

        return null;
    }

    /**
     * Extract variable name from assignment statement.
     *
     * @param tree the tree to check
     * @return variable name if assignment, null otherwise
     */
    private String extractVariableFromAssignment(@NonNull final Tree tree) {
        if (!(tree instanceof ExpressionStatementTree)) {
            return null;
        }

        final ExpressionStatementTree exprStmt = (ExpressionStatementTree) tree;
        final ExpressionTree expr = exprStmt.getExpression();

        if (expr instanceof AssignmentTree) {
            final ExpressionTree variable = ((AssignmentTree) expr).getVariable();
            // Assignments to fields or array elements, such as this.max or a[0], are not
            // IdentifierTrees and are skipped.
            if (variable instanceof IdentifierTree) {
                return ((IdentifierTree) variable).getName().toString();
            }
        }

        return null;
    }
}
