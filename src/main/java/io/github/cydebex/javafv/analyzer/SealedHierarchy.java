/*
 * Holds the result of analysing one sealed type: its simple name, its permitted subtypes, whether
 * it is an interface, and its SIMPLE or COMPLEX kind.
 */
package io.github.cydebex.javafv.analyzer;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Immutable value object representing a sealed type hierarchy.
 */
public record SealedHierarchy(
        @NonNull String typeName,
        @NonNull List<PermittedSubtype> permittedSubtypes,
        boolean isInterface,
        @NonNull HierarchyKind hierarchyKind
) {
    public SealedHierarchy {
        Objects.requireNonNull(typeName, "typeName");
        Objects.requireNonNull(permittedSubtypes, "permittedSubtypes");
        Objects.requireNonNull(hierarchyKind, "hierarchyKind");
        // Keeps an unmodifiable copy, so later changes to the caller's list are not seen; a null
        // element throws.
        permittedSubtypes = List.copyOf(permittedSubtypes);
    }

    public enum HierarchyKind {
        SIMPLE, COMPLEX
    }
}
