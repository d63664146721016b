package io.github.cydebex.javafv.smtlib;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates SMT-LIB if-then-else (ITE) expressions for conditional logic in Java programs.
 *
 * <p>This class handles encoding of conditional expressions including:
 * <ul>
 *   <li>If-else statements - Phi-functions for merging branches</li>
 *   <li>Ternary operators - Inline conditional expressions</li>
 *   <li>Path conditions - Control flow conditions tracking</li>
 * </ul>
 *
 * <p><strong>SMT-LIB If-Then-Else Format:</strong>
 * <pre>{@code
 * (ite condition thenExpr elseExpr)
 * }</pre>
 *
 * <p><strong>Byte-for-Byte SMT-LIB Examples:</strong>
 * <pre>{@code
 * ; If-else assignment: if (x > 0) y = 10; else y = 20;
 * (declare-const y_1 Int)          ; then branch
 * (declare-const y_2 Int)          ; else branch
 * (declare-const y_3 Int)          ; merged result (phi function)
 * (assert (= y_1 10))
 * (assert (= y_2 20))
 * (assert (= y_3 (ite (> x 0) y_1 y_2)))
 *
 * ; Ternary operator: result = (x > 0) ? 10 : 20;
 * (declare-const result Int)
 * (assert (= result (ite (> x 0) 10 20)))
 *
 * ; Nested conditional: if (x > 0) { if (x > 10) y = 2; else y = 1; } else { y = 0; }
 * (assert (= y (ite (> x 0)
 *                   (ite (> x 10) 2 1)
 *                   0)))
 *
 * ; Path condition: if (x > 0) { if (y < 10) { ... } }
 * (assert (and (> x 0) (< y 10)))
 * }</pre>
 *
 * <p><strong>Design:</strong>
 * This class follows SOLID and GRASP principles:
 * <ul>
 *   <li><strong>SRP</strong>: Only generates ITE expressions and path conditions</li>
 *   <li><strong>IoC</strong>: SSAEncoder injected via constructor</li>
 *   <li><strong>Creator</strong>: Creates ITE terms via SmtLibTerm.function("ite", ...)</li>
 *   <li>Stateless operation - no mutable state</li>
 *   <li>Deterministic output</li>
 *   <li>Works with SSA form for phi function generation</li>
 * </ul>
 *
 * <p><strong>Merge Strategy:</strong>
 * For if-else statements, phi functions merge values from then/else branches:
 * <ol>
 *   <li>Transform then branch → versions 1-N</li>
 *   <li>Transform else branch → versions N+1-M</li>
 *   <li>Create merge variable with max version number</li>
 *   <li>Generate phi function: merge = ITE(condition, then_final, else_final)</li>
 * </ol>
 *
 * @see SSAEncoder
 * @see TypeTranslator
 */
public final class ITEEncoder {

    /**
     * The logger records only debug and trace output and has no effect on the returned terms.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ITEEncoder.class);

    /**
     * SSA encoder for phi function generation.
     */
    private final SSAEncoder ssaEncoder;

    /**
     * Constructor with dependency injection.
     *
     * @param ssaEncoder the SSA encoder for phi functions (required, non-null)
     * @throws java.lang.NullPointerException if ssaEncoder is null
     */
    public ITEEncoder(@NonNull SSAEncoder ssaEncoder) {
        // The SSA encoder is required here, since encodeIfElseAssignment delegates to it.
        this.ssaEncoder = Objects.requireNonNull(ssaEncoder, "ssaEncoder must not be null");
        // This is the only side effect of construction besides storing the SSA encoder.
        LOGGER.debug("ITEEncoder created with SSAEncoder");
    }

