package io.github.cydebex.javafv.solver.bitwuzla;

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
 * Manages the Bitwuzla process lifecycle: spawn with CLI flags, formula I/O, timeout enforcement,
 * crash recovery, and resource cleanup.
 *
 * <p>Each {@link #execute(String, long)} call creates a fresh Bitwuzla process for a single
 * SMT-LIB2 query, then cleans up all resources. This stateless design prevents state leaks
 * between verification conditions.
 *
 * <p>Process lifecycle:
 * <ol>
 * <li>Spawn: {@code bitwuzla -m --time-limit <ms>} with stdin/stdout/stderr piped</li>
 * <li>Write: SMT-LIB2 formula to stdin, then close stdin (EOF signals end of input)</li>
 * <li>Read: stdout (model/result) and stderr (diagnostics) in parallel</li>
 * <li>Wait: with timeout enforcement</li>
 * <li>Cleanup: {@code destroyForcibly()} if process is still alive (guaranteed via finally)</li>
 * </ol>
 *
 * <p>Crash recovery: if the Bitwuzla process exits with a non-zero exit code and produces
 * no valid SMT-LIB2 output, the process is retried once and the result of the retry is returned.
 *
 * <p>Uses {@link CompletableFuture#supplyAsync} for parallel stdout and stderr reading.
 *
 * @see BitwuzlaSolverBackend
 * @see BitwuzlaOutputParser
 * @see BitwuzlaConfig
 */
public final class BitwuzlaProcessManager {

    private static final Logger logger = LoggerFactory.getLogger(BitwuzlaProcessManager.class);

    /** Maximum time to wait for graceful process shutdown after SIGTERM. */
    private static final long GRACEFUL_SHUTDOWN_MILLIS = 2000;

    /** Maximum time to wait for forcible process termination after SIGKILL. */
    private static final long FORCIBLE_WAIT_MILLIS = 5000;

    /**
     * Runs each stream reader on its own daemon thread, so blocking reads never wait for pool
     * threads.
     */
    private static final Executor READER_EXECUTOR =
            task -> Thread.ofPlatform().daemon().name("bitwuzla-stream-reader").start(task);

    private final @NonNull Path binaryPath;

    /**
     * Result of a Bitwuzla process execution.
     *
     * <p>Captures both stdout and stderr separately, along with the exit code
     * and execution duration.
     *
     * @param stdout the standard output from Bitwuzla (contains sat/unsat/model)
     * @param stderr the standard error from Bitwuzla (diagnostic messages)
     * @param exitCode the process exit code (0 = normal, non-zero = error)
     * @param durationMillis wall-clock execution time in milliseconds
     */
    public record ProcessResult(@NonNull String stdout, @NonNull String stderr, int exitCode, long durationMillis) {

        /** Compact constructor with null validation. */
        public ProcessResult {
            Objects.requireNonNull(stdout, "stdout must not be null");
            Objects.requireNonNull(stderr, "stderr must not be null");
        }
    }

    /**
     * Constructs a process manager that uses the given binary path for Bitwuzla execution.
     *
     * @param binaryPath path to the Bitwuzla binary
     */
    public BitwuzlaProcessManager(@NonNull Path binaryPath) {
        this.binaryPath = Objects.requireNonNull(binaryPath, "binaryPath must not be null");
    }

    /**
     * Executes Bitwuzla on the given SMT-LIB2 formula and returns the result.
     *
     * <p>Each call spawns a fresh process, writes the formula to stdin,
     * reads the result from stdout, and cleans up. The process is guaranteed to be
     * terminated when this method returns (via {@code destroyForcibly()} in a finally block).
     *
     * @param formula the SMT-LIB2 formula to check
     * @param timeoutMillis solver execution timeout in milliseconds
     * @return the process result (stdout, stderr, exit code, duration)
     * @throws SolverException if the process cannot be started or I/O fails
     */
    public @NonNull ProcessResult execute(@NonNull String formula, long timeoutMillis) {
        Objects.requireNonNull(formula, "formula must not be null");

        ProcessResult result = executeOnce(formula, timeoutMillis);

        // Crash retry logic: if process crashed with no valid SMT output, retry once
        if (result.exitCode() != 0 && isRetryableOutput(result)) {
            logger.debug("Bitwuzla process crashed (exit={}), retrying once", result.exitCode());
            // The first attempt's result is thrown away. The caller sees only the retry.
            result = executeOnce(formula, timeoutMillis);
        }

        return result;
    }

    /**
     * Executes an incremental solve against a persistent Bitwuzla process.
     *
     * <p>Unlike {@link #execute(String, long)}, this does NOT spawn a new process.
     * It writes an SMT-LIB2 delta to the existing process's stdin and reads stdout.
     *
     * @param process the persistent process to solve against
     * @param formula the SMT-LIB2 delta to add (e.g., {@code "(push 1)\n(assert ...)\n(check-sat)\n"})
     * @param timeoutMillis solver execution timeout in milliseconds
     * @return the process result (stdout, stderr, exit code, duration); on a {@link SolverException}
     *         the result has empty stdout, the exception message as stderr and exit code -1
     */
    public @NonNull ProcessResult solveIncremental(@NonNull PooledSolverProcess process,
                                                   @NonNull String formula,
                                                   long timeoutMillis) {
        Objects.requireNonNull(process, "process must not be null");
        Objects.requireNonNull(formula, "formula must not be null");

        final long startTime = System.currentTimeMillis();

        logger.debug("Bitwuzla incremental solve: formulaSize={}, timeout={}ms",
                formula.length(), timeoutMillis);

        try {
            final String output = process.solve(formula);
            final long durationMillis = System.currentTimeMillis() - startTime;

            // The first line is used only for logging. The whole output is returned unchanged.
            final String[] lines = output.split("\n", 2);
            @NonNull
            final String firstLine = lines[0].strip();

            // There is no process exit here, so success is always reported as 0. Callers tell
            // failure apart by the -1 from the catch.
            final int exitCode = 0;

            logger.debug("Bitwuzla incremental solve complete: result={}, duration={}ms",
                    firstLine, durationMillis);

            return new ProcessResult(output, "", exitCode, durationMillis);
        } catch (SolverException e) {
            final long durationMillis = System.currentTimeMillis() - startTime;
            logger.warn("Bitwuzla incremental solve failed: {}", e.getMessage());
            // Errors come back as a result rather than being thrown. stderr holds the exception
            // message, which may be null.
            return new ProcessResult("", e.getMessage(), -1, durationMillis);
        }
    }

    /**
     * Returns whether this process manager supports incremental solving.
     *
     * @return always true
     */
    public boolean supportsIncremental() {
        // No check of the binary or the process takes place.
        return true; // Bitwuzla always supports push/pop
    }

    /**
     * Executes a single Bitwuzla process invocation.
     */
    private @NonNull ProcessResult executeOnce(@NonNull String smtLib2, long timeoutMillis) {
        final long startTime = System.currentTimeMillis();

        final ProcessBuilder processBuilder = new ProcessBuilder(
                binaryPath.toString(),
                "-m",
                "--time-limit",
                String.valueOf(timeoutMillis));

        logger.debug("Executing Bitwuzla: binary={}, formulaSize={}, timeout={}ms",
                binaryPath, smtLib2.length(), timeoutMillis);

        Process process;
        try {
            process = processBuilder.start();
        } catch (IOException e) {
            logger.error("Failed to start Bitwuzla process: {}", e.getMessage());
            throw new SolverException("Failed to start Bitwuzla process: " + e.getMessage(), e);
        }

        try {
            // Read stdout and stderr in parallel, each on its own daemon thread, from before the
            // formula is written, so neither the solver nor the write blocks on a full pipe
            final CompletableFuture<String> stdoutFuture = CompletableFuture.supplyAsync(
                    () -> readStream(process.getInputStream()), READER_EXECUTOR);
            final CompletableFuture<String> stderrFuture = CompletableFuture.supplyAsync(
                    () -> readStream(process.getErrorStream()), READER_EXECUTOR);

            // Write SMT-LIB2 to stdin and close (EOF signals end of input)
            writeFormula(process, smtLib2);

            // Wait for process with timeout
            final boolean finished = process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS);

            if (!finished) {
                logger.debug("Bitwuzla process timed out after {}ms, initiating graceful shutdown",
                        timeoutMillis);
                // Destroying the process closes its pipes, which lets the reader futures complete.
                gracefulShutdown(process);
            }

            // Collect output from futures
            final String stdout = stdoutFuture.get(5, TimeUnit.SECONDS);
            final String stderr = stderrFuture.get(5, TimeUnit.SECONDS);
            // A timed-out process reports -1 even if it was later killed and left behind a real
            // exit value.
            final int exitCode = finished ? process.exitValue() : -1;
            final long durationMillis = System.currentTimeMillis() - startTime;

            logger.debug("Bitwuzla execution complete: exitCode={}, duration={}ms, stdoutLen={}, stderrLen={}",
                    exitCode, durationMillis, stdout.length(), stderr.length());

            return new ProcessResult(stdout, stderr, exitCode, durationMillis);
        } catch (IOException e) {
            // durationMillis is computed here but not used.
            final long durationMillis = System.currentTimeMillis() - startTime;
            logger.error("Bitwuzla I/O error: {}", e.getMessage());
            throw new SolverException("Bitwuzla I/O error: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before returning, so callers further up can still see
            // it.
            Thread.currentThread().interrupt();
            final long durationMillis = System.currentTimeMillis() - startTime;
            return new ProcessResult("", "Interrupted", -1, durationMillis);
        } catch (ExecutionException | TimeoutException e) {
            final long durationMillis = System.currentTimeMillis() - startTime;
            logger.error("Bitwuzla output reading error: {}", e.getMessage());
            // The result comes back empty with exit -1, so execute() will treat it as a crash and
            // retry.
            return new ProcessResult("", "", -1, durationMillis);
        } finally {
            // Guaranteed cleanup: always ensure process is terminated
            cleanupProcess(process);
        }
    }

    /**
     * Writes the SMT-LIB2 formula to the process's stdin and closes it.
     */
    private void writeFormula(@NonNull Process process, @NonNull String smtLib2) throws IOException {
        try (OutputStream stdin = process.getOutputStream()) {
            // The formula is encoded as UTF-8, which matches the decoding in readStream.
            stdin.write(smtLib2.getBytes(StandardCharsets.UTF_8));
            stdin.flush();
        }
        // stdin is now closed, signaling EOF to Bitwuzla
    }

    /**
     * Reads all bytes from an input stream and returns as a UTF-8 string.
     */
    private static @NonNull String readStream(InputStream stream) {
        try {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.debug("Error reading stream: {}", e.getMessage());
            // A read failure turns into empty text, which later looks like a crash and leads to a
            // retry.
            return "";
        }
    }

    /**
     * Attempts graceful shutdown with SIGTERM, then forces kill if needed.
     */
    private void gracefulShutdown(@NonNull Process process) {
        process.destroy(); // SIGTERM on Unix
        try {
            // The process gets up to 2000 ms to exit after the polite signal before it is killed
            // forcibly.
            final boolean terminated = process.waitFor(GRACEFUL_SHUTDOWN_MILLIS, TimeUnit.MILLISECONDS);
            if (!terminated) {
                logger.debug("Bitwuzla process did not respond to SIGTERM, escalating to SIGKILL");
                process.destroyForcibly(); // SIGKILL
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();
        }
    }

    /**
     * Guarantees process cleanup by killing if necessary.
     */
    private void cleanupProcess(@NonNull Process process) {
        try {
            if (process.isAlive()) {
                process.destroyForcibly();
                // Waits up to 5000 ms for the kill to take effect. The return value is ignored, so
                // a process that survives it is left behind without any log entry.
                process.waitFor(FORCIBLE_WAIT_MILLIS, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();
        }
    }

    /**
     * Determines if the process output is retryable (i.e., likely a crash rather than a solver result).
     *
     * <p>Retryable: no stdout at all, or stdout that doesn't start with any SMT-LIB2 result keyword.
     * Not retryable: valid sat/unsat/unknown output or error messages (these are real solver responses).
     */
    private boolean isRetryableOutput(@NonNull ProcessResult result) {
        final String stdout = result.stdout().strip();

        // Empty stdout or no recognizable SMT-LIB2 result -- likely a crash
        return stdout.isEmpty()
                || (!stdout.startsWith("sat") && !stdout.startsWith("unsat")
                && !stdout.startsWith("unknown") && !stdout.startsWith("(error"));
    }
}
