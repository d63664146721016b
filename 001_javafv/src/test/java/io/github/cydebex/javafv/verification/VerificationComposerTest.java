package io.github.cydebex.javafv.verification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.util.JavacTask;
import com.sun.source.util.Trees;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.PluginConfig;

import java.net.URI;
import java.util.List;

import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

/**
 * Every method of a compilation unit gets its per-phase VCs, an SMT-LIB encoding and the interaction warnings.
 */
class VerificationComposerTest {

    private static final String SOURCE = """
            public class Demo {
              int sum(int[] arr) {
                int s = 0;
                for (int i = 0; i < arr.length; i++) { s += arr[i]; }
                return s;
              }
              <T extends Comparable<T>> T[] copy(T[] xs) {
                T[] out = (T[]) new Comparable[xs.length];
                out[0] = xs[0];
                return out;
              }
            }
            """;

    @Test
    void composesPhaseVerificationConditionsPerMethod() throws Exception {
        JavacTask task = (JavacTask) ToolProvider.getSystemJavaCompiler().getTask(null, null, d -> { },
                List.of("-proc:none"), null,
                List.of(new SimpleJavaFileObject(URI.create("string:///Demo.java"), SimpleJavaFileObject.Kind.SOURCE) {
                    @Override
                    public CharSequence getCharContent(boolean ignore) {
                        return SOURCE;
                    }
                }));
        CompilationUnitTree cu = task.parse().iterator().next();
        task.analyze();
        AnalysisContext context = AnalysisContext.create(task, Trees.instance(task), task.getElements(),
                task.getTypes(), PluginConfig.defaults(), cu);

        VerificationUnit unit = VerificationComposer.create(context).verifyCompilationUnit(cu);

        assertEquals(3, unit.methodCount()); // implicit constructor, sum, copy
        MethodVerificationUnit sum = unit.getMethodUnit("sum");
        assertEquals(2, sum.sourceLocation().line());
        assertEquals(List.of("ControlFlow", "OOP", "Arrays", "Functional", "Generics", "GapFeatures"),
                sum.phaseResults().stream().map(PhaseResult::phaseName).toList());
        List<VCWithMetadata> loopVCs = sum.getVCsFromPhase("ControlFlow");
        assertFalse(loopVCs.isEmpty());
        assertFalse(sum.getVCsFromPhase("Arrays").isEmpty());
        assertEquals("CF-01", loopVCs.get(0).requirementId());
        assertEquals(sum.allVCs().size(), sum.allVCs().stream().map(VCWithMetadata::toSmtLib).distinct().count());

        String smt = unit.getSmtEncoding("sum");
        assertTrue(smt.contains("(set-logic QF_AUFLIA)"), smt);
        assertTrue(smt.contains("; VC 1: ControlFlow CF-01\n(assert " + loopVCs.get(0).toSmtLib() + ")\n"), smt);
        assertTrue(smt.endsWith("(check-sat)\n(get-model)\n"), smt);

        assertFalse(unit.getMethodUnit("copy").getVCsFromPhase("Generics").isEmpty());
        AggregatedWarning interaction = unit.warnings().stream()
                .filter(w -> w.message().contains("Generic array creation")).findFirst().orElseThrow();
        assertEquals(Severity.WARNING, interaction.severity());
        assertEquals(7, interaction.sourceLocation().line());
    }
}
