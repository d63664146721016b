package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.Tree;

import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Information about a join operation.
 *
 * <p>Captures details about where and how tasks are joined,
 * whether there's a timeout, and what the timeout duration is.
 *
 * @param joinCall The AST tree representing the join() or joinUntil() call
 * @param isTimedJoin True if this is a joinUntil() with timeout, false for untimed join()
 * @param timeoutExpression The timeout expression as a string, or null if not a timed join
 */
public record JoinInfo(
        @NonNull Tree joinCall,
        boolean isTimedJoin,
        @Nullable String timeoutExpression) {

    /**
     * Compact constructor for validation.
     */
    public JoinInfo {
        // Only joinCall is checked. isTimedJoin and timeoutExpression are not checked against each
        // other, so a timed join with a null timeout is accepted.
        Objects.requireNonNull(joinCall, "joinCall must not be null");
        // timeoutExpression can be null for untimed joins
    }

    /**
     * Creates a JoinInfo for an untimed join operation.
     *
     * @param joinCall The join() method call tree
     * @return JoinInfo representing an untimed join
     */
    public static JoinInfo untimed(Tree joinCall) {
        // An untimed join never carries a timeout, so timeout() returns an empty Optional.
        return new JoinInfo(joinCall, false, null);
    }

    /**
     * Creates a JoinInfo for a timed join operation.
     *
     * @param joinCall The joinUntil() method call tree
     * @param timeoutExpression The timeout expression as a string
     * @return JoinInfo representing a timed join
     */
    public static JoinInfo timed(Tree joinCall, String timeoutExpression) {
        // timeoutExpression is stored as given; if it is null, timeout() is empty even though
        // isTimedJoin is true.
        return new JoinInfo(joinCall, true, timeoutExpression);
    }

    /**
     * Returns the timeout expression if this is a timed join.
     *
     * @return Optional containing the timeout expression, empty for untimed joins
     */
    public Optional<String> timeout() {
        // Optional lets callers avoid a null check on the record component.
        return Optional.ofNullable(timeoutExpression);
    }
}
