/*
 * Tests PatternMatcher's loop-pattern matching and its conservative fallback on small parsed
 * classes. parse stores the class tree and analysis context in fields, which statement and every
 * matcher call then read, so parse must run first in each test. The tests check the pattern name
 * and the exact ACSL invariant strings produced.
 */
package io.github.cydebex.javafv.pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.StatementTree;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.JavaSources;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * Best-pattern selection and the conservative fallback.
 */
class PatternMatcherTest {

    private AnalysisContext ctx;
    private ClassTree cls;

    private void parse(String source) {
        JavaSources src = JavaSources.analyze(source);
        cls = src.cls();
        ctx = src.context();
    }

    /**
     * index counts the method body's top-level statements. In sum, 0 is the declaration of s and 1
     * is the for loop.
     */
    private StatementTree statement(String method, int index) {
        MethodTree m = JavaSources.method(cls, method);
        return m.getBody().getStatements().get(index);
    }

    @Test
    void summingLoopMatchesAccumulatorWithSumInvariant() throws Exception {
        parse("class C { int sum(int[] a) { int s = 0; for (int i = 0; i < a.length; i++) { s += a[i]; } return s; } }");
        Optional<PatternMatch> match = new PatternMatcher().matchLoop(statement("sum", 1), ctx);
        assertTrue(match.isPresent());
        assertEquals("AccumulatorPattern", match.get().getPatternName());
        // The sum runs over a[0] to a[i-1], so at loop entry (i = 0) the range is empty and
        // matches s = 0.
        assertTrue(match.get().getInvariants().contains("loop invariant s == \\sum(0, i-1, \\lambda integer j; a[j]);"),
                match.get().getInvariants().toString());
    }

    @Test
    void unmatchedLoopsGetCounterBoundsAndAssignsOnly() throws Exception {
        parse("""
                class C {
                    void w(int p) { while (p != 0) { p = p - 1; } }
                    void f(int n) { for (int k = 0; k < n; k++) { System.gc(); } }
                    void d(int n) { for (int k = n; k > 0; k--) { System.gc(); } }
                }""");
        PatternMatcher matcher = new PatternMatcher();
        // A countdown on p != 0 fits no pattern, so the fallback gives only a frame clause naming
        // p.
        assertTrue(matcher.matchLoop(statement("w", 0), ctx).isEmpty());
        assertEquals(List.of("loop assigns p;"), matcher.generateConservativeInvariants(statement("w", 0), ctx).getInvariants());
        // Both loops keep k within [0, n], including the exit values k = n when counting up and k
        // = 0 when counting down, so they get the same bound.
        assertEquals("loop invariant 0 <= k <= n;",
                matcher.generateConservativeInvariants(statement("f", 0), ctx).getInvariants().get(0));
        assertEquals("loop invariant 0 <= k <= n;",
                matcher.generateConservativeInvariants(statement("d", 0), ctx).getInvariants().get(0));
    }

    @Test
    void plainPlusAssignmentSumsNumbersButStillConcatenatesStrings() throws Exception {
        parse("""
                class C {
                    int sum(int[] a) { int s = 0; for (int i = 0; i < a.length; i++) { s = s + a[i]; } return s; }
                    String cat(String[] a) { String r = ""; for (int i = 0; i < a.length; i++) { r = r + a[i]; } return r; }
                }""");
        List<String> sum = new PatternMatcher().matchLoop(statement("sum", 1), ctx).orElseThrow().getInvariants();
        assertTrue(sum.contains("loop invariant s == \\sum(0, i-1, \\lambda integer j; a[j]);"), sum.toString());
        // r = r + a[i] has the same shape as the sum, but on strings it concatenates. The loop
        // still matches a pattern, but without a \sum invariant.
        List<String> cat = new PatternMatcher().matchLoop(statement("cat", 1), ctx).orElseThrow().getInvariants();
        assertTrue(cat.stream().noneMatch(inv -> inv.contains("\\sum")), cat.toString());
    }
}
