package io.github.cydebex.javafv.solver.cvc5;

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
 * Manages the lifecycle of a CVC5 subprocess: spawning, feeding SMT-LIB2 via stdin,
 * reading results from stdout/stderr, and cleaning up.
 *
 * <p>Each {@code execute()} call spawns a new process.
 * This class is stateless and safe to use from multiple threads concurrently.
 *
 * <h3>Command-line invocation</h3>
 * <pre>{@code
 * cvc5 --lang smt2 --produce-models --produce-unsat-cores --tlimit-per <timeoutMillis> -
 * }</pre>
 *
 * <h3>Timeout handling</h3>
 * <p>When {@code process.waitFor(timeoutMillis)} returns false (timed out):
 * <ol>
 *   <li>Calls {@code process.destroy()} (SIGTERM) for graceful shutdown</li>
 *   <li>Waits up to 2 seconds for graceful exit</li>
 *   <li>If still alive, calls {@code process.destroyForcibly()} (SIGKILL)</li>
 *   <li>Returns the collected output with exit code -1</li>
 * </ol>
 *
 * <h3>Crash retry</h3>
 * <p>If the process crashes immediately (exit code &gt; 0 without meaningful output),
 * the process is restarted once. If it crashes again, the result reports the crash.
 *
 * <h3>Process cleanup</h3>
 * <p>Stdin is closed after the formula is written. The process is always terminated
 * in a finally block before the method returns.
 */
public final class CVC5ProcessManager {

    private static final Logger logger = LoggerFactory.getLogger(CVC5ProcessManager.class);

    /** Grace period (ms) before force-killing a non-responsive process. */
    private static final long GRACEFUL_SHUTDOWN_MILLIS = 2000;

    /** Timeout (ms) for waiting after destroyForcibly(). */
    private static final long FORCIBLE_WAIT_MILLIS = 2000;

    /** Timeout (seconds) for joining stream-reading threads after process exit. */
    private static final long STREAM_READ_TIMEOUT_SECONDS = 2;

    /**
     * Runs each stream reader on its own daemon thread, so blocking reads never wait for pool
     * threads.
     */
    private static final Executor READER_EXECUTOR =
            task -> Thread.ofPlatform().daemon().name("cvc5-stream-reader").start(task);

    private final @NonNull Path binaryPath;

    /**
     * Result of a CVC5 process execution.
     *
     * @param stdout captured stdout content
     * @param stderr captured stderr content
     * @param exitCode the process exit code (or -1 if timed out/crashed)
     * @param durationMillis wall-clock duration of the execution in milliseconds
     */
    public record ProcessResult(
            @NonNull String stdout,
            @NonNull String stderr,
            int exitCode,
            long durationMillis) {

        public ProcessResult {
            Objects.requireNonNull(stdout, "stdout must not be null");
            Objects.requireNonNull(stderr, "stderr must not be null");
        }
    }

    /**
     * Creates a process manager for the given CVC5 binary.
     *
     * @param binaryPath path to the CVC5 executable (must not be null)
     * @throws NullPointerException if binaryPath is null
     */
    public CVC5ProcessManager(@NonNull Path binaryPath) {
        this.binaryPath = Objects.requireNonNull(binaryPath, "binaryPath must not be null");
    }

    /**
     * Executes CVC5 with the given SMT-LIB2 formula and returns the captured output.
     *
     * <p>Spawns a new CVC5 process for each call.
     * If the process crashes immediately (exit code &gt; 0, no recognized output), retries once.
     *
     * <p>The formula is written to stdin as-is. CVC5 is given
     * "-" as the file argument to read from stdin.
     *
     * @param formula the SMT-LIB2 formula string (must not be null)
     * @param timeoutMillis maximum execution time in milliseconds
     * @return captured output and exit code
     * @throws NullPointerException if formula is null
     * @throws SolverException if the process cannot be started or an I/O error occurs
     */
    public @NonNull ProcessResult execute(@NonNull String formula, long timeoutMillis) {
        Objects.requireNonNull(formula, "formula must not be null");

        ProcessResult result = executeOnce(formula, timeoutMillis);

        // Retry once on crash (exit code > 0 with no meaningful output)
        if (result.exitCode() > 0 && isRetryableOutput(result)) {
            logger.debug("CVC5 process crashed (exit={}), retrying once", result.exitCode());
            result = executeOnce(formula, timeoutMillis);
        }

        return result;
    }

