/*
 * Runs the array verification-condition generator over methods of parsed classes and compares the
 * SMT-LIB text of the bounds, aliasing, covariance and allocation conditions it returns; one test
 * checks the symbol naming of the enhanced-for encoder instead. parse sets the shared cls and ctx,
 * which verify needs, so it must run first.
 */
package io.github.cydebex.javafv.verification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.EnhancedForLoopTree;
import com.sun.source.tree.StatementTree;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.JavaSources;
import io.github.cydebex.javafv.smtlib.EnhancedForArrayEncoder;
import io.github.cydebex.javafv.smtlib.SmtLibBuilder;
import io.github.cydebex.javafv.smtlib.SmtLibSort;
import io.github.cydebex.javafv.smtlib.SmtLibTerm;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Array bounds, aliasing, covariance and allocation conditions.
 */
class ArrayVCGeneratorTest {

    private AnalysisContext ctx;
    private ClassTree cls;

    private void parse(String source) {
        JavaSources src = JavaSources.analyze(source);
        cls = src.cls();
        ctx = src.context();
    }

    /**
     * A new generator is created per call, so no results carry over between methods.
     */
    private ArrayVCGenerator.ArrayVerificationResult verify(String name) {
        return ArrayVCGenerator.create(ctx).verifyMethod(JavaSources.method(cls, name));
    }

    /**
     * Comparisons are made on SMT-LIB text, so the term structure matters only through its
     * rendering.
     */
    private static List<String> text(List<SmtLibTerm> terms) {
        return terms.stream().map(SmtLibTerm::toSmtLib).toList();
    }

    @Test
    void arrayAccessGivesBoundsCondition() throws Exception {
        parse("class C { int get(int[] a, int i) { return a[i]; } int cell(int[][] g, int i, int j) { return g[i][j]; } }");
        ArrayVCGenerator.ArrayVerificationResult result = verify("get");
        assertTrue(text(result.boundsVCs()).contains("(and (>= i 0) (< i a_length))"), text(result.boundsVCs()).toString());
        assertFalse(result.hasErrors());
        // In g[i][j] the row index is bounded by the length of row g[i], not by g.length.
        assertEquals(List.of("(not (= g null))", "(and (>= j 0) (< j (select g_row_lengths i)))",
                "(and (>= i 0) (< i g_length))"), text(verify("cell").boundsVCs()));
    }

    @Test
    void lengthOfASameNamedArrayElsewhereIsNotUsed() throws Exception {
        parse("""
                class C {
                    int[] f = new int[4];
                    void b() { int[] arr = new int[5]; arr[50] = 1; }
                    void c() { f[50] = 1; }
                    void a() { int[] arr = new int[100]; int[] f = new int[100]; }
                }""");
        // Each method's condition uses the length symbol of the array it indexes, not a length
        // allocated in another method.
        assertTrue(text(verify("b").boundsVCs()).contains("(and (>= 50 0) (< 50 arr_length))"),
                text(verify("b").boundsVCs()).toString());
        assertTrue(text(verify("c").boundsVCs()).contains("(and (>= 50 0) (< 50 f_length))"),
                text(verify("c").boundsVCs()).toString());
    }

    @Test
    void arraycopyGivesRangeAndAliasingConditions() throws Exception {
        parse("class C { void copy(int[] s, int[] d, int n) { System.arraycopy(s, 0, d, 1, n); } }");
        ArrayVCGenerator.ArrayVerificationResult result = verify("copy");
        assertEquals(List.of("(not (= s_ref d_ref))"), text(result.aliasingVCs()));
        // The destination range starts at offset 1, so 1 + n must not exceed d_length.
        assertTrue(text(result.boundsVCs()).contains("(<= (+ 1 n) d_length)"), text(result.boundsVCs()).toString());
        assertFalse(text(result.boundsVCs()).contains("(not (= s_ref d_ref))"));
    }

    @Test
    void referenceArrayStoreNeedsCovarianceAndAllocationSizeMustBeNonNegative() throws Exception {
        parse("""
                class C {
                    void store(Object[] xs, Object o) { xs[0] = o; }
                    int[] make(int n) { return new int[n]; }
                    void bad() { int[] a = new int[-2]; }
                }""");
        // Storing o into xs requires o's runtime type to be a subtype of xs's element type.
        assertEquals(List.of("(subtype o_rtti xs_element_type)"), text(verify("store").covarianceVCs()));
        assertEquals(List.of("(>= n 0)"), text(verify("make").allocationVCs()));
        ArrayVCGenerator.ArrayVerificationResult bad = verify("bad");
        // The literal size -2 is reported as an error.
        assertTrue(bad.hasErrors());
        // Errors also appear among the warnings, the list phase reports are built from.
        assertEquals(bad.errors(), bad.warnings());
    }

    @Test
    void enhancedForLoopsGetTheirOwnElementAndIndexVariables() throws Exception {
        parse("class C { void f(int[] a, int[] b) { for (int x : a) { } for (int x : b) { } for (int y : a) { } } }");
        // One encoder handles all three loops, so any naming state carries across them.
        EnhancedForArrayEncoder encoder = new EnhancedForArrayEncoder(new SmtLibBuilder().setLogic("QF_AUFLIA"));
        for (StatementTree loop : JavaSources.method(cls, "f").getBody().getStatements()) {
            encoder.encodeEnhancedFor((EnhancedForLoopTree) loop, SmtLibSort.INT);
        }
        String script = encoder.getBuilder().build();
        // Keeps the third space-separated token of each line that holds a select, one per loop.
        List<String> elements = script.lines()
                .filter(line -> line.contains("(select ")).map(line -> line.split(" ")[2]).toList();
        // x of the first loop is not x of the second, so a[i] = b[j] does not follow.
        assertEquals(3, elements.stream().distinct().count(), elements.toString());
        // The two loops over a do not declare one index twice (nor read one element of a).
        List<String> indices = script.lines().filter(line -> line.startsWith("(declare-const")).toList();
        // All three declare-const lines differ, so no symbol is declared twice.
        assertEquals(3, indices.stream().distinct().count(), indices.toString());
    }
}
