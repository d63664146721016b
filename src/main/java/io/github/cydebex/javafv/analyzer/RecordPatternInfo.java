package io.github.cydebex.javafv.analyzer;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A node of a (possibly nested) record pattern.
 *
 * <p>For {@code case Point(Pair(var a, _), int y)} the top node is a deconstruction of
 * {@code Point} at depth 0 with two component patterns: a deconstruction of {@code Pair} at
 * depth 1 (with a binding {@code a} and a wildcard at depth 2) and a binding {@code y} at
 * depth 1.</p>
 *
 * @param kind what the node matches
 * @param recordTypeName the record type of a deconstruction, null for other kinds
 * @param componentPatterns the component patterns of a deconstruction, in order; empty for
 *     other kinds
 * @param binding the bound variable of a binding node, null for other kinds
 * @param depth nesting depth, 0 for the top-level pattern
 */
public record RecordPatternInfo(
        @NonNull Kind kind,
        @Nullable String recordTypeName,
        @NonNull List<RecordPatternInfo> componentPatterns,
        @Nullable PatternBindingInfo binding,
        int depth) {

    /**
     * The kind of a record pattern node.
     */
    public enum Kind {
        /** A record deconstruction such as {@code Point(int x, int y)}. */
        DECONSTRUCTION,
        /** A type pattern that binds a variable such as {@code int x}. */
        BINDING,
        /** An unnamed pattern {@code _}, which matches anything and binds nothing. */
        WILDCARD
    }

    /**
     * @param kind the node kind (must not be null)
     * @param recordTypeName the record type (deconstruction only)
     * @param componentPatterns the component patterns (copied; must not be null)
     * @param binding the binding (binding nodes only)
     * @param depth the nesting depth (must not be negative)
     */
    public RecordPatternInfo {
        // Only kind, the list and depth are checked here. recordTypeName and binding are not
        // checked against kind, so the is* queries below look at kind alone.
        Objects.requireNonNull(kind, "kind must not be null");
        // List.copyOf throws on a null element and returns an immutable copy, so later changes to
        // the caller's list do not reach this node.
        componentPatterns = List.copyOf(Objects.requireNonNull(componentPatterns, "componentPatterns must not be null"));
        // Only the sign of depth is checked. A child's depth is not compared with its parent's.
        if (depth < 0) {
            throw new IllegalArgumentException("depth must not be negative: " + depth);
        }
    }

    /**
     * Returns whether this node is a record deconstruction.
     *
     * @return true for {@link Kind#DECONSTRUCTION}
     */
    public boolean isDeconstruction() {
        return kind == Kind.DECONSTRUCTION;
    }

    /**
     * Returns whether this node binds a variable.
     *
     * @return true for {@link Kind#BINDING}
     */
    public boolean isBinding() {
        return kind == Kind.BINDING;
    }

    /**
     * Returns whether this node is the unnamed pattern.
     *
     * @return true for {@link Kind#WILDCARD}
     */
    public boolean isWildcard() {
        return kind == Kind.WILDCARD;
    }
}
