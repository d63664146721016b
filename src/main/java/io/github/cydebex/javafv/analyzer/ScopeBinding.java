package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.MethodInvocationTree;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A binding of a {@code ScopedValue} by {@code ScopedValue.where(KEY, value).run(...)} (or
 * {@code .call(...)}).
 *
 * <p>Equality is the record's: the trees are compared by identity, since they do not override
 * {@code equals}.</p>
 *
 * @param scopedValueName the name of the bound scoped value (e.g. {@code USER})
 * @param bindingSite the {@code where(...).run(...)} call
 * @param boundValue the value expression passed to {@code where}
 * @param depth nesting depth of bindings of the same scoped value, 1 for the outermost
 */
public record ScopeBinding(
        @NonNull String scopedValueName,
        @NonNull MethodInvocationTree bindingSite,
        @NonNull ExpressionTree boundValue,
        int depth) {

    /**
     * @param scopedValueName the scoped value name (must not be null)
     * @param bindingSite the binding call (must not be null)
     * @param boundValue the bound value (must not be null)
     * @param depth the nesting depth
     */
    public ScopeBinding {
        // depth is not checked. The analyzer gives 1 to the outermost binding of a name and adds
        // one for each nested where block of the same name.
        Objects.requireNonNull(scopedValueName, "scopedValueName must not be null");
        Objects.requireNonNull(bindingSite, "bindingSite must not be null");
        Objects.requireNonNull(boundValue, "boundValue must not be null");
    }

    /**
     * Creates a binding at the given nesting depth.
     *
     * @param scopedValueName the scoped value name
     * @param whereRunCall the {@code where(...).run(...)} call
     * @param boundValue the bound value expression
     * @param depth the nesting depth
     * @return the binding
     */
    public static @NonNull ScopeBinding atDepth(@NonNull String scopedValueName,
                                                @NonNull MethodInvocationTree whereRunCall,
                                                @NonNull ExpressionTree boundValue, int depth) {
        // This only calls the constructor, so the same null checks apply. The analyzer passes the
        // whole run or call chain here for every where in it, so bindings from one chain share one
        // binding site.
        return new ScopeBinding(scopedValueName, whereRunCall, boundValue, depth);
    }
}
