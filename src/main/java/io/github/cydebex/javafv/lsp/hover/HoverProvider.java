package io.github.cydebex.javafv.lsp.hover;

import io.github.cydebex.javafv.analyzer.concurrency.GuardedByContract;
import io.github.cydebex.javafv.lsp.analysis.TieredAnalysisResult;
import io.github.cydebex.javafv.lsp.document.DocumentStateManager;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.MarkupContent;
import org.eclipse.lsp4j.MarkupKind;
import org.eclipse.lsp4j.Position;

/**
 * Answers hover requests from the document's last saved text and its last analysis result.
 *
 * <p>The identifier under the cursor is looked up first as a method: every analysed method whose
 * key ({@code name(Type,...)}) starts with that name is shown with its inferred contract, so
 * overloads appear together. Otherwise it is looked up as a field: the inferred {@code @GuardedBy}
 * contract of the file, or else one from the cross-method analysis, is shown. With no saved
 * text, no finished analysis or no match, the hover is null (nothing to show).
 *
 * <p>This class is purely synchronous.
 */
public final class HoverProvider {

    private final DocumentStateManager documentManager;
    private final ContractFormatter contractFormatter;
    private final FieldInfoFormatter fieldInfoFormatter;

    /**
     * Creates a hover provider.
     *
     * @param documentManager the source of saved texts and analysis results
     * @param contractFormatter renders method contracts
     * @param fieldInfoFormatter renders field lock information
     */
    public HoverProvider(DocumentStateManager documentManager, ContractFormatter contractFormatter,
            FieldInfoFormatter fieldInfoFormatter) {
        this.documentManager = Objects.requireNonNull(documentManager, "documentManager must not be null");
        this.contractFormatter = Objects.requireNonNull(contractFormatter, "contractFormatter must not be null");
        this.fieldInfoFormatter = Objects.requireNonNull(fieldInfoFormatter, "fieldInfoFormatter must not be null");
    }

    /**
     * Returns the hover for the identifier at the requested position.
     *
     * @param params the hover request
     * @return a completed future with the hover, or with null when there is nothing to show
     */
    public CompletableFuture<Hover> hover(HoverParams params) {
        String uri = params.getTextDocument().getUri();
        Optional<String> text = documentManager.getText(uri);
        Optional<Object> cached = documentManager.getCachedResults(uri);
        // A cached result of another type gives no hover, just as a missing one does.
        if (text.isEmpty() || cached.isEmpty() || !(cached.get() instanceof TieredAnalysisResult result)) {
            return CompletableFuture.completedFuture(null);
        }
        String word = identifierAt(text.get(), params.getPosition());
        if (word == null) {
            return CompletableFuture.completedFuture(null);
        }

        // Matching on the word plus "(" keeps abs from matching absolute(int). Sorting by key
        // gives a stable order for overloads.
        List<String> contracts = result.methodSummaries().entrySet().stream()
                .filter(e -> e.getKey().startsWith(word + "("))
                .sorted(Map.Entry.comparingByKey())
                .map(e -> contractFormatter.format(e.getKey(), e.getValue()))
                .toList();
        String markdown = null;
        if (!contracts.isEmpty()) {
            // Overloads are separated by a Markdown horizontal rule.
            markdown = String.join("\n---\n\n", contracts);
        } else {
            // Fields are looked up only when no method key starts with the word. In the
            // cross-method fallback, count matches Foo.count but not Foo.account, and the first
            // match wins.
            Optional<GuardedByContract> field = result.getGuardedByForField(word)
                    .or(() -> result.crossMethodContracts().stream()
                            .filter(c -> c.fieldKey().equals(word) || c.fieldKey().endsWith("." + word))
                            .findFirst());
            if (field.isPresent()) {
                markdown = fieldInfoFormatter.format(field.get());
            }
        }
        return CompletableFuture.completedFuture(
                markdown == null ? null : new Hover(new MarkupContent(MarkupKind.MARKDOWN, markdown)));
    }

    /**
     * Returns the Java identifier that contains or ends at {@code position}, or null.
     * LSP characters are UTF-16 units, as are the indices of a Java string.
     */
    static String identifierAt(String text, Position position) {
        // The text is walked one line at a time; a requested line past the end of the text yields
        // null.
        int lineStart = 0;
        for (int line = 0; line < position.getLine(); line++) {
            int next = text.indexOf('\n', lineStart);
            if (next < 0) {
                return null;
            }
            lineStart = next + 1;
        }
        int lineEnd = text.indexOf('\n', lineStart);
        if (lineEnd < 0) {
            lineEnd = text.length();
        }
        // A negative character counts as 0, and a character past the line end is clamped to it.
        int at = Math.min(lineStart + Math.max(0, position.getCharacter()), lineEnd);
        int start = at;
        // The scan runs both ways from the cursor, so a cursor just after a name still finds it.
        // In "foo(" at character 3 the result is foo.
        while (start > lineStart && Character.isJavaIdentifierPart(text.charAt(start - 1))) {
            start--;
        }
        int end = at;
        while (end < lineEnd && Character.isJavaIdentifierPart(text.charAt(end))) {
            end++;
        }
        // A run that starts with a digit, such as 42, is not an identifier.
        if (start == end || !Character.isJavaIdentifierStart(text.charAt(start))) {
            return null;
        }
        return text.substring(start, end);
    }
}
