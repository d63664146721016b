package io.github.cydebex.javafv.solver.yices;

import io.github.cydebex.javafv.solver.SolverException;
import io.github.cydebex.javafv.solver.pool.PooledSolverProcess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages Yices CLI subprocess lifecycle with graceful degradation and cleanup.
 *
 * <p>Yices is invoked as a CLI subprocess.
 *
 * <p><b>Process Lifecycle:</b>
 * <pre>
 * 1. Start process with "--timeout={seconds}" argument
 * 2. Write SMT-LIB2 formula to stdin
 * 3. Close stdin to signal end of input
 * 4. Read stdout/stderr concurrently
 * 5. Wait for exit or timeout
 * 6. If timeout: SIGTERM → wait 2s → SIGKILL
 * 7. Always cleanup: ensure process is dead
 * </pre>
 *
 * <p><b>Graceful Degradation:</b>
 * <ul>
 *   <li>One automatic retry when the process exits non-zero without a recognizable result</li>
 *   <li>Logs retry attempts for debugging</li>
 * </ul>
 *
 * <p><b>Timeout Handling:</b>
 * <ul>
 *   <li>--timeout argument in seconds (we convert from ms)</li>
 *   <li>We also enforce timeout externally with forcible termination</li>
 * </ul>
 *
 * @see YicesConfig
 * @see YicesOutputParser
 */
public final class YicesProcessManager {

    private static final Logger logger = LoggerFactory.getLogger(YicesProcessManager.class);

    /**
     * Result of Yices process execution.
     *
     * @param stdout captured standard output (SMT-LIB2 result)
     * @param stderr captured standard error (diagnostics)
     * @param exitCode process exit code (0 = success)
     * @param durationMillis execution duration in milliseconds
     */
    public record ProcessResult(
            @NonNull String stdout,
            @NonNull String stderr,
            int exitCode,
            long durationMillis
    ) {
        /**
         * Creates a ProcessResult with validation.
         *
         * @throws NullPointerException if stdout or stderr is null
         */
        public ProcessResult {
            Objects.requireNonNull(stdout, "stdout must not be null");
            Objects.requireNonNull(stderr, "stderr must not be null");
        }
    }

    /**
     * Time allowed between SIGTERM and SIGKILL after an external timeout; it adds up to this much
     * to the call's duration.
     */
    private static final long GRACEFUL_SHUTDOWN_MILLIS = 2000;
    /**
     * Upper bound on waiting for a killed process in cleanup, so a process stuck in the kernel
     * cannot hang the caller forever.
     */
    private static final long FORCIBLE_WAIT_MILLIS = 5000;

    /**
     * Runs each stream reader on its own daemon thread, so blocking reads never wait for pool
     * threads.
     */
    private static final Executor READER_EXECUTOR =
            task -> Thread.ofPlatform().daemon().name("yices-stream-reader").start(task);

    private final @NonNull Path binaryPath;

    /**
     * Creates a new process manager for the specified binary.
     *
     * @param binaryPath path to the Yices executable
     * @throws NullPointerException if binaryPath is null
     */
    public YicesProcessManager(@NonNull Path binaryPath) {
        this.binaryPath = Objects.requireNonNull(binaryPath, "binaryPath must not be null");
    }

    /**
     * Executes Yices with the given SMT-LIB2 formula.
     *
     * <p>This method handles the complete process lifecycle:
     * <ol>
     *   <li>Start process with timeout argument</li>
     *   <li>Write formula to stdin</li>
     *   <li>Close stdin</li>
     *   <li>Read stdout/stderr concurrently</li>
     *   <li>Wait for exit or timeout</li>
     *   <li>Graceful shutdown on timeout (SIGTERM → SIGKILL)</li>
     *   <li>Always cleanup process resources</li>
     * </ol>
     *
     * <p>If the process exits with non-zero code and its output holds no recognizable
     * result, this method automatically retries once as graceful degradation.</p>
     *
     * @param formula SMT-LIB2 formula to execute
     * @param timeoutMillis timeout in milliseconds
     * @return execution result (stdout, stderr, exit code, duration)
     * @throws SolverException if process execution fails
     * @throws NullPointerException if formula is null
     *
     * @see ProcessResult
     */
    public @NonNull ProcessResult execute(@NonNull String formula, long timeoutMillis) {
        Objects.requireNonNull(formula, "formula must not be null");

        // First attempt
        ProcessResult result = executeOnce(formula, timeoutMillis);

        // Graceful degradation: retry once on crash
        if (result.exitCode() != 0 && isRetryableOutput(result)) {
            // The retry runs with the full timeout again, so a retried call can take about twice
            // timeoutMillis plus shutdown grace.
            logger.debug("Yices process crashed (exit={}), retrying once", result.exitCode());
            result = executeOnce(formula, timeoutMillis);
        }

        return result;
    }

