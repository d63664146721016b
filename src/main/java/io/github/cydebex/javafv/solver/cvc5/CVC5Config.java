package io.github.cydebex.javafv.solver.cvc5;

import io.github.cydebex.javafv.solver.SolverConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Configuration for the CVC5 solver backend.
 *
 * <p>This configuration controls solver execution parameters including
 * timeout limits, model generation, unsat core extraction, and binary
 * path resolution.
 *
 * <p>Immutable and thread-safe. Instances are created via a builder pattern:
 * <pre>{@code
 * CVC5Config config = CVC5Config.builder()
 *     .timeoutMillis(10000)
 *     .enableModels(true)
 *     .enableUnsatCores(true)
 *     .build();
 * }</pre>
 *
 * <p>Supports loading configuration from environment variables and a properties file:
 * <ul>
 *   <li>{@code JAVA_FV_CVC5_PATH} - Custom path to CVC5 binary</li>
 *   <li>Properties file: {@code solvers.properties} with keys
 *       {@code solver.cvc5.timeout} and {@code solver.cvc5.path}</li>
 * </ul>
 *
 * @see SolverConfig
 */
public final class CVC5Config implements SolverConfig {

    /** Default timeout: 5 seconds in milliseconds. */
    private static final long DEFAULT_TIMEOUT_MILLIS = 5000;

    /** Default: enable model generation. */
    private static final boolean DEFAULT_ENABLE_MODELS = true;

    /** Default: enable unsat core generation. */
    private static final boolean DEFAULT_ENABLE_UNSAT_CORES = true;

    /** Properties file path. */
    private static final String PROPERTIES_PATH = "/solvers.properties";

    /**
     * All fields are final; together with the private constructor this makes instances immutable.
     */
    private final long timeoutMillis;
    private final boolean enableModels;
    private final boolean enableUnsatCores;
    private final @Nullable Path binaryPath;

    /**
     * Canonical constructor for the CVC5 solver configuration.
     *
     * @param timeoutMillis maximum time allowed for solving (must be >= 0)
     * @param enableModels whether to generate satisfying models
     * @param enableUnsatCores whether to generate unsatisfiable cores
     * @param binaryPath optional path to the CVC5 binary (null for default lookup)
     * @throws IllegalArgumentException if timeoutMillis is negative
     */
    private CVC5Config(
        final long timeoutMillis,
        final boolean enableModels,
        final boolean enableUnsatCores,
        final @Nullable Path binaryPath
    ) {
        // Zero is allowed; only negative values are rejected, for both the builder and defaults().
        if (timeoutMillis < 0) {
            throw new IllegalArgumentException(
                "timeoutMillis must be >= 0, got: " + timeoutMillis);
        }
        this.timeoutMillis = timeoutMillis;
        this.enableModels = enableModels;
        this.enableUnsatCores = enableUnsatCores;
        this.binaryPath = binaryPath;
    }

    @Override
    public long timeoutMillis() {
        return timeoutMillis;
    }

    @Override
    public @NonNull String solverName() {
        return "cvc5";
    }

    /**
     * Returns whether the solver should generate satisfying models.
     *
     * @return true if models should be generated, false otherwise
     */
    public boolean enableModels() {
        return enableModels;
    }

    /**
     * Returns whether the solver should generate unsatisfiable cores.
     *
     * @return true if unsat cores should be generated, false otherwise
     */
    public boolean enableUnsatCores() {
        return enableUnsatCores;
    }

    /**
     * Returns the custom binary path, or null if using default lookup.
     *
     * @return the binary path, or null for default platform/environment lookup
     */
    public @Nullable Path binaryPath() {
        return binaryPath;
    }

    /**
     * Creates a configuration with default values.
     *
     * <p>Defaults:
     * <ul>
     *   <li>timeoutMillis: 5000 (5 seconds)</li>
     *   <li>enableModels: true</li>
     *   <li>enableUnsatCores: true</li>
     *   <li>binaryPath: null (use environment/platform lookup)</li>
     * </ul>
     *
     * @return a configuration with default values
     */
    public static @NonNull CVC5Config defaults() {
        return new CVC5Config(
            DEFAULT_TIMEOUT_MILLIS,
            DEFAULT_ENABLE_MODELS,
            DEFAULT_ENABLE_UNSAT_CORES,
            null
        );
    }

