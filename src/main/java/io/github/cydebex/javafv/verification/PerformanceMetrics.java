package io.github.cydebex.javafv.verification;

import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Performance metrics for verification.
 *
 * <p>Captures timing information for the verification process, both overall and per-phase.</p>
 */
public record PerformanceMetrics(
    long totalTimeMs,
    int totalVCCount,
    @NonNull Map<String, Long> phaseTimings
) {
    /**
     * Creates performance metrics with validation.
     *
     * @param totalTimeMs total verification time in milliseconds
     * @param totalVCCount total number of verification conditions generated
     * @param phaseTimings phase-specific timing information
     * @throws NullPointerException if phaseTimings is null
     */
    public PerformanceMetrics {
        Objects.requireNonNull(phaseTimings, "phaseTimings must not be null");
        // Copying makes the record immutable and detached from the caller's map; Map.copyOf also
        // throws NullPointerException on any null key or value, so a phase can never map to a null
        // time.
        phaseTimings = Map.copyOf(phaseTimings);
    }

    /**
     * Creates performance metrics with only total time and VC count.
     *
     * @param totalTimeMs total verification time in milliseconds
     * @param totalVCCount total number of verification conditions generated
     */
    public PerformanceMetrics(long totalTimeMs, int totalVCCount) {
        // No phase breakdown: hasPhaseBreakdown() is false and slowestPhase()/fastestPhase()
        // return null.
        this(totalTimeMs, totalVCCount, Map.of());
    }

    /**
     * Gets timing for a specific phase.
     *
     * @param phaseName the phase name
     * @return time in milliseconds, or 0 if phase not found
     * @throws NullPointerException if phaseName is null
     */
    public long getPhaseTime(@NonNull String phaseName) {
        Objects.requireNonNull(phaseName, "phaseName must not be null");
        // An unknown phase reads as 0 ms, so a phase that ran in 0 ms looks the same as one never
        // recorded.
        return phaseTimings.getOrDefault(phaseName, 0L);
    }

    /**
     * Gets the slowest phase.
     *
     * @return the name of the phase that took the longest, or null if no phases
     */
    public String slowestPhase() {
        // When two phases tie on time, which name is returned is not fixed, since Map.copyOf gives
        // no iteration order.
        return phaseTimings.entrySet().stream()
            .max(Map.Entry.comparingByValue())
            .map(Map.Entry::getKey)
            .orElse(null);
    }

    /**
     * Gets the fastest phase.
     *
     * @return the name of the phase that took the shortest time, or null if no phases
     */
    public String fastestPhase() {
        // Returns null, not an empty string, for an empty map; callers must check before using the
        // name.
        return phaseTimings.entrySet().stream()
            .min(Map.Entry.comparingByValue())
            .map(Map.Entry::getKey)
            .orElse(null);
    }

    /**
     * Computes average time per VC in milliseconds.
     *
     * @return average time per VC, or 0 if no VCs
     */
    public double averageTimePerVC() {
        // Guards against division by zero, which for doubles would give NaN or Infinity instead of
        // an exception.
        if (totalVCCount == 0) {
            return 0.0;
        }
        // The cast keeps the fraction: 250 ms over 4 VCs gives 62.5, where integer division would
        // give 62.
        return (double) totalTimeMs / totalVCCount;
    }

    /**
     * Checks if performance metrics include phase breakdown.
     *
     * @return true if phase timings are available
     */
    public boolean hasPhaseBreakdown() {
        return !phaseTimings.isEmpty();
    }

    /**
     * Gets the number of phases with timing information.
     *
     * @return number of phase entries
     */
    public int phaseCount() {
        return phaseTimings.size();
    }

    /**
     * Gets a human-readable performance summary.
     *
     * @return formatted performance summary
     */
    public @NonNull String summarize() {
        var sb = new StringBuilder();
        sb.append(String.format("Total: %dms, %d VCs", totalTimeMs, totalVCCount));

        // The per-VC figure is left out at zero VCs rather than printing 0.00ms/VC; 250 ms and 4
        // VCs print "Total: 250ms, 4 VCs (62.50ms/VC)".
        if (totalVCCount > 0) {
            // %.2f follows the default locale, so the decimal separator may be a comma on some
            // systems.
            sb.append(String.format(" (%.2fms/VC)", averageTimePerVC()));
        }

        if (hasPhaseBreakdown()) {
            sb.append(String.format(", %d phases", phaseCount()));
        }

        return sb.toString();
    }

    /**
     * Creates empty performance metrics.
     *
     * @return empty metrics
     */
    public static @NonNull PerformanceMetrics empty() {
        return new PerformanceMetrics(0, 0, Map.of());
    }
}
