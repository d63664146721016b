package io.github.cydebex.javafv.analyzer.crossfile;

import com.google.gson.Gson;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.util.TreePath;
import com.sun.source.util.TreeScanner;
import com.sun.source.util.Trees;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.PluginConfig;
import io.github.cydebex.javafv.analyzer.ContractInferenceEngine;
import io.github.cydebex.javafv.analyzer.FunctionalInterfaceResolver;
import io.github.cydebex.javafv.analyzer.TypeHierarchyResolver;
import io.github.cydebex.javafv.analyzer.crossfile.ProjectCallGraph.CallEdge;
import io.github.cydebex.javafv.analyzer.crossfile.ProjectCallGraph.EdgeKind;
import io.github.cydebex.javafv.incremental.IncrementalAnalysisController;
import io.github.cydebex.javafv.incremental.IncrementalCache;
import io.github.cydebex.javafv.incremental.MethodContentHasher;
import io.github.cydebex.javafv.message.CodedDiagnostic;
import io.github.cydebex.javafv.message.ErrorCode;
import io.github.cydebex.javafv.solver.ParallelSolverOrchestrator;
import io.github.cydebex.javafv.verification.SourceLocation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrates the cross-file analysis pipeline.
 *
 * Phase 1 (Declaration collection):
 * - For each compilation unit: collect method declarations and call sites
 * - Collect method bodies and record hashes for incremental analysis
 *
 * Phase 2 (Cross-file resolution + summary computation):
 * - Resolve call graph edges into a ProjectCallGraph
 * - For leaf nodes: use JDK database or conservative summaries
 * - Compute summaries in topological order
 * - Persist to ProjectAnalysisStore
 *
 * Phase 3 (optional): inter-procedural verification.
 *
 * @see ProjectCallGraphBuilder
 * @see SummaryComputationEngine
 * @see ProjectAnalysisStore
 */
public final class CrossFileAnalysisPipeline {
    private static final Logger LOGGER = LoggerFactory.getLogger(CrossFileAnalysisPipeline.class);

    private final ProjectAnalysisStore store;
    private final ProjectCallGraphBuilder callGraphBuilder;
    private final SummaryComputationEngine summaryEngine;
    private final Map<String, AnalysisContext> contextsByUnit;
    private final Map<String, MethodTree> methodBodies;  // FQN key -> MethodTree AST
    private final Map<String, String> unitsByMethod;  // FQN key -> compilation unit name
    private final PluginConfig config;
    private final List<String> diagnostics;
    private Supplier<ParallelSolverOrchestrator> solverOrchestratorFactory;  // For Phase 3
    private @Nullable IncrementalAnalysisController incrementalController;

    /**
     * Creates a pipeline instance.
     *
     * @param config configuration parameters
     * @param elements javac Elements utility
     * @param types javac Types utility
     */
    public CrossFileAnalysisPipeline(
            @NonNull PluginConfig config,
            @NonNull Elements elements,
            @NonNull Types types) {
        this.config = Objects.requireNonNull(config, "config must not be null");

        Objects.requireNonNull(elements, "elements must not be null");
        Objects.requireNonNull(types, "types must not be null");

        // Create or load store
        this.store = createOrLoadStore(config);

        this.contextsByUnit = new HashMap<>();
        this.methodBodies = new HashMap<>();
        this.unitsByMethod = new HashMap<>();
        this.diagnostics = new ArrayList<>();

        // Initialize call graph builder with resolvers
        TypeHierarchyResolver hierarchyResolver = new TypeHierarchyResolver(types, elements);
        FunctionalInterfaceResolver functionalResolver = new FunctionalInterfaceResolver(elements, types);
        this.callGraphBuilder = new ProjectCallGraphBuilder(
                store, hierarchyResolver, functionalResolver, elements, types);

        // Initialize summary engine with a ContractInferenceEngine
        ContractInferenceEngine contractEngine = new ContractInferenceEngine();
        this.summaryEngine = new SummaryComputationEngine(contractEngine, config);

        // Load user-provided summaries if configured
        loadUserSummaries(config);

        // Initialize incremental controller
        this.incrementalController = createIncrementalController(config);
    }

