package io.github.cydebex.javafv.analyzer.contract;

import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Result of {@link AnnotationContractAnalyzer} for one method.
 *
 * @param diagnostics contract violations ({@code ANN_CONTRACT_VIOLATED}) and unparseable
 *                    annotations ({@code ANN_PARSE_ERROR}); never {@code null}
 */
public record AnnotationContractInfo(@NonNull List<AnalysisDiagnostic> diagnostics) {

    /**
     * Compact constructor: validates and copies the list.
     */
    public AnnotationContractInfo {
        Objects.requireNonNull(diagnostics, "diagnostics must not be null");
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not
        // show here, and a null element fails at once with NullPointerException.
        diagnostics = List.copyOf(diagnostics);
    }

    /**
     * Returns a result without diagnostics.
     *
     * @return empty result
     */
    public static @NonNull AnnotationContractInfo empty() {
        return new AnnotationContractInfo(List.of());
    }
}
