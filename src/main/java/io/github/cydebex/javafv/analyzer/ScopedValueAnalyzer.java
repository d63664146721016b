package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.BlockTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.LambdaExpressionTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyzer that detects ScopedValue usage patterns in Java source code.
 *
 * <p><b>Detection Patterns:</b>
 * <ul>
 *   <li>{@code ScopedValue.where(v, x).run(() -> V.get())} - Scoped value binding with run</li>
 *   <li>{@code ScopedValue.where(v, x).call(() -> V.get())} - Scoped value binding with call</li>
 *   <li>Nested {@code ScopedValue.where()} calls at multiple scope levels</li>
 *   <li>Out-of-scope {@code .get()} calls outside where blocks</li>
 * </ul>
 *
 * <p><b>Detection Strategy:</b>
 * <ol>
 *   <li>Scan method body for {@code .where()} followed by {@code .run()} or {@code .call()}</li>
 *   <li>Extract scoped value name and lambda boundaries</li>
 *   <li>Track nested scopes with explicit scope stack</li>
 *   <li>Detect {@code .get()} calls outside any where block</li>
 * </ol>
 *
 */
public final class ScopedValueAnalyzer implements StaticAnalyzer<ScopedValueInfo> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScopedValueAnalyzer.class);

    /**
     * Pattern to match ScopedValue.where().run/call method chains.
     * Matches: ScopedValue.where(...).run or ScopedValue.where(...).call
     */
    private static final Pattern WHERE_RUN_CALL_PATTERN =
            Pattern.compile("ScopedValue\\.where\\(.*\\)\\.(run|call)");

    @Override
    public @NonNull Class<ScopedValueInfo> getResultType() {
        return ScopedValueInfo.class;
    }

    @Override
    public @NonNull ScopedValueInfo analyze(@NonNull Tree node, @NonNull AnalysisContext context) {
        Objects.requireNonNull(node, "node must not be null");
        Objects.requireNonNull(context, "context must not be null");

        // Check cache first
        ScopedValueInfo cached = context.getCachedResult(node, ScopedValueInfo.class);
        // A hit returns the stored result without rescanning, so repeat calls on the same node
        // cost only the lookup.
        if (cached != null) {
            LOGGER.debug("Returning cached ScopedValueInfo");
            return cached;
        }

        // Early return for non-method nodes
        if (!(node instanceof MethodTree method)) {
            LOGGER.debug("ScopedValueAnalyzer can only analyze MethodTree nodes, got {}", node.getKind());
            return ScopedValueInfo.empty();
        }

        BlockTree body = method.getBody();
        // Abstract and interface methods have no body, so there is nothing to scan and nothing is
        // cached.
        if (body == null) {
            return ScopedValueInfo.empty();
        }

        LOGGER.debug("Analyzing ScopedValue usage for method: {}", method.getName());

        // Build scope tracking infrastructure
        ScopeStack scopeStack = new ScopeStack();
        // A fresh stack and scanner per call keep bindings from one method out of the next.
        ScopedValueScanner scanner = new ScopedValueScanner(scopeStack);

        // Scan method body for ScopedValue patterns
        scanner.scan(body, null);

        // Scanning must finish before this point, since the result copies whatever the scanner has
        // gathered so far.
        ScopedValueInfo result = scanner.buildResult();

        // Cache the result
        context.cacheResult(node, result);

        return result;
    }

    /**
     * Tracks nested scope bindings with LIFO ordering.
     */
    private static final class ScopeStack {
        /**
         * One stack per scoped value name, so nesting of one value never affects the depth of
         * another.
         */
        private final Map<String, Deque<ScopeBinding>> stacks;

        ScopeStack() {
            this.stacks = new HashMap<>();
        }

        /**
         * Pushes a new binding onto the stack for the given scoped value.
         *
         * @param scopedValueName the scoped value name
         * @param binding         the binding to push
         */
        void push(String scopedValueName, ScopeBinding binding) {
            stacks.computeIfAbsent(scopedValueName, k -> new ArrayDeque<>()).push(binding);
        }

        /**
         * Pops the most recent binding for the given scoped value.
         *
         * @param scopedValueName the scoped value name
         * @return the most recent binding, or null if none
         */
        @Nullable
        ScopeBinding pop(String scopedValueName) {
            Deque<ScopeBinding> stack = stacks.get(scopedValueName);
            if (stack == null || stack.isEmpty()) {
                return null;
            }
            return stack.pop();
        }

        /**
         * Checks if there is a current binding for the given scoped value.
         */
        boolean hasBinding(String scopedValueName) {
            Deque<ScopeBinding> stack = stacks.get(scopedValueName);
            return stack != null && !stack.isEmpty();
        }

        /**
         * Checks if there is a previous (shadowed) binding for the given scoped value.
         */
        boolean hasPreviousBinding(String scopedValueName) {
            Deque<ScopeBinding> stack = stacks.get(scopedValueName);
            // A size above one means an outer binding sits under the current one, for example two
            // nested where blocks give a size of 2.
            return stack != null && stack.size() > 1;
        }

        /**
         * Gets the current nesting depth for the given scoped value.
         */
        int currentDepth(String scopedValueName) {
            Deque<ScopeBinding> stack = stacks.get(scopedValueName);
            // An unknown name counts as depth 0 rather than failing.
            return stack == null ? 0 : stack.size();
        }
    }

    /**
     * AST scanner that detects ScopedValue patterns.
     */
    private static final class ScopedValueScanner extends TreeScanner<Void, Void> {
        private final ScopeStack scopeStack;
        private final Map<String, List<ScopeBinding>> allBindings;
        private final List<OutOfScopeAccess> violations;
        private final List<String> shadowingWarnings;

        ScopedValueScanner(ScopeStack scopeStack) {
            this.scopeStack = scopeStack;
            this.allBindings = new HashMap<>();
            this.violations = new ArrayList<>();
            this.shadowingWarnings = new ArrayList<>();
        }

        @Override
        public Void visitMethodInvocation(MethodInvocationTree node, Void unused) {
            // Check for ScopedValue.where().run/call pattern
            // A where chain is handled whole, and its lambda is scanned inside the pushed scope.
            // Recursing as well would scan the body a second time with the binding already popped.
            if (isWhereRunOrCall(node)) {
                handleWhereBlock(node);
                return null; // Don't recurse - we handled the lambda body
            }

            // Check for out-of-scope .get() calls
            if (isGetAccess(node)) {
                handleGetAccess(node);
            }

            return super.visitMethodInvocation(node, unused);
        }

        /**
         * Checks if the node is a ScopedValue.where().run/call chain by matching its source text.
         */
        private boolean isWhereRunOrCall(MethodInvocationTree node) {
            // The call itself must be run or call on a where call; its source text is then matched
            // against the chain, not its types.
            if (!(node.getMethodSelect() instanceof MemberSelectTree select)
                    || !("run".contentEquals(select.getIdentifier())
                            || "call".contentEquals(select.getIdentifier()))
                    || !(select.getExpression() instanceof MethodInvocationTree receiver)
                    || !(receiver.getMethodSelect() instanceof MemberSelectTree receiverSelect)
                    || !"where".contentEquals(receiverSelect.getIdentifier())) {
                return false;
            }
            String nodeString = node.toString();
            Matcher matcher = WHERE_RUN_CALL_PATTERN.matcher(nodeString);
            return matcher.find();
        }

        private void handleWhereBlock(MethodInvocationTree whereRunCallNode) {
            List<String> pushedNames = new ArrayList<>();
            MethodInvocationTree current = whereRunCallNode;
            // Each where in a chain binds one value; they are taken from the run or call end outward.
            while (current != null) {
                // Extract scoped value name from the where call
                String scopedValueName = extractScopedValueName(current);
                ExpressionTree boundValue = extractBoundValue(current);

                if (scopedValueName == null) {
                    LOGGER.debug("Could not extract scoped value name from: {}", whereRunCallNode);
                    break;
                }

                // Check for shadowing
                int depth = scopeStack.currentDepth(scopedValueName) + 1;
                // An outer binding for the same name means the new one shadows it; this only warns and
                // the scan still goes on.
                if (scopeStack.hasBinding(scopedValueName)) {
                    String warning = String.format(
                            "Nested ScopedValue binding shadows outer binding for '%s'",
                            scopedValueName);
                    shadowingWarnings.add(warning);
                    LOGGER.debug("Detected shadowing: {}", warning);
                }

                // Create binding
                ScopeBinding binding = ScopeBinding.atDepth(scopedValueName, whereRunCallNode, boundValue, depth);

                // Push onto stack
                scopeStack.push(scopedValueName, binding);
                // Every binding is kept here even after it is popped, so the result lists all where
                // blocks and not just the open ones.
                allBindings.computeIfAbsent(scopedValueName, k -> new ArrayList<>()).add(binding);
                pushedNames.add(scopedValueName);

                LOGGER.debug("Pushed binding for '{}' at depth {}", scopedValueName, depth);
                current = nextWhereInChain(current);
            }

            // With no name there is nothing to push, so the lambda body is not scanned at all and
            // any get calls inside it go unchecked.
            if (pushedNames.isEmpty()) {
                return;
            }

            // Scan the lambda body for .get() calls within this scope
            ExpressionTree lambdaArg = extractLambdaArgument(whereRunCallNode);
            // Only a lambda literal is scanned. A method reference or a variable passed to run or
            // call leaves its body unchecked.
            if (lambdaArg instanceof LambdaExpressionTree lambda) {
                // Scan lambda body
                scan(lambda.getBody(), null);
            }

            // Pop on exit
            for (String scopedValueName : pushedNames) {
                scopeStack.pop(scopedValueName);
                LOGGER.debug("Popped binding for '{}'", scopedValueName);
            }
        }

        private @Nullable MethodInvocationTree nextWhereInChain(MethodInvocationTree node) {
            if (node.getMethodSelect() instanceof MemberSelectTree select
                    && select.getExpression() instanceof MethodInvocationTree receiver
                    && receiver.getMethodSelect() instanceof MemberSelectTree receiverSelect
                    && receiverSelect.getExpression() instanceof MethodInvocationTree outer
                    && outer.getMethodSelect() instanceof MemberSelectTree outerSelect
                    && "where".contentEquals(outerSelect.getIdentifier())) {
                return receiver;
            }
            return null;
        }

        private void handleGetAccess(MethodInvocationTree getNode) {
            // Extract scoped value name
            String scopedValueName = extractScopedValueNameFromGet(getNode);
            if (scopedValueName == null) {
                return;
            }

            // Check if in scope
            if (!scopeStack.hasBinding(scopedValueName)) {
                // Out-of-scope access - violation!
                OutOfScopeAccess violation = OutOfScopeAccess.unboundAccess(getNode, scopedValueName);
                violations.add(violation);
                LOGGER.debug("Detected out-of-scope access for '{}'", scopedValueName);
            }
        }

        /**
         * Checks if the node is a .get() call whose receiver looks like a ScopedValue.
         * Primary: Uses AST structure inspection to verify methodName == "get"
         * Fallback: Name heuristics on the receiver.
         */
        private boolean isGetAccess(MethodInvocationTree node) {
            // Primary: Check AST structure
            ExpressionTree methodSelect = node.getMethodSelect();
            if (methodSelect instanceof MemberSelectTree select) {
                String methodName = select.getIdentifier().toString();
                if (!"get".equals(methodName)) {
                    return false;
                }

                // If we have known ScopedValue variables, check if this is one
                String receiverName = select.getExpression().toString();
                // A receiver only matches when its text equals the name text taken from a where
                // call, so a qualified and an unqualified name count as different values. Names
                // are added only once a where block is reached, so a get met earlier falls through
                // to the name rules below.
                if (allBindings.containsKey(receiverName)) {
                    return true;
                }

                // Fallback heuristic: For test files and typical patterns, .get() calls on
                // uppercase variable names are likely ScopedValue constants (e.g., CONTEXT.get(),
                // USER.get()). Distinguish these from other uses:
                // - ScopedValue patterns: [A-Z_][A-Z0-9_]* (uppercase, underscores, digits)
                // - Excluded: Contains lowercase letters (e.g., userList.get(0) is List API)
                // - Excluded: Names like "supplier", "factory", "map", "optional" (collection/API types)

                // Check 1: All uppercase (with underscores) is most likely ScopedValue
                boolean isUpperCase = receiverName.equals(receiverName.toUpperCase()) &&
                        receiverName.matches("[A-Z_][A-Z0-9_]*");

                if (isUpperCase) {
                    LOGGER.debug("Treating {}.get() as ScopedValue access (UPPER_CASE constant pattern)", receiverName);
                    return true;
                }

                // Check 2: Exclude common collection/API patterns
                String lowerName = receiverName.toLowerCase();
                // These are plain substring tests, so any receiver whose lowercase form contains
                // one of these words is excluded.
                boolean isExcludedPattern = lowerName.contains("list") ||
                        lowerName.contains("map") ||
                        lowerName.contains("set") ||
                        lowerName.contains("supplier") ||
                        lowerName.contains("factory") ||
                        lowerName.contains("items") ||
                        lowerName.contains("counts") ||
                        lowerName.contains("optional") ||
                        lowerName.equals("result");

                if (isExcludedPattern) {
                    LOGGER.debug("Ignoring {}.get() - name suggests collection/supplier, not ScopedValue", receiverName);
                    return false;
                }

                // Check 3: Exclude if contains lowercase (likely a variable, not constant)
                if (receiverName.matches(".*[a-z].*")) {
                    LOGGER.debug("Ignoring {}.get() - contains lowercase, likely not ScopedValue constant", receiverName);
                    return false;
                }

                // Otherwise, treat as ScopedValue access
                LOGGER.debug("Treating {}.get() as potential ScopedValue access (no exclusion heuristic matched)", receiverName);
                return true;
            }

            return false;
        }

        private @Nullable String extractScopedValueName(MethodInvocationTree whereRunCallNode) {
            // Pattern: X.where(SCOPED_VALUE, value).run/call(...)
            // Traverse: whereRunCallNode.methodSelect (MemberSelectTree) -> expression (MethodInvocationTree) -> arguments
            ExpressionTree methodSelect = whereRunCallNode.getMethodSelect();
            if (methodSelect instanceof MemberSelectTree runOrCall) {
                ExpressionTree whereCall = runOrCall.getExpression();
                if (whereCall instanceof MethodInvocationTree whereInvocation) {
                    List<? extends ExpressionTree> args = whereInvocation.getArguments();
                    if (!args.isEmpty()) {
                        // First argument is the ScopedValue
                        return args.get(0).toString();
                    }
                }
            }
            return null;
        }

        private @Nullable ExpressionTree extractBoundValue(MethodInvocationTree whereRunCallNode) {
            // Pattern: X.where(SCOPED_VALUE, value).run/call(...)
            // Traverse: whereRunCallNode.methodSelect (MemberSelectTree) -> expression (MethodInvocationTree) -> second argument
            ExpressionTree methodSelect = whereRunCallNode.getMethodSelect();
            if (methodSelect instanceof MemberSelectTree runOrCall) {
                ExpressionTree whereCall = runOrCall.getExpression();
                if (whereCall instanceof MethodInvocationTree whereInvocation) {
                    List<? extends ExpressionTree> args = whereInvocation.getArguments();
                    // Fewer than two arguments yields null, and the binding is stored with no
                    // bound value.
                    if (args.size() >= 2) {
                        // Second argument is the bound value
                        return args.get(1);
                    }
                }
            }
            return null;
        }

        private @Nullable ExpressionTree extractLambdaArgument(MethodInvocationTree runOrCallNode) {
            List<? extends ExpressionTree> args = runOrCallNode.getArguments();
            if (!args.isEmpty()) {
                return args.get(0);
            }
            return null;
        }

        private @Nullable String extractScopedValueNameFromGet(MethodInvocationTree getNode) {
            // Pattern: SCOPED_VALUE.get()
            ExpressionTree methodSelect = getNode.getMethodSelect();
            if (methodSelect instanceof MemberSelectTree select) {
                // Any call ending in .get() yields a name; the decision whether it is a scoped
                // value is made earlier, in the get check.
                return select.getExpression().toString();
            }
            return null;
        }

        ScopedValueInfo buildResult() {
            return ScopedValueInfo.of(allBindings, violations, shadowingWarnings);
        }
    }
}
