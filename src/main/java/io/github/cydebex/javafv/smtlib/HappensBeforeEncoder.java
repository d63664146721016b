package io.github.cydebex.javafv.smtlib;

import io.github.cydebex.javafv.analyzer.ForkInfo;
import io.github.cydebex.javafv.analyzer.JoinInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Encodes happens-before relationships for concurrent Java programs in SMT-LIB.
 *
 * <p>This class implements the core concurrency memory model encoding using logical
 * clock constraints and happens-before ordering axioms. Each event in the concurrent
 * program gets a logical clock timestamp, and HB relationships are encoded as temporal
 * ordering constraints.
 *
 * <p><strong>Core Encoding Strategy:</strong>
 * <ul>
 *   <li><strong>Logical Clocks</strong>: Each event has an integer clock value</li>
 *   <li><strong>Clock Naming</strong>: Clock constants are named "clock_{eventName}" or "clock_{type}_{id}"</li>
 *   <li><strong>HB Constraints</strong>: Happens-before relationships are encoded as clock_of(a) < clock_of(b)</li>
 *   <li><strong>Transitivity</strong>: Enforced by default while solving (a < b < c implies a < c)</li>
 * </ul>
 *
 * <p><strong>JMM Happens-Before Rules:</strong>
 *
 * <h3>Monitor Lock (synchronized)</h3>
 * <pre>
 * unlock(m) happens-before lock(m)
 * </pre>
 * Example: Release counter lock before acquiring writer lock
 *
 * <h3>Thread Start</h3>
 * <pre>
 * Thread.start() happens-before any action in the started thread
 * </pre>
 * Example: main thread [spawn fork_0] < fork_0 thread [complete_0] < [join]
 *
 * <h3>Thread Join</h3>
 * <pre>
 * All actions in thread happen-before Thread.join() returns
 * </pre>
 * Example: fork_0 thread [complete_0] < main thread [join]
 *
 * <h3>Program Order</h3>
 * <pre>
 * Within a single thread, program order is preserved
 * </pre>
 * Example: fork_0 [start] < fork_0 [middle] < fork_0 [end]
 *
 * <h3>Volatile Variables</h3>
 * <pre>
 * Volatile write happens-before volatile read
 * </pre>
 * Example: write(volatile_var) < read(volatile_var)
 *
 * <h3>Lock API (java.util.concurrent.locks.Lock)</h3>
 * <pre>
 * lock.unlock() happens-before lock.lock()
 * </pre>
 *
 * <p><strong>Encoding Example:</strong></p>
 * <pre>{@code
 * // Example: fork_0 thread completes before main thread joins
 * fork_0 thread:   start -> [work] -> complete_0 (clock=5)
 * main thread:     spawn fork_0 (clock=3) -> ... -> join (clock=10)
 *
 * HappensBeforeEncoder encoder = new HappensBeforeEncoder(builder);
 *
 * // HB constraints
 * encoder.encodeForkJoinRelationships(
 *   List.of(new ForkInfo("fork_0", "complete_0")),
 *   new JoinInfo("join")
 * );
 *
 * // Generated SMT-LIB:
 * // (declare-const clock_join Int)
 * // (declare-const clock_fork_0 Int)
 * // (declare-const clock_complete_0 Int)
 * // (assert (< clock_fork_0 clock_complete_0))
 * // (assert (< clock_complete_0 clock_join))
 * }</pre>
 *
 * <p><strong>Byte-for-Byte SMT-LIB Examples:</strong>
 * <pre>{@code
 * ; Example 1: Declare logical clock for event
 * (declare-const clock_lock_a_fork_0_tracker Int)
 *
 * ; Example 2: Monitor HB (release -> acquire)
 * (assert (< clock_unlock_a_fork_0_tracker clock_lock_b_fork_0_tracker))
 *
 * ; Example 3: Fork-join HB (fork -> complete -> join)
 * (assert (< clock_fork_0 clock_complete_0))
 * (assert (< clock_complete_0 clock_join))
 *
 * ; Example 4: Program order within thread
 * (assert (< clock_fork_0_start clock_fork_0_middle))
 * (assert (< clock_fork_0_middle clock_fork_0_end))
 * }</pre>
 *
 * <p><strong>Design:</strong>
 * This class follows SOLID and GRASP principles:
 * <ul>
 *   <li><strong>SRP</strong>: Only encodes HB relationships as logical clock constraints</li>
 *   <li><strong>IoC</strong>: SmtLibBuilder injected via constructor</li>
 *   <li><strong>Creator</strong>: Creates clock constants via declareClockConstant()</li>
 *   <li>Holds reference to SmtLibBuilder</li>
 *   <li>Deterministic output</li>
 * </ul>
 *
 * @see JMMAxiomGenerator
 * @see ThreadModelEncoder
 * @see ForkInfo
 * @see JoinInfo
 */
