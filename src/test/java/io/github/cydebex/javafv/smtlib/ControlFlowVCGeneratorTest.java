/*
 * Parses small Java classes, runs the control-flow verification-condition generator on one method,
 * and checks the SMT-LIB text of the loop conditions (establish, preserve, use), of the
 * try/catch/finally paths and of the static exception diagnostics. Two tests encode switch
 * expressions through the switch-expression encoder, and one drives the checked-exception encoder
 * directly. Each test that reads a method calls parse first, because parse sets the shared cls and
 * ctx fields that method and vcs read.
 */
package io.github.cydebex.javafv.smtlib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.ReturnTree;
import com.sun.source.tree.SwitchExpressionTree;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.JavaSources;
import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;
import io.github.cydebex.javafv.verification.GapFeaturesVCGenerator;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Loop and exception-path verification conditions, and the exception diagnostics.
 */
class ControlFlowVCGeneratorTest {

    /**
     * Replaced on every parse call, so each test sees only the class it parsed last.
     */
    private AnalysisContext ctx;
    private ClassTree cls;

    /**
     * Both fields come from one analysis, so the class tree and the context always describe the
     * same source.
     */
    private void parse(String source) {
        JavaSources src = JavaSources.analyze(source);
        cls = src.cls();
        ctx = src.context();
    }

    private MethodTree method(String name) {
        return JavaSources.method(cls, name);
    }

    /**
     * Builds a fresh generator on each call from the current context and its types, so no
     * generator state carries over between methods.
     */
    private ControlFlowVCGenerator.VerificationConditions vcs(String name) {
        return new ControlFlowVCGenerator(ctx, ctx.getTypes()).generateVCs(method(name));
    }

    @Test
    void loopGivesEstablishPreserveAndUseOverSsaVersions() throws Exception {
        parse("""
                class C {
                    int sum(int[] a) { int s = 0; for (int i = 0; i < a.length; i++) { s += a[i]; } return s; }
                }""");
        ControlFlowVCGenerator.VerificationConditions vcs = vcs("sum");
        // The single for loop yields exactly one entry in the loop map, which lets the next line
        // take the first value.
        assertEquals(1, vcs.loopVCs().size());
        ControlFlowVCGenerator.LoopVCs loop = vcs.loopVCs().values().iterator().next();

        // ESTABLISH: the initialisation (s = 0 before the loop, i = 0) implies the counter bound.
        String establish = loop.establish().toSmtLib();
        // SSA numbering shows here: s_1 and i_1 are the first assignments, and a_length_0 is the
        // untouched version of the parameter's length, which the premise also requires to be
        // nonnegative.
        assertTrue(establish.startsWith("(=> (and (= s_1 0) (= i_1 0) (>= a_length_0 0))"), establish);
        assertTrue(establish.contains("(<= 0 i_1)") && establish.contains("(<= i_1 a_length_0)"), establish);
        // PRESERVE: invariant and guard at the head (i_2) and the body and update lead to i_3.
        String preserve = loop.preserve().toSmtLib();
        // In the body s += a[i] becomes s_3 = s_2 + (select a_0 i_2) and i++ becomes i_3 = i_2 +
        // 1, both read at the head version i_2.
        assertTrue(preserve.contains("(< i_2 a_length_0)"), preserve);
        assertTrue(preserve.contains("(= s_3 (+ s_2 (select a_0 i_2)))"), preserve);
        assertTrue(preserve.contains("(= i_3 (+ i_2 1))") && preserve.contains("(<= i_3 a_length_0)"), preserve);
        // USE: at exit the guard is false.
        assertTrue(loop.use().toSmtLib().contains("(not (< i_2 a_length_0))"), loop.use().toSmtLib());
    }

