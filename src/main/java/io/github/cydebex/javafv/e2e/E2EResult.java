package io.github.cydebex.javafv.e2e;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Result of running the translation pipeline on a project's test suite.
 *
 * <p>This is the primary data structure for capturing E2E test outcomes.
 * It mirrors the JSON baseline format for persistence and comparison.
 *
 * <p>Metrics collected:
 * <ul>
 *   <li>File processing stats (processed, total)</li>
 *   <li>Performance metrics (time, memory)</li>
 *   <li>Quality metrics (warnings, soundness issues)</li>
 *   <li>Failure details (crashes, timeouts)</li>
 * </ul>
 *
 * <p>Example: loading from baseline: {@code BaselineManager.load("slf4j-baseline.json")}
 */
public record E2EResult(
        int filesProcessed,
        int filesTotal,
        @NonNull Duration totalTime,
        long peakMemoryMB,
        int warningsCount,
        int errorsCount,
        int soundnessIssuesCount,
        int crashCount,
        int timeoutCount,
        @NonNull List<@NonNull String> unsupportedFeatures,
        @NonNull Map<@NonNull String, @NonNull Duration> phaseTiming,
        @NonNull Instant timestamp,
        @NonNull String projectName,
        @Nullable String projectVersion
) {
    /**
     * Canonical constructor with validation.
     */
    public E2EResult {
        // Only the counts of processed and total files are checked for range. Negative crash,
        // timeout, warning or memory values are accepted.
        Objects.requireNonNull(totalTime, "totalTime must not be null");
        Objects.requireNonNull(unsupportedFeatures, "unsupportedFeatures must not be null");
        Objects.requireNonNull(phaseTiming, "phaseTiming must not be null");
        Objects.requireNonNull(timestamp, "timestamp must not be null");
        Objects.requireNonNull(projectName, "projectName must not be null");

        if (filesProcessed < 0) {
            throw new IllegalArgumentException("filesProcessed must be non-negative");
        }
        if (filesTotal < 0) {
            throw new IllegalArgumentException("filesTotal must be non-negative");
        }

        // The copies make the record immutable and reject null elements or null keys and values.
        // Map.copyOf also drops any ordering of the phases.
        unsupportedFeatures = List.copyOf(unsupportedFeatures);
        phaseTiming = Map.copyOf(phaseTiming);
    }

    /**
     * Calculates the completion rate as a ratio.
     *
     * @return ratio of processed to total files (0.0 to 1.0), or 0.0 if filesTotal is 0
     */
    public double completionRate() {
        // An empty project reports 0.0 rather than NaN. Nothing checks that filesProcessed is at
        // most filesTotal, so the result can be above 1.0.
        if (filesTotal == 0) {
            return 0.0;
        }
        return (double) filesProcessed / filesTotal;
    }

    /**
     * Calculates the total time spent in all phases.
     *
     * @return duration sum of all phase timings
     */
    public @NonNull Duration totalPhaseTime() {
        // Sums the recorded phases only. The result need not match totalTime, because time outside
        // the phases is not counted here.
        return phaseTiming.values().stream()
                .reduce(Duration.ZERO, Duration::plus);
    }

    /**
     * Checks whether this result represents a successful run.
     *
     * <p>Success criteria:
     * <ul>
     *   <li>Zero crashes</li>
     *   <li>Zero timeouts</li>
     * </ul>
     *
     * @return true if no catastrophic failures occurred
     */
    public boolean isSuccessful() {
        // Warnings, errors and soundness issues do not affect success, only crashes and timeouts
        // do.
        return crashCount == 0 && timeoutCount == 0;
    }

    /**
     * Checks whether this result contains any crash data.
     *
     * @return true if crashes occurred
     */
    public boolean hasCrashes() {
        return crashCount > 0;
    }

    /**
     * Checks whether this result contains any timeout data.
     *
     * @return true if timeouts occurred
     */
    public boolean hasTimeouts() {
        return timeoutCount > 0;
    }

    /**
     * Creates a builder for constructing E2EResult instances.
     *
     * @return new builder instance
     */
    public static @NonNull Builder builder() {
        return new Builder();
    }

    /**
     * Creates an empty result for a project (no files processed).
     *
     * @param projectName the name of the project
     * @return empty result
     */
    public static @NonNull E2EResult empty(@NonNull String projectName) {
        return builder()
                .withProjectName(projectName)
                .build();
    }

    /**
     * Creates a timeout result for a project.
     *
     * @param project the project that timed out
     * @return timeout result
     */
    public static @NonNull E2EResult timeout(@NonNull ProjectInfo project) {
        // The timeout result leaves filesProcessed at zero, so any comparison against a baseline
        // reports it as a completion drop.
        return builder()
                .withProjectName(project.name())
                .withFilesTotal(project.fileCount())
                .withTimeoutCount(1)
                .build();
    }

    /**
     * Creates a timeout result with specific file counts.
     *
     * @param projectName the project name
     * @param filesProcessed files processed before timeout
     * @param filesTotal total files in project
     * @return timeout result
     */
    public static @NonNull E2EResult timeout(
            @NonNull String projectName,
            int filesProcessed,
            int filesTotal) {
        return builder()
                .withProjectName(projectName)
                .withFilesProcessed(filesProcessed)
                .withFilesTotal(filesTotal)
                .withTimeoutCount(1)
                .build();
    }

    /**
     * Builder for {@link E2EResult}.
     */
    public static final class Builder {
        /**
         * The defaults give a valid empty result: zero counts, zero time and empty collections.
         */
        private int filesProcessed = 0;
        private int filesTotal = 0;
        private Duration totalTime = Duration.ZERO;
        private long peakMemoryMB = 0;
        private int warningsCount = 0;
        private int errorsCount = 0;
        private int soundnessIssuesCount = 0;
        private int crashCount = 0;
        private int timeoutCount = 0;
        private List<String> unsupportedFeatures = List.of();
        private Map<String, Duration> phaseTiming = Map.of();
        /**
         * The timestamp is taken when the builder is created, not when build() is called.
         */
        private Instant timestamp = Instant.now();
        /**
         * Used when no name is set. empty() and timeout() always replace it.
         */
        private String projectName = "unknown";
        /**
         * Stays null unless it is set, and the record allows that.
         */
        private String projectVersion = null;

        public @NonNull Builder withFilesProcessed(int filesProcessed) {
            this.filesProcessed = filesProcessed;
            return this;
        }

        public @NonNull Builder withFilesTotal(int filesTotal) {
            this.filesTotal = filesTotal;
            return this;
        }

        public @NonNull Builder withTotalTime(@NonNull Duration totalTime) {
            this.totalTime = Objects.requireNonNull(totalTime);
            return this;
        }

        public @NonNull Builder withPeakMemoryMB(long peakMemoryMB) {
            this.peakMemoryMB = peakMemoryMB;
            return this;
        }

        public @NonNull Builder withWarningsCount(int warningsCount) {
            this.warningsCount = warningsCount;
            return this;
        }

        public @NonNull Builder withErrorsCount(int errorsCount) {
            this.errorsCount = errorsCount;
            return this;
        }

        public @NonNull Builder withSoundnessIssuesCount(int soundnessIssuesCount) {
            this.soundnessIssuesCount = soundnessIssuesCount;
            return this;
        }

        public @NonNull Builder withCrashCount(int crashCount) {
            this.crashCount = crashCount;
            return this;
        }

        public @NonNull Builder withTimeoutCount(int timeoutCount) {
            this.timeoutCount = timeoutCount;
            return this;
        }

        public @NonNull Builder withUnsupportedFeatures(@NonNull List<String> unsupportedFeatures) {
            this.unsupportedFeatures = Objects.requireNonNull(unsupportedFeatures);
            return this;
        }

        public @NonNull Builder withPhaseTiming(@NonNull Map<String, Duration> phaseTiming) {
            this.phaseTiming = Objects.requireNonNull(phaseTiming);
            return this;
        }

        public @NonNull Builder withTimestamp(@NonNull Instant timestamp) {
            this.timestamp = Objects.requireNonNull(timestamp);
            return this;
        }

        public @NonNull Builder withProjectName(@NonNull String projectName) {
            this.projectName = Objects.requireNonNull(projectName);
            return this;
        }

        public @NonNull Builder withProjectVersion(@Nullable String projectVersion) {
            this.projectVersion = projectVersion;
            return this;
        }

        public @NonNull E2EResult build() {
            // The range and null checks run here in the record constructor, so bad counts set on
            // the builder only fail at build time.
            return new E2EResult(
                    filesProcessed,
                    filesTotal,
                    totalTime,
                    peakMemoryMB,
                    warningsCount,
                    errorsCount,
                    soundnessIssuesCount,
                    crashCount,
                    timeoutCount,
                    unsupportedFeatures,
                    phaseTiming,
                    timestamp,
                    projectName,
                    projectVersion
            );
        }
    }
}
