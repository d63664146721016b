package io.github.cydebex.javafv.e2e;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gradle project loader for E2E test infrastructure.
 *
 * <p>Parses {@code build.gradle} or {@code build.gradle.kts} to extract:
 * <ul>
 *   <li>{@code sourceCompatibility} - Java version from java {} block</li>
 *   <li>{@code sourceCompatibility} or {@code JavaVersion.VERSION_X} - version settings</li>
 *   <li>Source file paths from {@code src/main/java}</li>
 * </ul>
 *
 * <p>Example configurations:
 * <ul>
 *   <li>Groovy DSL: {@code sourceCompatibility = '8'}</li>
 *   <li>Kotlin DSL: {@code sourceCompatibility = JavaVersion.VERSION_17}</li>
 *   <li>Java block: {@code java { sourceCompatibility = JavaVersion.VERSION_11 }}</li>
 * </ul>
 */
public final class GradleProjectLoader implements ProjectLoader {

    private static final Logger LOG = LoggerFactory.getLogger(GradleProjectLoader.class);

    /**
     * Default Java version if none is specified in the build file.
     */
    public static final int DEFAULT_JAVA_VERSION = 8;

    /**
     * Standard Java source directories for Gradle projects.
     */
    public static final String DEFAULT_SOURCE_DIRECTORY = "src/main/java";

    // Patterns for various Gradle build file formats
    private static final Pattern SOURCE_COMPAT_PATTERN =
            Pattern.compile("sourceCompatibility\\s*=\\s*['\"]?(?:1\\.)?(\\d+)['\"]?");
    /**
     * This and SOURCE_COMPAT_PATTERN both begin with sourceCompatibility. The enum form needs its
     * own pattern because the plain one stops at the letters after "=".
     */
    private static final Pattern JAVA_VERSION_ENUM_PATTERN =
            Pattern.compile("sourceCompatibility\\s*=\\s*JavaVersion\\.VERSION_(?:1_)?(\\d+)");
    /**
     * [^}]* stops at the first closing brace, so a nested block before sourceCompatibility inside
     * java {} stops the match.
     */
    private static final Pattern JAVA_BLOCK_PATTERN =
            Pattern.compile("java\\s*\\{[^}]*sourceCompatibility\\s*=\\s*['\"]?(?:1\\.)?(\\d+)['\"]?");
    private static final Pattern JAVA_BLOCK_ENUM_PATTERN =
            Pattern.compile("java\\s*\\{[^}]*sourceCompatibility\\s*=\\s*JavaVersion\\.VERSION_(?:1_)?(\\d+)");
    private static final Pattern TOOLCHAIN_PATTERN =
            Pattern.compile("languageVersion(?:\\.set\\s*\\(|\\s*=)\\s*JavaLanguageVersion\\.of\\s*\\(\\s*(\\d+)\\s*\\)");

    private final Path projectRoot;
    private List<Path> sourceFiles;
    private int javaVersion = DEFAULT_JAVA_VERSION;
    private String projectName;
    private boolean isKotlinDsl = false;
    private boolean loaded = false;

    /**
     * Creates a loader for the given project root.
     *
     * @param projectRoot path to the Gradle project root directory
     */
    public GradleProjectLoader(@NonNull Path projectRoot) {
        this.projectRoot = Objects.requireNonNull(projectRoot, "projectRoot must not be null");
    }

    @Override
    public @NonNull ProjectInfo load() {
        // Parsing runs only once, and later calls return the cached values. If a parse throws,
        // loaded stays false and the next call tries again.
        if (!loaded) {
            // getFileName() is null for a root path such as "/", which would throw here.
            projectName = projectRoot.getFileName().toString();
            parseBuildGradle();
            scanSourceFiles();
            loaded = true;
        }
        return new ProjectInfo(projectName, projectRoot, sourceFiles, javaVersion, "gradle");
    }

