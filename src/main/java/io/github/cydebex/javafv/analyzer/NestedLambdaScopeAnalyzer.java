package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.LambdaExpressionTree;
import com.sun.source.tree.MemberReferenceTree;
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
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.VariableElement;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyzes nested lambda scopes and captures.
 *
 * <p>This analyzer handles complex scenarios where lambdas are nested within
 * other lambdas, tracking capture chains through multiple levels.
 *
 * <h3>SOLID Compliance</h3>
 * <ul>
 *   <li><b>SRP:</b> Only nested scope analysis - uses dependencies for capture detection</li>
 *   <li><b>OCP:</b> Can be extended for additional nesting patterns</li>
 *   <li><b>DIP:</b> Depends on CapturedVariableAnalyzer abstraction</li>
 * </ul>
 *
 * <h3>Example Scenarios:</h3>
 * <ul>
 *   <li>Lambda inside lambda capturing method parameters</li>
 *   <li>Lambda inside lambda capturing intermediate lambda parameters</li>
 *   <li>Multiple levels of nesting with various capture patterns</li>
 * </ul>
 *
 * <h3>Capture Chain Example:</h3>
 * <pre>{@code
 * void outer(int x) {           // Level 0: method scope
 *     Function<Integer, Function<Integer, Integer>> f = y -> {  // Level 1: captures x
 *         return z -> x + y + z;   // Level 2: captures x (from 0), y (from 1)
 *     };
 * }
 * }</pre>
 *
 * <p><b>Example Usage:</b>
 * <pre>{@code
 * NestedLambdaScopeAnalyzer analyzer = new NestedLambdaScopeAnalyzer();
 *
 * Map<LambdaExpressionTree, CaptureScope> scopes = analyzer.analyzeNestedCaptures(
 *     methodTree, context, compilationUnit);
 *
 * for (var entry : scopes.entrySet()) {
 *     CaptureScope scope = entry.getValue();
 *     System.out.println("Lambda captures: " + scope.getAllCaptures());
 *     System.out.println("  Direct: " + scope.directCaptures());
 *     System.out.println("  Transitive: " + scope.transitiveCaptures());
 * }
 * }</pre>
 *
 * @see CapturedVariableAnalyzer
 */
