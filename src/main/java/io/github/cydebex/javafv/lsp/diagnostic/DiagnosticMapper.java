package io.github.cydebex.javafv.lsp.diagnostic;

import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;
import io.github.cydebex.javafv.lsp.analysis.TieredAnalysisResult;

import java.net.URI;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

/**
 * Converts the diagnostics of a {@link TieredAnalysisResult} into LSP diagnostics for one
 * document.
 *
 * <ul>
 *   <li>All diagnostics of the result are mapped, syntax diagnostics first, then contract
 *       diagnostics ({@link TieredAnalysisResult#allDiagnostics()}).</li>
 *   <li>A diagnostic whose source file is another file than the document is dropped: javac
 *       reports errors in files it reads from the source path, and those do not belong to this
 *       document.</li>
 *   <li>Positions go from javac's 1-based line and column to LSP's 0-based ones; an unknown
 *       position (0 or javac's -1) becomes 0. The range covers one character.</li>
 *   <li>ERROR, WARNING and INFO become Error, Warning and Information.</li>
 *   <li>The source is {@value #SOURCE}, which the code actions look for.</li>
 * </ul>
 */
public final class DiagnosticMapper {

    /** The source tag of every diagnostic this server publishes. */
    static final String SOURCE = "java-fv";

    /**
     * Maps the diagnostics of {@code result} that belong to the document {@code uri}.
     *
     * @param result the analysis result
     * @param uri the document URI
     * @return the LSP diagnostics, in the order of the result
     */
    public List<Diagnostic> mapAll(TieredAnalysisResult result, String uri) {
        // A null or non-file uri makes toPath return null, and then every diagnostic of the result
        // is kept.
        Objects.requireNonNull(result, "result must not be null");
        Path document = toPath(uri);
        List<Diagnostic> mapped = new ArrayList<>();
        for (AnalysisDiagnostic d : result.allDiagnostics()) {
            if (belongsTo(d.getSourceFile(), document)) {
                mapped.add(map(d));
            }
        }
        return mapped;
    }

    private static Diagnostic map(AnalysisDiagnostic d) {
        int line = (int) Math.max(0, d.getLine() - 1);
        int character = (int) Math.max(0, d.getColumn() - 1);
        return new Diagnostic(
                new Range(new Position(line, character), new Position(line, character + 1)),
                d.getMessage(),
                switch (d.getSeverity()) {
                    // The switch has no default, so a new severity constant must be mapped here
                    // before this compiles.
                    case ERROR -> DiagnosticSeverity.Error;
                    case WARNING -> DiagnosticSeverity.Warning;
                    case INFO -> DiagnosticSeverity.Information;
                },
                SOURCE);
    }

    /** A diagnostic without a file, or a document that is not a file, keeps the diagnostic. */
    private static boolean belongsTo(String sourceFile, Path document) {
        if (sourceFile == null || document == null) {
            return true;
        }
        try {
            // Both sides are absolute and normalized, so a relative path or one with ".." segments
            // still matches the document. A path the platform rejects keeps the diagnostic instead
            // of dropping it.
            return Path.of(sourceFile).toAbsolutePath().normalize().equals(document);
        } catch (InvalidPathException e) {
            return true;
        }
    }

    private static Path toPath(String uri) {
        try {
            // A null uri also fails here and is treated like a non-file one.
            return Path.of(URI.create(uri)).toAbsolutePath().normalize();
        } catch (RuntimeException e) {
            // Not a file: URI (or not a URI at all); no diagnostic can be told apart by file.
            return null;
        }
    }
}
