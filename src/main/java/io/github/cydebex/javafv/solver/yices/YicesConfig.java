package io.github.cydebex.javafv.solver.yices;

import io.github.cydebex.javafv.solver.SolverConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Immutable configuration for the Yices solver backend.
 *
 * <p>Contains settings for the solver, including timeout,
 * model generation, and unsat core extraction.
 *
 * @see SolverConfig
 */
public final class YicesConfig implements SolverConfig {

    private static final long DEFAULT_TIMEOUT_MILLIS = 5000L;
    private static final boolean DEFAULT_ENABLE_MODELS = true;
    private static final boolean DEFAULT_ENABLE_UNSAT_CORES = false;
    private static final String PROPERTIES_PATH = "/solvers.properties";

    private final long timeoutMillis;
    private final boolean enableModels;
    private final boolean enableUnsatCores;
    private final @Nullable Path binaryPath;

    private YicesConfig(
            final long timeoutMillis,
            final boolean enableModels,
            final boolean enableUnsatCores,
            final @Nullable Path binaryPath) {
        // Zero is accepted; only negative values are rejected, and this check also guards values
        // set through the Builder, which does not validate.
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
        return "yices";
    }

    @Override
    public boolean enableModels() {
        return enableModels;
    }

    @Override
    public boolean enableUnsatCores() {
        return enableUnsatCores;
    }

    /**
     * Optional path to the Yices binary.
     *
     * <p>If {@code null}, {@link YicesBinaryResolver} resolves the binary
     * from the environment, the system PATH or the classpath.
     *
     * @return optional explicit path to the Yices binary, or {@code null}
     */
    public @Nullable Path binaryPath() {
        return binaryPath;
    }

    /**
     * Create a config with default values.
     *
     * <ul>
     *   <li>timeoutMillis: 5000 (5 seconds)</li>
     *   <li>enableModels: true</li>
     *   <li>enableUnsatCores: false</li>
     *   <li>binaryPath: null (resolved automatically)</li>
     * </ul>
     *
     * @return default configuration
     */
    public static @NonNull YicesConfig defaults() {
        return new YicesConfig(
                DEFAULT_TIMEOUT_MILLIS,
                DEFAULT_ENABLE_MODELS,
                DEFAULT_ENABLE_UNSAT_CORES,
                null);
    }

    /**
     * Create a config from environment properties.
     *
     * <p>First loads from {@code solvers.properties} classpath resource,
     * then overrides with environment variables. Environment variables
     * take precedence over properties file values.
     *
     * <p>Supported properties:</p>
     * <ul>
     *   <li>{@code solver.yices.timeout} -- timeout in milliseconds (Long)</li>
     *   <li>{@code solver.yices.path} -- explicit path to Yices binary (String)</li>
     * </ul>
     *
     * <p>Supported environment variables (take precedence):</p>
     * <ul>
     *   <li>{@code JAVA_FV_YICES_PATH} -- explicit path to Yices binary (String)</li>
     * </ul>
     *
     * @return config from environment, using defaults for missing values
     */
    public static @NonNull YicesConfig fromEnvironment() {
        final Builder b = builder();

        // First load from properties file
        final Properties props = loadProperties();
        if (props != null) {
            final String timeoutProp = props.getProperty("solver.yices.timeout");
            if (timeoutProp != null && !timeoutProp.isBlank()) {
                try {
                    // A malformed number is skipped silently and the default 5000 ms stays; a
                    // negative number passes parsing and makes build throw
                    // IllegalArgumentException.
                    b.timeoutMillis(Long.parseLong(timeoutProp.trim()));
                } catch (final NumberFormatException e) {
                    // use default, ignore malformed property
                }
            }

            final String pathProp = props.getProperty("solver.yices.path");
            if (pathProp != null && !pathProp.isBlank()) {
                b.binaryPath(Path.of(pathProp.trim()));
            }
        }

        // Then override with environment variable (takes precedence)
        final String envPath = System.getenv("JAVA_FV_YICES_PATH");
        if (envPath != null && !envPath.isBlank()) {
            // Overrides solver.yices.path, so the environment wins when both are set;
            // YicesBinaryResolver would then pick it up as the configured path.
            b.binaryPath(Path.of(envPath.trim()));
        }

        return b.build();
    }

    /**
     * Load the solvers.properties file from classpath.
     *
     * @return the loaded properties, or {@code null} if not found
     */
    private static @Nullable Properties loadProperties() {
        // The leading slash makes the lookup absolute from the classpath root rather than relative
        // to this class's package.
        try (final InputStream is = YicesConfig.class.getResourceAsStream(PROPERTIES_PATH)) {
            if (is != null) {
                final Properties props = new Properties();
                props.load(is);
                return props;
            }
        } catch (final IOException e) {
            // properties file unreadable, return null
        }
        // Reached both when the resource is absent and when it cannot be read, so callers cannot
        // tell the two apart.
        return null;
    }

    /**
     * Create a new builder with default values.
     *
     * @return new builder instance
     */
    public static @NonNull Builder builder() {
        return new Builder();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof YicesConfig other) {
            // binaryPath may be null, hence Objects.equals; the timeout is compared exactly, so
            // 5000 and 5001 differ.
            return timeoutMillis == other.timeoutMillis
                    && enableModels == other.enableModels
                    && enableUnsatCores == other.enableUnsatCores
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
        return "YicesConfig{" +
                "timeoutMillis=" + timeoutMillis +
                ", enableModels=" + enableModels +
                ", enableUnsatCores=" + enableUnsatCores +
                ", binaryPath=" + binaryPath +
                '}';
    }

    /**
     * Builder for {@link YicesConfig}.
     */
    public static final class Builder {

        private long timeoutMillis = DEFAULT_TIMEOUT_MILLIS;
        private boolean enableModels = DEFAULT_ENABLE_MODELS;
        private boolean enableUnsatCores = DEFAULT_ENABLE_UNSAT_CORES;
        private @Nullable Path binaryPath;

        /**
         * Package-private so outside code goes through YicesConfig.builder().
         */
        Builder() {
            // use factory method
        }

        /**
         * Set the solver timeout in milliseconds.
         *
         * @param timeoutMillis timeout in milliseconds, must be {@code >= 0}
         * @return this builder
         */
        public @NonNull Builder timeoutMillis(final long timeoutMillis) {
            // Not validated here; a negative value is only rejected when build() runs.
            this.timeoutMillis = timeoutMillis;
            return this;
        }

        /**
         * Enable or disable model generation.
         *
         * @param enableModels true to generate models for sat queries
         * @return this builder
         */
        public @NonNull Builder enableModels(final boolean enableModels) {
            this.enableModels = enableModels;
            return this;
        }

        /**
         * Enable or disable unsat core extraction.
         *
         * @param enableUnsatCores true to request unsat cores for unsat queries
         * @return this builder
         */
        public @NonNull Builder enableUnsatCores(final boolean enableUnsatCores) {
            this.enableUnsatCores = enableUnsatCores;
            return this;
        }

        /**
         * Set the explicit path to the Yices binary.
         *
         * @param binaryPath path to the Yices binary, or {@code null} for auto-resolution
         * @return this builder
         */
        public @NonNull Builder binaryPath(final @Nullable Path binaryPath) {
            this.binaryPath = binaryPath;
            return this;
        }

        /**
         * Build the configuration.
         *
         * @return an immutable {@link YicesConfig} instance
         */
        public @NonNull YicesConfig build() {
            return new YicesConfig(timeoutMillis, enableModels, enableUnsatCores, binaryPath);
        }
    }
}
