package io.github.cydebex.javafv.solver.yices;

import io.github.cydebex.javafv.solver.FormulaAdapter;
import io.github.cydebex.javafv.solver.SolverBackend;
import io.github.cydebex.javafv.solver.SolverCapabilities;
import io.github.cydebex.javafv.solver.SolverException;
import io.github.cydebex.javafv.solver.SolverInfo;
import io.github.cydebex.javafv.solver.SolverResult;
import io.github.cydebex.javafv.solver.VerificationRequest;
import io.github.cydebex.javafv.solver.VerificationStatus;
import io.github.cydebex.javafv.solver.pool.PooledSolverProcess;
import io.github.cydebex.javafv.solver.pool.SolverProcessPool;

import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SolverBackend implementation for Yices.
 *
 * <p>This backend adapts the CLI tool invocation of Yices
 * to the SolverBackend interface required by JavaFV's verification pipeline.</p>
 *
 * <ul>
 *   <li>Invokes yices-smt2 CLI as a subprocess</li>
 *   <li>Parses text output</li>
 *   <li>Uses a pooled incremental process when a pool is provided, otherwise spawns per query</li>
 *   <li>Unsat core is extracted in a second pass for PROVED results when enabled and a pool is present</li>
 * </ul>
 *
 * <p><b>Thread Safety:</b></p>
 * <ul>
 *   <li>Binary availability is cached (safe for concurrent reads)</li>
 *   <li>Resource cleanup (close()) not thread-safe</li>
 * </ul>
 *
 * @see SolverBackend
 * @see YicesOutputParser
 * @see YicesProcessManager
 */
public final class YicesSolverBackend implements SolverBackend {

    private static final Logger logger = LoggerFactory.getLogger(YicesSolverBackend.class);

    private static final String SOLVER_NAME = "Yices";

    /**
     * Supported SMT-LIB logics for Yices.
     */
    private static final Set<String> SUPPORTED_LOGICS = Set.of(
            "QF_ABV", "QF_ALIA", "QF_AUFBV", "QF_AUFLIA", "QF_AX",
            "QF_BV", "QF_IDL", "QF_LIA", "QF_LRA", "QF_NIA",
            "QF_NIRA", "QF_NRA", "QF_RDL", "QF_UF", "QF_UFBV",
            "QF_UFIDL", "QF_UFLIA", "QF_UFLRA", "QF_UFNIA", "QF_UFNIRA",
            "QF_UFNRA"
    );

    /**
     * Preferred logics for Yices.
     */
    private static final Set<String> PREFERRED_LOGICS = Set.of(
            "QF_LIA",     // Linear integer arithmetic
            "QF_BV",      // Bit vectors
            "QF_LRA",     // Linear rational arithmetic
            "QF_NIA"      // Nonlinear integer arithmetic
    );

    private final @NonNull YicesConfig config;
    private final @NonNull YicesBinaryResolver binaryResolver;
    private final @NonNull YicesProcessManager processManager;
    private final @NonNull SolverInfo solverInfo;
    private final @Nullable SolverProcessPool pool;
    private boolean closed;

    /**
     * Cached availability flag (checked once per instance).
     */
    private volatile Boolean cachedAvailability;

    /**
     * Creates a YicesSolverBackend with default configuration from environment.
     *
     * <p>This is equivalent to {@code new YicesSolverBackend(YicesConfig.fromEnvironment())}.</p>
     */
    public YicesSolverBackend() {
        this(YicesConfig.fromEnvironment());
    }

    /**
     * Creates a YicesSolverBackend with the specified configuration (no pool).
     *
     * <p>This constructor uses spawn-per-query mode only.</p>
     *
     * @param config configuration for Yices execution
     * @throws NullPointerException if config is null
     */
    public YicesSolverBackend(@NonNull YicesConfig config) {
        this(config, null);
    }

    /**
     * Creates a YicesSolverBackend with the specified configuration and pool.
     *
     * <p>If a pool is provided, verify() will use incremental solving via the pool.</p>
     *
     * @param config  configuration for Yices execution
     * @param pool    optional pool of solver processes for incremental solving
     * @throws NullPointerException if config is null
     */
    public YicesSolverBackend(@NonNull YicesConfig config, @Nullable SolverProcessPool pool) {
        this.config = Objects.requireNonNull(config, "config must not be null");
        this.binaryResolver = new YicesBinaryResolver(config);
        this.pool = pool;
        this.closed = false;

        // Resolve binary path once at construction
        Path binaryPath;
        try {
            // Resolution happens once; a later change to the binary's location is not picked up by
            // this instance.
            binaryPath = binaryResolver.resolve();
        } catch (SolverException e) {
            // Binary not available, but allow construction
            logger.debug("Yices binary not available at construction: {}", e.getMessage());
            // Construction still succeeds without a binary, and the fallback name is looked up on
            // PATH when the process starts; verify then fails at process start rather than here.
            binaryPath = config.binaryPath() != null
                    ? config.binaryPath()
                    : java.nio.file.Path.of("yices-smt2");
        }

        // Initialize process manager
        this.processManager = new YicesProcessManager(binaryPath);

        // Build solver info (detect version if binary available)
        this.solverInfo = buildSolverInfo(binaryPath);

        logger.debug("YicesSolverBackend created with timeout={}ms, binary={}, pool={}",
                config.timeoutMillis(), binaryPath, pool != null ? "enabled" : "disabled");
    }

