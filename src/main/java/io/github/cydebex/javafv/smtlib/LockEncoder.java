package io.github.cydebex.javafv.smtlib;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Encodes Java lock semantics into SMT-LIB happens-before constraints.
 *
 * <p>Uses {@link HappensBeforeEncoder} for underlying HB relation construction.
 * Models lock operations using acq (acquire) and rel (release) events.
 *
 * <h2>Lock Semantics</h2>
 * <p>Java locks provide:
 * <ul>
 *   <li><b>Synchronization</b>: Locks establish happens-before edges between threads</li>
 *   <li><b>Mutual Exclusion</b>: Only one thread can hold a lock at a time</li>
 *   <li><b>Reentrancy</b>: A thread can acquire the same lock multiple times</li>
 *   <li><b>Try-Lock</b>: Non-blocking acquire returns immediately (success or failure)</li>
 * </ul>
 */
public final class LockEncoder {

    private final SmtLibBuilder builder;
    private final HappensBeforeEncoder hbEncoder;

    /**
     * Creates a new LockEncoder.
     *
     * @param builder Fluent SMT-LIB builder (must not be null)
     * @param hbEncoder Happens-before encoder for HB relations (must not be null)
     * @throws NullPointerException if any argument is null
     */
    public LockEncoder(
            @NonNull final SmtLibBuilder builder,
            @NonNull final HappensBeforeEncoder hbEncoder) {
        this.builder = Objects.requireNonNull(builder, "builder");
        this.hbEncoder = Objects.requireNonNull(hbEncoder, "hbEncoder");
    }

    /**
     * Encodes a happens-before edge from lock unlock to lock acquire.
     *
     * <p>When thread T1 releases a lock and thread T2 subsequently acquires
     * the same lock, a happens-before edge is established from T1's rel
     * event to T2's acq event.
     *
     * @param lockExpression Source code representation of the lock object (e.g., "lock1")
     * @param unlockThread Thread ID releasing the lock
     * @param unlockIndex Lock operation index for releasing thread
     * @param lockThread Thread ID acquiring the lock
     * @param lockIndex Lock operation index for acquiring thread
     * @throws NullPointerException if any argument is null
     */
    public void encodeLockHappensBeforeEdge(
            @NonNull final String lockExpression,
            @NonNull final String unlockThread,
            final int unlockIndex,
            @NonNull final String lockThread,
            final int lockIndex) {

        Objects.requireNonNull(lockExpression, "lockExpression");
        Objects.requireNonNull(unlockThread, "unlockThread");
        Objects.requireNonNull(lockThread, "lockThread");

        // Generate lock event names (rel = unlock, acq = lock)
        final String relEvent = lockEventName(unlockThread, lockExpression, "rel", unlockIndex);
        final String acqEvent = lockEventName(lockThread, lockExpression, "acq", lockIndex);

        // Encode happens-before edge from release to acquire
        hbEncoder.encodeLockHappensBeforeEdge(relEvent, acqEvent, lockExpression);
    }

