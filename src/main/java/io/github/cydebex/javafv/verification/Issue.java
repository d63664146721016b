/*
 * One reported problem with its type, severity, message, location, originating phase and an
 * optional requirement id. It converts to a Warning or renders as a single line through describe
 * and toString.
 */
package io.github.cydebex.javafv.verification;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public record Issue(
    @NonNull String type,
    @NonNull Severity severity,
    @NonNull String message,
    @NonNull SourceLocation sourceLocation,
    @NonNull String phaseOrigin,
    @Nullable String requirementId
) {
    /**
     * requirementId is the only component allowed to be null.
     */
    public Issue {
        Objects.requireNonNull(type,
            "type must not be null");
        Objects.requireNonNull(severity,
            "severity must not be null");
        Objects.requireNonNull(message,
            "message must not be null");
        Objects.requireNonNull(sourceLocation,
            "sourceLocation must not be null");
        Objects.requireNonNull(phaseOrigin,
            "phaseOrigin must not be null");
    }

    public static @NonNull Issue of(
        @NonNull String type,
        @NonNull Severity severity,
        @NonNull String message,
        @NonNull SourceLocation sourceLocation,
        @NonNull String phaseOrigin
    ) {
        return new Issue(type, severity, message, sourceLocation, phaseOrigin, null);
    }

    /**
     * This overload demands a non-null id; the five-argument overload creates an issue without
     * one.
     */
    public static @NonNull Issue of(
        @NonNull String type,
        @NonNull Severity severity,
        @NonNull String message,
        @NonNull SourceLocation sourceLocation,
        @NonNull String phaseOrigin,
        @NonNull String requirementId
    ) {
        Objects.requireNonNull(requirementId,
            "requirementId must not be null");
        return new Issue(type, severity, message, sourceLocation, phaseOrigin, requirementId);
    }

    /**
     * Carries severity, message, location and phase over to the Warning; type and requirementId
     * are dropped.
     */
    public @NonNull Warning toWarning() {
        return Warning.of(severity, message, sourceLocation, phaseOrigin);
    }

    public boolean hasRequirementId() {
        return requirementId != null;
    }

    public @NonNull String describe() {
        StringBuilder sb = new StringBuilder();
        // With an id the output reads "[phase] REQ-1: type (severity) - message at location".
        // Without an id the "REQ-1: " part is skipped.
        sb.append("[").append(phaseOrigin).append("] ");

        if (requirementId != null) {
            sb.append(requirementId).append(": ");
        }

        sb.append(type).append(" (").append(severity).append(") - ");
        sb.append(message).append(" at ").append(sourceLocation.toDisplayString());

        return sb.toString();
    }

    @Override
    public String toString() {
        return describe();
    }
}
