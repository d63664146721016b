package io.github.cydebex.javafv.solver.yices;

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
 * Resolves the Yices binary path and detects platform/version information.
 *
 * <p>The resolver attempts to locate the Yices solver binary in the following order:
 * <ol>
 *   <li>User-specified path via {@link YicesConfig#binaryPath()}</li>
 *   <li>JAVA_FV_YICES_PATH environment variable</li>
 *   <li>System PATH</li>
 *   <li>Bundled binary in classpath resources</li>
 * </ol>
 *
 * <p>Platform-specific binaries are looked up in the classpath:
 * <ul>
 *   <li>linux-x86_64: yices/linux-x86_64/yices-smt2</li>
 *   <li>macos-x86_64: yices/macos-x86_64/yices-smt2</li>
 *   <li>macos-aarch64: yices/macos-arm64/yices-smt2</li>
 *   <li>win64-x86_64: yices/win64-x86_64/yices-smt2.exe</li>
 * </ul>
 *
 * <p>Note: there is no bundled binary for ARM64 Linux.
 */
public final class YicesBinaryResolver {

    private static final Logger logger = LoggerFactory.getLogger(YicesBinaryResolver.class);

    /**
     * Only the first dotted triple is taken, so "2.6.6" comes out of a longer banner line;
     * two-part versions such as "2.6" do not match and yield "unknown".
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+\\.\\d+\\.\\d+)");

    /** Platform key to classpath resource path mapping. */
    private static final Map<String, String> PLATFORM_PATHS = Map.of(
            "linux-x86_64", "yices/linux-x86_64/yices-smt2",
            "macos-x86_64", "yices/macos-x86_64/yices-smt2",
            "macos-aarch64", "yices/macos-arm64/yices-smt2",
            "win64-x86_64", "yices/win64-x86_64/yices-smt2.exe"
    );

    private final @NonNull YicesConfig config;
    /**
     * Volatile so the unsynchronized first check in extractBundledBinary sees a path published by
     * another thread under the lock.
     */
    private volatile @Nullable Path cachedBinaryPath;

    /**
     * Create a resolver with the given configuration.
     *
     * @param config Yices configuration containing the optional binary path
     */
    public YicesBinaryResolver(@NonNull final YicesConfig config) {
        this.config = Objects.requireNonNull(config, "config must not be null");
    }

    /**
     * Resolve the Yices binary path using the priority chain:
     * configured path > env var > system PATH > bundled resource.
     *
     * @return the path to the Yices binary
     * @throws SolverException if Yices is not available
     */
    public @NonNull Path resolve() {
        // Priority 1: Configured path
        Path configPath = config.binaryPath();
        // A configured path is returned as is, without any existence or executable check;
        // isAvailable is where that is tested.
        if (configPath != null) {
            logger.debug("Yices binary path from config: {}", configPath);
            return configPath;
        }

        // Priority 2: Environment variable
        String envPath = System.getenv("JAVA_FV_YICES_PATH");
        // A blank variable counts as unset, so an empty export falls through to the PATH lookup
        // instead of producing an empty path.
        if (envPath != null && !envPath.isBlank()) {
            Path path = Path.of(envPath.trim());
            logger.debug("Yices binary path from JAVA_FV_YICES_PATH: {}", path);
            return path;
        }

        // Priority 3: System PATH
        Path systemBinary = findOnSystemPath();
        if (systemBinary != null) {
            logger.debug("Yices binary found on system PATH: {}", systemBinary);
            return systemBinary;
        }

        // Priority 4: Bundled binary
        return extractBundledBinary();
    }

    /**
     * Check if Yices is available without throwing an exception.
     *
     * @return true if a Yices binary can be resolved and is executable
     */
    public boolean isAvailable() {
        // Only SolverException is caught; resolution failures such as an unsupported platform or a
        // missing bundled resource report false here instead of propagating.
        try {
            final Path binary = resolve();
            return Files.isExecutable(binary);
        } catch (final SolverException e) {
            logger.debug("Yices not available: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Detect the Yices version by running {@code yices-smt2 --version}.
     *
     * @param binary the path to the Yices binary
     * @return the version string (e.g., "2.6.6"), or "unknown" if detection fails
     */
    public static @NonNull String detectVersion(@NonNull final Path binary) {
        try {
            final ProcessBuilder pb = new ProcessBuilder(binary.toString(), "--version");
            pb.redirectErrorStream(true);
            final Process process = pb.start();
            // Closing stdin up front keeps the child from waiting on input that never comes.
            process.getOutputStream().close();

            final String output;
            try (final InputStream is = process.getInputStream()) {
                // Output is read fully before waitFor so a full pipe buffer cannot block the
                // child; the five-second timeout only applies once the stream has ended.
                output = new String(is.readAllBytes());
            }

            final boolean finished = process.waitFor(5, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
                return "unknown";
            }

            return parseVersion(output);
        } catch (final IOException | InterruptedException e) {
            logger.debug("Could not detect Yices version", e);
            // Restores the interrupt flag so callers further up still see the interruption after
            // "unknown" is returned.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return "unknown";
        }
    }

    /**
     * Detect the current platform key based on OS and architecture.
     *
     * @return platform key (e.g., "linux-x86_64")
     * @throws SolverException if the platform is not supported
     */
    public static @NonNull String detectPlatform() {
        // Matching is by substring on the lowercased name, so "Mac OS X" and "Windows 11" both
        // map; "darwin" is checked before "win" so it never lands on win64.
        final String os = System.getProperty("os.name").toLowerCase();
        final String arch = System.getProperty("os.arch").toLowerCase();

        final String osKey;
        if (os.contains("linux")) {
            osKey = "linux";
        } else if (os.contains("mac") || os.contains("darwin")) {
            osKey = "macos";
        } else if (os.contains("win")) {
            osKey = "win64";
        } else {
            throw new SolverException(
                    "Unsupported OS for Yices: " + os
                    + ". Yices supports Linux (x86_64), macOS, and Windows.");
        }

        final String archKey;
        // The JVM reports x86_64 as "amd64" on most systems, hence both spellings.
        if (arch.equals("amd64") || arch.equals("x86_64")) {
            archKey = "x86_64";
        } else if (arch.equals("aarch64") || arch.equals("arm64")) {
            archKey = "aarch64";
        } else {
            throw new SolverException(
                    "Unsupported architecture for Yices: " + arch
                    + ". Yices supports x86_64 and aarch64 (ARM64 on macOS/Windows).");
        }

        // For example Linux on amd64 gives "linux-aarch64" only on ARM; that key has no
        // PLATFORM_PATHS entry, so getResourcePathForPlatform rejects it later rather than here.
        return osKey + "-" + archKey;
    }

    /**
     * Get the classpath resource path for the given platform.
     *
     * @param platform platform key (e.g., "linux-x86_64")
     * @return the resource path (e.g., "yices/linux-x86_64/yices-smt2")
     * @throws SolverException if the platform has no bundled binary
     */
    public static @NonNull String getResourcePathForPlatform(@NonNull final String platform) {
        final String resourcePath = PLATFORM_PATHS.get(platform);
        if (resourcePath == null) {
            throw new SolverException(
                    "No Yices binary available for platform: " + platform
                    + ". Yices supports: " + PLATFORM_PATHS.keySet()
                    + ". Download from https://yices.csl.sri.com/");
        }
        return resourcePath;
    }

    /**
     * Parse version from Yices version output.
     *
     * <p>The first {@code X.Y.Z} number found in the output is returned.
     *
     * @param versionOutput the raw output from {@code yices-smt2 --version}
     * @return the extracted version string (e.g., "2.6.6"), or "unknown"
     */
    public static @NonNull String parseVersion(@Nullable final String versionOutput) {
        if (versionOutput == null || versionOutput.isBlank()) {
            return "unknown";
        }

        final Matcher matcher = VERSION_PATTERN.matcher(versionOutput);
        if (matcher.find()) {
            return matcher.group(1);
        }

        return "unknown";
    }

    /**
     * Attempt to find the yices-smt2 binary on the system PATH.
     *
     * @return the path to the binary if found, or {@code null}
     */
    private static @Nullable Path findOnSystemPath() {
        try {
            // Windows ships "where" and POSIX systems "which"; both exit nonzero when the command
            // is not found.
            final String command = System.getProperty("os.name").toLowerCase().contains("win")
                    ? "where" : "which";

            final ProcessBuilder pb = new ProcessBuilder(command, "yices-smt2");
            pb.redirectErrorStream(true);
            final Process process = pb.start();
            process.getOutputStream().close();

            final String output;
            try (final InputStream is = process.getInputStream()) {
                // Stderr is merged into this output, so the exit code rather than the text decides
                // success below.
                output = new String(is.readAllBytes()).strip();
            }

            final boolean finished = process.waitFor(5, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
                return null;
            }

            if (process.exitValue() == 0 && !output.isEmpty()) {
                // "where" can list several matches one per line; only the first is used.
                final Path path = Path.of(output.lines().findFirst().orElse("").strip());
                if (Files.isExecutable(path)) {
                    return path;
                }
            }
        } catch (final IOException | InterruptedException e) {
            logger.debug("System PATH lookup for yices-smt2 failed: {}", e.getMessage());
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        return null;
    }

    /**
     * Extract the bundled binary from classpath resources to a temporary file.
     *
     * <p>The binary is extracted only once and cached for subsequent calls.
     * The temporary file is marked executable on non-Windows systems.
     *
     * @return the path to the extracted binary
     * @throws SolverException if the binary cannot be found or extracted
     */
    private @NonNull Path extractBundledBinary() {
        Path cached = cachedBinaryPath;
        // Fast path without locking; the executable check also forces a fresh extraction if the
        // temp file was deleted since caching.
        if (cached != null && Files.isExecutable(cached)) {
            return cached;
        }

        synchronized (this) {
            // Double-check after acquiring lock
            cached = cachedBinaryPath;
            if (cached != null && Files.isExecutable(cached)) {
                return cached;
            }

            final String platform = detectPlatform();
            final String resourcePath = getResourcePathForPlatform(platform);

            try (final InputStream is = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
                if (is == null) {
                    throw new SolverException(
                            "Yices binary not found in bundled resources for platform '"
                            + platform + "'. Resource path: " + resourcePath
                            + ". To use Yices, either:\n"
                            + "  1. Set JAVA_FV_YICES_PATH environment variable to a yices-smt2 binary\n"
                            + "  2. Set solver.yices.path in solvers.properties\n"
                            + "  3. Download Yices from https://yices.csl.sri.com/");
                }

                // On Windows, use .exe suffix
                final String suffix = platform.startsWith("win64") ? ".exe" : "";
                // A fresh directory per extraction gives the binary a fixed name without colliding
                // with other processes.
                final Path tempDir = Files.createTempDirectory("java-fv-yices-");
                final Path binaryPath = tempDir.resolve("yices-smt2" + suffix);
                Files.copy(is, binaryPath, StandardCopyOption.REPLACE_EXISTING);

                // Mark executable on POSIX systems (not applicable on Windows)
                if (!platform.startsWith("win64")) {
                    // Executable for all users (ownerOnly false); failure is only logged, and the
                    // returned path may then fail to run.
                    final boolean success = binaryPath.toFile().setExecutable(true, false);
                    if (!success) {
                        logger.warn("Could not set executable permission on Yices binary: {}", binaryPath);
                    }
                }

                // Mark temp directory and file for cleanup on JVM exit
                tempDir.toFile().deleteOnExit();
                // deleteOnExit runs in reverse registration order, so the file goes before the
                // directory, which must be empty to be removed.
                binaryPath.toFile().deleteOnExit();

                cachedBinaryPath = binaryPath;
                logger.debug("Extracted Yices binary to: {}", binaryPath);
                return binaryPath;

            } catch (final IOException e) {
                throw new SolverException(
                        "Failed to extract Yices binary: " + e.getMessage(), e);
            }
        }
    }
}