    /**
     * Executes a formula using a pooled Yices process for incremental solving.
     *
     * <p>The pooled process is long-lived and reused between queries instead of
     * spawning a new subprocess per query.</p>
     *
     * @param process  the pooled solver process to use
     * @param formula  SMT-LIB2 formula to execute
     * @param timeoutMillis timeout in milliseconds
     * @return execution result (stdout, stderr, exit code, duration)
     * @throws NullPointerException if process or formula is null
     */
    public @NonNull ProcessResult solveIncremental(
            @NonNull PooledSolverProcess process,
            @NonNull String formula,
            long timeoutMillis) {
        Objects.requireNonNull(process, "process must not be null");
        Objects.requireNonNull(formula, "formula must not be null");

        long startTime = System.currentTimeMillis();
        logger.debug("Yices incremental solve: formulaSize={}, timeout={}ms",
            formula.length(), timeoutMillis);

        try {
            // Send formula to pooled process
            String output = process.solve(formula);
            long durationMillis = System.currentTimeMillis() - startTime;

            // Parse result line (first line before newline)
            String[] lines = output.split("\n", 2);
            // Only the first line is used, for the log; the full output is passed on for parsing.
            String firstLine = lines[0].strip();

            // Exit code 0 for successful execution (regardless of sat/unsat/unknown)
            // -1 for error
            int exitCode = 0;

            logger.debug("Yices incremental solve complete: result={}, duration={}ms",
                firstLine, durationMillis);

            return new ProcessResult(output, "", exitCode, durationMillis);
        } catch (SolverException e) {
            long durationMillis = System.currentTimeMillis() - startTime;
            logger.warn("Yices incremental solve failed: {}", e.getMessage());
            // A pool failure is turned into exit -1 with the message as stderr rather than an
            // exception, so the backend can fall back to spawning a process.
            return new ProcessResult("", e.getMessage(), -1, durationMillis);
        }
    }

    /**
     * Checks if this process manager supports incremental solving.
     *
     * @return true if pooled processes are supported
     */
    public boolean supportsIncremental() {
        return true;
    }

    /**
     * Executes Yices once without retry logic.
     *
     * @param formula SMT-LIB2 formula
     * @param timeoutMillis timeout in milliseconds
     * @return execution result
     */
    private @NonNull ProcessResult executeOnce(@NonNull String formula, long timeoutMillis) {
        // Wall-clock start; duration covers spawn, write, wait and any shutdown, not just solver
        // time.
        long startTime = System.currentTimeMillis();

        // Convert timeout from ms to seconds for CLI
        long timeoutSeconds = Math.max(1, timeoutMillis / 1000);

        // Build command: yices-smt2 --timeout=<seconds>
        ProcessBuilder pb = new ProcessBuilder(
                binaryPath.toString(),
                "--timeout=" + timeoutSeconds
        );

        // A timeoutMillis of 2500 gives --timeout=2, and anything below 1000, including zero or
        // negative values, gives --timeout=1 so the CLI never receives zero.
        logger.debug("Executing Yices: binary={}, formulaSize={}, timeout={}s ({}ms)",
                binaryPath, formula.length(), timeoutSeconds, timeoutMillis);

        Process process;
        try {
            process = pb.start();
        } catch (IOException e) {
            logger.error("Failed to start Yices process: {}", e.getMessage());
            throw new SolverException("Failed to start Yices process: " + e.getMessage(), e);
        }

        try {
            // Read stdout/stderr concurrently to avoid deadlock; the readers start before the
            // formula is written, so a solver that answers early never blocks on a full pipe.
            CompletableFuture<String> stdoutFuture = CompletableFuture.supplyAsync(
                    () -> readStream(process.getInputStream()), READER_EXECUTOR
            );
            // Each reader runs on its own daemon thread; each blocks until its stream reaches
            // EOF, which happens once the process exits or is killed.
            CompletableFuture<String> stderrFuture = CompletableFuture.supplyAsync(
                    () -> readStream(process.getErrorStream()), READER_EXECUTOR
            );

            // Write formula to stdin and close
            writeFormula(process, formula);

            // Wait for process completion or timeout
            boolean finished = process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS);

            // The external wait uses the exact milliseconds, while the CLI timeout was rounded
            // down to whole seconds, so the solver usually stops itself first.
            if (!finished) {
                logger.debug("Yices process timed out after {}ms, initiating graceful shutdown",
                        timeoutMillis);
                gracefulShutdown(process);
            }

            // Collect output
            String stdout = stdoutFuture.get(5, TimeUnit.SECONDS);
            String stderr = stderrFuture.get(5, TimeUnit.SECONDS);
            // exitValue is read only when waitFor returned true; after a forced shutdown the code
            // is fixed at -1, so a timeout is never mistaken for a normal exit.
            int exitCode = finished ? process.exitValue() : -1;

            long durationMillis = System.currentTimeMillis() - startTime;

            logger.debug("Yices execution complete: exitCode={}, duration={}ms, stdoutLen={}, stderrLen={}",
                    exitCode, durationMillis, stdout.length(), stderr.length());

            return new ProcessResult(stdout, stderr, exitCode, durationMillis);

        } catch (IOException e) {
            logger.error("Yices I/O error: {}", e.getMessage());
            throw new SolverException("Yices I/O error: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can see it; the result carries exit -1 and
            // empty stdout, which also makes execute retry once.
            Thread.currentThread().interrupt();
            long durationMillis = System.currentTimeMillis() - startTime;
            return new ProcessResult("", "Interrupted", -1, durationMillis);
        } catch (ExecutionException | TimeoutException e) {
            long durationMillis = System.currentTimeMillis() - startTime;
            logger.error("Yices output reading error: {}", e.getMessage());
            // Output from a stream that was read successfully is dropped as well; the caller sees
            // only exit -1.
            return new ProcessResult("", "", -1, durationMillis);
        } finally {
            // Always cleanup process
            cleanupProcess(process);
        }
    }

