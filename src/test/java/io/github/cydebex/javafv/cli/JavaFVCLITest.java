/*
 * Runs the command-line tool in-process through CliRun and checks its exit codes, console text and
 * output files. The generate test writes one SMT-LIB script per input and runs the z3 and cvc5
 * executables on each script. It expects unsat for Guarded, whose verification conditions hold,
 * and sat for Flag, where a counterexample exists. The verify test checks the printed verdicts and
 * the JSON, HTML and SARIF reports. Each test shares one JUnit temporary directory for its sources
 * and outputs.
 */
package io.github.cydebex.javafv.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Exit code 0 means every file succeeded or was proved, 1 means at least one verdict failed, and 2
 * means a bad argument or input stopped the run.
 */
class JavaFVCLITest {

    /** A guarded array read: the guard gives the precondition i >= 0 over the declared i_0. */
    private static final String GUARDED = """
            public class Guarded {
                public static int get(int[] a, int i) {
                    if (i < 0 || i >= a.length) {
                        throw new IndexOutOfBoundsException(i);
                    }
                    return a[i];
                }
            }
            """;

    /**
     * Two methods that both declare {@code result}; flag returns 1 or 0, so no single result
     * clause is inferred for it.
     */
    private static final String FLAG = """
            public class Flag {
                public static int flag(int x) {
                    if (x > 10) {
                        return 1;
                    }
                    return 0;
                }

                public static int seven() {
                    return 7;
                }
            }
            """;

    /**
     * JUnit injects a fresh directory for each test, so the "out" folders of the two tests never
     * collide.
     */
    @TempDir
    Path dir;

    /**
     * Writes the content under the temporary directory and returns the path as a string, which is
     * the form the CLI arguments take.
     */
    private String source(String name, String content) throws IOException {
        Path p = dir.resolve(name);
        Files.writeString(p, content);
        return p.toString();
    }

    /**
     * Merging stderr into stdout lets a solver error message come out as the first line instead of
     * the verdict. Reading the output to the end before waitFor keeps the child from blocking on a
     * full pipe. The exit status is ignored, and the result is "" when the process prints nothing.
     */
    private static String firstLineOf(String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out.lines().findFirst().orElse("");
    }

    @Test
    void generateWritesOneScriptPerFileThatSolversAccept() throws Exception {
        String guarded = source("Guarded.java", GUARDED);
        String flag = source("Flag.java", FLAG);
        Path out = dir.resolve("out");

        // Both files go into one call, so "Success: 2" counts files, not methods.
        CliRun run = CliRun.of("generate", guarded, flag, "-o", out.toString());
        assertEquals(0, run.exitCode(), run.err());
        assertTrue(run.out().contains("Generated SMT-LIB for Flag.java: 1 methods with VCs"), run.out());
        assertTrue(run.out().contains("Success: 2"), run.out());
        // A parse error would be printed before the check-sat answer.
        assertEquals("unsat", firstLineOf("z3", "-smt2", out.resolve("Guarded.smt2").toString()));
        assertEquals("unsat", firstLineOf("cvc5", out.resolve("Guarded.smt2").toString()));
        assertEquals("sat", firstLineOf("z3", "-smt2", out.resolve("Flag.smt2").toString()));
        assertEquals("sat", firstLineOf("cvc5", out.resolve("Flag.smt2").toString()));

        // A second, unused output directory lets the final assertion show that failed input checks
        // create nothing.
        Path out2 = dir.resolve("out2");
        // One valid file next to a missing one still gives exit code 2, so every input is checked
        // and an invalid file is not simply skipped.
        CliRun missing = CliRun.of("generate", guarded, dir.resolve("Missing.java").toString(), "-o", out2.toString());
        assertEquals(2, missing.exitCode());
        assertTrue(missing.err().contains("File does not exist"), missing.err());
        CliRun notJava = CliRun.of("generate", source("notes.txt", "x"), "-o", out2.toString());
        assertEquals(2, notJava.exitCode());
        assertTrue(notJava.err().contains("Not a Java file"), notJava.err());
        // Both rejected runs exit before out2 is created.
        assertFalse(Files.exists(out2));
    }

    /**
     * The three reports go to the same directory in turn, and each report format writes a file
     * with its own name.
     */
    @Test
    void verifyPrintsVerdictWritesReportsAndSetsExitCode() throws Exception {
        String guarded = source("Guarded.java", GUARDED);
        String flag = source("Flag.java", FLAG);
        Path out = dir.resolve("out");

        CliRun proved = CliRun.of("verify", guarded, "--solver", "z3", "-o", out.toString(), "--report", "json");
        assertEquals(0, proved.exitCode(), proved.err());
        assertTrue(proved.out().contains("Guarded: PROVED"), proved.out());
        // The trailing newline makes sure Z3 is the only solver listed on that line.
        assertTrue(proved.out().contains("Solvers used: Z3\n"), proved.out());
        JsonObject json = JsonParser.parseString(Files.readString(out.resolve("report.json"))).getAsJsonObject();
        assertEquals("PROVED", json.getAsJsonArray("results").get(0).getAsJsonObject().get("status").getAsString());

        CliRun failed = CliRun.of("verify", flag, "--solver", "z3", "-o", out.toString(), "--report", "html");
        assertEquals(1, failed.exitCode(), failed.err());
        assertTrue(failed.out().contains("Flag: FAILED"), failed.out());
        String html = Files.readString(out.resolve("report.html"));
        // The status cell carries the verdict as its CSS class, and a preformatted block is
        // expected for the failure details.
        assertTrue(html.contains("<td class=\"FAILED\">FAILED</td>") && html.contains("<pre>"), html);

        // A mixed run, with one proved file and one failed file, still exits with 1, and the SARIF
        // report holds a message for each class.
        CliRun sarif = CliRun.of("verify", flag, guarded, "--solver", "z3", "-o", out.toString(), "--report", "sarif");
        assertEquals(1, sarif.exitCode(), sarif.err());
        String report = Files.readString(out.resolve("report.sarif.json"));
        assertTrue(report.contains("Verification of Flag: FAILED") && report.contains("Verification of Guarded: PROVED"),
                report);

        // Without any source file, verify is a usage error.
        CliRun none = CliRun.of("verify", "--solver", "z3");
        assertEquals(2, none.exitCode());
    }
}
