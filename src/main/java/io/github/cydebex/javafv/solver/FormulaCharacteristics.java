package io.github.cydebex.javafv.solver;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Theories and features an SMT-LIB2 script uses, as found by {@link FormulaAnalyzer}; the input
 * to {@link FormulaRouter}.
 *
 * @param declaredLogic logic named by {@code (set-logic ...)}, or null if there is none
 * @param effectiveLogic the declared logic, or the one inferred from the script's content
 * @param usesBitVectors bit-vector sorts, literals or operators occur
 * @param usesFloatingPoint floating-point sorts or operators occur
 * @param usesArrays array sorts or {@code select}/{@code store} occur
 * @param usesIntegers integer sort or integer-only operators occur
 * @param usesReals real sort, decimals or real division occur
 * @param usesQuantifiers {@code forall} or {@code exists} occur
 * @param usesNonLinear a product or division of two non-constant terms occurs
 * @param usesUninterpretedFunctions a function with arguments or a sort is declared
 * @param assertionCount number of {@code assert} commands
 */
public record FormulaCharacteristics(
        @Nullable String declaredLogic,
        @NonNull String effectiveLogic,
        boolean usesBitVectors,
        boolean usesFloatingPoint,
        boolean usesArrays,
        boolean usesIntegers,
        boolean usesReals,
        boolean usesQuantifiers,
        boolean usesNonLinear,
        boolean usesUninterpretedFunctions,
        int assertionCount) {

    /**
     * Compact constructor with validation.
     *
     * @throws NullPointerException if effectiveLogic is null
     */
    public FormulaCharacteristics {
        // declaredLogic stays null when the script has no two-item (set-logic X). effectiveLogic
        // is never null and equals declaredLogic whenever that is present and not blank.
        // assertionCount counts only top-level assert commands.
        Objects.requireNonNull(effectiveLogic, "effectiveLogic must not be null");
    }
}
