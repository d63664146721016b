package io.github.cydebex.javafv.analyzer.concurrency;

import io.github.cydebex.javafv.analyzer.crossfile.ProjectAnalysisStore;
import io.github.cydebex.javafv.analyzer.crossfile.ProjectCallGraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Detects data races arising from cross-method lock propagation.
 *
 * <p>Analyzes each field accessed along cross-method call paths. If the field
 * is written and one lock is held on every path, the field is considered
 * race-free; if no lock is common to all paths, a race is reported.</p>
 *
 * @see CrossMethodLocksetPropagator
 */
public final class CrossMethodRaceDetector {

    private final CrossMethodLocksetPropagator propagator;
    private final ProjectCallGraph callGraph;
    private final ProjectAnalysisStore store;

    /**
     * Constructs a cross-method race detector.
     *
     * @param propagator the lockset propagator
     * @param callGraph the project call graph
     * @param store the analysis store
     */
    public CrossMethodRaceDetector(
            @NonNull CrossMethodLocksetPropagator propagator,
            @NonNull ProjectCallGraph callGraph,
            @NonNull ProjectAnalysisStore store) {
        this.propagator = Objects.requireNonNull(propagator, "propagator must not be null");
        this.callGraph = Objects.requireNonNull(callGraph, "callGraph must not be null");
        this.store = Objects.requireNonNull(store, "store must not be null");
    }

    /**
     * Detects cross-method data races for all fields in the given accesses.
     *
     * <p>For each field accessed via cross-method paths:
     * <ul>
     *   <li>If all accesses are reads -> race-free</li>
     *   <li>If ONE lock is held on ALL paths -> race-free</li>
     *   <li>If no lock is common to all paths and there is a write -> race found</li>
     * </ul>
     * The result is then merged with the intra-method verdict for the field.
     * </p>
     *
     * @param contexts the per-method lock contexts
     * @param effectiveAccesses the cross-method field accesses with effective lock sets
     * @param intraMethodResult the intra-method race check result (complementary)
     * @return cross-method race detection result
     */
    public @NonNull CrossMethodRaceResult detect(
            @NonNull Map<String, MethodLockContext> contexts,
            @NonNull List<CrossMethodFieldAccess> effectiveAccesses,
            @NonNull DataRaceResult intraMethodResult) {
        Objects.requireNonNull(contexts, "contexts must not be null");
        Objects.requireNonNull(effectiveAccesses, "effectiveAccesses must not be null");
        Objects.requireNonNull(intraMethodResult, "intraMethodResult must not be null");

        // With no cross-method accesses every field is intra-only and keeps its intra-method
        // verdict, as in the loop below.
        if (effectiveAccesses.isEmpty()) {
            return new CrossMethodRaceResult(
                intraMethodResult.perFieldVerdicts(),
                List.of(),
                List.of(),
                intraMethodResult.perFieldVerdicts().size()
            );
        }

        // Group accesses by field key
        var byField = groupByField(effectiveAccesses);

        var crossVerdicts = new LinkedHashMap<String, RaceVerificationStatus>();
        var unprotected = new ArrayList<CrossMethodFieldAccess>();
        var protectedList = new ArrayList<CrossMethodFieldAccess>();

        for (var entry : byField.entrySet()) {
            var fieldKey = entry.getKey();
            var accesses = entry.getValue();

            // The output lists are filled as a side effect, so protected and unprotected accesses
            // accumulate across all fields.
            var crossVerdict = computeFieldVerdict(fieldKey, accesses, unprotected, protectedList);

            // Merge with complementary intra-method verdict
            var finalVerdict = mergeWithIntraMethod(fieldKey, crossVerdict, intraMethodResult);
            crossVerdicts.put(fieldKey, finalVerdict);
        }

        // Also include intra-method-only fields (not covered by cross-method analysis)
        for (var entry : intraMethodResult.perFieldVerdicts().entrySet()) {
            if (!crossVerdicts.containsKey(entry.getKey())) {
                // Intra-only fields keep their original verdict unmerged; cross entries come
                // first, then these in intra map order.
                crossVerdicts.put(entry.getKey(), entry.getValue());
            }
        }

        return new CrossMethodRaceResult(
            crossVerdicts,
            unprotected,
            protectedList,
            crossVerdicts.size()
        );
    }

