package io.github.cydebex.javafv.solver.pool;

import io.github.cydebex.javafv.solver.SolverException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages a pool of {@link PooledSolverProcess} instances, one per solver.
 *
 * <p>A daemon health checker runs every 30 seconds. Dead processes are lazily
 * restarted on the next {@link #getProcess(String)} call.</p>
 *
 * <p>{@link #getProcess(String)} and {@link #close()} are synchronized.</p>
 */
public final class SolverProcessPool implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(SolverProcessPool.class);

    private static final long HEALTH_CHECK_INTERVAL_SECONDS = 30;

    /**
     * Configuration for a single solver process in the pool.
     *
     * @param binaryPath the path to the solver binary
     * @param args       CLI arguments passed to the binary
     */
    public record SolverProcessConfig(
            @NonNull Path binaryPath,
            @NonNull List<String> args
    ) {
        /** Compact constructor — validates non-null fields and copies the argument list. */
        public SolverProcessConfig {
            Objects.requireNonNull(binaryPath, "binaryPath must not be null");
            Objects.requireNonNull(args, "args must not be null");
            // Copying makes the stored list unmodifiable and detached from the caller's list, so
            // later edits to the caller's list never change the command line of a restarted
            // process.
            args = List.copyOf(args);
        }

        /**
         * Creates a standard cvc5 config with incremental mode and model production.
         *
         * @param binaryPath path to the cvc5 binary
         * @return a cvc5 config
         */
        public static @NonNull SolverProcessConfig cvc5(@NonNull Path binaryPath) {
            return new SolverProcessConfig(binaryPath, List.of(
                    "--lang", "smt2",
                    "--incremental",
                    "--produce-models",
                    "--produce-unsat-cores",
                    "--no-interactive"
            ));
        }

        /**
         * Creates a standard Yices2 config with incremental mode.
         *
         * @param binaryPath path to the yices-smt2 binary
         * @return a Yices2 config
         */
        public static @NonNull SolverProcessConfig yices(@NonNull Path binaryPath) {
            return new SolverProcessConfig(binaryPath, List.of("--incremental"));
        }

        /**
         * Creates a standard Bitwuzla config.
         *
         * @param binaryPath path to the bitwuzla binary
         * @return a Bitwuzla config
         */
        public static @NonNull SolverProcessConfig bitwuzla(@NonNull Path binaryPath) {
            return new SolverProcessConfig(binaryPath, List.of("--lang", "smt2"));
        }
    }

    /**
     * Creates a pool by auto-discovering solver binaries from the environment.
     *
     * <p>Checks {@code JAVA_FV_CVC5_PATH}, {@code JAVA_FV_YICES_PATH}, {@code JAVA_FV_BITWUZLA_PATH}
     * environment variables first, then falls back to searching PATH via {@code which}.</p>
     *
     * @return a pool with discovered solvers; may be empty if no binaries found
     */
    public static @NonNull SolverProcessPool createFromEnvironment() {
        // Insertion order keeps the discovered solvers in cvc5, yices, bitwuzla order for the log
        // line; the constructor copies into Map.copyOf, which does not keep that order.
        var configs = new LinkedHashMap<String, SolverProcessConfig>();

        discoverBinary("cvc5", "JAVA_FV_CVC5_PATH", "cvc5")
                .ifPresent(p -> configs.put("cvc5", SolverProcessConfig.cvc5(p)));

        // The binary is searched as "yices-smt2" but stored under the key "yices", which is the
        // name callers pass to getProcess.
        discoverBinary("yices-smt2", "JAVA_FV_YICES_PATH", "yices-smt2")
                .ifPresent(p -> configs.put("yices", SolverProcessConfig.yices(p)));

        discoverBinary("bitwuzla", "JAVA_FV_BITWUZLA_PATH", "bitwuzla")
                .ifPresent(p -> configs.put("bitwuzla", SolverProcessConfig.bitwuzla(p)));

        logger.info("Auto-discovered {} CLI solver binaries for pooling: {}", configs.size(), configs.keySet());
        return new SolverProcessPool(configs);
    }

    private static Optional<Path> discoverBinary(String name, String envVar, String binaryName) {
        // Check environment variable first
        String envPath = System.getenv(envVar);
        // A blank variable counts as unset; a set but non-executable path falls through to the
        // PATH search instead of failing.
        if (envPath != null && !envPath.isBlank()) {
            Path path = Path.of(envPath.trim());
            if (Files.isExecutable(path)) {
                logger.debug("Found {} via {}: {}", name, envVar, path);
                return Optional.of(path);
            }
        }

        // Try system PATH
        try {
            ProcessBuilder pb = new ProcessBuilder("which", binaryName);
            // Merging stderr into stdout means an error message from which could end up in output;
            // the exit code check and the isExecutable check below keep such text from being
            // returned as a path.
            pb.redirectErrorStream(true);
            Process proc = pb.start();
            // The output is read to the end before waitFor so the child cannot block on a full
            // pipe while this thread waits for it to exit.
            String output = new String(proc.getInputStream().readAllBytes()).trim();
            int exitCode = proc.waitFor();
            if (exitCode == 0 && !output.isEmpty()) {
                Path path = Path.of(output);
                if (Files.isExecutable(path)) {
                    logger.debug("Found {} on PATH: {}", name, path);
                    return Optional.of(path);
                }
            }
        } catch (Exception e) {
            logger.debug("Failed to search PATH for {}: {}", name, e.getMessage());
        }

        return Optional.empty();
    }

    private final @NonNull Map<String, SolverProcessConfig> configs;
    private final @NonNull Map<String, PooledSolverProcess> processes;
    private final @NonNull ProcessHealthChecker healthChecker;
    private final @Nullable ScheduledExecutorService scheduler;
    private volatile boolean closed;

    /**
     * Constructs a pool with the given solver configurations.
     *
     * <p>Each configured solver is started immediately. A health check runs every
     * {@value HEALTH_CHECK_INTERVAL_SECONDS} seconds on a daemon thread.</p>
     *
     * @param configs solver name to config mapping; each solver is started immediately
     * @throws NullPointerException if {@code configs} is null
     */
    public SolverProcessPool(@NonNull Map<String, SolverProcessConfig> configs) {
        this(configs, true);
    }

    /**
     * Constructs a pool with the given configurations, with optional health checking.
     *
     * <p>Solvers that fail to start are logged and skipped.</p>
     *
     * @param configs          solver name to config mapping
     * @param enableHealthCheck whether to run background health checks
     * @throws NullPointerException if {@code configs} is null
     */
    public SolverProcessPool(
            @NonNull Map<String, SolverProcessConfig> configs,
            boolean enableHealthCheck) {
        Objects.requireNonNull(configs, "configs must not be null");
        // Names are fixed at construction: hasProcess and getSolverNames report configured solvers
        // even if their process failed to start.
        this.configs = Map.copyOf(configs);
        // Only touched inside the synchronized getProcess and close; the health checker also reads
        // it from its own thread without that lock.
        this.processes = new java.util.HashMap<>();
        this.closed = false;

        // Start all configured processes
        for (var entry : this.configs.entrySet()) {
            try {
                var process = createProcess(entry.getKey(), entry.getValue());
                processes.put(entry.getKey(), process);
            } catch (SolverException e) {
                logger.warn("Failed to start pooled {} process: {}", entry.getKey(), e.getMessage());
                // Continue with remaining solvers
            }
        }

        // The checker is given the live map, not a copy, so it sees processes replaced by
        // getProcess.
        this.healthChecker = new ProcessHealthChecker(processes);

        // Schedule periodic health checks on a daemon thread
        if (enableHealthCheck && !this.configs.isEmpty()) {
            var sched = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "solver-pool-health-checker");
                // A daemon thread does not keep the JVM alive when the pool is never closed.
                t.setDaemon(true);
                return t;
            });
            // The first check runs one interval after construction, then every 30 seconds.
            sched.scheduleAtFixedRate(
                    this::runHealthCheck,
                    HEALTH_CHECK_INTERVAL_SECONDS,
                    HEALTH_CHECK_INTERVAL_SECONDS,
                    TimeUnit.SECONDS
            );
            this.scheduler = sched;
        } else {
            this.scheduler = null;
        }

        logger.info("SolverProcessPool created with {} processes", processes.size());
    }

    /**
     * Returns the process for the given solver, restarting it if it is dead.
     *
     * @param solverName the solver name (e.g., {@code "cvc5"}, {@code "yices"}, {@code "bitwuzla"})
     * @return the alive {@link PooledSolverProcess}
     * @throws SolverException if the pool has been closed, if {@code solverName} was not in the
     *                         configs at construction, or if the solver cannot be (re)started
     */
    public synchronized @NonNull PooledSolverProcess getProcess(@NonNull String solverName) {
        Objects.requireNonNull(solverName, "solverName must not be null");
        ensureOpen();

        var process = processes.get(solverName);
        // A dead process is only replaced here, on request; the health checker only logs it.
        if (process != null && process.isAlive()) {
            return process;
        }

        // Lazy restart: only restart when a caller requests this solver
        var config = configs.get(solverName);
        if (config == null) {
            throw new SolverException("Solver '" + solverName + "' is not configured in the pool");
        }

        logger.info("Restarting pooled {} process", solverName);
        // A dead process is closed before replacement to release whatever it still holds; a
        // failure is only logged because a fresh process is started anyway.
        if (process != null) {
            try {
                process.close();
            } catch (Exception e) {
                logger.debug("Error closing dead {} process: {}", solverName, e.getMessage());
            }
        }

        // If starting fails, the exception propagates and the old dead entry stays in the map, so
        // the next call tries again.
        var newProcess = createProcess(solverName, config);
        processes.put(solverName, newProcess);
        return newProcess;
    }

    /**
     * Returns whether the pool has a configured solver with the given name.
     *
     * @param solverName the solver name to check
     * @return {@code true} if the solver was in the configs at construction time
     */
    public boolean hasProcess(@NonNull String solverName) {
        return configs.containsKey(solverName);
    }

    /**
     * Returns the set of all configured solver names.
     *
     * @return immutable set of solver names
     */
    public @NonNull Set<String> getSolverNames() {
        return configs.keySet();
    }

    /**
     * Closes all pooled processes and the health check scheduler.
     *
     * <p>Idempotent — calling close() multiple times has the same effect.</p>
     */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;

        logger.info("Closing SolverProcessPool");

        // Stop health check scheduler
        if (scheduler != null) {
            // shutdownNow interrupts a check that is running so it does not race with the
            // processes being closed below.
            scheduler.shutdownNow();
        }

        // Close all processes
        for (var entry : processes.entrySet()) {
            try {
                entry.getValue().close();
                logger.debug("Closed pooled {} process", entry.getKey());
            } catch (Exception e) {
                logger.warn("Error closing pooled {} process: {}", entry.getKey(), e.getMessage());
            }
        }
        // Cleared so a later getProcess, if the closed check were passed, would not hand out
        // closed processes.
        processes.clear();
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    private @NonNull PooledSolverProcess createProcess(
            @NonNull String solverName,
            @NonNull SolverProcessConfig config) {
        return new PooledSolverProcess(
                solverName,
                config.binaryPath().toString(),
                config.args()
        );
    }

    private void runHealthCheck() {
        // Any exception is caught because an exception escaping a scheduleAtFixedRate task cancels
        // all later runs.
        try {
            var health = healthChecker.checkAll();
            for (var entry : health.entrySet()) {
                if (!entry.getValue()) {
                    logger.info("Health check: {} is dead, will be restarted on next use", entry.getKey());
                }
            }
        } catch (Exception e) {
            logger.warn("Health check failed: {}", e.getMessage());
        }
    }

    private void ensureOpen() {
        if (closed) {
            throw new SolverException("SolverProcessPool has been closed");
        }
    }
}
