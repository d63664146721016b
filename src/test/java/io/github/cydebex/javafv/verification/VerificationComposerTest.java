/*
 * Runs the verification pipeline on small Java sources and checks what it produces. The first test
 * builds a parsed unit and analysis context with JavaSources.analyze and passes them to
 * VerificationComposer. It then checks per-method phase results in a fixed order, the layout of
 * the SMT-LIB script and the aggregated warnings. The second test only parses source and asks
 * FeatureInteractionDetector about individual methods.
 */
package io.github.cydebex.javafv.verification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.source.tree.CompilationUnitTree;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.JavaSources;

import java.util.List;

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
              int sum(int a, int b) { return a + b; }
            }
            """;

    @Test
    void composesPhaseVerificationConditionsPerMethod() throws Exception {
        JavaSources src = JavaSources.analyze("Demo.java", SOURCE);
        CompilationUnitTree cu = src.unit();
        AnalysisContext context = src.context();

        VerificationUnit unit = VerificationComposer.create(context).verifyCompilationUnit(cu);

        assertEquals(4, unit.methodCount()); // implicit constructor, sum, copy, sum overload
        assertEquals(4, unit.smtEncodings().size());
        MethodVerificationUnit sum = unit.getMethodUnit("sum");
        assertEquals(2, sum.sourceLocation().line());
        assertEquals(List.of("ControlFlow", "OOP", "Arrays", "Functional", "Generics", "GapFeatures"),
                sum.phaseResults().stream().map(PhaseResult::phaseName).toList());
        List<VCWithMetadata> loopVCs = sum.getVCsFromPhase("ControlFlow");
        assertFalse(loopVCs.isEmpty());
        assertFalse(sum.getVCsFromPhase("Arrays").isEmpty());
        assertEquals("CF-01", loopVCs.get(0).requirementId());
        // Comparing size with the distinct count requires that no two VCs of the method, across
        // all phases, encode to identical SMT-LIB text.
        assertEquals(sum.allVCs().size(), sum.allVCs().stream().map(VCWithMetadata::toSmtLib).distinct().count());

        String smt = unit.getSmtEncoding("sum");
        assertTrue(smt.contains("(set-logic QF_AUFLIA)"), smt);
        // Numbering starts at 1, and the loop's CF-01 condition must come first, preceded by a
        // comment naming its phase and requirement.
        assertTrue(smt.contains("; VC 1: ControlFlow CF-01\n(assert " + loopVCs.get(0).toSmtLib() + ")\n"), smt);
        assertTrue(smt.endsWith("(check-sat)\n(get-model)\n"), smt);

        assertFalse(unit.getMethodUnit("copy").getVCsFromPhase("Generics").isEmpty());
        // orElseThrow fails the test when no warning mentions generic array creation.
        AggregatedWarning interaction = unit.warnings().stream()
                .filter(w -> w.message().contains("Generic array creation")).findFirst().orElseThrow();
        assertEquals(Severity.WARNING, interaction.severity());
        assertEquals(7, interaction.sourceLocation().line());
    }

    @Test
    void detectsTypePatternSwitchStatementAndExpressionInsideTryCatch() {
        // f uses a switch statement and g a switch expression over a type pattern, each inside
        // try/catch, so both syntactic forms are covered.
        JavaSources src = JavaSources.parse("""
                class C {
                  int f(Object o) {
                    try {
                      switch (o) {
                        case String s -> { return s.length(); }
                        default -> { return 0; }
                      }
                    } catch (RuntimeException e) { return -1; }
                  }
                  int g(Object o) {
                    try {
                      return switch (o) {
                        case String s -> s.length();
                        default -> 0;
                      };
                    } catch (RuntimeException e) { return -1; }
                  }
                }
                """);
        FeatureInteractionDetector detector = FeatureInteractionDetector.create();
        assertTrue(detector.containsPatternSwitch(src.method("f")));
        assertTrue(detector.containsTryCatch(src.method("f")));
        assertTrue(detector.containsPatternSwitch(src.method("g")));
    }
}
