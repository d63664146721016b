/*
 * Three levels for how a feature interaction was treated during verification, each carrying a
 * fixed explanatory text.
 */
package io.github.cydebex.javafv.verification;

import org.checkerframework.checker.nullness.qual.NonNull;

public enum InteractionSeverity {
    HANDLED("Known interaction, properly verified. All phases contribute VCs, soundness maintained."),

    WARNING("Potential issue, emitting warning. User should review verification result."),

    COMPLEXITY("Complex interaction, verification may be imprecise. Conservative assumptions made.");

    private final String description;

    InteractionSeverity(@NonNull String description) {
        this.description = description;
    }
    public @NonNull String description() {
        return description;
    }

    /**
     * Only HANDLED returns false; the other two both flag the result for review.
     */
    public boolean requiresAttention() {
        return this == WARNING || this == COMPLEXITY;
    }
}