    /**
     * Encodes a conditional expression.
     *
     * <p>Generates ITE expression: {@code (ite condition thenExpr elseExpr)}</p>
     *
     * <p>Both thenExpr and elseExpr must have compatible sorts (same type).
     * The result term has the same sort as thenExpr/elseExpr.</p>
     *
     * <p><strong>Example:</strong>
     * <pre>{@code
     * SmtLibTerm cond = builder.lessThan(x, 10); // x < 10
     * SmtLibTerm then = constant("1", INT);
     * SmtLibTerm else_ = constant("0", INT);
     * SmtLibTerm ite = encoder.encodeConditional(cond, then, else_);
     * // Result: (ite (< x 10) 1 0)
     * }</pre>
     *
     * @param condition boolean condition expression (must not be null, must be Bool sort)
     * @param thenExpr expression for true branch (must not be null)
     * @param elseExpr expression for false branch (must not be null, same sort as thenExpr)
     * @return ITE term with the sort of thenExpr/elseExpr (never null)
     * @throws java.lang.NullPointerException if any parameter is null
     * @throws java.lang.IllegalArgumentException if condition is not boolean or sorts don't match
     */
    public @NonNull SmtLibTerm encodeConditional(
            @NonNull SmtLibTerm condition,
            @NonNull SmtLibTerm thenExpr,
            @NonNull SmtLibTerm elseExpr) {

        // All three terms are checked before any sort checks run.
        Objects.requireNonNull(condition, "condition must not be null");
        Objects.requireNonNull(thenExpr, "thenExpr must not be null");
        Objects.requireNonNull(elseExpr, "elseExpr must not be null");

        // Validate condition is boolean
        if (!SmtLibSort.BOOL.equals(condition.getSort())) {
            throw new IllegalArgumentException(
                "Condition must have Bool sort, got: " + condition.getSort());
        }

        // Validate then and else have same sort
        if (!thenExpr.getSort().equals(elseExpr.getSort())) {
            throw new IllegalArgumentException(
                "Then and else expressions must have compatible sorts. " +
                "Then: " + thenExpr.getSort() + ", Else: " + elseExpr.getSort());
        }

        // Generate ITE term with sort from thenExpr
        SmtLibTerm iteExpr = SmtLibTerm.function("ite", thenExpr.getSort(), condition, thenExpr, elseExpr);

        // Nothing is emitted to a builder here. The caller decides where the term goes.
        LOGGER.trace("Encoded conditional: {}", iteExpr.toSmtLib());
        // The returned term is built fresh, and the inputs are not changed.
        return iteExpr;
    }

    /**
     * Encodes a ternary operator expression.
     *
     * <p>Generates ITE expression: {@code (ite condition thenExpr elseExpr)}</p>
     *
     * <p>This is functionally identical to {@link #encodeConditional}, but named
     * to match Java semantics (ternary operator vs. if-then-else).</p>
     *
     * <p><strong>Example:</strong>
     * <pre>{@code
     * // Java: int y = (x > 0) ? 10 : 20;
     * SmtLibTerm cond = builder.greaterThan(x, constant("0", INT));
     * SmtLibTerm then = constant("10", INT);
     * SmtLibTerm else_ = constant("20", INT);
     * SmtLibTerm ternary = encoder.encodeTernary(cond, then, else_);
     * // Result: (ite (> x 0) 10 20)
     * }</pre>
     *
     * @param condition boolean condition expression (must not be null, must be Bool sort)
     * @param thenExpr true branch value (must not be null)
     * @param elseExpr false branch value (must not be null, same sort as thenExpr)
     * @return ITE term (never null)
     * @throws java.lang.NullPointerException if any parameter is null
     * @throws java.lang.IllegalArgumentException if condition is not boolean or sorts don't match
     */
    public @NonNull SmtLibTerm encodeTernary(
            @NonNull SmtLibTerm condition,
            @NonNull SmtLibTerm thenExpr,
            @NonNull SmtLibTerm elseExpr) {

        // These checks repeat the ones in encodeConditional. A null argument fails here first with
        // the same messages.
        Objects.requireNonNull(condition, "condition must not be null");
        Objects.requireNonNull(thenExpr, "thenExpr must not be null");
        Objects.requireNonNull(elseExpr, "elseExpr must not be null");

        // A non-Bool condition is reported here with a ternary-specific message before
        // encodeConditional would reject it.
        if (!SmtLibSort.BOOL.equals(condition.getSort())) {
            throw new IllegalArgumentException(
                "Ternary condition must be Boolean, got: " + condition.getSort());
        }

        // Delegate to encodeConditional (same semantics)
        return encodeConditional(condition, thenExpr, elseExpr);
    }

