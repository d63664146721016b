package io.github.cydebex.javafv.solver;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrates parallel execution of multiple SMT solvers with timeout and majority voting.
 *
 * <p>Dispatches verification requests to all eligible solvers in parallel
 * using {@link CompletableFuture}. Each solver runs with its own timeout, and the
 * orchestrator collects all results, applies majority voting, and returns the consensus.</p>
 *
 * <h2>Timeout Handling</h2>
 * <ul>
 *   <li>Per-solver timeout: Individual solver time limit (default: 60 seconds)</li>
 *   <li>Overall timeout: Total execution time limit (default: 180 seconds)</li>
 *   <li>Timed-out solvers contribute TIMEOUT status to voting</li>
 * </ul>
 *
 * <h2>Graceful Degradation</h2>
 * <ul>
 *   <li>Works with any non-empty solver set</li>
 *   <li>Expects 4 solvers (Z3, CVC5, Yices, Bitwuzla) in full mode</li>
 *   <li>Reports degradation if fewer than 4 solvers available</li>
 *   <li>Continues with available solvers if some fail</li>
 * </ul>
 *
 * <h2>Thread Safety</h2>
 * <p>Instances are thread-safe for concurrent verification requests.
 * The orchestrator manages its own thread pool. Each verification run is independent.</p>
 *
 * <h2>Usage Pattern</h2>
 * <pre>{@code
 * try (SolverRegistry registry = SolverRegistry.create();
 *      ParallelSolverOrchestrator orchestrator =
 *          new ParallelSolverOrchestrator(registry, OrchestratorConfig.defaults())) {
 *
 *     MultiSolverResult result = orchestrator.verify(request);
 *
 *     if (result.isVerified()) {
 *         // Success with consensus
 *     } else {
 *         // Check confidence and individual results
 *         ConfidenceLevel confidence = result.confidence();
 *         List<SolverResult> details = result.individualResults();
 *     }
 * }
 * }</pre>
 *
 * <h2>Lifecycle</h2>
 * <ul>
 *   <li>Create orchestrator with registry and config</li>
 *   <li>Call {@link #verify(VerificationRequest)} for verification tasks</li>
 *   <li>Call {@link #close()} to release resources</li>
 * </ul>
 *
 * @see MultiSolverResult
 * @see MajorityVoter
 * @see ConfidenceLevel
 */
public final class ParallelSolverOrchestrator implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(ParallelSolverOrchestrator.class);

    /**
     * Expected number of solvers in full mode (Z3, CVC5, Yices, Bitwuzla).
     */
    private static final int EXPECTED_SOLVER_COUNT = 4;

    /**
     * Maximum concurrent threads for parallel solver execution.
     */
    private static final int MAX_THREAD_POOL_SIZE = 5;

    /**
     * Not owned: close() shuts down only the executor and never the registry's backends.
     */
    private final @NonNull SolverRegistry registry;
    private final @NonNull OrchestratorConfig config;
    private final @NonNull ExecutorService solverExecutor;
    private final @NonNull Optional<DegradationNotice> degradationNotice;
    /**
     * volatile makes a close() on one thread visible to verify() on others. The check-then-act in
     * close() is not atomic.
     */
    private volatile boolean closed;

    /**
     * Creates a new orchestrator with the given registry and configuration.
     *
     * <p>Detects solver degradation if fewer than 4 solvers are available.
     * Creates a fixed thread pool with one thread per registered solver,
     * capped at {@link #MAX_THREAD_POOL_SIZE} threads.</p>
     *
     * @param registry registry of solver backends to use
     * @param config orchestrator timeout configuration
     * @throws NullPointerException if registry or config is null
     */
    public ParallelSolverOrchestrator(@NonNull SolverRegistry registry, @NonNull OrchestratorConfig config) {
        this.registry = Objects.requireNonNull(registry, "registry must not be null");
        this.config = Objects.requireNonNull(config, "config must not be null");

        // The solver count is read once. The pool size and degradation notice are fixed for the
        // orchestrator's lifetime even if routing later picks fewer solvers.
        int solverCount = registry.solverCount();

        // Create thread pool for parallel solver execution (max 5 threads)
        int poolSize = Math.min(solverCount, MAX_THREAD_POOL_SIZE);
        // Pool size is min(solverCount, 5). With 4 solvers all four can run at once, and a sixth
        // solver would queue behind the others.
        this.solverExecutor = Executors.newFixedThreadPool(poolSize, runnable -> {
            var thread = new Thread(runnable);
            thread.setName("solver-orchestrator-" + thread.threadId());
            // Daemon threads keep a stuck native solver call from blocking JVM exit if close() is
            // never called.
            thread.setDaemon(true);
            return thread;
        });
        this.closed = false;

        // Check for degradation
        if (solverCount < EXPECTED_SOLVER_COUNT) {
            List<String> available = registry.getAvailableSolverNames();
            // Missing names are judged against this fixed list. A registered solver with any other
            // name counts toward solverCount but never appears here.
            List<String> allKnown = List.of("z3", "cvc5", "yices", "bitwuzla");
            List<String> missing = allKnown.stream()
                .filter(name -> !available.contains(name))
                .toList();

            String message = String.format(
                "Degraded mode: %d of %d solvers available. Missing: %s. Results may have lower confidence.",
                solverCount, EXPECTED_SOLVER_COUNT, missing);

            // The notice is computed once here and attached to every later result.
            this.degradationNotice = Optional.of(new DegradationNotice(
                solverCount, EXPECTED_SOLVER_COUNT, missing, message));
            logger.warn("ParallelSolverOrchestrator: {}", message);
        } else {
            this.degradationNotice = Optional.empty();
            logger.info("ParallelSolverOrchestrator: {} solvers available, full mode", solverCount);
        }
    }

    /**
     * Verifies a VerificationRequest using smart routing across all available solvers.
     *
     * <p>Flow:</p>
     * <ol>
     *   <li>Analyze formula characteristics using {@link FormulaAnalyzer}</li>
     *   <li>Route to optimal subset using {@link FormulaRouter}</li>
     *   <li>Dispatch verification to eligible solvers in parallel</li>
     *   <li>Collect results within overall timeout</li>
     *   <li>Convert exceptions to UNKNOWN results</li>
     *   <li>Apply majority voting via {@link MajorityVoter}</li>
     *   <li>Return MultiSolverResult with confidence level and degradation notice</li>
     * </ol>
     *
     * <h3>Solver Failure Handling</h3>
     * <p>Solver exceptions and failures are caught and converted to UNKNOWN results.
     * Individual solver timeouts result in TIMEOUT results. All results take part
     * in the voting.</p>
     *
     * @param request verification request to process
     * @return multi-solver result with voted status and metadata; never null
     * @throws IllegalStateException if the orchestrator has been closed
     */
    public @NonNull MultiSolverResult verify(@NonNull VerificationRequest request) {
        Objects.requireNonNull(request, "request must not be null");

        // A request can still pass this check while close() runs concurrently. The executor would
        // then reject the task in supplyAsync.
        if (closed) {
            throw new IllegalStateException("ParallelSolverOrchestrator has been closed");
        }

        // Get all available solvers
        List<SolverBackend> allSolvers = registry.getAvailableSolvers();

        // Analyze formula and route to optimal subset
        FormulaCharacteristics characteristics = FormulaAnalyzer.analyze(request.formula());
        // Routing may pick fewer solvers than are registered. If it returns none, the vote runs on
        // an empty result list.
        FormulaRouter.RoutingDecision routing = FormulaRouter.route(characteristics, allSolvers);
        List<SolverBackend> eligibleSolvers = routing.orderedSolvers();

        logger.debug("Verifying with {} eligible solvers ({} preferred, {} supported) of {} available",
            routing.orderedSolvers().size(),
            routing.preferredSolvers().size(),
            routing.supportedSolvers().size(),
            allSolvers.size());

        // Create per-solver CompletableFutures (indexed to match routing.orderedSolvers())
        List<CompletableFuture<SolverResult>> futures = new ArrayList<>();

        for (SolverBackend solver : eligibleSolvers) {
            // Name and version are captured before dispatch so the timeout and failure handlers
            // can label a result without calling into the solver again.
            String solverName = solver.getInfo().name();
            String solverVersion = solver.getInfo().version();

            CompletableFuture<SolverResult> future = CompletableFuture
                .supplyAsync(() -> {
                    // The clock starts when a pool thread picks up the task, so time spent queued
                    // for a thread is not included.
                    long startNanos = System.nanoTime();
                    try {
                        SolverResult result = solver.verify(request);
                        long durationMs = java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(
                            System.nanoTime() - startNanos);

                        // Rebuild the result with the measured wall-clock duration
                        SolverResult.Builder builder = SolverResult.builder()
                            .status(result.status())
                            .solverName(result.solverName())
                            .solverVersion(result.solverVersion())
                            .durationMillis(durationMs);
                        result.counterexample().ifPresent(builder::counterexample);
                        result.structuredCounterexample().ifPresent(builder::structuredCounterexample);
                        result.unsatCore().ifPresent(builder::unsatCore);
                        result.formula().ifPresent(builder::formula);
                        result.diagnostics().forEach(builder::diagnostic);
                        return builder.build();
                    } catch (Exception e) {
                        // Solver crash or exception - return UNKNOWN
                        long durationMs = java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(
                            System.nanoTime() - startNanos);
                        logger.warn("Solver {} crashed: {}", solverName, e.getMessage());
                        // A thrown exception becomes UNKNOWN instead of failing the future, so one
                        // crashing solver cannot fail the whole run.
                        return SolverResult.unknown(solverName, solverVersion, durationMs);
                    }
                }, solverExecutor)
                .orTimeout(config.perSolverTimeoutMillis(), TimeUnit.MILLISECONDS)
                .exceptionally(ex -> {
                    // Handle timeout or other exceptions
                    if (ex instanceof TimeoutException || ex.getCause() instanceof TimeoutException) {
                        // orTimeout completes the future exceptionally but does not interrupt the
                        // solver, so the thread stays busy until the backend returns.
                        logger.warn("Solver {} timed out after {}ms", solverName, config.perSolverTimeoutMillis());
                        // A timed-out result reports the configured limit as its duration, not the
                        // time actually elapsed.
                        return SolverResult.timeout(solverName, solverVersion, config.perSolverTimeoutMillis());
                    } else {
                        logger.warn("Solver {} failed: {}", solverName, ex.getMessage());
                        // Non-timeout failures that escape the supplier are reported with 0 ms
                        // duration.
                        return SolverResult.unknown(solverName, solverVersion, 0L);
                    }
                });

            // futures keeps the same order as eligibleSolvers. collectResults relies on index i of
            // both referring to the same solver.
            futures.add(future);
        }

        // Collect results with overall timeout, matching each result to its eligible solver
        List<SolverResult> results = collectResults(futures, eligibleSolvers);

        // Apply majority voting
        MultiSolverResult votedResult = MajorityVoter.vote(results);

        // Enrich with degradation notice if present
        if (degradationNotice.isPresent()) {
            // Rebuilt only to attach the notice. The voter's own degradationNotice is replaced,
            // not merged.
            return MultiSolverResult.builder()
                .votedStatus(votedResult.votedStatus())
                .confidence(votedResult.confidence())
                .fraction(votedResult.fraction())
                .hasDisagreement(votedResult.hasDisagreement())
                .individualResults(votedResult.individualResults())
                .degradationNotice(degradationNotice.get())
                .build();
        }

        return votedResult;
    }

    /**
     * Verifies multiple VerificationRequests.
     *
     * <p>Requests are processed sequentially (one at a time)
     * but each request's solver execution is parallel.</p>
     *
     * <h3>Timeout Behavior</h3>
     * <p>Each request respects the configured per-solver and overall timeouts
     * independently. Timeouts for one request do not affect subsequent requests.</p>
     *
     * @param requests list of verification requests to process
     * @return list of multi-solver results in same order as input; never null
     * @throws NullPointerException if requests is null
     */
    public @NonNull List<MultiSolverResult> verifyAll(@NonNull List<VerificationRequest> requests) {
        Objects.requireNonNull(requests, "requests must not be null");

        List<MultiSolverResult> results = new ArrayList<>(requests.size());

        for (VerificationRequest request : requests) {
            // Sequential calls: if one request throws, for example after close(), the results
            // gathered so far are lost.
            MultiSolverResult result = verify(request);
            results.add(result);
        }

        return results;
    }

    /**
     * Returns the degradation notice if not all expected solvers are available.
     *
     * <p>The notice is detected at construction time based on registry contents.</p>
     *
     * @return optional degradation notice; empty if in full mode
     */
    public @NonNull Optional<DegradationNotice> getDegradationNotice() {
        return degradationNotice;
    }

    /**
     * Closes the orchestrator and releases all resources.
     *
     * <p>Shuts down the thread pool immediately and waits up to 5 seconds for it
     * to terminate. Does NOT close the underlying SolverRegistry or its backends -
     * caller is responsible for their lifecycle.</p>
     *
     * <p>Idempotent - safe to call multiple times.</p>
     */
    @Override
    public void close() {
        if (!closed) {
            closed = true;
            // shutdownNow interrupts pool threads, but a solver blocked in native code may ignore
            // that, hence the bounded wait.
            solverExecutor.shutdownNow();
            try {
                if (!solverExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    logger.warn("Solver executor did not terminate within 5 seconds");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it. closed stays true
                // even though the pool may still be running.
                Thread.currentThread().interrupt();
                logger.warn("Interrupted while waiting for executor shutdown");
            }
            logger.debug("ParallelSolverOrchestrator closed");
        }
    }

    /**
     * Collects results from all solver futures, respecting overall timeout.
     *
     * <p>Waits for all futures to complete within the overall timeout.
     * If the overall timeout expires, already-completed results are used and
     * incomplete futures yield TIMEOUT results for those solvers.</p>
     *
     * <p>Each solver execution already has timeout handling via {@code orTimeout},
     * so this just adds an overall safety net.</p>
     *
     * @param futures per-solver futures
     * @param solvers corresponding solver backends (for fallback results)
     * @return list of results (one per future)
     */
    private @NonNull List<SolverResult> collectResults(@NonNull List<CompletableFuture<SolverResult>> futures,
                                                        @NonNull List<SolverBackend> solvers) {
        // Wait for all futures with overall timeout
        CompletableFuture<Void> allOf = CompletableFuture.allOf(
            futures.toArray(new CompletableFuture[0]));

        try {
            // This is a safety net. Every future already completes by the per-solver timeout, so
            // it matters only when tasks are queued behind a full pool or overall is close to
            // per-solver.
            allOf.get(config.overallTimeoutMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            logger.warn("Overall timeout ({}ms) exceeded, collecting available results",
                config.overallTimeoutMillis());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.warn("Interrupted while waiting for solvers");
        } catch (Exception e) {
            // ExecutionException is not expected because every future is completed through
            // exceptionally. Failures are logged and collection continues either way.
            logger.warn("Error waiting for solvers: {}", e.getMessage());
        }

        // Extract results from futures
        List<SolverResult> results = new ArrayList<>(futures.size());
        for (int i = 0; i < futures.size(); i++) {
            CompletableFuture<SolverResult> future = futures.get(i);
            SolverBackend solver = solvers.get(i);
            String name = solver.getInfo().name();
            String version = solver.getInfo().version();

            SolverResult fallback = SolverResult.timeout(name, version,
                config.overallTimeoutMillis());
            // getNow never blocks. A future still running, or still queued, gets a TIMEOUT result
            // with the overall limit as its duration.
            results.add(future.getNow(fallback));
        }

        return results;
    }
}
