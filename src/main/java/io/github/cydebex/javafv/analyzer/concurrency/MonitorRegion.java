package io.github.cydebex.javafv.analyzer.concurrency;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A region of code protected by a synchronized monitor.
 *
 * <p>Represents the scope of a synchronized block or method, and the
 * field accesses that occur within that scope. This enables detecting
 * which shared fields are race-free (protected) vs. racy (unprotected).
 *
 * <p>Reentrancy: Java's synchronized is reentrant -- the same thread
 * can re-acquire a monitor it already holds. Nested synchronized blocks
 * on the SAME monitor expression are valid, and this class models that
 * nesting.
 *
 * @see MonitorAnalyzer
 * @see MonitorAnalysisResult
 */
public record MonitorRegion(
        @NonNull String monitorId,
        ConcurrencyPrimitive.@NonNull SynchronizedBlock syncBlock,
        @NonNull List<FieldAccessRecord> protectedAccesses,
        @NonNull List<MonitorRegion> nestedRegions,
        boolean isReentrantEntry
) {
    /**
     * Compact constructor with validation and defensive copies.
     */
    public MonitorRegion {
        Objects.requireNonNull(monitorId, "monitorId must not be null");
        Objects.requireNonNull(syncBlock, "syncBlock must not be null");
        Objects.requireNonNull(protectedAccesses, "protectedAccesses must not be null");
        Objects.requireNonNull(nestedRegions, "nestedRegions must not be null");
        // The copies make the record's lists immutable, and List.copyOf also rejects null
        // elements.
        protectedAccesses = List.copyOf(protectedAccesses);
        nestedRegions = List.copyOf(nestedRegions);
    }

    /**
     * Returns true if this region protects the given field access.
     * A field access is protected if its AST node is within this region's
     * synchronized block AND it is not within a nested region's block.
     *
     * @param access the field access to check
     * @return true if the access is protected by this region
     */
    public boolean protects(@NonNull FieldAccessRecord access) {
        Objects.requireNonNull(access, "access must not be null");
        // This uses record equals on FieldAccessRecord, so an equal record from elsewhere also
        // matches. Accesses held only by nested regions return false here.
        return protectedAccesses.contains(access);
    }

    /**
     * Returns the transitive closure of all protected accesses, including
     * those in nested regions. This gives a complete picture of all field
     * accesses protected by this region and its descendants.
     *
     * @return all accesses protected by this region (own and transitive)
     */
    public @NonNull List<FieldAccessRecord> allProtectedAccesses() {
        // Depth-first order: this region's own accesses come first, then each nested region's
        // accesses in turn.
        List<FieldAccessRecord> all = new ArrayList<>(protectedAccesses);
        for (MonitorRegion nested : nestedRegions) {
            all.addAll(nested.allProtectedAccesses());
        }
        return List.copyOf(all);
    }
}
