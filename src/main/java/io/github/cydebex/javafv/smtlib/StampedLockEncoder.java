package io.github.cydebex.javafv.smtlib;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Encodes java.util.concurrent.locks.StampedLock operations into SMT-LIB.
 *
 * <p>A {@code StampedLock} provides three access modes:
 * <ul>
 *   <li><b>Write mode</b> ({@code writeLock()} / {@code unlockWrite()}): exclusive, like
 *       {@code ReentrantReadWriteLock.WriteLock}. Mutual exclusion enforced.</li>
 *   <li><b>Read mode</b> ({@code readLock()} / {@code unlockRead()}): shared, like
 *       {@code ReentrantReadWriteLock.ReadLock}. Concurrent reads allowed.</li>
 *   <li><b>Optimistic read mode</b> ({@code tryOptimisticRead()} / {@code validate()}):
 *       no mutual exclusion is encoded in SMT-LIB.</li>
 * </ul>
 *
 * <p>When the read lock is held, writeLock() blocks — so read locks and write locks
 * are mutually exclusive.</p>
 *
 * @see HappensBeforeEncoder
 */
public final class StampedLockEncoder {

    private final SmtLibBuilder builder;
    private final HappensBeforeEncoder hbEncoder;

    /**
     * Constructs a StampedLockEncoder.
     *
     * @param builder The SMT-LIB builder. Must not be null.
     * @param hbEncoder The happens-before encoder for creating timestamps.
     *                  Must not be null.
     * @throws NullPointerException if any parameter is null
     */
    public StampedLockEncoder(@NonNull SmtLibBuilder builder, @NonNull HappensBeforeEncoder hbEncoder) {
        // Both collaborators are checked here so that every encode method can use them without its
        // own null checks.
        this.builder = Objects.requireNonNull(builder, "builder must not be null");
        this.hbEncoder = Objects.requireNonNull(hbEncoder, "hbEncoder must not be null");
    }

    /**
     * Encodes write-lock mutual exclusion for two threads on the same StampedLock.
     *
     * <p>Exclusive write access means at most one thread holds the write lock at a time.
     * The no-overlap constraint is identical to ReentrantReadWriteLock write locks:</p>
     *
     * <pre>
     * ∀ i,j:
     *   (lock_acquire[Ti,i] < lock_release[Ti,i])  ∧
     *   (lock_acquire[Tj,j] < lock_release[Tj,j])  ∧
     *   ((lock_release[Ti,i] < lock_acquire[Tj,j]) ∨
     *    (lock_release[Tj,j] < lock_acquire[Ti,i]))
     * </pre>
     *
     * @param lockExpression The StampedLock variable name (e.g., "stampedLock"). Must not be null.
     * @param thread1 First thread identifier. Must not be null.
     * @param t1AcqIndex Acquisition index for thread1.
     * @param t1RelIndex Release index for thread1.
     * @param thread2 Second thread identifier. Must not be null.
     * @param t2AcqIndex Acquisition index for thread2.
     * @param t2RelIndex Release index for thread2.
     * @throws NullPointerException if lockExpression, thread1, or thread2 is null
     */
    public void encodeStampedWriteLockMutualExclusion(
            @NonNull String lockExpression,
            @NonNull String thread1,
            int t1AcqIndex,
            int t1RelIndex,
            @NonNull String thread2,
            int t2AcqIndex,
            int t2RelIndex) {
        // Only the strings are checked; the indices are used as given, and the same index for
        // acquire and release is allowed because "acq" and "rel" keep the two names apart.
        Objects.requireNonNull(lockExpression, "lockExpression must not be null");
        Objects.requireNonNull(thread1, "thread1 must not be null");
        Objects.requireNonNull(thread2, "thread2 must not be null");

        // Declare write clock timestamps for each thread.
        // We reuse the declareClockConstant infrastructure but prefix event names with "stamped_write_"
        String t1AcqName = declareWriteClock(thread1, lockExpression, "acq", t1AcqIndex);
        // Clock names are built from thread, lock, action and index, so calling this twice with
        // the same arguments asks the happens-before encoder for the same event name again.
        String t1RelName = declareWriteClock(thread1, lockExpression, "rel", t1RelIndex);
        String t2AcqName = declareWriteClock(thread2, lockExpression, "acq", t2AcqIndex);
        String t2RelName = declareWriteClock(thread2, lockExpression, "rel", t2RelIndex);

        // Clocks are Int-sorted, so "<" is strict integer order and two events can never share a
        // timestamp when one is asserted before the other.
        SmtLibTerm t1Acq = clockTerm(t1AcqName);
        SmtLibTerm t1Rel = clockTerm(t1RelName);
        SmtLibTerm t2Acq = clockTerm(t2AcqName);
        SmtLibTerm t2Rel = clockTerm(t2RelName);

        // The comment string is inserted raw, so unsanitized thread or lock text appears in the
        // SMT-LIB output exactly as passed.
        builder.comment("StampedLock write mutual exclusion: " + thread1 + " and " + thread2
            + " on " + lockExpression);

        // Each thread's acquire happens-before its release
        builder.addAssert(builder.mkLt(t1Acq, t1Rel));
        // These well-formedness asserts are what make the disjunction below mean non-overlap;
        // without them an inverted interval could satisfy it trivially.
        builder.addAssert(builder.mkLt(t2Acq, t2Rel));

        // No overlap: T1 completes before T2 acquires, OR T2 completes before T1 acquires
        builder.addAssert(builder.mkOr(
            builder.mkLt(t1Rel, t2Acq),
            builder.mkLt(t2Rel, t1Acq)
        ));
    }

