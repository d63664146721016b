package io.github.cydebex.javafv.smtlib;

import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.Tree;
import com.sun.source.util.SimpleTreeVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.lang.model.type.TypeKind;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Verifies edge cases: null, bounds, arithmetic overflow.
 *
 * Generates safety checks for common error conditions:
 * - Division by zero
 * - Array bounds violations
 * - Arithmetic overflow
 * - Null pointer dereferences (delegates to NullSafetyEncoder)
 *
 * Examples:
 *
 * <pre>
 * // Division by zero
 * if (x != 0) {
 *     result = 10 / x;
 * }
 * // Check: (not (= x 0))
 *
 * // Array bounds
 * for (int i = 0; i < arr.length; i++) {
 *     sum += arr[i];
 * }
 * // Check: (and (>= i 0) (< i arr_length))
 *
 * // Arithmetic overflow (int)
 * int result = a + b;
 * // Check: (and (>= (+ a b) -2147483648) (<= (+ a b) 2147483647))
 * </pre>
 *
 * @see NullSafetyEncoder
 */
public final class EdgeCaseVerifier {

    private final SmtLibBuilder builder;
    private final boolean enableDivisionChecks;
    private final boolean enableOverflowChecks;
    private final boolean enableNullChecks;
    private final NullSafetyEncoder nullSafetyEncoder;
    private int checkCounter = 0;

    /**
     * Creates a new EdgeCaseVerifier with default settings (division enabled).
     *
     * @param builder the SMT-LIB builder
     */
    public EdgeCaseVerifier(@NonNull final SmtLibBuilder builder) {
        // Defaults: division checks on, overflow and null checks off.
        this(builder, true, false, false);
    }

    /**
     * Creates a new EdgeCaseVerifier with custom settings.
     *
     * @param builder              the SMT-LIB builder
     * @param enableDivisionChecks whether to enable division-by-zero checks
     * @param enableOverflowChecks whether to enable arithmetic overflow checks
     * @param enableNullChecks     whether to enable null pointer checks
     */
    public EdgeCaseVerifier(
            @NonNull final SmtLibBuilder builder,
            final boolean enableDivisionChecks,
            final boolean enableOverflowChecks,
            final boolean enableNullChecks) {
        this.builder = Objects.requireNonNull(builder, "builder must not be null");
        this.enableDivisionChecks = enableDivisionChecks;
        this.enableOverflowChecks = enableOverflowChecks;
        this.enableNullChecks = enableNullChecks;
        // The same null-check flag is passed to the delegate, so generateNullCheck follows that
        // flag through NullSafetyEncoder.
        this.nullSafetyEncoder = new NullSafetyEncoder(builder, enableNullChecks);
    }

    /**
     * Generates a division-by-zero check.
     * Returns (not (= divisor 0)) term.
     *
     * @param divisor the divisor term
     * @return the division-by-zero check term
     */
    @NonNull
    public SmtLibTerm generateDivisionCheck(@NonNull final SmtLibTerm divisor) {
        Objects.requireNonNull(divisor, "divisor must not be null");

        // An INT-sorted zero is compared with the divisor, so the divisor term is expected to be
        // of integer sort.
        final SmtLibTerm zero = SmtLibTerm.constant("0", SmtLibSort.INT);
        final SmtLibTerm equals = builder.mkEq(divisor, zero);
        return builder.mkNot(equals);
    }

    /**
     * Generates an array bounds check.
     * Returns (and (>= index 0) (< index arrayLength)) term.
     *
     * @param index       the array index term
     * @param arrayLength the array length term
     * @return the bounds check term
     */
    @NonNull
    public SmtLibTerm generateBoundsCheck(
            @NonNull final SmtLibTerm index,
            @NonNull final SmtLibTerm arrayLength) {
        Objects.requireNonNull(index, "index must not be null");
        Objects.requireNonNull(arrayLength, "arrayLength must not be null");

        final SmtLibTerm zero = SmtLibTerm.constant("0", SmtLibSort.INT);
        final SmtLibTerm lowerBound = builder.mkGe(index, zero);
        // The upper bound is strict: an index equal to the length is out of range, so index 3
        // fails for length 3.
        final SmtLibTerm upperBound = builder.mkLt(index, arrayLength);
        return builder.mkAnd(lowerBound, upperBound);
    }

