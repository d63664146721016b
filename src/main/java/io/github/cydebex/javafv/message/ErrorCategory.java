package io.github.cydebex.javafv.message;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Error category taxonomy for organizing ErrorCodes.
 *
 * <p>Defines 12 categories for grouping related errors, warnings, and informational messages:
 * <ul>
 *   <li>Verification failures (E001, E007, E008)</li>
 *   <li>Bounds issues (E002, E009, E010) - includes arithmetic bounds</li>
 *   <li>Nullness problems (E003)</li>
 *   <li>Temporal issues (E004)</li>
 *   <li>Contract violations (E005, E006)</li>
 *   <li>Generic issues (W001, W006, W007)</li>
 *   <li>Concurrency issues (W002, E011, E012)</li>
 *   <li>Analysis issues (W003, W004, I003)</li>
 *   <li>Reflection issues (W005, W008)</li>
 *   <li>Inference notes (I001, I006)</li>
 *   <li>Version compatibility (I002)</li>
 *   <li>Performance (I008)</li>
 * </ul>
 */
public enum ErrorCategory {
    /** Verification failures (E001, E007, E008) */
    VERIFICATION("verification", "Verification failures"),

    /** Array and arithmetic bounds violations (E002, E009, E010) */
    BOUNDS("bounds", "Array/index bounds violations"),

    /** Null pointer issues (E003) */
    NULLNESS("nullness", "Null pointer issues"),

    /** Temporal issues - use-after-close, lifetime (E004) */
    TEMPORAL("temporal", "Use-after-close, lifetime issues"),

    /** Contract violations (E005, E006) */
    CONTRACT("contract", "Contract violations"),

    /** Generic type issues (W001, W006, W007) */
    GENERICS("generics", "Unchecked casts, raw types"),

    /** Concurrency issues (W002) */
    CONCURRENCY("concurrency", "Virtual thread pinning, races"),

    /** Analysis issues - timeouts, unknown (W003, W004, I003) */
    ANALYSIS("analysis", "Timeouts, unknown results"),

    /** Reflection/serialization bypass (W005, W008) */
    REFLECTION("reflection", "Reflection/serialization bypass"),

    /** Inference confidence notes (I001, I006) */
    INFERENCE("inference", "Confidence level notes"),

    /** Version compatibility notes (I002) */
    VERSION("version", "Feature availability notes"),

    /** Performance profiling data (I008) */
    PERFORMANCE("performance", "Profiling information");

    /**
     * Both fields are set once in the constructor and never change.
     */
    private final @NonNull String id;
    private final @NonNull String description;

    /**
     * Creates a category with the given ID and description.
     *
     * @param id category identifier
     * @param description category description
     */
    ErrorCategory(@NonNull String id, @NonNull String description) {
        // Values come only from the constant list above; no null check is made.
        this.id = id;
        this.description = description;
    }

    /**
     * Gets the category identifier.
     *
     * @return category ID
     */
    public @NonNull String getId() {
        return id;
    }

    /**
     * Gets the category description.
     *
     * @return category description
     */
    public @NonNull String getDescription() {
        return description;
    }
}