    /**
     * Computes the verdict for a single field across all its accesses.
     *
     * @param fieldKey the field identifier
     * @param accesses all cross-method accesses to this field
     * @param unprotectedOut output list for unprotected accesses
     * @param protectedOut output list for protected accesses
     * @return the race verification status for this field
     */
    private @NonNull RaceVerificationStatus computeFieldVerdict(
            @NonNull String fieldKey,
            @NonNull List<CrossMethodFieldAccess> accesses,
            @NonNull List<CrossMethodFieldAccess> unprotectedOut,
            @NonNull List<CrossMethodFieldAccess> protectedOut) {

        boolean hasWrite = false;
        Set<String> commonLocks = null;

        for (var access : accesses) {
            var locks = access.effectiveLockSet();
            boolean isProtected = !locks.isEmpty();
            // Only a lock held on every path guards the field; paths holding different locks do
            // not exclude each other.
            if (commonLocks == null) {
                commonLocks = new HashSet<>(locks);
            } else {
                commonLocks.retainAll(locks);
            }

            if (access.fieldAccess().isWrite()) {
                hasWrite = true;
            }

            // Determine if this access is truly protected
            // For writes: requires a non-empty lock set
            // For reads on a write-containing field: also requires a non-empty lock set
            // (a read without lock while another path writes is still a data race)
            if (isProtected) {
                protectedOut.add(access);
            } else {
                unprotectedOut.add(access);
            }
        }

        // Read-only fields are race-free by nature
        if (!hasWrite) {
            return new RaceVerificationStatus.RaceFree(
                "All cross-method accesses to '" + fieldKey + "' are reads",
                RaceVerificationStatus.RaceFree.RaceFreeReason.THREAD_CONFINED
            );
        }

        // Case 1: One lock is held on every path
        // -> race-free by lock protection
        if (!commonLocks.isEmpty()) {
            return new RaceVerificationStatus.RaceFree(
                "All cross-method accesses to '" + fieldKey + "' hold a common lock",
                RaceVerificationStatus.RaceFree.RaceFreeReason.SYNCHRONIZED_ACCESS
            );
        }

        // Case 2: No lock is common to all paths and there is a write
        // -> reported as a race
        if (hasWrite) {
            return new RaceVerificationStatus.RaceFound(
                List.of(),
                "Cross-method race on '" + fieldKey + "': no lock is held on every path"
            );
        }

        // Case 3: Cannot determine
        return new RaceVerificationStatus.Unverified(
            "Cross-method analysis inconclusive for '" + fieldKey + "'",
            RaceVerificationStatus.Unverified.UnverifiedReason.INTER_PROCEDURAL_ESCAPE
        );
    }

    /**
     * Merges cross-method verdict with complementary intra-method verdict.
     *
     * <p>Merge rules:
     * <ul>
     *   <li>No intra verdict: uses cross verdict</li>
     *   <li>Intra=RACE_FREE for a reason other than locking (volatile, final, ...): uses intra verdict</li>
     *   <li>Cross=RACE_FREE: uses cross verdict, unless the intra race involves a read
     *       (cross-method paths carry only writes, so they cannot clear it)</li>
     *   <li>Cross=RACE_FOUND: uses cross verdict</li>
     *   <li>Otherwise: uses intra verdict</li>
     * </ul>
     * </p>
     *
     * @param fieldKey the field identifier
     * @param crossVerdict the cross-method verdict
     * @param intraResult the intra-method race result
     * @return the merged verdict
     */
    private @NonNull RaceVerificationStatus mergeWithIntraMethod(
            @NonNull String fieldKey,
            @NonNull RaceVerificationStatus crossVerdict,
            @NonNull DataRaceResult intraResult) {
        var intraVerdict = intraResult.perFieldVerdicts().get(fieldKey);
        if (intraVerdict == null) {
            return crossVerdict;
        }

        // A race-free verdict the field itself proves (volatile, final, atomic, ...) holds whatever
        // locks the paths hold; cross-method analysis sees only locks.
        if (intraVerdict instanceof RaceVerificationStatus.RaceFree free
                && free.reason() != RaceVerificationStatus.RaceFree.RaceFreeReason.SYNCHRONIZED_ACCESS) {
            return intraVerdict;
        }

        // A lock common to all paths takes precedence, unless the intra-method race involves a
        // read: the cross-method paths carry only writes, not the reads that race with them
        if (crossVerdict.isRaceFree() && !(intraVerdict instanceof RaceVerificationStatus.RaceFound found
                && found.conflictingAccesses().stream().anyMatch(access -> !access.isWrite()))) {
            return crossVerdict;
        }

        // If cross-method found a race, that takes precedence
        if (crossVerdict.isRaceFound()) {
            return crossVerdict;
        }

        // Cross-method was inconclusive; fall back to the intra-method verdict
        return intraVerdict;
    }

    /**
     * Groups cross-method field accesses by their target field key.
     *
     * @param accesses the accesses to group
     * @return map from field key to list of accesses
     */
    private static @NonNull Map<String, List<CrossMethodFieldAccess>> groupByField(
            @NonNull List<CrossMethodFieldAccess> accesses) {
        var result = new HashMap<String, List<CrossMethodFieldAccess>>();
        for (var access : accesses) {
            result.computeIfAbsent(access.fieldAccess().fieldKey(), k -> new ArrayList<>())
                  .add(access);
        }
        return result;
    }
}
