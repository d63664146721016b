package io.github.cydebex.javafv.solver.bitwuzla;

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
 * Bitwuzla bit-vector solver backend using CLI subprocess.
 *
 * <p>This backend interfaces with the Bitwuzla SMT solver via CLI subprocess,
 * specializing in bit-vector and floating-point theories.
 *
 * @see SolverBackend
 */
public final class BitwuzlaSolverBackend implements SolverBackend {

    private static final Logger logger =
        LoggerFactory.getLogger(BitwuzlaSolverBackend.class);

    private static final String SOLVER_NAME = "Bitwuzla";

    /** Bitwuzla supported SMT-LIB logics. */
    private static final Set<String> SUPPORTED_LOGICS = Set.of(
        "QF_BV", "QF_ABV", "QF_AUFBV", "QF_UFBV",
        "QF_FP", "QF_BVFP", "QF_ABVFP", "QF_UFFP",
        "QF_FPLRA", "QF_BVFPLRA", "QF_ABVFPLRA", "QF_AUFBVFP", "BV"
    );

    /** Bitwuzla preferred logics for optimal performance. */
    private static final Set<String> PREFERRED_LOGICS = SUPPORTED_LOGICS;

    private final BitwuzlaConfig config;
    private final BitwuzlaBinaryResolver binaryResolver;
    private final BitwuzlaProcessManager processManager;
    private final SolverInfo solverInfo;

    /** Optional process pool for incremental mode. Null if pooling not requested. */
    private final @Nullable SolverProcessPool pool;

    /**
     * Set by close() and read by verify() and isAvailable(); once true it is never reset, so a
     * closed backend stays closed.
     */
    private boolean closed;

    /**
     * Fallback flag. When set to true, all incremental mode attempts
     * are skipped and the backend uses spawn-per-query exclusively.
     */
    private volatile boolean incrementalFailed;

    /**
     * Cached result of availability check.
     * Lazy-initialized on first call to isAvailable().
     */
    private volatile Boolean cachedAvailability;

    /**
     * Construct a new Bitwuzla solver backend with default configuration.
     *
     * <p>Configuration is read from environment variables via
     * {@link BitwuzlaConfig#fromEnvironment()}.
     */
    public BitwuzlaSolverBackend() {
        // Delegates so that every construction path runs the same validation and binary resolution
        // in the three-argument constructor.
        this(BitwuzlaConfig.fromEnvironment());
    }

    /**
     * Construct a new Bitwuzla solver backend with custom configuration.
     *
     * @param config the solver configuration to use (must not be null)
     * @throws NullPointerException if config is null
     */
    public BitwuzlaSolverBackend(final @NonNull BitwuzlaConfig config) {
        this(config, null);
    }

    /**
     * Construct a new Bitwuzla solver backend with configuration and optional process pool.
     *
     * <p>When a pool is provided, verify() calls try to reuse a pooled process
     * in incremental mode. If pooled execution fails, the backend falls back to
     * spawn-per-query mode for all subsequent calls.
     *
     * @param config the solver configuration to use (must not be null)
     * @param pool optional process pool for incremental mode (null for spawn-per-query only)
     * @throws NullPointerException if config is null
     */
    public BitwuzlaSolverBackend(
        final @NonNull BitwuzlaConfig config,
        final @Nullable SolverProcessPool pool
    ) {
        // Checked before anything else uses config, so a null fails here with a clear message
        // instead of inside the resolver.
        this.config = Objects.requireNonNull(config, "config must not be null");
        this.binaryResolver = new BitwuzlaBinaryResolver(config);
        this.pool = pool;
        this.closed = false;
        this.incrementalFailed = false;

        // Attempt to resolve binary path; use fallback if not available
        Path binaryPath;
        // A missing binary must not make construction fail, so the resolver's exception is caught
        // and a path is still chosen.
        try {
            binaryPath = binaryResolver.resolve();
        } catch (final SolverException e) {
            // Binary not available - use configured path or default fallback
            // isAvailable() will handle the actual availability check
            logger.debug("Bitwuzla binary not available at construction: {}", e.getMessage());
            // Prefers the configured path; otherwise uses the bare name "bitwuzla", which the
            // operating system resolves when the process starts.
            binaryPath = config.binaryPath() != null
                ? config.binaryPath()
                : java.nio.file.Path.of("bitwuzla");
        }

        // The process manager is bound to this path for the backend's lifetime, so a binary that
        // appears later at another location is not picked up.
        this.processManager = new BitwuzlaProcessManager(binaryPath);
        // Version detection runs the binary once here, so the version is fixed at construction
        // even if the binary changes afterwards.
        this.solverInfo = buildSolverInfo(binaryPath);

        logger.debug("BitwuzlaSolverBackend created with timeout={}ms, binary={}, pool={}",
            config.timeoutMillis(), binaryPath, pool != null ? "enabled" : "disabled");
    }

