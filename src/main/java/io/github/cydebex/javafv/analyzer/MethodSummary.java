package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.MethodTree;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Summary of a method for modular (interprocedural) verification.
 *
 * <p>Holds what a caller needs to know about a callee without looking at its body:</p>
 * <ul>
 *   <li>Preconditions (requires clauses) and postconditions (ensures clauses)</li>
 *   <li>Modified fields (the frame). An empty set means the call leaves the heap unchanged.</li>
 *   <li>Modified parameters</li>
 *   <li>Whether the method returns a value and whether that value can be null</li>
 * </ul>
 *
 * <p>The method tree is null for summaries of interface, SAM and lambda methods, which have no
 * declaration of their own at hand. Instances are immutable and built with
 * {@link #builder(MethodTree, String)}, in the same style as
 * {@link io.github.cydebex.javafv.analyzer.crossfile.EnhancedMethodSummary}, which keys its
 * summaries by fully qualified name instead of by tree.</p>
 */
public final class MethodSummary {

    /**
     * Null for interface, SAM and lambda summaries. equals and hashCode then treat all such
     * summaries alike in this field, so only the other fields tell them apart.
     */
    private final @Nullable MethodTree method;
    private final String methodName;
    private final PreconditionInfo preconditions;
    private final PostconditionInfo postconditions;
    private final Set<String> modifiedFields;
    private final Set<String> modifiedParameters;
    private final boolean hasReturnValue;
    private final boolean returnValueCanBeNull;

    private MethodSummary(@NonNull final Builder builder) {
        this.method = builder.method;
        this.methodName = builder.methodName;
        this.preconditions = builder.preconditions;
        this.postconditions = builder.postconditions;
        // Copied here, so a builder that goes on after build() does not change this summary.
        this.modifiedFields = Collections.unmodifiableSet(new LinkedHashSet<>(builder.modifiedFields));
        this.modifiedParameters = Collections.unmodifiableSet(new LinkedHashSet<>(builder.modifiedParameters));
        this.hasReturnValue = builder.hasReturnValue;
        this.returnValueCanBeNull = builder.returnValueCanBeNull;
    }

    /**
     * Starts a summary.
     *
     * @param method the method declaration, or null for interface, SAM and lambda summaries
     * @param methodName the method name
     * @return a new builder
     * @throws NullPointerException if methodName is null
     */
    public static @NonNull Builder builder(@Nullable final MethodTree method, @NonNull final String methodName) {
        return new Builder(method, methodName);
    }

    /**
     * Returns the method declaration.
     *
     * @return the method tree, or null if the summary has none
     */
    public @Nullable MethodTree getMethod() {
        return method;
    }

    /**
     * Returns the method name.
     *
     * @return the method name
     */
    public @NonNull String getMethodName() {
        return methodName;
    }

    /**
     * Returns the preconditions; empty when none were set.
     *
     * @return the preconditions
     */
    public @NonNull PreconditionInfo getPreconditions() {
        return preconditions;
    }

    /**
     * Returns the postconditions; empty when none were set.
     *
     * @return the postconditions
     */
    public @NonNull PostconditionInfo getPostconditions() {
        return postconditions;
    }

    /**
     * Returns the fields the method may modify (the frame).
     *
     * @return unmodifiable set of field names
     */
    public @NonNull Set<String> getModifiedFields() {
        return modifiedFields;
    }

    /**
     * Returns the parameters the method may modify.
     *
     * @return unmodifiable set of parameter names
     */
    public @NonNull Set<String> getModifiedParameters() {
        return modifiedParameters;
    }

    /**
     * Returns whether the method returns a value.
     *
     * @return true unless the method is void
     */
    public boolean hasReturnValue() {
        return hasReturnValue;
    }

    /**
     * Returns whether the returned value may be null.
     *
     * @return true if the return value may be null
     */
    public boolean returnValueCanBeNull() {
        return returnValueCanBeNull;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false.
        if (!(o instanceof MethodSummary)) {
            return false;
        }
        final MethodSummary that = (MethodSummary) o;
        // The tree is compared by identity: two summaries of different declarations differ.
        return method == that.method
                && hasReturnValue == that.hasReturnValue
                && returnValueCanBeNull == that.returnValueCanBeNull
                && methodName.equals(that.methodName)
                && preconditions.equals(that.preconditions)
                && postconditions.equals(that.postconditions)
                && modifiedFields.equals(that.modifiedFields)
                && modifiedParameters.equals(that.modifiedParameters);
    }

    @Override
    public int hashCode() {
        // identityHashCode matches the identity comparison of the tree in equals and gives 0 for a
        // null tree, so equal summaries always hash alike.
        return Objects.hash(System.identityHashCode(method), methodName, preconditions, postconditions,
                modifiedFields, modifiedParameters, hasReturnValue, returnValueCanBeNull);
    }

    @Override
    public String toString() {
        // Only the number of requires and ensures clauses is shown, not the clauses themselves.
        return String.format(
            "MethodSummary{%s, pre=%d, post=%d, modifiedFields=%s, modifiedParameters=%s, returns=%s, nullableReturn=%s}",
            methodName,
            preconditions.getRequiresClauses().size(),
            postconditions.getEnsuresClauses().size(),
            modifiedFields,
            modifiedParameters,
            hasReturnValue,
            returnValueCanBeNull);
    }

    /**
     * Builder for {@link MethodSummary}. {@link #build()} copies the state, so it may be called
     * more than once.
     */
    public static final class Builder {
        private final @Nullable MethodTree method;
        private final String methodName;
        /**
         * Both start empty, so a summary built without withPreconditions or withPostconditions
         * never has null conditions.
         */
        private PreconditionInfo preconditions = PreconditionInfo.empty();
        private PostconditionInfo postconditions = PostconditionInfo.empty();
        /**
         * LinkedHashSet drops duplicate names and keeps insertion order, which shows in getter
         * iteration and toString.
         */
        private final Set<String> modifiedFields = new LinkedHashSet<>();
        private final Set<String> modifiedParameters = new LinkedHashSet<>();
        /**
         * Both default to false, so a summary whose builder never sets them describes a void
         * method with a non-null return.
         */
        private boolean hasReturnValue;
        private boolean returnValueCanBeNull;

        private Builder(@Nullable final MethodTree method, @NonNull final String methodName) {
            this.method = method;
            // equals calls methodName.equals, so a null name is rejected here rather than there.
            this.methodName = Objects.requireNonNull(methodName, "methodName must not be null");
        }

        /**
         * Sets the preconditions.
         *
         * @param preconditions the preconditions
         * @return this builder
         */
        public @NonNull Builder withPreconditions(@NonNull final PreconditionInfo preconditions) {
            this.preconditions = Objects.requireNonNull(preconditions, "preconditions must not be null");
            return this;
        }

        /**
         * Sets the postconditions.
         *
         * @param postconditions the postconditions
         * @return this builder
         */
        public @NonNull Builder withPostconditions(@NonNull final PostconditionInfo postconditions) {
            this.postconditions = Objects.requireNonNull(postconditions, "postconditions must not be null");
            return this;
        }

        /**
         * Replaces the modified fields.
         *
         * @param fields the field names
         * @return this builder
         */
        public @NonNull Builder withModifiedFields(@NonNull final Set<String> fields) {
            Objects.requireNonNull(fields, "fields must not be null");
            // This replaces the set rather than merging into it, so fields added earlier with
            // addModifiedField are dropped. The argument's elements are copied, so later changes
            // to that set do not reach this builder.
            modifiedFields.clear();
            modifiedFields.addAll(fields);
            return this;
        }

        /**
         * Adds one modified field.
         *
         * @param field the field name
         * @return this builder
         */
        public @NonNull Builder addModifiedField(@NonNull final String field) {
            modifiedFields.add(Objects.requireNonNull(field, "field must not be null"));
            return this;
        }

        /**
         * Replaces the modified parameters.
         *
         * @param parameters the parameter names
         * @return this builder
         */
        public @NonNull Builder withModifiedParameters(@NonNull final Set<String> parameters) {
            Objects.requireNonNull(parameters, "parameters must not be null");
            // This has the same replace behaviour as withModifiedFields. There is no method that
            // adds a single parameter.
            modifiedParameters.clear();
            modifiedParameters.addAll(parameters);
            return this;
        }

        /**
         * Sets whether the method returns a value.
         *
         * @param hasReturnValue true unless the method is void
         * @return this builder
         */
        public @NonNull Builder withReturnValue(final boolean hasReturnValue) {
            this.hasReturnValue = hasReturnValue;
            return this;
        }

        /**
         * Sets whether the return value may be null.
         *
         * @param canBeNull true if the return value may be null
         * @return this builder
         */
        public @NonNull Builder withReturnValueNullability(final boolean canBeNull) {
            this.returnValueCanBeNull = canBeNull;
            return this;
        }

        /**
         * Builds an immutable summary from the current state.
         *
         * @return a new summary
         */
        public @NonNull MethodSummary build() {
            // Each call copies the sets, so later builder changes never reach summaries already
            // built. Two builds with no change in between are equal.
            return new MethodSummary(this);
        }
    }
}
