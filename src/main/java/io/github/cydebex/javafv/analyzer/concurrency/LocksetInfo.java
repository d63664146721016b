package io.github.cydebex.javafv.analyzer.concurrency;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Result of the Eraser lockset algorithm across all analyzed fields.
 *
 * <p>Contains per-field lockset information ({@code fieldLocksets}) and
 * global data ({@code allObservedLocks}).
 *
 * @param fieldLocksets    per-field lockset information keyed by field key
 * @param allObservedLocks all lock IDs observed in the analyzed method
 */
public record LocksetInfo(
        @NonNull Map<String, FieldLockset> fieldLocksets,
        @NonNull Set<String> allObservedLocks
) {
    /**
     * Compact constructor with validation and immutability enforcement.
     */
    public LocksetInfo {
        Objects.requireNonNull(fieldLocksets, "fieldLocksets must not be null");
        Objects.requireNonNull(allObservedLocks, "allObservedLocks must not be null");
        // The copies make the map and set unmodifiable and reject null keys and values.
        fieldLocksets = Map.copyOf(fieldLocksets);
        allObservedLocks = Set.copyOf(allObservedLocks);
    }

    /**
     * Returns the list of FieldLockset entries for fields with empty (potentially racy) locksets.
     *
     * <p>A field is potentially racy when its candidate lockset is empty, meaning
     * no single lock consistently protects all accesses (Eraser algorithm).
     *
     * @return list of potentially racy field locksets
     */
    @NonNull
    public List<FieldLockset> potentiallyRacyFields() {
        // Iteration order comes from Map.copyOf and is unspecified, so the order of racy fields
        // can vary from run to run.
        return fieldLocksets.values().stream()
                .filter(FieldLockset::isEmptyLockset)
                .toList();
    }

    /**
     * Returns an empty LocksetInfo result (no fields analyzed).
     */
    @NonNull
    public static LocksetInfo empty() {
        // Empty means no fields at all, which is different from a field whose lockset is empty.
        return new LocksetInfo(Map.of(), Set.of());
    }
}
