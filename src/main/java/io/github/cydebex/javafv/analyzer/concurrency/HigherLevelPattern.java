package io.github.cydebex.javafv.analyzer.concurrency;

import com.sun.source.tree.Tree;

import io.github.cydebex.javafv.verification.SourceLocation;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A high-level concurrency pattern detected at an AST node.
 *
 * <p>Higher-level patterns are composite idioms built from the lower-level
 * {@link ConcurrencyPrimitive} domain types plus specific AST structural cues.
 * They represent well-known concurrency design patterns that are easy to
 * misimplement.
 *
 * <p>Each pattern is identified by its {@link PatternType}:
 *
 * <dl>
 *   <dt>{@link PatternType#DOUBLE_CHECKED_LOCKING}</dt>
 *   <dd>A {@code null} check on a {@code volatile} field outside a
 *       synchronized block followed by a re-check and field assignment
 *       inside the block.</dd>
 *   <dt>{@link PatternType#LAZY_INIT_HOLDER}</dt>
 *   <dd>A nested {@code static final} helper class whose sole responsibility
 *       is to hold the lazily-initialised singleton.</dd>
 *   <dt>{@link PatternType#VOLATILE_FLAG_IDIOM}</dt>
 *   <dd>A {@code volatile boolean} field written by one thread and read by
 *       another to coordinate visibility.</dd>
 * </dl>
 *
 * <p>Pure value type.
 *
 * @param type               the pattern classification (DCL, LihPattern, Volatile-flag)
 * @param astNode            the AST node that triggered detection
 * @param location           source location for diagnostic messages
 * @param involvedPrimitives lower-level primitives collected from the scan;
 *                           may be empty
 *
 * @see ConcurrencyPrimitive
 */
public record HigherLevelPattern(
        @NonNull PatternType type,
        @NonNull Tree astNode,
        @NonNull SourceLocation location,
        @NonNull List<@NonNull ConcurrencyPrimitive> involvedPrimitives
) {

    /**
     * Compact constructor — validates arguments and makes defensive copies.
     *
     * @throws NullPointerException if type, astNode, location, or involvedPrimitives is null
     */
    public HigherLevelPattern {
        // Only the container is checked here; List.copyOf below rejects null elements.
        java.util.Objects.requireNonNull(type, "type must not be null");
        java.util.Objects.requireNonNull(astNode, "astNode must not be null");
        java.util.Objects.requireNonNull(location, "location must not be null");
        java.util.Objects.requireNonNull(involvedPrimitives,
                "involvedPrimitives must not be null");
        // Defensive immutable copy; an empty list is allowed, and a null element throws
        // NullPointerException.
        involvedPrimitives = List.copyOf(involvedPrimitives);
    }

    /**
     * Pattern classification — one constant per supported high-level pattern.
     */
    public enum PatternType {
        /**
         * Double-Checked Locking: null check OUTSIDE synchronized, re-check INSIDE.
         * The outer field must be {@code volatile} for correctness.
         */
        DOUBLE_CHECKED_LOCKING,

        /**
         * Initialization-on-Demand Holder: nested {@code static final} class
         * holds the lazily-initialised value — the JVM guarantees class-initialisation
         * ordering without any explicit synchronization.
         */
        LAZY_INIT_HOLDER,

        /**
         * Volatile-boolean flag for inter-thread coordination — the volatile modifier
         * ensures visibility across threads without requiring a lock per JMM §17.4.5.
         */
        VOLATILE_FLAG_IDIOM
    }
}
