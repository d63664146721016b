package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.UnaryTree;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Narrows variable ranges by a loop or branch condition.
 *
 * <p>A variable compared against a bound ({@code i < n}, {@code i <= n}, {@code i > n},
 * {@code i >= n}, {@code i == n}, or the same with the variable on the right, e.g.
 * {@code n > i}) is intersected with the values the condition allows. A variable with a single
 * known value is taken as a loop counter at its start value (the left one if both sides
 * qualify): it runs from that value up (or down) to the bound, so {@code i = [0, 0]} with
 * {@code i < 10} gives {@code [0, 9]} at the loop head. An unknown {@code i} gives
 * {@code (-∞, 9]}. A start value past the bound gives the empty interval.</p>
 *
 * <p>{@code a && b} narrows by {@code a} and then by {@code b}. {@code a || b} keeps, for each
 * variable, the join of what the two sides give, and only variables that both sides know.
 * Other conditions ({@code !c}, {@code !=}, calls, ...) leave the ranges unchanged.</p>
 *
 * <p>The result holds all input ranges, with the narrowed ones replaced.</p>
 */
final class ConditionRangeNarrower {

    private final ExpressionRangeEvaluator exprEvaluator;

    /**
     * Creates a narrower.
     *
     * @param exprEvaluator evaluator for the bound side of comparisons
     */
    ConditionRangeNarrower(@NonNull final ExpressionRangeEvaluator exprEvaluator) {
        this.exprEvaluator = Objects.requireNonNull(exprEvaluator, "exprEvaluator must not be null");
    }

    /**
     * Narrows ranges by a condition assumed true.
     *
     * @param condition the condition
     * @param ranges the ranges before the condition
     * @param context the analysis context
     * @return the input ranges with the variables the condition bounds replaced
     */
    @NonNull RangeInfo analyzeCondition(@NonNull final ExpressionTree condition,
                                        @NonNull final RangeInfo ranges,
                                        @NonNull final AnalysisContext context) {
        Objects.requireNonNull(condition, "condition must not be null");
        Objects.requireNonNull(ranges, "ranges must not be null");

        // The kind is read from the unwrapped tree, and every cast below relies on it matching
        // that tree rather than the original condition.
        ExpressionTree cond = FieldBoundsDetector.unwrap(condition);
        switch (cond.getKind()) {
            case CONDITIONAL_AND: {
                BinaryTree and = (BinaryTree) cond;
                // The right side sees what the left side produced, so i >= 0 && i < 10 on a
                // non-constant i gives [0, +∞) and then [0, 9].
                RangeInfo afterLeft = analyzeCondition(and.getLeftOperand(), ranges, context);
                return analyzeCondition(and.getRightOperand(), afterLeft, context);
            }
            case CONDITIONAL_OR: {
                BinaryTree or = (BinaryTree) cond;
                // Both sides start from the same input ranges, because either side alone may hold
                // and neither may rely on the other's narrowing.
                RangeInfo left = analyzeCondition(or.getLeftOperand(), ranges, context);
                RangeInfo right = analyzeCondition(or.getRightOperand(), ranges, context);
                return joinCommon(left, right);
            }
            case LESS_THAN:
            case LESS_THAN_EQUAL:
            case GREATER_THAN:
            case GREATER_THAN_EQUAL:
            case EQUAL_TO:
                // EQUAL_TO narrows here but does not count in hasConstantBound.
                return narrowComparison((BinaryTree) cond, ranges, context);
            default:
                return ranges;
        }
    }

    /**
     * Returns whether a condition bounds its variable by a constant, so a loop with it needs no
     * widening. True for a comparison with a literal (possibly negated or parenthesized) on one
     * side, and for {@code &&} when either side is such a comparison.
     *
     * @param condition the condition
     * @return true if a constant bound is found
     */
    boolean hasConstantBound(@NonNull final ExpressionTree condition) {
        ExpressionTree cond = FieldBoundsDetector.unwrap(condition);
        switch (cond.getKind()) {
            case CONDITIONAL_AND: {
                BinaryTree and = (BinaryTree) cond;
                return hasConstantBound(and.getLeftOperand()) || hasConstantBound(and.getRightOperand());
            }
            case LESS_THAN:
            case LESS_THAN_EQUAL:
            case GREATER_THAN:
            case GREATER_THAN_EQUAL: {
                BinaryTree cmp = (BinaryTree) cond;
                // On booleans != is exclusive or: exactly one side must be a literal, so both 0 <
                // 10 and i < n give false.
                return isConstant(cmp.getLeftOperand()) != isConstant(cmp.getRightOperand());
            }
            default:
                return false;
        }
    }

