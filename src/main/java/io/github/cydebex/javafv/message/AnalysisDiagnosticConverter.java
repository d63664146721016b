package io.github.cydebex.javafv.message;

import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;
import io.github.cydebex.javafv.verification.SourceLocation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Converts {@link AnalysisDiagnostic} to {@link CodedDiagnostic}.
 *
 * <p>This bridges the gap between:
 * <ul>
 *   <li>{@link AnalysisDiagnostic} - Analyzer diagnostics with raw messages</li>
 *   <li>{@link CodedDiagnostic} - User-facing diagnostics with doc URLs</li>
 * </ul>
 *
 * <p><b>Mapping Strategy:</b>
 * <ol>
 *   <li>Find ErrorCode by matching message prefix (e.g., "ANNOTATION_THROWS_CONTRACT")</li>
 *   <li>Severity comes from the ErrorCode defaults</li>
 *   <li>Extract location from diag.line/column/sourceFile</li>
 * </ol>
 */
public final class AnalysisDiagnosticConverter {

    /**
     * Mapping of message prefixes to ErrorCode values.
     *
     * <p>This allows diagnostic producers to emit structured ErrorCode data without
     * requiring them to depend on ErrorCode directly.
     */
    static final java.util.@NonNull Map<@NonNull String, @NonNull ErrorCode> PREFIX_TO_CODE;

    static {
        // Collected in a mutable map first and frozen below, so the static field is only ever seen
        // as an immutable view.
        final var map = new HashMap<@NonNull String, @NonNull ErrorCode>();

        // Annotation contract diagnostics
        map.put("ANNOTATION_THROWS_CONTRACT", ErrorCode.ANNOTATION_THROWS_CONTRACT);
        map.put("ANNOTATION_NOTNULL_PRECONDITION", ErrorCode.ANNOTATION_NOTNULL_PRECONDITION);
        map.put("ANNOTATION_NOTNULL_POSTCONDITION", ErrorCode.ANNOTATION_NOTNULL_POSTCONDITION);
        map.put("ANNOTATION_PURE_VIOLATION", ErrorCode.ANNOTATION_PURE_VIOLATION);
        map.put("ANNOTATION_IMMUTABLE_VIOLATION", ErrorCode.ANNOTATION_IMMUTABLE_VIOLATION);

        // Reflection diagnostics
        map.put("REFLECTION_DYNAMIC", ErrorCode.REFLECTION_DYNAMIC);
        // Messages starting with "UNVERIFIED" map to the same code as "REFLECTION_DYNAMIC", so
        // both render as REFLECTION_DYNAMIC.
        map.put("UNVERIFIED", ErrorCode.REFLECTION_DYNAMIC);

        // Resource leak diagnostics: messages start with "[RESOURCE_LEAK]"
        map.put("[RESOURCE_LEAK]", ErrorCode.RESOURCE_LEAK);

        // Map.copyOf has no defined iteration order, so no key here may be a prefix of another or
        // the match in resolveErrorCode depends on iteration order.
        PREFIX_TO_CODE = Map.copyOf(map);
    }

    /**
     * Convert an AnalysisDiagnostic to a CodedDiagnostic.
     *
     * <p>The conversion process:
     * <ul>
     *   <li>Match diagnostic message to ErrorCode</li>
     *   <li>Build SourceLocation from diag.line/column/sourceFile</li>
     *   <li>Use the ErrorCode's default message</li>
     * </ul>
     *
     * @param diag the analyzer diagnostic to convert
     * @param fallbackSourceFile source file path to use if diag.getSourceFile() is null
     * @return the converted coded diagnostic
     */
    public @NonNull CodedDiagnostic convert(
            final @NonNull AnalysisDiagnostic diag,
            final @NonNull String fallbackSourceFile
    ) {
        // Map diagnostic message to ErrorCode
        final var code = resolveErrorCode(diag.getMessage());

        // Use embedded sourceFile if available, otherwise fall back to caller-provided path
        final var file = diag.getSourceFile() != null ? diag.getSourceFile() : fallbackSourceFile;

        // Build location
        final SourceLocation location;
        // A line of zero or below means no position is known; the location then carries line -1
        // and no column.
        if (diag.getLine() > 0) {
            // The casts narrow line and column to int; values above Integer.MAX_VALUE would wrap.
            location = SourceLocation.of(file, (int) diag.getLine(), (int) diag.getColumn());
        } else {
            location = SourceLocation.of(file, -1);
        }

        // The raw analyzer message is dropped; only the code's default message reaches the user.
        return CodedDiagnostic.of(code, location);
    }

    /**
     * Convert multiple AnalysisDiagnostics to CodedDiagnostics.
     *
     * @param diagnostics the diagnostics to convert
     * @param fallbackSourceFile source file path to use when diagnostic has none
     * @return list of converted coded diagnostics
     */
    public @NonNull List<CodedDiagnostic> convertAll(
            final @NonNull List<AnalysisDiagnostic> diagnostics,
            final @NonNull String fallbackSourceFile
    ) {
        // Order of the input list is kept; the returned list is unmodifiable because Stream.toList
        // is used.
        return diagnostics.stream()
                .map(diag -> convert(diag, fallbackSourceFile))
                .toList();
    }

    /**
     * Resolve ErrorCode from diagnostic message.
     *
     * <p>Strategy: match message prefix against known PREFIX_TO_CODE entries.
     * Falls back to E001 (generic verification problem) for unknown prefixes.
     *
     * @param message the diagnostic message
     * @return the best matching ErrorCode
     */
    private @NonNull ErrorCode resolveErrorCode(final @NonNull String message) {
        // The first matching prefix wins, so entries must not overlap; an empty message matches
        // none and falls to E001.
        for (final var entry : PREFIX_TO_CODE.entrySet()) {
            if (message.startsWith(entry.getKey())) {
                return entry.getValue();
            }
        }
        // Fallback: generic verification problem
        return ErrorCode.E001;
    }
}
