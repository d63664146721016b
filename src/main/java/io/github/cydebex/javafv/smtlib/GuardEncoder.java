package io.github.cydebex.javafv.smtlib;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Encoder for switch pattern guards into SMT-LIB expressions.
 *
 * <p><b>Purpose:</b> Encode switch pattern guards (runtime conditions in case statements)
 * for proving exhaustiveness and detecting pattern contradictions. Guards can be simple
 * boolean expressions or "throws if condition" patterns that create dual variables
 * (value and throws).</p>
 *
 * <p><b>Output formats:</b></p>
 * <ul>
 *   <li>Simple guard: {@code (assert (= guard_N (and (matchPredicate) guardExpr)))}</li>
 *   <li>Throws guard: dual variables with abrupt-completion semantics</li>
 * </ul>
 *
 * <p><b>Design principles:</b></p>
 * <ul>
 *   <li><b>Pure encoder:</b> No state mutations except builder commands</li>
 *   <li><b>Final class:</b> No inheritance</li>
 *   <li><b>Immutable results:</b> GuardEncoding is immutable record</li>
 *   <li><b>Builder accumulates:</b> All assertions go to builder</li>
 * </ul>
 *
 * <p>"Throws if condition" patterns are encoded with dual variables that track
 * both the value (boolean match result) and throws (exception completion) flags.</p>
 */
final class GuardEncoder {

    private final SmtLibBuilder builder;

    /**
     * Result of guard encoding containing SMT-LIB variable references.
     *
     * <p>For simple guards: only {@code guardVar} and {@code matchCondition} are non-null.</p>
     * <p>For "throws if condition" guards: {@code guardVar} is the value flag,
     * {@code throwsVar} is the throws flag, and {@code matchCondition} combines both.</p>
     *
     * @param guardVar The primary guard variable (true = match succeeded / value computed)
     * @param throwsVar The throws variable (true = abrupt completion), null for simple guards
     * @param matchCondition SMT-LIB expression for complete match condition
     */
    record GuardEncoding(
            @NonNull String guardVar,
            @Nullable String throwsVar,
            @NonNull String matchCondition
    ) {
        /**
         * Constructor validates that guardVar and matchCondition are non-null.
         */
        GuardEncoding {
            Objects.requireNonNull(guardVar, "guardVar");
            Objects.requireNonNull(matchCondition, "matchCondition");
        }
    }

    /**
     * Construct a GuardEncoder with a SmtLibBuilder for command accumulation.
     *
     * @param builder SmtLibBuilder to accumulate guard assertions
     * @throws NullPointerException if builder is null
     */
    GuardEncoder(@NonNull SmtLibBuilder builder) {
        this.builder = Objects.requireNonNull(builder, "builder");
    }

    /**
     * Encode a guard expression for a specific case.
     *
     * <p>Dispatches to {@link #encodeSimpleGuard} for conditional patterns
     * or {@link #encodeThrowingGuard} for "throws if condition" patterns.</p>
     *
     * @param caseIndex Zero-based index of the case (for variable naming)
     * @param guardExpression Runtime guard expression in SMT-LIB format (e.g., "(&gt; x 10)")
     * @param selectorVar SMT-LIB selector variable name
     * @param typePredicate Name of the type predicate function (e.g., "is_Integer")
     * @param canThrow Whether this guard is a "throws if condition" pattern
     * @return GuardEncoding with variable names and match condition
     */
    @NonNull GuardEncoding encodeGuard(int caseIndex, @NonNull String guardExpression,
                                        @NonNull String selectorVar,
                                        @NonNull String typePredicate,
                                        boolean canThrow) {
        Objects.requireNonNull(guardExpression, "guardExpression");
        Objects.requireNonNull(selectorVar, "selectorVar");
        Objects.requireNonNull(typePredicate, "typePredicate");

        // For throwing guards, guardExpression is checked for null but not used in the encoding.
        if (canThrow) {
            return encodeThrowingGuard(caseIndex, selectorVar, typePredicate);
        }
        return encodeSimpleGuard(caseIndex, guardExpression, selectorVar, typePredicate);
    }