public final class HappensBeforeEncoder {

    /**
     * Every clock constant is this prefix plus the event name, so declareClockConstant and
     * clockTerm must keep using this same prefix. If either changed on its own, asserts would
     * reference constants that were never declared.
     */
    private static final String CLOCK_PREFIX = "clock_";

    /**
     * This is shared with other encoders, and every declaration and assert lands in this builder's
     * command stream in call order.
     */
    private final SmtLibBuilder builder;

    /**
     * Clock constant names already declared through this encoder.
     */
    private final Set<String> declaredClocks = new HashSet<>();

    /**
     * Constructs a HappensBeforeEncoder with the specified SMT-LIB builder.
     *
     * <p>The SmtLibBuilder is injected via constructor (Dependency Injection).
     * The builder accumulates SMT-LIB commands and can be used to generate
     * the final SMT-LIB script.
     *
     * @param builder the SMT-LIB builder to use (must not be null)
     * @throws NullPointerException if builder is null
     */
    public HappensBeforeEncoder(@NonNull SmtLibBuilder builder) {
        // A null builder is rejected here, so later calls never need to check for it.
        this.builder = Objects.requireNonNull(builder, "builder");
    }

    /**
     * Declares a logical clock constant for an event.
     *
     * <p>Each event in the concurrent program gets an integer clock constant.
     * The clock constant name follows the pattern "clock_{eventName}" and
     * represents the logical timestamp of that event in the execution trace.
     *
     * <p><strong>Example:</strong>
     * <pre>{@code
     * declareClockConstant("fork_0");
     * // Generates: (declare-const clock_fork_0 Int)
     *
     * declareClockConstant("unlock_a_fork_0_tracker");
     * // Generates: (declare-const clock_unlock_a_fork_0_tracker Int)
     * }</pre>
     *
     * @param eventName the name of the event
     * @return the clock constant name
     * @throws NullPointerException if eventName is null
     */
    public @NonNull String declareClockConstant(@NonNull String eventName) {
        Objects.requireNonNull(eventName, "eventName");
        // For example, event "fork_0" yields "clock_fork_0". The same concatenation is in
        // clockTerm, so the declared name and the referenced name agree.
        String clockName = CLOCK_PREFIX + eventName;
        // The declaration is emitted only on the first call for a given event name. Later calls,
        // from this or another method of this encoder, reuse the existing constant.
        if (declaredClocks.add(clockName)) {
            builder.declareConst(clockName, SmtLibSort.INT);
        }
        // The returned name lets callers build a term without recomputing the prefix.
        return clockName;
    }

    /**
     * Encodes fork-join relationships as happens-before constraints.
     *
     * <p>For each fork (thread spawn), generates constraints establishing:
     * <ul>
     *   <li>fork_clock < complete_clock (fork happens before thread completes)</li>
     *   <li>complete_clock < join_clock (all thread actions complete before main joins)</li>
     * </ul>
     *
     * <p>This implements the JMM rule: Thread.start() happens-before any action
     * in the started thread, and all actions in a thread happen-before Thread.join().
     *
     * <p><strong>Example:</strong>
     * <pre>{@code
     * // Two threads forked, both joined
     * List<ForkInfo> forks = List.of(
     *   new ForkInfo("fork_0", "complete_0"),
     *   new ForkInfo("fork_1", "complete_1")
     * );
     * JoinInfo join = new JoinInfo("join");
     *
     * encoder.encodeForkJoinRelationships(forks, join);
     *
     * // Generates:
     * // (declare-const clock_join Int)
     * // (declare-const clock_fork_0 Int)
     * // (declare-const clock_complete_0 Int)
     * // (assert (< clock_fork_0 clock_complete_0))  ; fork_0 -> complete_0
     * // (assert (< clock_complete_0 clock_join))    ; complete_0 -> join
     * // (declare-const clock_fork_1 Int)
     * // (declare-const clock_complete_1 Int)
     * // (assert (< clock_fork_1 clock_complete_1))  ; fork_1 -> complete_1
     * // (assert (< clock_complete_1 clock_join))    ; complete_1 -> join
     * }</pre>
     *
     * @param forks the list of fork operations
     * @param join the join operation
     * @throws NullPointerException if forks or join is null
     */
    public void encodeForkJoinRelationships(@NonNull List<ForkInfo> forks, @NonNull JoinInfo join) {
        // Both arguments are checked before anything is emitted, so a null never leaves a
        // half-written encoding in the builder.
        Objects.requireNonNull(forks, "forks");
        Objects.requireNonNull(join, "join");

        // Declare join clock
        declareClockConstant("join");
        // The join term is built once and shared by every fork, so all threads' completion clocks
        // bound the same join clock.
        SmtLibTerm joinTerm = clockTerm("join");

        // Encode fork -> complete -> join for each thread
        for (int i = 0; i < forks.size(); i++) {
            // Each iteration declares constants not yet declared. Calling this method twice reuses
            // clock_join and clock_fork_0 and so on.
            String forkClock = declareClockConstant("fork_" + i);
            String completeClock = declareClockConstant("complete_" + i);

            // The declared name is wrapped directly instead of going through clockTerm, which
            // would produce the same name again.
            SmtLibTerm forkTerm = SmtLibTerm.variable(forkClock, SmtLibSort.INT);
            SmtLibTerm completeTerm = SmtLibTerm.variable(completeClock, SmtLibSort.INT);

            // fork_clock < complete_clock
            builder.addAssert(builder.mkLt(forkTerm, completeTerm));

            // complete_clock < join_clock
            builder.addAssert(builder.mkLt(completeTerm, joinTerm));
        }
    }