    private @NonNull RangeInfo narrowComparison(@NonNull final BinaryTree cmp,
                                                @NonNull final RangeInfo ranges,
                                                @NonNull final AnalysisContext context) {
        ExpressionTree left = FieldBoundsDetector.unwrap(cmp.getLeftOperand());
        ExpressionTree right = FieldBoundsDetector.unwrap(cmp.getRightOperand());
        // Both sides are evaluated against the ranges before any narrowing, so in i < n the bound
        // for n uses the range i had before i was narrowed.
        Interval leftValue = exprEvaluator.evaluateExpression(left, ranges, context);
        Interval rightValue = exprEvaluator.evaluateExpression(right, ranges, context);

        Map<String, Interval> narrowed = new HashMap<>(ranges.getRanges());
        // At most one side is taken as the counter, the left one if both qualify.
        boolean leftCounter = left instanceof IdentifierTree && isStartValue(leftValue);
        // With identifiers on both sides, both names are narrowed: i < n bounds i from above by n
        // and n from below by i.
        if (left instanceof IdentifierTree id) {
            // left OP right
            narrowed.put(id.getName().toString(), bound(leftValue, cmp.getKind(), rightValue, leftCounter));
        }
        if (right instanceof IdentifierTree id) {
            // right (OP mirrored) left, e.g. n > i is i < n
            boolean rightCounter = !leftCounter && isStartValue(rightValue);
            // For 10 > i with i = [0, 0], the left side is a literal, so i is the counter and gets
            // [0, 9].
            narrowed.put(id.getName().toString(),
                bound(rightValue, FieldBoundsDetector.mirror(cmp.getKind()), leftValue, rightCounter));
        }
        return RangeInfo.of(narrowed);
    }

    /** A single known value, such as a counter's initial value. */
    private static boolean isStartValue(@NonNull final Interval range) {
        return range.isConstant();
    }

    /**
     * Bounds a variable with range {@code current} by {@code var OP other}. A counter runs from
     * its start value up (or down) to the bound; any other variable is intersected with it.
     */
    private @NonNull Interval bound(@NonNull final Interval current, final Tree.@NonNull Kind op,
                                    @NonNull final Interval other, final boolean counter) {
        Interval one = Interval.constant(1);
        switch (op) {
            case LESS_THAN:
                // The high end of other is used so the bound holds for every value of other: i < n
                // with n = [5, 20] allows i up to 19.
                return upTo(current, other.minus(one).getHigh(), counter);
            case LESS_THAN_EQUAL:
                return upTo(current, other.getHigh(), counter);
            case GREATER_THAN:
                // The low end of other plus one, so i > n with n = [5, 20] allows i down to 6.
                return downTo(current, other.plus(one).getLow(), counter);
            case GREATER_THAN_EQUAL:
                return downTo(current, other.getLow(), counter);
            case EQUAL_TO:
                // Equality ignores the counter flag and always intersects.
                return current.meet(other);
            default:
                return current;
        }
    }

    /** [low(current), max] for a counter, else current meet (-∞, max]. */
    private @NonNull Interval upTo(@NonNull final Interval current, final long max, final boolean counter) {
        Interval limit = Interval.of(Long.MIN_VALUE, max);
        // A counter already past the bound falls through to the meet, which is empty: [12, 12]
        // with max 9.
        if (!counter || current.getLow() > max) {
            return current.meet(limit);
        }
        // The start value is stretched over every iteration: [0, 0] with max 9 gives [0, 9].
        return Interval.of(current.getLow(), max);
    }

    /** [min, high(current)] for a counter, else current meet [min, +∞). */
    private @NonNull Interval downTo(@NonNull final Interval current, final long min, final boolean counter) {
        Interval limit = Interval.of(min, Long.MAX_VALUE);
        if (!counter || current.getHigh() < min) {
            return current.meet(limit);
        }
        return Interval.of(min, current.getHigh());
    }

    /**
     * Joins two range infos over the names both hold; a name bounded on one side of {@code ||}
     * only is not bounded after it.
     */
    private @NonNull RangeInfo joinCommon(@NonNull final RangeInfo left, @NonNull final RangeInfo right) {
        // Names the condition never touched appear in both results with their input range, so they
        // pass through unchanged.
        Map<String, Interval> joined = new HashMap<>();
        for (Map.Entry<String, Interval> entry : left.getRanges().entrySet()) {
            Interval other = right.getRanges().get(entry.getKey());
            if (other != null) {
                joined.put(entry.getKey(), entry.getValue().join(other));
            }
        }
        return RangeInfo.of(joined);
    }

    private boolean isConstant(@NonNull final ExpressionTree expr) {
        ExpressionTree e = FieldBoundsDetector.unwrap(expr);
        // A signed literal such as -1 is a unary tree over the literal 1, so the sign is stripped
        // before the test.
        if (e instanceof UnaryTree unary
                && (e.getKind() == Tree.Kind.UNARY_MINUS || e.getKind() == Tree.Kind.UNARY_PLUS)) {
            return isConstant(unary.getExpression());
        }
        // Character literals count, so i < 'z' has a constant bound; boolean and string literals
        // do not.
        return e instanceof LiteralTree literal
            && (literal.getValue() instanceof Number || literal.getValue() instanceof Character);
    }
}
