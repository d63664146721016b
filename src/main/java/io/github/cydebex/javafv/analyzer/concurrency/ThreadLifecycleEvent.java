package io.github.cydebex.javafv.analyzer.concurrency;

import com.sun.source.tree.Tree;

import io.github.cydebex.javafv.verification.SourceLocation;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Sealed interface representing a thread lifecycle event detected in source code via raw
 * {@code com.sun.source} AST trees.
 *
 * <p>Two permitted implementations correspond to the two lifecycle events that establish
 * happens-before relationships per the JLS:
 * <ul>
 *   <li>{@link ThreadStart} -- a {@code Thread.start()} call site.
 *   <li>{@link ThreadJoin} -- a {@code Thread.join()} call site.
 * </ul>
 *
 * <p>Detection is performed by {@link ThreadLifecycleDetector}, which scans for
 * {@code MethodInvocationTree} nodes whose receiver heuristically looks like a {@code Thread}
 * with method name {@code start} or {@code join}.
 *
 * @see ThreadLifecycleDetector
 * @see ThreadStart
 * @see ThreadJoin
 */
public sealed interface ThreadLifecycleEvent
        permits ThreadLifecycleEvent.ThreadStart, ThreadLifecycleEvent.ThreadJoin {

    /**
     * Returns the AST node (a {@code MethodInvocationTree} for both implementations)
     * that represents this lifecycle event.
     *
     * @return the AST node; never null
     */
    @NonNull Tree astNode();

    /**
     * Returns the source location of this event.
     *
     * @return the source location; {@link SourceLocation#UNKNOWN} if position data is unavailable
     */
    @NonNull SourceLocation location();

    /**
     * Returns the textual representation of the receiver expression
     * (e.g., {@code "t"} for {@code t.start()}, or {@code "new Thread(r)"}) for human-readable
     * messages.
     *
     * @return the thread expression string; never null
     */
    @NonNull String threadExpression();

    // ========== Permitted Records ==========

    /**
     * Represents a {@code Thread.start()} call site. The JLS guarantees that the call to
     * {@code start()} happens-before any action in the started thread.
     *
     * <p>This record carries the raw AST node of the {@code MethodInvocationTree} as well as
     * the textual receiver for reporting purposes.
     *
     * @param astNode          the {@code MethodInvocationTree} representing the {@code .start()} call
     * @param location         the source location
     * @param threadExpression the textual representation of the receiver (e.g., {@code "t"})
     */
    record ThreadStart(
            @NonNull Tree astNode,
            @NonNull SourceLocation location,
            @NonNull String threadExpression)
            implements ThreadLifecycleEvent {

        /**
         * Constructs a new {@code ThreadStart} event record.
         *
         * @param astNode          the {@code MethodInvocationTree} representing the {@code .start()} call;
         *                         must not be null
         * @param location         the source location; must not be null
         * @param threadExpression the textual representation of the receiver; must not be null
         * @throws NullPointerException if any argument is null
         */
        public ThreadStart {
            // Both event records enforce the same three non-null checks, matching the never-null
            // promises on the interface accessors.
            Objects.requireNonNull(astNode, "astNode must not be null");
            Objects.requireNonNull(location, "location must not be null");
            Objects.requireNonNull(threadExpression, "threadExpression must not be null");
        }
    }

    /**
     * Represents a {@code Thread.join()} call site. The JLS guarantees that all actions
     * within the joined thread happen-before the join returns (i.e., the return from
     * {@code join()} happens-before any subsequent action in the calling thread).
     *
     * @param astNode          the {@code MethodInvocationTree} representing the {@code .join()} call
     * @param location         the source location
     * @param threadExpression the textual representation of the receiver (e.g., {@code "t"})
     */
    record ThreadJoin(
            @NonNull Tree astNode,
            @NonNull SourceLocation location,
            @NonNull String threadExpression)
            implements ThreadLifecycleEvent {

        /**
         * Constructs a new {@code ThreadJoin} event record.
         *
         * @param astNode          the {@code MethodInvocationTree} representing the {@code .join()} call;
         *                         must not be null
         * @param location         the source location; must not be null
         * @param threadExpression the textual representation of the receiver; must not be null
         * @throws NullPointerException if any argument is null
         */
        public ThreadJoin {
            // Kept identical to ThreadStart's checks so both variants of the sealed interface
            // satisfy the same contract.
            Objects.requireNonNull(astNode, "astNode must not be null");
            Objects.requireNonNull(location, "location must not be null");
            Objects.requireNonNull(threadExpression, "threadExpression must not be null");
        }
    }
}
