package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.MethodInvocationTree;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A read of a {@code ScopedValue} ({@code KEY.get()}) outside every binding of that value,
 * which throws {@code NoSuchElementException} at run time.
 *
 * @param accessSite the {@code get()} call
 * @param scopedValueName the name of the scoped value
 * @param message a description for reports (callers add their own prefix)
 */
public record OutOfScopeAccess(
        @NonNull MethodInvocationTree accessSite,
        @NonNull String scopedValueName,
        @NonNull String message) {

    /**
     * @param accessSite the access (must not be null)
     * @param scopedValueName the scoped value name (must not be null)
     * @param message the message (must not be null)
     */
    public OutOfScopeAccess {
        // The record fields are final, so these checks make every instance hold non-null values; a
        // null argument fails here with NullPointerException rather than later in reporting.
        Objects.requireNonNull(accessSite, "accessSite must not be null");
        Objects.requireNonNull(scopedValueName, "scopedValueName must not be null");
        Objects.requireNonNull(message, "message must not be null");
    }

    /**
     * Creates the access of a scoped value read where it is not bound.
     *
     * @param getCall the {@code get()} call
     * @param scopedValueName the scoped value name
     * @return the access
     */
    public static @NonNull OutOfScopeAccess unboundAccess(@NonNull MethodInvocationTree getCall,
                                                          @NonNull String scopedValueName) {
        // The message names the value but carries no prefix. For example, "USER" gives
        // "ScopedValue 'USER' read outside any where(...).run scope".
        return new OutOfScopeAccess(getCall, scopedValueName,
                "ScopedValue '" + scopedValueName + "' read outside any where(...).run scope");
    }
}