    /**
     * Encodes an if-else assignment using phi functions.
     *
     * <p>Handles the following Java pattern:</p>
     * <pre>{@code
     * if (condition) {
     *     varName_1 = thenValue;
     * } else {
     *     varName_2 = elseValue;
     * }
     * // varName_3 = phi(condition, varName_1, varName_2)
     * }</pre>
     *
     * <p>Generates SMT-LIB:</p>
     * <pre>{@code
     * (declare-const varName_3 Int)
     * (assert (= varName_3 (ite condition thenValue elseValue)))
     * }</pre>
     *
     * <p>This method delegates to {@link SSAEncoder#createPhiFunction}, which:</p>
     * <ol>
     *   <li>Creates next SSA version (max(then, else) + 1)</li>
     *   <li>Declares the new variable with specified sort</li>
     *   <li>Generates phi function assertion</li>
     *   <li>Updates SSA encoder state</li>
     * </ol>
     *
     * <p><strong>Example 1: Simple if-else</strong>
     * <pre>{@code
     * // Java: if (x > 0) { y = 10; } else { y = 20; }
     * // SSA: y_1 = 10 (then), y_2 = 20 (else)
     *
     * SmtLibTerm cond = greaterThan(x, 0);
     * String thenY = "y_1";  // Current version after then branch
     * String elseY = "y_2";  // Current version after else branch
     *
     * String mergedY = encoder.encodeIfElseAssignment(
     *     "y", SmtLibSort.INT, cond, thenY, elseY);
     * // Returns "y_3"
     * // Generated:
     * //   (declare-const y_3 Int)
     * //   (assert (= y_3 (ite (> x 0) y_1 y_2)))
     * }</pre>
     *
     * <p><strong>Example 2: Nested if-else</strong>
     * <pre>{@code
     * // Java: if (x > 0) { if (y < 10) { z = 1; } else { z = 2; } } else { z = 3; }
     * // Assume SSA state: z_2 (outer then), z_3 (inner then), z_4 (inner else), z_5 (outer else)
     *
     * // Inner merge
     * SmtLibTerm cond1 = lessThan(y, 10);
     * String innerMerged = encoder.encodeIfElseAssignment(
     *     "z", SmtLibSort.INT, cond1, "z_3", "z_4"); // Returns "z_6"
     * // Generated: (assert (= z_6 (ite (< y 10) z_3 z_4)))
     *
     * // Outer merge
     * SmtLibTerm cond2 = greaterThan(x, 0);
     * String outerMerged = encoder.encodeIfElseAssignment(
     *     "z", SmtLibSort.INT, cond2, innerMerged, "z_5"); // Returns "z_7"
     * // Generated: (assert (= z_7 (ite (> x 0) z_6 z_5)))
     * }</pre>
     *
     * <p><strong>Byte-for-byte SMT-LIB example:</strong>
     * <pre>{@code
     * ; Java: if (x > 0) { y = 10; } else { y = 20; }
     * (declare-const x_1 Int)
     * (assert (= x_1 5))
     *
     * (declare-const y_1 Int)
     * (assert (= y_1 10))      ; then branch: y = 10
     *
     * (declare-const y_2 Int)
     * (assert (= y_2 20))      ; else branch: y = 20
     *
     * (declare-const y_3 Int)  ; phi function result
     * (assert (= y_3 (ite (> x_1 0) y_1 y_2)))
     *
     * ; Use y_3 in subsequent code
     * (declare-const z Int)
     * (assert (= z y_3))
     * }</pre>
     *
     * @param varName base variable name (must not be null)
     * @param sort SMT-LIB sort for the variable (must not be null)
     * @param condition boolean condition expression (must not be null)
     * @param thenValue versioned variable name from then branch (must not be null)
     * @param elseValue versioned variable name from else branch (must not be null)
     * @return merged variable name (never null, format: "varName_N")
     * @throws java.lang.NullPointerException if any parameter is null
     */
    public @NonNull String encodeIfElseAssignment(
            @NonNull String varName,
            @NonNull SmtLibSort sort,
            @NonNull SmtLibTerm condition,
            @NonNull String thenValue,
            @NonNull String elseValue) {

        // All five arguments are checked before the call that changes SSA state.
        Objects.requireNonNull(varName, "varName must not be null");
        Objects.requireNonNull(sort, "sort must not be null");
        Objects.requireNonNull(condition, "condition must not be null");
        Objects.requireNonNull(thenValue, "thenValue must not be null");
        Objects.requireNonNull(elseValue, "elseValue must not be null");

        // Delegate to SSAEncoder.createPhiFunction (Dependency Inversion)
        String phiDef = ssaEncoder.createPhiFunction(varName, sort, condition, thenValue, elseValue);

        // The log line records the base name, not the merged name that is returned.
        LOGGER.debug("Created if-else assignment phi: {} = ITE({}, {}, {})",
            varName, condition.toSmtLib(), thenValue, elseValue);

        // The returned versioned name is what callers must use after the merge.
        return phiDef;
    }

