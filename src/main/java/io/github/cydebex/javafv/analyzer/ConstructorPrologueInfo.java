package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.StatementTree;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A constructor body split at its explicit constructor call (flexible constructor bodies,
 * JEP 482/513).
 *
 * @param prologue        statements before the {@code super(...)}/{@code this(...)} call
 * @param constructorCall the explicit constructor call, or null when the body has none
 * @param epilogue        statements after the call (the whole body when there is no call)
 * @see FlexibleConstructorAnalyzer
 */
public record ConstructorPrologueInfo(
        @NonNull List<StatementTree> prologue,
        @Nullable StatementTree constructorCall,
        @NonNull List<StatementTree> epilogue
) {

    /**
     * Compact constructor with null checks and defensive copies.
     */
    public ConstructorPrologueInfo {
        // List.copyOf rejects null elements and returns an unmodifiable list, so later changes to
        // the caller's lists do not show here. constructorCall is left unchecked because null
        // means the body has no call.
        prologue = List.copyOf(Objects.requireNonNull(prologue, "prologue"));
        epilogue = List.copyOf(Objects.requireNonNull(epilogue, "epilogue"));
    }

    /**
     * Tells whether statements run before the explicit constructor call.
     *
     * @return true when the prologue is not empty
     */
    public boolean hasPrologue() {
        return !prologue.isEmpty();
    }
}
