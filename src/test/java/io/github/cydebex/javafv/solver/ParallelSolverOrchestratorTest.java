/*
 * Runs real solver back ends from SolverRegistry through ParallelSolverOrchestrator, opening both
 * in try-with-resources so that each is closed after its test. The first test sends an
 * unsatisfiable script, a satisfiable one and a malformed one, then checks that every individual
 * answer matches the vote and that unsat cores and counterexamples reach the combined result. The
 * second test limits the registry to z3 and cvc5 and checks that the degradation notice is
 * reported both by the orchestrator and on each result.
 */
package io.github.cydebex.javafv.solver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Runs the real back ends found by {@link SolverRegistry} through the orchestrator. Needs Z3 (from
 * the z3-turnkey jar) and cvc5 ({@code JAVA_FV_CVC5_PATH}); Bitwuzla and Yices take part when
 * {@code JAVA_FV_BITWUZLA_PATH} / {@code JAVA_FV_YICES_PATH} are set.
 */
class ParallelSolverOrchestratorTest {

    /**
     * Shared prefix that declares an 8-bit bit-vector x; each script appends its own assertion and
     * commands.
     */
    private static final String HEADER = """
        (set-logic QF_BV)
        (declare-const x (_ BitVec 8))
        """;
    private static final OrchestratorConfig CONFIG = new OrchestratorConfig(30_000, 90_000);

    /**
     * Builds the expected list from the environment: z3 and cvc5 always, and bitwuzla or yices
     * only when their path variable is set.
     */
    private static List<String> expectedSolvers() {
        List<String> expected = new ArrayList<>(List.of("z3", "cvc5"));
        if (System.getenv("JAVA_FV_BITWUZLA_PATH") != null) {
            expected.add("bitwuzla");
        }
        if (System.getenv("JAVA_FV_YICES_PATH") != null) {
            expected.add("yices");
        }
        return expected;
    }

    @Test
    void everyRegisteredSolverAgreesOnUnsatSatAndSyntaxError() {
        try (SolverRegistry registry = SolverRegistry.create();
             ParallelSolverOrchestrator orchestrator = new ParallelSolverOrchestrator(registry, CONFIG)) {
            // The expected list is a lower bound through containsAll, so extra registered solvers
            // pass, and the message supplier builds its text only on failure.
            assertTrue(registry.getAvailableSolverNames().containsAll(expectedSolvers()),
                () -> "registered: " + registry.getAvailableSolverNames());
            // The count comes from the registry rather than the expected list, so the size and
            // fraction checks match whatever was registered.
            int solvers = registry.solverCount();

            // No unsigned 8-bit value is below #x00, so the script is unsat and every solver must
            // report PROVED.
            MultiSolverResult proved = orchestrator.verify(VerificationRequest.of(
                HEADER + "(assert (bvult x #x00))\n(check-sat)\n(get-model)\n", 10_000));
            assertEquals(VerificationStatus.PROVED, proved.votedStatus(), proved::toString);
            assertEquals(solvers, proved.individualResults().size());
            proved.individualResults().forEach(r ->
                assertEquals(VerificationStatus.PROVED, r.status(), r::toString));
            // Unanimous agreement among n solvers must give HIGH confidence and the fraction
            // "n/n".
            assertEquals(ConfidenceLevel.HIGH, proved.confidence());
            assertEquals(solvers + "/" + solvers, proved.fraction().toString());
            assertFalse(proved.hasDisagreement());
            assertFalse(proved.allUnsatCores().isEmpty(), "unsat cores reach the result");

            // Adding 1 to x wraps modulo 256, so x = #xff satisfies the assertion, giving FAILED
            // with a model that mentions x.
            MultiSolverResult failed = orchestrator.verify(VerificationRequest.of(
                HEADER + "(assert (= (bvadd x #x01) #x00))\n(check-sat)\n(get-model)\n", 10_000));
            assertEquals(VerificationStatus.FAILED, failed.votedStatus(), failed::toString);
            failed.individualResults().forEach(r -> {
                assertEquals(VerificationStatus.FAILED, r.status(), r::toString);
                assertTrue(r.counterexample().orElse("").contains("x"), r::toString);
            });
            assertFalse(failed.allStructuredCounterexamples().isEmpty(),
                "structured counterexamples reach the result");

            // The assert lacks its closing parenthesis, so the voted status must be SYNTAX_ERROR.
            MultiSolverResult broken = orchestrator.verify(VerificationRequest.of(
                HEADER + "(assert (bvult x #x00)\n(check-sat)\n", 10_000));
            assertEquals(VerificationStatus.SYNTAX_ERROR, broken.votedStatus(), broken::toString);
        }
    }

    @Test
    void twoSolversGiveADegradationNotice() {
        try (SolverRegistry registry = SolverRegistry.createForSolvers(List.of("z3", "cvc5"));
             ParallelSolverOrchestrator orchestrator = new ParallelSolverOrchestrator(registry, CONFIG)) {
            DegradationNotice notice = orchestrator.getDegradationNotice().orElseThrow();
            assertEquals(2, notice.availableSolvers());
            // The missing solvers are expected in this exact order: yices, then bitwuzla.
            assertEquals(List.of("yices", "bitwuzla"), notice.missingSolvers());

            // This script has no set-logic or check-sat, and y > 0 and y < 0 contradict each
            // other, so the expected vote is PROVED.
            MultiSolverResult result = orchestrator.verify(VerificationRequest.of(
                "(declare-const y Int)\n(assert (and (> y 0) (< y 0)))\n", 10_000));
            assertEquals(VerificationStatus.PROVED, result.votedStatus(), result::toString);
            // The notice attached to the result must equal the one the orchestrator reported
            // before verifying.
            assertEquals(notice, result.degradationNotice().orElseThrow());
        }
    }
}
