package io.github.cydebex.javafv.analyzer.concurrency;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Sealed hierarchy of happens-before edges in a {@link HappensBeforeGraph}.
 *
 * <p>Covers the standard Java concurrency happens-before rules per JMM §17.4.5:
 * <ul>
 *   <li>Monitor unlock → lock on same object</li>
 *   <li>Volatile/Atomic write → read on same field</li>
 *   <li>Thread start → first action of spawned thread</li>
 *   <li>All actions before Thread.join() in another thread</li>
 *   <li>Happens-before is transitive</li>
 *   <li>Program order within a single method (statement sequence in same thread)</li>
 *   <li>ForkJoinTask fork → join pair (mapped to {@link HappensBeforeRule#THREAD_START})</li>
 * </ul>
 *
 * <p>Implemented as a sealed interface with record subclasses — enabling
 * exhaustive pattern matching in checkers.
 */
public sealed interface HappensBeforeEdge
        permits HappensBeforeEdge.MonitorEdge,
                HappensBeforeEdge.ThreadStartEdge,
                HappensBeforeEdge.ThreadJoinEdge,
                HappensBeforeEdge.ProgramOrderEdge,
                HappensBeforeEdge.ForkJoinEdge,
                HappensBeforeEdge.VolatileEdge,
                HappensBeforeEdge.LockEdge {

    /**
     * The source action identifier.
     *
     * @return qualified source event identifier (e.g., {@code "Thread-1.start()"})
     */
    @NonNull String sourceEvent();

    /**
     * The target action identifier.
     *
     * @return qualified target event identifier (e.g., {@code "Thread-1.run()"})
     */
    @NonNull String targetEvent();

    /**
     * The JMM rule that establishes this happens-before edge.
     *
     * @return the rule enum value
     */
    @NonNull HappensBeforeRule rule();

    /**
     * JMM §17.4.5 happens-before rules supported by the HappensBeforeGraph.
     */
    enum HappensBeforeRule {
        /** Program order within a single thread — statement sequence */
        PROGRAM_ORDER,
        /** Monitor unlock → subsequent lock of same monitor */
        MONITOR_UNLOCK_LOCK,
        /** Volatile/Atomic write → subsequent read of same field */
        VOLATILE_WRITE_READ,
        /** Thread.start() → first action in started thread */
        THREAD_START,
        /** All actions in joined thread → Thread.join() return */
        THREAD_JOIN,
        /** Thread.interrupt() → interrupted thread observes interruption */
        THREAD_INTERRUPT,
        /** Constructor completion → finalizer / next use */
        CONSTRUCTOR_FINALIZER,
        /** Transitivity: if A→B and B→C then A→C */
        TRANSITIVITY
    }

    // ── Concrete record subclasses ──────────────────────────────────────────

    /**
     * Monitor-edge: unlock of {@code monitorId} → subsequent lock of same object.
     *
     * @param sourceEvent  the unlock event
     * @param targetEvent  the subsequent lock event
     * @param monitorId    the shared monitor identifier
     */
    record MonitorEdge(
            @NonNull String sourceEvent,
            @NonNull String targetEvent,
            @NonNull String monitorId,
            int unlockIndex,
            int lockIndex
    ) implements HappensBeforeEdge {

        /**
         * Only the three reference components are checked; unlockIndex and lockIndex are not
         * range-checked or compared, so a lock index before the unlock index is accepted.
         */
        public MonitorEdge {
            java.util.Objects.requireNonNull(sourceEvent, "sourceEvent must not be null");
            java.util.Objects.requireNonNull(targetEvent, "targetEvent must not be null");
            java.util.Objects.requireNonNull(monitorId, "monitorId must not be null");
        }

        /** {@inheritDoc} */
        @Override
        @NonNull public HappensBeforeRule rule() {
            // Fixed by type: every MonitorEdge reports this rule regardless of its components.
            return HappensBeforeRule.MONITOR_UNLOCK_LOCK;
        }
    }

    /**
     * Thread-start edge: {@code Thread.start()} → first action in started thread.
     *
     * @param sourceEvent  the start() call event
     * @param targetEvent  the first action in the started thread
     * @param threadId     the thread identifier
     */
    record ThreadStartEdge(
            @NonNull String sourceEvent,
            @NonNull String targetEvent,
            @NonNull String threadId
    ) implements HappensBeforeEdge {

        /**
         * Null checks only; identical source and target events are accepted.
         */
        public ThreadStartEdge {
            java.util.Objects.requireNonNull(sourceEvent, "sourceEvent must not be null");
            java.util.Objects.requireNonNull(targetEvent, "targetEvent must not be null");
            java.util.Objects.requireNonNull(threadId, "threadId must not be null");
        }

        /** {@inheritDoc} */
        @Override
        @NonNull public HappensBeforeRule rule() {
            // Same rule as ForkJoinEdge, so filtering by THREAD_START returns both edge types.
            return HappensBeforeRule.THREAD_START;
        }
    }

    /**
     * Thread-join edge: all actions in joined thread → {@code Thread.join()} return.
     *
     * @param sourceEvent  an action in the joined thread
     * @param targetEvent  the join() return event
     * @param threadId     the joined thread identifier
     */
    record ThreadJoinEdge(
            @NonNull String sourceEvent,
            @NonNull String targetEvent,
            @NonNull String threadId
    ) implements HappensBeforeEdge {

        public ThreadJoinEdge {
            java.util.Objects.requireNonNull(sourceEvent, "sourceEvent must not be null");
            java.util.Objects.requireNonNull(targetEvent, "targetEvent must not be null");
            java.util.Objects.requireNonNull(threadId, "threadId must not be null");
        }

        /** {@inheritDoc} */
        @Override
        @NonNull public HappensBeforeRule rule() {
            // Direction matters: the source is the joined-thread action and the target is the
            // join() return, the reverse of a start edge.
            return HappensBeforeRule.THREAD_JOIN;
        }
    }

    /**
     * Program-order edge: statement A precedes statement B in the same thread.
     *
     * @param sourceEvent  the earlier statement
     * @param targetEvent  the later statement
     * @param threadId     the thread identifier
     */
    record ProgramOrderEdge(
            @NonNull String sourceEvent,
            @NonNull String targetEvent,
            @NonNull String threadId
    ) implements HappensBeforeEdge {

        /**
         * No check that both events belong to threadId; the id is stored as given.
         */
        public ProgramOrderEdge {
            java.util.Objects.requireNonNull(sourceEvent, "sourceEvent must not be null");
            java.util.Objects.requireNonNull(targetEvent, "targetEvent must not be null");
            java.util.Objects.requireNonNull(threadId, "threadId must not be null");
        }

        /** {@inheritDoc} */
        @Override
        @NonNull public HappensBeforeRule rule() {
            // Used for in-thread ordering; no threadId comparison is made against other edges
            // here.
            return HappensBeforeRule.PROGRAM_ORDER;
        }
    }

    /**
     * Fork-join edge: ForkJoinTask fork → join — maps to THREAD_START semantics.
     *
     * @param sourceEvent  the fork() call event
     * @param targetEvent  the join() call event
     * @param taskId       ForkJoinTask identifier
     */
    record ForkJoinEdge(
            @NonNull String sourceEvent,
            @NonNull String targetEvent,
            @NonNull String taskId
    ) implements HappensBeforeEdge {

        /**
         * Null checks only; taskId has no required format.
         */
        public ForkJoinEdge {
            java.util.Objects.requireNonNull(sourceEvent, "sourceEvent must not be null");
            java.util.Objects.requireNonNull(targetEvent, "targetEvent must not be null");
            java.util.Objects.requireNonNull(taskId, "taskId must not be null");
        }

        /** {@inheritDoc} */
        @Override
        @NonNull public HappensBeforeRule rule() {
            // Deliberately shares THREAD_START with ThreadStartEdge, so getEdgesByRule cannot tell
            // the two apart; match on the record type to do that.
            return HappensBeforeRule.THREAD_START;
        }
    }

    /**
     * Volatile-edge: volatile write → subsequent volatile read of same field.
     *
     * @param sourceEvent  the volatile write event
     * @param targetEvent  the subsequent volatile read event
     * @param fieldName    the volatile field identifier
     */
    record VolatileEdge(
            @NonNull String sourceEvent,
            @NonNull String targetEvent,
            @NonNull String fieldName
    ) implements HappensBeforeEdge {

        /**
         * Null checks only; the write/read order of the two events is not verified.
         */
        public VolatileEdge {
            java.util.Objects.requireNonNull(sourceEvent, "sourceEvent must not be null");
            java.util.Objects.requireNonNull(targetEvent, "targetEvent must not be null");
            java.util.Objects.requireNonNull(fieldName, "fieldName must not be null");
        }

        /** {@inheritDoc} */
        @Override
        @NonNull public HappensBeforeRule rule() {
            // Covers Atomic writes and reads as well as volatile fields, per the rule's
            // definition.
            return HappensBeforeRule.VOLATILE_WRITE_READ;
        }
    }

    /**
     * Lock-edge: unlock of {@code lockExpression} → subsequent lock of same lock.
     * Distinct from MonitorEdge — represents ReentrantLock lock()/unlock() pairs.
     *
     * @param sourceEvent      the unlock() call event
     * @param targetEvent      the subsequent lock() call event
     * @param lockExpression   the canonical lock expression
     */
    record LockEdge(
            @NonNull String sourceEvent,
            @NonNull String targetEvent,
            @NonNull String lockExpression,
            int unlockIndex,
            int lockIndex
    ) implements HappensBeforeEdge {

        /**
         * As in MonitorEdge, the index components are unchecked ints.
         */
        public LockEdge {
            java.util.Objects.requireNonNull(sourceEvent, "sourceEvent must not be null");
            java.util.Objects.requireNonNull(targetEvent, "targetEvent must not be null");
            java.util.Objects.requireNonNull(lockExpression, "lockExpression must not be null");
        }

        /** {@inheritDoc} */
        @Override
        @NonNull public HappensBeforeRule rule() {
            // Shares MONITOR_UNLOCK_LOCK with MonitorEdge, so rule-based filters merge
            // synchronized blocks and explicit lock pairs; use the record type to separate them.
            return HappensBeforeRule.MONITOR_UNLOCK_LOCK;
        }
    }
}
