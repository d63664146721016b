package io.github.cydebex.javafv.pattern;

import com.sun.source.tree.Tree;

import io.github.cydebex.javafv.AnalysisContext;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Loop pattern interface for detection and invariant generation.
 * <p>
 * Implementations detect specific loop patterns (extremum, filter, etc.)
 * and generate appropriate ACSL loop invariants.
 */
public interface LoopPattern {

    /**
     * Get pattern name.
     *
     * @return pattern name (e.g., "ExtremumPattern", "FilterPattern")
     */
    @NonNull String name();

    /**
     * Match pattern against loop.
     * <p>
     * Analyzes loop structure, initialization, condition, and update expressions
     * to determine if pattern applies.
     *
     * @param loop the loop to analyze
     * @param context analysis context
     * @return confidence score (0.0-1.0): 1.0 = perfect match, 0.0 = no match
     */
    double match(@NonNull Tree loop, @NonNull AnalysisContext context);

    /**
     * Generate ACSL invariants for loop.
     * <p>
     * Generates loop invariants including:
     * <ul>
     *   <li>Loop bounds (0 &lt;= i &lt;= n)</li>
     *   <li>Accumulation invariants (sum equals partial sum)</li>
     *   <li>Property invariants (all elements satisfy condition)</li>
     *   <li>Loop assigns clause</li>
     *   <li>Loop variant for termination</li>
     * </ul>
     *
     * @param loop the loop to generate invariants for
     * @param context analysis context
     * @return pattern match with generated invariants
     */
    @NonNull PatternMatch generateInvariants(@NonNull Tree loop, @NonNull AnalysisContext context);
}
