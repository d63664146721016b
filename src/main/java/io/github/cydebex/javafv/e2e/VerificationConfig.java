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
    /**
     * Canonical constructor with validation.
     */
    public VerificationConfig {
        Objects.requireNonNull(timeout, "timeout must not be null");
        // Zero and negative timeouts are rejected, so a run always gets some time. No upper bound
        // is checked.
        if (timeout.isNegative() || timeout.isZero()) {
            throw new IllegalArgumentException("timeout must be positive: " + timeout);
        }
    }
}