    /**
     * Executes a single CVC5 process invocation. Always creates a new process.
     *
     * @param formula the SMT-LIB2 formula
     * @param timeoutMillis maximum execution time in milliseconds
     * @return captured output and exit code
     */
    private @NonNull ProcessResult executeOnce(@NonNull String formula, long timeoutMillis) {
        long startTime = System.currentTimeMillis();

        // The same timeout is given to CVC5 as its per-check limit and used below as the
        // wall-clock wait, so the solver normally stops itself before being killed.
        ProcessBuilder pb = new ProcessBuilder(
                binaryPath.toString(),
                "--lang", "smt2",
                "--produce-models",
                "--produce-unsat-cores",
                "--tlimit-per", String.valueOf(timeoutMillis),
                "-"
        );

        logger.debug("Executing CVC5: binary={}, formulaSize={}, timeout={}ms",
                binaryPath, formula.length(), timeoutMillis);

        Process process;
        try {
            process = pb.start();
        } catch (IOException e) {
            logger.error("Failed to start CVC5 process: {}", e.getMessage());
            throw new SolverException("Failed to start CVC5 process: " + e.getMessage(), e);
        }

        try {
            // Read stdout and stderr concurrently to prevent deadlock
            CompletableFuture<String> stdoutFuture = CompletableFuture.supplyAsync(
                    () -> readStream(process.getInputStream()), READER_EXECUTOR);
            CompletableFuture<String> stderrFuture = CompletableFuture.supplyAsync(
                    () -> readStream(process.getErrorStream()), READER_EXECUTOR);

            // Write formula to stdin
            writeFormula(process, formula);

            // Wait for process completion or timeout
            boolean finished = process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS);

            if (!finished) {
                logger.debug("CVC5 process timed out after {}ms, initiating graceful shutdown", timeoutMillis);
                gracefulShutdown(process);
            }

            // Collect output (with a small grace period for streams to flush)
            String stdout = stdoutFuture.get(STREAM_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            String stderr = stderrFuture.get(STREAM_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS);

            // exitValue is read only when the process finished on its own; after a timeout -1 is
            // reported even if a kill exit code is available.
            int exitCode = finished ? process.exitValue() : -1;
            long durationMillis = System.currentTimeMillis() - startTime;

            logger.debug("CVC5 execution complete: exitCode={}, duration={}ms, stdoutLen={}, stderrLen={}",
                    exitCode, durationMillis, stdout.length(), stderr.length());

            return new ProcessResult(stdout, stderr, exitCode, durationMillis);

        } catch (IOException e) {
            long durationMillis = System.currentTimeMillis() - startTime;
            logger.error("CVC5 I/O error: {}", e.getMessage());
            throw new SolverException("CVC5 I/O error: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see it; the result carries
            // "Interrupted" as stderr instead of throwing.
            Thread.currentThread().interrupt();
            long durationMillis = System.currentTimeMillis() - startTime;
            return new ProcessResult("", "Interrupted", -1, durationMillis);
        } catch (ExecutionException | TimeoutException e) {
            long durationMillis = System.currentTimeMillis() - startTime;
            logger.error("CVC5 output reading error: {}", e.getMessage());
            return new ProcessResult("", "", -1, durationMillis);
        } finally {
            // Runs on every path, including the exception ones, so no child process outlives this
            // call.
            cleanupProcess(process);
        }
    }

    /**
     * Writes the SMT-LIB2 formula to the process stdin.
     *
     * @param process the running CVC5 process
     * @param formula the SMT-LIB2 content to write
     * @throws IOException if the write fails
     */
    private void writeFormula(@NonNull Process process, @NonNull String formula) throws IOException {
        // Closing the stream sends EOF, which CVC5 needs when reading from "-" to know the input
        // is complete.
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(formula.getBytes(StandardCharsets.UTF_8));
            stdin.flush();
        }
        // Stream is closed by try-with-resources, signaling EOF to CVC5
    }

    /**
     * Reads all content from an input stream into a string.
     *
     * <p>Designed to be called from a CompletableFuture for concurrent stdout/stderr reads.
     *
     * @param stream the input stream to read
     * @return the stream content as a string, or empty string on error
     */
    private static @NonNull String readStream(InputStream stream) {
        try {
            // Blocks until the stream ends, i.e. until the process exits or closes the pipe; read
            // errors become an empty string rather than failing the future.
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.debug("Error reading stream: {}", e.getMessage());
            return "";
        }
    }