    /**
     * Encodes task ordering constraints (e.g., task dependencies).
     *
     * <p>Generates a constraint that taskA's completion happens-before taskB's start.
     *
     * <p><strong>Note:</strong> The constraint assumes a simple "complete" -> "fork"
     * relationship between tasks.
     *
     * <p><strong>Example:</strong>
     * <pre>{@code
     * encoder.encodeTaskOrdering("taskA", "taskB");
     *
     * // Generates:
     * // (declare-const clock_complete_taskA Int)
     * // (declare-const clock_fork_taskB Int)
     * // (assert (< clock_complete_taskA clock_fork_taskB))
     * }</pre>
     *
     * @param taskA the first task
     * @param taskB the second task
     * @throws NullPointerException if taskA or taskB is null
     */
    public void encodeTaskOrdering(@NonNull String taskA, @NonNull String taskB) {
        // Both names are checked before any declaration, so nothing is emitted for a bad call.
        Objects.requireNonNull(taskA, "taskA");
        Objects.requireNonNull(taskB, "taskB");

        // taskA complete < taskB fork
        String completeA = declareClockConstant("complete_" + taskA);
        // The prefixes here give distinct names, such as clock_complete_taskA and
        // clock_fork_taskB. For them to order against fork-join clocks, the task names must match
        // what those encoders used, for example "0" for fork_0.
        String forkB = declareClockConstant("fork_" + taskB);

        SmtLibTerm completeATerm = SmtLibTerm.variable(completeA, SmtLibSort.INT);
        SmtLibTerm forkBTerm = SmtLibTerm.variable(forkB, SmtLibSort.INT);

        // complete_A < fork_B
        builder.addAssert(builder.mkLt(completeATerm, forkBTerm));
    }

    /**
     * Generates a comment about transitivity.
     *
     * <p>Comments are used to document which axioms are included (when transitivity
     * is NOT explicitly added as an axiom, relying on solver-level transitivity).
     */
    public void generateTransitivityComment() {
        // Only a comment line is emitted. No transitivity axiom is added, because integer < is
        // already transitive for the solver.
        builder.comment("Transitivity: a < b < c implies a < c");
    }

