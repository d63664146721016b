package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.BlockTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.LambdaExpressionTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.TryTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyzer for Java's structured concurrency API.
 *
 * <h3>Detection Logic</h3>
 *
 * <ul>
 *   <li>Detects {@code StructuredTaskScope.open()} in try-with-resources
 *   <li>Extracts joiner policy from the open() call
 *   <li>Tracks all {@code fork()} calls on the scope variable
 *   <li>Detects {@code join()} or {@code joinUntil()} call
 *   <li>Identifies parent scope for nesting support
 * </ul>
 *
 * <h3>Nested Scope Support</h3>
 *
 * <p>Nested scopes are detected when {@code fork()} lambda contains a
 * {@code StructuredTaskScope.open()} call. The analyzer recursively
 * finds nested scopes and builds hierarchy.
 *
 * <h3>Example</h3>
 *
 * {@snippet :
 * try (var scope = StructuredTaskScope.open(StructuredTaskScope.Joiner.awaitAllSuccessfulOrThrow())) {
 *     Subtask<String> task1 = scope.fork(() -> fetch());
 *     Subtask<Integer> task2 = scope.fork(() -> compute());
 *     scope.join();
 * }
 * }
 *
 * Detects:
 * - Scope variable: "scope"
 * - Policy: derived from the open() call
 * - Forks: two fork() calls
 * - Join: the scope.join() call
 *
 * <h3>Thread Safety</h3>
 *
 * <p>This analyzer is stateless and thread-safe. Results are cached in the analysis context.
 *
 * @see StructuredConcurrencyInfo
 * @see JoinerPolicy
 */
public final class StructuredConcurrencyAnalyzer implements StaticAnalyzer<StructuredConcurrencyInfo> {

    /**
     * The analyzer has no instance fields; all per-call state lives in a fresh ScopeDetector, so
     * one instance can serve concurrent analyze calls.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(StructuredConcurrencyAnalyzer.class);

    /**
     * Detection matches on these names in source text rather than on resolved symbols, so an
     * aliased or wrapped call is not recognised.
     */
    private static final String STRUCTURED_TASK_SCOPE = "StructuredTaskScope";
    private static final String SCOPE_OPEN_METHOD = "open";
    private static final String FORK_METHOD = "fork";
    private static final String JOIN_METHOD = "join";
    private static final String JOIN_UNTIL_METHOD = "joinUntil";

    /**
     * {@inheritDoc}
     */
    @Override
    public @NonNull Class<StructuredConcurrencyInfo> getResultType() {
        return StructuredConcurrencyInfo.class;
    }

    /**
     * {@inheritDoc}
     *
     * <p>This method detects StructuredTaskScope usage patterns within the given
     * AST node. The node should typically be a MethodTree containing a try-with-resources
     * block that opens a StructuredTaskScope.
     *
     * <p>The analyzer traverses the AST to detect:
     * <ul>
     *   <li>try-with-resources with StructuredTaskScope.open()
     *   <li>Joiner policy from the open() call
     *   <li>All fork() calls and their arguments
     *   <li>join() or joinUntil() calls
     *   <li>Nested scopes in fork() lambdas
     * </ul>
     */
    @Override
    public @NonNull StructuredConcurrencyInfo analyze(
            @NonNull Tree node,
            @NonNull AnalysisContext context) {
        // Both arguments are checked before the cache lookup, so a null node fails fast instead of
        // being used as a cache key.
        Objects.requireNonNull(node, "node must not be null");
        Objects.requireNonNull(context, "context must not be null");

        // Check cache first
        StructuredConcurrencyInfo cached = context.getCachedResult(node, StructuredConcurrencyInfo.class);
        // A cached result is returned as is, even if it is the empty result, so a node is only
        // scanned once per context.
        if (cached != null) {
            LOGGER.debug("Returning cached structured concurrency info");
            return cached;
        }

        // Only MethodTree nodes are analyzed
        if (!(node instanceof MethodTree method)) {
            LOGGER.debug("StructuredConcurrencyAnalyzer can only analyze MethodTree nodes, got {}",
                    node.getKind());
            // Non-method nodes get the empty result and are not cached, so each such call logs and
            // returns again.
            return StructuredConcurrencyInfo.empty();
        }

        BlockTree body = method.getBody();
        // Abstract and interface methods have no body; they yield the empty result and are not
        // cached.
        if (body == null) {
            return StructuredConcurrencyInfo.empty();
        }

        LOGGER.debug("Analyzing structured concurrency for method: {}", method.getName());

        // Scan for StructuredTaskScope usage
        ScopeDetector detector = new ScopeDetector(null);
        // The top-level detector has no parent scope, so the result it builds has an empty
        // parentScope.
        detector.scan(body, null);

        // Only the first try-with-resources that opens a scope is analysed in depth; later ones
        // can overwrite scopeVariable and add to the same fork list.
        StructuredConcurrencyInfo result = detector.buildResult();

        // Cache result
        context.cacheResult(node, result);

        return result;
    }