    /**
     * Package-private constructor for testing.
     *
     * <p>Allows injection of mock store, builder, and engine for unit testing.</p>
     *
     * @param config plugin configuration
     * @param store analysis store
     * @param callGraphBuilder call graph builder
     * @param summaryEngine summary computation engine
     */
    CrossFileAnalysisPipeline(
            @NonNull PluginConfig config,
            @NonNull ProjectAnalysisStore store,
            @NonNull ProjectCallGraphBuilder callGraphBuilder,
            @NonNull SummaryComputationEngine summaryEngine) {
        this.config = Objects.requireNonNull(config);
        this.store = Objects.requireNonNull(store);
        this.callGraphBuilder = Objects.requireNonNull(callGraphBuilder);
        this.summaryEngine = Objects.requireNonNull(summaryEngine);
        this.contextsByUnit = new HashMap<>();
        this.methodBodies = new HashMap<>();
        this.unitsByMethod = new HashMap<>();
        this.diagnostics = new ArrayList<>();
        this.incrementalController = createIncrementalController(config);
    }

    /**
     * Processes one compilation unit: collects declarations, stores them.
     *
     * <p>Phase 1: Declaration and call site collection.</p>
     *
     * @param cu the compilation unit to process
     * @param context the analysis context for this unit
     */
    public void processCompilationUnit(@NonNull CompilationUnitTree cu, @NonNull AnalysisContext context) {
        Objects.requireNonNull(cu, "cu must not be null");
        Objects.requireNonNull(context, "context must not be null");

        String unitName = cu.getSourceFile().getName();
        LOGGER.debug("Phase 1: processing {}", unitName);

        // Collect declarations and call sites
        callGraphBuilder.collectDeclarations(cu, context);

        // Remember the context for summary computation
        contextsByUnit.put(unitName, context);

        // Collect method bodies for summary computation
        collectMethodBodies(cu, context);

        LOGGER.debug("Phase 1 complete for {}", unitName);
    }

    /**
     * Finalizes cross-file analysis: edge resolution, summary computation, store persistence.
     *
     * <p>Phase 2: Cross-file resolution and summary computation.</p>
     *
     * @return the final analysis result
     */
    public @NonNull CrossFileAnalysisResult finalizeAnalysis() {
        LOGGER.info("Phase 2: finalizing cross-file analysis");

        // Build final call graph
        ProjectCallGraph graph = callGraphBuilder.resolveEdges();
        LOGGER.info("Call graph: {}", graph);

        // Determine methods to skip (incremental analysis)
        Set<String> methodsToSkip = Collections.emptySet();
        if (incrementalController != null && incrementalController.isIncrementalEnabled()) {
            methodsToSkip = incrementalController.computeMethodsToSkip(graph);
            LOGGER.info("Incremental: {} methods to skip", methodsToSkip.size());
        }

        // Process leaf nodes first (JDK methods, reflection, unknown methods)
        processLeafNodes(graph);

        // Compute summaries in topological order
        int summarized = computeSummariesTopologically(graph, methodsToSkip);

        // Compute merged interface summaries
        computeMergedInterfaceSummaries(graph);

        // Persist store to disk if configured
        persistStore();

        // Persist incremental cache if a controller is present
        if (incrementalController != null) {
            incrementalController.persistCache();
            // Added before Phase 3 so its skip summary appears ahead of any Phase 3 error in the
            // diagnostics list; only in incremental mode, since any diagnostic counts as a finding.
            if (incrementalController.isIncrementalEnabled()) {
                diagnostics.add(incrementalController.getSkipSummary());
            }
        }

        // Phase 3: Inter-procedural verification
        Map<String, InterProceduralVerificationResult> interProceduralResults =
            runInterProceduralVerification(graph);

        // Count cross-file edges
        int crossFileEdges = countCrossFileEdges(graph);

        // Convert string diagnostics to CodedDiagnostic
        List<CodedDiagnostic> codedDiags = convertDiagnosticsToCodedDiagnostics(diagnostics);

        // Build result
        CrossFileAnalysisResult result = new CrossFileAnalysisResult(
                graph,
                store,
                List.copyOf(diagnostics),
                codedDiags,
                summarized,
                crossFileEdges,
                interProceduralResults
        );

        LOGGER.info("Cross-file analysis complete: {} methods, {} cross-file edges, {} diagnostics, {} inter-procedural results",
                result.methodCount(), result.crossFileEdgeCount(),
                result.diagnostics().size(), result.interProceduralResults().size());

        return result;
    }

    /**
     * Returns the analysis store for external access or testing.
     *
     * @return the analysis store (non-null)
     */
    ProjectAnalysisStore getStore() {
        return store;
    }

