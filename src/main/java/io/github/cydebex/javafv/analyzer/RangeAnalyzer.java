package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.ArrayAccessTree;
import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.BlockTree;
import com.sun.source.tree.DoWhileLoopTree;
import com.sun.source.tree.EnhancedForLoopTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.ForLoopTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.NewArrayTree;
import com.sun.source.tree.StatementTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.tree.WhileLoopTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Range analyzer.
 *
 * <p>Infers bounds for numeric variables through abstract interpretation using the
 * interval domain. Supports:
 * <ul>
 *   <li>Literal ranges</li>
 *   <li>Binary operations (+, -, *)</li>
 *   <li>Array lengths from array creation with a literal dimension</li>
 *   <li>Range invariants for loops (for/while/do-while) with widening</li>
 * </ul>
 *
 * <p>Example:
 * <pre>
 * for (int i = 0; i &lt; 10; i++) {
 *     arr[i] = i;
 * }
 * </pre>
 *
 * <p>Implements {@link StaticAnalyzer} interface.
 *
 * @see StaticAnalyzer
 * @see Interval
 * @see RangeInfo
 */
public final class RangeAnalyzer implements StaticAnalyzer<RangeInfo> {
    private final LoopRangeAnalysis loopAnalysis;
    private final ExpressionRangeEvaluator exprEvaluator;

    /**
     * Constructs a new RangeAnalyzer with all subcomponents.
     */
    public RangeAnalyzer() {
        // One tracker is shared by the evaluator and loop analysis so array lengths recorded by
        // one are visible to the other.
        final var arrayTracker = new ArrayLengthTracker();
        this.exprEvaluator = new ExpressionRangeEvaluator(arrayTracker);
        final var condNarrower = new ConditionRangeNarrower(exprEvaluator);
        // Passing this lets loop analysis call back into analyze for loop bodies, so the analyzer
        // and its loop helper form a cycle.
        this.loopAnalysis = new LoopRangeAnalysis(exprEvaluator, condNarrower, arrayTracker, this);
    }

    @Override
    @NonNull
    public RangeInfo analyze(@NonNull final Tree node, @NonNull final AnalysisContext context) {
        Objects.requireNonNull(node, "node must not be null");
        Objects.requireNonNull(context, "context must not be null");

        // Check cache first
        final RangeInfo cached = context.getCachedResult(node, RangeInfo.class);
        if (cached != null) {
            return cached;
        }

        // Check if node can be skipped
        if (canSkipAnalysis(node)) {
            final RangeInfo emptyResult = RangeInfo.empty();
            context.cacheResult(node, emptyResult);
            return emptyResult;
        }

        // Perform analysis based on node kind
        final RangeInfo result;
        // Enhanced for loops are not dispatched here and fall to the empty result.
        if (node instanceof ForLoopTree) {
            result = loopAnalysis.analyzeForLoop((ForLoopTree) node, context);
        } else if (node instanceof WhileLoopTree) {
            result = loopAnalysis.analyzeWhileLoop((WhileLoopTree) node, context);
        } else if (node instanceof DoWhileLoopTree) {
            result = loopAnalysis.analyzeDoWhileLoop((DoWhileLoopTree) node, context);
        } else if (node instanceof BinaryTree) {
            result = analyzeBinaryExpression((BinaryTree) node, context);
        } else if (node instanceof VariableTree) {
            result = analyzeVariable((VariableTree) node, context);
        } else if (node instanceof LiteralTree) {
            result = analyzeLiteral((LiteralTree) node, context);
        } else if (node instanceof IdentifierTree) {
            result = analyzeIdentifier((IdentifierTree) node, context);
        } else if (node instanceof BlockTree) {
            result = analyzeBlock((BlockTree) node, context);
        } else if (node instanceof MethodTree) {
            result = analyzeMethod((MethodTree) node, context);
        } else {
            result = RangeInfo.empty();
        }

        context.cacheResult(node, result);
        return result;
    }

    /**
     * Widening operator.
     *
     * <p>Delegates to {@link LoopRangeAnalysis#widenAtLoopHead}.
     *
     * @param previous the loop invariant from the previous iteration
     * @param current the loop invariant from the current iteration
     * @return widened invariant
     */
    @NonNull
    public RangeInfo widenAtLoopHead(
            @NonNull final RangeInfo previous,
            @NonNull final RangeInfo current) {
        return loopAnalysis.widenAtLoopHead(previous, current);
    }

    @Override
    @NonNull
    public Class<RangeInfo> getResultType() {
        return RangeInfo.class;
    }

    // ========== Private Helper: Can Skip Analysis ==========

