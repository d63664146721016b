package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.LambdaExpressionTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.NewClassTree;
import com.sun.source.tree.SynchronizedTree;
import com.sun.source.tree.Tree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyzer for virtual thread pinning risks.
 * <p>
 * Detects scenarios where virtual threads may be pinned to platform threads,
 * which can defeat the purpose of virtual threads and cause performance issues.
 * </p>
 *
 * <h2>Pinning-Causing Patterns</h2>
 * <ul>
 *   <li><b>Synchronized blocks:</b> reported as informational</li>
 *   <li><b>Native loading calls:</b> {@code System.loadLibrary()}, {@code Runtime.load()} and similar</li>
 *   <li><b>Blocking I/O operations:</b> {@code read()}, {@code accept()}, etc. on
 *       file/socket classes, and construction of those classes</li>
 * </ul>
 *
 * <h2>Severity Levels</h2>
 * <ul>
 *   <li><b>LOW:</b> Synchronized blocks</li>
 *   <li><b>MEDIUM:</b> Native loading calls</li>
 *   <li><b>HIGH:</b> Blocking I/O operations</li>
 * </ul>
 *
 * <p>
 * Only lambda expressions are treated as virtual thread scopes.
 * </p>
 *
 * @see VirtualThreadInfo
 * @see PinningRisk
 * @see StaticAnalyzer
 */
