package io.github.cydebex.javafv.lsp;

import java.util.concurrent.Future;

import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point for the Java FV Language Server.
 * Launches the LSP server using LSP4J over stdio (System.in/System.out).
 *
 * <p>The server listens for JSON-RPC messages on System.in and writes responses
 * to System.out.
 */
public final class JavaFVLanguageServerLauncher {

    private static final Logger LOG = LoggerFactory.getLogger(JavaFVLanguageServerLauncher.class);

    /** Prevent instantiation of utility class. */
    private JavaFVLanguageServerLauncher() {
    }

    /**
     * Main entry point. Creates the LSP server, connects it to stdio, and listens
     * for JSON-RPC messages until the connection ends.
     *
     * @param args command-line arguments (currently unused)
     */
    public static void main(String[] args) {
        LOG.info("Starting Java FV Language Server");

        JavaFVLanguageServer server = new JavaFVLanguageServer();
        // System.out carries the JSON-RPC stream, so anything else printed to it would corrupt the
        // messages.
        Launcher<LanguageClient> launcher = LSPLauncher.createServerLauncher(
                server, System.in, System.out);

        LanguageClient client = launcher.getRemoteProxy();
        // Connecting before startListening sets the client before any initialize request can be
        // dispatched.
        server.connect(client);

        Future<Void> future = launcher.startListening();
        LOG.info("Java FV Language Server listening on stdio");

        try {
            // Blocks until the input stream closes or the listener fails. exit() normally ends the
            // process first.
            future.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            LOG.info("Server interrupted");
        } catch (Exception e) {
            LOG.error("Server error", e);
        }

        LOG.info("Java FV Language Server stopped");
    }
}
