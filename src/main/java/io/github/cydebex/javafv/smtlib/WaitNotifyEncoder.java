package io.github.cydebex.javafv.smtlib;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Encodes Java Memory Model (JMM) happens-before constraints for Object.wait()/notify() operations.
 *
 * <p>This component transforms JMM specification for wait()/notify() synchronization into SMT-LIB2 constraints,
 * ensuring formal verification of JLS 17.2 (wait-set synchronization).
 *
 * <p><strong>Wait-Notify Synchronization:</strong>
 * <p>When thread T1 calls notify() or notifyAll() and thread T2's wait() returns, a synchronization
 * edge is established from the notify action to the wait return action.
 *
 * <p><strong>Monitor Release/Reacquire Pattern:</strong>
 * <p>When a thread calls wait():
 * <ul>
 *   <li>Pre-wait: Releases monitor M</li>
 *   <li>Wait: Blocks on wait-set of M</li>
 *   <li>Spurious wakeup: May return without notify (rare but allowed by JLS)</li>
 *   <li>Post-wait: Reacquires monitor M</li>
 * </ul>
 *
 * <p><strong>Example Usage:</strong>
 * <pre>
 * WaitNotifyEncoder waitNotifyEncoder = new WaitNotifyEncoder(builder, hbEncoder);
 *
 * // Encode notify-wait synchronization
 * waitNotifyEncoder.encodeNotifyHappensBeforeWait("monitor1", "T1", 0, "T2", 0);
 *
 * // Havoc shared variables after wait
 * waitNotifyEncoder.encodePostWaitHavoc("monitor1", "T2", 0, List.of("field1", "field2"));
 * </pre>
 *
 * <p><strong>Spurious Wakeup Handling:</strong>
 * <p>JLS 17.2.1 permits wait() to return without notify (spurious wakeup). It is
 * NOT sound to assume a synchronization happens-before edge in the spurious wakeup case.
 * We model this by havocing shared variables after wait() returns.
 *
 * @see HappensBeforeEncoder JMM happens-before encoder
 */
public final class WaitNotifyEncoder {
    /**
     * Clock constants come from hbEncoder; the builder is used only for comments, asserts and
     * havoc declarations.
     */
    private final SmtLibBuilder builder;
    private final HappensBeforeEncoder hbEncoder;

    /**
     * Creates a new wait/notify encoder.
     *
     * @param builder the SMT-LIB builder for AST construction
     * @param hbEncoder the happens-before encoder for clock ordering
     * @throws NullPointerException if any parameter is null
     */
    public WaitNotifyEncoder(@NonNull SmtLibBuilder builder, @NonNull HappensBeforeEncoder hbEncoder) {
        // Both dependencies are checked here so that the encode methods can use them without null
        // checks.
        this.builder = Objects.requireNonNull(builder, "builder must not be null");
        this.hbEncoder = Objects.requireNonNull(hbEncoder, "hbEncoder must not be null");
    }

