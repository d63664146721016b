/*
 * Checks how FormulaAnalyzer infers characteristics from script text and how FormulaRouter ranks
 * solver back ends from them. The analyzer uses a declared logic when present, ignoring one inside
 * a comment. Otherwise it builds the logic from the content: integer or real, linear or
 * non-linear, arrays, uninterpreted functions, bit-vectors and quantifiers. The router puts back
 * ends that prefer the logic first, then those that merely support it. When none support it, it
 * falls back to every back end given, with duplicates removed.
 */
package io.github.cydebex.javafv.solver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Logic inference of {@link FormulaAnalyzer} and solver choice of {@link FormulaRouter}. */
class FormulaRouterTest {

    /** A back end that only describes itself; routing never runs it. */
    private record Fake(String name, Set<String> supported, Set<String> preferred) implements SolverBackend {
        @Override
        public SolverInfo getInfo() {
            return new SolverInfo(name, "1", getCapabilities(), Map.of());
        }

        @Override
        public SolverCapabilities getCapabilities() {
            // Only the supported and preferred logic sets matter to routing. The four flags are
            // fixed for every fake.
            return new SolverCapabilities(false, false, true, true, supported, preferred);
        }

        @Override
        public boolean isAvailable() {
            return true;
        }

        @Override
        public SolverResult verify(VerificationRequest request) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void close() {
        }
    }

    /**
     * GENERAL supports "ALL", so it counts as supporting any logic that is not in its preferred
     * set.
     */
    private static final Fake GENERAL = new Fake("general", Set.of("QF_LIA", "ALL"), Set.of("QF_LIA"));
    private static final Fake BV = new Fake("bv", Set.of("QF_BV", "QF_ABV"), Set.of("QF_BV"));
    /**
     * QF prefers nothing, so it can only appear among the supported back ends.
     */
    private static final Fake QF = new Fake("qf", Set.of("QF_LIA", "QF_BV"), Set.of());
    private static final List<SolverBackend> ALL = List.of(GENERAL, BV, QF);

    /**
     * Names are compared in place of instances, which keeps the expected lists readable.
     */
    private static List<String> route(String formula) {
        return FormulaRouter.route(FormulaAnalyzer.analyze(formula), ALL).orderedSolvers().stream()
            .map(s -> s.getInfo().name())
            .toList();
    }

    @Test
    void infersTheLogicFromTheContentWhenNoneIsDeclared() {
        // The commented set-logic line is skipped, so QF_AUFLIA is used, and both assert commands
        // are counted.
        FormulaCharacteristics declared = FormulaAnalyzer.analyze(
            "; (set-logic QF_BV)\n(set-logic QF_AUFLIA)\n(assert true)\n(assert false)");
        assertEquals("QF_AUFLIA", declared.effectiveLogic());
        assertEquals(2, declared.assertionCount());

        // Each product has a constant factor, including (- 3), so the formula stays linear and the
        // inferred logic is QF_LIA.
        FormulaCharacteristics linear = FormulaAnalyzer.analyze(
            "(declare-fun x () Int)\n(assert (> (* 2 x) (* (- 3) x)))");
        assertNull(linear.declaredLogic());
        assertEquals("QF_LIA", linear.effectiveLogic());

        // x times y multiplies two variables, which makes the logic non-linear: QF_NIA.
        assertEquals("QF_NIA", FormulaAnalyzer.analyze(
            "(declare-fun x () Int)(declare-fun y () Int)(assert (= (* x y) 1))").effectiveLogic());
        // An array over bit-vectors plus the uninterpreted function f gives QF_AUFBV.
        assertEquals("QF_AUFBV", FormulaAnalyzer.analyze("(declare-fun f ((_ BitVec 8)) (_ BitVec 8))"
            + "(declare-const a (Array (_ BitVec 8) (_ BitVec 8)))(assert (= (select a #x00) (f #x01)))")
            .effectiveLogic());
        // forall removes the QF_ prefix, and division by the variable r makes the real arithmetic
        // non-linear, so the logic is NRA with no integers.
        FormulaCharacteristics quantified = FormulaAnalyzer.analyze(
            "(assert (forall ((r Real)) (> (/ 1.0 r) r)))");
        assertEquals("NRA", quantified.effectiveLogic());
        assertTrue(quantified.usesQuantifiers());
        assertFalse(quantified.usesIntegers());
    }

    @Test
    void routesPreferredThenSupportedAndFallsBackToAll() {
        // For QF_BV, BV prefers the logic, and GENERAL (through ALL) and QF support it. The
        // ordered list puts preferred back ends before supported ones.
        FormulaRouter.RoutingDecision bv = FormulaRouter.route(
            FormulaAnalyzer.analyze("(set-logic QF_BV)"), ALL);
        assertEquals(List.of(BV), bv.preferredSolvers());
        assertEquals(List.of(GENERAL, QF), bv.supportedSolvers());
        assertEquals(List.of("bv", "general", "qf"), route("(set-logic QF_BV)"));

        // The inferred QF_LIA is preferred by GENERAL and supported by QF, while BV is left out.
        assertEquals(List.of("general", "qf"), route("(declare-const x Int)(assert (> x 0))"));
        // Only GENERAL accepts AUFLIA, and only through ALL.
        assertEquals(List.of("general"), route("(set-logic AUFLIA)"));

        // No back end accepts QF_FP, so the fallback returns the input list in order with the
        // repeated BV kept once.
        FormulaRouter.RoutingDecision none = FormulaRouter.route(
            FormulaAnalyzer.analyze("(set-logic QF_FP)"), List.of(BV, QF, BV));
        assertEquals(List.of(BV, QF), none.orderedSolvers());
        assertTrue(none.preferredSolvers().isEmpty() && none.supportedSolvers().isEmpty());
    }
}
