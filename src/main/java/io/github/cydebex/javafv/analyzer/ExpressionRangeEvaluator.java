package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.ConditionalExpressionTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.ParenthesizedTree;
import com.sun.source.tree.TypeCastTree;
import com.sun.source.tree.UnaryTree;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.Objects;
import java.util.function.BinaryOperator;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Evaluates integer expressions to intervals over the ranges known so far.
 *
 * <ul>
 *   <li>Integer and character literals give a constant interval.</li>
 *   <li>A variable gives its range, or unbounded if it has none.</li>
 *   <li>{@code a.length} gives the {@code "a.length"} range; if there is none, the length
 *       recorded by the {@link ArrayLengthTracker} for an array creation with a literal size,
 *       else {@code [0, +∞)}.</li>
 *   <li>{@code +}, {@code -} and {@code *} use interval arithmetic; unary minus and plus,
 *       parentheses and casts are looked through; a conditional expression joins its two
 *       branches.</li>
 *   <li>Anything else (calls, fields, division, ...) gives the unbounded interval.</li>
 * </ul>
 *
 * <p>The result is never null. The evaluator keeps no state between calls.</p>
 */
final class ExpressionRangeEvaluator {

    private static final String LENGTH = "length";

    private final ArrayLengthTracker arrayTracker;

    /**
     * Creates an evaluator.
     *
     * @param arrayTracker tracker consulted for array lengths missing from the ranges
     */
    ExpressionRangeEvaluator(@NonNull final ArrayLengthTracker arrayTracker) {
        this.arrayTracker = Objects.requireNonNull(arrayTracker, "arrayTracker must not be null");
    }

    /**
     * Evaluates an expression to an interval.
     *
     * @param expr the expression
     * @param ranges the known ranges of variables
     * @param context the analysis context
     * @return the interval of the expression's values; unbounded when unknown
     */
    @NonNull Interval evaluateExpression(@NonNull final ExpressionTree expr,
                                         @NonNull final RangeInfo ranges,
                                         @NonNull final AnalysisContext context) {
        Objects.requireNonNull(expr, "expr must not be null");
        Objects.requireNonNull(ranges, "ranges must not be null");

        switch (expr.getKind()) {
            case INT_LITERAL:
            case LONG_LITERAL:
            case CHAR_LITERAL:
                return literalInterval((LiteralTree) expr);
            case IDENTIFIER:
                return ranges.getRangeFor(((IdentifierTree) expr).getName().toString());
            case MEMBER_SELECT:
                return evaluateMemberSelect((MemberSelectTree) expr, ranges, context);
            case PARENTHESIZED:
                return evaluateExpression(((ParenthesizedTree) expr).getExpression(), ranges, context);
            case TYPE_CAST:
                // The cast's target type is ignored: (byte) x gets x's interval unchanged.
                return evaluateExpression(((TypeCastTree) expr).getExpression(), ranges, context);
            case UNARY_PLUS:
                return evaluateExpression(((UnaryTree) expr).getExpression(), ranges, context);
            case UNARY_MINUS:
                // -x is computed as 0 - x, which maps [a, b] to [-b, -a].
                return Interval.constant(0).minus(
                    evaluateExpression(((UnaryTree) expr).getExpression(), ranges, context));
            case PLUS:
                return evaluateOperands((BinaryTree) expr, ranges, context, Interval::plus);
            case MINUS:
                return evaluateOperands((BinaryTree) expr, ranges, context, Interval::minus);
            case MULTIPLY:
                return evaluateOperands((BinaryTree) expr, ranges, context, Interval::times);
            // The condition itself is not evaluated, so both branches always contribute to the
            // result.
            case CONDITIONAL_EXPRESSION: {
                ConditionalExpressionTree cond = (ConditionalExpressionTree) expr;
                return evaluateExpression(cond.getTrueExpression(), ranges, context)
                    .join(evaluateExpression(cond.getFalseExpression(), ranges, context));
            }
            default:
                return Interval.unbounded();
        }
    }

    private @NonNull Interval literalInterval(@NonNull final LiteralTree literal) {
        Object value = literal.getValue();
        // Int and long literal values are Numbers; the long value is taken whole.
        if (value instanceof Number number) {
            return Interval.constant(number.longValue());
        }
        if (value instanceof Character c) {
            // A char literal's value is a Character, not a Number, so it needs its own branch.
            // Example: 'A' gives the constant 65.
            return Interval.constant(c.charValue());
        }
        return Interval.unbounded();
    }

    private @NonNull Interval evaluateMemberSelect(@NonNull final MemberSelectTree select,
                                                   @NonNull final RangeInfo ranges,
                                                   @NonNull final AnalysisContext context) {
        String arrayName = arrayName(select);
        if (arrayName == null) {
            // A field read or a length of anything but a named array is not tracked.
            return Interval.unbounded();
        }
        String key = arrayName + "." + LENGTH;
        // A range already recorded for the key wins; the tracker is consulted only when the key is
        // absent.
        if (ranges.getVariables().contains(key)) {
            return ranges.getRangeFor(key);
        }
        // The tracker is queried on every evaluation; nothing is cached in this evaluator.
        Interval tracked = arrayTracker.collectArrayLengthsFromScope(select, context).getRangeFor(key);
        // The tracker answers unbounded when it found no literal size; a length is never negative.
        return tracked.meet(Interval.nonNegative());
    }

    /**
     * Returns the array name of {@code a.length} or {@code this.a.length}, else null.
     */
    private @Nullable String arrayName(@NonNull final MemberSelectTree select) {
        // Only a select named length can be an array length. Example: a.size gives null here and
        // so an unbounded interval.
        if (!select.getIdentifier().contentEquals(LENGTH)) {
            return null;
        }
        ExpressionTree receiver = select.getExpression();
        if (receiver instanceof IdentifierTree id) {
            return id.getName().toString();
        }
        // this.a.length maps to the same key "a.length" as a.length, so both forms share one
        // range.
        if (receiver instanceof MemberSelectTree inner
                && inner.getExpression() instanceof IdentifierTree self
                && self.getName().contentEquals("this")) {
            return inner.getIdentifier().toString();
        }
        // Longer receivers such as obj.a.length or m().length are not tracked.
        return null;
    }

    private @NonNull Interval evaluateOperands(@NonNull final BinaryTree binary,
                                               @NonNull final RangeInfo ranges,
                                               @NonNull final AnalysisContext context,
                                               @NonNull final BinaryOperator<Interval> op) {
        // The left operand is evaluated before the right; an unbounded operand is passed on to the
        // operator unchanged.
        Interval left = evaluateExpression(binary.getLeftOperand(), ranges, context);
        Interval right = evaluateExpression(binary.getRightOperand(), ranges, context);
        return op.apply(left, right);
    }
}
