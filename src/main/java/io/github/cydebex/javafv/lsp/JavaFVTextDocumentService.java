/*
 * Receives open, close and save notifications, records them in the shared DocumentStateManager,
 * and on save hands the saved text to the AnalysisScheduler. Hover, CodeLens and CodeAction
 * requests are delegated to providers that the server injects through the setters once both client
 * and workspace root are known. Until then each feature returns an empty result. Every handler
 * copies its volatile field into a local, so the null check and the call see the same reference
 * even if wiring happens concurrently.
 */
package io.github.cydebex.javafv.lsp;

import io.github.cydebex.javafv.lsp.analysis.AnalysisScheduler;
import io.github.cydebex.javafv.lsp.codeaction.CodeActionProvider;
import io.github.cydebex.javafv.lsp.codelens.CodeLensProvider;
import io.github.cydebex.javafv.lsp.document.DocumentStateManager;
import io.github.cydebex.javafv.lsp.hover.HoverProvider;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CodeLensParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles LSP text document lifecycle events (open, close, save).
 * Tracks open/save state via {@link DocumentStateManager} and submits
 * saved files to the {@link AnalysisScheduler}.
 */
public final class JavaFVTextDocumentService implements TextDocumentService {

    private static final Logger LOG = LoggerFactory.getLogger(JavaFVTextDocumentService.class);

    private final DocumentStateManager documentManager;
    private volatile LanguageClient client;
    /**
     * Null until the server wires components. It is volatile so a value set during wiring is
     * visible to the threads that handle requests.
     */
    private volatile AnalysisScheduler analysisScheduler;
    private volatile HoverProvider hoverProvider;
    private volatile CodeLensProvider codeLensProvider;
    private volatile CodeActionProvider codeActionProvider;

    public JavaFVTextDocumentService(DocumentStateManager documentManager) {
        this.documentManager = documentManager;
    }

    /**
     * Called by the server to inject the LanguageClient after {@code connect()}.
     */
    void setClient(LanguageClient client) {
        this.client = client;
    }

    /**
     * Sets the analysis scheduler for on-save analysis submission.
     */
    public void setAnalysisScheduler(AnalysisScheduler scheduler) {
        this.analysisScheduler = scheduler;
    }

    /**
     * Sets the hover provider for contract information on method hover.
     */
    public void setHoverProvider(HoverProvider provider) {
        this.hoverProvider = provider;
    }

    /**
     * Sets the CodeLens provider.
     */
    public void setCodeLensProvider(CodeLensProvider provider) {
        this.codeLensProvider = provider;
    }

    /**
     * Sets the CodeAction provider.
     */
    public void setCodeActionProvider(CodeActionProvider provider) {
        this.codeActionProvider = provider;
    }

    @Override
    public void didOpen(DidOpenTextDocumentParams params) {
        String uri = params.getTextDocument().getUri();
        LOG.debug("Document opened: {}", uri);
        // Only the URI is recorded on open. Document text reaches the manager and the scheduler on
        // save.
        documentManager.open(uri);
    }

    @Override
    public void didClose(DidCloseTextDocumentParams params) {
        String uri = params.getTextDocument().getUri();
        LOG.debug("Document closed: {}", uri);
        documentManager.close(uri);
    }

    @Override
    public void didChange(DidChangeTextDocumentParams params) {
        // Change sync is disabled; analysis triggers from didSave, not didChange.
    }

    @Override
    public void didSave(DidSaveTextDocumentParams params) {
        String uri = params.getTextDocument().getUri();
        // The server asks clients to include text on save, but this can still be null if a client
        // omits it.
        String text = params.getText();
        LOG.debug("Document saved: {}", uri);
        // State is updated before the scheduler check, so a save is recorded even when analysis
        // cannot run, either because components are not wired yet or because the text is null.
        documentManager.updateOnSave(uri, text);

        // Submit file for analysis if scheduler is available and text present
        AnalysisScheduler scheduler = analysisScheduler;
        // Without text there is nothing to parse, so no analysis is queued and diagnostics stay as
        // they were.
        if (scheduler != null && text != null) {
            scheduler.submitAnalysis(uri, text);
        }
    }

    @Override
    public CompletableFuture<List<? extends CodeLens>> codeLens(CodeLensParams params) {
        CodeLensProvider provider = codeLensProvider;
        if (provider != null) {
            return provider.codeLens(params);
        }
        // An empty list, not null, means no lenses for this document while the provider is
        // unwired.
        return CompletableFuture.completedFuture(List.of());
    }

    @Override
    public CompletableFuture<List<Either<Command, CodeAction>>> codeAction(CodeActionParams params) {
        CodeActionProvider provider = codeActionProvider;
        if (provider != null) {
            return provider.codeAction(params);
        }
        return CompletableFuture.completedFuture(List.of());
    }

    @Override
    public CompletableFuture<Hover> hover(HoverParams params) {
        HoverProvider provider = hoverProvider;
        if (provider != null) {
            return provider.hover(params);
        }
        // A null hover result tells the client there is nothing to show at this position.
        return CompletableFuture.completedFuture(null);
    }
}
