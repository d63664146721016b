package io.github.cydebex.javafv.analyzer.crossfile;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.LambdaExpressionTree;
import com.sun.source.tree.MemberReferenceTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.NewClassTree;
import com.sun.source.util.TreePath;
import com.sun.source.util.TreeScanner;
import com.sun.source.util.Trees;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.FunctionalInterfaceResolver;
import io.github.cydebex.javafv.analyzer.TypeHierarchyResolver;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a {@link ProjectCallGraph} from compilation units in two phases.
 *
 * <h2>Algorithm (two phases: collect then resolve)</h2>
 * <ol>
 *   <li><b>Phase 1: Collection</b> — Walk every compilation unit via {@code TreeScanner},
 *       collecting all method declarations, the type hierarchy and call sites with their
 *       call kinds. Lambda and member reference targets are resolved via
 *       {@link FunctionalInterfaceResolver}. Raw call sites are stored internally.</li>
 *   <li><b>Phase 2: Resolution</b> — After all files are collected (provided by
 *       caller), resolve virtual call polymorphic targets via the subtypes registered in
 *       {@link ProjectAnalysisStore}, detect recursion via DFS, compute topological order,
 *       and build the immutable {@link ProjectCallGraph}.</li>
 * </ol>
 *
 * <h2>Edge Types Produced</h2>
 * <ul>
 *   <li>{@link ProjectCallGraph.EdgeKind#DIRECT} — Direct invocation of a non-static method</li>
 *   <li>{@link ProjectCallGraph.EdgeKind#VIRTUAL_DISPATCH} — Virtual call resolved to declared overrides in subtypes</li>
 *   <li>{@link ProjectCallGraph.EdgeKind#LAMBDA_TO_BODY} — Enclosing method to the lambda body or referenced method</li>
 *   <li>{@link ProjectCallGraph.EdgeKind#LAMBDA_TO_SAM} — Enclosing method to the functional interface's SAM method</li>
 *   <li>{@link ProjectCallGraph.EdgeKind#CONSTRUCTOR} — Constructor invocation</li>
 *   <li>{@link ProjectCallGraph.EdgeKind#STATIC} — Static method call</li>
 * </ul>
 *
 * <h2>Thread Safety</h2>
 * <strong>NOT thread-safe</strong> — use one instance per pipeline run. The caller should
 * collect all files before calling {@link #resolveEdges()}.
 *
 * @see ProjectCallGraph
 * @see TypeHierarchyResolver
 * @see FunctionalInterfaceResolver
 * @see ProjectAnalysisStore
 */
public final class ProjectCallGraphBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProjectCallGraphBuilder.class);

    private final @NonNull ProjectAnalysisStore store;
    private final @NonNull TypeHierarchyResolver hierarchyResolver;
    private final @NonNull FunctionalInterfaceResolver functionalResolver;
    private final @NonNull Elements elements;
    private final @NonNull Types types;

    // Phase 1 state: collected raw data (mutable during phase 1)
    private final @NonNull List<RawCallSite> rawCallSites;
    private final @NonNull Set<String> declaredMethods;
    private final @NonNull Map<String, String> overrideKeys;
    private final @NonNull Map<String, Integer> lambdaCounters;

    /**
     * Creates a new builder with required dependencies.
     *
     * @param store             cross-file analysis store (must not be null)
     * @param hierarchyResolver type hierarchy resolver for virtual dispatch (must not be null)
     * @param functionalResolver functional interface resolver for lambda/SAM (must not be null)
     * @param elements          element utilities from processing environment (must not be null)
     * @param types             type utilities from processing environment (must not be null)
     * @throws NullPointerException if any parameter is null
     */
    public ProjectCallGraphBuilder(
            @NonNull ProjectAnalysisStore store,
            @NonNull TypeHierarchyResolver hierarchyResolver,
            @NonNull FunctionalInterfaceResolver functionalResolver,
            @NonNull Elements elements,
            @NonNull Types types) {

        this.store = Objects.requireNonNull(store, "store must not be null");
        this.hierarchyResolver = Objects.requireNonNull(hierarchyResolver, "hierarchyResolver must not be null");
        this.functionalResolver = Objects.requireNonNull(functionalResolver, "functionalResolver must not be null");
        this.elements = Objects.requireNonNull(elements, "elements must not be null");
        this.types = Objects.requireNonNull(types, "types must not be null");

        this.rawCallSites = new ArrayList<>();
        this.declaredMethods = new HashSet<>();
        this.overrideKeys = new HashMap<>();
        this.lambdaCounters = new HashMap<>();
    }

    // -----------------------------------------------------------------------
    // Phase 1: Collection
    // -----------------------------------------------------------------------

    /**
     * <b>Phase 1</b>: Collects declarations and call sites from a compilation unit.
     *
     * <p>This method walks the compilation unit's AST and records:
     * <ul>
     *   <li>All method declarations (adds to declaredMethods set)</li>
     *   <li>All call sites with metadata (method invocations, constructors, lambdas, member refs)</li>
     *   <li>Type hierarchy for later polymorphic dispatch resolution</li>
     * </ul>
     *
     * <p>Must be called once per compilation unit before {@link #resolveEdges()}.
     *
     * @param cu      the compilation unit to scan (must not be null)
     * @param context the analysis context providing the compiler task (must not be null)
     * @throws NullPointerException if cu or context is null
     */
    public void collectDeclarations(@NonNull CompilationUnitTree cu,
                                    @NonNull AnalysisContext context) {
        Objects.requireNonNull(cu, "cu must not be null");
        Objects.requireNonNull(context, "context must not be null");

        LOGGER.debug("Phase 1: collecting declarations from {}", cu.getSourceFile().getName());

        Trees trees = Trees.instance(context.getTask());
        DeclarationCollector collector = new DeclarationCollector(trees, cu, context.getElements(), context.getTypes());
        collector.scan(cu, null);

        LOGGER.debug("Phase 1 complete: {} methods, {} call sites",
            collector.methodCount, collector.callSiteCount);
    }

    // -----------------------------------------------------------------------
    // Phase 2: Resolution
    // -----------------------------------------------------------------------

    /**
     * <b>Phase 2</b>: Resolves raw call sites and builds the immutable {@link ProjectCallGraph}.
     *
     * <p>Must be called after all compilation units have been collected. This method:
     * <ul>
     *   <li>Resolves each raw call site to one or more edges</li>
     *   <li>For virtual calls, uses the subtypes registered in the store to find declared overrides</li>
     *   <li>For lambdas, links the enclosing method to the lambda body and the SAM method</li>
     *   <li>Detects recursion via DFS</li>
     *   <li>Computes topological order</li>
     * </ul>
     *
     * @return the immutable project call graph
     */
    public @NonNull ProjectCallGraph resolveEdges() {
        LOGGER.debug("Phase 2: resolving {} raw call sites across {} declared methods",
            rawCallSites.size(), declaredMethods.size());

        ProjectCallGraph.Builder builder = new ProjectCallGraph.Builder();

        // Add all declared methods as nodes (even if they have no outgoing edges)
        for (String methodKey : declaredMethods) {
            // Declared methods with no calls are still nodes, so they appear in the topological
            // order among the zero out-degree starts.
            builder.addMethod(methodKey);
        }

        // Resolve each raw call site into edges
        for (RawCallSite site : rawCallSites) {
            resolveCallSite(site, builder);
        }

        // Detect recursion (after all edges are added)
        detectRecursion(builder);

        // Compute topological order
        computeTopologicalOrder(builder);

        ProjectCallGraph graph = builder.build();

        LOGGER.info("Phase 2 complete: {}", graph);
        return graph;
    }

    /**
     * Resolves a single call site into edges based on its type.
     */
    private void resolveCallSite(@NonNull RawCallSite site, ProjectCallGraph.Builder builder) {
        // Handle specialized call types first
        if (site.isLambda) {
            resolveLambdaCallSite(site, builder);
            return;
        }

        if (site.isConstructor) {
            resolveConstructorCallSite(site, builder);
            return;
        }

        // Static calls
        if (site.isStatic) {
            resolveStaticCallSite(site, builder);
            return;
        }

        // Virtual/direct calls
        resolveVirtualCallSite(site, builder);
    }

    /**
     * Resolves a static method call.
     */
    private void resolveStaticCallSite(@NonNull RawCallSite site, ProjectCallGraph.Builder builder) {
        // A static site with no resolved key is dropped without an edge.
        if (site.resolvedCalleeKey != null) {
            // Check if callee is declared in our source tree
            if (isDeclaredMethod(site.resolvedCalleeKey)) {
                builder.addEdge(site.callerKey, site.resolvedCalleeKey, ProjectCallGraph.EdgeKind.STATIC);
            } else {
                // External dependency — add as leaf node
                builder.addLeafNode(site.resolvedCalleeKey);
                builder.addEdge(site.callerKey, site.resolvedCalleeKey, ProjectCallGraph.EdgeKind.STATIC);
            }
        }
    }

    /**
     * Resolves a constructor call.
     */
    private void resolveConstructorCallSite(@NonNull RawCallSite site, ProjectCallGraph.Builder builder) {
        if (site.resolvedCalleeKey != null) {
            // Constructors not declared in our source tree are added as leaf nodes
            if (!isDeclaredMethod(site.resolvedCalleeKey)) {
                builder.addLeafNode(site.resolvedCalleeKey);
            }
            builder.addEdge(site.callerKey, site.resolvedCalleeKey, ProjectCallGraph.EdgeKind.CONSTRUCTOR);
        }
    }

    /**
     * Resolves a lambda expression.
     */
    private void resolveLambdaCallSite(@NonNull RawCallSite site, ProjectCallGraph.Builder builder) {
        // Link caller to lambda body (synthesized key)
        if (site.resolvedCalleeKey != null) {
            builder.addEdge(site.callerKey, site.resolvedCalleeKey, ProjectCallGraph.EdgeKind.LAMBDA_TO_BODY);
        }

        // Link caller to SAM method
        if (site.lambdaTargetSAM != null) {
            // SAM method may be external — ensure it exists as a leaf
            if (!isDeclaredMethod(site.lambdaTargetSAM)) {
                builder.addLeafNode(site.lambdaTargetSAM);
            }
            builder.addEdge(site.callerKey, site.lambdaTargetSAM, ProjectCallGraph.EdgeKind.LAMBDA_TO_SAM);
        }
    }

    /**
     * Resolves a virtual call using type hierarchy.
     */
    private void resolveVirtualCallSite(@NonNull RawCallSite site, ProjectCallGraph.Builder builder) {
        // A site reaches here only when its element resolved, so a null key is not expected from
        // the collectors, but it is guarded anyway.
        if (site.resolvedCalleeKey == null) {
            // No resolved callee — skip (unresolvable)
            return;
        }

        // Check if base method is declared
        if (isDeclaredMethod(site.resolvedCalleeKey)) {
            // The base edge is added even when overrides exist, so a virtual call yields one
            // DIRECT edge plus one VIRTUAL_DISPATCH edge per found override.
            builder.addEdge(site.callerKey, site.resolvedCalleeKey, ProjectCallGraph.EdgeKind.DIRECT);
        } else {
            // External method — add as leaf and direct edge
            builder.addLeafNode(site.resolvedCalleeKey);
            builder.addEdge(site.callerKey, site.resolvedCalleeKey, ProjectCallGraph.EdgeKind.DIRECT);
        }

        // If receiver type is known, add virtual dispatch edges for all overrides
        if (site.receiverTypeFQN != null) {
            // The store's subtype set is used as returned; whether it includes indirect subtypes
            // depends on the store, so grandchildren get dispatch edges only if it does.
            Set<String> subtypes = store.getSubtypes(site.receiverTypeFQN);

            for (String subtypeFQN : subtypes) {
                // The key is built from the base signature; an override declaring a covariant
                // return or a specialised generic parameter type is found through the key it was
                // recorded under in phase 1, as is one in a nested class.
                String builtKey = buildOverrideKey(subtypeFQN, site.calleeMethodName,
                    site.paramTypeFQNs, site.returnTypeFQN);
                String overrideKey = overrideKeys.getOrDefault(builtKey, builtKey);

                // Only overrides declared in scanned sources get edges; external subtypes and
                // subtypes that inherit without overriding add nothing.
                if (isDeclaredMethod(overrideKey)) {
                    builder.addEdge(site.callerKey, overrideKey, ProjectCallGraph.EdgeKind.VIRTUAL_DISPATCH);
                }
            }
        }
    }

    /**
     * Builds a method override key for virtual dispatch resolution.
     *
     * <p>Format: {classFQN}#{methodName}({params}):{return}
     */
    private static @NonNull String buildOverrideKey(@NonNull String className,
                                                    @NonNull String methodName,
                                                    @NonNull List<String> paramTypes,
                                                    @Nullable String returnType) {
        String params = String.join(",", paramTypes);
        // A missing return type is written as void, so a key built for a constructor ends with
        // ":void".
        String ret = returnType != null ? returnType : "void";
        // Example: class a.B, method run, params int and java.lang.String, return int gives
        // "a.B#run(int,java.lang.String):int".
        return className + "#" + methodName + "(" + params + "):" + ret;
    }

    /**
     * Checks if a method key was declared in our source tree.
     */
    private boolean isDeclaredMethod(@NonNull String methodKey) {
        return declaredMethods.contains(methodKey);
    }

    // -----------------------------------------------------------------------
    // Recursion detection
    // -----------------------------------------------------------------------

    /**
     * Detects recursive call cycles using DFS.
     *
     * <p>A method is recursive if it's part of a cycle in the call graph.
     */
    private void detectRecursion(ProjectCallGraph.Builder builder) {
        // Snapshot of the graph built so far
        ProjectCallGraph tempGraph = builder.build();
        Set<String> visited = new HashSet<>();
        Set<String> onStack = new LinkedHashSet<>();

        for (String method : tempGraph.getAllMethods()) {
            if (!visited.contains(method)) {
                detectRecursionDFS(method, visited, onStack, tempGraph, builder);
            }
        }
    }

    /**
     * DFS helper for recursion detection.
     */
    private void detectRecursionDFS(@NonNull String method,
                                    @NonNull Set<String> visited,
                                    @NonNull Set<String> onStack,
                                    @NonNull ProjectCallGraph graph,
                                    ProjectCallGraph.Builder builder) {
        visited.add(method);
        onStack.add(method);

        // Recursion depth equals the longest simple call chain, so a very deep chain can overflow
        // the thread stack.
        for (String callee : graph.getCallees(method)) {
            if (!visited.contains(callee)) {
                detectRecursionDFS(callee, visited, onStack, graph, builder);
            } else if (onStack.contains(callee)) {
                // Back edge — cycle detected; every method on the path from callee to here is in it
                boolean inCycle = false;
                for (String onPath : onStack) {
                    inCycle |= onPath.equals(callee);
                    if (inCycle) {
                        builder.markRecursive(onPath);
                    }
                }
            }
        }

        // Removing on return keeps onStack equal to the current path; leaving it out would turn
        // cross edges into false cycles.
        onStack.remove(method);
    }

    // -----------------------------------------------------------------------
    // Topological ordering
    // -----------------------------------------------------------------------

    /**
     * Computes bottom-up topological order for interprocedural analysis.
     *
     * <p>Callees come before their callers: methods without callees start the order,
     * and a caller is added once all its callees have been added. Methods that never
     * reach that point (cycles and their callers) are appended at the end.
     */
    private void computeTopologicalOrder(ProjectCallGraph.Builder builder) {
        // Snapshot of the graph built so far
        ProjectCallGraph tempGraph = builder.build();
        Set<String> allMethods = tempGraph.getAllMethods();

        // Compute out-degree for each method (count outgoing edges)
        Map<String, Integer> outDegree = new HashMap<>();
        for (String method : allMethods) {
            outDegree.put(method, tempGraph.getCallees(method).size());
        }

        // Start with leaf functions (out-degree = 0)
        Queue<String> queue = new ArrayDeque<>();
        for (String method : allMethods) {
            // Seeds with methods that call nothing, including leaf nodes added for external
            // callees, so the order is bottom-up from the outermost dependencies.
            if (outDegree.getOrDefault(method, 0) == 0) {
                queue.add(method);
            }
        }

        List<String> order = new ArrayList<>();

        while (!queue.isEmpty()) {
            String method = queue.poll();
            order.add(method);

            // Process callers
            for (String caller : tempGraph.getCallers(method)) {
                // Each caller is decremented once per edge it has to this callee as getCallers
                // reports it; a caller whose out-degree came from a deduplicated callee set but
                // appears repeatedly among callers could go negative and never reach zero, so it
                // would land in the leftover tail rather than the queue.
                int newDegree = outDegree.getOrDefault(caller, 0) - 1;
                outDegree.put(caller, newDegree);
                // Enqueued exactly when the last of its callees has been ordered, so a caller
                // always follows every callee it reaches without a cycle. Example: a calls b and
                // c, b calls c; c starts at 0, then b drops 1 to 0, then a drops 2 to 1 to 0,
                // giving c, b, a.
                if (newDegree == 0) {
                    queue.add(caller);
                }
            }
        }

        // Add remaining methods (those in cycles or calling into cycles)
        for (String method : allMethods) {
            // Linear scan of a List per method makes this tail quadratic in method count; it runs
            // once per build, after the queue drains, and keeps the queue's order first and then
            // the leftover methods in getAllMethods iteration order.
            if (!order.contains(method)) {
                order.add(method);
            }
        }

        builder.withTopologicalOrder(order);
    }

    // -----------------------------------------------------------------------
    // Inner classes: Data structures
    // -----------------------------------------------------------------------

    /**
     * Raw call site collected in Phase 1.
     */
    static final class RawCallSite {
        final @NonNull String callerKey;
        final @NonNull String calleeMethodName;
        final @Nullable String receiverTypeFQN;
        final @NonNull List<String> paramTypeFQNs;
        final @Nullable String returnTypeFQN;
        final @Nullable String resolvedCalleeKey;
        final boolean isStatic;
        final boolean isConstructor;
        final boolean isLambda;
        final @Nullable String lambdaTargetSAM;
        final int lineNumber;

        RawCallSite(@NonNull String callerKey,
                    @NonNull String calleeMethodName,
                    @Nullable String receiverTypeFQN,
                    @NonNull List<String> paramTypeFQNs,
                    @Nullable String returnTypeFQN,
                    @Nullable String resolvedCalleeKey,
                    boolean isStatic,
                    boolean isConstructor,
                    boolean isLambda,
                    @Nullable String lambdaTargetSAM,
                    int lineNumber) {
            this.callerKey = Objects.requireNonNull(callerKey, "callerKey must not be null");
            this.calleeMethodName = Objects.requireNonNull(calleeMethodName, "calleeMethodName must not be null");
            this.receiverTypeFQN = receiverTypeFQN;
            // Copying makes the parameter list immutable; List.copyOf throws on a null list or on
            // null elements.
            this.paramTypeFQNs = List.copyOf(paramTypeFQNs);
            this.returnTypeFQN = returnTypeFQN;
            this.resolvedCalleeKey = resolvedCalleeKey;
            this.isStatic = isStatic;
            this.isConstructor = isConstructor;
            this.isLambda = isLambda;
            this.lambdaTargetSAM = lambdaTargetSAM;
            this.lineNumber = lineNumber;
        }
    }

    // -----------------------------------------------------------------------
    // Inner classes: AST Visitor
    // -----------------------------------------------------------------------

    /**
     * AST visitor that collects declarations and raw call sites.
     */
    private final class DeclarationCollector extends TreeScanner<Void, Void> {

        private final Trees trees;
        private final CompilationUnitTree cu;
        private final Elements fileElements;
        private final Types fileTypes;
        private String currentCallerKey; // Set when visiting a method
        int methodCount;
        int callSiteCount;

        DeclarationCollector(@NonNull Trees trees, @NonNull CompilationUnitTree cu,
                             @NonNull Elements fileElements, @NonNull Types fileTypes) {
            this.trees = trees;
            this.cu = cu;
            this.fileElements = fileElements;
            this.fileTypes = fileTypes;
        }

        @Override
        public Void visitClass(ClassTree node, Void unused) {
            // Collect class hierarchy for virtual dispatch resolution
            try {
                TreePath typePath = trees.getPath(cu, node);
                Element element = trees.getElement(typePath);

                if (element instanceof TypeElement typeElement) {
                    registerTypeHierarchy(typeElement);
                }
            } catch (Exception e) {
                LOGGER.trace("Could not resolve class element: {}", e.getMessage());
            }

            return super.visitClass(node, unused);
        }

        @Override
        public Void visitMethod(MethodTree node, Void unused) {
            // Collect method declaration
            try {
                TreePath methodPath = trees.getPath(cu, node);
                Element element = trees.getElement(methodPath);

                if (element instanceof ExecutableElement execElem) {
                    MethodFQN fqn = MethodFQN.fromExecutableElement(execElem);
                    String key = fqn.toKey();
                    // Keys are kept in a set, so a method seen in two compilation units is counted
                    // in methodCount twice but stored once.
                    declaredMethods.add(key);
                    registerOverrideKeys(execElem, key);
                    methodCount++;

                    // Create minimal partial EnhancedMethodSummary for store
                    store.putSummary(fqn, EnhancedMethodSummary.builder(fqn)
                        .withPartial(true)
                        .withSource(EnhancedMethodSummary.SummarySource.INFERRED)
                        .build());

                    // Visit method body with this method as caller
                    String previousCaller = currentCallerKey;
                    // Call sites in field initializers and initializer blocks have no enclosing
                    // method and are skipped because currentCallerKey stays null there.
                    currentCallerKey = key;
                    super.visitMethod(node, unused);
                    // Restoring the previous caller keeps calls after a nested or local class's
                    // method attributed to the outer method.
                    currentCallerKey = previousCaller;
                    // Returns early because super.visitMethod already ran; falling through would
                    // scan the body a second time and duplicate every call site.
                    return null;
                }
            } catch (Exception e) {
                LOGGER.trace("Could not resolve method element: {}", e.getMessage());
            }

            return super.visitMethod(node, unused);
        }

        @Override
        public Void visitMethodInvocation(MethodInvocationTree node, Void unused) {
            if (currentCallerKey != null) {
                collectMethodInvocation(node);
            }
            return super.visitMethodInvocation(node, unused);
        }

        @Override
        public Void visitNewClass(NewClassTree node, Void unused) {
            if (currentCallerKey != null) {
                collectConstructorCall(node);
            }
            return super.visitNewClass(node, unused);
        }

        @Override
        public Void visitLambdaExpression(LambdaExpressionTree node, Void unused) {
            if (currentCallerKey != null) {
                collectLambda(node);
            }
            return super.visitLambdaExpression(node, unused);
        }

        @Override
        public Void visitMemberReference(MemberReferenceTree node, Void unused) {
            if (currentCallerKey != null) {
                collectMemberReference(node);
            }
            return super.visitMemberReference(node, unused);
        }

        // -----------------------------------------------------------------------
        // Type hierarchy collection
        // -----------------------------------------------------------------------

        private void registerTypeHierarchy(@NonNull TypeElement typeElement) {
            // Register supertype relationships
            TypeMirror superclass = typeElement.getSuperclass();
            // java.lang.Object's superclass and interfaces have kind NONE, so they register no
            // supertype.
            if (superclass.getKind() == TypeKind.DECLARED) {
                Element superElem = ((DeclaredType) superclass).asElement();
                if (superElem instanceof TypeElement superType) {
                    String superFQN = superType.getQualifiedName().toString();
                    String subFQN = typeElement.getQualifiedName().toString();
                    // An empty qualified name comes from anonymous or local classes; those are not
                    // registered as subtypes, so calls on them get no dispatch edges.
                    if (!superFQN.isEmpty() && !subFQN.isEmpty()) {
                        store.registerSubtype(superFQN, subFQN);
                        // Both the store and the hierarchy resolver are kept in step; virtual
                        // resolution here reads only the store.
                        hierarchyResolver.registerSubtype(typeElement, superType);
                    }
                }
            }

            // Register interface relationships
            for (TypeMirror iface : typeElement.getInterfaces()) {
                if (iface.getKind() == TypeKind.DECLARED) {
                    Element ifaceElem = ((DeclaredType) iface).asElement();
                    if (ifaceElem instanceof TypeElement ifaceType) {
                        String ifaceFQN = ifaceType.getQualifiedName().toString();
                        String subFQN = typeElement.getQualifiedName().toString();
                        if (!ifaceFQN.isEmpty() && !subFQN.isEmpty()) {
                            store.registerSubtype(ifaceFQN, subFQN);
                            hierarchyResolver.registerSubtype(typeElement, ifaceType);
                        }
                    }
                }
            }
        }

        /**
         * Records the method's key under the key {@code buildOverrideKey} builds for each method
         * it overrides: its owner, its name and the overridden method's erased signature.
         */
        private void registerOverrideKeys(@NonNull ExecutableElement method, @NonNull String key) {
            if (!(method.getEnclosingElement() instanceof TypeElement owner)) {
                return;
            }
            Queue<TypeMirror> supertypes = new ArrayDeque<>(fileTypes.directSupertypes(owner.asType()));
            while (!supertypes.isEmpty()) {
                TypeMirror supertype = supertypes.poll();
                supertypes.addAll(fileTypes.directSupertypes(supertype));
                if (fileTypes.asElement(supertype) instanceof TypeElement superElem) {
                    for (Element member : superElem.getEnclosedElements()) {
                        if (member instanceof ExecutableElement base
                                && fileElements.overrides(method, base, owner)) {
                            overrideKeys.put(buildOverrideKey(owner.getQualifiedName().toString(),
                                method.getSimpleName().toString(), extractParamTypes(base),
                                MethodFQN.erasedTypeName(base.getReturnType())), key);
                        }
                    }
                }
            }
        }

        // -----------------------------------------------------------------------
        // Call site collection
        // -----------------------------------------------------------------------

        private void collectMethodInvocation(@NonNull MethodInvocationTree node) {
            try {
                TreePath methodPath = trees.getPath(cu, node);
                Element element = trees.getElement(methodPath);

                if (!(element instanceof ExecutableElement execElem)) {
                    return;
                }

                MethodFQN calleeFQN = MethodFQN.fromExecutableElement(execElem);
                boolean isStaticCall = execElem.getModifiers().contains(Modifier.STATIC);

                // Extract receiver type from method select
                String receiverFQN = extractReceiverType(node.getMethodSelect(), execElem);

                // Extract parameter types
                List<String> paramFQNs = extractParamTypes(execElem);

                // Extract return type
                String returnFQN = MethodFQN.erasedTypeName(execElem.getReturnType());

                // Start positions are converted to one-based line numbers and narrowed to int.
                long linePos = cu.getLineMap().getLineNumber(
                    trees.getSourcePositions().getStartPosition(cu, node));

                rawCallSites.add(new RawCallSite(
                    currentCallerKey,
                    execElem.getSimpleName().toString(),
                    receiverFQN,
                    paramFQNs,
                    returnFQN,
                    calleeFQN.toKey(),
                    isStaticCall,
                    execElem.getKind() == ElementKind.CONSTRUCTOR, // super(...) or this(...)
                    false, // not a lambda
                    null,  // no SAM
                    (int) linePos
                ));

                callSiteCount++;
            } catch (Exception e) {
                LOGGER.trace("Could not resolve method invocation: {}", e.getMessage());
            }
        }

        private void collectConstructorCall(@NonNull NewClassTree node) {
            try {
                TreePath methodPath = trees.getPath(cu, node);
                Element element = trees.getElement(methodPath);

                if (!(element instanceof ExecutableElement execElem)) {
                    return;
                }

                MethodFQN calleeFQN = MethodFQN.fromExecutableElement(execElem);
                List<String> paramFQNs = extractParamTypes(execElem);

                long linePos = cu.getLineMap().getLineNumber(
                    trees.getSourcePositions().getStartPosition(cu, node));

                rawCallSites.add(new RawCallSite(
                    currentCallerKey,
                    "<init>",
                    null, // no receiver for constructors
                    paramFQNs,
                    null, // constructors have no return type
                    calleeFQN.toKey(),
                    false, // not static
                    true,  // is constructor
                    false, // not lambda
                    null,  // no SAM
                    (int) linePos
                ));

                callSiteCount++;
            } catch (Exception e) {
                LOGGER.trace("Could not resolve constructor call: {}", e.getMessage());
            }
        }

        private void collectLambda(@NonNull LambdaExpressionTree node) {
            try {
                // Create synthesized lambda key based on caller and counter
                int counter = lambdaCounters.getOrDefault(currentCallerKey, 0);
                lambdaCounters.put(currentCallerKey, counter + 1);

                // Lambda key: className#lambda$methodName$counter():void
                String className = extractClassName(currentCallerKey);
                String methodName = extractMethodName(currentCallerKey);
                // Example: caller "a.B#run(int):void" gives "a.B#lambda$run$0():void". Two
                // overloads of run share one counter key each only if their full keys differ,
                // which they do, so both may produce the same lambda key.
                String lambdaKey = className + "#lambda$" + methodName + "$" + counter + "():void";

                // Add lambda as a pseudo-method
                declaredMethods.add(lambdaKey);

                // Resolve SAM method
                String samKey = null;
                TreePath lambdaPath = trees.getPath(cu, node);
                TypeMirror targetType = trees.getTypeMirror(lambdaPath);
                if (targetType != null) {
                    // The lambda's type is its target type; if no type is found the site
                    // is still recorded with no SAM edge.
                    var samOpt = functionalResolver.resolveSAM(targetType);
                    if (samOpt.isPresent()) {
                        MethodFQN samFQN = MethodFQN.fromExecutableElement(samOpt.get().samMethod());
                        samKey = samFQN.toKey();
                    }
                }

                long linePos = cu.getLineMap().getLineNumber(
                    trees.getSourcePositions().getStartPosition(cu, node));

                rawCallSites.add(new RawCallSite(
                    currentCallerKey,
                    "lambda",
                    null,
                    List.of(),
                    null,
                    lambdaKey,
                    false,
                    false,
                    true, // is lambda
                    samKey,
                    (int) linePos
                ));

                callSiteCount++;
            } catch (Exception e) {
                LOGGER.trace("Could not resolve lambda: {}", e.getMessage());
            }
        }

        private void collectMemberReference(@NonNull MemberReferenceTree node) {
            try {
                TreePath refPath = trees.getPath(cu, node);
                Element element = trees.getElement(refPath);

                if (!(element instanceof ExecutableElement execElem)) {
                    return;
                }

                MethodFQN calleeFQN = MethodFQN.fromExecutableElement(execElem);

                // Resolve SAM for member reference
                String samKey = null;
                TypeMirror targetType = trees.getTypeMirror(refPath);
                if (targetType != null) {
                    var samOpt = functionalResolver.resolveSAM(targetType);
                    if (samOpt.isPresent()) {
                        MethodFQN samFQN = MethodFQN.fromExecutableElement(samOpt.get().samMethod());
                        samKey = samFQN.toKey();
                    }
                }

                long linePos = cu.getLineMap().getLineNumber(
                    trees.getSourcePositions().getStartPosition(cu, node));

                rawCallSites.add(new RawCallSite(
                    currentCallerKey,
                    execElem.getSimpleName().toString(),
                    null,
                    extractParamTypes(execElem),
                    MethodFQN.erasedTypeName(execElem.getReturnType()),
                    calleeFQN.toKey(),
                    false,
                    false,
                    true, // treat as lambda-like
                    samKey,
                    (int) linePos
                ));

                callSiteCount++;
            } catch (Exception e) {
                LOGGER.trace("Could not resolve member reference: {}", e.getMessage());
            }
        }

        // -----------------------------------------------------------------------
        // Type extraction helpers
        // -----------------------------------------------------------------------

        private @Nullable String extractReceiverType(@NonNull ExpressionTree methodSelect,
                                                      @NonNull ExecutableElement execElem) {
            // Use the class that declares the invoked method
            Element enclosing = execElem.getEnclosingElement();
            if (enclosing instanceof TypeElement typeElement) {
                return typeElement.getQualifiedName().toString();
            }
            return null;
        }

        private @NonNull List<String> extractParamTypes(@NonNull ExecutableElement execElem) {
            return execElem.getParameters().stream()
                .map(p -> MethodFQN.erasedTypeName(p.asType()))
                .toList();
        }
    }

    // -----------------------------------------------------------------------
    // Helper methods
    // -----------------------------------------------------------------------

    /**
     * Extracts class name from method FQN key.
     *
     * @param fqnKey method FQN key (format: ClassName#methodName(params):return)
     * @return class name
     */
    static @NonNull String extractClassName(@NonNull String fqnKey) {
        // The first '#' splits the key, so the class part is everything before it; a key without
        // '#' is returned unchanged.
        int hashIdx = fqnKey.indexOf('#');
        if (hashIdx >= 0) {
            return fqnKey.substring(0, hashIdx);
        }
        return fqnKey;
    }

    /**
     * Extracts method name from method FQN key.
     *
     * @param fqnKey method FQN key (format: ClassName#methodName(params):return)
     * @return method name
     */
    static @NonNull String extractMethodName(@NonNull String fqnKey) {
        int hashIdx = fqnKey.indexOf('#');
        int parenIdx = fqnKey.indexOf('(');

        // Only a '(' after the '#' bounds the name. Example: "a.B#run(int):void" gives "run";
        // "a.B#run" gives "run"; a key without '#' is returned whole.
        if (hashIdx >= 0 && parenIdx > hashIdx) {
            return fqnKey.substring(hashIdx + 1, parenIdx);
        }
        if (hashIdx >= 0) {
            return fqnKey.substring(hashIdx + 1);
        }
        return fqnKey;
    }

    // -----------------------------------------------------------------------
    // Package-private accessors
    // -----------------------------------------------------------------------

    /**
     * Returns the count of raw call sites collected.
     */
    int getRawCallSiteCount() {
        return rawCallSites.size();
    }

    /**
     * Returns the count of declared methods.
     */
    int getDeclaredMethodCount() {
        return declaredMethods.size();
    }

    /**
     * Returns immutable list of raw call sites.
     */
    List<RawCallSite> getRawCallSites() {
        // Returns a copy, so later collection does not change the list a caller already holds; the
        // call sites themselves are shared.
        return List.copyOf(rawCallSites);
    }
}
