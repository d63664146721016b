package io.github.cydebex.javafv.analyzer.concurrency;

/**
 * Identifies which of the three known virtual-thread creation APIs was detected.
 *
 * <ul>
 *   <li>{@link #THREAD_OF_VIRTUAL} -- fluent builder:
 *       {@code Thread.ofVirtual().name("w").unstarted(runnable)}
 *   <li>{@link #START_VIRTUAL_THREAD} -- direct method:
 *       {@code Thread.startVirtualThread(runnable)}
 *   <li>{@link #NEW_VIRTUAL_THREAD_PER_TASK_EXECUTOR} -- executor service:
 *       {@code Executors.newVirtualThreadPerTaskExecutor()}
 * </ul>
 *
 * @see VirtualThreadDetector
 */
public enum VirtualThreadCreationApi {

    /**
     * Fluent builder API.
     *
     * <p>Matches patterns like:
     * <ul>
     *   <li>{@code Thread.ofVirtual().start(runnable)}
     *   <li>{@code Thread.ofVirtual().name("w").unstarted(runnable)}
     * </ul>
     */
    THREAD_OF_VIRTUAL,

    /**
     * Direct creation method.
     *
     * <p>Matches pattern:
     * <ul>
     *   <li>{@code Thread.startVirtualThread(runnable)}
     * </ul>
     */
    START_VIRTUAL_THREAD,

    /**
     * Executor service API.
     *
     * <p>Matches pattern:
     * <ul>
     *   <li>{@code Executors.newVirtualThreadPerTaskExecutor()}
     * </ul>
     *
     * <p>When this API is detected the detector emits a scope with
     * {@code runnableBody = null}: the executor itself constitutes the thread-creation site;
     * the individual {@code submit(...)} / {@code execute(...)} calls on the returned executor
     * are <strong>not</strong> treated as separate scopes.
     */
    NEW_VIRTUAL_THREAD_PER_TASK_EXECUTOR
}