    /**
     * Sets the solver orchestrator factory for Phase 3 verification.
     *
     * @param factory factory that creates the ParallelSolverOrchestrator used for verification
     */
    public void setSolverOrchestratorFactory(@NonNull Supplier<ParallelSolverOrchestrator> factory) {
        this.solverOrchestratorFactory = Objects.requireNonNull(factory, "factory must not be null");
    }

    /**
     * Returns the incremental analysis controller.
     * Package-private for testing.
     *
     * @return the incremental controller (possibly null)
     */
    @Nullable IncrementalAnalysisController getIncrementalController() {
        return incrementalController;
    }

    /**
     * Sets the incremental analysis controller for testing.
     * Package-private for testing.
     *
     * @param controller the incremental controller (nullable)
     */
    void setIncrementalController(@Nullable IncrementalAnalysisController controller) {
        this.incrementalController = controller;
    }

    /**
     * Phase 3: Runs inter-procedural verification on all methods.
     *
     * @param graph the complete project call graph
     * @return map of method FQN to inter-procedural verification result
     */
    private @NonNull Map<String, InterProceduralVerificationResult> runInterProceduralVerification(
            @NonNull ProjectCallGraph graph) {

        // Check if inter-procedural verification is enabled
        if (!config.interProceduralVerification()) {
            LOGGER.info("Phase 3: inter-procedural verification disabled by config");
            return Collections.emptyMap();
        }

        // Check if solver orchestrator factory is provided
        if (solverOrchestratorFactory == null) {
            LOGGER.warn("Phase 3: no solver orchestrator factory configured, skipping inter-procedural verification");
            return Collections.emptyMap();
        }

        LOGGER.info("Phase 3: running inter-procedural verification");

        // Build inter-procedural VC generator
        InterProceduralVCGenerator vcGenerator = new InterProceduralVCGenerator(
            store,
            graph,
            summaryEngine
        );

        // Create solver orchestrator for verification
        try (ParallelSolverOrchestrator orchestrator = solverOrchestratorFactory.get()) {
            Map<String, InterProceduralVerificationResult> results =
                vcGenerator.verifyAllMethods(orchestrator);

            LOGGER.info("Phase 3 complete: {} methods verified", results.size());
            return results;

        } catch (Exception e) {
            LOGGER.error("Phase 3 failed: {}", e.getMessage(), e);
            diagnostics.add("ERROR: Inter-procedural verification failed: " + e.getMessage());
            return Collections.emptyMap();
        }
    }

    /**
     * Collects method bodies for summary computation using a tree visitor.
     */
    private void collectMethodBodies(@NonNull CompilationUnitTree cu, @NonNull AnalysisContext context) {
        // Use Trees API to get elements from AST nodes
        Trees trees = Trees.instance(context.getTask());
        MethodBodyCollector collector = new MethodBodyCollector(trees, cu);
        collector.scan(cu, null);
    }

    /**
     * Internal visitor that collects method bodies.
     */
    private final class MethodBodyCollector extends TreeScanner<Void, Void> {
        private final Trees trees;
        private final CompilationUnitTree cu;

        MethodBodyCollector(@NonNull Trees trees, @NonNull CompilationUnitTree cu) {
            this.trees = trees;
            this.cu = cu;
        }

        @Override
        public Void visitMethod(MethodTree node, Void unused) {
            try {
                TreePath path = trees.getPath(cu, node);
                Element element = trees.getElement(path);

                if (element instanceof ExecutableElement execElem) {
                    MethodFQN fqn = MethodFQN.fromExecutableElement(execElem);
                    // A later method with the same key replaces the earlier body, keeping one body
                    // per key.
                    methodBodies.put(fqn.toKey(), node);
                    unitsByMethod.put(fqn.toKey(), cu.getSourceFile().getName());

                    // Record method hash for incremental analysis
                    if (incrementalController != null) {
                        // The signature hash covers modifiers, return type, name and parameter
                        // types, so a change to any of them gives a new hash separate from the
                        // body hash.
                        String modifiers = execElem.getModifiers().toString();
                        String returnType = execElem.getReturnType().toString();
                        String name = execElem.getSimpleName().toString();
                        List<String> paramTypes = execElem.getParameters().stream()
                                .map(p -> p.asType().toString())
                                .toList();
                        String sigHash = MethodContentHasher.hashMethodSignature(
                                modifiers, returnType, name, paramTypes);
                        String bodyHash = MethodContentHasher.hashMethodBody(
                                node.getBody() != null ? node.getBody().toString() : null);
                        incrementalController.recordMethodHash(
                                fqn.className(), fqn.toKey(), sigHash, bodyHash);
                    }
                }
            } catch (Exception e) {
                LOGGER.trace("Could not resolve method for body: {}", e.getMessage());
            }

            // Calling super keeps scanning nested classes and lambdas inside the method.
            return super.visitMethod(node, unused);
        }

