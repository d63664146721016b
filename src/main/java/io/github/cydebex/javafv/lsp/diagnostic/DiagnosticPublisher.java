package io.github.cydebex.javafv.lsp.diagnostic;

import java.util.List;
import java.util.Objects;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.services.LanguageClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a document's diagnostics to the client ({@code textDocument/publishDiagnostics}).
 *
 * <p>Each call replaces all diagnostics the client shows for the document; an empty list clears
 * them. The analysis pool threads call it concurrently; lsp4j serialises the messages.
 */
public final class DiagnosticPublisher {

    private static final Logger LOG = LoggerFactory.getLogger(DiagnosticPublisher.class);

    private final LanguageClient client;

    /**
     * Creates a publisher for {@code client}.
     *
     * @param client the connected client
     */
    public DiagnosticPublisher(LanguageClient client) {
        this.client = Objects.requireNonNull(client, "client must not be null");
    }

    /**
     * Publishes the complete diagnostics of one document.
     *
     * @param uri the document URI
     * @param diagnostics all diagnostics of the document; empty clears them
     */
    public void publishAll(String uri, List<Diagnostic> diagnostics) {
        Objects.requireNonNull(uri, "uri must not be null");
        // The copy fixes the list at call time, so later changes by the caller do not reach the
        // message. A null list clears the document like an empty one, and a null element throws
        // NullPointerException.
        List<Diagnostic> all = diagnostics != null ? List.copyOf(diagnostics) : List.of();
        LOG.debug("Publishing {} diagnostic(s) for {}", all.size(), uri);
        client.publishDiagnostics(new PublishDiagnosticsParams(uri, all));
    }
}
