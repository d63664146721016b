package io.github.cydebex.javafv.verification;

import io.github.cydebex.javafv.message.ErrorCode;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Immutable warning emitted during any phase of the verification pipeline.
 *
 * <p>Warning is a value object that encapsulates all information about a warning including
 * its severity, message, source location, and origin phase.</p>
 *
 * <p><b>Design Philosophy:</b></p>
 * <ul>
 *   <li>Immutable structure for thread-safe sharing across pipeline stages</li>
 *   <li>Rich metadata for precise diagnostics and categorization</li>
 *   <li>Compact constructor validates all required fields</li>
 *   <li>Factory methods provide convenient construction patterns</li>
 * </ul>
 *
 * <p><b>Usage Pattern:</b></p>
 * <pre>
 * var warning = Warning.of(
 *     Severity.WARNING,
 *     "Field 'balance' has no consistency invariants",
 *     sourceLocation,
 *     "StandardPhase2Orchestrator"
 * );
 *
 * // Collect into WarningAggregator
 * warningAggregator.addWarning(warning);
 * </pre>
 *
 * @param severity warning severity level (required)
 * @param message human-readable warning message (required)
 * @param sourceLocation precise source location for navigation (required)
 * @param phaseOrigin pipeline phase that emitted this warning
 *                     (e.g., "StandardPhase2Orchestrator", "WideningPassOrchestrator", required)
 * @param errorCode optional classified error code (nullable)
 *
 * @see Severity
 * @see SourceLocation
 * @see WarningAggregator
 * @see ErrorCode
 */
public record Warning(
    @NonNull Severity severity,
    @NonNull String message,
    @NonNull SourceLocation sourceLocation,
    @NonNull String phaseOrigin,
    @Nullable ErrorCode errorCode
) {
    /**
     * Compact constructor with validation.
     *
     * @throws NullPointerException if severity, message, sourceLocation, or phaseOrigin is null
     */
    public Warning {
        // errorCode is the only component left unchecked; the five-argument factory adds its own
        // non-null check for callers that claim to have a code.
        java.util.Objects.requireNonNull(severity, "severity must not be null");
        java.util.Objects.requireNonNull(message, "message must not be null");
        java.util.Objects.requireNonNull(sourceLocation, "sourceLocation must not be null");
        java.util.Objects.requireNonNull(phaseOrigin, "phaseOrigin must not be null");
        // errorCode is nullable - no validation needed
    }

    /**
     * Factory method for creating Warning instances without an error code.
     *
     * @param severity warning severity level
     * @param message warning message
     * @param sourceLocation source location of the warning
     * @param phaseOrigin pipeline phase that emitted the warning
     * @return new Warning instance
     */
    public static @NonNull Warning of(
            @NonNull Severity severity,
            @NonNull String message,
            @NonNull SourceLocation sourceLocation,
            @NonNull String phaseOrigin) {
        return new Warning(severity, message, sourceLocation, phaseOrigin, null);
    }

    /**
     * Factory method for creating Warning instances with ErrorCode.
     *
     * <p>Use this overload when the warning has been classified with a structured error code.</p>
     *
     * @param severity warning severity level
     * @param message warning message
     * @param sourceLocation source location of the warning
     * @param phaseOrigin pipeline phase that emitted the warning
     * @param errorCode classified error code
     * @return new Warning instance
     */
    public static @NonNull Warning of(
            @NonNull Severity severity,
            @NonNull String message,
            @NonNull SourceLocation sourceLocation,
            @NonNull String phaseOrigin,
            @NonNull ErrorCode errorCode) {
        java.util.Objects.requireNonNull(errorCode, "errorCode must not be null");
        return new Warning(severity, message, sourceLocation, phaseOrigin, errorCode);
    }

    /**
     * Creates deterministic key for deduplication.
     *
     * <p>Combines message text, file path, and line number to uniquely identify
     * a warning across multiple pipeline stages (used by {@link WarningAggregator}).</p>
     *
     * @return unique warning key for deduplication
     */
    public @NonNull String deduplicationKey() {
        return message + "@" + sourceLocation.file() + ":" + sourceLocation.line();
    }

    /**
     * Converts to AggregatedWarning for VerificationUnit output.
     *
     * <p>The error code is not carried over.</p>
     *
     * @return aggregated warning representation
     */
    public @NonNull AggregatedWarning toAggregated() {
        // Drops errorCode, so two warnings differing only by code become identical aggregated
        // entries.
        return new AggregatedWarning(severity, message, sourceLocation, phaseOrigin);
    }

    /**
     * Returns a human-readable description for display.
     *
     * <p>Format: [phase] severity: message at location</p>
     *
     * @return formatted warning string
     */
    public @NonNull String describe() {
        return String.format(
            "[%s] %s: %s at %s",
            phaseOrigin,
            severity,
            message,
            sourceLocation.toDisplayString()
        );
    }

    /**
     * String representation delegates to describe() for readability.
     *
     * @return formatted warning description
     */
    @Override
    public String toString() {
        // toString is overridden, so the record's default component listing is not what logging
        // shows.
        return describe();
    }
}