    /**
     * Encodes notify-return synchronization edge: notify() HB wait() return.
     *
     * <p>When thread T1 calls notify() or notifyAll() on monitor M, and thread T2's wait() call
     * on monitor M returns (wakes up), the JMM establishes a synchronization edge:
     * <pre>
     * Thread 1: synchronized(M) { notify() }
     *    ---->
     * Thread 2: synchronized(M) { wait() returns }
     * </pre>
     *
     * <p>This means:
     * <ul>
     *   <li>All writes by T1 before notify() are visible to T2 after wait(returns)</li>
     *   <li>Clock(notify) HB clock(wait_return)</li>
     * </ul>
     *
     * <p>JLS 17.2: "An unlock on monitor M synchronizes-with any subsequent lock on M
     * (for any thread)". This includes the unlock from wait() and the re-lock after wake.
     *
     * @param monitorId the monitor lock identifier
     * @param notifyThread the thread calling notify/notifyAll
     * @param notifyIndex the index of the notify event in the thread's execution
     * @param waitThread the thread whose wait() returns
     * @param waitIndex the index of the wait event in the thread's execution
     * @throws NullPointerException if any string parameter is null
     */
    public void encodeNotifyHappensBeforeWait(@NonNull String monitorId,
                                               @NonNull String notifyThread,
                                               int notifyIndex,
                                               @NonNull String waitThread,
                                               int waitIndex) {
        Objects.requireNonNull(monitorId, "monitorId must not be null");
        Objects.requireNonNull(notifyThread, "notifyThread must not be null");
        Objects.requireNonNull(waitThread, "waitThread must not be null");

        // Declare clock for notify event
        String notifyEventName = "notify_" + sanitize(monitorId) + "_" +
                                 notifyThread + "_" + notifyIndex;
        // The declared clock name returned by hbEncoder is used below instead of the raw event
        // name, since the two may differ.
        String notifyClockName = hbEncoder.declareClockConstant(notifyEventName);

        // Declare clock for wait return event
        String waitEventName = "wait_" + sanitize(monitorId) + "_" +
                               waitThread + "_" + waitIndex;
        String waitClockName = hbEncoder.declareClockConstant(waitEventName);

        // Add comment
        builder.comment("JMM HB: notify(" + monitorId + ") -> wait(" + monitorId + ") wakeup");

        // Assert notify clock < wait clock (happens-before ordering)
        builder.addAssert(
            builder.mkLt(
                SmtLibTerm.variable(notifyClockName, SmtLibSort.INT),
                SmtLibTerm.variable(waitClockName, SmtLibSort.INT)
            )
        );
    }

    /**
     * Encodes post-wait havoc for spurious wakeup semantics.
     *
     * <p>Per JMM, wait() can return either:
     * <ul>
     *   <li>Notified return: Due to notify()/notifyAll(), with full synchronization edge</li>
     *   <li>Spurious return: Without notify, allowed by JLS 17.2.1 (rare but permitted)</li>
     * </ul>
     *
     * <p>For soundness, we must assume the WORST CASE: spurious wakeup with NO synchronization.
     * If the program is correct even in spurious wakeup scenario, it is correct in all cases.
     *
     * <p>After wait() returns, all shared mutable variables are HAVOCED (assumed to have
     * unknown values) due to potential spurious wakeup. This is sound because:
     * <pre>
     * // If this program is correct (no data races) WITHOUT notify HB edge,
     * // it's correct WITH notify. So havoc is conservative but sound.
     * </pre>
     *
     * <p>Example havoc semantics:
     * <pre>
     * Before wait: field = 42
     * wait(timeout) returns (spurious or notified)
     * After wait: field' = unknown (havoc'd)
     * </pre>
     *
     * @param monitorId the monitor lock identifier
     * @param waitThread the thread whose wait() returned
     * @param waitIndex the index of the wait event
     * @param fieldNames the list of shared variable field names to havoc
     * @throws NullPointerException if any parameter is null
     */
    public void encodePostWaitHavoc(@NonNull String monitorId,
                                     @NonNull String waitThread,
                                     int waitIndex,
                                     @NonNull List<String> fieldNames) {
        Objects.requireNonNull(monitorId, "monitorId must not be null");
        Objects.requireNonNull(waitThread, "waitThread must not be null");
        Objects.requireNonNull(fieldNames, "fieldNames must not be null");

        // An empty list returns before the script comment is written, so a wait with no shared
        // fields leaves nothing in the output.
        if (fieldNames.isEmpty()) {
            return;  // No fields to havoc
        }

        // Add comment
        builder.comment("Post-wait HAVOC: fields after wait(" + monitorId + ") on thread " + waitThread);

        // Declare fresh havoc variables for each field
        for (String field : fieldNames) {
            // Example: monitor "lock.a", thread "T2", index 0, field "x" gives
            // "havoc_wait_lock_a_T2_0_x". Calling twice with the same arguments declares the same
            // constant twice.
            String havocName = "havoc_wait_" + sanitize(monitorId) + "_" + waitThread +
                              "_" + waitIndex + "_" + sanitize(field);
            // Each field gets a fresh unconstrained constant, which is what lets the solver assume
            // any value after the wait; the sort is BOOL whatever the field's type.
            builder.declareConst(havocName, SmtLibSort.BOOL);
        }
    }