    /**
     * Encodes read-lock sharing between a reader and another reader on the same StampedLock,
     * using read-lock clocks for both threads.
     *
     * <p>Both intervals are asserted to be well-formed; they may overlap, since read mode is
     * shared. For exclusion against write-lock clocks, see
     * {@link #encodeReadWriteExclusion}.</p>
     *
     * @param lockExpression The StampedLock variable name. Must not be null.
     * @param readerThread Reader thread identifier. Must not be null.
     * @param readerAcqIndex Acquisition index for the reader.
     * @param readerRelIndex Release index for the reader.
     * @param writerThread Second thread identifier. Must not be null.
     * @param writerAcqIndex Acquisition index for the second thread.
     * @param writerRelIndex Release index for the second thread.
     * @throws NullPointerException if lockExpression, readerThread, or writerThread is null
     */
    public void encodeStampedReadLockSharing(
            @NonNull String lockExpression,
            @NonNull String readerThread,
            int readerAcqIndex,
            int readerRelIndex,
            @NonNull String writerThread,
            int writerAcqIndex,
            int writerRelIndex) {
        // The second thread is treated here with read clocks, so its events are named
        // "stamped_read_..." just like the reader's, not "stamped_write_...".
        Objects.requireNonNull(lockExpression, "lockExpression must not be null");
        Objects.requireNonNull(readerThread, "readerThread must not be null");
        Objects.requireNonNull(writerThread, "writerThread must not be null");

        // Declare clock timestamps
        String readerAcqName = declareReadClock(readerThread, lockExpression, "acq", readerAcqIndex);
        // Reader clocks are declared and constrained before the second thread's clocks; the
        // resulting SMT-LIB order follows these calls.
        String readerRelName = declareReadClock(readerThread, lockExpression, "rel", readerRelIndex);

        SmtLibTerm readerAcq = clockTerm(readerAcqName);
        SmtLibTerm readerRel = clockTerm(readerRelName);

        builder.comment("StampedLock read sharing: reader=" + readerThread
            + " and reader=" + writerThread + " on " + lockExpression);

        // Reader's lock pair
        builder.addAssert(builder.mkLt(readerAcq, readerRel));

        // The second thread's acquire and release get their own ordering assert, just like the
        // reader's interval.
        String writerAcqName = declareReadClock(writerThread, lockExpression, "acq", writerAcqIndex);
        String writerRelName = declareReadClock(writerThread, lockExpression, "rel", writerRelIndex);

        SmtLibTerm writerAcq = clockTerm(writerAcqName);
        SmtLibTerm writerRel = clockTerm(writerRelName);

        builder.addAssert(builder.mkLt(writerAcq, writerRel));
        // No ordering between the two intervals: concurrent reads are allowed
    }

