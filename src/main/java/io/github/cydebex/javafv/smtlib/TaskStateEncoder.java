package io.github.cydebex.javafv.smtlib;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Encodes StructuredTaskScope lifecycle state to SMT-LIB.
 *
 * <p>This encoder tracks task lifecycle states and enforces constraints:
 *
 * <ul>
 *   <li><strong>Task States:</strong> PENDING(0), RUNNING(1), COMPLETED(2), FAILED(3), CANCELLED(4)</li>
 *   <li><strong>Fork:</strong> Task state initialized to PENDING</li>
 *   <li><strong>Lifecycle:</strong> Task state stays within [PENDING, CANCELLED]</li>
 *   <li><strong>Join:</strong> All tasks reach terminal states (COMPLETED/FAILED/CANCELLED)</li>
 *   <li><strong>Result Access:</strong> task.state == COMPLETED precondition</li>
 *   <li><strong>Policies:</strong> anyTaskSuccessful, allTasksSuccessful</li>
 * </ul>
 *
 * <h2>Example Usage</h2>
 *
 * <pre>{@code
 * TaskStateEncoder encoder = new TaskStateEncoder(builder);
 *
 * // Declare task state
 * encoder.encodeTaskDeclaration("task1");
 *
 * // Fork: initialize to PENDING
 * encoder.encodeForkConstraint("task1");
 *
 * // Task lifecycle constraints
 * encoder.encodeTaskLifecycle("task1");
 *
 * // After join: task must be in terminal state
 * encoder.encodeJoinConstraint(List.of("task1", "task2"));
 * }</pre>
 */
public final class TaskStateEncoder {

    // Task state constants
    public static final int PENDING = 0;
    /**
     * The numbering is significant: every terminal state is at least COMPLETED (2). The join
     * constraint depends on this, so adding a non-terminal state must not give it a value at or
     * above 2.
     */
    public static final int RUNNING = 1;
    public static final int COMPLETED = 2;
    public static final int FAILED = 3;
    public static final int CANCELLED = 4;

    // State bounds
    private static final int MIN_STATE = PENDING;
    private static final int MAX_STATE = CANCELLED;
    /**
     * This is the lowest terminal state, so "state >= 2" means COMPLETED, FAILED or CANCELLED,
     * given that the lifecycle bound keeps the state at or below 4.
     */
    private static final int MIN_TERMINAL_STATE = COMPLETED;
    private final SmtLibBuilder builder;

    /**
     * Creates a new TaskStateEncoder.
     *
     * @param builder SMT-LIB term builder
     * @throws NullPointerException if builder is null
     */
    public TaskStateEncoder(@NonNull SmtLibBuilder builder) {
        this.builder = Objects.requireNonNull(builder, "builder must not be null");
    }

    /**
     * Encodes task state variable declaration.
     *
     * <p>Declares an SMT-LIB constant for the task state.
     *
     * @param taskId unique identifier for the task
     * @throws NullPointerException if taskId is null
     */
    public void encodeTaskDeclaration(@NonNull String taskId) {
        Objects.requireNonNull(taskId, "taskId must not be null");
        // The state name comes from the raw id, so two calls with the same id produce the same
        // constant. The uniqueness promised by the parameter doc falls to the caller.
        builder.declareConst(taskStateName(taskId), SmtLibSort.INT);
    }

    /**
     * Encodes fork constraint: task state initialized to PENDING.
     *
     * <p>After fork, task.state == PENDING (0).
     *
     * @param taskId the task identifier
     * @throws NullPointerException if taskId is null
     */
    public void encodeForkConstraint(@NonNull String taskId) {
        Objects.requireNonNull(taskId, "taskId must not be null");

        // This refers to the constant by name only; it does not check that encodeTaskDeclaration
        // declared it.
        SmtLibTerm taskState = SmtLibTerm.variable(taskStateName(taskId), SmtLibSort.INT);
        SmtLibTerm pendingState = SmtLibTerm.constant(String.valueOf(PENDING), SmtLibSort.INT);

        // task_state == PENDING
        builder.addAssert(builder.mkEq(taskState, pendingState));
    }