    /**
     * Generates an arithmetic overflow check.
     * Checks that value fits within type bounds.
     *
     * @param value the value term to check
     * @param kind  the integer type kind (INT, LONG, SHORT, BYTE)
     * @return the overflow check term
     */
    @NonNull
    public SmtLibTerm generateOverflowCheck(
            @NonNull final SmtLibTerm value,
            @NonNull final TypeKind kind) {
        Objects.requireNonNull(value, "value must not be null");
        Objects.requireNonNull(kind, "kind must not be null");

        final long min;
        final long max;
        // Bounds are widened to long and emitted as unbounded INT constants, so the check treats
        // the value as a mathematical integer; e.g. INT gives -2147483648 to 2147483647. CHAR,
        // float and double are rejected by the default branch.
        switch (kind) {
            case BYTE:
                min = Byte.MIN_VALUE;
                max = Byte.MAX_VALUE;
                break;
            case SHORT:
                min = Short.MIN_VALUE;
                max = Short.MAX_VALUE;
                break;
            case INT:
                min = Integer.MIN_VALUE;
                max = Integer.MAX_VALUE;
                break;
            case LONG:
                min = Long.MIN_VALUE;
                max = Long.MAX_VALUE;
                break;
            default:
                throw new IllegalArgumentException("Overflow checks only apply to bounded integer types: " + kind);
        }

        final SmtLibTerm minTerm = SmtLibTerm.constant(String.valueOf(min), SmtLibSort.INT);
        final SmtLibTerm maxTerm = SmtLibTerm.constant(String.valueOf(max), SmtLibSort.INT);

        final SmtLibTerm lowerBound = builder.mkGe(value, minTerm);
        final SmtLibTerm upperBound = builder.mkLe(value, maxTerm);
        return builder.mkAnd(lowerBound, upperBound);
    }

    /**
     * Generates a null pointer check.
     * Delegates to NullSafetyEncoder.
     *
     * @param ref the reference term
     * @return the null check term
     */
    @NonNull
    public SmtLibTerm generateNullCheck(@NonNull final SmtLibTerm ref) {
        Objects.requireNonNull(ref, "ref must not be null");
        return nullSafetyEncoder.generateNullCheck(ref);
    }

    /**
     * Collects edge case checks needed for an expression.
     * Traverses binary expressions and counts division and remainder
     * operations when division checks are enabled.
     *
     * @param expr the expression to analyze
     * @return list of check terms
     */
    @NonNull
    public List<SmtLibTerm> collectChecks(@NonNull final ExpressionTree expr) {
        Objects.requireNonNull(expr, "expr must not be null");

        final List<SmtLibTerm> checks = new ArrayList<>();
        final EdgeCaseCollector collector = new EdgeCaseCollector(checks);
        // The collector only increments checkCounter and never adds to the list, so the returned
        // list is always empty.
        expr.accept(collector, null);
        return checks;
    }

    /**
     * Tree visitor that collects edge case checks.
     */
    private final class EdgeCaseCollector extends SimpleTreeVisitor<Void, Void> {
        private final List<SmtLibTerm> checks;

        EdgeCaseCollector(final List<SmtLibTerm> checks) {
            this.checks = checks;
        }

        @Override
        public Void visitBinary(final BinaryTree node, final Void unused) {
            // Recurse into operands first
            if (node.getLeftOperand() != null) {
                // Operands are visited before the node itself, so nested divisions are counted
                // innermost first; non-binary operands end in defaultAction and are not searched
                // further.
                node.getLeftOperand().accept(this, null);
            }
            if (node.getRightOperand() != null) {
                node.getRightOperand().accept(this, null);
            }

            // Check for division
            if (enableDivisionChecks) {
                final Tree.Kind kind = node.getKind();
                // Remainder is counted with division because both fail on a zero divisor.
                if (kind == Tree.Kind.DIVIDE || kind == Tree.Kind.REMAINDER) {
                    // Only track that a check is needed
                    checkCounter++;
                }
            }

            return null;
        }

        @Override
        protected Void defaultAction(final Tree node, final Void unused) {
            // Other node types need no checks
            return null;
        }
    }

    /**
     * Gets the next unique check variable name.
     *
     * @param prefix the prefix for the check variable
     * @return the unique check name
     */
    @NonNull
    public String getNextCheckName(@NonNull final String prefix) {
        Objects.requireNonNull(prefix, "prefix must not be null");
        // Incremented before use, so the first name ends in "_check_1", e.g. prefix "div" gives
        // div_check_1. Names stay unique only within one verifier instance.
        checkCounter++;
        return prefix + "_check_" + checkCounter;
    }

    /**
     * Checks if division checks are enabled.
     *
     * @return true if division checks are enabled
     */
    public boolean isDivisionChecksEnabled() {
        return enableDivisionChecks;
    }

    /**
     * Checks if overflow checks are enabled.
     *
     * @return true if overflow checks are enabled
     */
    public boolean isOverflowChecksEnabled() {
        return enableOverflowChecks;
    }

    /**
     * Checks if null checks are enabled.
     *
     * @return true if null checks are enabled
     */
    public boolean isNullChecksEnabled() {
        return enableNullChecks;
    }
}