    /**
     * Creates a configuration from environment variables and the optional
     * {@code solvers.properties} file.
     *
     * <p>Lookup order (highest to lowest priority):
     * <ol>
     *   <li>Environment variable {@code JAVA_FV_CVC5_PATH}</li>
     *   <li>Properties file {@code solvers.properties}</li>
     *   <li>Default values</li>
     * </ol>
     *
     * <p>Note: Models and unsat cores keep their default (enabled) values.
     *
     * @return a configuration with environment-specific values
     */
    public static @NonNull CVC5Config fromEnvironment() {
        // Starts from the defaults; properties and then the environment override them in that
        // order.
        final Builder builder = builder();

        // Load properties file first (lowest priority among non-defaults)
        final Properties props = loadProperties();
        // A missing or unreadable properties file leaves all defaults in place.
        if (props != null) {
            final String timeoutProp = props.getProperty("solver.cvc5.timeout");
            if (timeoutProp != null && !timeoutProp.isBlank()) {
                try {
                    // A non-numeric value keeps the default. A negative number parses, but then
                    // build() throws IllegalArgumentException.
                    builder.timeoutMillis(Long.parseLong(timeoutProp.trim()));
                } catch (final NumberFormatException ignored) {
                    // Invalid timeout value, keep default
                }
            }

            final String pathProp = props.getProperty("solver.cvc5.path");
            if (pathProp != null && !pathProp.isBlank()) {
                // May be overwritten by JAVA_FV_CVC5_PATH below.
                builder.binaryPath(Path.of(pathProp.trim()));
            }
        }

        // Environment variable (highest priority)
        final String envPath = System.getenv("JAVA_FV_CVC5_PATH");
        if (envPath != null && !envPath.isBlank()) {
            // Applied last so that it takes precedence over solver.cvc5.path.
            builder.binaryPath(Path.of(envPath.trim()));
        }

        return builder.build();
    }

    /**
     * Loads the solvers.properties file from the classpath.
     *
     * @return Properties object or null if file not found or cannot be loaded
     */
    private static @Nullable Properties loadProperties() {
        // The leading "/" makes the path absolute on the classpath rather than relative to this
        // class's package.
        try (InputStream is = CVC5Config.class.getResourceAsStream(PROPERTIES_PATH)) {
            if (is != null) {
                final Properties props = new Properties();
                props.load(is);
                return props;
            }
        } catch (final IOException ignored) {
            // Properties file cannot be loaded
        }
        // Reached both when the resource is absent and when loading fails, so callers cannot tell
        // the two cases apart.
        return null;
    }

    /**
     * Creates a new builder with default values.
     *
     * @return a new builder instance
     */
    public static @NonNull Builder builder() {
        return new Builder();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof CVC5Config other) {
            // Compares all four fields, the same ones that hashCode uses, so equal configurations
            // always hash the same.
            return Objects.equals(timeoutMillis, other.timeoutMillis)
                && Objects.equals(enableModels, other.enableModels)
                && Objects.equals(enableUnsatCores, other.enableUnsatCores)
                && Objects.equals(binaryPath, other.binaryPath);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(timeoutMillis, enableModels, enableUnsatCores, binaryPath);
    }

    @Override
    public String toString() {
        return "CVC5Config{" +
            "timeoutMillis=" + timeoutMillis +
            ", enableModels=" + enableModels +
            ", enableUnsatCores=" + enableUnsatCores +
            ", binaryPath=" + binaryPath +
            "}";
    }

    /**
     * Builder for {@link CVC5Config}.
     *
     * <p>Provides fluent API for constructing immutable configurations:
     * <pre>{@code
     * CVC5Config config = CVC5Config.builder()
     *     .timeoutMillis(10000)
     *     .enableModels(true)
     *     .enableUnsatCores(true)
     *     .binaryPath(Path.of("/usr/local/bin/cvc5"))
     *     .build();
     * }</pre>
     */
    public static final class Builder {
        /**
         * Starts with the same defaults as defaults(), so build() on an untouched builder equals
         * defaults().
         */
        private long timeoutMillis = DEFAULT_TIMEOUT_MILLIS;
        private boolean enableModels = DEFAULT_ENABLE_MODELS;
        private boolean enableUnsatCores = DEFAULT_ENABLE_UNSAT_CORES;
        private @Nullable Path binaryPath;

        /**
         * Package-private constructor; use {@link CVC5Config#builder()}.
         */
        Builder() {
        }

        /**
         * Sets the timeout for solving in milliseconds.
         *
         * @param millis the timeout in milliseconds (must be >= 0)
         * @return this builder
         */
        public @NonNull Builder timeoutMillis(final long millis) {
            // The value is not checked here; a negative timeout is rejected only when build() is
            // called.
            this.timeoutMillis = millis;
            return this;
        }

        /**
         * Sets whether to generate satisfying models.
         *
         * @param enable true to generate models, false otherwise
         * @return this builder
         */
        public @NonNull Builder enableModels(final boolean enable) {
            this.enableModels = enable;
            return this;
        }

        /**
         * Sets whether to generate unsatisfiable cores.
         *
         * @param enable true to generate unsat cores, false otherwise
         * @return this builder
         */
        public @NonNull Builder enableUnsatCores(final boolean enable) {
            this.enableUnsatCores = enable;
            return this;
        }

        /**
         * Sets the custom path to the CVC5 binary.
         *
         * <p>If null, the solver will use environment variables or bundled binary.
         *
         * @param path the path to the CVC5 binary, or null for default
         * @return this builder
         */
        public @NonNull Builder binaryPath(final @Nullable Path path) {
            this.binaryPath = path;
            return this;
        }

        /**
         * Builds and returns an immutable {@link CVC5Config} instance.
         *
         * @return a new immutable configuration
         * @throws IllegalArgumentException if timeoutMillis is negative
         */
        public @NonNull CVC5Config build() {
            // Each call creates a new instance, so one builder can produce several independent
            // configurations.
            return new CVC5Config(
                timeoutMillis,
                enableModels,
                enableUnsatCores,
                binaryPath
            );
        }
    }
}