    /**
     * Performs graceful shutdown: SIGTERM first, then SIGKILL after grace period.
     *
     * @param process the process to shut down
     */
    private void gracefulShutdown(@NonNull Process process) {
        process.destroy(); // SIGTERM

        try {
            boolean terminated = process.waitFor(GRACEFUL_SHUTDOWN_MILLIS, TimeUnit.MILLISECONDS);
            if (!terminated) {
                logger.debug("CVC5 process did not respond to SIGTERM, escalating to SIGKILL");
                process.destroyForcibly(); // SIGKILL
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // On interrupt the grace wait is abandoned and the process is killed at once.
            process.destroyForcibly();
        }
    }

    /**
     * Ensures the process is fully terminated and resources are released.
     *
     * @param process the process to clean up
     */
    private void cleanupProcess(@NonNull Process process) {
        try {
            if (process.isAlive()) {
                process.destroyForcibly();
                // The wait is bounded so cleanup cannot hang on a process that ignores the kill.
                process.waitFor(FORCIBLE_WAIT_MILLIS, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();
        }
    }

    /**
     * Determines whether a process result is retryable (crash without a recognized response).
     *
     * @param result the process execution result
     * @return true if the result suggests a crash worth retrying
     */
    private boolean isRetryableOutput(@NonNull ProcessResult result) {
        String stdout = result.stdout().strip();
        // Retryable if stdout is empty or does not start with a recognized solver response
        return stdout.isEmpty()
                || (!stdout.startsWith("sat")
                && !stdout.startsWith("unsat")
                && !stdout.startsWith("unknown")
                && !stdout.startsWith("(error"));
    }

    // ===== Incremental Mode Support =====

    /**
     * Executes CVC5 in incremental mode using an already-running process.
     *
     * <p>This method sends the formula to the provided {@link PooledSolverProcess}
     * instead of spawning a new process, enabling state reuse across verification
     * queries.</p>
     *
     * <h3>Workflow</h3>
     * <ol>
     *   <li>Formula is sent to the process's SMT-LIB interaction</li>
     *   <li>Solver state accumulates in the persistent process</li>
     *   <li>Result is returned with timing information</li>
     * </ol>
     *
     * @param process the running CVC5 process with incremental mode enabled
     * @param formula the SMT-LIB2 formula to execute
     * @param timeoutMillis timeout in milliseconds (only logged)
     * @return captured output and timing information; on failure, empty stdout,
     *         the error message as stderr and exit code -1
     * @throws NullPointerException if process or formula is null
     */
    public @NonNull ProcessResult solveIncremental(
            @NonNull PooledSolverProcess process,
            @NonNull String formula,
            long timeoutMillis) {
        Objects.requireNonNull(process, "process must not be null");
        Objects.requireNonNull(formula, "formula must not be null");

        long startTime = System.currentTimeMillis();

        logger.debug("CVC5 incremental solve: formulaSize={}, timeout={}ms",
            formula.length(), timeoutMillis);

        try {
            // Use process.solve() which handles the incremental mode protocol
            String output = process.solve(formula);

            long durationMillis = System.currentTimeMillis() - startTime;

            // Parse output to extract status for logging
            String[] lines = output.split("\n", 2);
            String firstLine = lines[0].strip();
            // A successful exchange always reports exit code 0, since no process exits in
            // incremental mode.
            int exitCode = 0; // Success

            logger.debug("CVC5 incremental solve complete: result={}, duration={}ms",
                firstLine, durationMillis);

            return new ProcessResult(output, "", exitCode, durationMillis);

        } catch (SolverException e) {
            long durationMillis = System.currentTimeMillis() - startTime;
            logger.warn("CVC5 incremental solve failed: {}", e.getMessage());

            // A failure maps to the same shape as a crash: empty stdout and exit code -1, with the
            // exception message as stderr.
            return new ProcessResult("", e.getMessage(), -1, durationMillis);
        }
    }

    /**
     * Checks if the solver supports incremental mode.
     *
     * @return true for CVC5 (always supports incremental mode)
     */
    public boolean supportsIncremental() {
        return true; // CVC5 supports incremental mode
    }
}
