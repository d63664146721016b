/*
 * Describes one finding about how a feature and a phase interact. Each finding carries a category,
 * the two labels, a severity, an optional source location and a suggestion. The fixed factories
 * fill in category, labels, severity and suggestion for known pairings, while handled builds an
 * INFO issue for any pairing. An issue is rendered either as a Warning for shared reporting or as
 * a one-line description through describe and toString.
 */
package io.github.cydebex.javafv.verification;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public record IntegrationIssue(
    @NonNull String category,
    @NonNull String v1Feature,
    @NonNull String v2Phase,
    @NonNull String description,
    @NonNull Severity severity,
    @Nullable SourceLocation sourceLocation,
    @NonNull String suggestion
) {
    /**
     * Every component except sourceLocation must be non-null. A null location is allowed and is
     * dealt with later by toWarning and hasSourceLocation.
     */
    public IntegrationIssue {
        Objects.requireNonNull(category, "category must not be null");
        Objects.requireNonNull(v1Feature, "v1Feature must not be null");
        Objects.requireNonNull(v2Phase, "v2Phase must not be null");
        Objects.requireNonNull(description, "description must not be null");
        Objects.requireNonNull(severity, "severity must not be null");
        Objects.requireNonNull(suggestion, "suggestion must not be null");
    }

    /**
     * Builds a WARNING-level pairing of records with the Generics phase. recordWithArray is the
     * other WARNING factory; the remaining factories produce INFO.
     */
    public static @NonNull IntegrationIssue recordWithGenerics(
        @NonNull String description,
        @Nullable SourceLocation sourceLocation
    ) {
        return new IntegrationIssue(
            "RecordGenerics",
            "records",
            "Generics",
            description,
            Severity.WARNING,
            sourceLocation,
            "Ensure generic type bounds are properly annotated with @Requires or verified by contracts"
        );
    }
    public static @NonNull IntegrationIssue sealedWithFunctional(
        @NonNull String description,
        @Nullable SourceLocation sourceLocation
    ) {
        return new IntegrationIssue(
            "SealedFunctional",
            "sealed",
            "Functional",
            description,
            Severity.INFO,
            sourceLocation,
            "Sealed type with lambda usage is verified via contracts"
        );
    }
    public static @NonNull IntegrationIssue patternWithException(
        @NonNull String description,
        @Nullable SourceLocation sourceLocation
    ) {
        return new IntegrationIssue(
            "PatternException",
            "patterns",
            "ControlFlow",
            description,
            Severity.INFO,
            sourceLocation,
            "Both pattern exhaustiveness and exception paths are verified"
        );
    }
    public static @NonNull IntegrationIssue recordWithArray(
        @NonNull String description,
        @Nullable SourceLocation sourceLocation
    ) {
        return new IntegrationIssue(
            "RecordArray",
            "records",
            "Arrays",
            description,
            Severity.WARNING,
            sourceLocation,
            "Record array components may require explicit bounds annotations for verification"
        );
    }

    public static @NonNull IntegrationIssue patternWithDefaultMethod(
        @NonNull String description,
        @Nullable SourceLocation sourceLocation
    ) {
        return new IntegrationIssue(
            "PatternDefaultMethod",
            "patterns",
            "GapFeatures",
            description,
            Severity.INFO,
            sourceLocation,
            "Pattern switch with default method calls is verified via inferred contracts"
        );
    }

    /**
     * The category is the two labels joined without a separator. So handled("records", "Generics",
     * ...) gets the category "recordsGenerics", not the "RecordGenerics" that recordWithGenerics
     * uses, and an exact category filter treats the two as different.
     */
    public static @NonNull IntegrationIssue handled(
        @NonNull String v1Feature,
        @NonNull String v2Phase,
        @NonNull String description,
        @Nullable SourceLocation sourceLocation
    ) {
        return new IntegrationIssue(
            v1Feature + v2Phase,
            v1Feature,
            v2Phase,
            description,
            Severity.INFO,
            sourceLocation,
            "Integration verified successfully"
        );
    }
    public @NonNull Warning toWarning() {
        // For recordWithArray this yields "[RecordArray] v1.1(records) + v2.0(Arrays):
        // <description>. Suggestion: <suggestion>".
        String message = String.format("[%s] v1.1(%s) + v2.0(%s): %s. Suggestion: %s",
            category, v1Feature, v2Phase, description, suggestion);

        // A missing location is replaced by SourceLocation.UNKNOWN, so the Warning always gets a
        // location. The origin tag is the fixed "V1V2Integration".
        SourceLocation location = sourceLocation != null ? sourceLocation : SourceLocation.UNKNOWN;

        return Warning.of(severity, message, location, "V1V2Integration");
    }
    public @NonNull String combinationDisplay() {
        return v1Feature + " + " + v2Phase;
    }
    /**
     * Returns false both for a null location and for one that reports itself unknown, so describe
     * leaves out the " at ..." part in either case.
     */
    public boolean hasSourceLocation() {
        return sourceLocation != null && sourceLocation.isKnown();
    }
    /**
     * Unlike toWarning, this text includes the severity's string form and leaves out the
     * suggestion, e.g. "[RecordArray] <severity>: v1.1(records) + v2.0(Arrays) - <description>".
     */
    public @NonNull String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(category).append("] ");
        sb.append(severity).append(": ");
        sb.append("v1.1(").append(v1Feature).append(") + v2.0(").append(v2Phase).append(") - ");
        sb.append(description);

        if (hasSourceLocation()) {
            sb.append(" at ").append(sourceLocation.toDisplayString());
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        return describe();
    }
}
