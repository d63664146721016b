/*
 * Runs the CLI in the same JVM by swapping System.out and System.err for UTF-8 in-memory streams,
 * then returns the exit code and both captured texts. The finally block restores the original
 * streams even when execute throws. The streams are global, so two runs must not overlap across
 * threads.
 */
package io.github.cydebex.javafv.cli;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs {@link JavaFVCLI} in-process with stdout and stderr captured.
 */
record CliRun(int exitCode, String out, String err) {

    static CliRun of(String... args) {
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        try {
            int code = JavaFVCLI.createCommandLine().execute(args);
            return new CliRun(code, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
    }
}