        @Override
        public Void visitClass(ClassTree node, Void unused) {
            try {
                TreePath path = trees.getPath(cu, node);
                Element element = trees.getElement(path);

                if (element instanceof TypeElement typeElem && incrementalController != null) {
                    String classFqn = typeElem.getQualifiedName().toString();
                    // Anonymous classes have an empty qualified name and so get no structure hash.
                    if (!classFqn.isEmpty()) {
                        // Compute class structure hash
                        String superclass = typeElem.getSuperclass() != null
                                ? typeElem.getSuperclass().toString() : "java.lang.Object";
                        List<String> interfaces = typeElem.getInterfaces().stream()
                                .map(Object::toString).toList();
                        List<String> fieldSignatures = typeElem.getEnclosedElements().stream()
                                .filter(e -> e.getKind() == ElementKind.FIELD)
                                .map(e -> e.asType() + " " + e.getSimpleName())
                                .sorted()
                                .toList();
                        String structureHash = MethodContentHasher.hashClassStructure(
                                superclass, interfaces, fieldSignatures);
                        incrementalController.recordClassStructure(classFqn, structureHash);
                    }
                }
            } catch (Exception e) {
                LOGGER.trace("Could not resolve class for structure: {}", e.getMessage());
            }

            return super.visitClass(node, unused);
        }
    }

    /**
     * Processes leaf nodes using JDK database or conservative summaries.
     */
    private void processLeafNodes(@NonNull ProjectCallGraph graph) {
        for (String methodKey : graph.getAllMethods()) {
            // Only leaves get database or conservative summaries; a JDK lookup is tried first,
            // then reflection, then the generic unknown-method fallback.
            if (!graph.isLeafNode(methodKey)) {
                continue;  // Not a leaf
            }

            // Try JDK database
            Optional<EnhancedMethodSummary> jdkSummary = JdkMethodSummaryDatabase.getSummary(methodKey);
            if (jdkSummary.isPresent()) {
                // Store directly (already an EnhancedMethodSummary)
                MethodFQN fqn = jdkSummary.get().getFqn();
                store.putSummary(fqn, jdkSummary.get());
                continue;
            }

            // Parse methodKey to MethodFQN for conservative summaries
            MethodFQN fqn = SummaryComputationEngine.parseMethodKey(methodKey);

            // Check for reflection
            if (ConservativeSummaryFactory.isReflectionAPI(fqn.className())) {
                store.putSummary(fqn, ConservativeSummaryFactory.forReflectionCall(fqn));
                if (config.warnReflection()) {
                    // Reflection calls always receive the conservative summary; the config flag
                    // only controls whether a warning is recorded.
                    diagnostics.add("WARN: Reflection call to " + methodKey + " - conservative summary applied");
                }
                continue;
            }

            // Unknown external method
            store.putSummary(fqn, ConservativeSummaryFactory.forUnknownMethod(fqn));
        }
    }

    /**
     * Computes summaries in topological order.
     */
    private int computeSummariesTopologically(@NonNull ProjectCallGraph graph,
                                              @NonNull Set<String> methodsToSkip) {
        int count = 0;
        // Summaries are computed in this order so that callee summaries are already in the store
        // when a caller is summarized.
        List<String> order = graph.getTopologicalOrder();

        for (String methodKey : order) {
            // Skip methods flagged as unchanged by incremental analysis
            if (methodsToSkip.contains(methodKey)) {
                LOGGER.debug("Incremental skip: {}", methodKey);
                // Skipped methods still count toward the summarized total, as do methods that
                // already have a full summary, so the count is methods covered rather than
                // summaries computed in this run.
                count++;
                continue;
            }

            // Skip if already have full summary
            Optional<EnhancedMethodSummary> existing = store.getSummary(methodKey);
            // A partial summary, for example one loaded from the store or put there by leaf
            // processing, is recomputed; only a non-partial summary is kept.
            if (existing.isPresent() && !existing.get().isPartial()) {
                count++;
                continue;
            }

            // Get method body
            MethodTree body = methodBodies.get(methodKey);
            if (body == null) {
                // Methods with no collected body, such as library callees, keep whatever leaf
                // summary was stored earlier and are not counted.
                continue;  // No body collected (maybe external)
            }

            // Find context for this method
            AnalysisContext context = findContextForMethod(methodKey);
            if (context == null) {
                LOGGER.debug("No context for method: {}", methodKey);
                continue;
            }

            // Compute summary using engine
            MethodFQN fqn = SummaryComputationEngine.parseMethodKey(methodKey);
            EnhancedMethodSummary summary = summaryEngine.computeSummary(fqn, body, context);

            // Store
            store.putSummary(fqn, summary);
            count++;
        }

        return count;
    }

