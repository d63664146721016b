package io.github.cydebex.javafv.analyzer.contract;

import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Result of {@link CloseableLifecycleAnalyzer} for one method.
 *
 * @param diagnostics resource leaks ({@code [RESOURCE_LEAK]}) and uses after close (E004); never {@code null}
 */
public record CloseableLifecycleInfo(@NonNull List<AnalysisDiagnostic> diagnostics) {

    /**
     * Compact constructor: validates and copies the list.
     */
    public CloseableLifecycleInfo {
        Objects.requireNonNull(diagnostics, "diagnostics must not be null");
        // List.copyOf throws on a null element and returns an unmodifiable list, so later changes
        // to the caller's list never reach the record.
        diagnostics = List.copyOf(diagnostics);
    }

    /**
     * Returns a result without diagnostics.
     *
     * @return empty result
     */
    public static @NonNull CloseableLifecycleInfo empty() {
        return new CloseableLifecycleInfo(List.of());
    }
}
