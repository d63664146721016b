package io.github.cydebex.javafv.verification;

import io.github.cydebex.javafv.analyzer.concurrency.DataRaceResult;
import io.github.cydebex.javafv.analyzer.concurrency.GuardedByContract;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Outcome of the concurrency verification of one class (see
 * {@code smtlib.ConcurrencyVCGenerator#verifyConcurrency}).
 *
 * @param raceVCs the SMT-LIB fragments and markers for race freedom, lock pairing and wait/notify
 * @param inferredContracts the {@code @GuardedBy} contracts inferred from the locksets
 * @param dataRaceResult the per-field race verdicts
 * @param totalVCCount the number of VCs (fragments plus inferred contracts)
 * @param durationMs the time the verification took, in milliseconds
 */
public record ConcurrencyVerificationResult(
        @NonNull List<String> raceVCs,
        @NonNull List<GuardedByContract> inferredContracts,
        @NonNull DataRaceResult dataRaceResult,
        int totalVCCount,
        long durationMs) {

    /**
     * Compact constructor with null checks and defensive copies.
     */
    public ConcurrencyVerificationResult {
        // List.copyOf throws on null elements and detaches the record from later changes to the
        // caller's lists. The two counters are stored as given, with no range check.
        raceVCs = List.copyOf(Objects.requireNonNull(raceVCs, "raceVCs must not be null"));
        inferredContracts = List.copyOf(
            Objects.requireNonNull(inferredContracts, "inferredContracts must not be null"));
        Objects.requireNonNull(dataRaceResult, "dataRaceResult must not be null");
    }

    /**
     * Result for a class without concurrency primitives.
     *
     * @return an empty result with no VCs
     */
    public static @NonNull ConcurrencyVerificationResult empty() {
        // Zero VCs and zero duration, with no contracts and an empty race result.
        return new ConcurrencyVerificationResult(List.of(), List.of(), DataRaceResult.empty(), 0, 0L);
    }
}
