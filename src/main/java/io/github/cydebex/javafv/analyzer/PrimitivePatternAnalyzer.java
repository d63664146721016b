package io.github.cydebex.javafv.analyzer;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Analyzes switch patterns on primitive types.
 *
 * <p>This analyzer determines whether patterns on primitive types are exact
 * (unconditionally or conditionally) or inexact, and detects whether a pattern
 * exhausts the selector type.</p>
 *
 * <p>Analyses use the {@link PrimitiveConversionTable} for exactness queries
 * rather than reimplementing conversion rules.</p>
 *
 * @see PrimitiveConversionTable
 */
public final class PrimitivePatternAnalyzer {

    /**
     * Result of analyzing a primitive pattern.
     *
     * @param selectorType  the switch selector type name
     * @param patternType   the pattern type name
     * @param exactness     the exactness level of this conversion
     * @param exhaustive    true if this pattern alone exhausts the selector
     */
    public record PrimitivePatternInfo(
        @NonNull String selectorType,
        @NonNull String patternType,
        PrimitiveConversionTable.@NonNull Exactness exactness,
        boolean exhaustive
    ) {
        public PrimitivePatternInfo {
            Objects.requireNonNull(selectorType, "selectorType");
            Objects.requireNonNull(patternType, "patternType");
            Objects.requireNonNull(exactness, "exactness");
        }
    }

    /**
     * Checks whether a type name refers to a primitive type.
     *
     * @param typeName the Java type name
     * @return true if it is a primitive type
     */
    public boolean isPrimitivePattern(@NonNull String typeName) {
        return PrimitiveConversionTable.isPrimitive(typeName);
    }

    /**
     * Determines whether a case pattern exhausts the selector type.
     *
     * <p>A pattern exhausts the selector when the conversion from the selector
     * to the pattern type is unconditionally exact.</p>
     *
     * @param selectorType the switch selector type name
     * @param patternType  the pattern type name
     * @return true if the pattern exhausts the selector
     */
    public boolean exhaustsSelector(@NonNull String selectorType, @NonNull String patternType) {
        Objects.requireNonNull(selectorType, "selectorType");
        Objects.requireNonNull(patternType, "patternType");

        // A non-primitive pattern type never counts as exhausting, even for a wrapper selector.
        if (!PrimitiveConversionTable.isPrimitive(patternType)) {
            return false;
        }

        // Selector may be a wrapper type; resolve to primitive for lookup
        String selectorPrimitive = resolvePrimitive(selectorType);
        // A selector that is neither a primitive nor a known wrapper cannot be looked up in the
        // table, so it is treated as not exhausted.
        if (selectorPrimitive == null) {
            return false;
        }

        PrimitiveConversionTable.Exactness exactness =
            PrimitiveConversionTable.exactness(selectorPrimitive, patternType);
        return exactness == PrimitiveConversionTable.Exactness.UNCONDITIONALLY_EXACT;
    }

    /**
     * Determines whether an earlier pattern dominates a later pattern
     * (making the later unreachable).
     *
     * <p>Dominance: if the earlier pattern is unconditionally exact with respect
     * to the later pattern, the later pattern is unreachable.</p>
     *
     * @param earlierPatternType the earlier pattern type name
     * @param laterPatternType   the later pattern type name
     * @return true if the earlier pattern dominates the later one
     */
    boolean dominates(@NonNull String earlierPatternType, @NonNull String laterPatternType) {
        Objects.requireNonNull(earlierPatternType, "earlierPatternType");
        Objects.requireNonNull(laterPatternType, "laterPatternType");

        // Dominance is decided only between two primitive pattern types; any other pair is
        // reported as not dominating.
        if (!PrimitiveConversionTable.isPrimitive(earlierPatternType)
            || !PrimitiveConversionTable.isPrimitive(laterPatternType)) {
            return false;
        }

        // The lookup runs from the later type to the earlier type: the earlier pattern dominates
        // when every value of the later type converts exactly to it.
        PrimitiveConversionTable.Exactness exactness =
            PrimitiveConversionTable.exactness(laterPatternType, earlierPatternType);
        return exactness == PrimitiveConversionTable.Exactness.UNCONDITIONALLY_EXACT;
    }

    /**
     * Analyzes a pattern against the selector type.
     *
     * @param selectorType the switch selector type name
     * @param patternType  the pattern type name
     * @return the analysis result
     */
    @NonNull PrimitivePatternInfo analyze(@NonNull String selectorType, @NonNull String patternType) {
        Objects.requireNonNull(selectorType, "selectorType");
        Objects.requireNonNull(patternType, "patternType");

        String selectorPrimitive = resolvePrimitive(selectorType);
        if (selectorPrimitive == null) {
            // An unresolvable selector is reported as not exact and not exhaustive, not as an
            // error.
            return new PrimitivePatternInfo(selectorType, patternType, PrimitiveConversionTable.Exactness.NOT_EXACT, false);
        }

        PrimitiveConversionTable.Exactness exactness =
            PrimitiveConversionTable.exactness(selectorPrimitive, patternType);
        // This is the same rule exhaustsSelector applies, so both methods agree for a given pair
        // of types.
        boolean exhaustive = (exactness == PrimitiveConversionTable.Exactness.UNCONDITIONALLY_EXACT);

        return new PrimitivePatternInfo(selectorType, patternType, exactness, exhaustive);
    }

    private static @Nullable String resolvePrimitive(@NonNull String typeName) {
        // Primitive names are returned unchanged; any other name goes through the wrapper lookup,
        // and null from it means no primitive applies.
        if (PrimitiveConversionTable.isPrimitive(typeName)) {
            return typeName;
        }
        return PrimitiveConversionTable.wrapperToPrimitive(typeName);
    }
}
