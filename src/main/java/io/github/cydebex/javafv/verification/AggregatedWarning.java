package io.github.cydebex.javafv.verification;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A deduplicated warning as reported in a {@link VerificationUnit}: a {@link Warning} without its
 * error code.
 *
 * @param severity warning severity
 * @param message human-readable message
 * @param sourceLocation where the warning applies
 * @param phaseOrigin pipeline phase that emitted the warning
 * @see Warning#toAggregated()
 * @see WarningAggregator
 */
public record AggregatedWarning(
    @NonNull Severity severity,
    @NonNull String message,
    @NonNull SourceLocation sourceLocation,
    @NonNull String phaseOrigin
) {
    /**
     * Validates all components.
     *
     * @throws NullPointerException if any component is null
     */
    public AggregatedWarning {
        // All four components are required, and the first null found throws NullPointerException
        // with a message naming that component. Every instance therefore carries a severity,
        // message, location and phase origin.
        Objects.requireNonNull(severity, "severity must not be null");
        Objects.requireNonNull(message, "message must not be null");
        Objects.requireNonNull(sourceLocation, "sourceLocation must not be null");
        Objects.requireNonNull(phaseOrigin, "phaseOrigin must not be null");
    }
}
