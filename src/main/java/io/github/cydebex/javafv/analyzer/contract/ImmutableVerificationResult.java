package io.github.cydebex.javafv.analyzer.contract;

import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Result of {@link ImmutableAnnotationVerifier} for one class.
 *
 * <p>Immutable and thread-safe.
 */
public final class ImmutableVerificationResult {

    /**
     * A single shared instance serves every non-annotated class because it holds nothing that can
     * change.
     */
    private static final ImmutableVerificationResult NOT_APPLICABLE =
            new ImmutableVerificationResult(false, List.of());

    private final boolean applicable;
    private final @NonNull List<AnalysisDiagnostic> violations;

    /**
     * Creates a result.
     *
     * @param applicable true when the class carries {@code @Immutable}
     * @param violations post-construction field assignments found (copied)
     */
    public ImmutableVerificationResult(boolean applicable, @NonNull List<AnalysisDiagnostic> violations) {
        this.applicable = applicable;
        // The list is copied once here, so getViolations can hand out the field directly. A null
        // element throws.
        this.violations = List.copyOf(Objects.requireNonNull(violations, "violations must not be null"));
    }

    /**
     * Result for a class without {@code @Immutable}.
     *
     * @return shared not-applicable result
     */
    public static @NonNull ImmutableVerificationResult notApplicable() {
        return NOT_APPLICABLE;
    }

    /**
     * Whether the class carries {@code @Immutable}, i.e. whether the check applied.
     *
     * @return true when the class is annotated
     */
    public boolean isApplicable() {
        return applicable;
    }

    /**
     * The {@code ANNOTATION_IMMUTABLE_VIOLATION} diagnostics.
     *
     * @return unmodifiable list, empty when the class honours its contract
     */
    public @NonNull List<AnalysisDiagnostic> getViolations() {
        return violations;
    }
}
