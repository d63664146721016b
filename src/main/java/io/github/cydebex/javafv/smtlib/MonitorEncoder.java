package io.github.cydebex.javafv.smtlib;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Encodes synchronized blocks and monitor operations for Java concurrency verification.
 *
 * <p>Handles monitor acquisitions/releases, mutual exclusion, reentrant locking,
 * and adds following edges to the happens-before graph.
 *
 * <p>SMT encoding:
 * <pre>
 * (declare-const clock_T1_enter_m Int)
 * (declare-const clock_T1_exit_m  Int)
 * (assert (&lt; clock_T1_enter_m clock_T1_exit_m))  ; acquire before release
 * (assert (or (&lt; clock_T1_exit_m clock_T2_enter_m)
 *             (&lt; clock_T2_exit_m clock_T1_enter_m)))     ; mutual exclusion
 * </pre>
 *
 * <p>Supports:
 * <ul>
 *   <li>Mutual exclusion on same monitor</li>
 *   <li>Reentrant acquisition (synchronized nested in synchronized)</li>
 *   <li>Synchronized methods (implicit this monitor)</li>
 *   <li>Static synchronized methods (class monitor)</li>
 * </ul>
 *
 * @see HappensBeforeEncoder
 */
public final class MonitorEncoder {

    /**
     * Encodes monitor enter, exit and mutual exclusion as integer clock constraints. The clock
     * names themselves come from the happens-before encoder.
     */
    private static final String CLOCK_PREFIX = "clock_";

    private final SmtLibBuilder builder;
    private final HappensBeforeEncoder hbEncoder;

    /**
     * Creates monitor encoder.
     *
     * @param builder SMT-LIB builder
     * @param hbEncoder Happens-before encoder
     * @throws NullPointerException if any parameter is null
     */
    public MonitorEncoder(@NonNull SmtLibBuilder builder, @NonNull HappensBeforeEncoder hbEncoder) {
        this.builder = Objects.requireNonNull(builder, "builder");
        this.hbEncoder = Objects.requireNonNull(hbEncoder, "hbEncoder");
    }

    /**
     * Encodes mutual exclusion for two threads accessing the same monitor.
     *
     * <p>Asserts that critical sections do not overlap.
     *
     * @param monitorId the monitor identifier
     * @param thread1 first thread name
     * @param t1AcqIndex thread1's acquisition index
     * @param t1RelIndex thread1's release index
     * @param thread2 second thread name
     * @param t2AcqIndex thread2's acquisition index
     * @param t2RelIndex thread2's release index
     * @throws NullPointerException if monitorId, thread1, or thread2 is null
     */
    public void encodeMutualExclusion(
            @NonNull String monitorId,
            @NonNull String thread1, int t1AcqIndex, int t1RelIndex,
            @NonNull String thread2, int t2AcqIndex, int t2RelIndex) {
        Objects.requireNonNull(monitorId, "monitorId");
        Objects.requireNonNull(thread1, "thread1");
        Objects.requireNonNull(thread2, "thread2");

        // Declare clock constants for all acquire/release pairs
        String t1AcqName = declareMonitorClock(thread1, monitorId, "acq", t1AcqIndex);
        String t1RelName = declareMonitorClock(thread1, monitorId, "rel", t1RelIndex);
        String t2AcqName = declareMonitorClock(thread2, monitorId, "acq", t2AcqIndex);
        String t2RelName = declareMonitorClock(thread2, monitorId, "rel", t2RelIndex);

        // Get clock terms
        SmtLibTerm t1Acq = clockTerm(t1AcqName);
        SmtLibTerm t1Rel = clockTerm(t1RelName);
        SmtLibTerm t2Acq = clockTerm(t2AcqName);
        SmtLibTerm t2Rel = clockTerm(t2RelName);

        // Add comment
        builder.comment("Mutual exclusion: " + thread1 + " and " + thread2
                + " on monitor " + monitorId);

        // Assert acquire before release within same thread
        builder.addAssert(builder.mkLt(t1Acq, t1Rel));
        builder.addAssert(builder.mkLt(t2Acq, t2Rel));

        // Assert critical sections don't overlap (mutual exclusion)
        // Either T1 releases before T2 acquires, OR T2 releases before T1 acquires
        builder.addAssert(
            builder.mkOr(
                builder.mkLt(t1Rel, t2Acq),
                builder.mkLt(t2Rel, t1Acq)
            )
        );
    }

    /**
     * Encodes a monitor happens-before edge (following edge on same monitor).
     *
     * <p>Adds HB edge from unlock (rel) to next lock (acq) on same monitor.
     *
     * @param monitorId the monitor identifier
     * @param unlockThread thread that unlocks
     * @param unlockIndex index of unlock event
     * @param lockThread thread that subsequently locks
     * @param lockIndex index of lock event
     * @throws NullPointerException if monitorId, unlockThread, or lockThread is null
     */
    public void encodeMonitorHappensBeforeEdge(
            @NonNull String monitorId,
            @NonNull String unlockThread, int unlockIndex,
            @NonNull String lockThread, int lockIndex) {
        Objects.requireNonNull(monitorId, "monitorId");
        Objects.requireNonNull(unlockThread, "unlockThread");
        Objects.requireNonNull(lockThread, "lockThread");

        // Create event names
        String relEvent = monitorEventName(unlockThread, monitorId, "rel", unlockIndex);
        // Only event names are built here and no clocks are declared, so the matching acquire and
        // release clocks must be declared elsewhere for the edge to refer to them.
        String acqEvent = monitorEventName(lockThread, monitorId, "acq", lockIndex);

        // Add HB edge from unlock to lock
        hbEncoder.encodeMonitorHappensBeforeEdge(relEvent, acqEvent, monitorId);
    }

