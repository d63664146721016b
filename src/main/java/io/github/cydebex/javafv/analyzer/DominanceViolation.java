package io.github.cydebex.javafv.analyzer;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A switch case that can never be selected because an earlier case dominates it.
 *
 * <p>Reports print it as {@code reason + ". " + suggestedFix}, so neither text ends in a
 * period.</p>
 *
 * @param dominatedIndex case index of the dominated (unreachable) case
 * @param dominatingIndex case index of the earlier case that dominates it
 * @param reason why the case is dominated
 * @param suggestedFix how to fix it
 */
public record DominanceViolation(
        int dominatedIndex,
        int dominatingIndex,
        @NonNull String reason,
        @NonNull String suggestedFix) {

    /**
     * @param dominatedIndex the dominated case
     * @param dominatingIndex the dominating case
     * @param reason the reason (must not be null)
     * @param suggestedFix the fix (must not be null)
     */
    public DominanceViolation {
        // These checks run before the fields are set, so a violation with null text can never
        // exist. The indices are not checked; any int is accepted.
        Objects.requireNonNull(reason, "reason must not be null");
        Objects.requireNonNull(suggestedFix, "suggestedFix must not be null");
    }
}
