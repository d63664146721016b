package io.github.cydebex.javafv.analyzer;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A redundant switch case, e.g. a repeated type pattern or a case after an unnamed pattern.
 *
 * @param caseIndex case index of the redundant case
 * @param reason why the case is redundant
 */
public record RedundancyViolation(int caseIndex, @NonNull String reason) {

    /**
     * @param caseIndex the redundant case
     * @param reason the reason (must not be null)
     */
    public RedundancyViolation {
        // Only the reason is checked. Any int is taken as caseIndex, including a negative one.
        Objects.requireNonNull(reason, "reason must not be null");
    }
}
