package io.github.cydebex.javafv.analyzer.concurrency;

import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.LambdaExpressionTree;
import com.sun.source.tree.MemberReferenceTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.Tree;
import com.sun.source.util.TreeScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Package-private AST visitor that detects virtual-thread creation sites in Java source.
 *
 * <p>Scans a {@link CompilationUnitTree} for method invocations matching any of the three
 * known virtual-thread creation APIs:
 *
 * <ol>
 *   <li><strong>Fluent builder:</strong>
 *       {@code MethodInvocation.methodSelect.identifier = "start" | "unstarted"} where the
 *       {@code methodSelect.expression.toString()} contains {@code "Thread.ofVirtual()"} but
 *       <em>not</em> {@code "ofPlatform"} (e.g., {@code Thread.ofVirtual().start(r)} or
 *       {@code Thread.ofVirtual().name("w").unstarted(r)}).
 *   </li>
 *   <li><strong>Direct method:</strong>
 *       {@code MethodInvocation.methodSelect.identifier = "startVirtualThread"} where the
 *       receiver is {@code Thread} (e.g., {@code Thread.startVirtualThread(r)}).
 *   </li>
 *   <li><strong>Executor service:</strong>
 *       {@code MethodInvocation.methodSelect.identifier = "newVirtualThreadPerTaskExecutor"}
 *       where the receiver is {@code Executors} (e.g., {@code Executors.newVirtualThreadPerTaskExecutor()}).
 *       The emitted {@link VirtualThreadScope} carries {@code runnableBody = null}; per-task
 *       {@code submit(...)} calls are not separately analysed.
 *   </li>
 * </ol>
 *
 * <p><strong>AST access:</strong> uses {@link TreeScanner#visitMethodInvocation} and accesses
 * {@link MethodInvocationTree#getMethodSelect()}, {@link MemberSelectTree#getIdentifier()},
 * {@link MemberSelectTree#getExpression()}, and {@link ExpressionTree#toString()} -- all public
 * {@code com.sun.source.tree.*} APIs. Detection relies on receiver type name patterns (string
 * matching via {@code toString()}) rather than resolved {@code TypeMirror} objects.
 *
 * <p>Each detected creation site produces a {@link VirtualThreadScope} record. Creation sites
 * where the runnable is neither a lambda nor a method reference (e.g., a variable argument)
 * still emit a scope but with {@code runnableBody = null}.
 *
 * <p>This detector is stateless; multiple calls to {@link #detectVirtualThreadScopes} on the
 * same instance are independent.
 *
 * @see VirtualThreadScope
 * @see VirtualThreadCreationApi
 */
class VirtualThreadDetector {

    /**
     * Detects all virtual-thread creation scopes in the given compilation unit.
     *
     * <p>Traverses the entire AST using {@link VirtualThreadScanner#scan} and collects
     * all method invocations that match one of the three known virtual-thread creation APIs.
     *
     * @param compilationUnit the parsed source file to scan; must not be null
     * @return a list of detected scopes; empty if no virtual-thread creation sites
     *         were found
     * @throws NullPointerException if compilationUnit is null
     */
    @NonNull
    List<VirtualThreadScope> detectVirtualThreadScopes(@NonNull CompilationUnitTree compilationUnit) {
        Objects.requireNonNull(compilationUnit, "compilationUnit must not be null");
        List<VirtualThreadScope> scopes = new ArrayList<>();
        VirtualThreadScanner scanner = new VirtualThreadScanner(scopes);
        scanner.scan(compilationUnit, null);
        // The list is handed back as built, mutable and in visit order; each call creates its own
        // scanner and list, so calls do not share state.
        return scopes;
    }

    // =========================================================================
    // Private AST traversal
    // =========================================================================

    /**
     * Internal AST visitor that collects {@link VirtualThreadScope} instances.
     *
     * <p>Extends {@link TreeScanner} with {@code Void} result type (we communicate results via
     * the {@code scopes} list) and {@code Void} parameter (no extra state needed at scan time).
     *
     * <p>Only {@link #visitMethodInvocation} is overridden; all other node types are handled
     * by {@code TreeScanner}.
     */
    private static final class VirtualThreadScanner extends TreeScanner<Void, Void> {

        private final List<VirtualThreadScope> scopes;

        VirtualThreadScanner(List<VirtualThreadScope> scopes) {
            // The scanner writes into the caller's list directly instead of returning results
            // through the visitor.
            this.scopes = scopes;
        }

        /**
         * Checks whether this invocation constitutes one of the three virtual-thread creation
         * APIs. If matched, adds a {@link VirtualThreadScope} to {@link #scopes}.
         *
         * @param node the method invocation node being visited
         * @param unused always {@code null}
         * @return result of {@code super.visitMethodInvocation(node, unused)}
         */
        @Override
        public Void visitMethodInvocation(MethodInvocationTree node, Void unused) {
            // Each invocation yields at most one scope, because the first matching pattern
            // returns.
            VirtualThreadScope scope = detectVirtualThreadCreation(node);
            if (scope != null) {
                scopes.add(scope);
            }
            // Super is always called so creation sites nested in arguments or lambda bodies of a
            // matched call are found too.
            return super.visitMethodInvocation(node, unused);
        }

        /**
         * Returns a {@link VirtualThreadScope} if {@code invocation} matches any of the three
         * known virtual-thread creation API patterns, or {@code null} otherwise.
         *
         * <p>Matching is performed in priority order:
         * <ol>
         *   <li>{@code startVirtualThread} on {@code Thread}</li>
         *   <li>{@code start} or {@code unstarted} on an expression containing
         *       {@code "Thread.ofVirtual()"}</li>
         *   <li>{@code newVirtualThreadPerTaskExecutor} on {@code Executors}</li>
         * </ol>
         *
         * @param invocation the method invocation to inspect
         * @return a detected scope, or {@code null} if this is not a virtual-thread creation call
         */
        private @Nullable VirtualThreadScope detectVirtualThreadCreation(
                MethodInvocationTree invocation) {

            // Computed for the predicates but none of them reads it.
            String methodCallString = invocation.toString();
            ExpressionTree methodSelect = invocation.getMethodSelect();

            // --- Pattern 1: Thread.startVirtualThread(runnable) ---
            if (isStartVirtualThread(methodSelect, methodCallString)) {
                Tree runnableBody = extractRunnableArg(invocation);
                return new VirtualThreadScope(
                        invocation,
                        VirtualThreadCreationApi.START_VIRTUAL_THREAD,
                        runnableBody);
            }

            // --- Pattern 2: Thread.ofVirtual()...start/unstarted ---
            if (isThreadOfVirtualChain(methodSelect, methodCallString)) {
                Tree runnableBody = extractRunnableArg(invocation);
                return new VirtualThreadScope(
                        invocation,
                        VirtualThreadCreationApi.THREAD_OF_VIRTUAL,
                        runnableBody);
            }

            // --- Pattern 3: Executors.newVirtualThreadPerTaskExecutor() ---
            // runnableBody is null: the executor itself is the creation site; submit(...) calls on
            // the returned executor object do not match Pattern 1 or Pattern 2.
            if (isNewVirtualThreadPerTaskExecutor(methodSelect, methodCallString)) {
                return new VirtualThreadScope(
                        invocation,
                        VirtualThreadCreationApi.NEW_VIRTUAL_THREAD_PER_TASK_EXECUTOR,
                        null);
            }

            return null;
        }

        // =====================================================================
        // Pattern predicates
        // =====================================================================

        /**
         * Returns {@code true} if the method invocation is {@code Thread.startVirtualThread(...)}.
         *
         * <p>Pattern: {@code MemberSelectTree} with identifier {@code "startVirtualThread"} and
         * receiver exactly {@code "Thread"}.
         *
         * @param methodSelect the method-select expression of the invocation
         * @param callString   the full textual representation of the invocation (unused)
         * @return {@code true} if this matches the direct virtual-thread method
         */
        private boolean isStartVirtualThread(ExpressionTree methodSelect, String callString) {
            if (methodSelect instanceof MemberSelectTree select) {
                String methodName = select.getIdentifier().toString();
                if ("startVirtualThread".equals(methodName)) {
                    String receiver = select.getExpression().toString();
                    // Exact text compare, so a qualified call like
                    // java.lang.Thread.startVirtualThread(r) does not match.
                    return "Thread".equals(receiver);
                }
            }
            return false;
        }

        /**
         * Returns {@code true} if the method invocation is {@code ...start(...)} or
         * {@code ...unstarted(...)} chained from a {@code Thread.ofVirtual()} builder call.
         *
         * <p>Pattern: {@code MemberSelectTree} with identifier {@code "start"} or
         * {@code "unstarted"}, whose receiver string contains {@code "Thread.ofVirtual()"} and
         * does <em>not</em> contain {@code "ofPlatform"}.
         *
         * <p>This handles chained expressions of arbitrary depth:
         * <ul>
         *   <li>{@code Thread.ofVirtual().start(r)} -- receiver = {@code "Thread.ofVirtual()"} ✓
         *   <li>{@code Thread.ofVirtual().name("w").unstarted(r)} -- receiver = {@code "Thread.ofVirtual().name(\"w\")"} ✓
         * </ul>
         *
         * @param methodSelect the method-select expression of the invocation
         * @param callString   the full textual representation of the invocation (unused)
         * @return {@code true} if this matches the fluent builder API
         */
        private boolean isThreadOfVirtualChain(ExpressionTree methodSelect, String callString) {
            if (methodSelect instanceof MemberSelectTree select) {
                String methodName = select.getIdentifier().toString();
                if ("start".equals(methodName) || "unstarted".equals(methodName)) {
                    String receiverString = select.getExpression().toString();
                    // Substring test on the receiver text, so any chain depth after ofVirtual()
                    // matches, e.g. Thread.ofVirtual().name("w").unstarted(r).
                    return receiverString.contains("Thread.ofVirtual()")
                            && !receiverString.contains("ofPlatform");
                }
            }
            return false;
        }

        /**
         * Returns {@code true} if the method invocation is
         * {@code Executors.newVirtualThreadPerTaskExecutor()}.
         *
         * <p>Pattern: {@code MemberSelectTree} with identifier {@code "newVirtualThreadPerTaskExecutor"}
         * and receiver exactly {@code "Executors"}.
         *
         * @param methodSelect the method-select expression of the invocation
         * @param callString   the full textual representation of the invocation (unused; present for symmetry)
         * @return {@code true} if this matches the executor-service API
         */
        private boolean isNewVirtualThreadPerTaskExecutor(ExpressionTree methodSelect, String callString) {
            if (methodSelect instanceof MemberSelectTree select) {
                String methodName = select.getIdentifier().toString();
                if ("newVirtualThreadPerTaskExecutor".equals(methodName)) {
                    String receiver = select.getExpression().toString();
                    // Exact text compare, so a fully qualified receiver such as
                    // java.util.concurrent.Executors is not matched.
                    return "Executors".equals(receiver);
                }
            }
            return false;
        }

        // =====================================================================
        // Runnable extraction
        // =====================================================================

        /**
         * Extracts the Runnable argument (first argument) from a virtual-thread creation call.
         *
         * <p>Extraction rules:
         * <ul>
         *   <li>If the first argument is a {@link LambdaExpressionTree}, returns it.</li>
         *   <li>If the first argument is a {@link MemberReferenceTree} (method reference like
         *       {@code this::foo}), returns it as-is.</li>
         *   <li>If the first argument is any other expression (e.g., a variable), returns
         *       {@code null} to signal "no body extracted".</li>
         *   <li>If no arguments exist (e.g., {@code Thread.ofVirtual().start()} with no arg),
         *       returns {@code null}.</li>
         * </ul>
         *
         * @param invocation the full method invocation; must not be null
         * @return the lambda or method-reference tree, or {@code null} if extraction is not possible
         */
        private @Nullable Tree extractRunnableArg(MethodInvocationTree invocation) {
            java.util.List<? extends ExpressionTree> args = invocation.getArguments();
            if (!args.isEmpty()) {
                ExpressionTree firstArg = args.get(0);
                // Only inline bodies are kept; a variable or other expression yields null even
                // though a runnable was passed.
                if (firstArg instanceof LambdaExpressionTree
                        || firstArg instanceof MemberReferenceTree) {
                    return firstArg;
                }
            }
            return null;
        }
    }
}
