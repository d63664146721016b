package io.github.cydebex.javafv.lsp.progress;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.lsp4j.ProgressParams;
import org.eclipse.lsp4j.WorkDoneProgressBegin;
import org.eclipse.lsp4j.WorkDoneProgressCreateParams;
import org.eclipse.lsp4j.WorkDoneProgressEnd;
import org.eclipse.lsp4j.WorkDoneProgressNotification;
import org.eclipse.lsp4j.WorkDoneProgressReport;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.LanguageClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports long-running work to the client as LSP work-done progress.
 *
 * <p>{@link #begin} asks the client to create a token ({@code window/workDoneProgress/create})
 * and sends the begin notification ({@code $/progress}) once the client has accepted it; the
 * report and end notifications of that token are chained behind it, so they arrive in order. No
 * method waits for the client: analysis threads call them, and a client that never answers must
 * not stall the analysis. If the client refuses the token, its notifications are dropped. No
 * method throws.
 *
 * <p>One instance may be shared by concurrent analyses; every {@link #begin} returns a new token.
 */
public final class ProgressReporter {

    private static final Logger LOG = LoggerFactory.getLogger(ProgressReporter.class);

    /** Shared by all instances so tokens stay unique within the server. */
    private static final AtomicLong NEXT_TOKEN = new AtomicLong();

    private final LanguageClient client;
    /** The tail of each open token's notification chain. */
    private final ConcurrentMap<String, CompletableFuture<Void>> chains = new ConcurrentHashMap<>();

    /**
     * Creates a reporter that sends progress to {@code client}.
     *
     * @param client the connected client
     */
    public ProgressReporter(LanguageClient client) {
        this.client = Objects.requireNonNull(client, "client must not be null");
    }

    /**
     * Starts a progress sequence.
     *
     * @param title the title shown by the client
     * @return the token for {@link #report} and {@link #end}
     */
    public String begin(String title) {
        // Tokens read java-fv-1, java-fv-2, and so on.
        String token = "java-fv-" + NEXT_TOKEN.incrementAndGet();
        CompletableFuture<Void> created;
        try {
            // A synchronous throw is turned into a failed future, so both outcomes go through the
            // same chain.
            created = client.createProgress(new WorkDoneProgressCreateParams(Either.forLeft(token)));
        } catch (RuntimeException e) {
            created = CompletableFuture.failedFuture(e);
        }
        WorkDoneProgressBegin begin = new WorkDoneProgressBegin();
        begin.setTitle(title);
        // whenComplete passes a failure on. thenRun then skips the begin notification and the
        // chain stays failed, so every report and end appended to it is skipped too.
        CompletableFuture<Void> chain = created
                .whenComplete((ignored, error) -> {
                    if (error != null) {
                        LOG.debug("Client refused progress token {}: {}", token, error.getMessage());
                    }
                })
                .thenRun(() -> send(token, begin));
        // The token is stored even when the client refused it, until end removes it.
        chains.put(token, chain);
        return token;
    }

    /**
     * Reports intermediate progress.
     *
     * @param token the token from {@link #begin}
     * @param message the message to show
     * @param percentage the completion, 0 to 100
     */
    public void report(String token, String message, int percentage) {
        WorkDoneProgressReport report = new WorkDoneProgressReport();
        report.setMessage(message);
        // Example: 150 is sent as 100 and -5 as 0.
        report.setPercentage(Math.max(0, Math.min(100, percentage)));
        // computeIfPresent is atomic per token, so concurrent reports append in call order. An
        // unknown or ended token is ignored.
        chains.computeIfPresent(token, (t, chain) -> chain.thenRun(() -> send(t, report)));
    }

    /**
     * Ends a progress sequence; later calls with the token are ignored.
     *
     * @param token the token from {@link #begin}
     * @param message the final message
     */
    public void end(String token, String message) {
        // Removing the token first turns later report and end calls for it into no-ops.
        CompletableFuture<Void> chain = chains.remove(token);
        if (chain != null) {
            WorkDoneProgressEnd end = new WorkDoneProgressEnd();
            end.setMessage(message);
            // If the chain has already completed, send runs on the calling thread.
            chain.thenRun(() -> send(token, end));
        }
    }

    private void send(String token, WorkDoneProgressNotification notification) {
        // Catching here keeps one failed send from failing the chain and dropping every
        // notification after it.
        try {
            client.notifyProgress(new ProgressParams(Either.forLeft(token), Either.forLeft(notification)));
        } catch (RuntimeException e) {
            LOG.debug("Could not send progress for {}: {}", token, e.getMessage());
        }
    }
}
