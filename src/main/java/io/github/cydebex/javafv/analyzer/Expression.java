package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.Tree;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * An expression tracked by available-expressions analysis.
 *
 * <p>An expression is an operator applied to operands that are named by their source text
 * (variable names or literal text). Equality is by value over the operator kind and the operands
 * in order, so {@code i + j} and {@code i - j} differ and two occurrences of {@code i + j} in
 * different statements are the same expression.</p>
 */
public final class Expression {

    private final Tree.Kind operator;
    private final List<String> operands;

    /**
     * The constructor is private and binary is the only factory, so every expression holds exactly
     * two operands.
     */
    private Expression(final Tree.@NonNull Kind operator, @NonNull final List<String> operands) {
        this.operator = Objects.requireNonNull(operator, "operator must not be null");
        // The copy is unmodifiable, so getOperands can return it directly and equals and hashCode
        // stay stable.
        this.operands = List.copyOf(operands);
    }

    /**
     * Creates a binary expression.
     *
     * @param operator the operator kind, e.g. {@link Tree.Kind#PLUS}
     * @param leftOperand the left operand's name or literal text
     * @param rightOperand the right operand's name or literal text
     * @return the expression
     * @throws NullPointerException if any argument is null
     */
    public static @NonNull Expression binary(final Tree.@NonNull Kind operator,
                                             @NonNull final String leftOperand,
                                             @NonNull final String rightOperand) {
        return new Expression(operator, List.of(leftOperand, rightOperand));
    }

    /**
     * Returns the operands in order.
     *
     * @return unmodifiable list of operand names
     */
    public @NonNull List<String> getOperands() {
        return operands;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Expression)) {
            return false;
        }
        final Expression that = (Expression) o;
        // Operand order matters. Example: binary(PLUS, "i", "j") and binary(PLUS, "j", "i") are
        // different expressions.
        return operator == that.operator && operands.equals(that.operands);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal expressions always share a
        // hash.
        return Objects.hash(operator, operands);
    }

    @Override
    public String toString() {
        // Example: binary(PLUS, "i", "j") prints as PLUS[i, j].
        return operator + operands.toString();
    }
}
