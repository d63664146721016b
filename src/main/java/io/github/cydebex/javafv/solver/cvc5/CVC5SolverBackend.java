/*
 * Runs verification requests against the CVC5 solver and turns its output into a SolverResult. A
 * first pass tries a pooled long-running process when one is usable, and otherwise runs a
 * CLI-transformed formula through the process manager. Only a PROVED first result triggers a
 * second run with unsat-core extraction, whose core is merged into the first result. The
 * constructor resolves the binary path once and shares it with the process manager and the version
 * probe. Availability is checked lazily and cached, and close only sets a flag, after which verify
 * throws.
 */
package io.github.cydebex.javafv.solver.cvc5;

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
 * The pool is optional; without it, every query goes through the process manager's spawn path.
 */
public final class CVC5SolverBackend implements SolverBackend {

    private static final Logger logger = LoggerFactory.getLogger(CVC5SolverBackend.class);

    private static final String SOLVER_NAME = "CVC5";

    /**
     * Only passed into SolverCapabilities; every preferred logic below is also in this supported
     * set.
     */
    private static final Set<String> SUPPORTED_LOGICS = Set.of(
        "QF_LIA",
        "QF_NIA",
        "QF_BV",
        "QF_AUFLIA",
        "QF_LRA",
        "QF_NRA",
        "QF_UFLIA",
        "QF_UFLRA",
        "LIA",
        "NIA",
        "ALL"
    );

    private static final Set<String> PREFERRED_LOGICS = Set.of(
        "QF_LIA",
        "QF_AUFLIA",
        "LIA",
        "NIA",
        "ALL"
    );

    private final @NonNull CVC5Config config;
    private final @NonNull CVC5BinaryResolver binaryResolver;
    private final @NonNull CVC5ProcessManager processManager;
    private final @NonNull SolverInfo solverInfo;
    /**
     * Null turns off the incremental path in tryIncrementalSolve.
     */
    private final @Nullable SolverProcessPool pool;

    /**
     * Set once by close and never reset; both verify (through ensureOpen) and isAvailable consult
     * it.
     */
    private boolean closed;
    /**
     * Null until the first availability probe; volatile so the unlocked first read in
     * checkCvc5Available sees a value written under the lock.
     */
    private volatile Boolean cachedAvailability;

    public CVC5SolverBackend() {
        this(CVC5Config.fromEnvironment());
    }

    public CVC5SolverBackend(@NonNull final CVC5Config config) {
        this(config, null);
    }

    public CVC5SolverBackend(
            @NonNull final CVC5Config config,
            @Nullable final SolverProcessPool pool) {
        this.config = Objects.requireNonNull(config, "config must not be null");
        this.binaryResolver = new CVC5BinaryResolver(config);
        this.pool = pool;
        this.closed = false;

        // A failed resolution does not fail construction: the backend falls back to the configured
        // path, or to the bare name "cvc5", and isAvailable reports availability separately.
        Path binaryPath;
        try {
            binaryPath = binaryResolver.resolve();
        } catch (final SolverException e) {
            logger.debug("CVC5 binary not available at construction: {}", e.getMessage());
            binaryPath = config.binaryPath() != null ? config.binaryPath() : Path.of("cvc5");
        }

        this.processManager = new CVC5ProcessManager(binaryPath);

        // The version is detected once, here, from the same path the process manager uses.
        this.solverInfo = buildSolverInfo(binaryPath);

        logger.debug("CVC5SolverBackend created with timeout={}ms, binary={}, pool={}",
            config.timeoutMillis(), binaryPath, pool != null ? "enabled" : "disabled");
    }

