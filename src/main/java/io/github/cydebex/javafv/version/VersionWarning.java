package io.github.cydebex.javafv.version;

import io.github.cydebex.javafv.verification.SourceLocation;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Represents a warning about a Java language feature unavailable at the target version.
 *
 * <p>Generated during verification when source code uses features not available
 * in the specified Java version. These warnings are non-fatal - verification continues,
 * but results may be incomplete.
 * </p>
 *
 * <p><strong>Example Scenario:</strong>
 * </p>
 *
 * <pre>{@code
 * // User code (Java 18)
 * String text = """
 *     Hello,
 *     World
 *     """;
 *
 * // Detected: --source 8
 * // Warning: TEXT_BLOCKS feature not available (requires Java 15+)
 * //          Detected version: 8
 * //          Location: MyClass.java:12:5
 * }</pre>
 *
 * <p><strong>Thread Safety:</strong> This record is immutable and thread-safe.
 * </p>
 *
 * @param feature language feature that was skipped
 * @param detectedVersion Java version that was being analyzed
 * @param location source location where feature was used
 */
public record VersionWarning(
    @NonNull LanguageFeature feature,
    int detectedVersion,
    @NonNull SourceLocation location
) {
    /**
     * Compact constructor for validation.
     *
     * @param feature language feature
     * @param detectedVersion detected Java version
     * @param location source location
     */
    public VersionWarning {
        // detectedVersion is not validated. Any int is accepted, including zero or values above
        // the required version.
        Objects.requireNonNull(feature, "feature must not be null");
        Objects.requireNonNull(location, "location must not be null");
    }

    /**
     * Factory method to create a version warning.
     *
     * @param feature language feature
     * @param detectedVersion detected Java version
     * @param location source location
     * @return warning instance
     */
    public static @NonNull VersionWarning of(
            @NonNull LanguageFeature feature,
            int detectedVersion,
            @NonNull SourceLocation location) {
        return new VersionWarning(feature, detectedVersion, location);
    }

    /**
     * Creates a warning with unknown location (fallback).
     *
     * @param feature language feature
     * @param detectedVersion detected Java version
     * @return warning instance with unknown location
     */
    public static @NonNull VersionWarning of(
            @NonNull LanguageFeature feature,
            int detectedVersion) {
        return new VersionWarning(feature, detectedVersion, SourceLocation.UNKNOWN);
    }

    /**
     * Returns the Java version required for this feature.
     *
     * @return minimum required version
     */
    public int requiredVersion() {
        return feature.getMinimumVersion();
    }

    /**
     * Returns the JEP number for this feature.
     *
     * @return JEP number
     */
    public int jepNumber() {
        return feature.getJepNumber();
    }

    /**
     * Calculates how many Java versions behind the feature requires.
     *
     * @return version gap (required minus detected version)
     */
    public int versionGap() {
        // The result is negative when the detected version already meets the requirement. For
        // example, required 15 and detected 17 give -2.
        return feature.getMinimumVersion() - detectedVersion;
    }

    /**
     * Formats a user-friendly warning message.
     *
     * @return formatted message with location and details
     */
    @SuppressWarnings("nullness:method.invocation")
    public @NonNull String formatMessage() {
        // An unknown location gets no prefix at all rather than a placeholder, so the message
        // begins directly with the mismatch text.
        String locationPrefix = location.isKnown() ? location.toDisplayString() + ": " : "";
        return locationPrefix + feature.getVersionMismatchMessage(detectedVersion);
    }

    /**
     * Returns the formatted message (used in logging/output).
     *
     * @return formatted warning message
     */
    @Override
    @SuppressWarnings("nullness:method.invocation")
    public String toString() {
        return formatMessage();
    }
}