    private boolean canSkipAnalysis(@NonNull final Tree node) {
        // Literals and identifiers are always analyzed
        if (node instanceof LiteralTree || node instanceof IdentifierTree) {
            // Returning false early keeps the method-body scan below from running for leaf nodes.
            return false;
        }

        // Skip empty or irrelevant method bodies
        if (node instanceof MethodTree) {
            final MethodTree method = (MethodTree) node;
            final BlockTree body = method.getBody();
            // A method with no body, such as an abstract one, or with an empty body yields no
            // ranges.
            if (body == null || body.getStatements().isEmpty()) {
                return true;
            }

            // Check if method has any loops or array operations
            // If no loops and no array accesses, skip detailed range analysis
            final LoopAndArrayDetector detector = new LoopAndArrayDetector();
            detector.scan(body, null);
            // Only the presence of loops or array accesses matters; a method with plain arithmetic
            // alone is skipped and gets empty ranges.
            if (!detector.hasLoops && !detector.hasArrayAccesses) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tree visitor that detects loops and array accesses in a method.
     */
    private static class LoopAndArrayDetector extends TreeScanner<Void, Void> {
        boolean hasLoops = false;
        boolean hasArrayAccesses = false;

        @Override
        public Void visitForLoop(ForLoopTree node, Void unused) {
            hasLoops = true;
            // Returning without calling super stops scanning below the first hit; one hit is
            // enough to set the flag.
            return null;
        }

        @Override
        public Void visitWhileLoop(WhileLoopTree node, Void unused) {
            hasLoops = true;
            return null;
        }

        @Override
        public Void visitDoWhileLoop(DoWhileLoopTree node, Void unused) {
            hasLoops = true;
            return null;
        }

        @Override
        public Void visitEnhancedForLoop(EnhancedForLoopTree node, Void unused) {
            hasLoops = true;
            return null;
        }

        @Override
        public Void visitArrayAccess(ArrayAccessTree node, Void unused) {
            hasArrayAccesses = true;
            return null;
        }
    }

    // ========== Private Helper: Binary Expression Analysis ==========

    @NonNull
    private RangeInfo analyzeBinaryExpression(@NonNull final BinaryTree binary, @NonNull final AnalysisContext context) {
        // Operands are evaluated against empty ranges, so identifiers contribute whatever the
        // evaluator assigns to unknown names rather than known bounds.
        final RangeInfo result = RangeInfo.empty();

        // Use evaluator to get operand intervals
        final Interval left = exprEvaluator.evaluateExpression(binary.getLeftOperand(), result, context);
        final Interval right = exprEvaluator.evaluateExpression(binary.getRightOperand(), result, context);

        // Apply operation to intervals
        final Interval resultInterval;
        switch (binary.getKind()) {
            case PLUS:
                resultInterval = left.plus(right);
                break;
            case MINUS:
                resultInterval = left.minus(right);
                break;
            case MULTIPLY:
                resultInterval = left.times(right);
                break;
            default:
                // Operators other than +, - and * (division, remainder, shifts, comparisons) give
                // an unbounded interval rather than an error.
                resultInterval = Interval.unbounded();
                break;
        }

        // The interval is stored under the pseudo-name $result since a binary expression binds no
        // variable.
        return RangeInfo.of(Map.of("$result", resultInterval));
    }

    // ========== Private Helper: Variable Analysis ==========

    @NonNull
    private RangeInfo analyzeVariable(@NonNull final VariableTree var, @NonNull final AnalysisContext context) {
        final String varName = var.getName().toString();
        final ExpressionTree initializer = var.getInitializer();

        final Map<String, Interval> ranges = new HashMap<>();

        if (initializer != null) {
            // Handle array initialization
            if (initializer instanceof NewArrayTree) {
                final NewArrayTree newArray = (NewArrayTree) initializer;
                final List<? extends ExpressionTree> dimensions = newArray.getDimensions();
                // Only the first dimension is used; new int[3][4] records length 3 for the outer
                // array.
                if (!dimensions.isEmpty()) {
                    final ExpressionTree dimension = dimensions.get(0);
                    // A non-literal dimension such as new int[n] records no length.
                    if (dimension instanceof LiteralTree) {
                        final LiteralTree literal = (LiteralTree) dimension;
                        final Object value = literal.getValue();
                        if (value instanceof Number) {
                            // The literal is widened to long, so new int[10] gives arr.length as
                            // the constant interval [10, 10].
                            final long length = ((Number) value).longValue();
                            ranges.put(varName + ".length", Interval.constant(length));
                        }
                    }
                }
            } else {
                // Regular variable initialization
                final Interval interval = exprEvaluator.evaluateExpression(initializer, RangeInfo.empty(), context);
                // The variable is evaluated against empty ranges, so int j = i + 1 does not see a
                // bound for i inferred earlier in the block.
                ranges.put(varName, interval);
            }
        }

        return RangeInfo.of(ranges);
    }

    // ========== Private Helper: Literal Analysis ==========

    @NonNull
    private RangeInfo analyzeLiteral(@NonNull final LiteralTree literal, @NonNull final AnalysisContext context) {
        final Object value = literal.getValue();

        if (value instanceof Number) {
            final long numValue = ((Number) value).longValue();
            // A numeric literal becomes a one-point interval under $literal; non-numeric literals
            // such as strings or booleans give empty ranges.
            return RangeInfo.of(Map.of("$literal", Interval.constant(numValue)));
        }

        return RangeInfo.empty();
    }

    // ========== Private Helper: Identifier Analysis ==========

    @NonNull
    private RangeInfo analyzeIdentifier(@NonNull final IdentifierTree identifier, @NonNull final AnalysisContext context) {
        // Identifier ranges are not looked up; no ranges are inferred here
        return RangeInfo.empty();
    }

    // ========== Private Helper: Block Analysis ==========

    @NonNull
    private RangeInfo analyzeBlock(@NonNull final BlockTree block, @NonNull final AnalysisContext context) {
        RangeInfo currentRanges = RangeInfo.empty();

        for (final StatementTree stmt : block.getStatements()) {
            final RangeInfo stmtRanges = analyze(stmt, context);
            // Statement results are joined rather than applied in sequence, so a later statement
            // does not use ranges from an earlier one.
            currentRanges = currentRanges.join(stmtRanges);
        }

        return currentRanges;
    }

    // ========== Private Helper: Method Analysis ==========

    @NonNull
    private RangeInfo analyzeMethod(@NonNull final MethodTree method, @NonNull final AnalysisContext context) {
        final BlockTree body = method.getBody();
        if (body != null) {
            // This goes through analyze so the body block is also cached by node.
            return analyze(body, context);
        }
        return RangeInfo.empty();
    }
}