    /**
     * Encodes a path condition from a list of control flow conditions.
     *
     * <p>Path conditions track the conditions that must be true for execution to reach
     * a particular point in the program. Multiple conditions are combined with AND.</p>
     *
     * <p><strong>SMT-LIB Format:</strong>
     * <pre>{@code
     * (and condition1 condition2 ...)
     * }</pre>
     *
     * <p><strong>Example:</strong>
     * <pre>{@code
     * // Java: if (x > 0) { if (y < 10) { z = 1; } }
     * // Path condition to reach z = 1: (x > 0) && (y < 10)
     *
     * List<SmtLibTerm> conditions = List.of(
     *     builder.greaterThan(x, constant("0", INT)),
     *     builder.lessThan(y, constant("10", INT))
     * );
     * SmtLibTerm pathCond = encoder.encodePathCondition(conditions);
     * // Result: (and (> x 0) (< y 10))
     * }</pre>
     *
     * @param conditions list of boolean conditions (must not be null, must not contain null elements)
     * @return path condition term (never null)
     * @throws java.lang.NullPointerException if conditions is null or contains null elements
     * @throws java.lang.IllegalArgumentException if any condition is not boolean
     */
    public @NonNull SmtLibTerm encodePathCondition(@NonNull List<SmtLibTerm> conditions) {
        // Only the list itself is null-checked here. Elements are checked in the loop below.
        Objects.requireNonNull(conditions, "conditions must not be null");

        // Empty list → true
        if (conditions.isEmpty()) {
            // An empty list returns true, so an unconstrained path adds no restriction when it is
            // combined with others.
            LOGGER.trace("Empty path condition, returning true");
            // A bare constant is returned instead of (and), since an and with zero arguments is
            // not a valid term for every solver.
            return SmtLibTerm.constant("true", SmtLibSort.BOOL);
        }

        // Validate all conditions are boolean
        for (int i = 0; i < conditions.size(); i++) {
            // Every element is checked before building anything. A bad element anywhere fails
            // without producing a partial result.
            SmtLibTerm cond = conditions.get(i);
            Objects.requireNonNull(cond, "Condition at index " + i + " must not be null");
            if (!SmtLibSort.BOOL.equals(cond.getSort())) {
                throw new IllegalArgumentException(
                    "Condition at index " + i + " must be Boolean, got: " + cond.getSort());
            }
        }

        // Single condition → return as-is
        if (conditions.size() == 1) {
            // A single condition is returned unwrapped, avoiding a one-argument (and c).
            LOGGER.trace("Single path condition: {}", conditions.get(0).toSmtLib());
            // The returned object is the caller's own element, not a copy.
            return conditions.get(0);
        }

        // Multiple conditions → combine with AND
        SmtLibTerm andExpr = SmtLibTerm.function("and", SmtLibSort.BOOL,
            conditions.toArray(new SmtLibTerm[0]));

        // Two or more conditions reach here, so the and always has at least two arguments.
        LOGGER.trace("Combined {} path conditions with AND: {}", conditions.size(), andExpr.toSmtLib());
        return andExpr;
    }

