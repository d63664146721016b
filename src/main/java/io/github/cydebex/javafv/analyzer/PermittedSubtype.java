package io.github.cydebex.javafv.analyzer;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Information about a single permitted subtype in a sealed declaration.
 *
 * <p>Captures the subtype name, its modifier (sealed/non-sealed/final),
 * whether it is a record, and (if a record) its component types.
 *
 * @param name the simple type name of this permitted subtype (must not be null)
 * @param modifier the modifier applied to this subtype: SEALED, NON_SEALED, or FINAL
 * @param isRecord true if this subtype is a record type
 * @param components list of record component information; empty list for non-record subtypes
 */
public record PermittedSubtype(
        @NonNull String name,
        @NonNull SubtypeModifier modifier,
        boolean isRecord,
        @NonNull List<ComponentInfo> components) {

    /**
     * Modifier applied to a permitted subtype.
     */
    public enum SubtypeModifier {
        /** {@code sealed} — this subtype also seals its own hierarchy. */
        SEALED,
        /** {@code non-sealed} — this subtype opens to unlimited subclasses. */
        NON_SEALED,
        /** {@code final} — no further subclassing allowed. */
        FINAL
    }

    /**
     * Validates required fields and creates defensive copies.
     */
    public PermittedSubtype {
        // The components list must be present even for non-record subtypes, where it should be
        // empty; isRecord and components are not checked against each other.
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(modifier, "modifier");
        Objects.requireNonNull(components, "components");
        // The copy is immutable and rejects null component entries, so later mutation of the
        // caller's list has no effect.
        components = List.copyOf(components);
    }
}