    /**
     * Computes merged interface summaries for virtual dispatch call sites.
     */
    private void computeMergedInterfaceSummaries(@NonNull ProjectCallGraph graph) {
        // Track which interface methods we've processed
        Set<String> processed = new HashSet<>();

        // Edges are gathered into a HashSet, so their order is unspecified; which interface key is
        // merged first for a caller depends on that order.
        for (CallEdge edge : getAllDetailedEdges(graph)) {
            if (edge.kind() != EdgeKind.VIRTUAL_DISPATCH) {
                continue;
            }

            // Get the caller method where this virtual call originates
            String callerKey = edge.callerKey();
            Set<CallEdge> callerEdges = graph.getDetailedEdges(callerKey);

            // The interface method is taken to be the callee of a direct edge from the same caller
            // as the virtual-dispatch edge; only a direct callee with the same method name and
            // descriptor as the dispatched implementation is treated this way.
            for (CallEdge directEdge : callerEdges) {
                if (directEdge.kind() == EdgeKind.DIRECT
                        && sameMethodSignature(directEdge.calleeKey(), edge.calleeKey())) {
                    String interfaceMethodKey = directEdge.calleeKey();

                    if (processed.contains(interfaceMethodKey)) {
                        continue;
                    }

                    // Collect the summaries of the implementations of this interface method
                    List<EnhancedMethodSummary> implSummaries =
                            collectImplementationSummaries(callerEdges, interfaceMethodKey);

                    // A single implementation needs no merge; its own summary already covers the
                    // call site, and with zero summaries there is nothing to merge.
                    if (implSummaries.size() > 1) {
                        MethodFQN ifaceFqn = SummaryComputationEngine.parseMethodKey(interfaceMethodKey);
                        EnhancedMethodSummary merged = summaryEngine.computeMergedInterfaceSummary(ifaceFqn, implSummaries);

                        // Store with merged key suffix
                        String mergedKey = interfaceMethodKey + ":merged";
                        store.putSummary(SummaryComputationEngine.parseMethodKey(mergedKey), merged);
                        processed.add(interfaceMethodKey);
                    }
                }
            }
        }
    }

    /**
     * Returns true if both keys share the part from '#' onwards (method name and descriptor).
     */
    private static boolean sameMethodSignature(@NonNull String a, @NonNull String b) {
        int ia = a.indexOf('#');
        int ib = b.indexOf('#');
        return ia >= 0 && ib >= 0 && a.substring(ia).equals(b.substring(ib));
    }

    /**
     * Collects summaries for all implementations of the interface method that can be dispatched
     * from a call site.
     */
    private @NonNull List<EnhancedMethodSummary> collectImplementationSummaries(
            @NonNull Set<CallEdge> edges, @NonNull String interfaceMethodKey) {
        List<EnhancedMethodSummary> summaries = new ArrayList<>();

        for (CallEdge edge : edges) {
            if (edge.kind() == EdgeKind.VIRTUAL_DISPATCH
                    && sameMethodSignature(edge.calleeKey(), interfaceMethodKey)) {
                Optional<EnhancedMethodSummary> summary = store.getSummary(edge.calleeKey());
                summary.ifPresent(summaries::add);
            }
        }

        return summaries;
    }

    /**
     * Gets all detailed edges from the graph.
     */
    private @NonNull Set<CallEdge> getAllDetailedEdges(@NonNull ProjectCallGraph graph) {
        Set<CallEdge> all = new HashSet<>();
        for (String method : graph.getAllMethods()) {
            all.addAll(graph.getDetailedEdges(method));
        }
        return all;
    }

