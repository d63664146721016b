package io.github.cydebex.javafv.analyzer.contract;

import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Result of {@link NullContractAnalyzer} for one method.
 *
 * @param violations null-contract violations (ANNOTATION_NOTNULL_PRECONDITION / _POSTCONDITION) and implicit null dereferences (EXC_IMPLICIT_NPE); never {@code null}
 */
public record NullContractInfo(@NonNull List<AnalysisDiagnostic> violations) {

    /**
     * Compact constructor: validates and copies the list.
     */
    public NullContractInfo {
        Objects.requireNonNull(violations, "violations must not be null");
        // List.copyOf gives an unmodifiable list and throws on a null element, so the record never
        // shares a list the caller can still change.
        violations = List.copyOf(violations);
    }

    /**
     * Returns a result without diagnostics.
     *
     * @return empty result
     */
    public static @NonNull NullContractInfo empty() {
        return new NullContractInfo(List.of());
    }
}