    /**
     * Encodes task lifecycle constraint.
     *
     * <p>Task state must be in valid range [PENDING, CANCELLED].
     *
     * @param taskId the task identifier
     * @throws NullPointerException if taskId is null
     */
    public void encodeTaskLifecycle(@NonNull String taskId) {
        Objects.requireNonNull(taskId, "taskId must not be null");

        SmtLibTerm taskState = SmtLibTerm.variable(taskStateName(taskId), SmtLibSort.INT);
        SmtLibTerm minState = SmtLibTerm.constant(String.valueOf(MIN_STATE), SmtLibSort.INT);
        SmtLibTerm maxState = SmtLibTerm.constant(String.valueOf(MAX_STATE), SmtLibSort.INT);

        // task_state >= PENDING
        SmtLibTerm lowerBound = builder.mkGe(taskState, minState);

        // task_state <= CANCELLED
        SmtLibTerm upperBound = builder.mkLe(taskState, maxState);

        // Range constraint: PENDING <= state <= CANCELLED
        builder.addAssert(builder.mkAnd(lowerBound, upperBound));
    }

    /**
     * Encodes join constraint: all tasks reach terminal states.
     *
     * <p>After join completes, every task must be in a terminal state
     * (COMPLETED, FAILED, or CANCELLED).
     *
     * @param taskIds list of task identifiers
     * @throws NullPointerException if taskIds is null
     */
    public void encodeJoinConstraint(@NonNull List<String> taskIds) {
        Objects.requireNonNull(taskIds, "taskIds must not be null");

        if (taskIds.isEmpty()) {
            // An empty list leaves the builder untouched instead of asserting an empty
            // conjunction.
            return; // No tasks, no constraint
        }

        SmtLibTerm minTerminal = SmtLibTerm.constant(String.valueOf(MIN_TERMINAL_STATE), SmtLibSort.INT);

        // For each task: task_state >= COMPLETED (terminal states are >= 2)
        SmtLibTerm[] terminalConstraints = taskIds.stream()
            .map(taskId -> {
                SmtLibTerm taskState = SmtLibTerm.variable(taskStateName(taskId), SmtLibSort.INT);
                // A single id still goes through mkAnd as a one-element array.
                return builder.mkGe(taskState, minTerminal);
            })
            .toArray(SmtLibTerm[]::new);

        // All tasks in terminal states
        builder.addAssert(builder.mkAnd(terminalConstraints));
    }

    /**
     * Encodes result access precondition.
     *
     * <p>Accessing task result requires task.state == COMPLETED.
     * Returns a precondition term that must be proven before result access.
     *
     * @param taskId the task identifier
     * @return precondition term (task.state == COMPLETED)
     * @throws NullPointerException if taskId is null
     */
    public @NonNull SmtLibTerm encodeResultAccessPrecondition(@NonNull String taskId) {
        Objects.requireNonNull(taskId, "taskId must not be null");

        SmtLibTerm taskState = SmtLibTerm.variable(taskStateName(taskId), SmtLibSort.INT);
        SmtLibTerm completedState = SmtLibTerm.constant(String.valueOf(COMPLETED), SmtLibSort.INT);

        // task_state == COMPLETED
        return builder.mkEq(taskState, completedState);
    }

