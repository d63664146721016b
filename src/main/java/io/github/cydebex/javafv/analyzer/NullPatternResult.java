package io.github.cydebex.javafv.analyzer;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Result of null handling analysis for a pattern switch.
 * Determines if explicit null handling is required and whether it exists.
 *
 * <p>Following JEP 441: "switch throws NullPointerException if the selector expression
 * evaluates to null, unless there is a case null."</p>
 *
 * <h3>Key Rules from JEP 441</h3>
 * <ul>
 *   <li>Explicit {@code case null} must be present for nullable types</li>
 *   <li>Default case does NOT handle null in pattern switches</li>
 *   <li>Primitive types can never be null (no check needed)</li>
 *   <li>Total type patterns match null but still need explicit null handling</li>
 * </ul>
 *
 * @param nullHandled Whether null is explicitly handled in switch
 * @param handlingKind How null is handled
 * @param errors List of errors for missing null handling
 * @see PatternCaseInfo
 */
public record NullPatternResult(
    boolean nullHandled,
    @NonNull NullHandlingKind handlingKind,
    @NonNull List<String> errors
) {
    /**
     * Describes how null values are handled in the pattern switch.
     */
    public enum NullHandlingKind {
        /**
         * Explicit {@code case null} branch present.
         */
        EXPLICIT_NULL_CASE,

        /**
         * Combined {@code case null, default} branch.
         */
        NULL_DEFAULT_COMBINED,

        /**
         * No null handling present - this is an ERROR for nullable types.
         * NullPointerException will be thrown if selector is null.
         */
        NOT_HANDLED,

        /**
         * Null handling not needed - selector type is primitive
         * and can never be null at compile time.
         */
        NOT_NEEDED
    }

    /**
     * Compact constructor with defensive copying for immutability.
     */
    public NullPatternResult {
        Objects.requireNonNull(handlingKind, "handlingKind");
        // errors is required to be non-null; it is empty when null handling succeeded or was not
        // needed.
        Objects.requireNonNull(errors, "errors");

        // Defensive copy for immutability
        errors = List.copyOf(errors);
    }
}
