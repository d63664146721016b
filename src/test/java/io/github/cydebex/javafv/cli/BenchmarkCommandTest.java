/*
 * Drives the benchmark command in-process over a temporary directory of Java files. It checks that
 * each file's expected verdict comes from a // @expected header or from manifest.yml, and how
 * correct, wrong and unlabeled files are tallied. Exit codes checked: 0 when every labeled file
 * matches, 1 when one is wrong, 2 for an empty or missing directory. A second test checks that
 * BenchmarkVerdict parses expected tags leniently and maps a solver status to a verdict.
 */
package io.github.cydebex.javafv.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BenchmarkCommandTest {

    @TempDir
    Path dir;

    @Test
    void scoresEachFileAgainstHeaderAndManifest() throws IOException {
        // Safe is labeled by its header comment.
        Files.writeString(dir.resolve("Safe.java"), """
                // @expected SAFE
                public class Safe {
                    public static int abs(int x) {
                        return x < 0 ? -x : x;
                    }
                }
                """);
        // Flag has no header, so its expected verdict must come from the manifest.
        Files.writeString(dir.resolve("Flag.java"), """
                public class Flag {
                    public static int flag(int x) {
                        if (x > 10) {
                            return 1;
                        }
                        return 0;
                    }
                }
                """);
        // Plain has neither a header nor a manifest entry, so it is expected UNKNOWN and counted
        // as unlabeled.
        Files.writeString(dir.resolve("Plain.java"), "public class Plain { void run() { } }\n");
        // The manifest has a comment line and a lower-case verdict, both of which must be
        // accepted.
        Files.writeString(dir.resolve("manifest.yml"), "# expected verdicts\nFlag.java: safe\n");
        // The output directory lies inside the benchmark directory and is reused by both runs.
        String out = dir.resolve("out").toString();

        CliRun run = CliRun.of("benchmark", dir.toString(), "--solver", "z3", "-o", out);
        assertEquals(0, run.exitCode(), run.out() + run.err());
        assertTrue(run.out().contains("Flag.java: expected SAFE, actual SAFE"), run.out());
        assertTrue(run.out().contains("Safe.java: expected SAFE, actual SAFE"), run.out());
        assertTrue(run.out().contains("Plain.java: expected UNKNOWN"), run.out());
        // Two correct files (Flag and Safe) and one unlabeled file (Plain) account for all three.
        assertTrue(run.out().contains("Correct: 2") && run.out().contains("Unlabeled: 1"), run.out());

        // Labeling Flag UNSAFE while the tool proves it SAFE makes the result wrong and counts as
        // a missed bug, so the exit code becomes 1.
        Files.writeString(dir.resolve("manifest.yml"), "Flag.java: UNSAFE\n");
        CliRun wrong = CliRun.of("benchmark", dir.toString(), "--solver", "z3", "-o", out);
        assertEquals(1, wrong.exitCode(), wrong.out());
        assertTrue(wrong.out().contains("Flag.java: expected UNSAFE, actual SAFE") && wrong.out().contains("WRONG"),
                wrong.out());
        assertTrue(wrong.out().contains("missed bugs: 1"), wrong.out());

        Path empty = Files.createDirectory(dir.resolve("empty"));
        // Both an empty directory and a path that does not exist give exit code 2.
        assertEquals(2, CliRun.of("benchmark", empty.toString()).exitCode());
        assertEquals(2, CliRun.of("benchmark", dir.resolve("missing").toString()).exitCode());
    }

    @Test
    void verdictTagsParseLenientlyAndStatusesMap() {
        // Tags are trimmed and case is ignored, false is read as UNSAFE, anything unrecognized or
        // null is UNKNOWN, and a TIMEOUT status maps to UNKNOWN.
        assertEquals(BenchmarkVerdict.SAFE, BenchmarkVerdict.fromExpectedTag(" safe "));
        assertEquals(BenchmarkVerdict.UNSAFE, BenchmarkVerdict.fromExpectedTag("false"));
        assertEquals(BenchmarkVerdict.UNKNOWN, BenchmarkVerdict.fromExpectedTag("maybe"));
        assertEquals(BenchmarkVerdict.UNKNOWN, BenchmarkVerdict.fromExpectedTag(null));
        assertEquals(BenchmarkVerdict.UNKNOWN,
                BenchmarkVerdict.fromStatus(io.github.cydebex.javafv.solver.VerificationStatus.TIMEOUT));
    }
}
