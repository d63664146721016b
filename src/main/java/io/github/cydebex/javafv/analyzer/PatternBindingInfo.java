package io.github.cydebex.javafv.analyzer;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A variable bound by a type pattern, e.g. {@code s} in {@code case String s}.
 *
 * @param name the binding variable name ({@code _} for an unnamed binding)
 * @param typeName the declared type as written in the pattern; the SMT encoders use it as a sort
 *     name
 */
public record PatternBindingInfo(@NonNull String name, @NonNull String typeName) {

    /**
     * @param name the binding name (must not be null)
     * @param typeName the type name (must not be null)
     */
    public PatternBindingInfo {
        // A null here fails at construction. Otherwise it would fail later, when an encoder uses
        // typeName as a sort name.
        Objects.requireNonNull(name, "name must not be null");
        Objects.requireNonNull(typeName, "typeName must not be null");
    }
}
