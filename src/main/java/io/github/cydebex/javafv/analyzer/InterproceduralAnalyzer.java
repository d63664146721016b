package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreePath;
import com.sun.source.util.TreeScanner;
import com.sun.source.util.Trees;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

import javax.annotation.concurrent.ThreadSafe;
import javax.lang.model.element.Element;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inter-procedural analyzer for method call graphs and summaries.
 *
 * <p>This analyzer implements interprocedural analysis to enable compositional
 * verification and optimization. It analyzes:</p>
 * <ul>
 *   <li>Call graphs (who calls whom)</li>
 *   <li>Recursion detection (cycles in the call graph)</li>
 *   <li>Topological order (for bottom-up analysis)</li>
 *   <li>Method summaries (preconditions, postconditions, modified fields)</li>
 * </ul>
 *
 * <p>Algorithm:</p>
 * <ol>
 *   <li>Build call graph by scanning method invocations</li>
 *   <li>Detect recursion using DFS (back edges)</li>
 *   <li>Compute topological order (Kahn's algorithm, callees first)</li>
 * </ol>
 *
 * <p>Method summaries are computed separately by {@link #computeMethodSummary}.</p>
 *
 * <p>Usage:</p>
 * <pre>{@code
 * InterproceduralAnalyzer analyzer = new InterproceduralAnalyzer();
 * CallGraphInfo callGraph = analyzer.analyze(compilationUnit, context);
 * }</pre>
 *
 * <p><strong>Thread Safety:</strong> This class is thread-safe and stateless.
 * Multiple threads can call {@link #analyze} concurrently.</p>
 *
 * @see CallGraphInfo
 * @see MethodSummary
 * @see StaticAnalyzer
 * @see AnalysisContext
 */
@ThreadSafe
public final class InterproceduralAnalyzer implements StaticAnalyzer<CallGraphInfo> {

    /**
     * Logger for diagnostic output.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(InterproceduralAnalyzer.class);

    /**
     * Maximum recursion depth for DFS traversal (currently not used).
     */
    private static final int MAX_RECURSION_DEPTH = 10;

    @Override
    public @NonNull Class<CallGraphInfo> getResultType() {
        return CallGraphInfo.class;
    }

    @Override
    public @NonNull CallGraphInfo analyze(
            final @NonNull Tree node,
            final @NonNull AnalysisContext context) {

        Objects.requireNonNull(node, "node must not be null");
        Objects.requireNonNull(context, "context must not be null");

        // Check cache first
        final CallGraphInfo cached = context.getCachedResult(node, CallGraphInfo.class);
        if (cached != null) {
            LOGGER.debug("Returning cached call graph info");
            return cached;
        }

        // Analyze based on node type
        final CallGraphInfo result;
        if (node instanceof com.sun.source.tree.CompilationUnitTree) {
            result = analyzeCompilationUnit((com.sun.source.tree.CompilationUnitTree) node, context);
        } else if (node instanceof com.sun.source.tree.MethodTree) {
            result = analyzeMethod((com.sun.source.tree.MethodTree) node, context);
        } else {
            // Return empty info for other node types
            LOGGER.warn("InterproceduralAnalyzer can only analyze CompilationUnitTree or MethodTree, got {}",
                node.getKind());
            result = CallGraphInfo.empty();
        }

        // Cache the result
        context.cacheResult(node, result);

        return result;
    }

    /**
     * Analyze compilation unit to build call graph for all methods.
     *
     * <p><strong>Performance Optimization:</strong> This method implements early termination
     * by first checking if the compilation unit contains ANY method invocations before
     * building the call graph. If no method calls are found, graph construction is skipped
     * and a graph containing only the methods is returned.</p>
     *
     * @param cu Compilation unit
     * @param context Analysis context
     * @return CallGraphInfo with all methods and their calls
     */
    private @NonNull CallGraphInfo analyzeCompilationUnit(
            final com.sun.source.tree.@NonNull CompilationUnitTree cu,
            final @NonNull AnalysisContext context) {

        LOGGER.debug("Building call graph for compilation unit");

        // Step 1: Collect all methods
        MethodCollector methodCollector = new MethodCollector();
        methodCollector.scan(cu, null);
        List<com.sun.source.tree.MethodTree> allMethods = methodCollector.methods;

        LOGGER.debug("Found {} methods in compilation unit", allMethods.size());

        // Early termination: If no methods found, return empty graph
        if (allMethods.isEmpty()) {
            LOGGER.debug("No methods found in compilation unit (early termination)");
            return CallGraphInfo.empty();
        }

        // Step 2: Check if ANY method calls exist (early termination optimization)
        MethodCallDetector callDetector = new MethodCallDetector();
        callDetector.scan(cu, null);

        if (!callDetector.hasMethodCalls) {
            // No method calls detected - skip call graph construction
            LOGGER.debug(
                "No method calls detected in compilation unit, skipping call graph construction (early termination)");

            // Return a graph with only methods, no edges
            CallGraphInfo.Builder builder = CallGraphInfo.builder();
            for (com.sun.source.tree.MethodTree method : allMethods) {
                builder.addMethod(method);
            }
            return builder.build();
        }

        // Step 3: Build method name index
        Map<String, List<com.sun.source.tree.MethodTree>> methodIndex = buildMethodIndex(allMethods);

        LOGGER.debug("Method index: {}", methodIndex.keySet());

        // Step 4: Build call graph structure
        CallGraphInfo.Builder builder = CallGraphInfo.builder();

        // Add all methods
        for (com.sun.source.tree.MethodTree method : allMethods) {
            builder.addMethod(method);
        }

        // Step 5: Scan each method for callees
        for (com.sun.source.tree.MethodTree caller : allMethods) {
            CallScanner callScanner = new CallScanner(methodIndex, cu, context.getTrees());
            callScanner.scan(caller.getBody(), null);

            LOGGER.debug("Method {} calls {} other methods", caller.getName(), callScanner.callees.size());

            // Add call edges
            for (com.sun.source.tree.MethodTree callee : callScanner.callees) {
                String calleeName = callScanner.calleeNames.get(callee);
                LOGGER.debug("  - calls {}", calleeName);
                builder.addCall(caller, callee, calleeName);
            }
        }

        // Step 6: Detect recursion using DFS
        detectRecursion(allMethods, builder);

        // Step 7: Compute topological order
        List<com.sun.source.tree.MethodTree> topologicalOrder =
            computeTopologicalOrder(allMethods, builder);
        builder.withTopologicalOrder(topologicalOrder);

        // Build final call graph
        CallGraphInfo callGraph = builder.build();

        LOGGER.info("Built call graph: {}", callGraph);

        return callGraph;
    }

    /**
     * Analyze single method for call graph information.
     *
     * @param method Method tree
     * @param context Analysis context
     * @return empty CallGraphInfo
     */
    private @NonNull CallGraphInfo analyzeMethod(
            final com.sun.source.tree.@NonNull MethodTree method,
            final @NonNull AnalysisContext context) {

        LOGGER.debug("Building call graph for method: {}", method.getName());

        // For a single method, no graph is built
        CallGraphInfo.Builder builder = CallGraphInfo.builder();

        // Scan for calls against an empty index (the result is not used)
        CallScanner callScanner = new CallScanner(
            Collections.emptyMap(), context.getCompilationUnit(), context.getTrees());
        callScanner.scan(method.getBody(), null);

        return builder.build();
    }

    /**
     * Compute method summary with contracts, modified fields and return value information.
     *
     * <p>This method integrates PreconditionAnalyzer, PostconditionAnalyzer, and
     * EffectAnalyzer to build a MethodSummary.</p>
     *
     * @param method Method tree
     * @param context Analysis context
     * @return MethodSummary with all contract information
     */
    public @NonNull MethodSummary computeMethodSummary(
            final com.sun.source.tree.@NonNull MethodTree method,
            final @NonNull AnalysisContext context) {

        Objects.requireNonNull(method, "method must not be null");
        Objects.requireNonNull(context, "context must not be null");

        LOGGER.debug("Computing method summary for: {}", method.getName());

        // Create builder
        String methodName = method.getName().toString();
        MethodSummary.Builder builder = MethodSummary.builder(method, methodName);

        // Extract preconditions
        PreconditionAnalyzer preAnalyzer = new PreconditionAnalyzer();
        PreconditionInfo preconditions = preAnalyzer.analyze(method, context);
        builder.withPreconditions(preconditions);

        // Extract postconditions
        PostconditionAnalyzer postAnalyzer = new PostconditionAnalyzer();
        PostconditionInfo postconditions = postAnalyzer.analyze(method, context);
        builder.withPostconditions(postconditions);

        // Extract effects
        EffectAnalyzer effectAnalyzer = new EffectAnalyzer();
        EffectInfo effects = effectAnalyzer.analyzeMethod(method, context);

        // Copy modified fields (exclude local variables - we only care about field modifications)
        // Collect local variables to exclude them
        LocalVariableCollector localVars = new LocalVariableCollector();
        for (VariableTree param : method.getParameters()) {
            localVars.localVariables.add(param.getName().toString());
        }
        if (method.getBody() != null) {
            localVars.scan(method.getBody(), null);
        }

        for (String var : effects.getWrittenVariables()) {
            if (!localVars.localVariables.contains(var)) {
                builder.addModifiedField(var);
            }
        }

        // Set return value indicator (based on return type)
        boolean hasReturnValue = method.getReturnType() != null &&
            !method.getReturnType().toString().equals("void");
        builder.withReturnValue(hasReturnValue);
        // Return value nullability is always set to true
        builder.withReturnValueNullability(true);

        // Build final summary
        MethodSummary summary = builder.build();

        LOGGER.debug("Computed summary: {}", summary);

        return summary;
    }

    /**
     * Build method index from method list.
     *
     * @param methods All methods in compilation unit
     * @return Map from method name to the method trees (overloads) of that name
     */
    private @NonNull Map<String, List<com.sun.source.tree.MethodTree>> buildMethodIndex(
            final @NonNull List<com.sun.source.tree.MethodTree> methods) {

        Map<String, List<com.sun.source.tree.MethodTree>> index = new HashMap<>();

        for (com.sun.source.tree.MethodTree method : methods) {
            String name = method.getName().toString();
            index.computeIfAbsent(name, k -> new ArrayList<>()).add(method);
        }

        return index;
    }

    /**
     * Detect recursive methods using DFS.
     *
     * <p>A method is recursive if it's part of a cycle in the call graph,
     * including self-loops.</p>
     *
     * <p>Algorithm: DFS with recursion stack (back edges indicate cycles)</p>
     *
     * @param methods All methods
     * @param builder CallGraphInfo builder to add recursive methods to
     */
    private void detectRecursion(
            final @NonNull List<com.sun.source.tree.MethodTree> methods,
            final CallGraphInfo.@NonNull Builder builder) {

        Set<com.sun.source.tree.MethodTree> visited = new HashSet<>();
        Set<com.sun.source.tree.MethodTree> recursionStack = new LinkedHashSet<>();

        for (com.sun.source.tree.MethodTree method : methods) {
            if (!visited.contains(method)) {
                detectRecursionDFS(method, visited, recursionStack, builder);
            }
        }
    }

    /**
     * DFS helper for recursion detection.
     *
     * @param method Current method
     * @param visited Visited methods
     * @param recursionStack Current DFS path
     * @param builder CallGraphInfo builder
     * @return true if cycle detected
     */
    private boolean detectRecursionDFS(
            final com.sun.source.tree.@NonNull MethodTree method,
            final Set<com.sun.source.tree.MethodTree> visited,
            final Set<com.sun.source.tree.MethodTree> recursionStack,
            final CallGraphInfo.@NonNull Builder builder) {

        visited.add(method);
        recursionStack.add(method);

        // Get callees from builder (build temporary CallGraphInfo to query)
        CallGraphInfo tempGraph = builder.build();
        Set<com.sun.source.tree.MethodTree> callees = tempGraph.getCallees(method);

        boolean cycleFound = false;
        for (com.sun.source.tree.MethodTree callee : callees) {
            if (!visited.contains(callee)) {
                if (detectRecursionDFS(callee, visited, recursionStack, builder)) {
                    cycleFound = true;
                }
            } else if (recursionStack.contains(callee)) {
                // Back edge detected - cycle found; mark the path from callee to method
                boolean onCycle = false;
                for (com.sun.source.tree.MethodTree pathMethod : recursionStack) {
                    if (pathMethod == callee) {
                        onCycle = true;
                    }
                    if (onCycle) {
                        builder.addRecursiveMethod(pathMethod);
                    }
                }
                cycleFound = true;
            }
        }

        recursionStack.remove(method);
        return cycleFound;
    }

    /**
     * Compute topological order for bottom-up analysis.
     *
     * <p>Uses Kahn's algorithm:</p>
     * <ol>
     *   <li>Find methods with no outgoing edges (leaf methods)</li>
     *   <li>Process leaves first, remove from graph</li>
     *   <li>Repeat until all methods processed</li>
     * </ol>
     *
     * <p>Methods in cycles (recursion) are appended at the end.</p>
     *
     * @param methods All methods
     * @param builder CallGraphInfo builder
     * @return Topological order (leaves first)
     */
    private @NonNull List<com.sun.source.tree.MethodTree> computeTopologicalOrder(
            final @NonNull List<com.sun.source.tree.MethodTree> methods,
            final CallGraphInfo.@NonNull Builder builder) {

        // Build temporary graph to query
        CallGraphInfo tempGraph = builder.build();

        List<com.sun.source.tree.MethodTree> result = new ArrayList<>();
        Map<com.sun.source.tree.MethodTree, Integer> outDegree = new HashMap<>();

        // Initialize out-degrees
        for (com.sun.source.tree.MethodTree method : methods) {
            outDegree.put(method, tempGraph.getCallees(method).size());
        }

        // Find leaf methods (no outgoing edges)
        Queue<com.sun.source.tree.MethodTree> queue = new ArrayDeque<>();
        for (com.sun.source.tree.MethodTree method : methods) {
            if (outDegree.get(method) == 0) {
                queue.add(method);
            }
        }

        // Process leaves first
        while (!queue.isEmpty()) {
            com.sun.source.tree.MethodTree method = queue.poll();
            result.add(method);

            // Decrement out-degree of callers
            for (com.sun.source.tree.MethodTree caller : tempGraph.getCallers(method)) {
                int newDegree = outDegree.get(caller) - 1;
                outDegree.put(caller, newDegree);

                if (newDegree == 0) {
                    queue.add(caller);
                }
            }
        }

        // Append remaining methods (those left in cycles)
        for (com.sun.source.tree.MethodTree method : methods) {
            if (!result.contains(method)) {
                result.add(method);
            }
        }

        return result;
    }

    /**
     * Tree scanner to collect all method declarations.
     */
    private static final class MethodCollector extends TreeScanner<Void, Void> {
        final List<com.sun.source.tree.MethodTree> methods = new ArrayList<>();

        @Override
        public Void visitMethod(final com.sun.source.tree.MethodTree node, Void unused) {
            // Exclude constructors
            if (!node.getName().toString().equals("<init>")) {
                methods.add(node);
            }
            return super.visitMethod(node, unused);
        }
    }

    /**
     * Tree scanner to detect method invocations.
     *
     * <p>Matches method calls to MethodTree objects using deterministic name-based matching; a
     * call to an overloaded name is matched to the overload the compiler resolved it to.</p>
     */
    private static final class CallScanner extends TreeScanner<Void, Void> {
        private final Map<String, List<com.sun.source.tree.MethodTree>> methodIndex;
        private final CompilationUnitTree cu;
        private final Trees trees;
        final List<com.sun.source.tree.MethodTree> callees = new ArrayList<>();
        final Map<com.sun.source.tree.MethodTree, String> calleeNames = new HashMap<>();

        CallScanner(final @NonNull Map<String, List<com.sun.source.tree.MethodTree>> methodIndex,
                    final CompilationUnitTree cu, final @NonNull Trees trees) {
            this.methodIndex = methodIndex;
            this.cu = cu;
            this.trees = trees;
        }

        @Override
        public Void visitMethodInvocation(final MethodInvocationTree node, Void unused) {
            // Extract method name from invocation
            ExpressionTree methodSelect = node.getMethodSelect();
            String methodName = null;

            if (methodSelect instanceof IdentifierTree) {
                // Direct method call: methodName(...)
                methodName = ((IdentifierTree) methodSelect).getName().toString();
            } else if (methodSelect instanceof MemberSelectTree) {
                // Qualified call: obj.methodName(...) or class.methodName(...)
                MemberSelectTree member = (MemberSelectTree) methodSelect;
                ExpressionTree expr = member.getExpression();
                if (expr instanceof IdentifierTree &&
                    ((IdentifierTree) expr).getName().toString().equals("this")) {
                    methodName = member.getIdentifier().toString();
                } else {
                    // Could be obj.method or Class.method - extract method name
                    methodName = member.getIdentifier().toString();
                }
            }

            // Match method name against index (deterministic)
            if (methodName != null && methodIndex.containsKey(methodName)) {
                List<com.sun.source.tree.MethodTree> overloads = methodIndex.get(methodName);
                com.sun.source.tree.MethodTree callee =
                    overloads.size() == 1 ? overloads.get(0) : resolve(node, overloads);
                if (callee != null) {
                    callees.add(callee);
                    calleeNames.put(callee, methodName);
                }
            }

            return super.visitMethodInvocation(node, unused);
        }

        /** The overload the call resolves to, or null if it resolves to none of them. */
        private com.sun.source.tree.MethodTree resolve(
                final MethodInvocationTree node,
                final List<com.sun.source.tree.MethodTree> overloads) {
            TreePath path = TreePath.getPath(cu, node);
            Element invoked = path == null ? null : trees.getElement(path);
            Tree declaration = invoked == null ? null : trees.getTree(invoked);
            return overloads.contains(declaration) ? (com.sun.source.tree.MethodTree) declaration : null;
        }
    }

    /**
     * Tree scanner that collects all variable declarations in a scope.
     */
    private static final class LocalVariableCollector extends TreeScanner<Void, Void> {
        final Set<String> localVariables = new HashSet<>();

        @Override
        public Void visitVariable(final com.sun.source.tree.VariableTree node, Void unused) {
            // Collect variable name
            localVariables.add(node.getName().toString());
            return super.visitVariable(node, unused);
        }
    }

    /**
     * Tree scanner that detects whether any method invocation exists,
     * without the overhead of building the full call graph.
     *
     * <p>Used for the early termination optimization.</p>
     */
    private static final class MethodCallDetector extends TreeScanner<Void, Void> {
        boolean hasMethodCalls = false;

        @Override
        public Void visitMethodInvocation(final MethodInvocationTree node, Void unused) {
            // Found a method call - set flag
            hasMethodCalls = true;
            return null; // Skip scanning the children of this invocation
        }
    }
}
