/*
 * Keeps one solver process running and feeds it queries on stdin, so repeated solves skip process
 * start-up. The constructor starts the process and wraps stdin and stdout in UTF-8 buffered
 * streams. It also starts a daemon thread that drains stderr into trace logging. solve wraps each
 * query in a push/pop scope, reads the check-sat answer and, on sat, reads the model; for yices an
 * echoed sentinel marks the end of the answer. Every call shares the one reader and writer without
 * synchronisation, so callers must serialise solve and close on one instance.
 */
package io.github.cydebex.javafv.solver.pool;

import io.github.cydebex.javafv.solver.FormulaAdapter;
import io.github.cydebex.javafv.solver.SolverException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PooledSolverProcess implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(PooledSolverProcess.class);

    /**
     * Echoed after check-sat for yices; readUntilSentinel accepts it with or without surrounding
     * quotes.
     */
    static final String YICES_SENTINEL = "POOLED_SENTINEL_DONE";

    /**
     * Up to five seconds for a graceful exit before close kills the process.
     */
    private static final long CLOSE_WAIT_MILLIS = 5000;

    private final @NonNull String solverName;
    private final @NonNull Process process;
    private final @NonNull BufferedWriter writer;
    private final @NonNull BufferedReader reader;
    private final @NonNull Thread stderrDrainThread;
    private final boolean useYicesSentinel;

    public PooledSolverProcess(
            @NonNull final String solverName,
            @NonNull final String binaryPath,
            @NonNull final List<String> args) {
        this.solverName = Objects.requireNonNull(solverName, "solverName must not be null");
        Objects.requireNonNull(binaryPath, "binaryPath must not be null");
        Objects.requireNonNull(args, "args must not be null");
        // Decided from the name ignoring case, so "Yices" or "YICES" also turn on the sentinel
        // protocol.
        this.useYicesSentinel = "yices".equalsIgnoreCase(solverName);

        final ProcessBuilder pb = new ProcessBuilder();
        pb.command().add(binaryPath);
        pb.command().addAll(args);
        // Stderr stays separate so solver messages never mix into the answers read from stdout.
        pb.redirectErrorStream(false);

        try {
            this.process = pb.start();
        } catch (final IOException e) {
            throw new SolverException(
                "Failed to start pooled " + solverName + " process: " + e.getMessage(), e);
        }

        this.writer = new BufferedWriter(
            new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
        this.reader = new BufferedReader(
            new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));

        // Draining stderr stops a chatty solver from blocking on a full pipe. The thread is a
        // daemon so it never keeps the JVM alive.
        this.stderrDrainThread = new Thread(
            () -> drainStderr(process.getErrorStream()),
            "pooled-" + solverName + "-stderr-drain");
        this.stderrDrainThread.setDaemon(true);
        this.stderrDrainThread.start();

        logger.debug("Started pooled {} process (pid={})", solverName, process.pid());
    }

    /**
     * Returns the stripped answer line, plus a newline and the model when the answer is exactly
     * "sat", e.g. "sat\n(model ...)". An unsat or unknown answer returns the single word.
     */
    public @NonNull String solve(@NonNull final String smtLibFormula) {
        Objects.requireNonNull(smtLibFormula, "smtLibFormula must not be null");

        if (!isAlive()) {
            throw new SolverException(
                "Pooled " + solverName + " process is not alive");
        }

        try {
            final String adapted = FormulaAdapter.adaptForIncremental(smtLibFormula);

            // The push/pop scope discards this query's declarations and assertions before the next
            // solve on the same process.
            writer.write("(push 1)");
            writer.newLine();

            writer.write(adapted);
            // Ends the formula with a newline so check-sat is not glued onto its last line.
            if (!adapted.endsWith("\n")) {
                writer.newLine();
            }

            writer.write("(check-sat)");
            writer.newLine();

            if (useYicesSentinel) {
                writer.write("(echo \"" + YICES_SENTINEL + "\")");
                writer.newLine();
            }
            // Without this flush the commands stay buffered, never reach the solver, and the read
            // below blocks.
            writer.flush();

            String satResult;
            if (useYicesSentinel) {
                satResult = readUntilSentinel();
            } else {
                // For non-yices solvers, the first stdout line is taken to be the check-sat
                // answer.
                satResult = reader.readLine();
            }
            // Null means stdout hit end of stream, i.e. the process closed its output.
            if (satResult == null) {
                throw new SolverException(
                    "Pooled " + solverName + " process returned null (likely crashed)");
            }

            satResult = satResult.strip();
            final StringBuilder result = new StringBuilder(satResult);

            if ("sat".equals(satResult)) {
                writer.write("(get-model)");
                writer.newLine();
                writer.flush();

                // Read character by character until the parentheses balance, since a model spans
                // many lines.
                final String model = readSExpression();
                if (model != null && !model.isEmpty()) {
                    result.append('\n').append(model);
                }
            }

            // Sent after every answer, sat or not, to leave the process at its base scope.
            writer.write("(pop 1)");
            writer.newLine();
            writer.flush();

            logger.debug("Pooled {} solve complete: {}", solverName, satResult);
            return result.toString();

        } catch (final IOException e) {
            throw new SolverException(
                "I/O error in pooled " + solverName + " process: " + e.getMessage(), e);
        }
    }

    public boolean isAlive() {
        return process.isAlive();
    }

    public @NonNull String getSolverName() {
        return solverName;
    }

    /**
     * Asks the solver to exit and waits briefly. A process still alive afterwards, including after
     * an I/O error or interrupt, is killed in the finally block. A second call finds the process
     * dead and only repeats the kill check and interrupt.
     */
    @Override
    public void close() {
        logger.debug("Closing pooled {} process", solverName);
        try {
            if (isAlive()) {
                writer.write("(exit)");
                writer.newLine();
                writer.flush();
                // Closing the writer also gives the solver end of input on stdin.
                writer.close();

                final boolean exited = process.waitFor(CLOSE_WAIT_MILLIS, TimeUnit.MILLISECONDS);
                if (!exited) {
                    logger.debug("Pooled {} process did not exit gracefully, destroying forcibly",
                        solverName);
                    process.destroyForcibly();
                }
            }
        } catch (final IOException | InterruptedException e) {
            logger.debug("Error during close of pooled {} process: {}", solverName, e.getMessage());
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that waitFor cleared, so callers can still see it.
                Thread.currentThread().interrupt();
            }
            process.destroyForcibly();
        } finally {
            if (process.isAlive()) {
                process.destroyForcibly();
            }
            // The drain loop itself ends once stderr reaches end of stream after the process dies.
            stderrDrainThread.interrupt();
        }
    }

    // Reads lines until the echoed sentinel; the last line before it is the check-sat answer.
    private @NonNull String readUntilSentinel() throws IOException {
        // Starts empty, so a sentinel on the first line yields "" rather than null. End of stream
        // without a sentinel returns the last line seen, so solve's null check never fires on this
        // path.
        String lastLine = "";
        String line;
        while ((line = reader.readLine()) != null) {
            final String trimmed = line.strip();
            if (trimmed.equals("\"" + YICES_SENTINEL + "\"") ||
                trimmed.equals(YICES_SENTINEL)) {
                return lastLine;
            }
            lastLine = trimmed;
        }
        return lastLine;
    }

    // Reads one balanced S-expression from the solver output.
    private String readSExpression() throws IOException {
        // Text before the first '(' is kept but stripped off the result. For example, "(model (a
        // 1))" takes the depth through 1, 2, 1, 0 and returns at the final ')'.
        final StringBuilder sb = new StringBuilder();
        int depth = 0;
        boolean started = false;

        int ch;
        while ((ch = reader.read()) != -1) {
            final char c = (char) ch;
            sb.append(c);
            if (c == '(') {
                depth++;
                started = true;
            } else if (c == ')') {
                depth--;
                if (started && depth == 0) {
                    return sb.toString().strip();
                }
            }
        }

        // End of stream before balance returns the partial text, or null if nothing was read at
        // all.
        return sb.length() > 0 ? sb.toString().strip() : null;
    }

    private void drainStderr(@NonNull final InputStream stderr) {
        try (BufferedReader errReader = new BufferedReader(
                new InputStreamReader(stderr, StandardCharsets.UTF_8))) {
            String line;
            while ((line = errReader.readLine()) != null) {
                logger.trace("Pooled {} stderr: {}", solverName, line);
            }
        } catch (final IOException e) {
            logger.trace("Stderr drain ended for pooled {}: {}", solverName, e.getMessage());
        }
    }
}
