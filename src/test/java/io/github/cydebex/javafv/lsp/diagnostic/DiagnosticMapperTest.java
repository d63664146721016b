/*
 * Builds a TieredAnalysisResult by hand and checks how DiagnosticMapper turns it into LSP
 * diagnostics for one file URI. The mapper converts 1-based lines and columns to 0-based positions
 * and clamps a missing position to 0. It maps each severity to its LSP counterpart and sets
 * java-fv as the source. It also drops diagnostics tied to another file, while keeping those with
 * no file and those whose path normalizes to the target.
 */
package io.github.cydebex.javafv.lsp.diagnostic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;
import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic.Severity;
import io.github.cydebex.javafv.lsp.analysis.AnalysisTier;
import io.github.cydebex.javafv.lsp.analysis.TieredAnalysisResult;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.Position;
import org.junit.jupiter.api.Test;

/**
 * Positions, severities, source and the file filter of the mapping to LSP diagnostics.
 */
class DiagnosticMapperTest {

    /**
     * Line and column are 1-based here, and -1 stands for a missing position.
     */
    private static AnalysisDiagnostic diag(Severity severity, String message, long line, long column, String file) {
        return AnalysisDiagnostic.builder(severity, message).line(line).column(column).sourceFile(file).build();
    }

    @Test
    void mapsPositionsSeveritiesAndDropsOtherFiles() {
        Path file = Path.of("/ws/src/A.java");
        // The main list holds a diagnostic for A.java, one with no file and one for B.java. The
        // separate contract list holds a warning whose path contains "..", which normalizes to
        // A.java.
        TieredAnalysisResult result = new TieredAnalysisResult(AnalysisTier.FULL,
                List.of(diag(Severity.ERROR, "';' expected", 4, 14, file.toString()),
                        diag(Severity.INFO, "no position", -1, -1, null),
                        diag(Severity.ERROR, "in another file", 1, 1, "/ws/src/B.java")),
                Map.of(), List.of(), List.of(),
                List.of(diag(Severity.WARNING, "contract", 7, 5, "/ws/src/../src/A.java")), 0L);

        List<Diagnostic> mapped = new DiagnosticMapper().mapAll(result, file.toUri().toString());

        // B.java is dropped, and the rest keep their order, with main diagnostics first and then
        // the contract one.
        assertEquals(List.of("';' expected", "no position", "contract"),
                mapped.stream().map(Diagnostic::getMessage).toList());
        assertEquals(List.of(DiagnosticSeverity.Error, DiagnosticSeverity.Information, DiagnosticSeverity.Warning),
                mapped.stream().map(Diagnostic::getSeverity).toList());
        // (4, 14) becomes (3, 13), the missing (-1, -1) becomes (0, 0), and (7, 5) becomes (6, 4).
        assertEquals(List.of(new Position(3, 13), new Position(0, 0), new Position(6, 4)),
                mapped.stream().map(d -> d.getRange().getStart()).toList());
        mapped.forEach(d -> assertEquals("java-fv", d.getSource()));
    }
}