    /**
     * Finds the AnalysisContext for a method key.
     */
    private AnalysisContext findContextForMethod(@NonNull String methodKey) {
        // Returns the context of the unit the method body was collected from
        String unitName = unitsByMethod.get(methodKey);
        if (unitName != null) {
            return contextsByUnit.get(unitName);
        }
        return null;
    }

    /**
     * Creates an IncrementalAnalysisController from the plugin configuration.
     *
     * @param cfg the plugin configuration
     * @return the incremental controller
     */
    private static @Nullable IncrementalAnalysisController createIncrementalController(
            @NonNull PluginConfig cfg) {
        String cacheDir = cfg.incrementalCacheDir();
        // With no configured directory the cache goes under target/java-fv relative to the working
        // directory, so a controller always exists from this factory.
        if (cacheDir == null || cacheDir.isEmpty()) {
            cacheDir = "target/java-fv";
        }
        Path cachePath = Paths.get(cacheDir);
        // A controller is created even when incremental mode may be off; finalizeAnalysis checks
        // isIncrementalEnabled before skipping.
        IncrementalCache cache = new IncrementalCache(cachePath, 1);
        boolean isShallow = false;
        return new IncrementalAnalysisController(cache, cfg.fullAnalysis(), isShallow);
    }

    /**
     * Persists the analysis store to disk if a path is configured.
     */
    private void persistStore() {
        String storePath = config.analysisStorePath();
        if (storePath != null && !storePath.isEmpty()) {
            try {
                store.saveTo(java.nio.file.Paths.get(storePath));
                LOGGER.info("Store persisted to {}", storePath);
            } catch (IOException e) {
                LOGGER.warn("Failed to persist store to {}: {}", storePath, e.getMessage());
                diagnostics.add("WARN: Failed to persist store: " + e.getMessage());
            }
        }
    }

    /**
     * Converts string diagnostics to structured CodedDiagnostic instances.
     */
    private static @NonNull List<CodedDiagnostic> convertDiagnosticsToCodedDiagnostics(
            @NonNull List<String> stringDiagnostics) {
        List<CodedDiagnostic> result = new ArrayList<>();
        for (String diag : stringDiagnostics) {
            ErrorCode code;
            // Only the prefix decides the code: "ERROR" maps to E001, "WARN" to W003, anything
            // else to I003.
            if (diag.startsWith("ERROR")) {
                code = ErrorCode.E001;
            } else if (diag.startsWith("WARN")) {
                code = ErrorCode.W003;
            } else {
                code = ErrorCode.I003;
            }
            result.add(new CodedDiagnostic(
                    code,
                    diag,
                    SourceLocation.UNKNOWN,
                    List.of()
            ));
        }
        return result;
    }

