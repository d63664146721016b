package io.github.cydebex.javafv.analyzer.concurrency;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Computes the Eraser lockset algorithm on a set of field accesses.
 *
 * <p>The analyzer determines which locks protect each shared mutable field
 * by intersecting the locksets held at every access point. If the resulting
 * lockset is empty, no single lock protects all accesses to that field,
 * indicating a potential data race.
 *
 * <h2>Lock ID Normalization</h2>
 * <p>Lock identifiers are normalized by stripping the "this." prefix from
 * field-based locks. This ensures that {@code this.lock} and {@code lock}
 * refer to the same lock when turning the field's locks into a set.
 *
 * @see FieldLockset
 * @see LocksetInfo
 */
public final class LocksetAnalyzer {

    /**
     * Performs lockset analysis on the given field accesses.
     *
     * @param fieldAccesses   all field accesses to analyze
     * @param monitorResult   monitor analysis result (synchronized blocks/methods)
     * @param lockPairingResult lock pairing result (explicit Lock regions)
     * @return complete lockset information for all fields
     * @throws NullPointerException if any argument is null
     */
    @NonNull
    public LocksetInfo analyze(@NonNull final List<FieldAccessRecord> fieldAccesses,
                                @NonNull final MonitorAnalysisResult monitorResult,
                                @NonNull final LockPairingResult lockPairingResult) {
        Objects.requireNonNull(fieldAccesses, "fieldAccesses must not be null");
        Objects.requireNonNull(monitorResult, "monitorResult must not be null");
        Objects.requireNonNull(lockPairingResult, "lockPairingResult must not be null");

        // Collect all lock IDs from monitor and lock pairing results
        final Set<String> allLocks = collectAllLockIds(monitorResult, lockPairingResult);

        // Group accesses by field key
        final Map<String, List<FieldAccessRecord>> accessesByField = groupByField(fieldAccesses);

        // Compute lockset for each field
        final Map<String, FieldLockset> fieldLocksets = new LinkedHashMap<>();
        for (final var entry : accessesByField.entrySet()) {
            final String fieldKey = entry.getKey();
            final List<FieldAccessRecord> accesses = entry.getValue();

            // Start with all locks, intersect with locks held at each access (Eraser algorithm)
            Set<String> candidateLockset = new HashSet<>(allLocks);
            final List<LocksetAccessInfo> accessInfos = new ArrayList<>();

            for (final var access : accesses) {
                final Set<String> heldLocks = getLocksHeldAt(access, monitorResult, lockPairingResult);
                // One unprotected access empties the candidate set, and an empty set marks the
                // field as potentially racy.
                candidateLockset.retainAll(heldLocks);
                accessInfos.add(new LocksetAccessInfo(access, heldLocks));
            }

            fieldLocksets.put(fieldKey, new FieldLockset(
                    fieldKey,
                    Set.copyOf(candidateLockset),
                    List.copyOf(accessInfos)));
        }

        // Map.copyOf loses the insertion order kept by the LinkedHashMap.
        return new LocksetInfo(Map.copyOf(fieldLocksets), Set.copyOf(allLocks));
    }

    /**
     * Collects all unique lock IDs from monitor analysis and lock pairing results.
     */
    @NonNull
    private Set<String> collectAllLockIds(@NonNull final MonitorAnalysisResult monitorResult,
                                           @NonNull final LockPairingResult lockPairingResult) {
        final Set<String> allLocks = new HashSet<>();

        // Add synchronized monitor IDs
        for (final MonitorRegion region : monitorResult.regions()) {
            allLocks.add(normalizeLockId(region.monitorId()));
        }

        // Add explicit Lock IDs
        for (final LockRegion region : lockPairingResult.regions()) {
            allLocks.add(normalizeLockId(region.lockExpression()));
        }

        return allLocks;
    }

    /**
     * Groups field accesses by their field key.
     */
    @NonNull
    private Map<String, List<FieldAccessRecord>> groupByField(
            @NonNull final List<FieldAccessRecord> fieldAccesses) {
        final Map<String, List<FieldAccessRecord>> grouped = new LinkedHashMap<>();
        for (final var access : fieldAccesses) {
            // The key is the receiver text followed by the field name; a bare "x" is recorded with
            // the receiver "this", so "this.x" and "x" accesses share the key "this.x".
            final String fieldKey = access.receiverExpression() + "." + access.variableName();
            grouped.computeIfAbsent(fieldKey, k -> new ArrayList<>()).add(access);
        }
        return grouped;
    }

    /**
     * Determines which locks are held at a specific field access point.
     *
     * <p>A lock is "held" at an access if the access location falls within
     * the lock region (between lock and unlock operations).
     */
    @NonNull
    private Set<String> getLocksHeldAt(@NonNull final FieldAccessRecord access,
                                        @NonNull final MonitorAnalysisResult monitorResult,
                                        @NonNull final LockPairingResult lockPairingResult) {
        final Set<String> heldLocks = new HashSet<>();

        // Check monitor regions
        for (final MonitorRegion region : monitorResult.regions()) {
            // Monitor protection uses membership in the region's recorded accesses, while explicit
            // locks use line ranges below.
            if (region.allProtectedAccesses().contains(access)) {
                heldLocks.add(normalizeLockId(region.monitorId()));
            }
        }

        // Check lock regions by source location overlap
        for (final LockRegion region : lockPairingResult.regions()) {
            if (isAccessWithinLockRegion(access, region)) {
                heldLocks.add(normalizeLockId(region.lockExpression()));
            }
        }

        return heldLocks;
    }

    /**
     * Checks if a field access falls within a lock region by source line range.
     */
    private boolean isAccessWithinLockRegion(@NonNull final FieldAccessRecord access,
                                              @NonNull final LockRegion region) {
        final int accessLine = access.location().line();
        final int lockLine = region.lockLocation().line();
        final int unlockLine = region.unlockLocation().line();
        // This check is by line only; inclusive bounds mean that lock on line 10 and unlock on
        // line 20 cover any access on lines 10 through 20, including code after the finally or on
        // the same line.
        return accessLine >= lockLine && accessLine <= unlockLine;
    }

    /**
     * Normalizes a lock ID by stripping the "this." prefix.
     *
     * <p>This ensures that {@code this.lock} and {@code lock} are treated
     * as the same lock for intersection operations.
     *
     * @param lockExpression the raw lock expression
     * @return normalized lock ID
     */
    @NonNull
    static String normalizeLockId(@NonNull final String lockExpression) {
        Objects.requireNonNull(lockExpression, "lockExpression must not be null");
        // Only a leading "this." is stripped; "this.a.b" becomes "a.b" and an outer-class
        // qualified this is left as it is.
        if (lockExpression.startsWith("this.")) {
            return lockExpression.substring("this.".length());
        }
        return lockExpression;
    }
}
