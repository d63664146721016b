package io.github.cydebex.javafv.message;

import io.github.cydebex.javafv.verification.Severity;
import io.github.cydebex.javafv.verification.Warning;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Bridge between {@link Warning} (SMT-level) and {@link CodedDiagnostic} (user-level).
 *
 * <p>Combines the output of {@link MessageTranslator} (vocabulary translation)
 * and {@link SuggestionProvider} (actionable suggestions) to create enriched,
 * user-facing diagnostics from SMT-level warnings.
 *
 * <p>Example usage:
 * <pre>
 * var bridge = new DiagnosticBridge();
 * var diagnostic = bridge.toCodedDiagnostic(warning);
 * // For a warning message "UNSAT: array index out of bounds" the diagnostic
 * // message is "verified successfully: array index out of bounds".
 * </pre>
 */
public final class DiagnosticBridge {

    /**
     * Both collaborators are fixed at construction, so one bridge always uses the same translation
     * and suggestions.
     */
    private final MessageTranslator translator;
    private final SuggestionProvider suggestionProvider;

    /**
     * Creates a new DiagnosticBridge with default translator and provider.
     */
    public DiagnosticBridge() {
        this.translator = new MessageTranslator();
        this.suggestionProvider = new SuggestionProvider();
    }

    /**
     * Creates a DiagnosticBridge with custom translator and provider.
     *
     * @param translator the message translator
     * @param suggestionProvider the suggestion provider
     * @throws NullPointerException if translator or suggestionProvider is null
     */
    public DiagnosticBridge(
        @NonNull MessageTranslator translator,
        @NonNull SuggestionProvider suggestionProvider
    ) {
        // The default constructor needs no check because it builds its own instances.
        this.translator = Objects.requireNonNull(translator, "translator must not be null");
        this.suggestionProvider = Objects.requireNonNull(suggestionProvider, "suggestionProvider must not be null");
    }

    /**
     * Converts a {@link Warning} to a {@link CodedDiagnostic}.
     *
     * <p>The conversion process:
     * <ol>
     *   <li>Extracts the ErrorCode from the Warning</li>
     *   <li>Translates the SMT message using {@link MessageTranslator}</li>
     *   <li>Generates suggestions using {@link SuggestionProvider}</li>
     *   <li>Creates a CodedDiagnostic with all enriched information</li>
     * </ol>
     *
     * <p>If the Warning has a null ErrorCode, infers an appropriate ErrorCode
     * based on the Warning's message and severity.
     *
     * @param warning the SMT-level warning
     * @return enriched user-facing diagnostic
     * @throws NullPointerException if warning is null
     */
    public @NonNull CodedDiagnostic toCodedDiagnostic(@NonNull Warning warning) {
        // Checked first so a null warning fails here rather than inside errorCode().
        Objects.requireNonNull(warning, "warning must not be null");

        // Extract or infer ErrorCode
        final var code = warning.errorCode() != null
                ? warning.errorCode()
                : inferErrorCode(warning);

        // Translate SMT vocabulary to user-friendly language
        final String translatedMessage = translator.translateForUser(warning.message());

        // Generate suggestions
        final List<String> suggestions = suggestionProvider.getSuggestions(code);

        // Create CodedDiagnostic
        return new CodedDiagnostic(
            code,
            translatedMessage,
            warning.sourceLocation(),
            suggestions
        );
    }

    /**
     * Converts multiple warnings to coded diagnostics.
     *
     * <p>This is a convenience method equivalent to:
     * <pre>
     * warnings.stream()
     *     .map(this::toCodedDiagnostic)
     *     .collect(Collectors.toList())
     * </pre>
     *
     * @param warnings list of SMT-level warnings
     * @return list of enriched user-facing diagnostics
     * @throws NullPointerException if warnings is null
     */
    public @NonNull List<CodedDiagnostic> toDiagnostics(@NonNull List<Warning> warnings) {
        // Null elements in the list are not checked here; toCodedDiagnostic rejects them when
        // reached.
        Objects.requireNonNull(warnings, "warnings must not be null");
        return warnings.stream()
                .map(this::toCodedDiagnostic)
                .collect(Collectors.toList());
    }

    /**
     * Infers an ErrorCode from a Warning that has null errorCode.
     *
     * <p>This method analyzes the warning message and severity to determine
     * the most appropriate ErrorCode. This is used as a fallback when
     * the Warning doesn't explicitly contain an ErrorCode.
     *
     * @param warning the warning to infer ErrorCode for
     * @return inferred ErrorCode
     */
    private ErrorCode inferErrorCode(Warning warning) {
        // Lowercased so matching is case-insensitive; all patterns below are lowercase.
        final var message = warning.message().toLowerCase();
        final Severity severity = warning.severity();

        // Check message content for patterns
        if (message.contains("null")) {
            // Checks run in order and the first hit wins, e.g. "null index" yields E003, not E002.
            return ErrorCode.E003; // Null dereference
        }
        // Broad words: any message mentioning "array" or "index" lands here before later checks
        // such as overflow.
        if (message.contains("bound") || message.contains("index") || message.contains("array")) {
            return ErrorCode.E002; // Array bounds
        }
        // "zero" alone is enough, so any text mentioning zero maps to division by zero.
        if (message.contains("division") || message.contains("zero")) {
            return ErrorCode.E009; // Division by zero
        }
        if (message.contains("overflow")) {
            return ErrorCode.E010; // Integer overflow
        }
        // "close" also matches words like "closed" or "enclose".
        if (message.contains("close") || message.contains("resource")) {
            return ErrorCode.E004; // Use-after-close
        }
        if (message.contains("precondition")) {
            return ErrorCode.E005; // Precondition violation
        }
        if (message.contains("postcondition")) {
            return ErrorCode.E006; // Postcondition violation
        }
        // Must come before the variant check, because "invariant" contains "variant".
        if (message.contains("invariant")) {
            return ErrorCode.E007; // Loop invariant
        }
        // Only reached when "invariant" was absent, so this catches plain variant or termination
        // wording.
        if (message.contains("variant") || message.contains("termination")) {
            return ErrorCode.E008; // Loop variant
        }
        if (message.contains("cast") || message.contains("unchecked")) {
            return ErrorCode.W001; // Unchecked cast
        }
        if (message.contains("timeout")) {
            return ErrorCode.W003; // Verification timeout
        }
        // Reached only after the timeout check, so a message with both words yields W003.
        if (message.contains("unknown") || message.contains("inconclusive")) {
            return ErrorCode.W004; // Solver unknown
        }
        if (message.contains("reflection")) {
            return ErrorCode.W005; // Reflection bypass
        }
        if (message.contains("raw type")) {
            return ErrorCode.W006; // Raw type usage
        }
        if (message.contains("virtual thread") || message.contains("pinning")) {
            return ErrorCode.W002; // Virtual thread pinning
        }

        // Fallback based on severity
        return switch (severity) {
            case ERROR -> ErrorCode.E001; // Generic verification problem
            case WARNING -> ErrorCode.W004; // Generic warning
            case INFO -> ErrorCode.I003; // Verification skipped
        };
    }
}
