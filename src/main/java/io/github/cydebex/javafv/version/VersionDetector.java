package io.github.cydebex.javafv.version;

import java.util.EnumSet;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.SourceVersion;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects the target Java version from javac compiler invocation.
 *
 * <p>Implements multiple detection strategies in order of priority:
 * </p>
 *
 * <ol>
 * <li><strong>Explicit --release flag</strong>: Modern best practice (parsed from args)</li>
 * <li><strong>Explicit --source flag</strong>: Standard javac flag (fallback)</li>
 * <li><strong>ProcessingEnvironment API</strong>: Runtime detection via
 *     {@link ProcessingEnvironment#getSourceVersion()} (final fallback)</li>
 * <li><strong>Default fallback</strong>: Version 25 if all else fails</li>
 * </ol>
 *
 * <p><strong>Example usage in javac plugin:</strong>
 * </p>
 *
 * <pre>{@code
 * public void init(Trees trees, TaskEvent.Kind kind, String[] args) {
 *     ProcessingEnvironment processingEnv = getProcessingEnvironment();
 *     VersionDetector detector = VersionDetector.detect(processingEnv, args);
 *
 *     // Check if features are available
 *     if (!detector.isFeatureAvailable(LanguageFeature.TEXT_BLOCKS)) {
 *         logger.warn("Text blocks not available in Java {}", detector.getSourceVersion());
 *     }
 *
 *     // Get detection report
 *     String report = detector.toReport().formatSummary();
 *     logger.info(report);
 * }
 * }</pre>
 *
 * <p><strong>Thread Safety:</strong> This class is immutable and thread-safe.
 * </p>
 *
 * @see LanguageFeature
 * @see VersionReport
 */
public final class VersionDetector {
    private static final Logger LOG = LoggerFactory.getLogger(VersionDetector.class);

    /**
     * Default Java version to use when detection fails.
     */
    public static final int DEFAULT_VERSION = 25;

    /**
     * Pattern to match --release flag in compiler arguments.
     * Examples: "--release 17", "--release=21", "-release 11"
     */
    private static final Pattern RELEASE_PATTERN =
        Pattern.compile("-{1,2}release[=\\s](\\d+)");

    /**
     * Pattern to match --source flag in compiler arguments.
     * Examples: "--source 17", "--source=21", "-source 11"
     */
    private static final Pattern SOURCE_PATTERN =
        Pattern.compile("-{1,2}source[=\\s](1\\.)?([5-9]|\\d{2})");

    /**
     * Pattern to match --target flag in compiler arguments.
     * Examples: "--target 17", "--target=21", "-target 11"
     */
    private static final Pattern TARGET_PATTERN =
        Pattern.compile("-{1,2}target[=\\s](1\\.)?([5-9]|\\d{2})");

    /**
     * Detected source version (--source or --release).
     */
    private final int sourceVersion;

    /**
     * Detected target version (--target or --release).
     */
    private final int targetVersion;

    /**
     * Available language features for the detected source version.
     */
    private final EnumSet<LanguageFeature> availableFeatures;

    /**
     * Detection method used (for logging and debugging).
     */
    private final String detectionMethod;

    /**
     * Private constructor - use {@link #detect} factory methods.
     *
     * @param sourceVersion detected source version
     * @param targetVersion detected target version
     * @param detectionMethod method used for detection
     */
    private VersionDetector(int sourceVersion, int targetVersion,
                           @NonNull String detectionMethod) {
        this.sourceVersion = sourceVersion;
        this.targetVersion = targetVersion;
        // The feature set is computed once from the source version only, so later queries never
        // consult the target version.
        this.availableFeatures = LanguageFeature.availableIn(sourceVersion);
        this.detectionMethod = Objects.requireNonNull(detectionMethod);
    }

    /**
     * Detects Java version from compiler arguments and processing environment.
     *
     * <p>This is the primary factory method. It attempts multiple detection
     * strategies in priority order.</p>
     *
     * @param processingEnv processing environment (for fallback detection)
     * @param compilerArgs compiler arguments (for explicit flags)
     * @return VersionDetector with detected version information
     */
    public static @NonNull VersionDetector detect(
            @Nullable ProcessingEnvironment processingEnv,
            @Nullable String[] compilerArgs) {

        // Null arguments become an empty string, so every pattern misses and detection falls
        // through to the environment or the default. Joining with a space lets a flag and its
        // value from separate array elements, such as "--release" and "17", match as one token.
        String argsString = compilerArgs != null ? String.join(" ", compilerArgs) : "";

        // Strategy 1: Explicit --release flag (highest priority)
        @Nullable Integer releaseVersion = parseVersion(argsString, RELEASE_PATTERN);
        // Release wins even if --source or --target is also present, and it sets both source and
        // target to the same value.
        if (releaseVersion != null) {
            LOG.debug("Detected Java version {} from --release flag", releaseVersion);
            return new VersionDetector(releaseVersion, releaseVersion, "--release flag");
        }

        // Strategy 2: Explicit --source flag
        @Nullable Integer sourceVersion = parseVersion(argsString, SOURCE_PATTERN);
        // Target is read here but is used only when a source flag is found. A lone --target does
        // not affect detection and falls through to the later strategies.
        @Nullable Integer targetVersion = parseVersion(argsString, TARGET_PATTERN);

        // Source and target may differ here. Only the source version decides which features are
        // available.
        if (sourceVersion != null) {
            // Target defaults to source if not specified separately
            int effectiveTarget = targetVersion != null ? targetVersion : sourceVersion;
            LOG.debug("Detected Java version {} from --source flag", sourceVersion);
            return new VersionDetector(sourceVersion, effectiveTarget, "--source flag");
        }

        // Strategy 3: ProcessingEnvironment API (runtime detection)
        if (processingEnv != null) {
            // Any exception from the environment is logged and swallowed, so detect never fails
            // and always returns an instance.
            try {
                SourceVersion sv = processingEnv.getSourceVersion();
                // The returned version can exceed DEFAULT_VERSION, for example 26 from RELEASE_26,
                // because no upper bound is applied.
                int version = sourceVersionToInt(sv);
                LOG.debug("Detected Java version {} from ProcessingEnvironment", version);
                return new VersionDetector(version, version, "ProcessingEnvironment");
            } catch (Exception e) {
                // SourceVersion detection may fail, continue to default
                LOG.warn("Failed to get source version from ProcessingEnvironment", e);
            }
        }

        // Strategy 4: Default version
        LOG.debug("Using default Java version {}", DEFAULT_VERSION);
        return new VersionDetector(DEFAULT_VERSION, DEFAULT_VERSION, "default");
    }

    /**
     * Detects Java version from compiler arguments only.
     *
     * <p>Convenience method when ProcessingEnvironment is not available.</p>
     *
     * @param compilerArgs compiler arguments
     * @return VersionDetector with detected version information
     */
    public static @NonNull VersionDetector detect(@Nullable String[] compilerArgs) {
        return detect(null, compilerArgs);
    }

    /**
     * Detects Java version from ProcessingEnvironment only.
     *
     * <p>Convenience method when compiler arguments are not available.</p>
     *
     * @param processingEnv processing environment
     * @return VersionDetector with detected version information
     */
    public static @NonNull VersionDetector detect(@Nullable ProcessingEnvironment processingEnv) {
        return detect(processingEnv, null);
    }

    /**
     * Returns the detected source version.
     *
     * @return source version
     */
    public int getSourceVersion() {
        return sourceVersion;
    }

    /**
     * Returns the detected target version.
     *
     * @return target version
     */
    public int getTargetVersion() {
        return targetVersion;
    }

    /**
     * Returns the set of available language features for the detected version.
     *
     * @return copy of the set of available features
     */
    public @NonNull EnumSet<LanguageFeature> getAvailableFeatures() {
        // A copy is returned so callers cannot change the set this instance holds.
        return EnumSet.copyOf(availableFeatures);
    }

    /**
     * Returns the detection method used.
     *
     * @return detection method description
     */
    public @NonNull String getDetectionMethod() {
        return detectionMethod;
    }

    /**
     * Checks if a language feature is available in the detected source version.
     *
     * @param feature feature to check
     * @return true if available, false otherwise
     */
    public boolean isFeatureAvailable(@NonNull LanguageFeature feature) {
        Objects.requireNonNull(feature, "feature must not be null");
        return availableFeatures.contains(feature);
    }

    /**
     * Generates a detailed version report.
     *
     * @return version report with format summary
     */
    public @NonNull VersionReport toReport() {
        // The report gets no warnings, so its hasWarnings and skippedFeatures always come back
        // empty.
        return VersionReport.of(sourceVersion, availableFeatures);
    }

    /**
     * Parses version from arguments using regex pattern.
     *
     * @param argsString compiler arguments as string
     * @param pattern regex pattern with capture group for version number
     * @return parsed version, or null if not found
     */
    private static @Nullable Integer parseVersion(@NonNull String argsString,
                                                 @NonNull Pattern pattern) {
        Matcher matcher = pattern.matcher(argsString);
        // Only the first match is used. With "--release 11 --release 17" the result is 11, not the
        // last occurrence.
        if (matcher.find()) {
            // Extract main version number (last group), not optional "1." prefix
            String versionStr;
            // RELEASE_PATTERN has one capture group while SOURCE_PATTERN and TARGET_PATTERN have
            // two, so taking the last group always yields the digits. For "-source 1.8" the first
            // group is "1." and the last is "8", giving 8.
            if (matcher.groupCount() >= 2) {
                // Pattern has 2 groups: "1\." and version
                versionStr = matcher.group(matcher.groupCount()); // Last group is version
            } else {
                // Pattern has 1 group: version
                versionStr = matcher.group(1);
            }
            try {
                // The captured text is digits only, so this can fail only when the number is too
                // large for an int. "--release 99999999999" therefore counts as absent and
                // detection moves on to the next strategy.
                return Integer.parseInt(versionStr);
            } catch (NumberFormatException e) {
                // Defensive: e.g. a number too large for int
                LOG.warn("Failed to parse version from: {}", matcher.group(0));
                return null;
            }
        }
        return null;
    }

    /**
     * Converts {@link SourceVersion} enum to integer version number.
     *
     * @param sourceVersion source version enum
     * @return integer version number
     */
    private static int sourceVersionToInt(@NonNull SourceVersion sourceVersion) {
        String name = sourceVersion.name();

        // SourceVersion names are "RELEASE_17" -> extract 17
        if (name.startsWith("RELEASE_")) {
            try {
                // For RELEASE_17 the substring after the prefix is "17". Names that do not follow
                // this form give DEFAULT_VERSION instead of an error.
                return Integer.parseInt(name.substring("RELEASE_".length()));
            } catch (NumberFormatException e) {
                return DEFAULT_VERSION;
            }
        }

        // Fallback
        return DEFAULT_VERSION;
    }

    @Override
    public String toString() {
        // The features value printed here is a count, not the feature names.
        return String.format(
            "VersionDetector[source=%d, target=%d, method=%s, features=%d]",
            sourceVersion, targetVersion, detectionMethod, availableFeatures.size()
        );
    }
}
