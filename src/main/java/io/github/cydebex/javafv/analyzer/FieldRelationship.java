package io.github.cydebex.javafv.analyzer;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A relation between two fields of one class, e.g. {@code this.size <= this.capacity}.
 *
 * <p>The operator is a Java/ACSL comparison operator ({@code <}, {@code <=}, {@code >},
 * {@code >=}, {@code ==}, {@code !=}). A static field is written without {@code this.}.
 */
final class FieldRelationship {

    private final String leftField;
    private final String operator;
    private final String rightField;
    private final boolean leftStatic;
    private final boolean rightStatic;

    /**
     * Creates a relationship {@code left operator right}.
     *
     * @param leftField the left field
     * @param operator the comparison operator
     * @param rightField the right field
     * @param leftStatic whether the left field is static
     * @param rightStatic whether the right field is static
     */
    FieldRelationship(@NonNull String leftField, @NonNull String operator, @NonNull String rightField,
                      boolean leftStatic, boolean rightStatic) {
        this.leftField = Objects.requireNonNull(leftField, "leftField must not be null");
        // The operator text is inserted into the predicate as given; this constructor does not
        // check it against the listed operators.
        this.operator = Objects.requireNonNull(operator, "operator must not be null");
        this.rightField = Objects.requireNonNull(rightField, "rightField must not be null");
        this.leftStatic = leftStatic;
        this.rightStatic = rightStatic;
    }

    @NonNull String getLeftField() {
        return leftField;
    }

    @NonNull String getRightField() {
        return rightField;
    }

    /**
     * Returns the ACSL predicate without the invariant keyword.
     *
     * @return e.g. {@code this.size <= this.capacity}
     */
    @NonNull String toACSL() {
        // A static field has no receiver. With a static right field this gives, e.g., `this.size
        // <= MAX`.
        return (leftStatic ? "" : "this.") + leftField + " " + operator + " "
            + (rightStatic ? "" : "this.") + rightField;
    }

    @Override
    public boolean equals(Object obj) {
        // The static flags are not part of equality. hashCode uses the same three fields, so
        // equality and hashing agree.
        return obj instanceof FieldRelationship other
            && leftField.equals(other.leftField)
            && operator.equals(other.operator)
            && rightField.equals(other.rightField);
    }

    @Override
    public int hashCode() {
        return Objects.hash(leftField, operator, rightField);
    }

    @Override
    public String toString() {
        return "FieldRelationship{" + toACSL() + "}";
    }
}
