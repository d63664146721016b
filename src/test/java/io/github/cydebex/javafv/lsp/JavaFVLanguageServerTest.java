/*
 * Starts JavaFVLanguageServer and a test client connected through two pairs of piped streams, and
 * talks to the server over LSP JSON-RPC. Saving a file makes the server analyze it and publish
 * diagnostics. The save helper waits on a queue that the client's publishDiagnostics callback
 * fills, and drops notifications for other files. The test then asks for code actions on the
 * data-race diagnostic and checks the proposed @GuardedBy edit. The order matters: the server is
 * connected and listening before initialize, and each save is awaited before the next request.
 */
package io.github.cydebex.javafv.lsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionContext;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.ProgressParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.WorkDoneProgressCreateParams;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the real server over JSON-RPC on piped streams: a save publishes the java-fv findings,
 * and a code action on a published diagnostic offers its fix.
 */
class JavaFVLanguageServerTest {

    /**
     * Filled on the launcher's listener thread and drained by the test thread, so it must be a
     * thread-safe queue.
     */
    private final BlockingQueue<PublishDiagnosticsParams> published = new LinkedBlockingQueue<>();

    @Test
    void saveAnalyzesAndPublishesFixableDiagnostics(@TempDir Path ws) throws Exception {
        Path account = ws.resolve("Account.java");
        Files.writeString(account, """
                public class Account {
                    int balance;
                    int withdraw(Account other) {
                        if (other == null) { System.err.println("none"); }
                        return other.balance;
                    }
                }
                """);
        Path counter = ws.resolve("Counter.java");
        Files.writeString(counter, """
                public class Counter {
                    private final Object lock = new Object();
                    private int count;
                    void increment() { synchronized (lock) { this.count++; } }
                    void reset() { count = 0; }
                }
                """);

        // Both pipes are connected before either side starts reading.
        PipedInputStream serverIn = new PipedInputStream();
        PipedInputStream clientIn = new PipedInputStream();
        PipedOutputStream toServer = new PipedOutputStream(serverIn);
        PipedOutputStream toClient = new PipedOutputStream(clientIn);
        // The server gets the client proxy before it starts listening, so it can publish
        // diagnostics as soon as requests arrive.
        JavaFVLanguageServer server = new JavaFVLanguageServer();
        var serverLauncher = LSPLauncher.createServerLauncher(server, serverIn, toClient);
        server.connect(serverLauncher.getRemoteProxy());
        serverLauncher.startListening();
        var clientLauncher = LSPLauncher.createClientLauncher(new Client(), clientIn, toServer);
        clientLauncher.startListening();
        LanguageServer remote = clientLauncher.getRemoteProxy();

        InitializeParams init = new InitializeParams();
        init.setRootUri(ws.toUri().toString());
        // Hover support is reported as the boolean variant of the capability.
        assertTrue(remote.initialize(init).get(30, TimeUnit.SECONDS).getCapabilities().getHoverProvider().getLeft());

        // Only the first diagnostic is checked, so other findings in Account may also be
        // published.
        Diagnostic nullCheck = save(remote, account).getFirst();
        assertEquals(2, nullCheck.getRange().getStart().getLine());
        assertTrue(nullCheck.getMessage().startsWith("withdraw(Account): "), nullCheck.getMessage());
        assertTrue(nullCheck.getMessage().endsWith("'other' must be non-null"), nullCheck.getMessage());

        List<Diagnostic> race = save(remote, counter);
        assertEquals(1, race.size());
        assertEquals(2, race.getFirst().getRange().getStart().getLine());
        assertEquals("Field 'count' is not guarded by 'lock' on every access (unguarded in reset())",
                race.getFirst().getMessage());

        String uri = counter.toUri().toString();
        // The code action request passes the race diagnostic both as the range and as context,
        // which is how the server finds the fix.
        List<Either<org.eclipse.lsp4j.Command, CodeAction>> actions = remote.getTextDocumentService()
                .codeAction(new CodeActionParams(new TextDocumentIdentifier(uri), race.getFirst().getRange(),
                        new CodeActionContext(race)))
                .get(30, TimeUnit.SECONDS);
        assertEquals(1, actions.size());
        CodeAction fix = actions.getFirst().getRight();
        assertEquals("Add @GuardedBy(\"lock\")", fix.getTitle());
        // The annotation is the second edit in the file's change list. It is a whole line indented
        // four spaces, inserted above the field.
        assertEquals("    @GuardedBy(\"lock\")\n", fix.getEdit().getChanges().get(uri).get(1).getNewText());

        // Waiting for shutdown makes sure the server finishes before the temporary directory is
        // removed.
        remote.shutdown().get(30, TimeUnit.SECONDS);
    }

    /**
     * didSave sends the saved text along with it. The loop then waits up to 60 seconds for each
     * notification, skips ones for other URIs, such as late results for an earlier file, and fails
     * when none arrives. Every diagnostic returned must carry the java-fv source.
     */
    private List<Diagnostic> save(LanguageServer remote, Path file) throws Exception {
        String uri = file.toUri().toString();
        remote.getTextDocumentService().didSave(
                new DidSaveTextDocumentParams(new TextDocumentIdentifier(uri), Files.readString(file)));
        while (true) {
            PublishDiagnosticsParams params = published.poll(60, TimeUnit.SECONDS);
            assertTrue(params != null, "no diagnostics published for " + uri);
            if (params.getUri().equals(uri)) {
                params.getDiagnostics().forEach(d -> assertEquals("java-fv", d.getSource()));
                return params.getDiagnostics();
            }
        }
    }

    /** Records published diagnostics and accepts every progress token. */
    private final class Client implements LanguageClient {
        @Override
        public void publishDiagnostics(PublishDiagnosticsParams diagnostics) {
            published.add(diagnostics);
        }

        @Override
        public CompletableFuture<Void> createProgress(WorkDoneProgressCreateParams params) {
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void notifyProgress(ProgressParams params) {
        }

        @Override
        public void telemetryEvent(Object object) {
        }

        @Override
        public void showMessage(MessageParams messageParams) {
        }

        @Override
        public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams requestParams) {
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void logMessage(MessageParams message) {
        }
    }
}