    @Override
    public @NonNull SolverResult verify(final @NonNull VerificationRequest request) {
        Objects.requireNonNull(request, "request must not be null");

        ensureOpen();

        // Taken before the incremental attempt so that the reported duration also covers a failed
        // pooled try and the spawn fallback.
        final long startTime = System.currentTimeMillis();
        final String originalFormula = request.formula();

        // A request timeout of 0 or less means "not set". Example: request 0 and config 5000 gives
        // 5000 ms; request 2000 gives 2000 ms.
        try {
            // Timeout: request takes precedence over config
            final long effectiveTimeout = request.timeoutMillis() > 0
                ? request.timeoutMillis()
                : config.timeoutMillis();

            final BitwuzlaProcessManager.ProcessResult processResult;

            // Try incremental execution if pool is available and incremental mode hasn't failed
            final BitwuzlaProcessManager.ProcessResult incrementalResult =
                tryIncrementalSolve(originalFormula, effectiveTimeout);

            // Null means either that incremental mode was not used or that it just failed; in both
            // cases this query falls through to a fresh process.
            if (incrementalResult != null) {
                processResult = incrementalResult;
            } else {
                // Fallback to spawn-per-query mode
                // Transform the formula for CLI mode
                final String transformedFormula =
                    FormulaAdapter.transformForCli(originalFormula);

                logger.debug("Verifying formula: originalSize={}, transformedSize={}, timeout={}ms",
                    originalFormula.length(), transformedFormula.length(), effectiveTimeout);

                processResult =
                    processManager.execute(transformedFormula, effectiveTimeout);
            }

            // Parsing receives the untransformed formula so the result refers to what the caller
            // submitted, not the CLI-adapted text.
            return BitwuzlaOutputParser.parse(
                processResult.stdout(),
                processResult.stderr(),
                processResult.exitCode(),
                solverInfo,
                startTime,
                originalFormula
            );

        } catch (final SolverException e) {
            // Solver errors propagate to the caller unchanged
            throw e;

        } catch (final Exception e) {
            // Any other exception becomes an UNKNOWN result with the message as an "error"
            // diagnostic, so the caller gets a result instead of a crash.
            final long durationMillis = System.currentTimeMillis() - startTime;

            logger.error("Bitwuzla verification failed unexpectedly", e);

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
        // Returns false after close() without probing the binary, even when an earlier probe
        // succeeded.
        if (closed) {
            return false;
        }
        return checkBitwuzlaAvailable();
    }

    @Override
    public void close() {
        // Idempotent: repeated calls log only once. The pool is not closed here.
        if (!closed) {
            logger.debug("Closing BitwuzlaSolverBackend");
            closed = true;
        }
    }

    /**
     * Check if Bitwuzla binary is available. Uses cached result after first check.
     *
     * @return true if Bitwuzla is available
     */
    private boolean checkBitwuzlaAvailable() {
        // Double-checked lazy init. The volatile field makes the unlocked read see a fully
        // published value, and the lock ensures the probe runs at most once.
        if (cachedAvailability != null) {
            return cachedAvailability;
        }
        synchronized (this) {
            if (cachedAvailability != null) {
                return cachedAvailability;
            }
            // The result is cached permanently, including false, so a binary installed after the
            // first check is not seen by this instance.
            final boolean available = binaryResolver.isAvailable();
            cachedAvailability = available;
            logger.debug("Bitwuzla availability check: {}", available ? "available" : "not available");
            return available;
        }
    }

    /**
     * Try to solve using incremental mode via the process pool.
     *
     * <p>If incremental mode is disabled or has failed, returns null.
     * On any error, sets {@link #incrementalFailed} to true permanently.
     *
     * @param formula the SMT-LIB2 formula to solve
     * @param timeoutMillis timeout in milliseconds
     * @return the process result, or null if incremental mode should not be used
     */
    private BitwuzlaProcessManager.@Nullable ProcessResult tryIncrementalSolve(
        final @NonNull String formula,
        final long timeoutMillis
    ) {
        // Fail fast: if incremental failed before, don't even try
        if (incrementalFailed || pool == null || !pool.hasProcess("bitwuzla")) {
            // The pool is only asked for a process after hasProcess confirms it has one registered
            // under "bitwuzla".
            return null;
        }

        try {
            final PooledSolverProcess process = pool.getProcess("bitwuzla");

            // A dead pooled process sends this query to spawn mode but does not set
            // incrementalFailed, so the next call tries the pool again.
            if (!process.isAlive()) {
                logger.debug("Bitwuzla pooled process is dead, falling back to spawn-per-query");
                return null;
            }

            logger.debug("Using Bitwuzla incremental mode via pool");

            final BitwuzlaProcessManager.ProcessResult result =
                processManager.solveIncremental(process, formula, timeoutMillis);

            // Validate result - reject a non-zero exit code or empty output
            final String stdout = result.stdout().strip();
            // A non-zero exit code or output that is only whitespace counts as failure. This
            // disables incremental mode for the rest of this backend's life.
            if (result.exitCode() != 0 || stdout.isEmpty()) {
                // Incremental mode failed - fall back permanently
                incrementalFailed = true;
                logger.warn("Bitwuzla incremental mode failed, permanently falling back to spawn-per-query");
                return null;
            }

            return result;

        } catch (final SolverException e) {
            // Any error during incremental mode → permanent fallback
            incrementalFailed = true;
            logger.warn("Bitwuzla incremental mode failed ({}), permanently falling back to spawn-per-query",
                e.getMessage());
            return null;
        }
    }

    /**
     * Ensure this solver is open.
     *
     * @throws SolverException if the solver is closed
     */
    private void ensureOpen() {
        // Throws SolverException rather than IllegalStateException, so callers handle "closed" the
        // same way as other solver errors.
        if (closed) {
            throw new SolverException("BitwuzlaSolverBackend has been closed");
        }
    }

    /**
     * Build solver information.
     *
     * @param binaryPath the resolved Bitwuzla binary path
     * @return solver info
     */
    private @NonNull SolverInfo buildSolverInfo(final @NonNull Path binaryPath) {
        // Runs the binary; a path that cannot be executed still yields a SolverInfo carrying
        // whatever version string detectVersion returns.
        final String version = BitwuzlaBinaryResolver.detectVersion(binaryPath);

        final SolverCapabilities capabilities = new SolverCapabilities(
            false, // No quantifier elimination
            false, // No interpolation
            true,  // Can produce models
            true,  // Can produce unsat cores
            SUPPORTED_LOGICS,
            PREFERRED_LOGICS
        );

        // The metadata map is immutable and identical for every instance.
        return new SolverInfo(
            SOLVER_NAME,
            version,
            capabilities,
            Map.of("binding", "cli-subprocess", "interface", "CLI")
        );
    }
}
