package io.github.cydebex.javafv;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import javax.annotation.concurrent.ThreadSafe;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes analysis tasks in a configurable execution context.
 *
 * <p><strong>Design principles applied:</strong>
 * <ul>
 *   <li>SRP: Handles only task execution strategy
 *   <li>Resource management: Proper executor lifecycle management
 * </ul>
 *
 * <p><strong>Thread-safety:</strong>
 * This class is thread-safe. All public methods can be called concurrently from multiple threads.
 * Executor service operations use internal synchronization and are safe for concurrent access.
 *
 * <p><strong>Execution modes:</strong>
 * <ul>
 *   <li>Sequential (parallelism=1): Single-threaded executor for debugging
 *   <li>Parallel (parallelism>1): Thread pool for tasks, ForkJoinPool for recursive tree traversal
 * </ul>
 *
 * <p><strong>Behavior:</strong>
 * <ul>
 *   <li>Timeout: Configurable per-task timeout
 *   <li>Threads: Daemon threads (will not prevent JVM shutdown)
 * </ul>
 */
@ThreadSafe
public final class AnalysisExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(AnalysisExecutor.class);

    private final int maxParallelism;
    private final ExecutorService executorService;
    private final ForkJoinPool forkJoinPool;
    private final long timeoutMs;

    /**
     * Creates an AnalysisExecutor with specified configuration.
     *
     * @param maxParallelism maximum parallelism level (1 = sequential)
     * @param timeoutMs per-task timeout in milliseconds
     */
    private AnalysisExecutor(final int maxParallelism, final long timeoutMs) {
        this.maxParallelism = maxParallelism;
        this.timeoutMs = timeoutMs;

        // A parallelism of exactly 1 selects sequential mode; any other value, including zero or
        // negative ones, goes to the thread-pool branch and is passed to ThreadPoolExecutor and
        // ForkJoinPool as is.
        if (maxParallelism == 1) {
            // Sequential execution mode
            this.executorService = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "javafv-analysis-sequential");
                t.setDaemon(true);
                return t;
            });
            // A null forkJoinPool marks sequential mode; executeForkJoin and shutdown both check
            // for it.
            this.forkJoinPool = null;
            LOGGER.info("Created sequential AnalysisExecutor");
        } else {
            // Parallel execution mode - use thread pool for async tasks
            this.executorService = new ThreadPoolExecutor(
                maxParallelism,
                maxParallelism,
                60L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                r -> {
                    // System.nanoTime() is used only to make thread names differ; it is not an
                    // ordered counter.
                    Thread t = new Thread(r, "javafv-analysis-" + System.nanoTime());
                    // Daemon threads let the JVM exit after compilation even if analysis tasks are
                    // still running.
                    t.setDaemon(true);
                    return t;
                }
            );

            // Also create ForkJoinPool for recursive tasks
            this.forkJoinPool = new ForkJoinPool(maxParallelism);

            LOGGER.info("Created parallel AnalysisExecutor with parallelism={}", maxParallelism);
        }
    }

    /**
     * Creates an AnalysisExecutor with specified configuration (factory method).
     *
     * @param config plugin configuration containing parallelism settings
     * @return new analysis executor
     */
    public static @NonNull AnalysisExecutor create(@NonNull final PluginConfig config) {
        return new AnalysisExecutor(config.maxParallelism(), config.analysisTimeoutMs());
    }

    /**
     * Checks if this executor operates in parallel mode.
     *
     * @return true if parallel, false if sequential
     */
    public boolean isParallel() {
        return maxParallelism > 1;
    }

    /**
     * Gets the configured maximum parallelism level.
     *
     * @return maximum parallelism (1 = sequential)
     */
    public int getMaxParallelism() {
        return maxParallelism;
    }

    /**
     * Executes tasks using the configured executor.
     *
     * <p>In sequential mode (parallelism=1), tasks execute one at a time in order.
     * In parallel mode, tasks execute concurrently up to the configured parallelism limit.
     *
     * @param tasks collection of tasks to execute
     * @param <T> task result type
     * @return list of task results in task order
     * @throws AnalysisException if any task fails or times out
     */
    public <T> @NonNull List<T> executeAll(@NonNull final Collection<Supplier<T>> tasks) {
        if (tasks.isEmpty()) {
            return new ArrayList<>();
        }

        // In sequential mode tasks run on the calling thread, so the single-thread executor is
        // created but this path never uses it, and the per-task timeout is not applied.
        if (maxParallelism == 1) {
            // Sequential execution
            return executeSequential(tasks);
        } else {
            // Parallel execution
            return executeParallel(tasks);
        }
    }

    /**
     * Executes tasks sequentially on the calling thread.
     *
     * @param tasks tasks to execute
     * @param <T> result type
     * @return results in task order
     */
    private <T> @NonNull List<T> executeSequential(@NonNull final Collection<Supplier<T>> tasks) {
        LOGGER.debug("Executing {} tasks sequentially", tasks.size());
        final List<T> results = new ArrayList<>(tasks.size());

        for (Supplier<T> task : tasks) {
            try {
                final T result = task.get();
                results.add(result);
            } catch (final Exception e) {
                LOGGER.error("Task failed during sequential execution", e);
                // The first failing task stops the loop, so later tasks never run and earlier
                // results are discarded.
                throw new AnalysisException("Task failed: " + e.getMessage(), e);
            }
        }

        return results;
    }

    /**
     * Executes tasks in parallel using CompletableFuture.
     *
     * @param tasks tasks to execute
     * @param <T> result type
     * @return results in task order
     */
    private <T> @NonNull List<T> executeParallel(@NonNull final Collection<Supplier<T>> tasks) {
        LOGGER.debug("Executing {} tasks in parallel (max parallelism: {})", tasks.size(), maxParallelism);

        // Submit all tasks asynchronously
        final List<CompletableFuture<T>> futures = new ArrayList<>(tasks.size());
        for (Supplier<T> task : tasks) {
            // The timeout clock starts when a thread picks the task up, so time spent queued
            // behind busy threads does not count against the per-task timeout.
            final CompletableFuture<T> timed = new CompletableFuture<>();
            CompletableFuture
                .supplyAsync(() -> {
                    timed.orTimeout(timeoutMs, TimeUnit.MILLISECONDS);
                    return task.get();
                }, executorService)
                .whenComplete((value, error) -> {
                    if (error != null) {
                        timed.completeExceptionally(error);
                    } else {
                        timed.complete(value);
                    }
                });
            final CompletableFuture<T> future = timed
                .exceptionally(throwable -> {
                    LOGGER.error("Task failed during parallel execution", throwable);
                    throw new AnalysisException("Task failed: " + throwable.getMessage(), throwable);
                });

            futures.add(future);
        }

        // Wait for all tasks to complete
        final CompletableFuture<Void> allOf = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));

        try {
            // The overall wait is timeoutMs times the task count; for example, 500 ms with 4 tasks
            // waits up to 2000 ms. A very large product can overflow the long.
            allOf.get(timeoutMs * tasks.size(), TimeUnit.MILLISECONDS);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AnalysisException("Analysis interrupted", e);
        } catch (final ExecutionException e) {
            // The cause is taken from the first failed future that allOf reports; any other
            // failures are not reported here.
            throw new AnalysisException("Analysis failed: " + e.getCause().getMessage(), e.getCause());
        } catch (final TimeoutException e) {
            throw new AnalysisException("Analysis timed out", e);
        }

        // Collect results
        final List<T> results = new ArrayList<>(tasks.size());
        // Every future is already complete at this point, so get() does not block; results are
        // added in submission order, which matches the order of tasks.
        for (CompletableFuture<T> future : futures) {
            try {
                results.add(future.get());
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AnalysisException("Failed to get result", e);
            } catch (final ExecutionException e) {
                throw new AnalysisException("Failed to get result: " + e.getCause().getMessage(), e.getCause());
            }
        }

        LOGGER.debug("Completed {} tasks in parallel", tasks.size());
        return results;
    }

    /**
     * Executes a recursive task using ForkJoinPool (for tree traversal).
     *
     * <p>In parallel mode the dedicated ForkJoinPool is used. In sequential mode,
     * it falls back to the common pool.
     *
     * @param task the recursive task to execute
     * @param <T> result type
     * @return task result
     */
    public <T> T executeForkJoin(@NonNull final ForkJoinTask<T> task) {
        // Tasks in sequential mode share the JVM-wide common pool, so they compete with any other
        // users of that pool.
        if (forkJoinPool == null) {
            // Sequential mode - use common pool
            return ForkJoinPool.commonPool().invoke(task);
        }

        // Parallel mode - use dedicated ForkJoinPool
        return forkJoinPool.invoke(task);
    }

    /**
     * Gracefully shuts down the executor.
     *
     * <p>Waits up to 10 seconds for pending tasks to complete before forcing shutdown.
     */
    public void shutdown() {
        LOGGER.info("Shutting down AnalysisExecutor");

        // Both pools are told to shut down before waiting on either, so they drain at the same
        // time instead of one after the other.
        executorService.shutdown();
        if (forkJoinPool != null) {
            forkJoinPool.shutdown();
        }

        try {
            if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
                LOGGER.warn("Executor did not terminate in time, forcing shutdown");
                // After shutdownNow the method does not wait again, so tasks that ignore
                // interruption may still be running when it returns.
                executorService.shutdownNow();
            }

            // When the ForkJoinPool does not terminate in time it is only logged and never forced
            // to stop.
            if (forkJoinPool != null && !forkJoinPool.awaitTermination(10, TimeUnit.SECONDS)) {
                LOGGER.warn("ForkJoinPool did not terminate in time");
            }
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            // The interrupt flag is restored before both pools are forced down, so the caller can
            // still see the interruption.
            executorService.shutdownNow();
            if (forkJoinPool != null) {
                forkJoinPool.shutdownNow();
            }
        }
    }

    /**
     * Exception thrown when analysis fails.
     */
    public static final class AnalysisException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * Creates a new analysis exception with message and cause.
         *
         * @param message error message
         * @param cause root cause exception
         */
        public AnalysisException(final String message, final Throwable cause) {
            super(message, cause);
        }

        /**
         * Creates a new analysis exception with message.
         *
         * @param message error message
         */
        public AnalysisException(final String message) {
            super(message);
        }
    }
}
