/*
 * Exercises solver text handling without running a solver: CounterexampleParser turns SMT-LIB
 * model text into a map from variable to typed value, FormulaAdapter rewrites scripts for
 * command-line and incremental runs, and CVC5OutputParser maps raw output to a SolverResult. The
 * first output line decides the status, and the lines after it feed the model or unsat-core
 * parsing.
 */
package io.github.cydebex.javafv.solver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.cydebex.javafv.solver.cvc5.CVC5OutputParser;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Solver scripts and answers: {@link FormulaAdapter} rewriting, {@link CounterexampleParser}
 * models, and the status mapping of a process back end's output parser.
 */
class SolverOutputParsingTest {

    /**
     * Fixed solver info that is passed to every parse call; none of its values are asserted.
     */
    private static final SolverInfo INFO = new SolverInfo("CVC5", "1.0.3",
        new SolverCapabilities(false, true, true, true, Set.of()), Map.of());

    @Test
    void modelsOfEverySolverFormBecomeTypedValues() {
        // Map equality ignores insertion order. Small Int values become Integer (-5), values past
        // the int range become BigInteger or Long (3000000000 becomes 3L * 1_000_000_000), (/ (-
        // 1) 2) becomes the string "-0.5", bit-vectors stay as literal text, and |q y| loses its
        // bars.
        Map<String, Object> expected = new LinkedHashMap<>();
        expected.put("x", -5);
        expected.put("big", new BigInteger("123456789012345678901"));
        expected.put("b", false);
        expected.put("r", "-0.5");
        expected.put("v", "#xff");
        expected.put("q y", 3L * 1_000_000_000);
        // The function f, which takes a parameter, and the trailing comment must both be dropped,
        // while the bit-vector value that spans two lines must still be read.
        assertEquals(expected, CounterexampleParser.parseModel("""
            (
              (define-fun x () Int (- 5))
              (define-fun f ((a Int)) Int a) ; functions are skipped
              (define-fun big () Int 123456789012345678901)
              (define-fun b () Bool false)
              (define-fun r () Real (/ (- 1) 2))
              (define-fun v () (_ BitVec 8)
                #xff)
              (define-fun |q y| () Int 3000000000)
            )"""));
        // A model wrapped in (model ...) and a bare single define-fun are both accepted, and a
        // decimal Real stays as the text "1.5".
        assertEquals(Map.of("x", 3), CounterexampleParser.parseModel("(model (define-fun x () Int 3))"));
        assertEquals(Map.of("r", "1.5"), CounterexampleParser.parseModel("(define-fun r () Real 1.5)"));
        // An error answer, even one with unbalanced parentheses, yields an empty map rather than
        // an exception.
        assertTrue(CounterexampleParser.parseModel("(error \"no model\"").isEmpty());
    }

    @Test
    void scriptsAreRewrittenCommandByCommand() {
        // The input mixes a comment that holds "(check-sat)", a multi-line assert, a named assert,
        // a repeated check-sat and an exit.
        String script = """
            (set-logic QF_LIA)
            (declare-const x Int) ; a comment with (check-sat)
            (assert (> x
                       0))
            (assert (! (< x 0) :named neg))
            (check-sat)
            (get-model)
            (check-sat)
            (exit)
            """;
        // The rewrite prepends produce-models and drops the comment. It keeps only the first
        // check-sat and get-model and drops the later check-sat and exit, so the commented
        // "(check-sat)" is not counted as a command.
        assertEquals("""
            (set-option :produce-models true)
            (set-logic QF_LIA)
            (declare-const x Int)
            (assert (> x
                       0))
            (assert (! (< x 0) :named neg))
            (check-sat)
            (get-model)
            """, FormulaAdapter.transformForCli(script));
        // The unsat-core rewrite wraps each unnamed assert in :named assertion_0, numbering from
        // 0, and leaves an already named assert as it is. It also replaces get-model with
        // get-unsat-core.
        assertEquals("""
            (set-option :produce-unsat-cores true)
            (set-logic QF_LIA)
            (declare-const x Int)
            (assert (! (> x
                       0) :named assertion_0))
            (assert (! (< x 0) :named neg))
            (check-sat)
            (get-unsat-core)
            """, FormulaAdapter.transformForCliWithUnsatCore(script));
        // The incremental rewrite keeps only declarations, push, assert and pop, one per line, and
        // splits commands even when the input has no whitespace between them.
        assertEquals("(declare-const x Int)\n(push 1)\n(assert (> x 1))\n(pop 1)\n",
            FormulaAdapter.adaptForIncremental("(set-option :produce-models true)(set-logic ALL)"
                + "(declare-const x Int)(push 1)(assert (> x 1))(check-sat)(get-value (x))(pop 1)(reset)"));
    }

    @Test
    void firstOutputLineGivesTheStatus() {
        // The first line "sat" maps to FAILED, and the model below it gives x = -2 from (- 2).
        SolverResult failed = CVC5OutputParser.parse("sat\n(\n(define-fun x () Int (- 2))\n)\n", "", 0,
            INFO, System.currentTimeMillis(), "f");
        assertEquals(VerificationStatus.FAILED, failed.status());
        assertEquals(Map.of("x", -2), failed.structuredCounterexample().orElseThrow().getVariableValues());

        SolverResult proved = CVC5OutputParser.parseWithUnsatCore("unsat\n(\nb\na\n)\n", "", 0,
            INFO, System.currentTimeMillis(), "f");
        // Core names keep the order in which the solver printed them: b before a.
        assertEquals(List.of("b", "a"), proved.unsatCore().orElseThrow().assertionNames());

        // A parse error answer with a non-zero code maps to SYNTAX_ERROR.
        assertEquals(VerificationStatus.SYNTAX_ERROR, CVC5OutputParser.parse(
            "(error \"Parse Error: <stdin>:3.10: Unexpected token\")\n", "", 1, INFO, 0, "f").status());
        // Output with no status line maps to UNKNOWN.
        assertEquals(VerificationStatus.UNKNOWN, CVC5OutputParser.parse("", "segfault", 139, INFO, 0, "f").status());
    }
}
