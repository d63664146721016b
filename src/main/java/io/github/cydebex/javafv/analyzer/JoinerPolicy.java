package io.github.cydebex.javafv.analyzer;

/**
 * Standard Joiner policies from Java Concurrency API.
 *
 * <p>Each policy specifies the success condition and failure outcome
 * for joining subtasks.
 */
public enum JoinerPolicy {
    /**
     * All tasks must succeed or exception thrown.
     *
     * <p>Success: All subtasks complete successfully
     * <p>Failure: Throws FailedException if any task fails
     */
    ALL_SUCCESSFUL_OR_THROW(
        "all_tasks_succeeded()",
        "throws FailedException"
    ),

    /**
     * First successful result or exception.
     *
     * <p>Success: At least one subtask completes successfully
     * <p>Failure: Throws FailedException if all tasks fail
     */
    ANY_SUCCESSFUL_OR_THROW(
        "any_task_succeeded()",
        "throws FailedException if all failed"
    ),

    /**
     * Wait for all tasks (never throws).
     *
     * <p>Success: All subtasks complete (regardless of success/failure)
     * <p>Failure: Never throws exception
     */
    AWAIT_ALL(
        "true",
        "all tasks complete regardless of success"
    ),

    /**
     * Custom Joiner (unknown policy).
     *
     * <p>Success/failure determined by custom Joiner implementation
     */
    CUSTOM(
        "custom_policy()",
        "depends on custom Joiner"
    );

    /**
     * The success strings are ACSL predicate text; AWAIT_ALL uses "true" because waiting for all
     * tasks cannot fail.
     */
    private final String successCondition;
    private final String failureOutcome;

    JoinerPolicy(String successCondition, String failureOutcome) {
        this.successCondition = successCondition;
        this.failureOutcome = failureOutcome;
    }

    /**
     * Returns the ACSL success condition for this policy.
     *
     * @return ACSL predicate describing success condition
     */
    public String successCondition() {
        return successCondition;
    }

    /**
     * Returns a human-readable description of failure outcome.
     *
     * @return Description of what happens on failure
     */
    public String failureOutcome() {
        return failureOutcome;
    }

    /**
     * Maps method name to JoinerPolicy.
     *
     * <p>Recognizes standard Joiner methods from Java Concurrency API.
     *
     * @param methodCall Method call string (e.g., "allSuccessfulOrThrow()")
     * @return Matching JoinerPolicy, or CUSTOM if unrecognized
     */
    public static JoinerPolicy fromMethodCall(String methodCall) {
        // A null call is treated like an unrecognized Joiner and maps to CUSTOM.
        if (methodCall == null) {
            return CUSTOM;
        }

        // Matching is a case-sensitive substring test, so any call text that contains the name
        // matches, including qualified forms such as "Joiner.allSuccessfulOrThrow()".
        if (methodCall.contains("allSuccessfulOrThrow") || methodCall.contains("awaitAllSuccessfulOrThrow")) {
            return ALL_SUCCESSFUL_OR_THROW;
        } else if (methodCall.contains("anySuccessfulResultOrThrow")) {
            return ANY_SUCCESSFUL_OR_THROW;
        } else if (methodCall.contains("awaitAll")) {
            return AWAIT_ALL;
        } else {
            return CUSTOM;
        }
    }
}
