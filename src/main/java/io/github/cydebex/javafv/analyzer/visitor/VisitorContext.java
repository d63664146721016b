package io.github.cydebex.javafv.analyzer.visitor;

import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.LineMap;
import com.sun.source.tree.Tree;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;
import io.github.cydebex.javafv.verification.SourceLocation;
import io.github.cydebex.javafv.version.LanguageFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.tools.Diagnostic;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State shared by the node handlers during one compilation-unit traversal: the analysis context
 * and the diagnostics collected so far.
 *
 * <p>It is the single sink of the plug-in's diagnostics; {@code AnalysisTaskListener} reads them
 * once the traversal has finished.</p>
 */
public final class VisitorContext {

    private static final Logger LOGGER = LoggerFactory.getLogger(VisitorContext.class);

    private final AnalysisContext analysisContext;
    /**
     * Access to this list goes only through the synchronized addDiagnostic and getDiagnostics.
     * requireFeature must go through addDiagnostic too.
     */
    private final List<AnalysisDiagnostic> diagnostics = new ArrayList<>();

    /**
     * Creates a context for one traversal.
     *
     * @param analysisContext the analysis context of the compilation unit
     */
    public VisitorContext(@NonNull AnalysisContext analysisContext) {
        this.analysisContext = Objects.requireNonNull(analysisContext, "analysisContext");
    }

    /**
     * Adds a diagnostic.
     *
     * @param diagnostic the diagnostic
     */
    public synchronized void addDiagnostic(@NonNull AnalysisDiagnostic diagnostic) {
        diagnostics.add(Objects.requireNonNull(diagnostic, "diagnostic"));
    }

    /**
     * @return the diagnostics collected so far, in the order they were added (a copy)
     */
    public synchronized @NonNull List<AnalysisDiagnostic> getDiagnostics() {
        return List.copyOf(diagnostics);
    }

    /**
     * Checks that the detected source version supports a feature used at a node. When it does
     * not, the mismatch is recorded as a version warning in the analysis context and reported
     * as an INFO diagnostic (error code I002), so the analysis degrades instead of failing.
     *
     * @param node    the node using the feature
     * @param feature the feature
     * @return true when the feature is supported
     */
    public boolean requireFeature(@NonNull Tree node, @NonNull LanguageFeature feature) {
        // When the feature is supported, the method returns before locating the node, so nothing
        // is recorded.
        if (analysisContext.supports(feature)) {
            return true;
        }
        SourceLocation location = locate(node);
        // A mismatch is kept in two places: as a version warning in the analysis context and as an
        // INFO diagnostic in this context.
        analysisContext.recordVersionWarning(feature, location);
        String message = feature.getVersionMismatchMessage(analysisContext.sourceVersion());
        LOGGER.debug("{} at {}", message, location.toDisplayString());
        addDiagnostic(AnalysisDiagnostic.builder(AnalysisDiagnostic.Severity.INFO, message)
                .nodeKind(node.getKind())
                .line(location.line())
                .column(location.column())
                .sourceFile(location.isKnown() ? location.file() : null)
                .build());
        // false tells the caller that the feature is unsupported. The handlers in this package
        // ignore the value.
        return false;
    }

    /**
     * Finds the source position of a node in the context's compilation unit.
     */
    private SourceLocation locate(Tree node) {
        CompilationUnitTree unit = analysisContext.getCompilationUnit();
        // Without a compilation unit there is no file or position, so the location is fully
        // unknown.
        if (unit == null) {
            return SourceLocation.UNKNOWN;
        }
        long position = analysisContext.getTrees().getSourcePositions().getStartPosition(unit, node);
        LineMap lines = unit.getLineMap();
        String file = unit.getSourceFile() != null ? unit.getSourceFile().getName() : "<unknown>";
        // An unknown start position (NOPOS) or a missing line map keeps the file name but gives -1
        // as the line.
        if (position == Diagnostic.NOPOS || lines == null) {
            return SourceLocation.of(file, -1);
        }
        // LineMap line and column numbers start at 1 and are longs. They are narrowed to int for
        // SourceLocation.
        return SourceLocation.of(file, (int) lines.getLineNumber(position), (int) lines.getColumnNumber(position));
    }
}
