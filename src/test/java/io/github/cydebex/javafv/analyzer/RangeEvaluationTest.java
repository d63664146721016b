/*
 * Tests interval reasoning at three levels. RangeAnalyzer works over whole loops,
 * ExpressionRangeEvaluator computes an Interval for an expression from known variable ranges, and
 * ConditionRangeNarrower refines ranges under a boolean condition. parse compiles a fresh class
 * and keeps cls and ctx. statement and returned pick trees by method name and position, so
 * returned needs the method's first statement to be a return.
 */
package io.github.cydebex.javafv.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.ReturnTree;
import com.sun.source.tree.StatementTree;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.JavaSources;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Expression evaluation and condition narrowing, on their own and through the range analyzer.
 */
class RangeEvaluationTest {

    private AnalysisContext ctx;
    private ClassTree cls;

    private void parse(String source) {
        JavaSources src = JavaSources.analyze(source);
        cls = src.cls();
        ctx = src.context();
    }

    /**
     * The index counts only top-level statements of the method body.
     */
    private StatementTree statement(String method, int index) {
        MethodTree m = JavaSources.method(cls, method);
        return m.getBody().getStatements().get(index);
    }

    private ExpressionTree returned(String method) {
        return ((ReturnTree) statement(method, 0)).getExpression();
    }

    @Test
    void forLoopWithConstantBoundGivesCounterRangeAndSafeIndex() throws Exception {
        parse("""
                class C {
                    void m() { int[] arr = new int[10]; for (int i = 0; i < arr.length; i++) { arr[i] = i; } }
                    void w(int p) { while (p != 0) { p = p - 1; } }
                }""");
        // Statement 1 of m is the for loop; statement 0 gives arr length 10, so i < arr.length
        // bounds i to [0, 9] and arr[i] stays in range.
        RangeInfo loop = new RangeAnalyzer().analyze(statement("m", 1), ctx);
        assertEquals(Interval.of(0, 9), loop.getRangeFor("i"));
        assertTrue(loop.isArrayIndexSafe("i", "arr"));

        // != bounds nothing: p stays unknown
        RangeInfo whileLoop = new RangeAnalyzer().analyze(statement("w", 0), ctx);
        assertEquals(Interval.unbounded(), whileLoop.getRangeFor("p"));
    }

    @Test
    void evaluatorUsesIntervalArithmeticAndUnknownIsUnbounded() throws Exception {
        parse("""
                class C {
                    int a(int x, int y) { return (x + 2) * -y; }
                    int b(int[] v, int x) { return v.length - x; }
                    int c(int x) { return x / 2; }
                    int d(boolean f) { return f ? 'A' : 3; }
                }""");
        ExpressionRangeEvaluator eval = new ExpressionRangeEvaluator(new ArrayLengthTracker());
        // Worked inputs: x in [0, 1] and y in [1, 3].
        RangeInfo ranges = RangeInfo.of(Map.of("x", Interval.of(0, 1), "y", Interval.of(1, 3)));

        // Here x + 2 is [2, 3] and -y is [-3, -1]. The product's extremes are 3 * -3 = -9 and 2 *
        // -1 = -2, giving [-9, -2].
        assertEquals(Interval.of(-9, -2), eval.evaluateExpression(returned("a"), ranges, ctx));
        // The length v.length is at least 0 with no upper bound; subtracting x in [0, 1] gives
        // [-1, Long.MAX_VALUE].
        assertEquals(Interval.of(-1, Long.MAX_VALUE), eval.evaluateExpression(returned("b"), ranges, ctx));
        // Division is expected to give no bound here, even though x is known to be [0, 1].
        assertEquals(Interval.unbounded(), eval.evaluateExpression(returned("c"), ranges, ctx));
        // The char 'A' is 65 and the other branch is 3, so the join of both branches is [3, 65].
        assertEquals(Interval.of(3, 65), eval.evaluateExpression(returned("d"), ranges, ctx));
    }

    @Test
    void narrowerBoundsComparedVariablesOnlyWhereTheConditionHolds() throws Exception {
        parse("""
                class C {
                    boolean a(int i, int n) { return (10 > i && i >= n); }
                    boolean b(int i, int j) { return i < 5 || j < 0; }
                    boolean c(int i, int j) { return i < 5 || i > 8; }
                    boolean d(int i) { return !(i < 5); }
                }""");
        ExpressionRangeEvaluator eval = new ExpressionRangeEvaluator(new ArrayLengthTracker());
        ConditionRangeNarrower narrower = new ConditionRangeNarrower(eval);
        // At the start, i is exactly 0 and n is in [-3, 2].
        RangeInfo start = RangeInfo.of(Map.of("i", Interval.constant(0), "n", Interval.of(-3, 2)));

        // In 10 > i, the literal caps i at 9. In i >= n, two variables are compared, and n is
        // expected to keep its starting range.
        RangeInfo a = narrower.analyzeCondition(returned("a"), start, ctx);
        assertEquals(Interval.of(0, 9), a.getRangeFor("i"));
        assertEquals(Interval.of(-3, 2), a.getRangeFor("n"));
        // True because 10 > i compares the variable with a literal.
        assertTrue(narrower.hasConstantBound(returned("a")));

        // With ||, neither side is known to hold on its own, so i gets no range.
        RangeInfo b = narrower.analyzeCondition(returned("b"), RangeInfo.empty(), ctx);
        assertFalse(b.getVariables().contains("i"), "i < 5 does not hold when only j < 0 does");
        // Both sides bound the same variable: i < 5 gives at most 4 and i > 8 gives at least 9, so
        // i is the join of both halves.
        assertEquals(Interval.of(Long.MIN_VALUE, 4).join(Interval.of(9, Long.MAX_VALUE)),
                narrower.analyzeCondition(returned("c"), RangeInfo.empty(), ctx).getRangeFor("i"));
        // A negated comparison is expected to leave every range as it started and to report no
        // constant bound.
        assertEquals(start, narrower.analyzeCondition(returned("d"), start, ctx));
        assertFalse(narrower.hasConstantBound(returned("d")));
    }
}