    @Override
    public @NonNull List<@NonNull Path> getSourceFiles() {
        if (!loaded) {
            load();
        }
        return sourceFiles;
    }

    @Override
    public int getJavaVersion() {
        if (!loaded) {
            load();
        }
        return javaVersion;
    }

    @Override
    public @NonNull Path getProjectRoot() {
        return projectRoot;
    }

    /**
     * Returns whether the project uses Kotlin DSL (build.gradle.kts).
     *
     * @return true if build.gradle.kts is used
     */
    public boolean isKotlinDsl() {
        return isKotlinDsl;
    }

    /**
     * Parses build.gradle or build.gradle.kts to extract Java version.
     */
    private void parseBuildGradle() {
        Path buildGradle = projectRoot.resolve("build.gradle");
        Path buildGradleKts = projectRoot.resolve("build.gradle.kts");

        Path buildFile;
        // When both files exist, build.gradle is used.
        if (Files.exists(buildGradle)) {
            buildFile = buildGradle;
            isKotlinDsl = false;
        } else if (Files.exists(buildGradleKts)) {
            buildFile = buildGradleKts;
            isKotlinDsl = true;
        } else {
            throw new ProjectLoadException(
                    "Neither build.gradle nor build.gradle.kts found in: " + projectRoot);
        }

        try {
            String content = Files.readString(buildFile);
            extractJavaVersion(content);
            LOG.debug("Parsed {}: javaVersion={}, kotlinDsl={}",
                    buildFile.getFileName(), javaVersion, isKotlinDsl);
        } catch (IOException e) {
            throw new ProjectLoadException("Failed to read build file: " + buildFile, e);
        }
    }

    /**
     * Extracts Java version from build file content, trying the patterns in priority order.
     */
    private void extractJavaVersion(@NonNull String content) {
        // This order is the priority. Toolchain comes first, and the java {} forms are tried
        // before the bare assignments so the block value is used when both appear.
        List<Pattern> patterns = List.of(
                TOOLCHAIN_PATTERN,
                JAVA_BLOCK_ENUM_PATTERN,
                JAVA_BLOCK_PATTERN,
                JAVA_VERSION_ENUM_PATTERN,
                SOURCE_COMPAT_PATTERN);

        for (Pattern pattern : patterns) {
            Matcher matcher = pattern.matcher(content);
            if (matcher.find()) {
                try {
                    // This only fails when the digits are too many for an int. In that case the
                    // next pattern is tried.
                    javaVersion = Integer.parseInt(matcher.group(1));
                    LOG.debug("Found Java version {} using pattern: {}", javaVersion, pattern.pattern());
                    return;
                } catch (NumberFormatException e) {
                    LOG.warn("Failed to parse Java version from: {}", matcher.group(0));
                }
            }
        }

        // No version found - use default
        LOG.debug("No Java version found in build.gradle, using default: {}", DEFAULT_JAVA_VERSION);
    }

    /**
     * Scans the src/main/java directory for Java source files.
     */
    private void scanSourceFiles() {
        Path sourcePath = projectRoot.resolve(DEFAULT_SOURCE_DIRECTORY);
        // The list is reset before the directory check, so a project without src/main/java gets an
        // empty list, not null.
        sourceFiles = new ArrayList<>();

        if (!Files.exists(sourcePath)) {
            LOG.warn("Source directory does not exist: {}", sourcePath);
            return;
        }

        try (Stream<Path> paths = Files.walk(sourcePath)) {
            // The walk follows the file system's order, so the order of the files is not
            // guaranteed to be stable.
            paths.filter(Files::isRegularFile)
                 .filter(p -> p.toString().endsWith(".java"))
                 .forEach(sourceFiles::add);
            LOG.debug("Found {} Java files in {}", sourceFiles.size(), sourcePath);
        } catch (IOException e) {
            throw new ProjectLoadException("Failed to scan source directory: " + sourcePath, e);
        }
    }
}
