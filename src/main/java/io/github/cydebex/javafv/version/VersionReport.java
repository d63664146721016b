package io.github.cydebex.javafv.version;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Comprehensive report of Java version detection and feature availability analysis.
 *
 * <p>Summarizes the detected Java version, which features are available,
 * and which were skipped due to version restrictions.
 * </p>
 *
 * <p><strong>Example Usage:</strong>
 * </p>
 *
 * <pre>{@code
 * VersionReport report = new VersionReport(
 *     17,
 *     EnumSet.of(LanguageFeature.RECORDS, LanguageFeature.TEXT_BLOCKS),
 *     List.of(new VersionWarning(LanguageFeature.PATTERN_MATCHING_SWITCH, ...))
 * );
 *
 * System.out.println(report.formatSummary());
 * // Output like: "Analyzed with Java 17, skipped N feature(s): ..."
 * }</pre>
 *
 * <p><strong>Thread Safety:</strong> This record is immutable and thread-safe.
 * </p>
 *
 * @param sourceVersion detected Java source version
 * @param availableFeatures set of features available in this version
 * @param warnings immutable list of version-related warnings
 */
@SuppressWarnings({
    "checkerframework:argument.type.incompatible",  // Collections API missing proper nullness annotations
    "checkerframework:dereference.of.nullable",     // Stream/Set/Collection methods have NullnessHandler issues
    "checkerframework:return",                      // EnumSet singletonList issues
    "checkerframework:method.invocation"            // Complex Checker Framework internal limitations
})
public record VersionReport(
    int sourceVersion,
    @NonNull EnumSet<LanguageFeature> availableFeatures,
    @NonNull List<VersionWarning> warnings
) {
    /**
     * Compact constructor for validation and defensive copying.
     *
     * @param sourceVersion detected source version
     * @param availableFeatures set of available features (defensively copied)
     * @param warnings list of warnings (defensively copied)
     */
    public VersionReport {
        Objects.requireNonNull(availableFeatures, "availableFeatures must not be null");
        Objects.requireNonNull(warnings, "warnings must not be null");

        // Defensive copies
        availableFeatures = EnumSet.copyOf(availableFeatures);
        // List.copyOf throws on null elements, so a warnings list containing null is rejected
        // here.
        warnings = List.copyOf(warnings);
    }

    /**
     * Creates a report with no warnings.
     *
     * @param sourceVersion detected source version
     * @param availableFeatures set of available features
     * @return report with no warnings
     */
    @SuppressWarnings("nullness:argument.type.incompatible")
    public static @NonNull VersionReport of(
            int sourceVersion,
            @NonNull EnumSet<LanguageFeature> availableFeatures) {
        return new VersionReport(sourceVersion, availableFeatures, Collections.emptyList());
    }

    /**
     * Creates a report with warnings.
     *
     * @param sourceVersion detected source version
     * @param availableFeatures set of available features
     * @param warnings list of version-related warnings
     * @return report with warnings
     */
    public static @NonNull VersionReport of(
            int sourceVersion,
            @NonNull EnumSet<LanguageFeature> availableFeatures,
            @NonNull List<VersionWarning> warnings) {
        return new VersionReport(sourceVersion, availableFeatures, warnings);
    }

    /**
     * Checks if a specific language feature is available.
     *
     * @param feature feature to check
     * @return true if available, false otherwise
     */
    public boolean hasFeature(@NonNull LanguageFeature feature) {
        Objects.requireNonNull(feature, "feature must not be null");
        return availableFeatures.contains(feature);
    }

    /**
     * Checks if there are any version warnings.
     *
     * @return true if warnings exist, false otherwise
     */
    public boolean hasWarnings() {
        return !warnings.isEmpty();
    }

    /**
     * Returns the number of warnings.
     *
     * @return warning count
     */
    public int warningCount() {
        return warnings.size();
    }

    /**
     * Returns the set of unavailable features.
     *
     * @return set of features not available in the detected version
     */
    public @NonNull EnumSet<LanguageFeature> unavailableFeatures() {
        // This is recomputed from sourceVersion and does not depend on the stored
        // availableFeatures. A report built with an arbitrary feature set can therefore list a
        // feature as both available and unavailable.
        return LanguageFeature.unavailableIn(sourceVersion);
    }

    /**
     * Returns the number of distinct features that produced warnings.
     *
     * @return count of distinct warned features
     */
    public int skippedFeatureCount() {
        // Several warnings for the same feature count once. Three warnings spread over two
        // features give 2.
        return (int) warnings.stream()
                .map(VersionWarning::feature)
                .distinct()
                .count();
    }

    /**
     * Returns the set of features that were skipped due to version incompatibility.
     *
     * @return unique set of skipped features
     */
    public @NonNull Set<LanguageFeature> skippedFeatures() {
        return warnings.stream()
                .map(VersionWarning::feature)
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Formats a human-readable summary of the version detection results.
     *
     * @return summary string
     */
    @SuppressWarnings({"nullness:dereference.of.nullable", "nullness:method.invocation"})
    public @NonNull String formatSummary() {
        // The summary counts features unavailable for the version, not the warned features, so the
        // result is the same whether or not there are warnings.
        EnumSet<LanguageFeature> skipped = unavailableFeatures();
        int skippedCount = skipped.size();

        if (skippedCount == 0) {
            return String.format(
                "Analyzed with Java %d (all features available)",
                sourceVersion
            );
        }

        // List first 3 skipped features
        String skippedNames = skipped.stream()
                .limit(3)
                .map(LanguageFeature::getDescription)
                .collect(Collectors.joining(", "));

        // With 5 skipped features, three names are listed and " (+2 more)" is appended.
        if (skippedCount > 3) {
            skippedNames += String.format(" (+%d more)", skippedCount - 3);
        }

        return String.format(
            "Analyzed with Java %d, skipped %d feature(s): %s",
            sourceVersion, skippedCount, skippedNames
        );
    }

    /**
     * Returns the formatted summary (used in logging/output).
     *
     * @return formatted summary string
     */
    @Override
    @SuppressWarnings("nullness:method.invocation")
    public String toString() {
        return formatSummary();
    }
}
