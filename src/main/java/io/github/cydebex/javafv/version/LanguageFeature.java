package io.github.cydebex.javafv.version;

import java.util.EnumSet;

import javax.lang.model.SourceVersion;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Enum representing Java language features and their minimum version requirements.
 *
 * <p><b>Purpose:</b> Provides a type-safe, centralized mapping of language features
 * to the Java versions that support them.</p>
 *
 * <p><b>Design Principles:</b></p>
 * <ul>
 *   <li>Immutable enum values with rich metadata</li>
 *   <li>Pure domain logic (no compiler API dependencies)</li>
 *   <li>JEP references for developer understanding</li>
 *   <li>Supports queries by minimum version</li>
 * </ul>
 *
 * <p><b>Supported Features (Java 8-25):</b></p>
 * <ul>
 *   <li>Java 8: Lambdas, default methods, method references, streams</li>
 *   <li>Java 10: Local variable type inference (var)</li>
 *   <li>Java 11: var in lambda parameters</li>
 *   <li>Java 14: Switch expressions</li>
 *   <li>Java 15: Text blocks</li>
 *   <li>Java 16: Pattern matching (instanceof), records</li>
 *   <li>Java 17: Sealed classes</li>
 *   <li>Java 21: Pattern matching (switch), record patterns, sequenced collections, virtual threads</li>
 *   <li>Java 22: Unnamed patterns and variables, flexible constructor bodies (preview)</li>
 *   <li>Java 23: Primitive patterns (preview), stream gatherers</li>
 *   <li>Java 25: Flexible constructor bodies, compact source files, module imports</li>
 * </ul>
 *
 * <p><b>Usage Example:</b></p>
 * <pre>
 * if (LanguageFeature.PATTERN_MATCHING_INSTANCEOF.isAvailableIn(context.sourceVersion())) {
 *     // Use pattern matching APIs
 * } else {
 *     // Fall back to legacy APIs
 *     LOGGER.warn(LanguageFeature.PATTERN_MATCHING_INSTANCEOF.getVersionMismatchMessage(
 *         context.sourceVersion()));
 * }
 * </pre>
 *
 * @see io.github.cydebex.javafv.AnalysisContext for version-aware context
 * @see TreeCompat for version-dependent operations
 */
public enum LanguageFeature {

    // Java 8 features (foundation)
    LAMBDA_EXPRESSIONS(8, 126, "Lambda expressions"),
    /**
     * Several features share one JEP number; the number is metadata only and plays no part in
     * availability checks.
     */
    DEFAULT_METHODS(8, 126, "Default methods in interfaces"),
    METHOD_REFERENCES(8, 126, "Method references"),
    STREAMS(8, 107, "Stream API"),

    // Java 10 features
    VAR_LOCAL_VARIABLE(10, 286, "Local variable type inference (var)"),

    // Java 11 features
    VAR_LAMBDA_PARAMETERS(11, 323, "var in lambda parameters"),

    // Java 14 features
    SWITCH_EXPRESSIONS(14, 361, "Switch expressions"),

    // Java 15 features
    TEXT_BLOCKS(15, 378, "Text blocks"),

    // Java 16 features
    RECORDS(16, 395, "Record classes"),
    PATTERN_MATCHING_INSTANCEOF(16, 394, "Pattern matching for instanceof"),

    // Java 17 features
    SEALED_CLASSES(17, 409, "Sealed classes"),

    // Java 21 features
    PATTERN_MATCHING_SWITCH(21, 441, "Pattern matching for switch"),
    RECORD_PATTERNS(21, 440, "Record patterns"),
    SEQUENCED_COLLECTIONS(21, 431, "Sequenced collections"),
    VIRTUAL_THREADS(21, 444, "Virtual threads"),

    // Java 22 features
    UNNAMED_PATTERNS(22, 456, "Unnamed patterns and variables"),
    /**
     * Preview and final forms are separate constants, so a Java 22 check reports only the preview
     * form as available.
     */
    FLEXIBLE_CONSTRUCTOR_BODIES_PREVIEW(22, 447, "Flexible constructor bodies (preview)"),

    // Java 23 features
    PRIMITIVE_PATTERNS_PREVIEW(23, 455, "Primitive patterns (preview)"),
    STREAM_GATHERERS(23, 485, "Stream gatherers"),

    // Java 25 features
    FLEXIBLE_CONSTRUCTOR_BODIES(25, 513, "Flexible constructor bodies"),
    COMPACT_SOURCE_FILES(25, 512, "Compact source files"),
    MODULE_IMPORT_DECLARATIONS(25, 511, "Module import declarations");

    private final int minimumVersion;
    private final int jepNumber;
    private final String description;

    /**
     * Constructor for version-annotated enum values.
     *
     * @param minimumVersion minimum Java version (8-25)
     * @param jepNumber JDK Enhancement Proposal number
     * @param description human-readable feature description
     */
    LanguageFeature(int minimumVersion, int jepNumber, @NonNull String description) {
        this.minimumVersion = minimumVersion;
        this.jepNumber = jepNumber;
        this.description = java.util.Objects.requireNonNull(description,
            "description must not be null");
    }

