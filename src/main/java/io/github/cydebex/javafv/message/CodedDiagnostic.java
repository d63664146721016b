package io.github.cydebex.javafv.message;

import io.github.cydebex.javafv.verification.Severity;
import io.github.cydebex.javafv.verification.SourceLocation;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Coded diagnostic for user-facing output with error codes.
 *
 * <p>This record represents a diagnostic message that has been enhanced with:
 * <ul>
 *   <li>Error code ({@link ErrorCode#E001}, {@link ErrorCode#W003}, etc.)</li>
 *   <li>User-friendly message (SMT vocabulary translated)</li>
 *   <li>Source location ({@link SourceLocation})</li>
 *   <li>Actionable suggestions</li>
 *   <li>Documentation URL (from ErrorCode)</li>
 * </ul>
 *
 * <p><b>Usage:</b>
 * <pre>
 * // Create coded diagnostic
 * var diagnostic = CodedDiagnostic.of(
 *     ErrorCode.E002,
 *     SourceLocation.of("MyClass.java", 42)
 * );
 *
 * // With suggestions
 * var diagnostic2 = CodedDiagnostic.of(
 *     ErrorCode.E002,
 *     SourceLocation.of("MyClass.java", 42),
 *     "Add a bounds check before indexing"
 * );
 *
 * // Render for user display
 * System.out.println(diagnostic.toUserString());
 * </pre>
 *
 * @param code ErrorCode
 * @param message User-friendly message
 * @param location Source location (file, line, column)
 * @param suggestions List of actionable suggestions
 */
public record CodedDiagnostic(
    @NonNull ErrorCode code,
    @NonNull String message,
    @NonNull SourceLocation location,
    @NonNull List<@NonNull String> suggestions
) {
    /**
     * Compact constructor with validation.
     */
    public CodedDiagnostic {
        // Null checks run here so every factory and direct construction fails fast with a named
        // message.
        Objects.requireNonNull(code, "code must not be null");
        Objects.requireNonNull(message, "message must not be null");
        Objects.requireNonNull(location, "location must not be null");
        // A null suggestion list becomes empty, and any given list is copied so later caller
        // changes cannot leak in; List.copyOf throws on null elements.
        suggestions = suggestions != null ? List.copyOf(suggestions) : List.of();
    }

    /**
     * Factory method - creates from ErrorCode using its default message.
     *
     * @param code ErrorCode
     * @param location Source location
     * @return CodedDiagnostic with default message and no suggestions
     * @throws NullPointerException if any parameter is null
     */
    public static @NonNull CodedDiagnostic of(@NonNull ErrorCode code, @NonNull SourceLocation location) {
        // The message is always the code's default; use the canonical constructor for a custom
        // message.
        return new CodedDiagnostic(
            code,
            code.getDefaultMessage(),
            location,
            List.of()
        );
    }

    /**
     * Factory method with suggestions, using the ErrorCode's default message.
     *
     * @param code ErrorCode
     * @param location Source location
     * @param suggestions Actionable suggestions
     * @return CodedDiagnostic with default message and suggestions
     * @throws NullPointerException if any parameter is null
     */
    public static @NonNull CodedDiagnostic of(@NonNull ErrorCode code, @NonNull SourceLocation location,
                                         @NonNull String... suggestions) {
        // List.of rejects a null array or null elements with NullPointerException.
        return new CodedDiagnostic(
            code,
            code.getDefaultMessage(),
            location,
            List.of(suggestions)
        );
    }

    /**
     * Get the severity (derived from ErrorCode).
     *
     * @return Severity (ERROR, WARNING, or INFO)
     */
    public @NonNull Severity severity() {
        // Severity is not stored, so it can never disagree with the code.
        return code.getSeverity();
    }

    /**
     * Render for user display with code, location, message, suggestions, and docs link.
     *
     * <p>Example output:
     * <pre>
     * MyClass.java:42: error E002
     *   Array index out of bounds detected
     *   Suggestion: Add bounds check: if (i < 0 || i >= array.length)
     *   See: https://verifier-docs.example/docs/errors#e002
     * </pre>
     *
     * @return Formatted string for user display
     */
    public @NonNull String toUserString() {
        // Layout: one header line, indented message and suggestion lines, and a final docs line
        // with no trailing newline.
        final var sb = new StringBuilder();

        // Location and error code
        sb.append(location.toDisplayString())
          .append(": ")
          .append(severity().name().toLowerCase())
          .append(" ")
          .append(code.getCode())
          .append("\n");

        // Message
        sb.append("  ").append(message).append("\n");

        // Suggestions
        for (final var suggestion : suggestions) {
            // One line per suggestion, in list order; none are printed for an empty list.
            sb.append("  Suggestion: ").append(suggestion).append("\n");
        }

        // Documentation link
        sb.append("  See: ").append(code.getDocUrl());

        // Ends without a newline, so callers joining several diagnostics add their own separator.
        return sb.toString();
    }
}