    /**
     * Encodes read-write incompatibility for StampedLock.
     *
     * <p>The write lock is exclusive with all read locks: if a thread holds the write lock,
     * no other thread may hold the read lock simultaneously. This is the fundamental
     * invariant that makes StampedLock safe.</p>
     *
     * @param lockExpression The StampedLock variable name. Must not be null.
     * @param readerThread Reader thread identifier. Must not be null.
     * @param readerAcqIndex Acquisition index for reader.
     * @param readerRelIndex Release index for reader.
     * @param writerThread Writer thread identifier. Must not be null.
     * @param writerAcqIndex Acquisition index for writer.
     * @param writerRelIndex Release index for writer.
     * @throws NullPointerException if any string parameter is null
     */
    public void encodeReadWriteExclusion(
            @NonNull String lockExpression,
            @NonNull String readerThread,
            int readerAcqIndex,
            int readerRelIndex,
            @NonNull String writerThread,
            int writerAcqIndex,
            int writerRelIndex) {
        // Same shape as the read-lock method, but the writer side uses write clocks, so its events
        // share names with those from the write-exclusion method for the same thread, lock and
        // index.
        Objects.requireNonNull(lockExpression, "lockExpression must not be null");
        Objects.requireNonNull(readerThread, "readerThread must not be null");
        Objects.requireNonNull(writerThread, "writerThread must not be null");

        // Read clocks
        String readerAcqName = declareReadClock(readerThread, lockExpression, "acq", readerAcqIndex);
        String readerRelName = declareReadClock(readerThread, lockExpression, "rel", readerRelIndex);

        // Write clocks
        String writerAcqName = declareWriteClock(writerThread, lockExpression, "acq", writerAcqIndex);
        // Like the reader's interval, the writer's interval gets an ordering assert of its own
        // here.
        String writerRelName = declareWriteClock(writerThread, lockExpression, "rel", writerRelIndex);

        SmtLibTerm readerAcq = clockTerm(readerAcqName);
        SmtLibTerm readerRel = clockTerm(readerRelName);
        SmtLibTerm writerAcq = clockTerm(writerAcqName);
        SmtLibTerm writerRel = clockTerm(writerRelName);

        builder.comment("StampedLock read-write exclusion (explicit): reader=" + readerThread
            + " vs writer=" + writerThread + " on " + lockExpression);

        // Reader and writer intervals are well-formed
        builder.addAssert(builder.mkLt(readerAcq, readerRel));
        builder.addAssert(builder.mkLt(writerAcq, writerRel));

        // Exclusion: reader and writer intervals do not overlap
        builder.addAssert(builder.mkOr(
            builder.mkLt(readerRel, writerAcq),   // reader finishes before writer starts
            builder.mkLt(writerRel, readerAcq)    // writer finishes before reader starts
        ));
    }

    /**
     * Encodes the havoc of heap state for an optimistic read operation.
     *
     * <p>Optimistic reads ({@code tryOptimisticRead()}) do not participate in SMT-LIB
     * mutual exclusion — any field may be mutated during the optimistic read window,
     * but {@code validate(stamp)} will detect this and trigger a retry. Since SMT-LIB
     * has no runtime validate operation, this method simply havocs the named fields
     * by declaring an unconstrained Bool constant per field.</p>
     *
     * @param fieldNames List of field names to havoc. Must not be null.
     * @throws NullPointerException if fieldNames is null
     */
    public void encodeOptimisticReadHavoc(@NonNull List<String> fieldNames) {
        // An empty list declares nothing; each field yields one Bool constant named "havoc_" plus
        // the sanitized name.
        Objects.requireNonNull(fieldNames, "fieldNames must not be null");

        // Names that sanitize to the same text, such as "a.b" and "a_b", or repeated entries
        // produce the same constant name and so are declared twice.
        for (String field : fieldNames) {
            String sanitized = sanitize(field);
            String havocName = "havoc_" + sanitized;
            // No assert touches the constant, so the solver may pick either value for it.
            builder.declareConst(havocName, SmtLibSort.BOOL);
        }
    }

    /**
     * Encodes tryReadLock() conditional acquisition for StampedLock.
     *
     * <p>{@code tryReadLock(timeout, unit)} returns a non-zero stamp if successful,
     * or 0 if timed out. In SMT-LIB, this is modeled with a boolean success variable:</p>
     *
     * <pre>
     * (declare-const tryReadLock_success Bool)
     * (assert (=> tryReadLock_success (< acq rel)))
     * (assert (=> (not tryReadLock_success) (= acq rel)))  ; zero-length interval = never held
     * </pre>
     *
     * @param lockExpression The StampedLock variable name. Must not be null.
     * @param threadId Thread identifier. Must not be null.
     * @param index Sequence number for uniqueness.
     * @throws NullPointerException if lockExpression or threadId is null
     */
    public void encodeTryReadLockConditional(
            @NonNull String lockExpression,
            @NonNull String threadId,
            int index) {
        Objects.requireNonNull(lockExpression, "lockExpression must not be null");
        Objects.requireNonNull(threadId, "threadId must not be null");

        // The lock is sanitized but the thread id is inserted as is, so the thread id must already
        // be a legal SMT-LIB symbol fragment.
        String tryResultVar = "tryReadLock_" + sanitize(lockExpression) + "_" + threadId + "_" + index;
        builder.declareConst(tryResultVar, SmtLibSort.BOOL);

        // Acquire and release use the same index; the "acq" and "rel" parts keep their names
        // distinct.
        String acqName = declareReadClock(threadId, lockExpression, "acq", index);
        String relName = declareReadClock(threadId, lockExpression, "rel", index);

        SmtLibTerm tryResult = SmtLibTerm.variable(tryResultVar, SmtLibSort.BOOL);
        SmtLibTerm acqTerm = clockTerm(acqName);
        SmtLibTerm relTerm = clockTerm(relName);

        builder.comment("StampedLock tryReadLock conditional: lock held only when stamp != 0");
        // On success the interval is strictly positive, like a held read lock.
        builder.addAssert(builder.mkImplies(tryResult, builder.mkLt(acqTerm, relTerm)));
        // On failure acq equals rel, so with strict "<" in the exclusion asserts a zero-length
        // interval can still sit on either side of another interval.
        builder.addAssert(builder.mkImplies(
            builder.mkNot(tryResult),
            builder.mkEq(acqTerm, relTerm)  // degenerate zero-length interval
        ));
    }

