package io.github.cydebex.javafv.solver.bitwuzla;

import io.github.cydebex.javafv.solver.SolverException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves the Bitwuzla binary path and detects its version.
 *
 * <p>The resolver looks for the binary in this order:
 * <ol>
 *   <li>{@link BitwuzlaConfig#binaryPath()} (from {@code solver.bitwuzla.path} or
 *       {@code JAVA_FV_BITWUZLA_PATH} when built by {@link BitwuzlaConfig#fromEnvironment()})</li>
 *   <li>{@code JAVA_FV_BITWUZLA_PATH} environment variable</li>
 *   <li>System PATH ({@code which bitwuzla} / {@code where bitwuzla})</li>
 *   <li>Bundled binary {@code bitwuzla/<platform>/bitwuzla[.exe]} in classpath resources,
 *       extracted to a temporary directory</li>
 * </ol>
 *
 * <p><strong>Thread Safety:</strong> This class is thread-safe.
 *
 * @see BitwuzlaConfig
 * @see BitwuzlaSolverBackend
 */
public final class BitwuzlaBinaryResolver {

    private static final Logger logger = LoggerFactory.getLogger(BitwuzlaBinaryResolver.class);

    /** Pattern matching a version number such as "0.7.0". */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+\\.\\d+\\.\\d+)");

    /** Platform key to classpath resource path mapping. */
    private static final Map<String, String> PLATFORM_PATHS = Map.of(
        "linux-x86_64", "bitwuzla/linux-x86_64/bitwuzla",
        "linux-aarch64", "bitwuzla/linux-arm64/bitwuzla",
        "macos-x86_64", "bitwuzla/macos-x86_64/bitwuzla",
        "macos-aarch64", "bitwuzla/macos-arm64/bitwuzla",
        "win64-x86_64", "bitwuzla/win64-x86_64/bitwuzla.exe"
    );

    private final @NonNull BitwuzlaConfig config;

    /** Cached path of the extracted bundled binary. */
    private volatile @Nullable Path cachedBinaryPath;

    /**
     * Creates a resolver with the given configuration.
     *
     * @param config Bitwuzla configuration containing the optional binary path
     * @throws NullPointerException if config is null
     */
    public BitwuzlaBinaryResolver(@NonNull final BitwuzlaConfig config) {
        this.config = Objects.requireNonNull(config, "config must not be null");
    }

    /**
     * Resolves the Bitwuzla binary path: configured path, environment variable, system PATH,
     * then bundled resource.
     *
     * @return the path to the Bitwuzla binary
     * @throws SolverException if no binary can be found
     */
    public @NonNull Path resolve() {
        // A configured path wins even when JAVA_FV_BITWUZLA_PATH is also set.
        final Path configPath = config.binaryPath();
        // Returned without checks; isAvailable() tests that it is executable.
        if (configPath != null) {
            logger.debug("Bitwuzla binary path from config: {}", configPath);
            return configPath;
        }

        final String envPath = System.getenv("JAVA_FV_BITWUZLA_PATH");
        // A blank variable counts as unset, and the search goes on to the system PATH.
        if (envPath != null && !envPath.isBlank()) {
            final Path path = Path.of(envPath.trim());
            logger.debug("Bitwuzla binary path from JAVA_FV_BITWUZLA_PATH: {}", path);
            return path;
        }

        // This starts a child process on every resolve() call that reaches it. Only the extracted
        // bundled binary is cached.
        final Path systemBinary = findOnSystemPath();
        if (systemBinary != null) {
            logger.debug("Bitwuzla binary found on system PATH: {}", systemBinary);
            return systemBinary;
        }

        // This throws SolverException for an unsupported platform, a missing resource or a failed
        // extraction.
        return extractBundledBinary();
    }

    /**
     * Checks whether a Bitwuzla binary can be resolved and is executable. Never throws.
     *
     * @return true if Bitwuzla is available
     */
    public boolean isAvailable() {
        try {
            // resolve() can return a configured path that does not exist. isExecutable then gives
            // false instead of throwing.
            return Files.isExecutable(resolve());
        } catch (final SolverException e) {
            logger.debug("Bitwuzla not available: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Detects the Bitwuzla version by running {@code bitwuzla --version}. Never throws.
     *
     * @param binary the path to the Bitwuzla binary
     * @return the version (e.g. "0.7.0"), or "unknown" if detection fails
     */
    public static @NonNull String detectVersion(@NonNull final Path binary) {
        try {
            final ProcessBuilder pb = new ProcessBuilder(binary.toString(), "--version");
            // Merging stderr into stdout means a version printed on either stream is seen, and
            // only one pipe has to be drained.
            pb.redirectErrorStream(true);
            final Process process = pb.start();
            // Closed at once so the binary does not wait for a formula.
            process.getOutputStream().close();

            final String output;
            try (InputStream is = process.getInputStream()) {
                // The bytes are decoded with the platform default charset. The version digits are
                // ASCII.
                output = new String(is.readAllBytes());
            }

            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return "unknown";
            }
            // The exit code is not checked, so any output containing X.Y.Z gives a version.
            return parseVersion(output);
        } catch (final IOException | InterruptedException e) {
            logger.debug("Could not detect Bitwuzla version", e);
            if (e instanceof InterruptedException) {
                // The interrupt flag is restored so callers can still see the interruption after
                // "unknown" is returned.
                Thread.currentThread().interrupt();
            }
            return "unknown";
        }
    }

    /**
     * Detects the current platform key in "OS-architecture" form.
     *
     * @return platform key (e.g. "linux-x86_64")
     * @throws SolverException if the OS or architecture is not supported
     */
    static @NonNull String detectPlatform() {
        final String os = System.getProperty("os.name").toLowerCase();
        final String arch = System.getProperty("os.arch").toLowerCase();

        final String osKey;
        // "darwin" contains "win", so macOS is tested before Windows.
        if (os.contains("linux")) {
            osKey = "linux";
        } else if (os.contains("mac") || os.contains("darwin")) {
            osKey = "macos";
        } else if (os.contains("win")) {
            osKey = "win64";
        } else {
            throw new SolverException("Unsupported OS for Bitwuzla: " + os);
        }

        final String archKey;
        // Both names the JVM uses for each architecture map to one key. For example "Mac OS X"
        // with "arm64" gives "macos-aarch64".
        if (arch.equals("amd64") || arch.equals("x86_64")) {
            archKey = "x86_64";
        } else if (arch.equals("aarch64") || arch.equals("arm64")) {
            archKey = "aarch64";
        } else {
            throw new SolverException("Unsupported architecture for Bitwuzla: " + arch);
        }
        return osKey + "-" + archKey;
    }

    /**
     * Returns the classpath resource path of the bundled binary for a platform.
     *
     * @param platform platform key (e.g. "linux-x86_64")
     * @return the resource path
     * @throws SolverException if there is no binary for the platform
     */
    static @NonNull String getResourcePathForPlatform(@NonNull final String platform) {
        // Keys must match the form detectPlatform() returns. The aarch64 keys map to the arm64
        // resource folders.
        final String resourcePath = PLATFORM_PATHS.get(platform);
        if (resourcePath == null) {
            throw new SolverException("No Bitwuzla binary available for platform: " + platform);
        }
        return resourcePath;
    }

    /**
     * Extracts the first {@code X.Y.Z} version from {@code --version} output.
     *
     * @param versionOutput the raw output
     * @return the version, or "unknown"
     */
    static @NonNull String parseVersion(@Nullable final String versionOutput) {
        if (versionOutput == null || versionOutput.isBlank()) {
            return "unknown";
        }
        final Matcher matcher = VERSION_PATTERN.matcher(versionOutput);
        // The first match wins, so "Bitwuzla 0.7.0 (1.2.3)" gives "0.7.0". A two-part "0.7" gives
        // "unknown".
        return matcher.find() ? matcher.group(1) : "unknown";
    }

    /** Looks the binary up on the system PATH; null if not found. */
    private static @Nullable Path findOnSystemPath() {
        try {
            final String command = System.getProperty("os.name").toLowerCase().contains("win")
                ? "where" : "which";
            final ProcessBuilder pb = new ProcessBuilder(command, "bitwuzla");
            pb.redirectErrorStream(true);
            final Process process = pb.start();
            process.getOutputStream().close();

            final String output;
            try (InputStream is = process.getInputStream()) {
                output = new String(is.readAllBytes()).strip();
            }

            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return null;
            }
            // A non-zero exit means not found. When several matches are printed, one per line,
            // only the first is used.
            if (process.exitValue() == 0 && !output.isEmpty()) {
                final Path path = Path.of(output.lines().findFirst().orElse("").strip());
                if (Files.isExecutable(path)) {
                    return path;
                }
            }
        } catch (final IOException | InterruptedException e) {
            logger.debug("System PATH lookup for bitwuzla failed: {}", e.getMessage());
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        // Failures, timeouts and non-executable results all give null, so resolve() goes on to the
        // bundled binary.
        return null;
    }

    /** Extracts the bundled binary once and caches its path. */
    private @NonNull Path extractBundledBinary() {
        Path cached = cachedBinaryPath;
        // The executable check means a cached file deleted from the temp directory is extracted
        // again rather than returned.
        if (cached != null && Files.isExecutable(cached)) {
            return cached;
        }

        // The check is repeated under the lock, so concurrent callers of one resolver extract only
        // once. Separate resolvers each extract their own copy.
        synchronized (this) {
            cached = cachedBinaryPath;
            if (cached != null && Files.isExecutable(cached)) {
                return cached;
            }

            final String platform = detectPlatform();
            final String resourcePath = getResourcePathForPlatform(platform);

            try (InputStream is = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
                if (is == null) {
                    throw new SolverException(
                        "Bitwuzla binary not found in bundled resources for platform '" + platform
                        + "'. Resource path: " + resourcePath + ". To use Bitwuzla, either:\n"
                        + "  1. Set JAVA_FV_BITWUZLA_PATH environment variable to a Bitwuzla binary\n"
                        + "  2. Set solver.bitwuzla.path in solvers.properties\n"
                        + "  3. Put bitwuzla on the system PATH");
                }

                final String suffix = platform.startsWith("win64") ? ".exe" : "";
                // Each extraction gets a new directory, so a re-extraction never overwrites a
                // binary another process may be running.
                final Path tempDir = Files.createTempDirectory("java-fv-bitwuzla-");
                final Path binaryPath = tempDir.resolve("bitwuzla" + suffix);
                Files.copy(is, binaryPath, StandardCopyOption.REPLACE_EXISTING);

                // Passing false for ownerOnly grants execute to all users. Windows is skipped
                // because the .exe suffix decides executability there.
                if (!platform.startsWith("win64") && !binaryPath.toFile().setExecutable(true, false)) {
                    logger.warn("Could not set executable permission on Bitwuzla binary: {}", binaryPath);
                }

                // Registered after the directory, so the file is deleted first on exit.
                tempDir.toFile().deleteOnExit();
                binaryPath.toFile().deleteOnExit();

                // The volatile path is published only after the file is written and made
                // executable, so the unlocked fast path never sees a partial file.
                cachedBinaryPath = binaryPath;
                logger.debug("Extracted Bitwuzla binary to: {}", binaryPath);
                return binaryPath;
            } catch (final IOException e) {
                throw new SolverException("Failed to extract Bitwuzla binary: " + e.getMessage(), e);
            }
        }
    }
}
