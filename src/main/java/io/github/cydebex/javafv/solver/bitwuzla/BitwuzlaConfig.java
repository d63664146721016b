package io.github.cydebex.javafv.solver.bitwuzla;

import io.github.cydebex.javafv.solver.SolverConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Immutable configuration for the Bitwuzla SMT-LIB2 backend.
 *
 * <p>Implements {@link SolverConfig} with Bitwuzla-specific extensions:
 * <ul>
 * <li>{@link #enableModels()} -- whether to request model generation on sat</li>
 * <li>{@link #binaryPath()} -- optional explicit path to the Bitwuzla binary</li>
 * </ul>
 *
 * <p>Use {@link #defaults()} for sensible defaults, {@link #fromEnvironment()} to
 * resolve configuration from properties and environment variables, or
 * {@link #builder()} for programmatic construction.
 *
 * <p>Configuration priority (highest to lowest):
 * <ol>
 * <li>Environment variables ({@code JAVA_FV_BITWUZLA_PATH})</li>
 * <li>{@code solvers.properties} properties</li>
 * <li>Built-in defaults</li>
 * </ol>
 *
 * <p>Example:
 * <pre>{@code
 * BitwuzlaConfig config = BitwuzlaConfig.builder()
 *     .timeoutMillis(10000)
 *     .enableModels(true)
 *     .build();
 * }</pre>
 *
 * @see SolverConfig
 * @see BitwuzlaSolverBackend
 */
public final class BitwuzlaConfig implements SolverConfig {

    private static final long DEFAULT_TIMEOUT_MILLIS = 5000L;
    private static final boolean DEFAULT_ENABLE_MODELS = true;
    private static final String PROPERTIES_PATH = "/solvers.properties";

    private final long timeoutMillis;
    private final boolean enableModels;
    private final @Nullable Path binaryPath;

    private BitwuzlaConfig(long timeoutMillis, boolean enableModels,
                           @Nullable Path binaryPath) {
        // Zero passes this check. The same value is also handed to the solver as its time limit
        // and to the process wait.
        if (timeoutMillis < 0) {
            throw new IllegalArgumentException(
                    "timeoutMillis must be >= 0, got: " + timeoutMillis);
        }
        // All three fields are final and Path is immutable, so once built an instance never
        // changes and can be shared.
        this.timeoutMillis = timeoutMillis;
        this.enableModels = enableModels;
        this.binaryPath = binaryPath;
    }

    @Override
    public long timeoutMillis() {
        return timeoutMillis;
    }

    @Override
    public @NonNull String solverName() {
        return "bitwuzla";
    }

    /**
     * Returns whether the backend should request model generation on sat.
     *
     * <p>When {@code true} (default), models are requested for counterexample extraction.
     *
     * <p>When {@code false}, model generation is disabled.
     *
     * @return true if model generation should be enabled
     */
    public boolean enableModels() {
        return enableModels;
    }

    /**
     * Returns the optional explicit path to the Bitwuzla binary.
     *
     * @return the binary path, or null if not configured
     */
    public @Nullable Path binaryPath() {
        return binaryPath;
    }

    /**
     * Returns a configuration with all default values.
     *
     * <p>Defaults: {@code timeoutMillis=5000, enableModels=true, binaryPath=null}
     *
     * @return a default configuration instance
     */
    public static @NonNull BitwuzlaConfig defaults() {
        // A fresh instance on every call. Equality is by value, so two calls compare equal.
        return new BitwuzlaConfig(DEFAULT_TIMEOUT_MILLIS, DEFAULT_ENABLE_MODELS, null);
    }

    /**
     * Creates a configuration by resolving values from environment variables and properties.
     *
     * <p>Resolution order (highest to lowest priority):
     * <ol>
     * <li>Environment variable: {@code JAVA_FV_BITWUZLA_PATH}</li>
     * <li>{@code solvers.properties} keys:
     *     {@code solver.bitwuzla.timeout},
     *     {@code solver.bitwuzla.path}</li>
     * <li>Built-in defaults</li>
     * </ol>
     *
     * @return configuration resolved from environment
     */
    public static @NonNull BitwuzlaConfig fromEnvironment() {
        Builder configBuilder = builder();
        // A missing or unreadable properties resource yields null, and then only the environment
        // variable and the defaults apply.
        Properties props = loadProperties();

        if (props != null) {
            String timeoutProp = props.getProperty("solver.bitwuzla.timeout");
            // Blank values are ignored, so "solver.bitwuzla.timeout=" keeps the default of 5000
            // rather than failing.
            if (timeoutProp != null && !timeoutProp.isBlank()) {
                try {
                    // Whitespace is trimmed first, so " 10000 " parses. A negative number parses
                    // here but makes build() throw IllegalArgumentException.
                    configBuilder.timeoutMillis(Long.parseLong(timeoutProp.trim()));
                } catch (NumberFormatException ignored) {
                    // Fall through to default
                }
            }

            String pathProp = props.getProperty("solver.bitwuzla.path");
            if (pathProp != null && !pathProp.isBlank()) {
                // The path is not checked for existence here. A bad path only shows up when the
                // process is started.
                configBuilder.binaryPath(Path.of(pathProp.trim()));
            }
        }

        // Environment variable overrides have highest priority
        String envPath = System.getenv("JAVA_FV_BITWUZLA_PATH");
        // This runs after the properties, so the environment value replaces any
        // solver.bitwuzla.path. It only replaces the binary path, never the timeout.
        if (envPath != null && !envPath.isBlank()) {
            configBuilder.binaryPath(Path.of(envPath.trim()));
        }

        // This can throw if the properties file held a negative timeout.
        return configBuilder.build();
    }

    /**
     * Loads properties from the classpath {@code solvers.properties} resource.
     *
     * @return loaded properties, or null if the file is not found
     */
    private static @Nullable Properties loadProperties() {
        // The leading slash makes the lookup absolute from the classpath root rather than relative
        // to this package.
        try (InputStream input = BitwuzlaConfig.class.getResourceAsStream(PROPERTIES_PATH)) {
            if (input != null) {
                Properties props = new Properties();
                props.load(input);
                return props;
            }
        } catch (IOException ignored) {
            // File not found or unreadable -- use defaults
        }
        // An IOException while loading also ends here, so a half-read file is discarded as a
        // whole.
        return null;
    }

    /**
     * Creates a new builder initialized with default values.
     *
     * @return a new builder
     */
    public static @NonNull Builder builder() {
        return new Builder();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The class is final, so this pattern-match check keeps equals symmetric.
        if (!(obj instanceof BitwuzlaConfig other)) return false;
        return timeoutMillis == other.timeoutMillis
                && enableModels == other.enableModels
                && Objects.equals(binaryPath, other.binaryPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(timeoutMillis, enableModels, binaryPath);
    }

    @Override
    public String toString() {
        return "BitwuzlaConfig{"
                + "timeoutMillis=" + timeoutMillis
                + ", enableModels=" + enableModels
                + ", binaryPath=" + binaryPath
                + '}';
    }

    /**
     * Builder for {@link BitwuzlaConfig}.
     *
     * <p>All fields have defaults matching {@link BitwuzlaConfig#defaults()}:
     * {@code timeoutMillis=5000, enableModels=true, binaryPath=null}
     *
     * <p>Usage:
     * <pre>{@code
     * BitwuzlaConfig config = BitwuzlaConfig.builder()
     *     .timeoutMillis(10000)
     *     .enableModels(true)
     *     .build();
     * }</pre>
     */
    public static final class Builder {

        private long timeoutMillis = DEFAULT_TIMEOUT_MILLIS;
        private boolean enableModels = DEFAULT_ENABLE_MODELS;
        private @Nullable Path binaryPath;

        /**
         * Only code in this package can call new Builder(). Everyone else goes through builder().
         */
        Builder() {
            // Package-private constructor
        }

        /**
         * Sets the solver execution timeout in milliseconds.
         *
         * @param timeoutMillis timeout in milliseconds (must be >= 0)
         * @return this builder for method chaining
         */
        public @NonNull Builder timeoutMillis(long timeoutMillis) {
            // Not validated here. A negative value is rejected only when build() runs.
            this.timeoutMillis = timeoutMillis;
            return this;
        }

        /**
         * Sets whether to request model generation on sat.
         *
         * @param enableModels true to enable models (default), false to disable
         * @return this builder for method chaining
         */
        public @NonNull Builder enableModels(boolean enableModels) {
            this.enableModels = enableModels;
            return this;
        }

        /**
         * Sets the explicit path to the Bitwuzla binary.
         *
         * @param binaryPath path to the Bitwuzla binary, or null if not configured (default)
         * @return this builder for method chaining
         */
        public @NonNull Builder binaryPath(@Nullable Path binaryPath) {
            this.binaryPath = binaryPath;
            return this;
        }

        /**
         * Builds the configuration.
         *
         * @return a new {@link BitwuzlaConfig} with the configured values
         * @throws IllegalArgumentException if timeoutMillis is negative
         */
        public @NonNull BitwuzlaConfig build() {
            // A builder can be reused. Each build() call returns a separate instance built from
            // the current field values.
            return new BitwuzlaConfig(timeoutMillis, enableModels, binaryPath);
        }
    }
}