    /**
     * Encodes a monitor lock happens-before edge: unlock -> lock.
     *
     * <p>Implements JMM rule: Release of a monitor happens-before subsequent
     * acquisition of the same monitor by another thread.
     *
     * <p><strong>Example:</strong>
     * <pre>{@code
     * encoder.encodeMonitorHappensBeforeEdge(
     *   "unlock_a_fork_0_tracker",
     *   "lock_b_fork_0_tracker",
     *   "tracker"
     * );
     *
     * // Generates:
     * // (declare-const clock_unlock_a_fork_0_tracker Int)
     * // (declare-const clock_lock_b_fork_0_tracker Int)
     * // (assert (< clock_unlock_a_fork_0_tracker clock_lock_b_fork_0_tracker))
     * }</pre>
     *
     * @param unlockEvent the unlock event name
     * @param lockEvent the lock event name
     * @param monitorId the monitor identifier
     * @throws NullPointerException if any parameter is null
     */
    public void encodeMonitorHappensBeforeEdge(
            @NonNull String unlockEvent,
            @NonNull String lockEvent,
            @NonNull String monitorId) {
        // All three names are checked before the first declaration, so a null leaves the builder
        // untouched.
        Objects.requireNonNull(unlockEvent, "unlockEvent");
        Objects.requireNonNull(lockEvent, "lockEvent");
        // monitorId appears only in the emitted comment and does not affect any constraint.
        Objects.requireNonNull(monitorId, "monitorId");

        // Declarations must come before the assert that uses them, or the script references
        // undeclared constants. An event shared by two edges is declared only once.
        declareClockConstant(unlockEvent);
        declareClockConstant(lockEvent);

        // The comment precedes the assert so the script reads edge by edge.
        builder.comment("JMM HB: unlock(" + monitorId + ") -> lock(" + monitorId + ")");

        // Using the strict < means the two events can never share a clock value.
        builder.addAssert(
            builder.mkLt(
                clockTerm(unlockEvent),
                clockTerm(lockEvent)
            )
        );
    }

    /**
     * Encodes a thread start happens-before edge: Thread.start() -> first action.
     *
     * <p>Implements JMM rule: Thread.start() happens-before any action in the
     * started thread.
     *
     * @param startCallEvent the Thread.start() call event name
     * @param firstThreadAction the first action event in the thread
     * @throws NullPointerException if any parameter is null
     */
    public void encodeThreadStartEdge(
            @NonNull String startCallEvent,
            @NonNull String firstThreadAction) {
        // Both names are checked before anything is emitted.
        Objects.requireNonNull(startCallEvent, "startCallEvent");
        Objects.requireNonNull(firstThreadAction, "firstThreadAction");

        // These declarations must come before the assert below.
        declareClockConstant(startCallEvent);
        declareClockConstant(firstThreadAction);

        builder.comment("JMM HB: Thread.start() -> first action in thread");

        // startCallEvent is strictly less than firstThreadAction. Later actions are ordered only
        // if program-order edges are added separately.
        builder.addAssert(
            builder.mkLt(
                clockTerm(startCallEvent),
                clockTerm(firstThreadAction)
            )
        );
    }

    /**
     * Encodes a thread join happens-before edge: last action -> Thread.join().
     *
     * <p>Implements JMM rule: All actions in the joined thread happen-before
     * Thread.join() returns.
     *
     * @param lastThreadAction the last action event in the thread
     * @param joinReturnEvent the Thread.join() return event name
     * @throws NullPointerException if any parameter is null
     */
    public void encodeThreadJoinEdge(
            @NonNull String lastThreadAction,
            @NonNull String joinReturnEvent) {
        // Both names are checked before anything is emitted.
        Objects.requireNonNull(lastThreadAction, "lastThreadAction");
        Objects.requireNonNull(joinReturnEvent, "joinReturnEvent");

        // These declarations must come before the assert below.
        declareClockConstant(lastThreadAction);
        declareClockConstant(joinReturnEvent);

        builder.comment("JMM HB: last action in thread -> Thread.join()");

        // Only the named last action is bounded by the join. Earlier actions reach the join
        // through program-order edges by transitivity.
        builder.addAssert(
            builder.mkLt(
                clockTerm(lastThreadAction),
                clockTerm(joinReturnEvent)
            )
        );
    }

    /**
     * Encodes a program order happens-before edge between sequential events.
     *
     * <p>Implements JMM rule: Within a single thread, program order is preserved.
     * If action A appears before action B in the thread's program order, then
     * A happens-before B.
     *
     * @param earlierEvent the earlier event in program order
     * @param laterEvent the later event in program order
     * @throws NullPointerException if any parameter is null
     */
    public void encodeProgramOrderEdge(
            @NonNull String earlierEvent,
            @NonNull String laterEvent) {
        // Both names are checked before anything is emitted.
        Objects.requireNonNull(earlierEvent, "earlierEvent");
        Objects.requireNonNull(laterEvent, "laterEvent");

        // A chain of calls such as start→middle→end declares middle only once.
        declareClockConstant(earlierEvent);
        declareClockConstant(laterEvent);

        // Unlike the other edge methods, this one emits no explanatory comment line.
        builder.addAssert(
            builder.mkLt(
                clockTerm(earlierEvent),
                clockTerm(laterEvent)
            )
        );
    }