    @Override
    public @NonNull SolverResult verify(@NonNull final VerificationRequest request) {
        Objects.requireNonNull(request, "request must not be null");
        ensureOpen();

        // Taken before the pool attempt so the reported duration covers every step, including a
        // fallback spawn.
        final long startTime = System.currentTimeMillis();
        final String originalFormula = request.formula();

        try {
            // A positive request timeout wins; zero or negative uses the configured one, e.g.
            // request 0 with config 5000 gives 5000.
            final long effectiveTimeout = request.timeoutMillis() > 0
                ? request.timeoutMillis()
                : config.timeoutMillis();

            // Null means no pool, no live "cvc5" process, a SolverException, or empty output, and
            // in every case the spawn path runs instead.
            CVC5ProcessManager.ProcessResult pass1Result = tryIncrementalSolve(originalFormula, effectiveTimeout);

            if (pass1Result == null) {
                // Only the spawned run gets the CLI transformation; the pooled path is handed the
                // original formula.
                final String transformedFormula = FormulaAdapter.transformForCli(originalFormula);

                logger.debug("Pass 1 (counterexample): originalSize={}, transformedSize={}, timeout={}ms",
                    originalFormula.length(), transformedFormula.length(), effectiveTimeout);

                pass1Result = processManager.execute(transformedFormula, effectiveTimeout);
            }

            // The original formula, not the transformed text, is recorded in the result.
            final SolverResult counterexampleResult = CVC5OutputParser.parse(
                pass1Result.stdout(),
                pass1Result.stderr(),
                pass1Result.exitCode(),
                solverInfo,
                startTime,
                originalFormula
            );

            // SAT, UNKNOWN and other non-proved statuses return straight away; only PROVED pays
            // for the second run.
            if (counterexampleResult.status() != VerificationStatus.PROVED) {
                return counterexampleResult;
            }

            return extractUnsatCoreForProvedResult(
                counterexampleResult,
                originalFormula,
                effectiveTimeout,
                startTime
            );

        } catch (final SolverException e) {
            // Solver errors reach the caller unchanged, while any other exception becomes an
            // UNKNOWN result below.
            throw e;
        } catch (final Exception e) {
            // The exception message is kept as the "error" diagnostic, so callers see a result
            // rather than a crash.
            final long durationMillis = System.currentTimeMillis() - startTime;
            logger.error("CVC5 verification failed unexpectedly", e);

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
     * Best effort: reruns the formula with an unsat-core transformation at the full effective
     * timeout again, so a proof can take up to twice that long, e.g. 2 × 5000 ms. A missing core
     * or any exception returns the first result unchanged.
     */
    private @NonNull SolverResult extractUnsatCoreForProvedResult(
            @NonNull final SolverResult counterexampleResult,
            @NonNull final String originalFormula,
            final long effectiveTimeout,
            final long overallStartTime) {

        try {
            logger.debug("Extracting unsat core for PROVED result...");

            // The pass-2 parse is timed from here, but the merged result recomputes its duration
            // from the overall start.
            final long pass2Start = System.currentTimeMillis();

            final String unsatCoreFormula = FormulaAdapter.transformForCliWithUnsatCore(originalFormula);

            final CVC5ProcessManager.ProcessResult pass2Result = processManager.execute(
                unsatCoreFormula,
                effectiveTimeout
            );

            final SolverResult unsatCoreResult = CVC5OutputParser.parseWithUnsatCore(
                pass2Result.stdout(),
                pass2Result.stderr(),
                pass2Result.exitCode(),
                solverInfo,
                pass2Start,
                originalFormula
            );

            if (unsatCoreResult.unsatCore().isPresent()) {
                final long totalDuration = System.currentTimeMillis() - overallStartTime;

                // Status, solver name and version come from pass 1, the duration spans both
                // passes, and the core comes from pass 2. The optional fields and diagnostics are
                // copied from pass 1, while pass-2 diagnostics are dropped.
                final SolverResult.Builder builder = SolverResult.builder()
                    .status(counterexampleResult.status())
                    .solverName(counterexampleResult.solverName())
                    .solverVersion(counterexampleResult.solverVersion())
                    .durationMillis(totalDuration)
                    .unsatCore(unsatCoreResult.unsatCore().get());

                counterexampleResult.formula().ifPresent(builder::formula);
                counterexampleResult.counterexample().ifPresent(builder::counterexample);
                counterexampleResult.structuredCounterexample().ifPresent(builder::structuredCounterexample);

                for (final var entry : counterexampleResult.diagnostics().entrySet()) {
                    builder.diagnostic(entry.getKey(), entry.getValue());
                }

                logger.debug("Unsat core extracted: {} assertions", unsatCoreResult.unsatCore().get().size());
                return builder.build();
            }

            // Falls through to the final return of the first-pass result.
            logger.debug("Pass 2 completed but no unsat core found, returning Pass 1 result");

        } catch (final Exception e) {
            logger.warn("Unsat core extraction failed (Pass 2), returning PROVED without core: {}", e.getMessage());
        }

        return counterexampleResult;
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
        // A closed backend reports unavailable without touching the cache.
        if (closed) {
            return false;
        }
        return checkCvc5Available();
    }

    @Override
    public void close() {
        if (!closed) {
            logger.debug("Closing CVC5SolverBackend");
            closed = true;
        }
    }

    /**
     * Double-checked locking means concurrent first callers probe the resolver only once. The
     * cached answer is never refreshed, so a later install or removal of CVC5 goes unseen by this
     * instance.
     */
    private boolean checkCvc5Available() {
        if (cachedAvailability != null) {
            return cachedAvailability;
        }

        synchronized (this) {
            if (cachedAvailability != null) {
                return cachedAvailability;
            }

            final boolean available = binaryResolver.isAvailable();
            cachedAvailability = available;

            logger.debug("CVC5 availability check: {}", available ? "available" : "not available");
            return available;
        }
    }

    /**
     * Returns the pooled result only when the exit code is 0 and stdout is not blank; every other
     * outcome returns null so verify spawns a process instead.
     */
    private CVC5ProcessManager.@Nullable ProcessResult tryIncrementalSolve(
            @NonNull final String formula,
            final long effectiveTimeout) {
        // The pool is looked up under the key "cvc5".
        if (pool == null || !pool.hasProcess("cvc5")) {
            return null;
        }

        try {
            final PooledSolverProcess cvc5Proc = pool.getProcess("cvc5");
            if (!cvc5Proc.isAlive()) {
                logger.debug("CVC5 pooled process is dead, falling back to spawn-per-query");
                return null;
            }

            logger.debug("Using CVC5 incremental mode via pool");
            final CVC5ProcessManager.ProcessResult incResult = processManager.solveIncremental(
                cvc5Proc, formula, effectiveTimeout);

            final String stdout = incResult.stdout().strip();
            // Whitespace-only output counts as failure: "  \n" strips to empty and triggers the
            // fallback.
            if (incResult.exitCode() == 0 && !stdout.isEmpty()) {
                return incResult;
            }

            logger.debug("CVC5 incremental solve produced no output, falling back to spawn-per-query");
        } catch (final SolverException e) {
            logger.debug("CVC5 incremental solve failed, falling back to spawn-per-query: {}",
                e.getMessage());
        }

        return null;
    }

    private void ensureOpen() {
        if (closed) {
            throw new SolverException("CVC5SolverBackend has been closed");
        }
    }

    /**
     * All four capability flags are true, and the metadata names the CLI-subprocess binding even
     * when the pool handles the query.
     */
    private @NonNull SolverInfo buildSolverInfo(@NonNull final Path binaryPath) {
        final String version = CVC5BinaryResolver.detectVersion(binaryPath);

        final SolverCapabilities capabilities = new SolverCapabilities(
            true,
            true,
            true,
            true,
            SUPPORTED_LOGICS,
            PREFERRED_LOGICS
        );

        final Map<String, Object> metadata = Map.of(
            "binding", "cli-subprocess",
            "interface", "CLI"
        );

        return new SolverInfo(SOLVER_NAME, version, capabilities, metadata);
    }
}