public final class VirtualThreadAnalyzer implements StaticAnalyzer<VirtualThreadInfo> {

    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualThreadAnalyzer.class);

    /** Blocking I/O classes that may cause pinning */
    private static final Set<String> BLOCKING_IO_CLASSES = Set.of(
            "FileInputStream",
            "FileOutputStream",
            "RandomAccessFile",
            "Socket",
            "ServerSocket",
            "DatagramSocket",
            "FileReader",
            "FileWriter"
    );

    /** Native method patterns - commonly used for native loading */
    private static final Set<String> NATIVE_LOAD_METHODS = Set.of(
            "loadLibrary",
            "load"
    );

    /** Native method receiver classes */
    private static final Set<String> NATIVE_LOAD_RECEIVERS = Set.of(
            "System",
            "Runtime"
    );

    @Override
    public @NonNull Class<VirtualThreadInfo> getResultType() {
        return VirtualThreadInfo.class;
    }

    @Override
    public @NonNull VirtualThreadInfo analyze(@NonNull final Tree node,
                                             @NonNull final AnalysisContext context) {
        // Null checks precede the cache lookup so a null node never reaches the context cache.
        Objects.requireNonNull(node, "node must not be null");
        Objects.requireNonNull(context, "context must not be null");

        // Check cache first
        VirtualThreadInfo cached = context.getCachedResult(node, VirtualThreadInfo.class);
        if (cached != null) {
            LOGGER.debug("Returning cached VirtualThreadInfo");
            return cached;
        }

        VirtualThreadInfo result;

        // Check if node is in virtual thread scope
        boolean inVtScope = isInVirtualThreadScope(node);

        // Only a lambda passed in directly counts as in scope; a node nested inside a lambda
        // returns not in scope.
        if (!inVtScope) {
            LOGGER.debug("Node is not in virtual thread scope");
            result = VirtualThreadInfo.notInScope();
        } else {
            // Scan virtual thread scope for pinning risks
            LOGGER.debug("Scanning virtual thread scope for pinning risks");
            List<PinningRisk> risks = new ArrayList<>();
            PinningRiskScanner scanner = new PinningRiskScanner(risks);
            // The scanner walks the whole lambda body, nested lambdas and their bodies included,
            // so their risks are attributed to this scope.
            scanner.scan(node, null);

            // Separate factories keep "in scope, no risks" distinct from "not in scope", even
            // though both have an empty list.
            if (risks.isEmpty()) {
                result = VirtualThreadInfo.inScopeNoRisks();
            } else {
                LOGGER.debug("Found {} pinning risks", risks.size());
                result = VirtualThreadInfo.withRisks(risks);
            }
        }

        // Cache result
        context.cacheResult(node, result);

        return result;
    }

    /**
     * Check if a node is within a virtual thread scope.
     * <p>
     * Only lambda expressions (likely passed to Thread.ofVirtual() or executors)
     * are treated as virtual thread scopes.
     * </p>
     *
     * @param node the AST node to check
     * @return true if the node is within a virtual thread scope
     */
    private boolean isInVirtualThreadScope(final Tree node) {
        // Conservative heuristic: lambdas are potential virtual thread scopes
        if (node instanceof LambdaExpressionTree) {
            return true;
        }

        // Methods are not treated as virtual thread scopes
        if (node instanceof MethodTree) {
            // This branch has the same result as the default below; methods are rejected
            // explicitly for clarity only.
            return false;
        }

        // Everything else is outside a virtual thread scope, avoiding false positives
        return false;
    }

    /**
     * TreeScanner for pinning risk patterns within virtual thread scopes.
     *
     * <h3>Detected Patterns</h3>
     * <ul>
     *   <li>Synchronized blocks (LOW severity)</li>
     *   <li>Native loading calls (MEDIUM severity)</li>
     *   <li>Blocking I/O calls and constructors (HIGH severity)</li>
     * </ul>
     */
    private static final class PinningRiskScanner extends TreeScanner<Void, Void> {

        private final List<PinningRisk> risks;

        PinningRiskScanner(final List<PinningRisk> risks) {
            this.risks = risks;
        }

        @Override
        public Void visitSynchronized(final SynchronizedTree node, final Void unused) {
            // Synchronized blocks - LOW severity
            risks.add(PinningRisk.synchronizedBlock(node));
            LOGGER.debug("Found synchronized block - LOW severity");
            // Calling super continues into the block body, so a risky call inside a synchronized
            // block adds a second risk.
            return super.visitSynchronized(node, unused);
        }

        @Override
        public Void visitMethodInvocation(final MethodInvocationTree node, final Void unused) {
            // Check for native method loading - MEDIUM severity
            checkForNativeLoading(node);

            // Check for blocking I/O patterns - HIGH severity
            checkForBlockingIo(node);

            // The super call visits arguments and receivers, so nested calls such as
            // a.read(b.accept()) are each reported.
            return super.visitMethodInvocation(node, unused);
        }

        @Override
        public Void visitNewClass(final NewClassTree node, final Void unused) {
            // Check for blocking I/O constructors - HIGH severity
            checkForBlockingIoConstructor(node);

            return super.visitNewClass(node, unused);
        }

        /**
         * Check for native method loading patterns (System.loadLibrary, Runtime.load).
         * <p>
         * <b>Severity:</b> MEDIUM
         * </p>
         *
         * @param node the method invocation node
         */
        private void checkForNativeLoading(final MethodInvocationTree node) {
            ExpressionTree methodSelect = node.getMethodSelect();

            if (methodSelect instanceof MemberSelectTree) {
                MemberSelectTree select = (MemberSelectTree) methodSelect;
                String methodName = select.getIdentifier().toString();

                if (NATIVE_LOAD_METHODS.contains(methodName)) {
                    // Check if receiver is System or Runtime
                    String receiver = select.getExpression().toString();
                    if (NATIVE_LOAD_RECEIVERS.contains(receiver)) {
                        risks.add(PinningRisk.nativeCall(
                                node,
                                receiver + "." + methodName
                        ));
                        LOGGER.debug("Found native loading call: {}.{} - MEDIUM severity",
                                receiver, methodName);
                    }
                }
            }
        }

        /**
         * Check for blocking I/O patterns (read, accept, etc. on I/O classes).
         * <p>
         * <b>Severity:</b> HIGH
         * </p>
         *
         * @param node the method invocation node
         */
        private void checkForBlockingIo(final MethodInvocationTree node) {
            String methodCallString = node.toString();

            // Check if this involves blocking I/O classes
            for (String ioClass : BLOCKING_IO_CLASSES) {
                // This is a substring test on the whole call text, so a variable or argument
                // mentioning an I/O class name also matches, and one call can add a risk for each
                // class named, e.g. both FileInputStream and FileOutputStream.
                if (methodCallString.contains(ioClass)) {
                    // Check for blocking method names
                    ExpressionTree methodSelect = node.getMethodSelect();
                    if (methodSelect instanceof MemberSelectTree) {
                        MemberSelectTree select = (MemberSelectTree) methodSelect;
                        String methodName = select.getIdentifier().toString();

                        // Check for typical blocking method names
                        if (isBlockingMethod(methodName)) {
                            risks.add(PinningRisk.blockingIo(
                                    node,
                                    ioClass + "." + methodName
                            ));
                            LOGGER.debug("Found blocking I/O: {}.{} - HIGH severity",
                                    ioClass, methodName);
                        }
                    }
                }
            }
        }

        /**
         * Check for blocking I/O constructors (new FileInputStream, new Socket, etc.).
         * <p>
         * <b>Severity:</b> HIGH
         * </p>
         *
         * @param node the new class tree
         */
        private void checkForBlockingIoConstructor(final NewClassTree node) {
            String constructorString = node.toString();

            for (String ioClass : BLOCKING_IO_CLASSES) {
                // Only the first matching class is reported, so one constructor adds at most one
                // risk. Substring matching means "new Socket" also matches "new SocketAddress".
                if (constructorString.contains("new " + ioClass) ||
                    constructorString.contains(ioClass + "(")) {
                    risks.add(PinningRisk.blockingIo(
                            node,
                            "new " + ioClass + "()"
                    ));
                    LOGGER.debug("Found blocking I/O constructor: new {} - HIGH severity", ioClass);
                    return;
                }
            }
        }

        /**
         * Check if a method name is a typical blocking I/O method.
         *
         * @param methodName the method name to check
         * @return true if the method is likely blocking
         */
        private boolean isBlockingMethod(final String methodName) {
            // The set is rebuilt on every call; membership is by exact method name only,
            // regardless of receiver type.
            return Set.of(
                    "read",
                    "readLine",
                    "readAllBytes",
                    "readNBytes",
                    "write",
                    "flush",
                    "getInputStream",
                    "getOutputStream",
                    "accept",
                    "connect",
                    "receive",
                    "send"
            ).contains(methodName);
        }
    }
}