    /**
     * Encodes a volatile variable happens-before edge: volatile write -> volatile read.
     *
     * <p>Implements JMM rule: A volatile write happens-before any volatile read.
     *
     * <p><strong>Example:</strong>
     * <pre>{@code
     * encoder.encodeVolatileHappensBeforeEdge(
     *   "volatile_write_x_fork_0",
     *   "volatile_read_x_fork_1",
     *   "x"
     * );
     *
     * // Generates:
     * // (declare-const clock_volatile_write_x_fork_0 Int)
     * // (declare-const clock_volatile_read_x_fork_1 Int)
     * // (assert (< clock_volatile_write_x_fork_0 clock_volatile_read_x_fork_1))
     * }</pre>
     *
     * @param writeEvent the volatile write event
     * @param readEvent the volatile read event
     * @param fieldName the volatile field name
     * @throws NullPointerException if any parameter is null
     */
    public void encodeVolatileHappensBeforeEdge(
            @NonNull String writeEvent,
            @NonNull String readEvent,
            @NonNull String fieldName) {
        // All three names are checked before anything is emitted.
        Objects.requireNonNull(writeEvent, "writeEvent");
        Objects.requireNonNull(readEvent, "readEvent");
        // fieldName is used only for the emitted comment.
        Objects.requireNonNull(fieldName, "fieldName");

        declareClockConstant(writeEvent);
        declareClockConstant(readEvent);

        // The comment precedes the assert so the script reads edge by edge.
        builder.comment("JMM HB: volatile write(" + fieldName + ") -> volatile read(" + fieldName + ")");

        // Only the one write–read pair passed in is ordered. Nothing here relates it to other
        // accesses of the field.
        builder.addAssert(
            builder.mkLt(
                clockTerm(writeEvent),
                clockTerm(readEvent)
            )
        );
    }

    /**
     * Encodes a Lock API happens-before edge: unlock() -> lock().
     *
     * <p>Implements JMM rule for java.util.concurrent.locks.Lock:
     * Lock.unlock() happens-before Lock.lock() (or Lock.tryLock() that succeeds).
     *
     * <p><strong>Example:</strong>
     * <pre>{@code
     * encoder.encodeLockHappensBeforeEdge(
     *   "lock_unlock_shared_resource_fork_0",
     *   "lock_lock_shared_resource_fork_1",
     *   "shared_resource"
     * );
     *
     * // Generates:
     * // (declare-const clock_lock_unlock_shared_resource_fork_0 Int)
     * // (declare-const clock_lock_lock_shared_resource_fork_1 Int)
     * // (assert (< clock_lock_unlock_shared_resource_fork_0 clock_lock_lock_shared_resource_fork_1))
     * }</pre>
     *
     * @param unlockEvent the lock unlock event
     * @param lockEvent the lock lock event
     * @param lockExpression the lock expression identifier
     * @throws NullPointerException if any parameter is null
     */
    public void encodeLockHappensBeforeEdge(
            @NonNull String unlockEvent,
            @NonNull String lockEvent,
            @NonNull String lockExpression) {
        // All three names are checked before anything is emitted.
        Objects.requireNonNull(unlockEvent, "unlockEvent");
        Objects.requireNonNull(lockEvent, "lockEvent");
        // lockExpression is used only for the emitted comment.
        Objects.requireNonNull(lockExpression, "lockExpression");

        declareClockConstant(unlockEvent);
        declareClockConstant(lockEvent);

        builder.comment("JMM HB: Lock.unlock(" + lockExpression + ") -> Lock.lock(" + lockExpression + ")");

        // The emitted constraint has the same shape as a monitor edge. Only the comment line
        // differs.
        builder.addAssert(
            builder.mkLt(
                clockTerm(unlockEvent),
                clockTerm(lockEvent)
            )
        );
    }

    /**
     * Generates a logical clock term for an event.
     *
     * <p>This utility method creates the SMT-LIB variable term for an event's
     * logical clock timestamp. Used internally to create consistent clock
     * references across constraints.
     *
     * <p><strong>Example:</strong>
     * <pre>{@code
     * SmtLibTerm clock = encoder.clockTerm("fork_0");
     * // Returns: SmtLibTerm.variable("clock_fork_0", SmtLibSort.INT)
     * }</pre>
     *
     * @param eventName the event name
     * @return the clock term (SmtLibTerm)
     * @throws NullPointerException if eventName is null
     */
    public @NonNull SmtLibTerm clockTerm(@NonNull String eventName) {
        // This only builds a term and declares nothing. The caller must ensure the constant was
        // declared through declareClockConstant.
        Objects.requireNonNull(eventName, "eventName");
        String clockName = CLOCK_PREFIX + eventName;
        return SmtLibTerm.variable(clockName, SmtLibSort.INT);
    }
}