    /**
     * Internal visitor that detects StructuredTaskScope usage.
     */
    private static final class ScopeDetector extends TreeScanner<Void, Void> {
        /**
         * Set only for detectors created for a fork lambda; it is the enclosing scope's result at
         * the time the lambda was scanned.
         */
        private final @Nullable StructuredConcurrencyInfo parentScope;

        private String scopeVariable;
        /**
         * CUSTOM stays the policy when no scope is found, matching
         * StructuredConcurrencyInfo.empty().
         */
        private JoinerPolicy policy = JoinerPolicy.CUSTOM;
        private final List<ForkInfo> forks = new ArrayList<>();
        private JoinInfo join;
        private final List<StructuredConcurrencyInfo> nestedScopes = new ArrayList<>();
        /**
         * Fork ids count up from 0 in scan order within one detector; a nested detector starts its
         * own count at 0.
         */
        private int forkCounter = 0;

        ScopeDetector(@Nullable StructuredConcurrencyInfo parentScope) {
            this.parentScope = parentScope;
        }

        @Override
        public Void visitTry(TryTree node, Void unused) {
            // Check for try-with-resources with StructuredTaskScope.open()
            for (Tree resource : node.getResources()) {
                if (resource instanceof VariableTree varTree) {
                    ExpressionTree initializer = varTree.getInitializer();
                    if (initializer != null && isStructuredTaskScopeOpen(initializer)) {
                        // Only the first matching resource of this try is used; any later
                        // resources in the same header are ignored.
                        scopeVariable = varTree.getName().toString();
                        policy = detectJoinerPolicy(initializer);
                        LOGGER.debug("Detected StructuredTaskScope: var={}, policy={}",
                                scopeVariable, policy);

                        // Scan the try block for forks and joins
                        scanForForkJoin(node.getBlock());
                        // Returning here skips the default descent, so the try block is not
                        // scanned a second time by this detector; nested scopes are reached only
                        // through fork lambdas.
                        return null;
                    }
                }
            }

            // Tries that do not open a scope are descended normally, so a scope inside an ordinary
            // try or loop is still found.
            return super.visitTry(node, unused);
        }

        /**
         * Checks if the expression is a StructuredTaskScope.open() call.
         */
        private boolean isStructuredTaskScopeOpen(ExpressionTree expr) {
            // This is a substring test on the printed expression, so any initializer mentioning
            // both words matches, for example a call whose argument text contains them.
            String exprString = expr.toString();
            return exprString.contains(STRUCTURED_TASK_SCOPE) &&
                   exprString.contains(SCOPE_OPEN_METHOD);
        }

        /**
         * Detects the joiner policy from the open() call.
         */
        private JoinerPolicy detectJoinerPolicy(ExpressionTree openCall) {
            String callString = openCall.toString();
            return JoinerPolicy.fromMethodCall(callString);
        }

        /**
         * Scans a block for fork and join calls.
         */
        private void scanForForkJoin(BlockTree block) {
            ForkJoinScanner scanner = new ForkJoinScanner();
            scanner.scan(block, null);
            // Nested scopes are scanned after the whole block, so buildResult at that point
            // already sees every fork and the join of this scope.
            scanner.scanForNestedScopes();
        }

        /**
         * Scanner for fork() and join() method calls.
         */
        private final class ForkJoinScanner extends TreeScanner<Void, Void> {
            private final List<MethodInvocationTree> forkCalls = new ArrayList<>();

            @Override
            public Void visitMethodInvocation(MethodInvocationTree node, Void unused) {
                // The printed select must equal "scope.fork" exactly; a call through another
                // reference, such as this.scope.fork, is not counted.
                String methodSelect = node.getMethodSelect().toString();

                // Check for fork() call
                if (isForkCall(methodSelect)) {
                    ForkInfo fork = createForkInfo(node);
                    forks.add(fork);
                    forkCalls.add(node);
                    LOGGER.debug("Detected fork: {}", fork.taskId());
                    // The fork lambda's body belongs to any nested scope and is scanned separately.
                    return null;
                }

                // Check for join() call
                if (isJoinCall(methodSelect)) {
                    // If the block has several join or joinUntil calls, the last one visited wins.
                    join = JoinInfo.untimed(node);
                    LOGGER.debug("Detected join()");
                }

                // Check for joinUntil() call
                if (isJoinUntilCall(methodSelect)) {
                    String timeoutExpr = extractTimeoutExpression(node);
                    join = JoinInfo.timed(node, timeoutExpr);
                    LOGGER.debug("Detected joinUntil() with timeout: {}", timeoutExpr);
                }

                // Descent continues into arguments of calls other than fork; a fork lambda's body
                // is left to the nested scope scan.
                return super.visitMethodInvocation(node, unused);
            }

