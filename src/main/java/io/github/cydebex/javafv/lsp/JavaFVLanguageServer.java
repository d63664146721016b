package io.github.cydebex.javafv.lsp;

import io.github.cydebex.javafv.analyzer.crossfile.CrossFileAnalysisPipeline;
import io.github.cydebex.javafv.lsp.analysis.AnalysisPipelineFactory;
import io.github.cydebex.javafv.lsp.analysis.AnalysisScheduler;
import io.github.cydebex.javafv.lsp.analysis.AnalysisTier;
import io.github.cydebex.javafv.lsp.analysis.CrossFileWorkspaceScanner;
import io.github.cydebex.javafv.lsp.analysis.DefaultAnalysisPipelineFactory;
import io.github.cydebex.javafv.lsp.analysis.JavacFileParser;
import io.github.cydebex.javafv.lsp.codeaction.CodeActionProvider;
import io.github.cydebex.javafv.lsp.codelens.CodeLensProvider;
import io.github.cydebex.javafv.lsp.config.LspServerConfig;
import io.github.cydebex.javafv.lsp.config.ProjectDiscovery;
import io.github.cydebex.javafv.lsp.diagnostic.DiagnosticMapper;
import io.github.cydebex.javafv.lsp.diagnostic.DiagnosticPublisher;
import io.github.cydebex.javafv.lsp.document.DocumentStateManager;
import io.github.cydebex.javafv.lsp.hover.ContractFormatter;
import io.github.cydebex.javafv.lsp.hover.FieldInfoFormatter;
import io.github.cydebex.javafv.lsp.hover.HoverProvider;
import io.github.cydebex.javafv.lsp.progress.ProgressReporter;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.lsp4j.CodeLensOptions;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.SaveOptions;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.ServerInfo;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.TextDocumentSyncOptions;
import org.eclipse.lsp4j.WorkspaceFolder;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageClientAware;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main Language Server Protocol implementation for Java FV.
 * Implements the LSP4J LanguageServer interface for JSON-RPC communication over stdio.
 *
 * <p>This class is the entry point for the language server. It handles the initialization
 * handshake (listing supported capabilities), shutdown, and provides access to
 * text document and workspace services.
 *
 * <p>JSON-RPC messages are received on System.in and responses sent on System.out.
 *
 * <p>Components are wired once both the client is connected and the workspace root is known,
 * whichever of {@code connect(client)} and {@code initialize()} comes last.
 */
public final class JavaFVLanguageServer implements LanguageServer, LanguageClientAware {

    private static final Logger LOG = LoggerFactory.getLogger(JavaFVLanguageServer.class);
    private static final String SERVER_NAME = "Java FV";
    private static final String SERVER_VERSION = "1.1.0";
    private static final int SHUTDOWN_TIMEOUT_SECONDS = 5;

    /**
     * Volatile because connect() and initialize() may run on different threads, and each reads
     * what the other writes.
     */
    private volatile LanguageClient client;
    private volatile String rootUri;

    private final DocumentStateManager documentManager;
    private final JavaFVTextDocumentService textDocService;
    private final JavaFVWorkspaceService workspaceService;

    /**
     * Null until wireComponents runs; connect() uses it as the "already wired" flag.
     */
    private volatile AnalysisScheduler analysisScheduler;
    private volatile boolean shutdownRequested;
    private volatile boolean noSolversWarningShown;

