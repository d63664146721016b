package io.github.cydebex.javafv.analyzer.concurrency;

import com.sun.source.tree.MethodInvocationTree;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * One {@code wait()}, {@code notify()} or {@code notifyAll()} call.
 *
 * @param type                 which of the three monitor methods is called
 * @param monitorExpression    the receiver text ({@code "this"} for unqualified calls)
 * @param astNode              the invocation node
 * @param hasWhileGuard        true when the call sits inside a loop that re-checks the condition
 * @param isInsideSynchronized true when the call is inside a synchronized block on the same monitor
 * @param isTimed              true for {@code wait(timeout)} / {@code wait(timeout, nanos)}
 */
public record WaitNotifyCall(
        @NonNull Type type,
        @NonNull String monitorExpression,
        @NonNull MethodInvocationTree astNode,
        boolean hasWhileGuard,
        boolean isInsideSynchronized,
        boolean isTimed
) {
    /**
     * The monitor method called.
     */
    public enum Type {
        /** {@code Object.wait} */
        WAIT,
        /** {@code Object.notify} */
        NOTIFY,
        /** {@code Object.notifyAll} */
        NOTIFY_ALL
    }

    /**
     * Compact constructor with validation.
     */
    public WaitNotifyCall {
        // Only the reference components can be null, so only they are checked. The boolean flags
        // need no validation. An empty monitorExpression is accepted.
        Objects.requireNonNull(type, "type must not be null");
        Objects.requireNonNull(monitorExpression, "monitorExpression must not be null");
        Objects.requireNonNull(astNode, "astNode must not be null");
    }
}