    /**
     * Returns the minimum Java version required to use this feature.
     *
     * @return minimum version (8-25)
     */
    public int getMinimumVersion() {
        return minimumVersion;
    }

    /**
     * Returns the JEP (JDK Enhancement Proposal) number for this feature.
     *
     * @return JEP number
     */
    public int getJepNumber() {
        return jepNumber;
    }

    /**
     * Returns human-readable feature description.
     *
     * @return feature description
     */
    public @NonNull String getDescription() {
        return description;
    }

    /**
     * Checks if this feature is available in the specified Java version.
     *
     * @param javaVersion Java version to check
     * @return true if feature is available in this version or later
     */
    public boolean isAvailableIn(int javaVersion) {
        // Any version at or above the minimum counts, so versions beyond the newest listed feature
        // get every feature.
        return javaVersion >= minimumVersion;
    }

    /**
     * Checks if this feature is available in the specified SourceVersion.
     *
     * <p>Bridges to int-based check by converting SourceVersion enum.</p>
     *
     * @param sourceVersion Java compiler SourceVersion
     * @return true if feature is available in this version or later
     */
    public boolean isAvailableIn(@NonNull SourceVersion sourceVersion) {
        java.util.Objects.requireNonNull(sourceVersion, "sourceVersion must not be null");
        // Unparseable or non-RELEASE_N names map to 25, enabling every listed feature for them.
        int version = sourceVersionToInt(sourceVersion);
        return isAvailableIn(version);
    }

    /**
     * Generates helpful error message when feature is used in incorrect version.
     *
     * <p><b>Template:</b></p>
     * <pre>
     * Feature 'Pattern matching for switch' requires Java 21 or later
     * (detected: Java 14). See JEP 441 for details.
     * </pre>
     *
     * @param detectedVersion currently detected Java version
     * @return formatted error message with remediation
     */
    public @NonNull String getVersionMismatchMessage(int detectedVersion) {
        // detectedVersion is only printed; it is not compared to the minimum, so this also builds
        // a message when the feature is in fact available.
        return String.format(
            "Feature '%s' requires Java %d or later (detected: Java %d). See JEP %d for details.",
            description, minimumVersion, detectedVersion, jepNumber
        );
    }

    // ========== Utility Methods ==========

    /**
     * Returns all features available in the specified Java version.
     *
     * @param javaVersion Java version to check
     * @return set of available features (never null)
     */
    public static @NonNull EnumSet<LanguageFeature> availableIn(int javaVersion) {
        // EnumSet iteration follows declaration order, not version order, though the constants are
        // listed by version.
        EnumSet<LanguageFeature> available = EnumSet.noneOf(LanguageFeature.class);
        for (LanguageFeature feature : LanguageFeature.values()) {
            if (feature.isAvailableIn(javaVersion)) {
                available.add(feature);
            }
        }
        return available;
    }

    /**
     * Returns all features NOT available in the specified Java version.
     *
     * @param javaVersion Java version to check
     * @return set of unavailable features (never null)
     */
    public static @NonNull EnumSet<LanguageFeature> unavailableIn(int javaVersion) {
        EnumSet<LanguageFeature> unavailable = EnumSet.noneOf(LanguageFeature.class);
        for (LanguageFeature feature : LanguageFeature.values()) {
            if (!feature.isAvailableIn(javaVersion)) {
                unavailable.add(feature);
            }
        }
        return unavailable;
    }

    /**
     * Counts how many language features are available in the specified Java version.
     *
     * @param javaVersion Java version to check
     * @return count of available features
     */
    public static int countAvailableIn(int javaVersion) {
        return availableIn(javaVersion).size();
    }

    /**
     * Converts SourceVersion enum to int for numeric comparison.
     *
     * <p><b>Mapping:</b></p>
     * <ul>
     *   <li>RELEASE_N → N (e.g., RELEASE_17 → 17)</li>
     *   <li>Names that are not RELEASE_N → 25</li>
     * </ul>
     *
     * @param sourceVersion Java compiler SourceVersion
     * @return corresponding int version
     */
    private static int sourceVersionToInt(@NonNull SourceVersion sourceVersion) {
        String name = sourceVersion.name();
        if (name.startsWith("RELEASE_")) {
            try {
                // E.g. RELEASE_17 gives 17; RELEASE_0 gives 0, which enables no feature here.
                return Integer.parseInt(name.substring("RELEASE_".length()));
            } catch (NumberFormatException e) {
                // If parsing fails, assume future version
                return 25;
            }
        }
        return 25; // Unknown naming: assume latest supported version
    }

    /**
     * Returns a comprehensive string representation including version and JEP.
     *
     * @return formatted string (e.g., "Pattern matching for switch (Java 21, JEP 441)")
     */
    @Override
    public String toString() {
        return String.format("%s (Java %d, JEP %d)", description, minimumVersion, jepNumber);
    }
}
