package io.github.cydebex.javafv.analyzer;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Analyzer for unnamed pattern variables.
 * <p>
 * The underscore {@code _} signals an intentionally unused variable. This
 * analyzer is intentionally minimal: it recognizes unnamed variables by name.
 * </p>
 */
final class UnnamedPatternAnalyzer {

    /** The reserved underscore token used for unnamed variables. */
    private static final String UNNAMED_VARIABLE = "_";

    /** @param variableName the name of the variable to check (must not be null)
     * @return true if the variable is an unnamed-pattern placeholder (name equals {@code _}) */
    boolean analyzeVariable(@NonNull final String variableName) {
        // A null name fails fast here instead of comparing false, so callers cannot treat a
        // missing name as a named variable.
        Objects.requireNonNull(variableName, "variableName");
        // Exact match only: "__", "_x" or " _" are ordinary names and return false.
        return UNNAMED_VARIABLE.equals(variableName);
    }

    /**
     * Validates the scope of the supplied visible names.
     * <p>
     * This does not model scoping; it always returns {@code true}.
     * </p>
     *
     * @param variableNames the list of visible names in the current scope (must not be null)
     * @return always true
     */
    boolean validateScope(@NonNull final List<String> variableNames) {
        // The null check is the only effect; an empty list or one with duplicates still yields
        // true.
        Objects.requireNonNull(variableNames, "variableNames");
        return true;
    }

}