public final class NestedLambdaScopeAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(NestedLambdaScopeAnalyzer.class);

    private final CapturedVariableAnalyzer capturedVariableAnalyzer;

    /**
     * Creates analyzer with default dependencies.
     */
    public NestedLambdaScopeAnalyzer() {
        this.capturedVariableAnalyzer = new CapturedVariableAnalyzer();
    }

    /**
     * Creates analyzer with custom CapturedVariableAnalyzer.
     *
     * @param capturedVariableAnalyzer the captured variable analyzer
     * @throws NullPointerException if capturedVariableAnalyzer is null
     */
    public NestedLambdaScopeAnalyzer(@NonNull final CapturedVariableAnalyzer capturedVariableAnalyzer) {
        this.capturedVariableAnalyzer = Objects.requireNonNull(capturedVariableAnalyzer,
            "capturedVariableAnalyzer must not be null");
    }

    /**
     * Analyzes all lambdas in a method and their nested capture relationships.
     *
     * <p>This method works in two steps:
     * <ol>
     *   <li>Collect all lambdas and their parent lambdas</li>
     *   <li>Determine captures at each nesting level</li>
     * </ol>
     *
     * @param method the method to analyze
     * @param context analysis context
     * @param compilationUnit the compilation unit
     * @return map of lambdas to their capture scope information
     * @throws NullPointerException if any parameter is null
     */
    @NonNull
    public Map<LambdaExpressionTree, CaptureScope> analyzeNestedCaptures(
            @NonNull final MethodTree method,
            @NonNull final AnalysisContext context,
            @NonNull final CompilationUnitTree compilationUnit) {

        Objects.requireNonNull(method, "method must not be null");
        Objects.requireNonNull(context, "context must not be null");
        Objects.requireNonNull(compilationUnit, "compilationUnit must not be null");

        LOGGER.debug("Analyzing nested captures in method {}", method.getName());

        // Collect all lambdas with their nesting relationships
        final LambdaCollector lambdaCollector = new LambdaCollector(context.getTrees(), compilationUnit);
        // Scanning the method tree fills the lambda list in pre-order, so each parent lambda is
        // listed before any lambda nested inside it.
        lambdaCollector.scan(method, null);

        final List<LambdaExpressionTree> lambdas = lambdaCollector.getLambdas();
        // Keys are Tree rather than lambda because member references inside a lambda are recorded
        // too; a lambda with no enclosing lambda has no entry, so get() returns null for it.
        final Map<Tree, LambdaExpressionTree> parentLambdaMap = lambdaCollector.getParentLambdaMap();

        LOGGER.debug("Found {} lambda(s) in method {}", lambdas.size(), method.getName());

        // Collect method scope variables
        final Set<VariableElement> methodScope = capturedVariableAnalyzer
            .collectEnclosingScopeVariables(method, context, compilationUnit);

        LOGGER.debug("Method scope has {} variable(s)", methodScope.size());

        // Analyze captures for each lambda (in visit order, parents before children)
        final Map<LambdaExpressionTree, CaptureScope> captureScopes = new LinkedHashMap<>();

        // The order matters here: a parent's scope must already be in captureScopes before its
        // children are computed, and visit order guarantees that.
        for (final LambdaExpressionTree lambda : lambdas) {
            // A null result marks a lambda whose enclosing scope is the method body itself.
            final LambdaExpressionTree parentLambda = parentLambdaMap.get(lambda);
            final CaptureScope scope = computeCaptureScope(
                lambda, parentLambda, methodScope, captureScopes, context, compilationUnit);

            // Insertion order of the LinkedHashMap keeps the result in visit order for callers.
            captureScopes.put(lambda, scope);

            LOGGER.debug("Lambda {} captures: direct={}, transitive={}",
                System.identityHashCode(lambda), scope.directCaptures().size(), scope.transitiveCaptures().size());
        }

        // The map is wrapped, not copied, so it stays in visit order; the CaptureScope values are
        // already immutable.
        return Collections.unmodifiableMap(captureScopes);
    }

    /**
     * Computes the capture scope for a single lambda.
     */
    private CaptureScope computeCaptureScope(
            final LambdaExpressionTree lambda,
            @Nullable final LambdaExpressionTree parentLambda,
            final Set<VariableElement> methodScope,
            final Map<LambdaExpressionTree, CaptureScope> previousScopes,
            final AnalysisContext context,
            final CompilationUnitTree compilationUnit) {

        // Compute enclosing scope for this lambda
        final Set<VariableElement> enclosingScope = computeEnclosingScope(
            lambda, parentLambda, methodScope, previousScopes, context, compilationUnit);

        // Analyze captures using CapturedVariableAnalyzer
        final CapturedVariableAnalyzer.CaptureAnalysisResult captureResult =
            capturedVariableAnalyzer.analyze(lambda, enclosingScope, context, compilationUnit);

        final Set<VariableElement> captured = captureResult.capturedVariables();

        // Partition into direct vs transitive captures
        final Set<VariableElement> direct = new LinkedHashSet<>();
        final Set<VariableElement> transitive = new LinkedHashSet<>();
        final Map<VariableElement, LambdaExpressionTree> origins = new LinkedHashMap<>();

        // This is null both for top-level lambdas and when the parent has no recorded scope; in
        // both cases every capture is treated as direct.
        final CaptureScope parentScope = parentLambda != null ? previousScopes.get(parentLambda) : null;

        for (final VariableElement var : captured) {
            // A method-scope variable counts as transitive only if the parent captures it too;
            // otherwise this lambda is the first to reach out for it.
            if (methodScope.contains(var)) {
                // Direct capture from method scope
                if (parentLambda == null) {
                    // Captured by this lambda's parent which is the method
                    direct.add(var);
                    origins.put(var, lambda);
                } else if (parentScope != null && parentScope.getAllCaptures().contains(var)) {
                    // Transitive capture through parent
                    transitive.add(var);
                    // The origin is taken from the parent's origin map, so the first lambda in the
                    // chain that captured the variable stays the origin however deep the nesting
                    // goes; the parent is used only as a fallback.
                    origins.put(var, parentScope.captureOrigin().getOrDefault(var, parentLambda));
                } else {
                    direct.add(var);
                    origins.put(var, lambda);
                }
            } else if (parentScope != null) {
                // Check if it's a transitive capture
                if (parentScope.getAllCaptures().contains(var)) {
                    transitive.add(var);
                    origins.put(var, parentScope.captureOrigin().getOrDefault(var, parentLambda));
                } else {
                    // Variable from intermediate scope not captured by parent
                    direct.add(var);
                    origins.put(var, lambda);
                }
            } else {
                // Not in method scope and no known parent scope
                LOGGER.warn("Variable {} captured but not in any known scope", var.getSimpleName());
                direct.add(var);
                origins.put(var, lambda);
            }
        }

        return new CaptureScope(
            lambda,
            Collections.unmodifiableSet(direct),
            Collections.unmodifiableSet(transitive),
            Collections.unmodifiableMap(origins),
            captureResult.capturesThis()
        );
    }

    /**
     * Computes the enclosing scope for a lambda.
     * This includes method scope + parent lambda parameters + parent lambda locals
     * declared before this lambda + parent lambda captures.
     */
    private Set<VariableElement> computeEnclosingScope(
            final LambdaExpressionTree lambda,
            @Nullable final LambdaExpressionTree parentLambda,
            final Set<VariableElement> methodScope,
            final Map<LambdaExpressionTree, CaptureScope> previousScopes,
            final AnalysisContext context,
            final CompilationUnitTree compilationUnit) {

        // The copy keeps methodScope, which is shared by all lambdas in the method, from being
        // changed.
        final Set<VariableElement> scope = new LinkedHashSet<>(methodScope);

        if (parentLambda != null) {
            // Add parent lambda parameters
            final Trees trees = context.getTrees();
            for (final VariableTree param : parentLambda.getParameters()) {
                // getPath may return null when the parameter is not found in this compilation
                // unit; such parameters are skipped.
                final TreePath path = trees.getPath(compilationUnit, param);
                if (path != null) {
                    final Element elem = trees.getElement(path);
                    if (elem instanceof VariableElement varElem) {
                        scope.add(varElem);
                    }
                }
            }

            // Add local variables declared before the inner lambda in the parent lambda's body
            final LambdaLocalCollector localCollector = new LambdaLocalCollector(
                trees, compilationUnit, lambda);
            // Only the parent's body is scanned, and scanning stops at this lambda, so locals
            // declared after it (which it cannot see) are left out.
            localCollector.scan(parentLambda.getBody(), null);
            scope.addAll(localCollector.getLocals());

            // Add parent's captured variables
            final CaptureScope parentScope = previousScopes.get(parentLambda);
            if (parentScope != null) {
                // Adding the parent's captures makes variables from outer lambdas, two or more
                // levels up, visible to this lambda.
                scope.addAll(parentScope.getAllCaptures());
            }
        }

        return scope;
    }

    /**
     * Information about a lambda's captured variables.
     *
     * <p>Distinguishes between:</p>
     * <ul>
     *   <li><b>Direct captures:</b> Variables captured by this lambda itself</li>
     *   <li><b>Transitive captures:</b> Variables that this lambda inherits from parent lambda's captures</li>
     * </ul>
     *
     * @param lambda the lambda being analyzed
     * @param directCaptures variables directly captured by this lambda
     * @param transitiveCaptures variables inherited from parent lambda
     * @param captureOrigin maps each capture to its origin ancestor
     * @param capturesThis whether this lambda captures 'this'
     */
    public record CaptureScope(
        @NonNull LambdaExpressionTree lambda,
        @NonNull Set<VariableElement> directCaptures,
        @NonNull Set<VariableElement> transitiveCaptures,
        @NonNull Map<VariableElement, LambdaExpressionTree> captureOrigin,
        boolean capturesThis
    ) {
        /**
         * Canonical constructor with validation.
         */
        public CaptureScope {
            Objects.requireNonNull(lambda, "lambda must not be null");
            Objects.requireNonNull(directCaptures, "directCaptures must not be null");
            Objects.requireNonNull(transitiveCaptures, "transitiveCaptures must not be null");
            Objects.requireNonNull(captureOrigin, "captureOrigin must not be null");

            // Set.copyOf and Map.copyOf reject null elements, keys and values, and they drop the
            // iteration order of the LinkedHashSet inputs.
            directCaptures = Set.copyOf(directCaptures);
            transitiveCaptures = Set.copyOf(transitiveCaptures);
            captureOrigin = Map.copyOf(captureOrigin);
        }

        /**
         * Returns all captured variables (direct + transitive).
         */
        public Set<VariableElement> getAllCaptures() {
            // The result is a fresh set built on each call; if a variable were in both sets it
            // would appear once, so its size can be smaller than captureCount().
            final Set<VariableElement> all = new LinkedHashSet<>(directCaptures);
            all.addAll(transitiveCaptures);
            return Collections.unmodifiableSet(all);
        }

        /**
         * Returns true if this lambda has any captures.
         */
        public boolean hasCaptures() {
            // A lambda that captures only 'this' still counts as capturing here, even though
            // captureCount() returns 0 for it.
            return !directCaptures.isEmpty() || !transitiveCaptures.isEmpty() || capturesThis;
        }

        /**
         * Returns the total number of captured variables.
         */
        public int captureCount() {
            // This counts variables only; 'this' is not included.
            return directCaptures.size() + transitiveCaptures.size();
        }

        /**
         * Checks if this lambda captures a specific variable.
         */
        public boolean captures(final VariableElement var) {
            return directCaptures.contains(var) || transitiveCaptures.contains(var);
        }

        /**
         * Gets the origin lambda for a captured variable.
         *
         * @return the origin lambda, or null if not a capture
         */
        public @Nullable LambdaExpressionTree getOrigin(final VariableElement var) {
            return captureOrigin.get(var);
        }

        /**
         * Creates an empty capture scope for a lambda.
         */
        public static CaptureScope empty(@NonNull final LambdaExpressionTree lambda) {
            return new CaptureScope(
                lambda,
                Collections.emptySet(),
                Collections.emptySet(),
                Collections.emptyMap(),
                false
            );
        }
    }

    /**
     * Visitor that collects lambdas and their parent relationships.
     */
    private static class LambdaCollector extends TreeScanner<Void, Void> {

        private final Trees trees;
        private final CompilationUnitTree compilationUnit;
        private final List<LambdaExpressionTree> lambdas = new ArrayList<>();
        private final Map<Tree, LambdaExpressionTree> parentLambdaMap = new HashMap<>();
        private final Deque<LambdaExpressionTree> lambdaStack = new ArrayDeque<>();

        LambdaCollector(final Trees trees, final CompilationUnitTree compilationUnit) {
            this.trees = trees;
            this.compilationUnit = compilationUnit;
        }

        List<LambdaExpressionTree> getLambdas() {
            return Collections.unmodifiableList(lambdas);
        }

        Map<Tree, LambdaExpressionTree> getParentLambdaMap() {
            return Collections.unmodifiableMap(parentLambdaMap);
        }

        @Override
        public Void visitLambdaExpression(final LambdaExpressionTree node, final Void unused) {
            // Track parent lambda
            if (!lambdaStack.isEmpty()) {
                // peek gives the innermost open lambda, which is the direct parent and not an
                // older ancestor.
                parentLambdaMap.put(node, lambdaStack.peek());
            }

            lambdas.add(node);
            lambdaStack.push(node);
            // The pop sits in finally so the stack stays balanced even if the scan of a nested
            // tree throws.
            try {
                return super.visitLambdaExpression(node, unused);
            } finally {
                lambdaStack.pop();
            }
        }

        @Override
        public Void visitMemberReference(final MemberReferenceTree node, final Void unused) {
            // Track parent lambda for method references inside lambdas
            if (!lambdaStack.isEmpty()) {
                // Method references are recorded in the parent map but not in the lambda list, so
                // they never get a CaptureScope of their own.
                parentLambdaMap.put(node, lambdaStack.peek());
            }
            return super.visitMemberReference(node, unused);
        }
    }

    /**
     * Visitor that collects local variables declared in a lambda body
     * before a given tree is reached.
     */
    private static class LambdaLocalCollector extends TreeScanner<Void, Void> {

        private final Trees trees;
        private final CompilationUnitTree compilationUnit;
        private final Tree stopBefore;
        private final Set<VariableElement> locals = new LinkedHashSet<>();
        private boolean stopped = false;

        LambdaLocalCollector(
                final Trees trees,
                final CompilationUnitTree compilationUnit,
                final Tree stopBefore) {

            this.trees = trees;
            this.compilationUnit = compilationUnit;
            this.stopBefore = stopBefore;
        }

        Set<VariableElement> getLocals() {
            return Collections.unmodifiableSet(locals);
        }

        @Override
        public Void visitVariable(final VariableTree node, final Void unused) {
            // Once the stop lambda has been reached, later declarations are out of its view.
            if (stopped) {
                return null;
            }

            final TreePath path = trees.getPath(compilationUnit, node);
            if (path != null) {
                final Element elem = trees.getElement(path);
                if (elem instanceof VariableElement varElem
                        && (varElem.getKind() == ElementKind.LOCAL_VARIABLE
                            || varElem.getKind() == ElementKind.EXCEPTION_PARAMETER
                            || varElem.getKind() == ElementKind.RESOURCE_VARIABLE
                            || varElem.getKind() == ElementKind.BINDING_VARIABLE)) {
                    locals.add(varElem);
                }
            }
            return super.visitVariable(node, unused);
        }

        @Override
        public Void visitLambdaExpression(final LambdaExpressionTree node, final Void unused) {
            // Identity comparison is used: the stop target is this exact tree node.
            if (node == stopBefore) {
                stopped = true;
                return null;
            }
            // Don't scan into nested lambdas (their locals aren't ours)
            return null;
        }

        @Override
        public Void scan(final Tree tree, final Void unused) {
            // This also catches the stop target when it is reached through a non-lambda path, and
            // it cuts off all later siblings.
            if (stopped || tree == stopBefore) {
                stopped = true;
                return null;
            }
            return super.scan(tree, unused);
        }
    }
}
