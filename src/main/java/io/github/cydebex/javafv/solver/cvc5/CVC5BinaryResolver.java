package io.github.cydebex.javafv.solver.cvc5;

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
 * Resolves the CVC5 binary path for execution.
 *
 * <p>The resolver uses the following priority order:
 * <ol>
 *   <li><strong>Config path:</strong> Explicitly provided via {@link CVC5Config#binaryPath()}</li>
 *   <li><strong>Environment variable:</strong> {@code JAVA_FV_CVC5_PATH}</li>
 *   <li><strong>Bundled binary:</strong> Extracted from JAR resources for current platform</li>
 * </ol>
 *
 * <p>For bundled binaries, the resolver:
 * <ul>
 *   <li>Detects the current platform (OS and architecture)</li>
 *   <li>Extracts the appropriate binary from JAR resources</li>
 *   <li>Writes it to a file in a temporary directory</li>
 *   <li>Sets execute permissions</li>
 *   <li>Marks for deletion on JVM exit</li>
 *   <li>Caches the path for reuse within the same JVM session</li>
 * </ul>
 *
 * <p><strong>Supported Platforms:</strong>
 * <ul>
 *   <li>Linux x86_64 and aarch64</li>
 *   <li>macOS x86_64 (Intel) and aarch64 (Apple Silicon)</li>
 *   <li>Windows x86_64 and aarch64 (via win64)</li>
 * </ul>
 *
 * <p><strong>Thread Safety:</strong> This class is thread-safe. The resolve() method
 * can be called concurrently from multiple threads.
 *
 * @see CVC5Config
 */
public final class CVC5BinaryResolver {

    /**
     * Shared by all resolver instances.
     */
    private static final Logger logger =
        LoggerFactory.getLogger(CVC5BinaryResolver.class);

    /** Pattern matching CVC5 version number: "1.3.0" from output. */
    private static final Pattern VERSION_PATTERN =
        Pattern.compile("(\\d+\\.\\d+\\.\\d+)");

    /** Platform resource path mapping. */
    private static final Map<String, String> PLATFORM_PATHS = Map.of(
        "linux-x86_64",   "cvc5/linux-x86_64/cvc5",
        "linux-aarch64",  "cvc5/linux-arm64/cvc5",
        "macos-x86_64",   "cvc5/macos-x86_64/cvc5",
        "macos-aarch64",  "cvc5/macos-arm64/cvc5",
        "win64-x86_64",   "cvc5/win64-x86_64/cvc5.exe",
        "win64-aarch64",  "cvc5/win64-arm64/cvc5.exe"
    );

    /**
     * Never null; it is checked in the constructor.
     */
    private final CVC5Config config;

    /** Cached binary path after first successful extraction. */
    private volatile Path cachedBinaryPath;

    /**
     * Constructs a new binary resolver with the given configuration.
     *
     * @param config CVC5 solver configuration containing optional binary path (must not be null)
     * @throws NullPointerException if config is null
     */
    public CVC5BinaryResolver(final @NonNull CVC5Config config) {
        this.config = Objects.requireNonNull(config, "config must not be null");
    }

    /**
     * Resolves the CVC5 binary path using the priority order:
     * config path, environment variable, then bundled binary.
     *
     * @return Path to the CVC5 binary (guaranteed non-null)
     * @throws SolverException if the binary cannot be found in any source
     */
    public @NonNull Path resolve() {
        // Priority 1: Config explicitly provided path
        final Path configPath = config.binaryPath();
        // A configured path is returned as-is, without checking that it exists or is executable;
        // isAvailable() performs that check.
        if (configPath != null) {
            logger.debug("CVC5 binary path from config: {}", configPath);
            return configPath;
        }

        // Priority 2: Environment variable
        final String envPath = System.getenv("JAVA_FV_CVC5_PATH");
        // A blank variable is treated the same as an unset one, and surrounding whitespace is
        // trimmed before the value becomes a path.
        if (envPath != null && !envPath.isBlank()) {
            final Path path = Path.of(envPath.trim());
            logger.debug("CVC5 binary path from JAVA_FV_CVC5_PATH: {}", path);
            return path;
        }

        // Priority 3: Bundled binary extraction
        return extractBundledBinary();
    }

    /**
     * Checks whether the CVC5 binary is available at all configured or bundled sources.
     *
     * @return {@code true} if the binary can be resolved and is executable, {@code false} otherwise
     */
    public boolean isAvailable() {
        // Every resolution failure is converted to false, so this method never throws
        // SolverException.
        try {
            final Path binary = resolve();
            // An existing file without execute permission also counts as unavailable.
            return Files.isExecutable(binary);
        } catch (SolverException e) {
            logger.debug("CVC5 not available: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Detects the CVC5 version by executing the binary with {@code --version}.
     *
     * <p>Parses the output to extract a version string matching {@code \d+\.\d+\.\d+}.
     * Returns "unknown" if detection fails for any reason (binary not found,
     * process error, timeout, or no matching pattern in output).
     *
     * @param binary Path to the CVC5 binary
     * @return Version string (e.g., "1.3.0") or "unknown" if detection fails
     */
    public static @NonNull String detectVersion(final @NonNull Path binary) {
        try {
            // Runs only "--version", so no input is ever sent to the solver.
            final ProcessBuilder pb = new ProcessBuilder(binary.toString(), "--version");
            // stderr is merged into stdout, so a version printed to either stream is found by the
            // parser.
            pb.redirectErrorStream(true);
            final Process process = pb.start();

            // Closing stdin right away means the binary sees end of input instead of waiting for a
            // formula.
            process.getOutputStream().close();

            final String output;
            // Reads until the process closes its output. The 5-second wait below applies only
            // after that read returns.
            try (InputStream is = process.getInputStream()) {
                output = new String(is.readAllBytes());
            }

            final boolean finished = process.waitFor(5, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
                return "unknown";
            }

            // The first dotted triple anywhere in the output wins. Example: "This is cvc5 version
            // 1.3.0" gives "1.3.0".
            return parseVersion(output);

        } catch (final IOException | InterruptedException e) {
            logger.debug("Could not detect CVC5 version", e);
            // Restores the interrupt flag so callers further up can still see the interruption
            // after "unknown" is returned.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return "unknown";
        }
    }

    /**
     * Detects the current platform in "OS-architecture" format.
     *
     * @return Platform string (e.g., "linux-x86_64", "macos-aarch64", "win64-x86_64")
     * @throws SolverException if the current platform is unsupported
     */
    public static @NonNull String detectPlatform() {
        // Both system properties are lower-cased, so the matching below does not depend on the
        // JVM's capitalization.
        final String os = System.getProperty("os.name").toLowerCase();
        final String arch = System.getProperty("os.arch").toLowerCase();

        final String osKey;
        // Order matters: "darwin" contains "win", so the macOS test must come before the Windows
        // test.
        if (os.contains("linux")) {
            osKey = "linux";
        } else if (os.contains("mac") || os.contains("darwin")) {
            osKey = "macos";
        } else if (os.contains("win")) {
            // Every Windows variant maps to "win64", including 32-bit names, because only the
            // architecture is checked separately.
            osKey = "win64";
        } else {
            throw new SolverException(
                "Unsupported OS for CVC5: " + os +
                ". CVC5 supports Linux, macOS, and Windows."
            );
        }

        final String archKey;
        // Java reports x86_64 as "amd64" on some platforms and "x86_64" on others, so both
        // spellings map to the same key.
        if (arch.equals("amd64") || arch.equals("x86_64")) {
            archKey = "x86_64";
        } else if (arch.equals("aarch64") || arch.equals("arm64")) {
            archKey = "aarch64";
        } else {
            throw new SolverException(
                "Unsupported architecture for CVC5: " + arch +
                ". CVC5 supports x86_64 and aarch64 (ARM64)."
            );
        }

        // Example: os.name "Mac OS X" with os.arch "aarch64" gives "macos-aarch64".
        return osKey + "-" + archKey;
    }

    /**
     * Returns the classpath resource path for the given platform string.
     *
     * @param platform Platform string in "OS-architecture" format (e.g., "linux-x86_64")
     * @return Classpath resource path for the CVC5 binary
     * @throws SolverException if no binary is available for the given platform
     */
    public static @NonNull String getResourcePathForPlatform(final @NonNull String platform) {
        // The map is unmodifiable and contains exactly six platform keys; any other string throws.
        final String resourcePath = PLATFORM_PATHS.get(platform);
        if (resourcePath == null) {
            throw new SolverException(
                "No CVC5 binary available for platform: " + platform
            );
        }
        return resourcePath;
    }

    /**
     * Extracts the version string from CVC5 {@code --version} output.
     *
     * @param versionOutput The raw stdout output from CVC5 {@code --version}
     * @return Version string (e.g., "1.3.0") or "unknown" if no version pattern found
     */
    public static @NonNull String parseVersion(final @Nullable String versionOutput) {
        // Null, empty and whitespace-only output all give "unknown" without running the regex.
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
     * Extracts the bundled CVC5 binary from JAR resources.
     *
     * <p>Detects the current platform, extracts the appropriate binary,
     * sets executable permissions, and caches the path.
     *
     * @return Path to the extracted CVC5 binary
     * @throws SolverException if the binary cannot be extracted
     */
    private @NonNull Path extractBundledBinary() {
        // Check cached path (volatile read)
        Path cached = cachedBinaryPath;
        // The cache is reused only while the file is still executable. If the temp copy was
        // deleted, a new extraction takes place.
        if (cached != null && Files.isExecutable(cached)) {
            return cached;
        }

        // Synchronized extraction to prevent race conditions
        synchronized (this) {
            // Double-check after acquiring lock
            cached = cachedBinaryPath;
            // Re-checked under the lock so that threads waiting behind a successful extraction
            // reuse its file instead of extracting again.
            if (cached != null && Files.isExecutable(cached)) {
                return cached;
            }

            // Platform detection throws for an unsupported OS or architecture before any resource
            // is opened.
            final String platform = detectPlatform();
            final String resourcePath = getResourcePathForPlatform(platform);

            try (InputStream is = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
                // A null stream means the JAR was built without a binary for this platform.
                if (is == null) {
                    throw new SolverException(
                        "CVC5 binary not found in bundled resources for platform '" + platform + "'. " +
                        "Resource path: " + resourcePath + ". " +
                        "To use CVC5, either:\n" +
                        "  1. Set JAVA_FV_CVC5_PATH environment variable to a CVC5 binary\n" +
                        "  2. Set solver.cvc5.path in solvers.properties\n" +
                        "  3. Download CVC5 from https://github.com/cvc5/cvc5/releases"
                    );
                }

                // Determine binary filename based on platform
                final String suffix = platform.startsWith("win64") ? ".exe" : "";

                // Create temporary directory for extraction
                final Path tempDir = Files.createTempDirectory("java-fv-cvc5-");
                // Each extraction gets a fresh directory, so concurrent JVMs never write to the
                // same file.
                final Path binaryPath = tempDir.resolve("cvc5" + suffix);

                // REPLACE_EXISTING matters only if the new directory already holds a file with
                // this name.
                Files.copy(is, binaryPath, StandardCopyOption.REPLACE_EXISTING);

                // Set execute permissions on non-Windows
                if (!platform.startsWith("win64")) {
                    // setExecutable(true, false) grants execute permission to all users, not only
                    // the owner. A failure is logged, and isAvailable() will then report false.
                    final boolean success = binaryPath.toFile().setExecutable(true, false);
                    if (!success) {
                        logger.warn("Could not set executable permission on CVC5 binary: {}", binaryPath);
                    }
                }

                // Mark temp directory and binary for deletion on exit
                tempDir.toFile().deleteOnExit();
                // Files marked later are deleted earlier on exit, so the binary is removed before
                // its directory, which must be empty to be deleted.
                binaryPath.toFile().deleteOnExit();

                // Published only after the copy and permission steps, so unlocked readers never
                // see a half-written file.
                cachedBinaryPath = binaryPath;
                logger.debug("Extracted CVC5 binary to: {}", binaryPath);

                return binaryPath;

            } catch (final IOException e) {
                // IOException is wrapped so every failure reaches callers as SolverException, with
                // the cause kept.
                throw new SolverException(
                    "Failed to extract CVC5 binary: " + e.getMessage(),
                    e
                );
            }
        }
    }
}
