package io.github.cydebex.javafv.analyzer.contract;

import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Result of {@link PureAnnotationVerifier} for one method.
 *
 * @param violations write effects of an {@code @Pure} method (ANNOTATION_PURE_VIOLATION); never {@code null}
 */
public record PureVerificationResult(@NonNull List<AnalysisDiagnostic> violations) {

    /**
     * Compact constructor: validates and copies the list.
     */
    public PureVerificationResult {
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
    public static @NonNull PureVerificationResult empty() {
        return new PureVerificationResult(List.of());
    }
}
