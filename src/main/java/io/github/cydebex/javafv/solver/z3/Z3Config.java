package io.github.cydebex.javafv.solver.z3;

import io.github.cydebex.javafv.solver.SolverConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Configuration for the Z3 SMT solver, loaded from {@code solvers.properties}.
 *
 * <p>All fields are immutable once built.</p>
 *
 * <p><b>Loading precedence (highest to lowest):</b></p>
 * <ol>
 *   <li>Programmatic overrides via {@link Builder}</li>
 *   <li>Classpath {@code solvers.properties} key {@code solver.z3.timeout}</li>
 *   <li>Built-in defaults</li>
 * </ol>
 *
 * <p>Example usage:</p>
 * <pre>{@code
 * Z3Config config = Z3Config.fromEnvironment();
 *
 * Z3Config config = Z3Config.builder()
 *     .timeoutMillis(10_000L)
 *     .build();
 * }</pre>
 */
public final class Z3Config implements SolverConfig {

    private static final long DEFAULT_TIMEOUT_MILLIS = 5_000L;
    private static final boolean DEFAULT_ENABLE_MODELS = true;
    private static final boolean DEFAULT_ENABLE_UNSAT_CORES = true;

    private static final String PROPERTIES_PATH = "/solvers.properties";

    private final long timeoutMillis;
    private final boolean enableModels;
    private final boolean enableUnsatCores;

    /**
     * Private constructor — use {@link #builder()} or {@link #fromEnvironment()}.
     *
     * @param timeoutMillis    per-check timeout in milliseconds; must be &gt;= 0
     * @param enableModels     whether Z3 should produce models for SAT results
     * @param enableUnsatCores whether Z3 should produce unsat cores for UNSAT results
     */
    private Z3Config(long timeoutMillis, boolean enableModels, boolean enableUnsatCores) {
        if (timeoutMillis < 0) {
            throw new IllegalArgumentException(
                    "timeoutMillis must be >= 0, got: " + timeoutMillis);
        }
        this.timeoutMillis = timeoutMillis;
        this.enableModels = enableModels;
        this.enableUnsatCores = enableUnsatCores;
    }

    /**
     * Returns the per-check timeout in milliseconds.
     *
     * @return timeout in milliseconds
     */
    @Override
    public long timeoutMillis() {
        return timeoutMillis;
    }

    /**
     * Returns the canonical Z3 solver identifier.
     *
     * @return {@code "z3"}
     */
    @Override
    public @NonNull String solverName() {
        return "z3";
    }

    /**
     * Returns whether Z3 should produce satisfying models.
     *
     * @return {@code true} if models are enabled
     */
    public boolean enableModels() {
        return enableModels;
    }

    /**
     * Returns whether Z3 should produce unsat cores.
     *
     * @return {@code true} if unsat cores are enabled
     */
    public boolean enableUnsatCores() {
        return enableUnsatCores;
    }

    /**
     * Returns a config with all default values (5-second timeout, models and unsat cores enabled).
     *
     * @return default config instance
     */
    public static @NonNull Z3Config defaults() {
        return new Z3Config(DEFAULT_TIMEOUT_MILLIS, DEFAULT_ENABLE_MODELS, DEFAULT_ENABLE_UNSAT_CORES);
    }

    /**
     * Loads configuration from the classpath {@code solvers.properties} file.
     *
     * <p>Properties file key: {@code solver.z3.timeout}</p>
     *
     * @return config loaded from properties or defaults; never {@code null}
     */
    public static @NonNull Z3Config fromEnvironment() {
        final var builder = builder();

        final Properties props = loadProperties();
        if (props != null) {
            final String timeoutProp = props.getProperty("solver.z3.timeout");
            if (timeoutProp != null && !timeoutProp.isBlank()) {
                try {
                    // An explicit negative value parses fine here and makes build throw
                    // IllegalArgumentException.
                    builder.timeoutMillis(Long.parseLong(timeoutProp.trim()));
                } catch (final NumberFormatException ignored) {
                    // Property file has invalid value — keep current default
                }
            }
        }

        return builder.build();
    }

    /**
     * Attempts to load {@code solvers.properties} from the classpath.
     *
     * @return loaded properties, or {@code null} if the file is not present or unreadable
     */
    private static Properties loadProperties() {
        // The leading slash makes the lookup relative to the classpath root rather than to this
        // class's package.
        try (final InputStream is = Z3Config.class.getResourceAsStream(PROPERTIES_PATH)) {
            if (is != null) {
                final Properties props = new Properties();
                props.load(is);
                return props;
            }
        } catch (final IOException ignored) {
            // Properties file unreadable — proceed with defaults
        }
        return null;
    }

    /**
     * Creates a new builder for constructing {@code Z3Config} instances.
     *
     * @return a fresh builder with default values
     */
    public static @NonNull Builder builder() {
        return new Builder();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Only the three settings are compared, so two configs built separately with equal values
        // are equal and hash alike.
        if (obj instanceof Z3Config other) {
            return timeoutMillis == other.timeoutMillis
                    && enableModels == other.enableModels
                    && enableUnsatCores == other.enableUnsatCores;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(timeoutMillis, enableModels, enableUnsatCores);
    }

    @Override
    public String toString() {
        return "Z3Config{"
                + "timeoutMillis=" + timeoutMillis
                + ", enableModels=" + enableModels
                + ", enableUnsatCores=" + enableUnsatCores
                + '}';
    }

    /**
     * Builder for {@link Z3Config}.
     */
    public static final class Builder {

        private long timeoutMillis = DEFAULT_TIMEOUT_MILLIS;
        private boolean enableModels = DEFAULT_ENABLE_MODELS;
        private boolean enableUnsatCores = DEFAULT_ENABLE_UNSAT_CORES;

        private Builder() {
        }

        /**
         * Sets the per-check timeout in milliseconds.
         *
         * @param timeoutMillis timeout; must be &gt;= 0
         * @return this builder for chaining
         */
        public @NonNull Builder timeoutMillis(final long timeoutMillis) {
            // Not checked here; a negative value is rejected only when build calls the
            // constructor.
            this.timeoutMillis = timeoutMillis;
            return this;
        }

        /**
         * Sets whether Z3 should produce satisfying models.
         *
         * @param enableModels {@code true} to enable model production
         * @return this builder for chaining
         */
        public @NonNull Builder enableModels(final boolean enableModels) {
            this.enableModels = enableModels;
            return this;
        }

        /**
         * Sets whether Z3 should produce unsat cores.
         *
         * @param enableUnsatCores {@code true} to enable unsat core production
         * @return this builder for chaining
         */
        public @NonNull Builder enableUnsatCores(final boolean enableUnsatCores) {
            this.enableUnsatCores = enableUnsatCores;
            return this;
        }

        /**
         * Builds and returns the {@link Z3Config} instance.
         *
         * @return new config instance; never {@code null}
         * @throws IllegalArgumentException if {@code timeoutMillis} is negative
         */
        public @NonNull Z3Config build() {
            return new Z3Config(timeoutMillis, enableModels, enableUnsatCores);
        }
    }
}