    /**
     * Writes the SMT-LIB2 formula to the process stdin and closes it.
     *
     * @param process the process to write to
     * @param formula the formula to write
     * @throws IOException if I/O error occurs
     */
    private void writeFormula(@NonNull Process process, @NonNull String formula) throws IOException {
        // Try-with-resources closes stdin even if the write fails; the close is what signals EOF
        // so the solver starts reading the end of its input.
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(formula.getBytes(StandardCharsets.UTF_8));
            stdin.flush();
        }
        // Stdin is now closed (signals EOF to Yices)
    }

    /**
     * Reads the whole stream as UTF-8 text.
     *
     * @param stream the stream to read
     * @return the complete stream contents, or an empty string on read error
     */
    private static @NonNull String readStream(InputStream stream) {
        try {
            // Reads until EOF, so the whole output is held in memory; a read error yields an empty
            // string rather than propagating.
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.debug("Error reading stream: {}", e.getMessage());
            return "";
        }
    }

    /**
     * Performs graceful shutdown: SIGTERM → wait → SIGKILL.
     *
     * <p>Gives the process 2 seconds to exit gracefully via SIGTERM.
     * If still running, uses SIGKILL to force termination.</p>
     *
     * @param process the process to terminate
     */
    private void gracefulShutdown(@NonNull Process process) {
        // Send SIGTERM (destroy)
        process.destroy();

        try {
            // Wait for graceful exit
            boolean terminated = process.waitFor(GRACEFUL_SHUTDOWN_MILLIS, TimeUnit.MILLISECONDS);

            if (!terminated) {
                // Process still alive, escalate to SIGKILL
                logger.debug("Yices process did not respond to SIGTERM, escalating to SIGKILL");
                // destroyForcibly is not awaited here; cleanupProcess in the finally block
                // performs the bounded wait.
                process.destroyForcibly();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Interrupt during the grace period skips straight to SIGKILL so that the process is
            // not left running.
            process.destroyForcibly();
        }
    }

    /**
     * Ensures process is cleaned up and terminated.
     *
     * <p>Called in finally block to guarantee resource cleanup.</p>
     *
     * @param process the process to cleanup
     */
    private void cleanupProcess(@NonNull Process process) {
        try {
            // In the normal path the process has already exited, so this is a no-op; it matters
            // after exceptions thrown before or during the wait.
            if (process.isAlive()) {
                process.destroyForcibly();
                process.waitFor(FORCIBLE_WAIT_MILLIS, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // A second interrupt during the wait still re-sends the kill, but the process may
            // briefly outlive this call.
            process.destroyForcibly();
        }
    }

    /**
     * Determines if the output indicates a retryable crash.
     *
     * <p>Checks whether the output is empty or lacks a recognizable result,
     * indicating a crash.</p>
     *
     * @param result the process result
     * @return true if retry should be attempted
     */
    private boolean isRetryableOutput(@NonNull ProcessResult result) {
        // Leading whitespace is ignored; "sat" as a prefix also matches output that begins with
        // "satisfiable"-like text, and "unsat" is checked separately only for clarity since it
        // does not start with "sat".
        String stdout = result.stdout().strip();

        // Empty stdout likely indicates crash
        if (stdout.isEmpty()) {
            return true;
        }

        // Missing SMT-LIB2 keywords indicates crash or error
        // Valid results start with: sat, unsat, unknown, (error
        if (!stdout.startsWith("sat") &&
            !stdout.startsWith("unsat") &&
            !stdout.startsWith("unknown") &&
            !stdout.startsWith("(error")) {
            // Any non-zero exit whose output starts with a known result or "(error" is returned
            // as-is without retry.
            return true;
        }

        return false;
    }
}
