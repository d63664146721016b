package io.github.cydebex.javafv.analyzer.concurrency;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Result of cross-method data race detection.
 *
 * <p>Contains per-field race verdicts derived from cross-method lock
 * propagation analysis. Complementary to
 * {@link DataRaceResult} which handles intra-method analysis.</p>
 *
 * @param fieldVerdicts per-field race verification status
 * @param unprotectedAccesses accesses without cross-method lock protection
 * @param protectedAccesses accesses with a non-empty effective lock set
 * @param totalFieldsAnalyzed total number of fields analyzed
 */
public record CrossMethodRaceResult(
        @NonNull Map<String, RaceVerificationStatus> fieldVerdicts,
        @NonNull List<CrossMethodFieldAccess> unprotectedAccesses,
        @NonNull List<CrossMethodFieldAccess> protectedAccesses,
        int totalFieldsAnalyzed) {

    /**
     * Compact constructor with null checks and defensive copies.
     *
     * @param fieldVerdicts the per-field verdicts
     * @param unprotectedAccesses the unprotected accesses
     * @param protectedAccesses the protected accesses
     * @param totalFieldsAnalyzed the total field count
     */
    public CrossMethodRaceResult {
        Objects.requireNonNull(fieldVerdicts, "fieldVerdicts must not be null");
        Objects.requireNonNull(unprotectedAccesses, "unprotectedAccesses must not be null");
        Objects.requireNonNull(protectedAccesses, "protectedAccesses must not be null");
        // Map.copyOf and List.copyOf reject null keys, values and elements, and the map copy has
        // no defined iteration order.
        fieldVerdicts = Map.copyOf(fieldVerdicts);
        unprotectedAccesses = List.copyOf(unprotectedAccesses);
        protectedAccesses = List.copyOf(protectedAccesses);
    }

    /**
     * Returns an empty result.
     *
     * @return empty cross-method race result
     */
    public static @NonNull CrossMethodRaceResult empty() {
        return new CrossMethodRaceResult(
            Map.of(),
            List.of(),
            List.of(),
            0
        );
    }
}
