package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.MethodInvocationTree;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A {@code scope.fork(...)} call inside a structured-concurrency scope.
 *
 * @param taskId identifier of the forked task, {@code task_<index>}; the SMT and ACSL generators
 *     emit it unquoted, so it is always a plain identifier
 * @param forkCall the fork call
 * @param taskBody the source text of the forked task (the fork argument)
 */
public record ForkInfo(
        @NonNull String taskId,
        @NonNull MethodInvocationTree forkCall,
        @NonNull String taskBody) {

    /**
     * @param taskId the task id (must not be null)
     * @param forkCall the fork call (must not be null)
     * @param taskBody the task text (must not be null)
     */
    public ForkInfo {
        Objects.requireNonNull(taskId, "taskId must not be null");
        Objects.requireNonNull(forkCall, "forkCall must not be null");
        Objects.requireNonNull(taskBody, "taskBody must not be null");
    }

    /**
     * Creates the fork info of the fork with the given position in its scope.
     *
     * @param index position of the fork in its scope, starting at 0
     * @param forkCall the fork call
     * @param taskBody the source text of the forked task
     * @return the fork info with task id {@code task_<index>}
     */
    public static @NonNull ForkInfo create(int index, @NonNull MethodInvocationTree forkCall,
                                           @NonNull String taskBody) {
        // A negative index would give `task_-1`, which is not a plain identifier the generators
        // could emit unquoted.
        if (index < 0) {
            throw new IllegalArgumentException("index must not be negative: " + index);
        }
        // Example: the third fork (index 2) gets `task_2`. Only the index is used, so forks at the
        // same position in different scopes get the same id.
        return new ForkInfo("task_" + index, forkCall, taskBody);
    }
}