            /**
             * Scans fork lambdas for nested scopes.
             */
            void scanForNestedScopes() {
                for (MethodInvocationTree forkCall : forkCalls) {
                    scanForkLambdaForNestedScope(forkCall);
                }
            }

            /**
             * Checks if this is a fork() call on our scope variable.
             */
            private boolean isForkCall(String methodSelect) {
                return scopeVariable != null &&
                       methodSelect.equals(scopeVariable + "." + FORK_METHOD);
            }

            /**
             * Checks if this is a join() call on our scope variable.
             */
            private boolean isJoinCall(String methodSelect) {
                return scopeVariable != null &&
                       methodSelect.equals(scopeVariable + "." + JOIN_METHOD);
            }

            /**
             * Checks if this is a joinUntil() call on our scope variable.
             */
            private boolean isJoinUntilCall(String methodSelect) {
                return scopeVariable != null &&
                       methodSelect.equals(scopeVariable + "." + JOIN_UNTIL_METHOD);
            }

            /**
             * Creates a ForkInfo from a fork() method call.
             */
            private ForkInfo createForkInfo(MethodInvocationTree forkCall) {
                String taskBody = extractTaskBody(forkCall);
                // The post-increment gives the first fork id 0, the second 1, and so on.
                return ForkInfo.create(forkCounter++, forkCall, taskBody);
            }

            /**
             * Extracts the task body string from fork(() -> ...).
             */
            private String extractTaskBody(MethodInvocationTree forkCall) {
                List<? extends ExpressionTree> args = forkCall.getArguments();
                if (!args.isEmpty()) {
                    return args.get(0).toString();
                }
                // An empty string marks a fork with no arguments rather than null.
                return "";
            }

            /**
             * Extracts the timeout expression from joinUntil(timeout).
             */
            private String extractTimeoutExpression(MethodInvocationTree joinUntilCall) {
                List<? extends ExpressionTree> args = joinUntilCall.getArguments();
                if (!args.isEmpty()) {
                    return args.get(0).toString();
                }
                // An empty string means joinUntil was called without an argument.
                return "";
            }

            /**
             * Scans a fork lambda for nested scope.
             */
            private void scanForkLambdaForNestedScope(MethodInvocationTree forkCall) {
                List<? extends ExpressionTree> args = forkCall.getArguments();
                if (args.isEmpty()) {
                    return;
                }

                // Fork argument is typically a LambdaExpressionTree
                ExpressionTree arg = args.get(0);
                // Method references and other argument forms are not searched for nested scopes.
                if (arg instanceof LambdaExpressionTree lambda) {
                    // Recursively scan lambda body for nested scope
                    StructuredConcurrencyInfo currentScope = buildResult();
                    ScopeDetector nestedDetector = new ScopeDetector(currentScope);
                    nestedDetector.scan(lambda.getBody(), null);

                    StructuredConcurrencyInfo nestedResult =
                            nestedDetector.buildResultWithParent(currentScope);
                    // Lambdas without their own scope add nothing; only non-empty results are
                    // kept.
                    if (!nestedResult.isEmpty()) {
                        nestedScopes.add(nestedResult);
                        LOGGER.debug("Detected nested scope: {}", nestedResult.scopeVariable());
                    }
                }
            }
        }

        /**
         * Builds the final result from accumulated information.
         */
        StructuredConcurrencyInfo buildResult() {
            // No scope variable means nothing was found, so the collected forks, join and nested
            // scopes are discarded.
            if (scopeVariable == null) {
                return StructuredConcurrencyInfo.empty();
            }

            return StructuredConcurrencyInfo.builder()
                    .scopeVariable(scopeVariable)
                    .policy(policy)
                    .forks(forks)
                    .join(join)
                    .parentScope(parentScope)
                    .nestedScopes(nestedScopes)
                    .build();
        }

        /**
         * Builds the result with explicit parent scope.
         */
        StructuredConcurrencyInfo buildResultWithParent(StructuredConcurrencyInfo parent) {
            // Same as buildResult but with the given parent instead of the detector's own field;
            // both are the same object for nested detectors.
            if (scopeVariable == null) {
                return StructuredConcurrencyInfo.empty();
            }

            return StructuredConcurrencyInfo.builder()
                    .scopeVariable(scopeVariable)
                    .policy(policy)
                    .forks(forks)
                    .join(join)
                    .parentScope(parent)
                    .nestedScopes(nestedScopes)
                    .build();
        }
    }
}
