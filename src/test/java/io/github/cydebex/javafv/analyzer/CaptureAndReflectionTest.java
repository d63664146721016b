/*
 * Checks two analyzers against one shared source string. CapturedVariableAnalyzer should report
 * which enclosing variables a lambda or method reference captures, and whether it captures this.
 * ReflectionAccessDetector should warn at reflective calls whose class name is computed, or which
 * pass null to Field.set. The source is compiled on the first method lookup, and its unit, task
 * and context are kept on the instance for later lookups. The capture test first gathers the
 * enclosing scope of method m, then scans m for lambdas and member references and analyzes each
 * one against that scope.
 */
package io.github.cydebex.javafv.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.LambdaExpressionTree;
import com.sun.source.tree.MemberReferenceTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;
import com.sun.source.util.JavacTask;
import com.sun.source.util.TreeScanner;
import com.sun.source.util.Trees;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.JavaSources;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.lang.model.element.VariableElement;

import org.junit.jupiter.api.Test;

/**
 * Lambda captures resolved through javac elements, and reflective calls reported through ReflectionSafetyAnalyzer.
 */
class CaptureAndReflectionTest {

    /**
     * Method m holds three lambdas and one member reference in a fixed order, so the test can pick
     * them by index. Method reflect has one forName with a computed name and one with a constant.
     * Method plain has no reflection and is the negative case.
     */
    private static final String SOURCE = """
            import java.util.function.*;
            class C {
                int field;
                void m(int p, java.util.List<String> list) {
                    int local = 1;
                    IntSupplier a = () -> p + local;
                    IntSupplier b = () -> field;
                    IntUnaryOperator c = x -> { int y = x; return y * 2; };
                    Consumer<String> d = list::add;
                }
                Object reflect(String name, Object o) throws Exception {
                    Class<?> k = Class.forName(name);
                    java.lang.reflect.Field f = k.getDeclaredField("x");
                    f.set(null, o);
                    return Class.forName("java.lang.String");
                }
                int plain(int a) { return a + 1; }
            }""";

    /**
     * These three fields stay null until method() is first called on this instance, then hold the
     * results of that one compilation.
     */
    private AnalysisContext ctx;
    private CompilationUnitTree unit;
    private JavacTask task;

    /**
     * Any test must call this before reading ctx, unit or task, because only this method fills
     * them.
     */
    private MethodTree method(String name) throws Exception {
        if (unit == null) {
            JavaSources src = JavaSources.analyze(SOURCE);
            task = src.task();
            unit = src.unit();
            ctx = src.context();
        }
        // Index 0 is class C, since SOURCE declares no other type.
        return JavaSources.method((ClassTree) unit.getTypeDecls().get(0), name);
    }

    /**
     * Reduces captured elements to simple names so assertions can compare plain string sets.
     */
    private static Set<String> names(CapturedVariableAnalyzer.CaptureAnalysisResult r) {
        return r.capturedVariables().stream().map(v -> v.getSimpleName().toString()).collect(Collectors.toSet());
    }

    @Test
    void lambdasCaptureEnclosingLocalsParametersAndThis() throws Exception {
        MethodTree m = method("m");
        CapturedVariableAnalyzer analyzer = new CapturedVariableAnalyzer();
        // The scope is gathered once and passed to every analyze call below as the set of
        // variables that may be captured.
        Set<VariableElement> scope = analyzer.collectEnclosingScopeVariables(m, ctx, unit);
        // p, list, local, a, b, c, d - but not the lambda's own x and y
        assertEquals(Set.of("p", "list", "local", "a", "b", "c", "d"),
                scope.stream().map(v -> v.getSimpleName().toString()).collect(Collectors.toSet()));

        List<LambdaExpressionTree> lambdas = new ArrayList<>();
        List<MemberReferenceTree> refs = new ArrayList<>();
        // Lambdas are recorded before recursing, so they are listed in source order: a, b, c at
        // indices 0, 1, 2. Member references return null, so their subtrees are not scanned.
        new TreeScanner<Void, Void>() {
            @Override
            public Void visitLambdaExpression(LambdaExpressionTree node, Void unused) {
                lambdas.add(node);
                return super.visitLambdaExpression(node, unused);
            }

            @Override
            public Void visitMemberReference(MemberReferenceTree node, Void unused) {
                refs.add(node);
                return null;
            }
        }.scan(m, null);

        // Lambda a, () -> p + local, reads a parameter and a local and no field, so it captures
        // both variables and not this.
        var first = analyzer.analyze(lambdas.get(0), scope, ctx, unit);
        assertEquals(Set.of("p", "local"), names(first));
        assertFalse(first.capturesThis());
        // Lambda b reads only the field, which counts as capturing this rather than as a captured
        // variable, so the variable count is 0.
        var second = analyzer.analyze(lambdas.get(1), scope, ctx, unit);
        assertEquals(0, second.captureCount());
        assertTrue(second.capturesThis(), "an unqualified field captures this");
        // Lambda c uses only its own parameter x and its body local y, which are outside the
        // enclosing scope, so nothing is captured.
        var third = analyzer.analyze(lambdas.get(2), scope, ctx, unit);
        assertEquals(0, third.captureCount());
        assertFalse(third.capturesThis());
        // list::add captures its receiver, the parameter list.
        assertEquals(Set.of("list"), names(analyzer.analyze(refs.get(0), scope, ctx, unit)));
    }

    @Test
    void reflectionWarningsComeFromTheSafetyAnalyzerAtTheCall() throws Exception {
        MethodTree reflect = method("reflect");
        // The detector gets the Trees instance of the same task that produced unit, so it can
        // resolve paths in that unit.
        ReflectionAccessDetector detector = new ReflectionAccessDetector(Trees.instance(task));
        // The test indexes the warnings in source order: Class.forName(name) first, then
        // f.set(null, o).
        List<ReflectionAccessDetector.ReflectionWarning> warnings = detector.detectReflectionAccess(reflect, unit);
        // dynamic Class.forName(name) and Field.set(null, ...); the constant forName is fine
        assertEquals(2, warnings.size(), warnings.toString());
        assertTrue(warnings.get(0).message().startsWith("REFLECTION_DYNAMIC"));
        assertEquals(ReflectionAccessDetector.Severity.WARNING, warnings.get(0).severity());
        Tree at = warnings.get(0).location();
        // The location must be the call tree itself, not an enclosing statement; it is matched on
        // the tree's source rendering.
        assertTrue(at instanceof MethodInvocationTree call && call.toString().startsWith("Class.forName(name)"), String.valueOf(at));
        assertTrue(warnings.get(1).message().startsWith("REFLECTION_NULL_VIOLATION"));

        // A method without reflection must yield an empty list, which guards against false
        // positives.
        assertTrue(detector.detectReflectionAccess(method("plain"), unit).isEmpty());
    }
}
