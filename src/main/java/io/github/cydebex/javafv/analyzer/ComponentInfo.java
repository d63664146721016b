package io.github.cydebex.javafv.analyzer;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A record component of a permitted subtype in a sealed hierarchy.
 *
 * <p>Not to be confused with the encoder-internal {@code smtlib.RecordDatatypeEncoder.ComponentInfo},
 * which holds an SMT sort instead of the source type.</p>
 *
 * @param name the component name
 * @param typeName the source text of the component type
 */
public record ComponentInfo(@NonNull String name, @NonNull String typeName) {

    /**
     * @param name the component name (must not be null)
     * @param typeName the type text (must not be null)
     */
    public ComponentInfo {
        // Only null is rejected; an empty name or type text is accepted as it stands.
        Objects.requireNonNull(name, "name must not be null");
        Objects.requireNonNull(typeName, "typeName must not be null");
    }
}
