package io.github.cydebex.javafv.analyzer.concurrency;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Result of {@link StampedLockPairingAnalyzer}.
 *
 * @param regions    stamp regions found
 * @param violations descriptions of stamp mismatches (e.g. a write stamp released with
 *                   {@code unlockRead})
 */
public record StampedLockPairingResult(
        @NonNull List<StampedLockRegion> regions,
        @NonNull List<String> violations
) {
    /**
     * Compact constructor with validation and defensive copies.
     */
    public StampedLockPairingResult {
        Objects.requireNonNull(regions, "regions must not be null");
        Objects.requireNonNull(violations, "violations must not be null");
        // List.copyOf makes both lists unmodifiable. It throws NullPointerException on a null
        // element, so a null region or violation fails at construction.
        regions = List.copyOf(regions);
        violations = List.copyOf(violations);
    }
}
