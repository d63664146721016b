package io.github.cydebex.javafv.output;

import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Collects and reports performance profiling information for verification runs.
 *
 * <p>The ProfilingCollector tracks timing information for different phases
 * of the verification pipeline and generates summary reports.
 */
public final class ProfilingCollector {

    /**
     * Each phase name can be in progress at most once at a time. Finished durations accumulate per
     * name across repeated runs.
     */
    private final Map<String, Instant> startTimes = new ConcurrentHashMap<>();
    private final Map<String, Duration> durations = new ConcurrentHashMap<>();
    private final Instant creationTime;

    public ProfilingCollector() {
        this.creationTime = Instant.now();
    }

    /**
     * Starts timing a phase.
     */
    public void startPhase(@NonNull String phaseName) {
        Objects.requireNonNull(phaseName, "phaseName must not be null");
        // Use putIfAbsent to ensure atomic check-and-set
        if (startTimes.putIfAbsent(phaseName, Instant.now()) != null) {
            throw new IllegalStateException("Phase already started: " + phaseName);
        }
    }

    /**
     * Ends timing a phase.
     */
    public void endPhase(@NonNull String phaseName) {
        Objects.requireNonNull(phaseName, "phaseName must not be null");

        // The start entry is removed, so the same name can be started again later; each cycle adds
        // its time to the running total.
        Instant start = startTimes.remove(phaseName);
        if (start == null) {
            throw new IllegalStateException("Phase not started: " + phaseName);
        }

        Duration duration = Duration.between(start, Instant.now());
        // Use merge for atomic accumulation - add new duration to existing or put if absent
        durations.merge(phaseName, duration, Duration::plus);
    }

    /**
     * Records a duration directly for a phase.
     */
    public void recordDuration(@NonNull String phaseName, @NonNull Duration duration) {
        Objects.requireNonNull(phaseName, "phaseName must not be null");
        Objects.requireNonNull(duration, "duration must not be null");
        // Use merge for atomic accumulation - add duration to existing or put if absent
        durations.merge(phaseName, duration, Duration::plus);
    }

    /**
     * Gets the duration for a phase.
     */
    public @Nullable Duration getDuration(@NonNull String phaseName) {
        return durations.get(phaseName);
    }

    /**
     * Gets the total duration across all phases.
     */
    public @NonNull Duration getTotalDuration() {
        // This sums the phase times, which exceeds wall clock when phases overlap. With no phases
        // it is zero.
        return durations.values().stream()
                .reduce(Duration.ZERO, Duration::plus);
    }

    /**
     * Gets the wall clock time since collector creation.
     */
    public @NonNull Duration getWallClockTime() {
        return Duration.between(creationTime, Instant.now());
    }

    /**
     * Generates a summary report of all profiled phases.
     */
    public @NonNull String getSummary() {
        if (durations.isEmpty()) {
            return "No profiling data collected.";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("\n=== Performance Profile ===\n");

        Duration total = getTotalDuration();
        Duration wallClock = getWallClockTime();

        // Sort by duration descending
        LinkedHashMap<String, Duration> sorted = new LinkedHashMap<>();
        // The ConcurrentHashMap has no ordering, so entries are copied into an insertion-ordered
        // map sorted by descending duration.
        durations.entrySet().stream()
                .sorted((a, b) -> b.getValue().compareTo(a.getValue()))
                .forEach(e -> sorted.put(e.getKey(), e.getValue()));

        for (Map.Entry<String, Duration> entry : sorted.entrySet()) {
            String name = entry.getKey();
            Duration duration = entry.getValue();
            // Shares are computed in whole milliseconds; for example, 250ms out of a 1000ms total
            // prints 25.0%. A zero total gives 0% to avoid dividing by zero.
            double percent = total.toMillis() > 0
                    ? (duration.toMillis() * 100.0 / total.toMillis())
                    : 0.0;

            sb.append(String.format("  %-20s %8dms  %5.1f%%%n",
                    name + ":", duration.toMillis(), percent));
        }

        sb.append(String.format("%n  %-20s %8dms%n", "Total:", total.toMillis()));
        sb.append(String.format("  %-20s %8dms%n", "Wall clock:", wallClock.toMillis()));

        // Parallelism is the summed phase time over wall-clock time; for example, 3000ms of phases
        // in 1000ms wall clock prints 3.0x.
        double parallelism = wallClock.toMillis() > 0
                ? (double) total.toMillis() / wallClock.toMillis()
                : 1.0;
        sb.append(String.format("  %-20s %8.1fx%n", "Parallelism:", parallelism));
        sb.append("===========================\n");

        return sb.toString();
    }

    /**
     * Resets all profiling data.
     */
    public void reset() {
        // Clearing also drops phases that are currently running, so a later endPhase for one of
        // them throws.
        startTimes.clear();
        durations.clear();
    }

    /**
     * Gets the number of recorded phases.
     */
    public int getPhaseCount() {
        return durations.size();
    }
}