    @Override
    public @NonNull SolverResult verify(@NonNull VerificationRequest request) {
        Objects.requireNonNull(request, "request must not be null");
        // verify on a closed backend throws, while isAvailable just returns false.
        ensureOpen();

        long startTime = System.currentTimeMillis();

        // Save original formula before transformation for result embedding
        String originalFormula = request.formula();

        try {
            // A request timeout of zero or less means use the configured default.
            long effectiveTimeout = request.timeoutMillis() > 0
                    ? request.timeoutMillis()
                    : config.timeoutMillis();

            // Try incremental solving if pool available
            YicesProcessManager.ProcessResult processResult = tryIncrementalSolve(originalFormula, effectiveTimeout);

            if (processResult == null) {
                // Spawn-per-query mode
                // Transform formula for the Yices CLI
                String transformedFormula = FormulaAdapter.transformForCli(originalFormula);

                // Execute Yices Pass 1 (normal check-sat)
                logger.debug("Verifying formula: originalSize={}, transformedSize={}, timeout={}ms",
                        originalFormula.length(), transformedFormula.length(), effectiveTimeout);
                processResult = processManager.execute(transformedFormula, effectiveTimeout);
            }

            // Parse Pass 1 output
            SolverResult solverResult = YicesOutputParser.parse(
                    processResult.stdout(),
                    processResult.stderr(),
                    processResult.exitCode(),
                    solverInfo,
                    startTime,
                    originalFormula
            );

            // Two-pass: unsat core extraction for PROVED results
            if (solverResult.status() == VerificationStatus.PROVED
                    && config.enableUnsatCores()
                    && pool != null) {
                return extractUnsatCoreForProvedResult(
                        solverResult, originalFormula, effectiveTimeout, startTime);
            }

            return solverResult;

        } catch (SolverException e) {
            // SolverException is rethrown untouched, so process start failures reach the caller;
            // every other exception becomes UNKNOWN with an error diagnostic.
            throw e;
        } catch (Exception e) {
            long durationMillis = System.currentTimeMillis() - startTime;
            logger.error("Yices verification failed unexpectedly", e);
            return SolverResult.builder()
                    .status(VerificationStatus.UNKNOWN)
                    .solverName(SOLVER_NAME)
                    .solverVersion(solverInfo.version())
                    .durationMillis(durationMillis)
                    .formula(originalFormula)
                    .diagnostic("error", e.getMessage())
                    .build();
        }
    }

    /**
     * Two-pass unsat core extraction for PROVED results.
     *
     * <p>Pass 2 transforms the formula for unsat core extraction and re-runs it
     * in spawn-per-query mode. Returns a new SolverResult with both PROVED status
     * and the unsat core.</p>
     *
     * <p>Degrades gracefully: if Pass 2 fails for any reason, returns Pass 1 result unchanged.</p>
     */
    private @NonNull SolverResult extractUnsatCoreForProvedResult(
            @NonNull SolverResult provedResult,
            @NonNull String originalFormula,
            long effectiveTimeout,
            long overallStartTime) {
        try {
            logger.debug("Extracting unsat core for PROVED result...");
            long pass2Start = System.currentTimeMillis();
            String unsatCoreFormula = FormulaAdapter.transformForCliWithUnsatCore(originalFormula);
            // Pass 2 has the full timeout again, so a PROVED result can take about twice the
            // effective timeout, plus a possible retry inside execute.
            YicesProcessManager.ProcessResult pass2Result = processManager.execute(unsatCoreFormula, effectiveTimeout);
            SolverResult unsatCoreResult = YicesOutputParser.parseWithUnsatCore(
                    pass2Result.stdout(), pass2Result.stderr(), pass2Result.exitCode(),
                    solverInfo, pass2Start, originalFormula);
            if (unsatCoreResult.unsatCore().isPresent()) {
                long totalDuration = System.currentTimeMillis() - overallStartTime;
                // The result is rebuilt field by field because it only gains the core; status,
                // formula, counterexamples and diagnostics are copied from Pass 1 and the duration
                // spans both passes.
                SolverResult.Builder builder = SolverResult.builder()
                        .status(provedResult.status())
                        .solverName(provedResult.solverName())
                        .solverVersion(provedResult.solverVersion())
                        .durationMillis(totalDuration)
                        .unsatCore(unsatCoreResult.unsatCore().get());
                provedResult.formula().ifPresent(builder::formula);
                provedResult.counterexample().ifPresent(builder::counterexample);
                provedResult.structuredCounterexample().ifPresent(builder::structuredCounterexample);
                for (Map.Entry<String, Object> entry : provedResult.diagnostics().entrySet()) {
                    builder.diagnostic(entry.getKey(), entry.getValue());
                }
                logger.debug("Unsat core extracted: {} assertions", unsatCoreResult.unsatCore().get().size());
                return builder.build();
            } else {
                logger.debug("Pass 2 completed but no unsat core found, returning Pass 1 result");
            }
        } catch (Exception e) {
            // Any Pass 2 failure is logged and swallowed, so a PROVED status is never lost over a
            // core extraction error.
            logger.warn("Unsat core extraction failed (Pass 2), returning PROVED without core: {}",
                    e.getMessage());
        }
        return provedResult;
    }

