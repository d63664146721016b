package io.github.cydebex.javafv.analyzer.contract;

import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Result of {@link CheckedExceptionContractAnalyzer} for one method.
 *
 * @param diagnostics @throws contract information (ANNOTATION_THROWS_CONTRACT), undeclared checked throws (EXC_UNDECLARED_THROW) and {@code throw null} (EXC_THROW_NULL); never {@code null}
 */
public record CheckedExceptionContractInfo(@NonNull List<AnalysisDiagnostic> diagnostics) {

    /**
     * Compact constructor: validates and copies the list.
     */
    public CheckedExceptionContractInfo {
        Objects.requireNonNull(diagnostics, "diagnostics must not be null");
        // The copy is unmodifiable, so this result cannot change after it is built; null elements
        // are rejected here with NullPointerException.
        diagnostics = List.copyOf(diagnostics);
    }

    /**
     * Returns a result without diagnostics.
     *
     * @return empty result
     */
    public static @NonNull CheckedExceptionContractInfo empty() {
        return new CheckedExceptionContractInfo(List.of());
    }
}
