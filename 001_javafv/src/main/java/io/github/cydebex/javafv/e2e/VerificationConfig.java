package io.github.cydebex.javafv.e2e;

import java.time.Duration;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Configuration of one {@link VerificationRunner#run(ProjectInfo, VerificationConfig)} call.
 *
 * @param timeout                 how long the whole project may take before the run is cancelled
 * @param collectPartialOnTimeout whether a timed-out run returns the results gathered so far
 */
public record VerificationConfig(
        @NonNull Duration timeout,
        boolean collectPartialOnTimeout
) {
    /** Default project timeout. */
    public static final Duration DEFAULT_TIMEOUT = Duration.ofMinutes(5);

    /**
     * Canonical constructor with validation.
     */
    public VerificationConfig {
        Objects.requireNonNull(timeout, "timeout must not be null");
        if (timeout.isNegative() || timeout.isZero()) {
            throw new IllegalArgumentException("timeout must be positive: " + timeout);
        }
    }

    /**
     * Returns the default configuration: a five-minute timeout, partial results on timeout.
     *
     * @return default configuration
     */
    public static @NonNull VerificationConfig defaults() {
        return new VerificationConfig(DEFAULT_TIMEOUT, true);
    }
}