    /**
     * Encode a simple (non-throwing) guard expression.
     *
     * <p><b>SMT-LIB generated:</b></p>
     * <pre>{@code
     * (declare-const guard_0 Bool)
     * (assert (= guard_0 (and (is_Integer x) (> x 10))))
     * }</pre>
     *
     * <p>The guard combines the type predicate (ensuring runtime type match) with
     * the guard expression (ensuring the boolean condition holds).</p>
     *
     * @param caseIndex Zero-based case index
     * @param guardExpression Guard expression in SMT-LIB format
     * @param selectorVar Selector variable name
     * @param typePredicate Type predicate function name
     * @return GuardEncoding with simple guard variable
     */
    private @NonNull GuardEncoding encodeSimpleGuard(int caseIndex,
                                                      @NonNull String guardExpression,
                                                      @NonNull String selectorVar,
                                                      @NonNull String typePredicate) {
        // Names depend only on caseIndex, so encoding the same index twice in one builder
        // redeclares guard_N.
        String guardVar = "guard_" + caseIndex;
        builder.declareConst(guardVar, SmtLibSort.BOOL);

        // guard_N = (and (typePredicate selector) guardExpr)
        String assertion = "(= " + guardVar + " (and ("
                + typePredicate + " " + selectorVar + ") "
                + guardExpression + "))";
        builder.addRawCommand("(assert " + assertion + ")");

        // For a simple guard, the match condition is the guard variable itself.
        return new GuardEncoding(guardVar, null, guardVar);
    }

    /**
     * Encode a "when guard -&gt; throws" pattern with dual variables.
     *
     * <p>Implements the abrupt completion semantics for throwing guards.
     * Creates three symbols:</p>
     * <ul>
     *   <li>{@code guard_N_throws} - Whether this case completes abruptly (throws)</li>
     *   <li>{@code guard_N_value} - Whether the guard is true</li>
     *   <li>{@code case_N_matches} - Function: type match AND NOT throws AND value</li>
     * </ul>
     *
     * <p><b>SMT-LIB generated:</b></p>
     * <pre>{@code
     * (declare-const guard_0_throws Bool)
     * (declare-const guard_0_value Bool)
     * (assert (=> guard_0_throws switch_abrupt_completion))
     * (define-fun case_0_matches () Bool
     *   (and (is_Integer x) (not guard_0_throws) guard_0_value))
     * }</pre>
     *
     * @param caseIndex Zero-based case index
     * @param selectorVar Selector variable name
     * @param typePredicate Type predicate function name
     * @return GuardEncoding with throws and value variables
     */
    private @NonNull GuardEncoding encodeThrowingGuard(int caseIndex,
                                                        @NonNull String selectorVar,
                                                        @NonNull String typePredicate) {
        String throwsVar = "guard_" + caseIndex + "_throws";
        String valueVar = "guard_" + caseIndex + "_value";
        String matchFun = "case_" + caseIndex + "_matches";

        builder.declareConst(throwsVar, SmtLibSort.BOOL);
        builder.declareConst(valueVar, SmtLibSort.BOOL);

        // throws_N -> switch_abrupt_completion
        String throwsImpl = "(assert (=> " + throwsVar
                + " switch_abrupt_completion))";
        builder.addRawCommand(throwsImpl);

        // case_N_matches() = type AND NOT throws AND value
        String matchDecl = "(define-fun " + matchFun + " () Bool (and ("
                + typePredicate + " " + selectorVar + ") (not " + throwsVar
                + ") " + valueVar + "))";
        builder.addRawCommand(matchDecl);

        // The value flag becomes guardVar, and the match condition names the function rather than
        // either flag.
        return new GuardEncoding(valueVar, throwsVar, matchFun);
    }

}
