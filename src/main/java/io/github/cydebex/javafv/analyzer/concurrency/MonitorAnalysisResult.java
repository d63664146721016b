package io.github.cydebex.javafv.analyzer.concurrency;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Result of monitor usage analysis.
 *
 * <p>Contains monitor regions verified for correct pairing,
 * reentrant synchronization patterns, and synchronization state.
 *
 * @param regions           verified monitor regions (properly nested)
 * @param reentrantPatterns detected reentrant synchronization patterns
 * @param hasSynchronization true if the method uses any synchronization
 */
public record MonitorAnalysisResult(
        @NonNull List<MonitorRegion> regions,
        @NonNull List<ReentrantPattern> reentrantPatterns,
        boolean hasSynchronization
) {
    /**
     * Compact constructor with validation.
     */
    public MonitorAnalysisResult {
        Objects.requireNonNull(regions, "regions must not be null");
        Objects.requireNonNull(reentrantPatterns, "reentrantPatterns must not be null");
        // Copying makes the lists immutable and rejects null elements.
        regions = List.copyOf(regions);
        reentrantPatterns = List.copyOf(reentrantPatterns);
    }

    /**
     * A detected reentrant synchronization pattern.
     *
     * <p>Reentrant patterns occur when a method is called from within
     * a synchronized block protected by the same monitor. This is safe
     * in Java (monitors are reentrant).
     *
     * @param monitorId    the monitor identifier
     * @param outerMethod  the enclosing method that holds the lock
     * @param innerMethod  the called method that also acquires the same lock
     */
    public record ReentrantPattern(
            @NonNull String monitorId,
            @NonNull String outerMethod,
            @NonNull String innerMethod
    ) {
        /**
         * Compact constructor with validation.
         */
        public ReentrantPattern {
            Objects.requireNonNull(monitorId, "monitorId must not be null");
            Objects.requireNonNull(outerMethod, "outerMethod must not be null");
            Objects.requireNonNull(innerMethod, "innerMethod must not be null");
        }
    }

    /**
     * Returns a result with no synchronization (empty regions, no sync).
     */
    @NonNull
    public static MonitorAnalysisResult empty() {
        // Only this factory sets hasSynchronization to false; the constructor never derives the
        // flag from the regions.
        return new MonitorAnalysisResult(List.of(), List.of(), false);
    }
}
