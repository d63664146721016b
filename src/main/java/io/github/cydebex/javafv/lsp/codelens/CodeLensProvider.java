package io.github.cydebex.javafv.lsp.codelens;

import io.github.cydebex.javafv.lsp.analysis.TieredAnalysisResult;
import io.github.cydebex.javafv.lsp.document.DocumentStateManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CodeLensParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Produces per-method {@link CodeLens} items showing verification status above each method
 * declaration in the document.
 *
 * <p>The status of each method is resolved by {@link VerificationStatusResolver}:
 * <ul>
 *   <li>{@link VerificationStatus#PROVEN} — deepest tier is at least {@code FAST_SMT} and no
 *       matching error diagnostic exists.</li>
 *   <li>{@link VerificationStatus#FAILED} — any {@code contractDiagnostic} with
 *       {@code Severity.ERROR} and whose message mentions the method name.</li>
 *   <li>{@link VerificationStatus#UNKNOWN} — deepest tier is below {@code FAST_SMT}.</li>
 *   <li>{@link VerificationStatus#NOT_ANALYZED} — only syntax-level analysis ran, or the method
 *       is not in {@link TieredAnalysisResult#methodSummaries()}.</li>
 * </ul>
 *
 * <p>This class is purely synchronous.
 *
 * @see io.github.cydebex.javafv.lsp.analysis.TieredAnalysisResult
 */
public final class CodeLensProvider {

    private static final Logger LOG = LoggerFactory.getLogger(CodeLensProvider.class);

    /**
     * The command id set on each code-lens {@link Command}.
     */
    private static final String COMMAND_ID = "java-fv.showDetails";

    /**
     * Fallback range used when a method name is absent from
     * {@link TieredAnalysisResult#methodPositions()}: the first character of the document.
     */
    private static final Range DEFAULT_RANGE =
        new Range(new Position(0, 0), new Position(0, 1));

    private final DocumentStateManager documentManager;

    /**
     * Constructs a new {@code CodeLensProvider}.
     *
     * @param documentManager the cached-state store used to retrieve the current
     *                        {@link TieredAnalysisResult} for the document
     * @throws NullPointerException if {@code documentManager} is {@code null}
     */
    public CodeLensProvider(final DocumentStateManager documentManager) {
        this.documentManager =
            Objects.requireNonNull(documentManager, "documentManager must not be null");
    }

    /**
     * Returns {@link CodeLens} items for the document identified by {@code params}.
     *
     * <p>For each method in {@link TieredAnalysisResult#methodSummaries()}, emits one
     * {@link CodeLens} with a {@link Command} whose title reflects the current
     * {@link VerificationStatus}. If no result is cached yet, returns an empty list.
     *
     * @param params the code-lens request parameters containing the document URI
     * @return a completed future containing the (possibly empty) list of code lenses
     */
    public CompletableFuture<List<? extends CodeLens>> codeLens(final CodeLensParams params) {
        final String uri = params.getTextDocument().getUri();
        final Optional<Object> cached = documentManager.getCachedResults(uri);

        // The cache holds plain Objects; any other cached type is treated like no result and
        // yields no lenses.
        if (cached.isEmpty() || !(cached.get() instanceof TieredAnalysisResult result)) {
            // No analysis result yet — return empty (not a failure)
            return CompletableFuture.completedFuture(List.of());
        }

        final List<CodeLens> lenses = new ArrayList<>();
        final Map<String, Range> methodPositions = result.methodPositions();

        // Lenses follow the summary map's key iteration order, and only methods with a summary get
        // a lens.
        for (final String methodName : result.methodSummaries().keySet()) {
            final VerificationStatus status = VerificationStatusResolver.resolveStatus(methodName, result);
            // Methods without a recorded position all share the fallback range, so several lenses
            // can stack at the start of the document.
            final Range range = methodPositions.getOrDefault(methodName, DEFAULT_RANGE);

            final Command command = new Command();
            command.setTitle(status.toCodeLensTitle());
            command.setCommand(COMMAND_ID);
            // The command receives the document URI and the method name, in that order.
            command.setArguments(List.of(uri, methodName));

            final CodeLens lens = new CodeLens();
            lens.setRange(range);
            lens.setCommand(command);
            lenses.add(lens);
        }

        LOG.debug("Computed {} code lenses for {}", lenses.size(), uri);
        return CompletableFuture.completedFuture(lenses);
    }
}
