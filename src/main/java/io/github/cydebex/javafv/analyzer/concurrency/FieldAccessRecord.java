package io.github.cydebex.javafv.analyzer.concurrency;

import com.sun.source.tree.Tree;

import io.github.cydebex.javafv.verification.SourceLocation;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * One read or write of a field (or field-like name) found in the AST.
 *
 * <p>Records compare by value; the AST node compares by identity, so two accesses at different
 * places in the tree are never equal even when all other components match.
 *
 * @param astNode            the identifier or member-select node of the access
 * @param location           source location of the access ({@link SourceLocation#UNKNOWN} when no
 *                           compilation unit was available)
 * @param scope              where the accessed storage lives (local, instance field, ...)
 * @param variableName       the simple name of the accessed field
 * @param receiverExpression the receiver text ({@code "this"} for unqualified names)
 * @param isWrite            true when the access is the target of an assignment, compound
 *                           assignment or increment/decrement
 */
public record FieldAccessRecord(
        @NonNull Tree astNode,
        @NonNull SourceLocation location,
        @NonNull AccessScope scope,
        @NonNull String variableName,
        @NonNull String receiverExpression,
        boolean isWrite
) {
    /**
     * Compact constructor with validation.
     */
    public FieldAccessRecord {
        // Every reference component is rejected when null, so building a key from receiver and
        // name never meets a null.
        Objects.requireNonNull(astNode, "astNode must not be null");
        Objects.requireNonNull(location, "location must not be null");
        Objects.requireNonNull(scope, "scope must not be null");
        Objects.requireNonNull(variableName, "variableName must not be null");
        // A receiver of "this" for unqualified names makes both spellings of an own-field access
        // give the same field key.
        Objects.requireNonNull(receiverExpression, "receiverExpression must not be null");
    }
}
