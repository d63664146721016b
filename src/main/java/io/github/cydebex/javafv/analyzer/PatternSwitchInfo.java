package io.github.cydebex.javafv.analyzer;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Pattern switch information extracted from a switch expression or statement.
 *
 * <p>Contains the selector type and all case information for analysis.
 *
 * @param selectorTypeName switch selector type name (must not be null)
 * @param cases list of case information records (must not be null)
 * @param hasNullCase true if a null case label is present
 * @param hasDefaultCase true if a default case label is present
 * @param isSwitchExpression true for switch expressions, false for switch statements
 */
public record PatternSwitchInfo(
        @NonNull String selectorTypeName,
        @NonNull List<PatternCaseInfo> cases,
        boolean hasNullCase,
        boolean hasDefaultCase,
        boolean isSwitchExpression) {

    /**
     * Validates invariants and creates defensive copy.
     */
    public PatternSwitchInfo {
        // Only the selector name and the case list are checked; the boolean flags are not
        // validated against the contents of the cases.
        Objects.requireNonNull(selectorTypeName, "selectorTypeName");
        Objects.requireNonNull(cases, "cases");
        // The copy keeps later changes to the caller's list out of this record, and it throws on
        // null case entries.
        cases = List.copyOf(cases);
    }
}
