/*
 * Tests ACSL pattern extraction, Z3 checking of ACSL files and the conformance report built from
 * their results. The first test writes a provable file, a refutable file and a bare clause. It
 * checks the extracted patterns and each verdict, then records them in a report builder and checks
 * the counts and percentages in the Markdown report. The second test checks that a formula the
 * solver cannot settle ends as UNKNOWN within the configured timeout.
 */
package io.github.cydebex.javafv.conformance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.cydebex.javafv.verify.VerificationResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Pattern markers are extracted from ACSL files, the files are checked with Z3 and the report counts both.
 */
class ConformanceZ3VerifierTest {

    @Test
    void verifiesAcslFilesAndReportsPatternsAndVerdicts(@TempDir Path dir) throws Exception {
        // x + 1 > x is expected to be proved, so it cannot be checked with wrap-around arithmetic.
        // IntegerArithmetic appears twice as a marker.
        Path valid = dir.resolve("inc.acsl");
        Files.writeString(valid, """
                // Pattern: IntegerArithmetic
                /*@ ensures x + 1 > x; */
                // Pattern: BooleanLogic
                // Pattern: IntegerArithmetic
                """);
        Path invalid = dir.resolve("pos.acsl");
        // x * 2 > x is false for any x <= 0, so the solver should return a counterexample.
        Files.writeString(invalid, "/*@ assert x * 2 > x; */\n");
        // A bare clause, with its negation on the first operand only.
        Path bare = dir.resolve("either.acsl");
        Files.writeString(bare, "ensures !(x > 0) || x >= 0;\n");

        List<String> patterns = new ACSLPatternExtractor().extractPatterns(valid);
        // The repeated IntegerArithmetic marker is returned once, and the patterns keep their
        // first-seen order.
        assertEquals(List.of("IntegerArithmetic", "BooleanLogic"), patterns);

        // Three tests are declared but only two are recorded as executed, so the report gives 3 -
        // 2 = 1 skipped.
        ConformanceTestReportBuilder builder = new ConformanceTestReportBuilder().setTotalTests(3);
        try (ConformanceZ3Verifier verifier = new ConformanceZ3Verifier(5)) {
            VerificationResult proved = verifier.verify(valid);
            VerificationResult failed = verifier.verify(invalid);
            assertEquals(VerificationResult.Status.PROVED, proved.getStatus());
            assertEquals("inc", proved.getMethodName());
            assertEquals(VerificationResult.Status.FAILED, failed.getStatus());
            assertEquals(VerificationResult.Status.PROVED, verifier.verify(bare).getStatus());
            String counterexample = failed.getCounterexample().orElseThrow();
            // The counterexample is x = 0 or a negative value in solver syntax, such as (- 3).
            assertTrue(counterexample.matches("x = (0|\\(- \\d+\\))"), counterexample);
            builder.recordTestExecuted(valid).recordTestPassed(valid, patterns)
                    .recordTestExecuted(invalid).recordTestFailed(invalid, "Z3 counterexample")
                    .recordACSLGenerated(valid).recordACSLGenerated(invalid)
                    .recordZ3Verified(valid, proved).recordZ3Verified(invalid, failed);
        }

        ConformanceTestReport report = builder.build();
        assertEquals(1, report.getSkipped());
        String md = report.generateMarkdownReport();
        // The percentages are taken over the two executed tests, so one pass is 1/2 = 50.0% and
        // not 1/3.
        assertTrue(md.contains("- Passed: 1 (50.0%)"), md);
        assertTrue(md.contains("- IntegerArithmetic: 1 (50.0%)"), md);
        assertTrue(md.contains("- Proved: 1 (50.0%)") && md.contains("- Failed: 1 (50.0%)"), md);
    }

    @Test
    void stopsTheSolverAtTheConfiguredTimeout(@TempDir Path dir) throws Exception {
        Path hard = dir.resolve("cubes.acsl");
        // When x and y are positive, the cubic sum is never a cube, but the formula is nonlinear
        // and the solver cannot close it within the short timeout.
        Files.writeString(hard, "/*@ ensures x <= 0 || y <= 0 || x * x * x + y * y * y != z * z * z; */\n");
        try (ConformanceZ3Verifier verifier = new ConformanceZ3Verifier(1)) {
            VerificationResult result = verifier.verify(hard);
            assertEquals(VerificationResult.Status.UNKNOWN, result.getStatus());
            // Staying under 3000 ms shows that the solver was stopped near the timeout instead of
            // running on.
            assertTrue(result.getTimeMillis() < 3000, "took " + result.getTimeMillis() + "ms");
        }
    }
}