    /**
     * Encodes reentrant lock acquisition.
     *
     * <p>Declares the thread's hold count for the monitor and asserts it equals
     * the count after acquisition.
     *
     * @param threadId the thread identifier
     * @param monitorId the monitor identifier
     * @param holdCountBefore hold count before reentrant acquisition
     * @param holdCountAfter hold count after reentrant acquisition
     * @throws NullPointerException if threadId or monitorId is null
     */
    public void encodeReentrantAcquisition(
            @NonNull String threadId,
            @NonNull String monitorId,
            int holdCountBefore, int holdCountAfter) {
        Objects.requireNonNull(threadId, "threadId");
        Objects.requireNonNull(monitorId, "monitorId");

        // Declare hold count constant
        String holdCountVar = "monitor_" + monitorId + "_count_" + threadId + "_" + holdCountAfter;
        builder.declareConst(holdCountVar, SmtLibSort.INT);

        // Add reentrant acquisition comment
        builder.comment("Reentrant: " + threadId + " on " + monitorId
                + " count " + holdCountBefore + " -> " + holdCountAfter);

        // Assert hold count equals the count after acquisition
        SmtLibTerm holdCountTerm = SmtLibTerm.variable(holdCountVar, SmtLibSort.INT);
        SmtLibTerm expectedValue = SmtLibTerm.constant(String.valueOf(holdCountAfter), SmtLibSort.INT);
        // Only the count after acquisition is asserted. holdCountBefore appears in the comment
        // only.
        builder.addAssert(builder.mkEq(holdCountTerm, expectedValue));
    }

    /**
     * Encodes synchronized method entry (acquires implicit monitor).
     *
     * <p>Synchronized instance method acquires 'this', synchronized static
     * method acquires class monitor.
     *
     * @param threadId the thread identifier
     * @param className the class containing the method
     * @param isStatic true for static synchronized, false for instance
     * @param acquisitionIndex the acquisition index
     * @throws NullPointerException if threadId or className is null
     */
    public void encodeSynchronizedMethodEntry(
            @NonNull String threadId,
            @NonNull String className,
            boolean isStatic,
            int acquisitionIndex) {
        Objects.requireNonNull(threadId, "threadId");
        Objects.requireNonNull(className, "className");

        // Monitor ID depends on static vs instance
        String monitorId = isStatic ? "class_" + className : "this";

        // Declare acquire event
        declareMonitorClock(threadId, monitorId, "acq", acquisitionIndex);

        // Add synchronized method entry comment
        builder.comment("Synchronized method entry: " + threadId + " on "
                + (isStatic ? "static " : "") + className + " (monitor=" + monitorId + ")");
    }

    /**
     * Encodes synchronized method exit (releases implicit monitor).
     *
     * <p>Exit creates release clock for following edge to next acquisition.
     *
     * @param threadId the thread identifier
     * @param className the class containing the method
     * @param isStatic true for static synchronized, false for instance
     * @param releaseIndex the release index
     * @throws NullPointerException if threadId or className is null
     */
    public void encodeSynchronizedMethodExit(
            @NonNull String threadId,
            @NonNull String className,
            boolean isStatic,
            int releaseIndex) {
        Objects.requireNonNull(threadId, "threadId");
        Objects.requireNonNull(className, "className");

        // Monitor ID depends on static vs instance
        String monitorId = isStatic ? "class_" + className : "this";

        // Declare release event
        declareMonitorClock(threadId, monitorId, "rel", releaseIndex);

        // Add synchronized method exit comment
        builder.comment("Synchronized method exit: " + threadId + " on "
                + (isStatic ? "static " : "") + className + " (monitor=" + monitorId + ")");
    }

    /**
     * Creates monitor event identifier.
     *
     * @param thread the thread name
     * @param monitor the monitor ID
     * @param action "acq" or "rel"
     * @param index the event index
     * @return monitor event name
     */
    private @NonNull String monitorEventName(
            @NonNull String thread,
            @NonNull String monitor,
            @NonNull String action,
            int index) {
        // The action comes first, so acquire and release events of one thread never share a name.
        // Identical arguments always produce the same name.
        return action + "_" + monitor + "_" + thread + "_" + index;
    }

    /**
     * Declares monitor clock constant.
     *
     * @param thread the thread name
     * @param monitor the monitor ID
     * @param action "acq" or "rel"
     * @param index the event index
     * @return clock constant name
     */
    private @NonNull String declareMonitorClock(
            @NonNull String thread,
            @NonNull String monitor,
            @NonNull String action,
            int index) {
        String eventName = monitorEventName(thread, monitor, action, index);
        return hbEncoder.declareClockConstant(eventName);
    }

    /**
     * Creates clock term reference.
     *
     * @param clockName the clock name
     * @return clock term
     */
    private @NonNull SmtLibTerm clockTerm(@NonNull String clockName) {
        // Clocks have sort Int, matching the comparisons built with mkLt.
        return SmtLibTerm.variable(clockName, SmtLibSort.INT);
    }
}