    /**
     * Encodes a nested conditional expression with multiple branches.
     *
     * <p>Generates nested ITE expressions for cascading if-else-if-else chains.</p>
     *
     * <p><strong>Example:</strong>
     * <pre>{@code
     * // Java: if (x > 10) { return 2; } else if (x > 0) { return 1; } else { return 0; }
     *
     * List<ConditionValuePair> branches = List.of(
     *     new ConditionValuePair(greaterThan(x, 10), constant("2", INT)),
     *     new ConditionValuePair(greaterThan(x, 0), constant("1", INT))
     * );
     * SmtLibTerm defaultValue = constant("0", INT);
     * SmtLibTerm nested = encoder.encodeNestedConditional(branches, defaultValue);
     * // Result: (ite (> x 10) 2 (ite (> x 0) 1 0))
     * }</pre>
     *
     * @param conditionValuePairs list of (condition, value) pairs (must not be null, must not be empty)
     * @param defaultValue default value if no condition matches (must not be null)
     * @return nested ITE term (never null)
     * @throws java.lang.NullPointerException if any parameter is null
     * @throws java.lang.IllegalArgumentException if pairs is empty or types don't match
     */
    public @NonNull SmtLibTerm encodeNestedConditional(
            @NonNull List<ConditionValuePair> conditionValuePairs,
            @NonNull SmtLibTerm defaultValue) {

        // Both arguments are checked before the empty check and the per-element checks.
        Objects.requireNonNull(conditionValuePairs, "conditionValuePairs must not be null");
        Objects.requireNonNull(defaultValue, "defaultValue must not be null");

        // An empty list is rejected, even though defaultValue alone would form a valid term.
        if (conditionValuePairs.isEmpty()) {
            throw new IllegalArgumentException("conditionValuePairs must not be empty");
        }

        // Validate sorts match
        SmtLibSort expectedSort = defaultValue.getSort();
        for (int i = 0; i < conditionValuePairs.size(); i++) {
            ConditionValuePair pair = conditionValuePairs.get(i);
            // Each pair is checked for null, a Bool condition and a matching value sort before
            // building begins, so an error never leaves half a chain.
            Objects.requireNonNull(pair, "Pair at index " + i + " must not be null");

            // The condition must be Bool for it to sit in an ite.
            if (!SmtLibSort.BOOL.equals(pair.condition().getSort())) {
                throw new IllegalArgumentException(
                    "Condition at index " + i + " must be Boolean, got: " + pair.condition().getSort());
            }

            // Branch values must equal the default's sort for the nested ite to be well-sorted.
            if (!expectedSort.equals(pair.value().getSort())) {
                throw new IllegalArgumentException(
                    "Value at index " + i + " has incompatible sort. " +
                    "Expected: " + expectedSort + ", got: " + pair.value().getSort());
            }
        }

        // Build nested ITE from last to first (right-associative)
        SmtLibTerm result = defaultValue;
        // Walking in reverse is what keeps the source order of the branches. A forward loop would
        // test the last condition first.
        for (int i = conditionValuePairs.size() - 1; i >= 0; i--) {
            ConditionValuePair pair = conditionValuePairs.get(i);
            // Each new ite takes the previous result as its else branch.
            result = SmtLibTerm.function("ite", expectedSort, pair.condition(), pair.value(), result);
        }

        // Only the branch count is logged, not the term.
        LOGGER.debug("Created nested conditional with {} branches", conditionValuePairs.size());
        return result;
    }

    /**
     * Gets the SSA encoder used by this ITE encoder.
     *
     * <p>This provides access to the underlying SSA encoder for advanced use cases.</p>
     *
     * @return the SSA encoder (never null)
     */
    public @NonNull SSAEncoder getSSAEncoder() {
        // This is the same SSA encoder instance given to the constructor.
        return ssaEncoder;
    }

    @Override
    public String toString() {
        // The string includes the SSA encoder's own toString.
        return "ITEEncoder{ssaEncoder=" + ssaEncoder + "}";
    }

    /**
     * Helper record for nested conditional expressions.
     *
     * <p>Represents a (condition, value) pair for one branch of a conditional chain.</p>
     *
     * @param condition boolean condition (must not be null)
     * @param value value if condition is true (must not be null)
     */
    public record ConditionValuePair(
            @NonNull SmtLibTerm condition,
            @NonNull SmtLibTerm value) {

        /**
         * Constructor with validation.
         *
         * @throws java.lang.NullPointerException if any parameter is null
         */
        public ConditionValuePair {
            // Null parts are rejected when the pair is built. Sort checks happen only in
            // encodeNestedConditional.
            Objects.requireNonNull(condition, "condition must not be null");
            // A null value is rejected here as well.
            Objects.requireNonNull(value, "value must not be null");
        }
    }
}