    /**
     * Encodes allTasksSuccessful policy.
     *
     * <p>allTasksSuccessful requires all(task.state == COMPLETED).
     * Returns a term representing this policy condition.
     *
     * @param taskIds list of task identifiers
     * @return conjunction of task states equal to COMPLETED
     * @throws NullPointerException if taskIds is null
     */
    public @NonNull SmtLibTerm encodeAllTasksSuccessful(@NonNull List<String> taskIds) {
        Objects.requireNonNull(taskIds, "taskIds must not be null");

        SmtLibTerm completedState = SmtLibTerm.constant(String.valueOf(COMPLETED), SmtLibSort.INT);

        // For each task: task_state == COMPLETED
        SmtLibTerm[] successConditions = taskIds.stream()
            .map(taskId -> {
                SmtLibTerm taskState = SmtLibTerm.variable(taskStateName(taskId), SmtLibSort.INT);
                return builder.mkEq(taskState, completedState);
            })
            .toArray(SmtLibTerm[]::new);

        // All tasks succeeded
        return builder.mkAnd(successConditions);
    }

    /**
     * Encodes anyTaskSuccessful policy.
     *
     * <p>anyTaskSuccessful requires some(task.state == COMPLETED).
     * Returns a term representing this policy condition.
     *
     * @param taskIds list of task identifiers
     * @return disjunction of task states equal to COMPLETED
     * @throws NullPointerException if taskIds is null
     */
    public @NonNull SmtLibTerm encodeAnyTaskSuccessful(@NonNull List<String> taskIds) {
        Objects.requireNonNull(taskIds, "taskIds must not be null");

        SmtLibTerm completedState = SmtLibTerm.constant(String.valueOf(COMPLETED), SmtLibSort.INT);

        // For each task: task_state == COMPLETED
        SmtLibTerm[] successConditions = taskIds.stream()
            .map(taskId -> {
                SmtLibTerm taskState = SmtLibTerm.variable(taskStateName(taskId), SmtLibSort.INT);
                return builder.mkEq(taskState, completedState);
            })
            .toArray(SmtLibTerm[]::new);

        // At least one task succeeded
        return builder.mkOr(successConditions);
    }

    /**
     * Encodes task state check for FAILED status.
     *
     * <p>Checking if task failed: task.state == FAILED.
     *
     * @param taskId the task identifier
     * @return condition term (task.state == FAILED)
     * @throws NullPointerException if taskId is null
     */
    public @NonNull SmtLibTerm encodeTaskFailed(@NonNull String taskId) {
        Objects.requireNonNull(taskId, "taskId must not be null");

        SmtLibTerm taskState = SmtLibTerm.variable(taskStateName(taskId), SmtLibSort.INT);
        SmtLibTerm failedState = SmtLibTerm.constant(String.valueOf(FAILED), SmtLibSort.INT);

        // task_state == FAILED
        return builder.mkEq(taskState, failedState);
    }

    /**
     * Encodes task state check for CANCELLED status.
     *
     * <p>Checking if task was cancelled: task.state == CANCELLED.
     *
     * @param taskId the task identifier
     * @return condition term (task.state == CANCELLED)
     * @throws NullPointerException if taskId is null
     */
    public @NonNull SmtLibTerm encodeTaskCancelled(@NonNull String taskId) {
        Objects.requireNonNull(taskId, "taskId must not be null");

        SmtLibTerm taskState = SmtLibTerm.variable(taskStateName(taskId), SmtLibSort.INT);
        SmtLibTerm cancelledState = SmtLibTerm.constant(String.valueOf(CANCELLED), SmtLibSort.INT);

        // task_state == CANCELLED
        return builder.mkEq(taskState, cancelledState);
    }

    /**
     * Encodes scope state tracking.
     *
     * <p>StructuredTaskScope has a state variable tracking if it's open or closed.
     *
     * @param scopeVariable the scope variable name
     * @throws NullPointerException if scopeVariable is null
     */
    public void encodeScopeState(@NonNull String scopeVariable) {
        Objects.requireNonNull(scopeVariable, "scopeVariable must not be null");

        // Declare scope state: _is_open (boolean)
        builder.declareConst(scopeVariable + "_is_open", SmtLibSort.BOOL);
    }

    /**
     * Generates task state variable name.
     *
     * @param taskId the task identifier
     * @return SMT-LIB variable name for task state
     */
    private @NonNull String taskStateName(@NonNull String taskId) {
        return "task_state_" + taskId;
    }
}