    /**
     * Encodes mutual exclusion for overlapping lock regions.
     *
     * <p>When two threads hold the same lock, one thread must exit the critical
     * section before the other enters. This ensures mutual exclusion (only one
     * thread in critical section at a time).
     *
     * <p>Example encoding:
     * <pre>
     * ; Critical section invariant: acq < rel for each thread
     * (assert (< t1Acq t1Rel))
     * (assert (< t2Acq t2Rel))
     * ; Mutual exclusion: T1 exits before T2 enters OR T2 exits before T1 enters
     * (assert (or (< t1Rel t2Acq)
     *             (< t2Rel t1Acq)))
     * </pre>
     *
     * <p>This encoding ensures:
     * <ol>
     *   <li>Each thread's acquire happens-before its release (critical section ordering)</li>
     *   <li>Either T1's critical section completely before T2's critical section,</li>
     *   <li>OR T2's critical section completely before T1's critical section</li>
     * </ol>
     *
     * @param lockExpression Source code representation of the lock object (e.g., "lock1")
     * @param thread1 Thread ID of first thread
     * @param t1AcqIndex Acquire index for first thread
     * @param t1RelIndex Release index for first thread
     * @param thread2 Thread ID of second thread
     * @param t2AcqIndex Acquire index for second thread
     * @param t2RelIndex Release index for second thread
     * @throws NullPointerException if any argument is null
     */
    public void encodeMutualExclusion(
            @NonNull final String lockExpression,
            @NonNull final String thread1,
            final int t1AcqIndex,
            final int t1RelIndex,
            @NonNull final String thread2,
            final int t2AcqIndex,
            final int t2RelIndex) {

        Objects.requireNonNull(lockExpression, "lockExpression");
        Objects.requireNonNull(thread1, "thread1");
        Objects.requireNonNull(thread2, "thread2");

        // Declare clock constants for both threads' acquire and release events
        final String t1AcqName = declareLockClock(thread1, lockExpression, "acq", t1AcqIndex);
        final String t1RelName = declareLockClock(thread1, lockExpression, "rel", t1RelIndex);
        final String t2AcqName = declareLockClock(thread2, lockExpression, "acq", t2AcqIndex);
        final String t2RelName = declareLockClock(thread2, lockExpression, "rel", t2RelIndex);

        // Critical section invariants: acquire before release within each thread
        final SmtLibTerm t1Acq = clockTerm(t1AcqName);
        final SmtLibTerm t1Rel = clockTerm(t1RelName);
        final SmtLibTerm t2Acq = clockTerm(t2AcqName);
        final SmtLibTerm t2Rel = clockTerm(t2RelName);

        // Only an SMT-LIB comment is emitted here. It has no logical effect.
        builder.comment("Mutual exclusion: " + thread1 + " and " + thread2 + " on Lock " + lockExpression);

        // T1 critical section: acq < rel
        builder.addAssert(builder.mkLt(t1Acq, t1Rel));

        // T2 critical section: acq < rel
        builder.addAssert(builder.mkLt(t2Acq, t2Rel));

        // Mutual exclusion: (t1Rel < t2Acq) OR (t2Rel < t1Acq)
        // Either T1 exits before T2 enters OR T2 exits before T1 enters
        builder.addAssert(
                builder.mkOr(
                        builder.mkLt(t1Rel, t2Acq),
                        builder.mkLt(t2Rel, t1Acq)
                )
        );
    }

    /**
     * Encodes conditional lock acquisition constraints for Lock.tryLock().
     *
     * <p>When {@code tryLock()} is called, it attempts to acquire the lock
     * without blocking. If successful, the lock is held. If unsuccessful,
     * the lock is not held.
     *
     * <p>Example encoding:
     * <pre>
     * ; tryLock returned true → lock is held
     * (assert (=> tryLock_lock1_T1_5 (< acq rel)))
     * ; tryLock returned false → lock not held
     * (assert (=> (not tryLock_lock1_T1_5) (= acq rel)))
     * </pre>
     *
     * <p>This encoding models the conditional nature of tryLock: the lock is only
     * acquired if tryLock returns true.
     *
     * @param lockExpression Source code representation of the lock object (e.g., "lock1")
     * @param threadId Thread ID calling tryLock()
     * @param tryLockIndex Operation index of the tryLock() call
     * @throws NullPointerException if any argument is null
     */
    public void encodeTryLockConditional(
            @NonNull final String lockExpression,
            @NonNull final String threadId,
            final int tryLockIndex) {

        Objects.requireNonNull(lockExpression, "lockExpression");
        Objects.requireNonNull(threadId, "threadId");

        // Declare Boolean constant for tryLock() result
        final String tryLockVar = "tryLock_" + lockExpression + "_" + threadId + "_" + tryLockIndex;
        builder.declareConst(tryLockVar, SmtLibSort.BOOL);

        // Declare acquire and release clocks
        final String acqName = declareLockClock(threadId, lockExpression, "acq", tryLockIndex);
        final String relName = declareLockClock(threadId, lockExpression, "rel", tryLockIndex);

        final SmtLibTerm tryLockResult = SmtLibTerm.variable(tryLockVar, SmtLibSort.BOOL);
        final SmtLibTerm acqTerm = clockTerm(acqName);
        final SmtLibTerm relTerm = clockTerm(relName);

        // Conditional semantics
        builder.comment("tryLock conditional: lock held only when tryLock returns true");

        // If tryLock returned true, lock is held (acq < rel)
        builder.addAssert(
                builder.mkImplies(
                        tryLockResult,
                        builder.mkLt(acqTerm, relTerm)
                )
        );

        // If tryLock returned false, no lock operation (acq = rel, degenerate)
        // We encode this as acq == rel (same timestamp, meaning no-op)
        builder.addAssert(
                builder.mkImplies(
                        builder.mkNot(tryLockResult),
                        builder.mkEq(acqTerm, relTerm)
                )
        );
    }