    @Test
    void callsAndBitOperationsTakeTheSortOfTheirPlaceInTheIntegerLogic() throws Exception {
        parse("""
                class C {
                    void m(java.util.Iterator<String> it, int n) { while (it.hasNext()) { n = n & 1; } }
                }""");
        // Takes the preserve condition of the only loop, the while in m.
        SmtLibTerm preserve = vcs("m").loopVCs().values().iterator().next().preserve();
        // The call in the guard is a Boolean symbol; n & 1 has no Int meaning and stays unconstrained.
        assertTrue(atoms(preserve).anyMatch(t -> t.getName().startsWith("call_") && t.getSort() == SmtLibSort.BOOL),
                preserve.toSmtLib());
        // No bit-vector operator may appear, since n & 1 is left unconstrained rather than
        // translated.
        assertTrue(!preserve.toSmtLib().contains("bvand"), preserve.toSmtLib());
    }

    private static Stream<SmtLibTerm> atoms(SmtLibTerm term) {
        // Flattens a term into its leaves depth-first: an atomic term yields itself, and any other
        // term yields the atoms of each argument in order.
        return term.isAtomic() ? Stream.of(term) : term.getArguments().stream().flatMap(t -> atoms(t));
    }

    @Test
    void throwInsideTryGivesNormalExceptionAndFinallyPaths() throws Exception {
        parse("""
                class C {
                    int m(int x) {
                        int y = 0;
                        try { y = 10; if (x < 0) throw new IllegalArgumentException(); }
                        catch (IllegalArgumentException e) { y = -1; }
                        finally { y = y + 1; }
                        return y;
                    }
                }""");
        ControlFlowVCGenerator.VerificationConditions vcs = vcs("m");
        // One try statement gives one entry in the exception map.
        assertEquals(1, vcs.exceptionVCs().size());
        ControlFlowVCGenerator.ExceptionVCs paths = vcs.exceptionVCs().values().iterator().next();

        String normal = paths.normalPath().get(0).toSmtLib();
        // The first normal-path term records that nothing was thrown and the try's assignment y_1
        // = 10.
        assertTrue(normal.contains("no_exception_thrown") && normal.contains("(= y_1 10)"), normal);
        // The thrown type is caught: its path runs the handler (y = -1) and the finally part.
        assertEquals(1, paths.exceptionPaths().size());
        String caught = paths.exceptionPaths().get(0).toSmtLib();
        // The handler's -1 appears as (- 1), and the finally increment reads the try version: y_2
        // = y_1 + 1.
        assertTrue(caught.contains("exception_IllegalArgumentException_thrown")
                && caught.contains("(- 1)") && caught.contains("(= y_2 (+ y_1 1))"), caught);
        assertEquals(1, paths.finallyPath().size());
        // The if inside the try yields branch conditions.
        assertEquals(List.of("if_1_then", "if_1_else"), List.copyOf(vcs.pathConditions().keySet()));
    }

    @Test
    void checkedThrowIsAllowedWhenDeclaredOrCaughtAndReportedOtherwise() throws Exception {
        parse("""
                import java.io.IOException;
                class C {
                    void undeclared() { throw new IOException(); }
                    void declared() throws IOException { throw new IOException(); }
                    void broad() throws Exception { throw new IOException(); }
                    void reflective() { throw new ClassNotFoundException(); }
                    void caught() { try { throw new IOException(); } catch (Exception e) { } }
                    void nullThrow() { throw null; }
                    int divide(int a, int b) { return a / b; }
                }""");
        // The scan is static and takes only the method tree, without the analysis context.
        List<AnalysisDiagnostic> undeclared = ControlFlowVCGenerator.scanMethodForExceptionDiagnostics(method("undeclared"));
        assertEquals(1, undeclared.size());
        // IOException is thrown without a throws clause, so one diagnostic with code EXC-01
        // results.
        assertTrue(undeclared.get(0).getMessage().startsWith("[javafv/EXC-01]"));
        assertTrue(ControlFlowVCGenerator.scanMethodForExceptionDiagnostics(method("declared")).isEmpty());
        // Declaring the supertype Exception covers the IOException, so no diagnostic is reported.
        assertTrue(ControlFlowVCGenerator.scanMethodForExceptionDiagnostics(method("broad")).isEmpty());
        // ClassNotFoundException is checked as well, so it gets the same EXC-01 code as the
        // undeclared IOException.
        assertTrue(ControlFlowVCGenerator.scanMethodForExceptionDiagnostics(method("reflective")).get(0)
                .getMessage().startsWith("[javafv/EXC-01]"));
        // A catch of Exception around the throw covers it, so nothing is reported.
        assertTrue(ControlFlowVCGenerator.scanMethodForExceptionDiagnostics(method("caught")).isEmpty());
        // throw null gets its own code, EXC-04, and divide, which has no throw at all, still gets
        // EXC-03 from a / b.
        assertTrue(ControlFlowVCGenerator.scanMethodForExceptionDiagnostics(method("nullThrow")).get(0)
                .getMessage().startsWith("[javafv/EXC-04]"));
        assertTrue(ControlFlowVCGenerator.scanMethodForExceptionDiagnostics(method("divide")).get(0)
                .getMessage().startsWith("[javafv/EXC-03]"));
    }

