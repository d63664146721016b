package io.github.cydebex.javafv.analyzer.concurrency;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Result of lock pairing analysis.
 *
 * <p>Contains identified {@link LockRegion} pairs and any
 * {@link LockPairingViolation} detected during analysis.
 *
 * @param regions    identified valid lock-unlock pairs
 * @param violations detected pairing violations (empty if correct)
 */
public record LockPairingResult(
        @NonNull List<LockRegion> regions,
        @NonNull List<LockPairingViolation> violations
) {
    /**
     * Compact constructor with validation.
     */
    public LockPairingResult {
        Objects.requireNonNull(regions, "regions must not be null");
        Objects.requireNonNull(violations, "violations must not be null");
        // The lists are copied so later changes to the caller's lists never affect this result;
        // List.copyOf also rejects null elements.
        regions = List.copyOf(regions);
        violations = List.copyOf(violations);
    }

    /**
     * Returns true if no lock pairing violations were detected.
     */
    public boolean isCorrect() {
        // A result can be correct with zero regions, for example when the method has no lock
        // operations.
        return violations.isEmpty();
    }

    /**
     * Returns the number of verified lock regions.
     */
    public int regionCount() {
        // This counts only verified pairs, not lock calls, so violating locks are excluded.
        return regions.size();
    }
}