    /**
     * Encodes reentrant lock acquisition (ReentrantLock support).
     *
     * <p>A thread can acquire a lock multiple times without deadlock if it
     * holds the lock. Each acquire must be matched with a release.
     *
     * <p>Example encoding for an acquisition raising the count to 2:
     * <pre>
     * (declare-const lock_lock1_count_T1_2 Int)
     * (assert (= lock_lock1_count_T1_2 2))  ; hold count after acquisition
     * </pre>
     *
     * @param threadId Thread ID acquiring the lock
     * @param lockExpression Source code representation of the lock object
     * @param holdCountBefore Expected hold count before acquisition
     * @param holdCountAfter Expected hold count after acquisition
     * @throws NullPointerException if any argument is null
     */
    public void encodeReentrantLockAcquisition(
            @NonNull final String threadId,
            @NonNull final String lockExpression,
            final int holdCountBefore,
            final int holdCountAfter) {

        Objects.requireNonNull(threadId, "threadId");
        Objects.requireNonNull(lockExpression, "lockExpression");

        // Declare hold count variable
        final String holdCountVar = "lock_" + lockExpression + "_count_" + threadId + "_" + holdCountAfter;
        builder.declareConst(holdCountVar, SmtLibSort.INT);

        // Add comment for reentrant lock semantics
        builder.comment("Reentrant Lock: " + threadId + " on " + lockExpression +
                       " count " + holdCountBefore + " -> " + holdCountAfter);

        // Assert hold count after acquisition (this is a simplified encoding)
        final SmtLibTerm holdCountTerm = SmtLibTerm.variable(holdCountVar, SmtLibSort.INT);
        final SmtLibTerm expectedValue = SmtLibTerm.constant(String.valueOf(holdCountAfter), SmtLibSort.INT);

        // Only holdCountAfter is asserted. holdCountBefore appears in the comment text but is
        // never constrained.
        builder.addAssert(builder.mkEq(holdCountTerm, expectedValue));
    }

    /**
     * Generates lock event name for clock constant.
     *
     * <p>Lock events follow the naming convention:
     * {@code <action>_lock_<lockExpr>_<threadId>_<opIndex>}
     *
     * <p>Examples:
     * <ul>
     *   <li>{@code "acq_lock_lock1_T1_2"} - lock acquire in thread T1 on lock1, operation index 2</li>
     *   <li>{@code "rel_lock_lock1_T1_3"} - lock release in thread T1 on lock1, operation index 3</li>
     * </ul>
     *
     * @param threadId Thread ID
     * @param lockExpr Lock object expression
     * @param action Action type ("acq" or "rel")
     * @param opIndex Operation index (unique within thread)
     * @return Lock event name
     */
    private @NonNull String lockEventName(
            @NonNull final String threadId,
            @NonNull final String lockExpr,
            @NonNull final String action,
            final int opIndex) {

        // For example, rel, lock1, T1, 3 gives rel_lock_lock1_T1_3. The lock text and thread ID
        // are inserted verbatim, so they must be valid SMT-LIB symbol characters.
        return action + "_lock_" + lockExpr + "_" + threadId + "_" + opIndex;
    }

    /**
     * Declares lock event clock constant and returns its name.
     *
     * <p>The declaration is delegated to the happens-before encoder.
     *
     * @param threadId Thread ID
     * @param lockExpr Lock object expression
     * @param action Action type ("acq" or "rel")
     * @param opIndex Operation index
     * @return Name of declared clock constant
     */
    private @NonNull String declareLockClock(
            @NonNull final String threadId,
            @NonNull final String lockExpr,
            @NonNull final String action,
            final int opIndex) {

        final String eventName = lockEventName(threadId, lockExpr, action, opIndex);
        // The name that the happens-before encoder returns is used, rather than eventName, in case
        // it decorates or reuses the declared constant.
        return hbEncoder.declareClockConstant(eventName);
    }

    /**
     * Creates a term for a clock variable.
     *
     * @param clockName Clock variable name
     * @return SMT-LIB term representing the clock variable
     */
    private @NonNull SmtLibTerm clockTerm(@NonNull final String clockName) {
        // Clocks are Int-sorted, so happens-before ordering is plain integer less-than.
        return SmtLibTerm.variable(clockName, SmtLibSort.INT);
    }
}