    /**
     * Counts cross-file edges (callee in a different class than caller).
     */
    private static int countCrossFileEdges(@NonNull ProjectCallGraph graph) {
        int count = 0;
        for (String method : graph.getAllMethods()) {
            String callerClass = extractClassName(method);
            for (String callee : graph.getCallees(method)) {
                String calleeClass = extractClassName(callee);
                // Counts edges whose callee is in a different class, so two classes in one source
                // file still count; nested classes compare by their full key prefix.
                if (!callerClass.equals(calleeClass)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Extracts class name from "package.Class#method(desc)" format.
     */
    private static @NonNull String extractClassName(@NonNull String fqnKey) {
        int hashIdx = fqnKey.indexOf('#');
        // A key with no '#' is returned whole, so it is compared as a class name in its own right.
        if (hashIdx >= 0) {
            return fqnKey.substring(0, hashIdx);
        }
        return fqnKey;
    }

    /**
     * Creates a new store or loads existing one from disk.
     */
    private static @NonNull ProjectAnalysisStore createOrLoadStore(@NonNull PluginConfig config) {
        String storePath = config.analysisStorePath();
        if (storePath != null && !storePath.isEmpty()) {
            java.nio.file.Path path = java.nio.file.Paths.get(storePath);
            // A missing file yields a fresh store silently; an unreadable one is logged and also
            // replaced by a fresh store.
            if (Files.exists(path)) {
                try {
                    return ProjectAnalysisStore.loadFrom(path);
                } catch (IOException e) {
                    LOGGER.warn("Failed to load store from {}, starting fresh: {}", storePath, e.getMessage());
                }
            }
        }
        return new ProjectAnalysisStore();
    }

    /**
     * Loads user-provided summaries from configured path(s).
     *
     * <p>Supports both single-file and directory-based loading.</p>
     *
     * @param cfg the plugin configuration
     */
    private void loadUserSummaries(@NonNull PluginConfig cfg) {
        String userPath = cfg.userSummaryPath();
        if (userPath == null || userPath.isEmpty()) {
            return;
        }

        java.nio.file.Path path = java.nio.file.Paths.get(userPath);
        // A missing path is only logged; a read failure also adds a WARN diagnostic.
        if (!Files.exists(path)) {
            LOGGER.warn("User summary path does not exist: {}", userPath);
            return;
        }

        UserSummaryLoader loader = new UserSummaryLoader(new Gson());
        try {
            if (Files.isDirectory(path)) {
                // Load from directory (multiple files)
                loader.loadFromDirectory(path, store);
            } else {
                // Load from single file
                loader.loadIntoStore(path, store);
            }
            LOGGER.info("Loaded user summaries from {}", userPath);
        } catch (IOException e) {
            LOGGER.warn("Failed to load user summaries from {}: {}", userPath, e.getMessage());
            diagnostics.add("WARN: Failed to load user summaries: " + e.getMessage());
        }
    }

    /**
     * Result of cross-file analysis.
     *
     * @param callGraph the complete call graph
     * @param store the analysis store with all summaries
     * @param diagnostics warnings and summaries (legacy string format)
     * @param codedDiagnostics structured diagnostics with error codes
     * @param methodCount number of methods processed
     * @param crossFileEdgeCount number of cross-file edges
     * @param interProceduralResults inter-procedural verification results (Phase 3)
     */
    public record CrossFileAnalysisResult(
            @NonNull ProjectCallGraph callGraph,
            @NonNull ProjectAnalysisStore store,
            @NonNull List<String> diagnostics,
            @NonNull List<CodedDiagnostic> codedDiagnostics,
            int methodCount,
            int crossFileEdgeCount,
            @NonNull Map<String, InterProceduralVerificationResult> interProceduralResults
    ) {
        public CrossFileAnalysisResult {
            Objects.requireNonNull(callGraph, "callGraph must not be null");
            Objects.requireNonNull(store, "store must not be null");
            Objects.requireNonNull(diagnostics, "diagnostics must not be null");
            Objects.requireNonNull(codedDiagnostics, "codedDiagnostics must not be null");
            Objects.requireNonNull(interProceduralResults, "interProceduralResults must not be null");
            // Copies make the record immutable; List.copyOf and Map.copyOf reject null elements,
            // keys and values.
            diagnostics = List.copyOf(diagnostics);  // Defensive copy
            codedDiagnostics = List.copyOf(codedDiagnostics);  // Defensive copy
            interProceduralResults = Map.copyOf(interProceduralResults);  // Defensive copy
        }

        /**
         * Constructor without codedDiagnostics and interProceduralResults (both default to empty).
         */
        public CrossFileAnalysisResult(
                @NonNull ProjectCallGraph callGraph,
                @NonNull ProjectAnalysisStore store,
                @NonNull List<String> diagnostics,
                int methodCount,
                int crossFileEdgeCount) {
            this(callGraph, store, diagnostics, List.of(), methodCount, crossFileEdgeCount, Map.of());
        }

        /**
         * Constructor without codedDiagnostics (defaults to empty).
         */
        public CrossFileAnalysisResult(
                @NonNull ProjectCallGraph callGraph,
                @NonNull ProjectAnalysisStore store,
                @NonNull List<String> diagnostics,
                int methodCount,
                int crossFileEdgeCount,
                @NonNull Map<String, InterProceduralVerificationResult> interProceduralResults) {
            this(callGraph, store, diagnostics, List.of(), methodCount, crossFileEdgeCount, interProceduralResults);
        }

        /**
         * Returns the total number of verified call sites across all methods.
         *
         * @return total verified call sites
         */
        public long totalVerifiedCallSites() {
            // With Phase 3 off or failed the map is empty and both totals are 0.
            return interProceduralResults.values().stream()
                .mapToLong(InterProceduralVerificationResult::verifiedCount)
                .sum();
        }

        /**
         * Returns the total number of failed call sites across all methods.
         *
         * @return total failed call sites
         */
        public long totalFailedCallSites() {
            return interProceduralResults.values().stream()
                .mapToLong(InterProceduralVerificationResult::failedCount)
                .sum();
        }
    }
}