    @Override
    public @NonNull SolverInfo getInfo() {
        return solverInfo;
    }

    @Override
    public @NonNull SolverCapabilities getCapabilities() {
        return solverInfo.capabilities();
    }

    @Override
    public boolean isAvailable() {
        if (closed) {
            return false;
        }

        return checkYicesAvailable();
    }

    @Override
    public void close() {
        if (!closed) {
            logger.debug("Closing YicesSolverBackend");
            // Only a flag is set; no pool or process is closed here and the flag is not volatile,
            // so other threads may not see the change.
            closed = true;
        }
    }

    /**
     * Checks if Yices binary is available.
     *
     * @return true if Yices can be found
     */
    private boolean checkYicesAvailable() {
        // Double-checked locking on a volatile Boolean; null means not yet checked and the first
        // result, including false, is kept for the life of the instance.
        if (cachedAvailability != null) {
            return cachedAvailability;
        }

        synchronized (this) {
            if (cachedAvailability != null) {
                return cachedAvailability;
            }

            boolean available = binaryResolver.isAvailable();
            cachedAvailability = available;
            logger.debug("Yices availability check: {}", available ? "available" : "not available");
            return available;
        }
    }

    /**
     * Tries to solve using a pooled incremental solver process.
     *
     * @param formula the formula to solve
     * @param timeoutMillis timeout in milliseconds
     * @return ProcessResult if successful, null if incremental mode unavailable
     */
    private YicesProcessManager.@Nullable ProcessResult tryIncrementalSolve(
            @NonNull String formula,
            long timeoutMillis) {
        // The pool is keyed by the name "yices"; if no process is registered under it, the backend
        // always spawns a new process.
        if (pool == null || !pool.hasProcess("yices")) {
            return null;  // No pool, use spawn-per-query
        }

        try {
            PooledSolverProcess process = pool.getProcess("yices");
            if (!process.isAlive()) {
                logger.debug("Yices pooled process is dead, falling back to spawn-per-query");
                return null;
            }

            logger.debug("Using Yices incremental mode via pool");
            YicesProcessManager.ProcessResult result = processManager.solveIncremental(process, formula, timeoutMillis);

            // If incremental mode failed or produced no output (non-zero exit or empty stdout), fall back
            String stdout = result.stdout().strip();
            // Incremental results with a non-zero exit or blank output are discarded so that the
            // spawn path gets a chance to answer.
            if (result.exitCode() != 0 || stdout.isEmpty()) {
                logger.debug("Yices incremental solve produced no output, falling back to spawn-per-query");
                return null;
            }

            return result;
        } catch (SolverException e) {
            logger.debug("Yices incremental solve failed, falling back to spawn-per-query: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Ensures backend is not closed.
     *
     * @throws SolverException if closed
     */
    private void ensureOpen() {
        if (closed) {
            throw new SolverException("YicesSolverBackend has been closed");
        }
    }

    /**
     * Builds SolverInfo for Yices backend.
     *
     * @param binaryPath path to Yices binary
     * @return SolverInfo with capabilities and metadata
     */
    private @NonNull SolverInfo buildSolverInfo(@NonNull Path binaryPath) {
        // Version detection runs at construction even when resolution failed, using the fallback
        // path.
        String version = YicesBinaryResolver.detectVersion(binaryPath);

        SolverCapabilities capabilities = new SolverCapabilities(
                false,                  // supportsTypedCounterexamples
                false,                  // supportsUnsatCores (Pass 1; core comes from Pass 2 when PROVED)
                true,                   // supportsIncremental
                true,                   // supportsTimeouts
                SUPPORTED_LOGICS,
                PREFERRED_LOGICS
        );

        return new SolverInfo(
                SOLVER_NAME,
                version,
                capabilities,
                java.util.Map.of(
                        "binding", "cli-subprocess",
                        "interface", "CLI"
                )
        );
    }
}