    @Test
    void checkedExceptionDeclarationsStayUniqueWhenEncodedTwice() throws Exception {
        // The same encoder runs twice, so it must keep state to give the second IOException a
        // fresh flag.
        CheckedExceptionEncoder encoder = new CheckedExceptionEncoder();
        List<String> first = encoder.encode("IOException", "true");
        List<String> second = encoder.encode("IOException", "(< x 0)");
        assertTrue(first.get(0).startsWith("(declare-const exc_IOException_"));
        assertTrue(!first.get(0).equals(second.get(0)), "a repeated exception must get a new flag");
        // The second element turns the given condition into the premise of an implication whose
        // conclusion is the new flag.
        assertTrue(second.get(1).startsWith("(assert (=> (< x 0) exc_IOException_"), second.get(1));
    }

    @Test
    void switchExpressionCaseThatThrowsAddsNoBranch() throws Exception {
        parse("""
                class C {
                    int m(int x) {
                        return switch (x) { case 1 -> 10; case 2 -> throw new IllegalArgumentException();
                                            default -> { throw new IllegalStateException(); } };
                    }
                }""");
        // The switch is the expression of the method's single return statement.
        SwitchExpressionTree sw = (SwitchExpressionTree) ((ReturnTree) method("m").getBody().getStatements().get(0))
                .getExpression();
        SwitchExpressionEncoder.SwitchExpressionVC vc = GapFeaturesVCGenerator.create(ctx).getSwitchExpressionEncoder()
                .encodeSwitchExpression(sw, e -> SmtLibTerm.variable(e.toString(), SmtLibSort.INT));
        // Inputs of the throwing cases never complete the switch, so they get an unconstrained value.
        String result = vc.resultTerm().toSmtLib();
        // Only case 1 produces a value, so the else branch is a fresh __switch_unreachable_ symbol
        // instead of a nested ite for the throwing cases.
        assertTrue(result.startsWith("(ite (= (x) 1) 10 __switch_unreachable_"), result);
        // All three cases, default included, get a condition, and the default makes the switch
        // exhaustive.
        assertEquals(3, vc.caseConditions().size());
        assertTrue(vc.isExhaustive());
    }

    @Test
    void switchExpressionBlockWithSeveralYieldsCanGiveEachOfThem() throws Exception {
        parse("""
                class C {
                    int m(int x, boolean f) {
                        return switch (x) { case 1 -> { if (f) yield 10; else yield 20; } default -> 0; };
                    }
                }""");
        SwitchExpressionTree sw = (SwitchExpressionTree) ((ReturnTree) method("m").getBody().getStatements().get(0))
                .getExpression();
        String result = GapFeaturesVCGenerator.create(ctx).getSwitchExpressionEncoder()
                .encodeSwitchExpression(sw, e -> SmtLibTerm.variable(e.toString(), SmtLibSort.INT)).resultTerm().toSmtLib();
        // Case 1 becomes a nested ite on a numbered yield condition choosing 10 or 20, and the
        // default gives 0; the \\d+ allows any numeric suffix.
        assertTrue(result.matches("\\(ite \\(= \\(x\\) 1\\) \\(ite __yield_cond_\\d+_0 10 20\\) 0\\)"), result);
    }
}
