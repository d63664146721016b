/*
 * Compiles one source that holds annotation declarations, a Shop class with one method per
 * contract violation, and an @Immutable Point class. It runs LanguageContractAnalysisPipeline on
 * each method, or on the whole class for Point, and checks for exactly one diagnostic whose
 * message starts with the expected code. Parsed keeps the compiled unit and task so each run can
 * build an AnalysisContext with suppression on or off. The second test shows
 * @SuppressWarnings("javafv:...") turning a purity error into an INFO note unless noSuppress is
 * set.
 */
package io.github.cydebex.javafv.analyzer.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.util.JavacTask;
import com.sun.source.util.Trees;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.JavaSources;
import io.github.cydebex.javafv.PluginConfig;
import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;
import io.github.cydebex.javafv.analyzer.LanguageContractAnalysisPipeline;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Each language-contract analyzer reports its violation through
 * {@link LanguageContractAnalysisPipeline}, and {@code @SuppressWarnings("javafv:…")} hides it
 * unless suppression is turned off.
 */
class LanguageContractAnalyzersTest {

    /**
     * Type declarations in order: six annotation types at indices 0 to 5, Shop at 6 and Point at
     * 7. In the text block, \\\\ becomes \\ in the compiled source, so the annotation strings hold
     * \result and \old.
     */
    private static final String SOURCE = """
            import java.io.*;
            @interface Pure {} @interface NonNull {} @interface Immutable {}
            @interface MayMutate { String[] value(); } @interface Ensures { String[] value(); }
            @interface EnsuresOnException { String[] value(); }
            class Shop {
                int total;
                int calls;
                @Pure int peek(int x) { total = x; return x; }
                @NonNull String name() { return null; }
                void send(@NonNull String to) { }
                void caller() { send(null); }
                int read(String path) throws IOException { FileReader r = new FileReader(path); return r.read(); }
                int closed(String path) throws IOException { FileReader r = new FileReader(path); try (r) { return r.read(); } }
                void fail() { throw null; }
                void undeclared() { throw new Exception("x"); }
                /** Withdraws.
                 * @throws IllegalArgumentException if amount is negative */
                void withdraw(int amount) { if (amount < 0) throw new IllegalArgumentException(); }
                @MayMutate({"total"}) void count() { calls++; }
                @Ensures("\\\\result >= 0") int size() { return -1; }
                @EnsuresOnException("total == \\\\old(total)") void pay(int x) {
                    total -= x;
                    if (total < 0) { throw new IllegalStateException(); }
                }
                @SuppressWarnings("javafv:ANNOTATION_PURE_VIOLATION") @Pure int quiet(int x) { total = x; return x; }
            }
            @Immutable class Point { int x; Point(int x) { this.x = x; } void move() { x++; } }
            """;

    private record Parsed(CompilationUnitTree cu, JavacTask task) {
        /**
         * Builds a new context from the same task on each call; only the noSuppress flag differs.
         */
        AnalysisContext context(boolean noSuppress) {
            return AnalysisContext.create(task, Trees.instance(task), task.getElements(), task.getTypes(),
                    PluginConfig.builder().noSuppress(noSuppress).build(), cu);
        }

        /**
         * Depends on the declaration order in SOURCE; reordering types breaks the indices used
         * below.
         */
        ClassTree type(int index) {
            return (ClassTree) cu.getTypeDecls().get(index);
        }

        /**
         * Looks only inside Shop, index 6.
         */
        MethodTree method(String name) {
            return JavaSources.method(type(6), name);
        }
    }

    private static Parsed parse() {
        JavaSources src = JavaSources.analyze("Shop.java", SOURCE);
        return new Parsed(src.unit(), src.task());
    }

    /**
     * Uses a new pipeline on each call, so nothing carries over from one method's run to the next.
     */
    private static List<AnalysisDiagnostic> run(Parsed p, String method, boolean noSuppress) {
        return new LanguageContractAnalysisPipeline()
                .analyzeMethod(p.method(method), p.context(noSuppress)).getDiagnostics();
    }

    @Test
    void eachAnalyzerReportsItsViolation() throws Exception {
        Parsed p = parse();
        // Maps each method to the message prefix it must produce; the resource leak code alone is
        // bracketed.
        Map<String, String> expected = Map.ofEntries(
                Map.entry("peek", "ANNOTATION_PURE_VIOLATION"),
                Map.entry("name", "ANNOTATION_NOTNULL_POSTCONDITION"),
                Map.entry("caller", "ANNOTATION_NOTNULL_PRECONDITION"),
                Map.entry("read", "[RESOURCE_LEAK]"),
                Map.entry("fail", "EXC_THROW_NULL"),
                Map.entry("undeclared", "EXC_UNDECLARED_THROW"),
                Map.entry("withdraw", "ANNOTATION_THROWS_CONTRACT"),
                Map.entry("count", "ANN_CONTRACT_VIOLATED"),
                Map.entry("size", "ANN_CONTRACT_VIOLATED"),
                Map.entry("pay", "ANN_CONTRACT_VIOLATED"));
        expected.forEach((method, prefix) -> {
            List<AnalysisDiagnostic> diagnostics = run(p, method, false);
            assertEquals(1, diagnostics.size(), method + ": " + diagnostics);
            assertTrue(diagnostics.get(0).getMessage().startsWith(prefix), method + ": " + diagnostics);
            assertTrue(diagnostics.get(0).getLine() > 7, method + " has no line");
        });
        // The try-with-resources on r closes the reader, so closed must report nothing.
        assertEquals(List.of(), run(p, "closed", false));
        // Point is checked at class level; its move() changes x outside the constructor.
        List<AnalysisDiagnostic> immutable = new LanguageContractAnalysisPipeline()
                .analyzeClass(p.type(7), p.context(false)).getDiagnostics();
        assertEquals(1, immutable.size(), immutable.toString());
        assertTrue(immutable.get(0).getMessage().startsWith("ANNOTATION_IMMUTABLE_VIOLATION"));
    }

    @Test
    void suppressWarningsHidesTheViolationUnlessSuppressionIsOff() throws Exception {
        Parsed p = parse();
        // quiet has the same body as peek but is suppressed, so the expected note is INFO with the
        // [ANN-03] prefix.
        AnalysisDiagnostic suppressed = run(p, "quiet", false).get(0);
        assertEquals(AnalysisDiagnostic.Severity.INFO, suppressed.getSeverity());
        assertTrue(suppressed.getMessage().startsWith("[ANN-03]"));

        // With noSuppress set, the annotation is ignored and the full ERROR is reported.
        AnalysisDiagnostic reported = run(p, "quiet", true).get(0);
        assertEquals(AnalysisDiagnostic.Severity.ERROR, reported.getSeverity());
        assertTrue(reported.getMessage().startsWith("ANNOTATION_PURE_VIOLATION"));
    }
}