    /**
     * Encodes tryConvertToWriteLock() atomic conversion for StampedLock.
     *
     * <p>{@code tryConvertToWriteLock(stamp)} atomically upgrades from read to write lock.
     * In SMT-LIB, models this as: the read lock is released and write lock acquired atomically.
     * On failure (returns 0 stamp), the write lock interval is degenerate.</p>
     *
     * @param lockExpression The StampedLock variable name. Must not be null.
     * @param threadId Thread identifier. Must not be null.
     * @param index Sequence number for the read lock being converted.
     * @throws NullPointerException if lockExpression or threadId is null
     */
    public void encodeTryConvertToWriteLock(
            @NonNull String lockExpression,
            @NonNull String threadId,
            int index) {
        Objects.requireNonNull(lockExpression, "lockExpression must not be null");
        Objects.requireNonNull(threadId, "threadId must not be null");

        String convertVar = "convertToWrite_" + sanitize(lockExpression) + "_" + threadId + "_" + index;
        builder.declareConst(convertVar, SmtLibSort.BOOL);

        String readRelName = declareReadClock(threadId, lockExpression, "rel", index);
        String writeAcqName = declareWriteClock(threadId, lockExpression, "acq", index);
        // The write release takes index + 1, so at Integer.MAX_VALUE this wraps to
        // Integer.MIN_VALUE; the write acquire keeps the read lock's index.
        String writeRelName = declareWriteClock(threadId, lockExpression, "rel", index + 1);

        SmtLibTerm convertSuccess = SmtLibTerm.variable(convertVar, SmtLibSort.BOOL);
        SmtLibTerm readRel = clockTerm(readRelName);
        SmtLibTerm writeAcq = clockTerm(writeAcqName);
        SmtLibTerm writeRel = clockTerm(writeRelName);

        builder.comment("StampedLock tryConvertToWriteLock upgrade: " + threadId + " on " + lockExpression);

        // On success: read lock released, write lock acquired
        builder.addAssert(builder.mkImplies(convertSuccess, builder.mkAnd(
            builder.mkLt(readRel, writeAcq),    // read released before write acquired
            builder.mkLt(writeAcq, writeRel)    // write lock well-formed
        )));
        // On failure: write lock has degenerate zero-length interval
        builder.addAssert(builder.mkImplies(
            builder.mkNot(convertSuccess),
            builder.mkEq(writeAcq, writeRel)
        ));

        // Unconstrained failure bit for the conversion
        String havocName = "havoc_convert_fail_" + sanitize(lockExpression) + "_" + threadId + "_" + index;
        // This constant is declared but no assert here refers to it.
        builder.declareConst(havocName, SmtLibSort.BOOL);
    }

    // =========================================================================
    // Private helpers
    // =========================================================================

    private @NonNull String declareWriteClock(
            @NonNull String thread,
            @NonNull String lock,
            @NonNull String action,
            int index) {
        // The lock is sanitized here, so "this.lock" becomes "this_lock" in write clock names.
        String eventName = "stamped_write_" + action + "_" + sanitize(lock) + "_" + thread + "_" + index;
        return hbEncoder.declareClockConstant(eventName);
    }

    private @NonNull String declareReadClock(
            @NonNull String thread,
            @NonNull String lock,
            @NonNull String action,
            int index) {
        // Read clock names embed the lock text exactly as passed.
        String eventName = "stamped_read_" + action + "_" + lock + "_" + thread + "_" + index;
        return hbEncoder.declareClockConstant(eventName);
    }

    private @NonNull SmtLibTerm clockTerm(@NonNull String clockName) {
        return SmtLibTerm.variable(clockName, SmtLibSort.INT);
    }

    private static @NonNull String sanitize(@NonNull String s) {
        // Every character outside ASCII letters, digits and underscore becomes "_", for example
        // "a.b[0]" becomes "a_b_0_". The mapping is not one-to-one.
        return s.replaceAll("[^a-zA-Z0-9_]", "_");
    }
}
