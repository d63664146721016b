package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.Tree;

import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A definition of a variable, as used by reaching-definitions and def-use analysis.
 *
 * <p>The location is the tree that defines the variable: a {@link com.sun.source.tree.VariableTree}
 * for a declaration or an {@link com.sun.source.tree.AssignmentTree} for an assignment. The value
 * is the assigned expression; a declaration without initializer ({@code int x;}) has none.</p>
 *
 * <p>Equality is over the name, the location and the value, where trees are compared by
 * identity. Two definitions built from the same trees are therefore equal, and definitions can
 * serve as map keys and set elements.</p>
 */
public final class Definition {

    private final String variableName;
    private final Tree location;
    private final @Nullable ExpressionTree value;

    private Definition(@NonNull final String variableName, @NonNull final Tree location,
                       @Nullable final ExpressionTree value) {
        this.variableName = Objects.requireNonNull(variableName, "variableName must not be null");
        this.location = Objects.requireNonNull(location, "location must not be null");
        this.value = value;
    }

    /**
     * Creates a definition that assigns a value.
     *
     * @param variableName the defined variable
     * @param location the defining tree (declaration or assignment)
     * @param value the assigned expression
     * @return the definition
     * @throws NullPointerException if any argument is null
     */
    public static @NonNull Definition of(@NonNull final String variableName, @NonNull final Tree location,
                                         @NonNull final ExpressionTree value) {
        // The value is checked here and not in the constructor, so only uninitialized() can make a
        // definition whose hasValue() is false.
        return new Definition(variableName, location,
                Objects.requireNonNull(value, "value must not be null"));
    }

    /**
     * Creates a definition without a value, e.g. for {@code int x;}.
     *
     * @param variableName the declared variable
     * @param location the declaration
     * @return the definition
     * @throws NullPointerException if any argument is null
     */
    public static @NonNull Definition uninitialized(@NonNull final String variableName, @NonNull final Tree location) {
        return new Definition(variableName, location, null);
    }

    /**
     * Returns the defined variable's name.
     *
     * @return the variable name
     */
    public @NonNull String getVariableName() {
        return variableName;
    }

    /**
     * Returns the defining tree.
     *
     * @return the declaration or assignment
     */
    public @NonNull Tree getLocation() {
        return location;
    }

    /**
     * Returns the assigned expression.
     *
     * @return the value, or empty for an uninitialized declaration
     */
    public @NonNull Optional<ExpressionTree> getValue() {
        return Optional.ofNullable(value);
    }

    /**
     * Returns whether this definition assigns a value.
     *
     * @return true unless uninitialized
     */
    public boolean hasValue() {
        return value != null;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Definition)) {
            return false;
        }
        final Definition that = (Definition) o;
        // Trees are compared by reference, so two textually identical assignments at different
        // places are different definitions. Two uninitialized definitions compare their null
        // values as equal.
        return variableName.equals(that.variableName)
                && location == that.location
                && value == that.value;
    }

    @Override
    public int hashCode() {
        // Identity hashes keep this consistent with the reference comparison in equals. A null
        // value hashes as 0, so every uninitialized definition hashes the same in that slot.
        return Objects.hash(variableName, System.identityHashCode(location), System.identityHashCode(value));
    }

    @Override
    public String toString() {
        // The value prints through the tree's own toString, so the text follows the source form of
        // the expression.
        return variableName + " = " + (value != null ? value : "<uninitialized>")
                + " @" + location.getKind();
    }
}
