package io.github.cydebex.javafv.analyzer.concurrency;

import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.Tree;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Represents a detected virtual-thread creation site in Java source code.
 *
 * <p>Carries three pieces of information:
 * <ol>
 *   <li>The {@link MethodInvocationTree} representing the creation call.</li>
 *   <li>Which of the three known virtual-thread creation APIs was used.</li>
 *   <li>The {@code com.sun.source.tree.Tree} for the Runnable argument (lambda or method
 *       reference), if extractable. {@code null} when the creation site passes a variable or
 *       other non-inline expression, or has no Runnable argument.</li>
 * </ol>
 *
 * <p>A single source file may produce multiple {@code VirtualThreadScope} instances when
 * multiple virtual-thread creation sites exist.
 *
 * @see VirtualThreadDetector
 * @see VirtualThreadCreationApi
 */
public record VirtualThreadScope(
        @NonNull MethodInvocationTree creationSite,
        @NonNull VirtualThreadCreationApi creationApi,
        @Nullable Tree runnableBody) {

    /**
     * Returns {@code true} if the Runnable argument was extracted as an inline lambda
     * expression or method reference.
     *
     * @return {@code true} if a runnable body was extracted
     */
    public boolean hasRunnableBody() {
        // False both when the call had no argument and when the argument was not an inline lambda
        // or method reference.
        return runnableBody != null;
    }
}