    /**
     * Encodes the monitor lock lifecycle during wait().
     *
     * <p>When a thread calls wait() on a monitor:
     * <ol>
     *   <li>Monitor is released (as if by exiting synchronized block)</li>
     *   <li>Thread blocks on wait-set</li>
     *   <li>When notified, thread becomes ready to reacquire monitor</li>
     *   <li>Monitor is reacquired (as if by entering synchronized block)</li>
     * </ol>
     *
     * <p>This ensures release < reacquire in monitor lock ordering.
     *
     * @param monitorId the monitor lock identifier
     * @param waitThread the thread calling wait()
     * @param index the index for distinguishing multiple waits on same monitor
     * @throws NullPointerException if any string parameter is null
     */
    public void encodeMonitorReleaseReacquire(@NonNull String monitorId,
                                                @NonNull String waitThread,
                                                int index) {
        Objects.requireNonNull(monitorId, "monitorId must not be null");
        Objects.requireNonNull(waitThread, "waitThread must not be null");

        // Declare release clock
        String relEventName = "wait_rel_" + sanitize(monitorId) + "_" + waitThread + "_" + index;
        String relClockName = hbEncoder.declareClockConstant(relEventName);

        // Declare reacquire clock
        String acqEventName = "wait_acq_" + sanitize(monitorId) + "_" + waitThread + "_" + index;
        String acqClockName = hbEncoder.declareClockConstant(acqEventName);

        // Add comment
        builder.comment("Monitor release/reacquire during wait(" + monitorId + ") by " + waitThread);

        // Assert release < reacquire (monitor semantics)
        builder.addAssert(
            builder.mkLt(
                SmtLibTerm.variable(relClockName, SmtLibSort.INT),
                SmtLibTerm.variable(acqClockName, SmtLibSort.INT)
            )
        );
    }

    /**
     * Encodes timeout handling for wait(timeout) variants.
     *
     * <p>wait(long timeout) calls may return due to:
     * <ul>
     *   <li>Notification (notify/notifyAll)</li>
     *   <li>Timeout expiration (timer fires)</li>
     *   <li>Spurious wakeup (rare)</li>
     * </ul>
     *
     * <p>In all cases, apply same havoc semantics as spurious wakeup:
     * <ul>
     *   <li>No synchronization edge guaranteed</li>
     *   <li>Shared variables must be havoc'd</li>
     * </ul>
     *
     * @param monitorId the monitor lock identifier
     * @param waitThread the thread whose wait(timeout) returned
     * @param index the index of the wait event
     * @throws NullPointerException if any string parameter is null
     */
    public void encodeTimedWaitTimeoutHavoc(@NonNull String monitorId,
                                             @NonNull String waitThread,
                                             int index) {
        Objects.requireNonNull(monitorId, "monitorId must not be null");
        Objects.requireNonNull(waitThread, "waitThread must not be null");

        // Declare boolean indicating timeout expired
        String havocName = "havoc_wait_timeout_" + sanitize(monitorId) + "_" + waitThread + "_" + index;

        builder.comment("Timed wait timeout-expiry HAVOC: " + monitorId + " thread=" + waitThread);

        // Declare havoc boolean for timeout
        builder.declareConst(havocName, SmtLibSort.BOOL);
    }

    /**
     * Sanitizes identifiers for SMT-LIB2 compatibility.
     *
     * @param s the identifier to sanitize
     * @return the sanitized identifier with non-alphanumeric characters replaced by underscores
     */
    private static @NonNull String sanitize(@NonNull String s) {
        // Every character outside ASCII letters, digits and underscore becomes "_". Example:
        // "a.b-c" becomes "a_b_c", and so does "a-b.c", so different ids can map to the same name.
        return s.replaceAll("[^a-zA-Z0-9_]", "_");
    }
}
