package io.github.cydebex.javafv.lsp.analysis;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.SourcePositions;
import com.sun.source.util.TreePath;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.PluginConfig;
import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;
import io.github.cydebex.javafv.analyzer.ContractInferenceEngine;
import io.github.cydebex.javafv.analyzer.MethodSummary;
import io.github.cydebex.javafv.analyzer.NullSafetyAnalyzer;
import io.github.cydebex.javafv.analyzer.RangeAnalyzer;
import io.github.cydebex.javafv.analyzer.concurrency.CrossMethodFieldAccess;
import io.github.cydebex.javafv.analyzer.concurrency.CrossMethodGuardedByInferrer;
import io.github.cydebex.javafv.analyzer.concurrency.CrossMethodLocksetPropagator;
import io.github.cydebex.javafv.analyzer.concurrency.CrossMethodRaceDetector;
import io.github.cydebex.javafv.analyzer.concurrency.CrossMethodRaceResult;
import io.github.cydebex.javafv.analyzer.concurrency.DataRaceResult;
import io.github.cydebex.javafv.analyzer.concurrency.FieldAccessRecord;
import io.github.cydebex.javafv.analyzer.concurrency.FieldLockset;
import io.github.cydebex.javafv.analyzer.concurrency.GuardedByContract;
import io.github.cydebex.javafv.analyzer.concurrency.LocksetAccessInfo;
import io.github.cydebex.javafv.analyzer.concurrency.MethodLockContext;
import io.github.cydebex.javafv.analyzer.concurrency.RaceVerificationStatus;
import io.github.cydebex.javafv.analyzer.crossfile.CrossFileAnalysisPipeline;
import io.github.cydebex.javafv.analyzer.crossfile.ProjectAnalysisStore;
import io.github.cydebex.javafv.analyzer.crossfile.ProjectCallGraph;
import io.github.cydebex.javafv.lsp.config.LspServerConfig;
import io.github.cydebex.javafv.lsp.diagnostic.DiagnosticMapper;
import io.github.cydebex.javafv.lsp.diagnostic.DiagnosticPublisher;
import io.github.cydebex.javafv.lsp.document.DocumentStateManager;
import io.github.cydebex.javafv.lsp.progress.ProgressReporter;
import io.github.cydebex.javafv.smtlib.ConcurrencyVCGenerator;
import io.github.cydebex.javafv.verification.ConcurrencyVerificationResult;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import javax.tools.JavaFileObject;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.services.LanguageClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schedules tiered static analysis on a background thread pool.
 *
 * <p>This class orchestrates the execution of analysis layers up to the
 * configured maximum tier. It maintains in-flight analysis tracking for
 * cancellation support and integrates with progress reporting to show
 * analysis status to the user.
 *
 * <p>When cross-file analysis infrastructure is configured via
 * {@link #setCrossFileInfrastructure}, the scheduler runs Layer 7
 * cross-method analysis after each FULL-tier completion,
 * enabling interprocedural lockset propagation and race detection.
 *
 * <p>This class is designed to be thread-safe and support cancellation
 * of in-progress analyses when a file is re-analyzed.
 *
 * @see TieredAnalysisResult
 * @see ProgressReporter
 */
public final class AnalysisScheduler {

    private static final Logger LOG = LoggerFactory.getLogger(AnalysisScheduler.class);

    private final LanguageClient client;
    private final JavacFileParser parser;
    private final LspServerConfig config;
    private final DocumentStateManager docManager;
    private final AnalysisPipelineFactory pipelineFactory;
    private final DiagnosticMapper diagnosticMapper;
    private final DiagnosticPublisher diagnosticPublisher;
    private final ProgressReporter progressReporter;
    private final ExecutorService executor;
    private final ConcurrentMap<String, Future<TieredAnalysisResult>> inFlightAnalyses;

    /** Optional project call graph for cross-file analysis. Null if not configured. */
    private volatile ProjectCallGraph projectCallGraph;

    /** Optional project analysis store for cross-file analysis. Null if not configured. */
    private volatile ProjectAnalysisStore projectAnalysisStore;

    /** Whether the scheduler has been shut down. */
    private volatile boolean isShutdown;

    /**
     * Debounce delay in milliseconds for cross-file workspace analysis.
     * Avoids triggering a full workspace scan on every keystroke.
     */
    private static final long CROSS_FILE_DEBOUNCE_MS = 2000L;

    /** Scheduler for debouncing cross-file workspace analysis triggers. */
    private final ScheduledExecutorService debounceScheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "javafv-crossfile-debounce");
                t.setDaemon(true);
                return t;
            });

    /** Pending debounced cross-file analysis task. */
    private volatile ScheduledFuture<?> pendingCrossFileTask;

    /** Optional workspace scanner for full project cross-file analysis. */
    private volatile CrossFileWorkspaceScanner workspaceScanner;

    /** Workspace root path for cross-file scanning. */
    private volatile Path workspaceRoot;

    /** The client's maxAnalysisTier setting, read at the start of each analysis. */
    private volatile Supplier<AnalysisTier> maxTierSetting = () -> AnalysisTier.FULL;

    /**
     * Constructs a new analysis scheduler.
     *
     * @param client the LSP language client for notifications
     * @param parser the parser for loading Java source files
     * @param config the server configuration
     * @param docManager the document state manager
     * @param pipelineFactory factory for analyzer instances
     * @param diagnosticMapper converter from AnalysisDiagnostic to LSP Diagnostic
     * @param diagnosticPublisher the diagnostic publisher for LSP notifications
     */
    public AnalysisScheduler(
            LanguageClient client,
            JavacFileParser parser,
            LspServerConfig config,
            DocumentStateManager docManager,
            AnalysisPipelineFactory pipelineFactory,
            DiagnosticMapper diagnosticMapper,
            DiagnosticPublisher diagnosticPublisher) {
        this.inFlightAnalyses = new ConcurrentHashMap<>();
        this.client = Objects.requireNonNull(client, "client must not be null");
        this.parser = Objects.requireNonNull(parser, "parser must not be null");
        this.config = Objects.requireNonNull(config, "config must not be null");
        this.docManager = Objects.requireNonNull(docManager, "docManager must not be null");
        this.pipelineFactory = Objects.requireNonNull(pipelineFactory, "pipelineFactory must not be null");
        this.diagnosticMapper = Objects.requireNonNull(diagnosticMapper, "diagnosticMapper must not be null");
        this.diagnosticPublisher = Objects.requireNonNull(diagnosticPublisher, "diagnosticPublisher must not be null");
        this.progressReporter = new ProgressReporter(client);

        // Thread pool size: availableProcessors / 2, minimum 2
        int poolSize = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
        this.executor = Executors.newFixedThreadPool(poolSize, r -> {
            Thread t = new Thread(r, "javafv-analysis");
            // Daemon threads, like the debounce thread, so the JVM can exit even if shutdown is
            // never called.
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Convenience constructor with default DiagnosticMapper and DiagnosticPublisher.
     *
     * @param client the LSP language client for notifications
     * @param parser the parser for loading Java source files
     * @param config the server configuration
     * @param docManager the document state manager
     * @param pipelineFactory factory for analyzer instances
     */
    public AnalysisScheduler(
            LanguageClient client,
            JavacFileParser parser,
            LspServerConfig config,
            DocumentStateManager docManager,
            AnalysisPipelineFactory pipelineFactory) {
        this(client, parser, config, docManager, pipelineFactory,
                new DiagnosticMapper(), new DiagnosticPublisher(client));
    }

    /**
     * Configures cross-file analysis infrastructure for Layer 7 analysis.
     *
     * <p>When both parameters are non-null, the scheduler will run cross-method
     * analysis after each FULL-tier completion. When either is null, cross-method
     * analysis is silently skipped.
     *
     * @param callGraph the shared project call graph (may be null to disable)
     * @param store the shared project analysis store (may be null to disable)
     */
    public void setCrossFileInfrastructure(ProjectCallGraph callGraph, ProjectAnalysisStore store) {
        this.projectCallGraph = callGraph;
        this.projectAnalysisStore = store;
    }

    /**
     * Configures the workspace scanner for full project cross-file analysis.
     *
     * <p>When set, the scheduler triggers a full workspace scan asynchronously
     * after each analysis submission (debounced). Results update the call graph and
     * analysis store used by subsequent analyses.
     *
     * @param scanner the workspace scanner (may be null to disable)
     * @param workspaceRoot the workspace root path
     */
    public void setWorkspaceScanner(CrossFileWorkspaceScanner scanner, Path workspaceRoot) {
        this.workspaceScanner = scanner;
        this.workspaceRoot = workspaceRoot;
    }

    /**
     * Sets where the client's maxAnalysisTier setting is read from. The setting can lower the
     * tier of the server configuration, never raise it.
     *
     * @param setting supplies the current setting
     */
    public void setMaxTierSetting(Supplier<AnalysisTier> setting) {
        this.maxTierSetting = Objects.requireNonNull(setting, "setting must not be null");
    }

    /** Returns the shallower of the configured tier and the client's setting. */
    private static AnalysisTier selectTier(AnalysisTier configured, AnalysisTier setting) {
        return setting.ordinal() < configured.ordinal() ? setting : configured;
    }

    /**
     * Submits a file for analysis and returns immediately.
     *
     * <p>If a previous analysis for this URI is in-flight, it is cancelled
     * before starting the new one. The analysis runs asynchronously on a
     * background thread pool.
     *
     * <p>Progress notifications are sent to the client at each analysis tier,
     * and results (diagnostics) are stored in the document manager for later retrieval.
     *
     * @param uri the file URI of the document to analyze
     * @param content the current content of the document
     * @return a Future that completes with the analysis result, or an empty result
     *         if the scheduler has been shut down
     */
    public Future<TieredAnalysisResult> submitAnalysis(String uri, String content) {
        if (isShutdown) {
            // After shutdown, callers get an already-completed empty SYNTAX_ONLY result instead of
            // a rejected-execution error from the stopped pool.
            return CompletableFuture.completedFuture(TieredAnalysisResult.empty(AnalysisTier.SYNTAX_ONLY));
        }

        // Cancel any in-flight analysis for this URI
        cancelAnalysis(uri);

        // Create a wrapper CompletableFuture that we can return immediately
        CompletableFuture<TieredAnalysisResult> resultFuture = new CompletableFuture<>();

        // Submit to executor
        Future<?> executorTask = executor.submit(() -> {
            try {
                TieredAnalysisResult result = runTieredAnalysis(uri, content);
                docManager.updateResults(uri, result);

                // Map all diagnostics from all tiers and publish to client
                List<Diagnostic> diagnostics = diagnosticMapper.mapAll(result, uri);
                diagnosticPublisher.publishAll(uri, diagnostics);

                resultFuture.complete(result);
            } catch (InterruptedException e) {
                // Restores the flag that checkInterrupted cleared, so the pool thread still sees
                // the interrupt. The user's diagnostics are left as they were; a newer submission
                // for the same URI will replace them.
                Thread.currentThread().interrupt();
                // Completes the returned future as cancelled rather than exceptional. Callers
                // waiting on a superseded analysis get a CancellationException instead of a
                // failure.
                resultFuture.cancel(true);
            } catch (Exception e) {
                LOG.error("Analysis failed for {}: {}", uri, e.getMessage(), e);
                resultFuture.completeExceptionally(e);
                // Publish error diagnostic to inform the user of the failure
                diagnosticPublisher.publishAll(uri, List.of(
                        createErrorDiagnostic("Failed to analyze file: " + e.getMessage())
                ));
            }
        });

        // Create a Future that delegates to both executorTask and resultFuture
        // This ensures cancellation propagates to the executor task
        Future<TieredAnalysisResult> cancellableFuture = new CancellableFuture<>(resultFuture, executorTask);

        // Registered only after executor.submit. The task can already be running, or even
        // finished, when it is stored, so a later cancelAnalysis may cancel a completed future.
        // That call is harmless because cancel on a done CompletableFuture has no effect.
        inFlightAnalyses.put(uri, cancellableFuture);

        // Schedule debounced workspace-wide cross-file analysis after each submission
        scheduleCrossFileAnalysis();

        return cancellableFuture;
    }

    /**
     * Schedules a debounced workspace-wide cross-file analysis.
     *
     * <p>Cancels any pending cross-file task and reschedules after
     * {@link #CROSS_FILE_DEBOUNCE_MS}. This ensures cross-file analysis
     * only runs when the user has paused typing, avoiding wasted CPU on
     * rapid keystrokes.
     *
     * <p>No-op if workspace scanner or root path is not configured.
     */
    private void scheduleCrossFileAnalysis() {
        if (workspaceScanner == null || workspaceRoot == null) {
            return;
        }

        // Cancel any pending debounced task
        ScheduledFuture<?> existing = pendingCrossFileTask;
        if (existing != null) {
            // Uses false so that a scan that is already running is allowed to finish. Only a scan
            // that is still waiting in the delay is dropped.
            existing.cancel(false);
        }

        // Runs on the single debounce thread, so two workspace scans never overlap.
        pendingCrossFileTask = debounceScheduler.schedule(this::runWorkspaceCrossFileAnalysis,
                CROSS_FILE_DEBOUNCE_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the workspace-wide cross-file analysis and updates infrastructure.
     *
     * <p>On completion, the call graph and analysis store are updated with
     * results from scanning all project source files. Subsequent calls to
     * {@link #runCrossMethodAnalysis} will use this updated data.
     */
    private void runWorkspaceCrossFileAnalysis() {
        if (isShutdown) {
            return;
        }
        try {
            ProgressReporter debounceProgress = new ProgressReporter(client);
            var result = workspaceScanner.scan(workspaceRoot, debounceProgress);
            // Swaps both references as a pair. Readers in runTieredAnalysis copy each field once
            // into a local before use. Because the two writes are separate volatile stores, a
            // reader can briefly see a new call graph together with the old store.
            setCrossFileInfrastructure(result.callGraph(), result.store());
            LOG.debug("Debounced cross-file scan complete: {} methods, {} cross-file edges",
                    result.methodCount(), result.crossFileEdgeCount());
        } catch (Exception e) {
            // A failed scan keeps the previous call graph and store. Per-file analysis continues
            // with the stale data rather than none.
            LOG.warn("Debounced cross-file scan failed: {}", e.getMessage());
        }
    }

    /**
     * Cancels an in-flight analysis for the specified URI.
     *
     * @param uri the file URI of the document
     */
    public void cancelAnalysis(String uri) {
        Future<TieredAnalysisResult> existing = inFlightAnalyses.remove(uri);
        if (existing != null) {
            existing.cancel(true);
        }
    }

    /**
     * Shuts down the scheduler, interrupting in-flight analyses.
     *
     * <p>Pending cross-file analysis is cancelled, and the analysis thread pool
     * is given up to 5 seconds to terminate.
     */
    public void shutdown() {
        isShutdown = true;

        // Cancel any pending debounced cross-file analysis
        ScheduledFuture<?> pending = pendingCrossFileTask;
        if (pending != null) {
            pending.cancel(false);
        }
        // Stops the debounce thread without waiting. An already-running scan sees the interrupt
        // and isShutdown, and its result is discarded.
        debounceScheduler.shutdownNow();

        executor.shutdownNow();
        try {
            // shutdownNow interrupts workers. Each worker stops at its next checkInterrupted,
            // which may come only after a long tier finishes, hence the bounded wait.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                LOG.warn("Analysis thread pool did not terminate within 5 seconds");
            }
        } catch (InterruptedException e) {
            // The wait is abandoned, but the interrupt is kept for the calling thread.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs the full tiered analysis pipeline by parsing the source file
     * with javac and invoking actual analyzers at each tier.
     *
     * @param uri the file URI
     * @param content the file content
     * @return the complete analysis result
     */
    private TieredAnalysisResult runTieredAnalysis(String uri, String content) throws InterruptedException {
        final long startTime = System.currentTimeMillis();
        final AnalysisTier maxTier = selectTier(config.getMaxAnalysisTier(), maxTierSetting.get());
        // This relies on the enum order SYNTAX_ONLY, FAST_SMT, FULL. For example, FULL has ordinal
        // 2, so totalTiers is 3 and the progress text reads "Phase n/3".
        final int totalTiers = maxTier.ordinal() + 1;
        final String progressToken = progressReporter.begin("Java FV: Analyzing");
        JavacFileParser.ParseResult parseResult = null;

        try {
            // Accumulators across tiers
            List<AnalysisDiagnostic> syntaxDiagnostics = new ArrayList<>();
            Map<String, MethodSummary> methodSummaries = new HashMap<>();
            Map<String, Range> methodPositions = new HashMap<>();
            List<AnalysisDiagnostic> contractDiagnostics = new ArrayList<>();
            List<DataRaceResult> raceResults = new ArrayList<>();
            List<GuardedByContract> guardedByContracts = new ArrayList<>();
            CrossMethodRaceResult crossMethodRaceResult = null;
            List<GuardedByContract> crossMethodContracts = new ArrayList<>();
            AnalysisTier deepestCompleted = AnalysisTier.SYNTAX_ONLY;

            // Parse the file once for all tiers that need it
            parseResult = parseFile(uri, content);

            // --- SYNTAX_ONLY tier (ordinal 0): always runs ---
            runSyntaxTier(uri, parseResult, syntaxDiagnostics, contractDiagnostics, progressToken, totalTiers);
            checkInterrupted();

            // --- FAST_SMT tier (ordinal 1) ---
            if (maxTier.ordinal() >= AnalysisTier.FAST_SMT.ordinal()) {
                // Set before the tier runs. Tier methods swallow their own exceptions, so
                // "completed" means the tier was reached, not that it succeeded.
                deepestCompleted = AnalysisTier.FAST_SMT;
                runFastSmtTier(uri, parseResult, methodSummaries, methodPositions,
                        contractDiagnostics, progressToken, totalTiers);
                checkInterrupted();
            }

            // --- FULL tier (ordinal 2) ---
            if (maxTier.ordinal() >= AnalysisTier.FULL.ordinal()) {
                deepestCompleted = AnalysisTier.FULL;
                runFullTier(uri, parseResult, raceResults, guardedByContracts, contractDiagnostics,
                        progressToken, totalTiers);
                checkInterrupted();

                // --- Cross-file analysis (Layer 7) ---
                // Runs interprocedural lockset analysis when infrastructure is configured
                ProjectCallGraph callGraph = this.projectCallGraph;
                ProjectAnalysisStore store = this.projectAnalysisStore;
                if (callGraph != null && store != null) {
                    crossMethodRaceResult = runCrossMethodAnalysis(
                            callGraph, store, raceResults, crossMethodContracts);
                }
            }

            // Clean up parse result resources
            closeParseResult(parseResult);

            long elapsed = System.currentTimeMillis() - startTime;
            progressReporter.end(progressToken, "Analysis complete (" + elapsed + "ms)");

            return new TieredAnalysisResult(
                    deepestCompleted,
                    syntaxDiagnostics,
                    methodSummaries,
                    raceResults,
                    guardedByContracts,
                    contractDiagnostics,
                    elapsed,
                    crossMethodRaceResult,
                    crossMethodContracts,
                    methodPositions);
        } catch (InterruptedException e) {
            closeParseResult(parseResult);
            progressReporter.end(progressToken, "Analysis cancelled");
            throw e;
        } catch (Exception e) {
            closeParseResult(parseResult);
            progressReporter.end(progressToken, "Analysis failed: " + e.getMessage());
            // Only unchecked exceptions reach this rethrow, since the body declares no other
            // checked exception. Progress is ended here, and the caller logs the error and
            // publishes an error diagnostic.
            throw e;
        }
    }

    /**
     * Parses the given content of the Java source file at the given URI using javac.
     *
     * @param uri the file URI
     * @param content the file content
     * @return the parse result, or null if the file cannot be parsed
     */
    private JavacFileParser.ParseResult parseFile(String uri, String content) {
        try {
            // Accepts only URIs that Paths can resolve, such as file: URIs. Other schemes or
            // malformed strings throw IllegalArgumentException and are treated as unparseable, not
            // as failures.
            Path filePath = Paths.get(URI.create(uri));
            return parser.parse(filePath, content);
        } catch (IOException | IllegalArgumentException e) {
            LOG.warn("Failed to parse file {}: {}", uri, e.getMessage());
            return null;
        }
    }

    /**
     * Safely closes a ParseResult, logging any errors.
     *
     * @param parseResult the parse result (may be null)
     */
    private static void closeParseResult(JavacFileParser.ParseResult parseResult) {
        if (parseResult != null) {
            try {
                parseResult.close();
            } catch (IOException e) {
                LOG.debug("Error closing parse result: {}", e.getMessage());
            }
        }
    }

    /**
     * Creates an {@link AnalysisContext} for a compilation unit.
     *
     * @param parseResult the parse result (may be null)
     * @param compilationUnit the compilation unit to analyze
     * @return the analysis context, or null if parse result is unavailable
     */
    private static AnalysisContext createAnalysisContext(
            JavacFileParser.ParseResult parseResult,
            CompilationUnitTree compilationUnit) {
        if (parseResult == null) {
            return null;
        }
        // A fresh default config for each compilation unit, without fullAnalysis. runFullTier
        // builds its own config with that flag set.
        PluginConfig pluginConfig = PluginConfig.builder().build();
        return AnalysisContext.create(
                parseResult.task(),
                parseResult.trees(),
                parseResult.elements(),
                parseResult.types(),
                pluginConfig,
                compilationUnit);
    }

    /**
     * Extracts all method declarations from a compilation unit.
     *
     * @param cu the compilation unit
     * @return list of method trees found in the compilation unit
     */
    private static List<MethodTree> extractMethods(CompilationUnitTree cu) {
        List<MethodTree> methods = new ArrayList<>();
        // Only top-level classes are scanned, and only their direct members. Methods of nested or
        // local classes are not returned. ClassTree also covers interfaces, enums and records.
        for (Tree typeDecl : cu.getTypeDecls()) {
            if (typeDecl instanceof ClassTree classTree) {
                for (Tree member : classTree.getMembers()) {
                    if (member instanceof MethodTree method) {
                        methods.add(method);
                    }
                }
            }
        }
        return methods;
    }

    /**
     * Runs the SYNTAX_ONLY tier: compiler diagnostics + null safety + range analysis.
     *
     * @param uri the file URI
     * @param parseResult the parse result
     * @param syntaxDiagnostics accumulator for found diagnostics
     * @param contractDiagnostics accumulator for the methods' null-safety violations
     * @param progressToken the progress token
     * @param totalTiers total number of tiers for progress calculation
     */
    private void runSyntaxTier(
            String uri,
            JavacFileParser.ParseResult parseResult,
            List<AnalysisDiagnostic> syntaxDiagnostics,
            List<AnalysisDiagnostic> contractDiagnostics,
            String progressToken,
            int totalTiers) {
        progressReporter.report(progressToken, "Phase 1/" + totalTiers + " - Syntax analysis", 10);

        try {
            LOG.debug("Running syntax analysis for {}", uri);

            if (parseResult == null) {
                LOG.debug("No parse result available for {}, skipping syntax analysis", uri);
                return;
            }

            // 1. Collect compiler diagnostics from parse result
            for (javax.tools.Diagnostic<? extends JavaFileObject> d : parseResult.diagnostics()) {
                syntaxDiagnostics.add(convertJavacDiagnostic(d));
            }

            // 2. Run NullSafetyAnalyzer and RangeAnalyzer per compilation unit
            for (CompilationUnitTree cu : parseResult.compilationUnits()) {
                AnalysisContext context = createAnalysisContext(parseResult, cu);
                if (context == null) {
                    continue;
                }

                // New analyzers are created per compilation unit, so state never carries over
                // between units or runs. A possible null dereference violates the method's
                // contract: it becomes an ERROR contract diagnostic naming the method key, which
                // the code lens reads. Range analysis yields value ranges, not findings.
                NullSafetyAnalyzer nullAnalyzer = pipelineFactory.createNullSafetyAnalyzer();
                RangeAnalyzer rangeAnalyzer = pipelineFactory.createRangeAnalyzer();

                for (MethodTree method : extractMethods(cu)) {
                    for (AnalysisDiagnostic d : nullAnalyzer.analyze(method, context)) {
                        contractDiagnostics.add(contractError(buildMethodSignatureKey(method) + ": "
                                + d.getMessage(), d.getLine(), d.getColumn(), d.getSourceFile()));
                    }
                    rangeAnalyzer.analyze(method, context);
                }
            }
        } catch (Exception e) {
            LOG.warn("Syntax analysis failed for {}: {}", uri, e.getMessage());
        }
    }

    /**
     * Builds a method signature key.
     *
     * <p>Format: {@code "methodName(ParamType1,ParamType2,...)"} using simple param type names.
     *
     * @param method the method tree
     * @return the method signature key
     */
    private static String buildMethodSignatureKey(MethodTree method) {
        String name = method.getName().toString();
        StringBuilder key = new StringBuilder(name).append('(');
        boolean first = true;
        for (VariableTree param : method.getParameters()) {
            if (!first) {
                key.append(',');
            }
            first = false;
            // Uses the source text of the type, so generics stay in place. For example,
            // java.util.List<String> becomes "List<String>", and a parameter "int x" gives "int".
            String typeName = param.getType().toString();
            // Keep only the part after the last qualifier dot
            int dotIndex = typeName.lastIndexOf('.');
            if (dotIndex >= 0) {
                typeName = typeName.substring(dotIndex + 1);
            }
            key.append(typeName);
        }
        key.append(')');
        return key.toString();
    }

    /**
     * Runs the FAST_SMT tier: contract inference + SMT verification summary.
     *
     * @param uri the file URI
     * @param parseResult the parse result
     * @param methodSummaries accumulator for method summaries
     * @param methodPositions accumulator for method line ranges
     * @param contractDiagnostics accumulator for contract diagnostics
     * @param progressToken the progress token
     * @param totalTiers total number of tiers for progress calculation
     */
    private void runFastSmtTier(
            String uri,
            JavacFileParser.ParseResult parseResult,
            Map<String, MethodSummary> methodSummaries,
            Map<String, Range> methodPositions,
            List<AnalysisDiagnostic> contractDiagnostics,
            String progressToken,
            int totalTiers) {
        progressReporter.report(progressToken, "Phase 2/" + totalTiers + " - SMT verification", 40);

        try {
            LOG.debug("Running fast SMT analysis for {}", uri);

            if (parseResult == null) {
                LOG.debug("No parse result available for {}, skipping SMT analysis", uri);
                return;
            }

            // Run ContractInferenceEngine to build method summaries
            ContractInferenceEngine contractEngine = pipelineFactory.createContractInferenceEngine();

            for (CompilationUnitTree cu : parseResult.compilationUnits()) {
                AnalysisContext context = createAnalysisContext(parseResult, cu);
                if (context == null) {
                    continue;
                }

                SourcePositions sourcePositions = parseResult.trees().getSourcePositions();

                for (MethodTree method : extractMethods(cu)) {
                    String methodName = method.getName().toString();
                    // Skip constructors for method summaries
                    if ("<init>".equals(methodName)) {
                        continue;
                    }

                    // Use a unique signature key for overloaded methods
                    String signatureKey = buildMethodSignatureKey(method);
                    MethodSummary summary = contractEngine.buildMethodSummary(method, context);
                    // Methods with the same name and simple parameter types in different classes
                    // of the file share a key. The later method in traversal order overwrites the
                    // earlier one.
                    methodSummaries.put(signatureKey, summary);

                    // Extract method line position using CompilationUnitTree's LineMap
                    long offset = sourcePositions.getStartPosition(cu, method);
                    // A method with no known source offset gets a summary but no position entry.
                    // Consumers must handle a missing key.
                    if (offset != javax.tools.Diagnostic.NOPOS) {
                        long line1based = cu.getLineMap().getLineNumber(offset);
                        // LineMap is 1-based and LSP positions are 0-based. For example, line 12
                        // becomes line 11. The range spans the whole line by using
                        // Integer.MAX_VALUE as the end character.
                        int line0based = (int) (line1based - 1);
                        Range range = new Range(
                                new Position(line0based, 0),
                                new Position(line0based, Integer.MAX_VALUE));
                        methodPositions.put(signatureKey, range);
                    }
                }
            }
        } catch (Exception e) {
            LOG.warn("Fast SMT analysis failed for {}: {}", uri, e.getMessage());
        }
    }

    /**
     * Runs the FULL tier: feeds each compilation unit into a CrossFileAnalysisPipeline and checks
     * each top-level class for data races.
     *
     * @param uri the file URI
     * @param parseResult the parse result (may be null)
     * @param raceResults accumulator for data race results
     * @param guardedByContracts accumulator for GuardedBy contracts
     * @param contractDiagnostics accumulator for the pipeline's findings and the races
     * @param progressToken the progress token
     * @param totalTiers total number of tiers for progress calculation
     */
    private void runFullTier(
            String uri,
            JavacFileParser.ParseResult parseResult,
            List<DataRaceResult> raceResults,
            List<GuardedByContract> guardedByContracts,
            List<AnalysisDiagnostic> contractDiagnostics,
            String progressToken,
            int totalTiers) {
        progressReporter.report(progressToken, "Phase 3/" + totalTiers + " - Full verification", 70);

        try {
            LOG.debug("Running full analysis for {}", uri);

            if (parseResult == null) {
                LOG.debug("No parse result available for {}, skipping full analysis", uri);
                return;
            }

            // Run CrossFileAnalysisPipeline with full analysis enabled
            PluginConfig crossFileConfig = PluginConfig.builder()
                    .fullAnalysis(true)
                    .incrementalCacheDir(config.getIncrementalCacheDir().toString())
                    .build();

            for (CompilationUnitTree cu : parseResult.compilationUnits()) {
                AnalysisContext ctx = createAnalysisContext(parseResult, cu);
                if (ctx == null) {
                    continue;
                }

                try {
                    // A new pipeline is created for each compilation unit. Its findings (such as
                    // calls through reflection) become contract diagnostics of the file.
                    CrossFileAnalysisPipeline singleFilePipeline =
                            new CrossFileAnalysisPipeline(crossFileConfig,
                                    ctx.getElements(), ctx.getTypes());
                    singleFilePipeline.processCompilationUnit(cu, ctx);
                    LOG.debug("runFullTier: registered {} in cross-file pipeline",
                            cu.getSourceFile().getName());
                    for (String finding : singleFilePipeline.finalizeAnalysis().diagnostics()) {
                        contractDiagnostics.add(AnalysisDiagnostic.builder(finding.startsWith("ERROR")
                                ? AnalysisDiagnostic.Severity.ERROR : AnalysisDiagnostic.Severity.WARNING, finding)
                                .sourceFile(cu.getSourceFile().getName()).build());
                    }
                    // Race verdicts and inferred @GuardedBy contracts of each top-level class.
                    for (Tree typeDecl : cu.getTypeDecls()) {
                        if (typeDecl instanceof ClassTree classTree) {
                            ConcurrencyVerificationResult concurrency =
                                    ConcurrencyVCGenerator.create(ctx).verifyConcurrency(classTree, cu);
                            raceResults.add(concurrency.dataRaceResult());
                            guardedByContracts.addAll(concurrency.inferredContracts());
                            addRaceDiagnostics(concurrency.dataRaceResult(), classTree, cu,
                                    parseResult.trees().getSourcePositions(), contractDiagnostics);
                        }
                    }
                } catch (Exception e) {
                    // Non-critical: cross-file feeding failure doesn't break FULL tier
                    LOG.debug("runFullTier cross-file feed failed for {}: {}", uri, e.getMessage());
                }
            }

            LOG.debug("Full tier analysis complete for {}", uri);
        } catch (Exception e) {
            LOG.warn("Full analysis failed for {}: {}", uri, e.getMessage());
        }
    }

    /**
     * Adds an ERROR contract diagnostic for each field with a race. It is placed on the field's
     * declaration, where a {@code @GuardedBy} annotation goes, and names the methods that access
     * the field without a lock, so their code lenses read Failed.
     */
    private static void addRaceDiagnostics(DataRaceResult races, ClassTree classTree, CompilationUnitTree cu,
            SourcePositions positions, List<AnalysisDiagnostic> contractDiagnostics) {
        for (Map.Entry<String, RaceVerificationStatus> verdict : races.perFieldVerdicts().entrySet()) {
            if (!(verdict.getValue() instanceof RaceVerificationStatus.RaceFound race)) {
                continue;
            }
            FieldAccessRecord first = race.conflictingAccesses().getFirst();
            FieldLockset lockset = races.locksetInfo().fieldLocksets().get(verdict.getKey());
            List<FieldAccessRecord> unguarded = lockset == null ? race.conflictingAccesses()
                    : lockset.accessInfos().stream().filter(a -> a.heldLocks().isEmpty())
                            .map(LocksetAccessInfo::access).toList();
            Set<String> methods = new LinkedHashSet<>();
            for (FieldAccessRecord access : unguarded) {
                TreePath path = TreePath.getPath(cu, access.astNode());
                while (path != null && !(path.getLeaf() instanceof MethodTree)) {
                    path = path.getParentPath();
                }
                if (path != null) {
                    methods.add(buildMethodSignatureKey((MethodTree) path.getLeaf()));
                }
            }
            // A field of another object is not declared here; the access then gives the place.
            Tree declaration = classTree.getMembers().stream()
                    .filter(m -> m instanceof VariableTree v && v.getName().contentEquals(first.variableName()))
                    .<Tree>map(m -> m).findFirst().orElse(first.astNode());
            long pos = positions.getStartPosition(cu, declaration);
            contractDiagnostics.add(contractError(
                    race.description() + (methods.isEmpty() ? "" : " (unguarded in " + String.join(", ", methods) + ")"),
                    pos < 0 ? 0 : cu.getLineMap().getLineNumber(pos),
                    pos < 0 ? 0 : cu.getLineMap().getColumnNumber(pos),
                    cu.getSourceFile().getName()));
        }
    }

    /**
     * Runs Layer 7 cross-method analysis: lockset propagation, effective lock-set
     * computation, cross-method race detection, and GuardedBy contract inference.
     *
     * <p>Called conditionally after FULL tier completes, only when cross-file
     * infrastructure is configured. Inferred contracts are added to
     * {@code crossContracts}.
     *
     * @param callGraph the project-wide call graph
     * @param store the project analysis store with all method contexts
     * @param raceResults the current FULL-tier race results
     * @param crossContracts mutable list to accumulate cross-method contracts (populated in-place)
     * @return cross-method race results, or null if no cross-method field accesses
     *         were found or the analysis failed
     */
    private CrossMethodRaceResult runCrossMethodAnalysis(
            ProjectCallGraph callGraph,
            ProjectAnalysisStore store,
            List<DataRaceResult> raceResults,
            List<GuardedByContract> crossContracts) {
        try {
            LOG.debug("Running Layer 7 cross-method analysis");

            // Layer 7a: Lockset propagation
            CrossMethodLocksetPropagator propagator = new CrossMethodLocksetPropagator();
            Map<String, MethodLockContext> contexts = propagator.propagate(callGraph, store);

            // Layer 7b: Effective lock-set computation
            List<CrossMethodFieldAccess> effectiveAccesses =
                    propagator.computeEffectiveLockSets(contexts, callGraph);

            // With no effective accesses, null is returned instead of an empty result.
            // TieredAnalysisResult must accept a null cross-method result.
            if (effectiveAccesses.isEmpty()) {
                LOG.debug("No cross-method field accesses found, skipping Layer 7");
                return null;
            }

            // Use the first intra-method race result, or an empty one if none
            DataRaceResult mergedIntra = raceResults.isEmpty()
                    ? DataRaceResult.empty()
                    : raceResults.get(0);

            // Layer 7c: Cross-method race detection
            CrossMethodRaceDetector detector = new CrossMethodRaceDetector(propagator, callGraph, store);
            // Detection and inference share the same contexts and effectiveAccesses computed
            // above. Both therefore see one consistent snapshot of the call graph and store.
            CrossMethodRaceResult raceResult = detector.detect(contexts, effectiveAccesses, mergedIntra);

            // Layer 7d: Cross-method GuardedBy inference
            CrossMethodGuardedByInferrer inferrer = new CrossMethodGuardedByInferrer();
            List<GuardedByContract> inferred = inferrer.infer(contexts, effectiveAccesses, callGraph);
            crossContracts.addAll(inferred);

            LOG.debug("Layer 7 complete: {} fields analyzed, {} cross-method contracts",
                    raceResult.totalFieldsAnalyzed(), inferred.size());

            return raceResult;
        } catch (Exception e) {
            LOG.warn("Cross-method analysis failed: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Converts a javac Diagnostic to an AnalysisDiagnostic.
     *
     * @param d the javac diagnostic
     * @return the converted AnalysisDiagnostic
     */
    private static AnalysisDiagnostic convertJavacDiagnostic(javax.tools.Diagnostic<? extends JavaFileObject> d) {
        AnalysisDiagnostic.Severity severity;
        // MANDATORY_WARNING is grouped with WARNING. NOTE and OTHER fall through to INFO.
        severity = switch (d.getKind()) {
            case ERROR -> AnalysisDiagnostic.Severity.ERROR;
            case WARNING, MANDATORY_WARNING -> AnalysisDiagnostic.Severity.WARNING;
            default -> AnalysisDiagnostic.Severity.INFO;
        };
        // A null locale gives javac's default message text. Line and column may be NOPOS (-1) when
        // the diagnostic has no position.
        return AnalysisDiagnostic.builder(severity, d.getMessage(null))
                .line(d.getLineNumber())
                .column(d.getColumnNumber())
                .sourceFile(d.getSource() != null ? d.getSource().getName() : null)
                .build();
    }

    /** Builds an ERROR contract diagnostic. */
    private static AnalysisDiagnostic contractError(String message, long line, long column, String sourceFile) {
        return AnalysisDiagnostic.builder(AnalysisDiagnostic.Severity.ERROR, message)
                .line(line)
                .column(column)
                .sourceFile(sourceFile)
                .build();
    }

    /**
     * Checks if the current thread has been interrupted and throws if so.
     *
     * @throws InterruptedException if the thread has been interrupted
     */
    private static void checkInterrupted() throws InterruptedException {
        // Thread.interrupted() clears the flag as it reads it. The interrupt is consumed here and
        // turned into an InterruptedException, which submitAnalysis catches and then restores on
        // the thread.
        if (Thread.interrupted()) {
            throw new InterruptedException("Analysis cancelled");
        }
    }

    /**
     * Creates an error diagnostic for display to the user.
     *
     * @param message the error message
     * @return a Diagnostic representing the error
     */
    private static Diagnostic createErrorDiagnostic(String message) {
        Diagnostic diag = new Diagnostic();
        diag.setSeverity(DiagnosticSeverity.Error);
        diag.setSource("java-fv");
        diag.setMessage(message);
        // The message is pinned to the first character of the file, because a whole-file failure
        // has no source position.
        diag.setRange(new Range(new Position(0, 0), new Position(0, 1)));
        return diag;
    }

    /**
     * A Future wrapper that supports cancellation by delegating to an underlying
     * executor task. This ensures that when cancel() is called on this Future,
     * the underlying executor task is also cancelled.
     *
     * @param <T> the result type
     */
    private static final class CancellableFuture<T> implements Future<T> {
        private final CompletableFuture<T> resultFuture;
        private final Future<?> executorTask;
        private volatile boolean cancelled;

        CancellableFuture(CompletableFuture<T> resultFuture, Future<?> executorTask) {
            this.resultFuture = resultFuture;
            this.executorTask = executorTask;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            cancelled = true;
            // Cancelling the executor task interrupts the worker when mayInterruptIfRunning is
            // true, which makes checkInterrupted throw between tiers. Cancelling resultFuture
            // separately is still needed: if the task had not started yet, its body never runs,
            // and nothing else would ever complete resultFuture, so get() would block forever.
            executorTask.cancel(mayInterruptIfRunning);
            resultFuture.cancel(mayInterruptIfRunning);
            // Always reports success, even when the analysis had already finished. Callers such as
            // cancelAnalysis ignore the return value, so nothing depends on the usual Future
            // contract here.
            return true;
        }

        @Override
        public boolean isCancelled() {
            // The local flag makes isCancelled true at once, even while resultFuture is being
            // completed normally by a worker that was past its last interrupt check.
            return cancelled || resultFuture.isCancelled();
        }

        @Override
        public boolean isDone() {
            // Done-ness follows only resultFuture, because that is the future the worker
            // completes, cancels or fails. The executor task can finish slightly later, after
            // publishing diagnostics.
            return resultFuture.isDone();
        }

        @Override
        public T get() throws InterruptedException, ExecutionException {
            return resultFuture.get();
        }

        @Override
        public T get(long timeout, TimeUnit unit)
                throws InterruptedException, ExecutionException, TimeoutException {
            return resultFuture.get(timeout, unit);
        }
    }
}
