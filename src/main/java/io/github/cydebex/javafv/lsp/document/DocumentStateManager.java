package io.github.cydebex.javafv.lsp.document;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the server's view of each document: whether it is open, the text of its last save and
 * the result of its last finished analysis.
 *
 * <p>Request threads (open, save, close, hover, code lens) and the analysis pool threads use one
 * instance at the same time, so all state lives in concurrent maps. Keys are the document URIs
 * exactly as the client sent them.
 *
 * <p>Results are stored as {@link Object} so this package does not depend on the analysis
 * package; readers check the type they expect.
 */
public final class DocumentStateManager {

    private static final Logger LOG = LoggerFactory.getLogger(DocumentStateManager.class);

    /**
     * Keys are compared as exact strings, so two spellings of the same file URI are separate
     * documents.
     */
    private final Set<String> openDocuments = ConcurrentHashMap.newKeySet();
    private final ConcurrentMap<String, String> savedTexts = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Object> results = new ConcurrentHashMap<>();

    /**
     * Records that the document is open in the client.
     *
     * @param uri the document URI
     */
    public void open(String uri) {
        // No other method here requires the document to be open; saves and results are stored for
        // any uri.
        openDocuments.add(Objects.requireNonNull(uri, "uri must not be null"));
    }

    /**
     * Forgets the document: its open state, saved text and cached results.
     *
     * @param uri the document URI
     */
    public void close(String uri) {
        // The three maps are cleared one after another, not as a unit. A result stored by
        // updateResults after this call stays cached.
        Objects.requireNonNull(uri, "uri must not be null");
        openDocuments.remove(uri);
        savedTexts.remove(uri);
        results.remove(uri);
    }

    /**
     * Records a save. The text is stored only when the client sent it; a save without text keeps
     * the previous text. The document need not have been opened first.
     *
     * @param uri the document URI
     * @param text the saved text, or null when the client did not include it
     */
    public void updateOnSave(String uri, String text) {
        Objects.requireNonNull(uri, "uri must not be null");
        // An empty string is non-null text and replaces the stored text.
        if (text != null) {
            savedTexts.put(uri, text);
        } else {
            LOG.debug("Save of {} carried no text; keeping the previous text", uri);
        }
    }

    /**
     * Stores the result of the latest finished analysis of the document.
     *
     * @param uri the document URI
     * @param analysisResults the analysis result; null removes the cached result
     */
    public void updateResults(String uri, Object analysisResults) {
        Objects.requireNonNull(uri, "uri must not be null");
        if (analysisResults == null) {
            results.remove(uri);
        } else {
            results.put(uri, analysisResults);
        }
    }

    /**
     * Returns the result of the latest finished analysis of the document.
     *
     * @param uri the document URI
     * @return the cached result, or empty if no analysis has finished yet
     */
    public Optional<Object> getCachedResults(String uri) {
        // A null uri throws NullPointerException from the concurrent map instead of returning
        // empty.
        return Optional.ofNullable(results.get(uri));
    }

    /**
     * Returns the text of the document's last save that carried text.
     *
     * @param uri the document URI
     * @return the saved text, or empty if none was received
     */
    public Optional<String> getText(String uri) {
        // A null uri fails the same way as in getCachedResults.
        return Optional.ofNullable(savedTexts.get(uri));
    }
}