    /**
     * A single daemon thread runs startup scans one at a time and never keeps the JVM alive on its
     * own; shutdown() interrupts it.
     */
    private final ExecutorService workspaceExecutor =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "javafv-workspace-scan");
                t.setDaemon(true);
                return t;
            });

    public JavaFVLanguageServer() {
        this.documentManager = new DocumentStateManager();
        this.textDocService = new JavaFVTextDocumentService(documentManager);
        this.workspaceService = new JavaFVWorkspaceService();
    }

    /**
     * Handles the LSP initialize request. Returns server capabilities.
     * Discovers project configuration from the root URI.
     */
    @Override
    public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
        // The root must be stored before wiring, because connect() checks rootUri to decide
        // whether initialize has already run.
        rootUri = extractRootUri(params);
        LOG.info("Initializing {} server for workspace: {}", SERVER_NAME, rootUri);

        // Discover project configuration from workspace
        LspServerConfig config = discoverConfig(rootUri);

        // Wire components with discovered configuration
        if (client != null) {
            // Wiring needs the client for diagnostics and progress, so it waits until connect()
            // has run. The launcher calls connect() before listening, so here the client is
            // normally set already.
            wireComponents(config);
        }

        ServerCapabilities capabilities = new ServerCapabilities();

        // Text document sync: open/close notifications + save for analysis
        TextDocumentSyncOptions syncOptions = new TextDocumentSyncOptions();
        syncOptions.setOpenClose(true);
        syncOptions.setSave(new SaveOptions(true));
        // The server never receives edits. Analysis works only from the text sent with didSave,
        // which SaveOptions(true) asks the client to include. Without it, didSave text is null and
        // nothing is analyzed.
        syncOptions.setChange(TextDocumentSyncKind.None);
        capabilities.setTextDocumentSync(syncOptions);

        // Hover provider for contract information on method hover
        capabilities.setHoverProvider(true);

        // CodeLens provider
        capabilities.setCodeLensProvider(new CodeLensOptions());

        // CodeAction provider
        capabilities.setCodeActionProvider(true);

        ServerInfo serverInfo = new ServerInfo(SERVER_NAME, SERVER_VERSION);

        return CompletableFuture.completedFuture(new InitializeResult(capabilities, serverInfo));
    }

    /**
     * Stores the client connection and wires components if initialize already ran.
     */
    public void connect(LanguageClient client) {
        this.client = client;
        textDocService.setClient(client);
        LOG.info("{} server connected to client", SERVER_NAME);

        // If initialize was called before connect, wire components now
        if (rootUri != null && analysisScheduler == null) {
            // Covers the case where initialize came first. The null check on analysisScheduler
            // keeps components from being wired twice.
            LspServerConfig config = discoverConfig(rootUri);
            wireComponents(config);
        }
    }

    /**
     * Wires analysis components with discovered configuration.
     */
    private void wireComponents(LspServerConfig config) {
        // One parser instance is shared by the scheduler and the workspace scanner.
        JavacFileParser parser = new JavacFileParser(config.getSourceRoots(), config.getClassPathEntries());
        DiagnosticMapper diagnosticMapper = new DiagnosticMapper();
        DiagnosticPublisher diagnosticPublisher = new DiagnosticPublisher(client);

        AnalysisPipelineFactory pipelineFactory = new DefaultAnalysisPipelineFactory();
        this.analysisScheduler = new AnalysisScheduler(client, parser, config, documentManager,
                pipelineFactory, diagnosticMapper, diagnosticPublisher);
        // The client's maxAnalysisTier setting is read at the start of every analysis.
        analysisScheduler.setMaxTierSetting(workspaceService::getMaxAnalysisTier);
        // Saves that arrive before this point update document state but submit no analysis.
        textDocService.setAnalysisScheduler(analysisScheduler);

        // Wire HoverProvider with document manager and formatters
        ContractFormatter contractFormatter = new ContractFormatter();
        FieldInfoFormatter fieldInfoFormatter = new FieldInfoFormatter();
        HoverProvider hoverProvider = new HoverProvider(documentManager, contractFormatter, fieldInfoFormatter);
        textDocService.setHoverProvider(hoverProvider);

        // Wire CodeLensProvider
        CodeLensProvider codeLensProvider = new CodeLensProvider(documentManager);
        textDocService.setCodeLensProvider(codeLensProvider);

        // Wire CodeActionProvider
        CodeActionProvider codeActionProvider = new CodeActionProvider(documentManager);
        textDocService.setCodeActionProvider(codeActionProvider);

        LOG.info("{} components wired: scheduler={}, hover=enabled, codeLens=enabled, codeAction=enabled, maxTier={}",
                SERVER_NAME, "active", config.getMaxAnalysisTier().getDisplayName());

        // Check if no solvers are available (syntax-only mode)
        if (config.getMaxAnalysisTier() == AnalysisTier.SYNTAX_ONLY) {
            LOG.info("Running in syntax-only mode (no SMT solvers configured)");
        }

        // Wire cross-file infrastructure
        Path workspaceRootPath = rootUri != null ? Paths.get(URI.create(rootUri)) : null;
        CrossFileWorkspaceScanner scanner = new CrossFileWorkspaceScanner(parser, config);
        analysisScheduler.setWorkspaceScanner(scanner, workspaceRootPath);

        // Kick off startup cross-file scan in background
        if (rootUri != null) {
            ProgressReporter startupProgress = new ProgressReporter(client);
            // The scan runs off the request thread so initialize and connect return at once. The
            // call graph reaches the scheduler only when the scan finishes.
            workspaceExecutor.submit(() -> {
                try {
                    CrossFileAnalysisPipeline.CrossFileAnalysisResult result =
                            scanner.scan(workspaceRootPath, startupProgress);
                    analysisScheduler.setCrossFileInfrastructure(result.callGraph(), result.store());
                    LOG.info("Startup cross-file scan complete: {} methods, {} cross-file edges",
                            result.methodCount(), result.crossFileEdgeCount());
                } catch (Exception e) {
                    // A failed scan is only logged. setCrossFileInfrastructure is then never
                    // called for this run.
                    LOG.warn("Startup cross-file scan failed: {}", e.getMessage());
                }
            });
        }
    }

    /**
     * Discovers project configuration from the workspace root.
     */
    private static LspServerConfig discoverConfig(String workspaceRootUri) {
        // A null or empty root falls back to defaults, so initialize still answers.
        if (workspaceRootUri == null || workspaceRootUri.isEmpty()) {
            LOG.warn("No workspace root URI provided, using defaults");
            return LspServerConfig.defaults();
        }

        try {
            Path workspaceRoot = Paths.get(URI.create(workspaceRootUri));
            return ProjectDiscovery.discover(workspaceRoot);
        } catch (Exception e) {
            LOG.warn("Failed to discover project config from {}: {}, using defaults", workspaceRootUri, e.getMessage());
            return LspServerConfig.defaults();
        }
    }

    @Override
    public CompletableFuture<Object> shutdown() {
        LOG.info("{} server shutting down", SERVER_NAME);
        // exit() reads this flag. Exiting without a prior shutdown request reports code 1,
        // otherwise 0.
        shutdownRequested = true;
        if (analysisScheduler != null) {
            analysisScheduler.shutdown();
        }
        // Interrupts a running scan and discards any queued one.
        workspaceExecutor.shutdownNow();
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void exit() {
        int exitCode = shutdownRequested ? 0 : 1;
        LOG.info("{} server exiting with code {}", SERVER_NAME, exitCode);
        // Ends the JVM immediately, including the launcher thread blocked on the listener future.
        System.exit(exitCode);
    }

    @Override
    public TextDocumentService getTextDocumentService() {
        return textDocService;
    }

    @Override
    public WorkspaceService getWorkspaceService() {
        return workspaceService;
    }

    /**
     * Extracts the root URI from initialize params.
     * Prefers workspace folders, falls back to rootUri.
     */
    private static String extractRootUri(InitializeParams params) {
        List<WorkspaceFolder> folders = params.getWorkspaceFolders();
        if (folders != null && !folders.isEmpty()) {
            // Only the first workspace folder is used; any further folders are ignored.
            // List.getFirst needs Java 21 or later.
            return folders.getFirst().getUri();
        }
        // This may be null; discoverConfig and wireComponents both accept a null root.
        return params.getRootUri();
    }

    /** Returns the connected client (for use by feature providers). */
    public LanguageClient getClient() {
        return client;
    }

    /** Returns the workspace root URI from initialization. */
    public String getRootUri() {
        return rootUri;
    }

    /** Returns the document state manager. */
    public DocumentStateManager getDocumentManager() {
        return documentManager;
    }

    /** Returns the analysis scheduler (null until components are wired). */
    public AnalysisScheduler getAnalysisScheduler() {
        return analysisScheduler;
    }
}
