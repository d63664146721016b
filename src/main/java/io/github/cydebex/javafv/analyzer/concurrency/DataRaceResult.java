package io.github.cydebex.javafv.analyzer.concurrency;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Result of {@link DataRaceDetector}: one race verdict per field key.
 *
 * @param perFieldVerdicts       verdict per field key ({@code receiver.field}), in first-access order
 * @param locksetInfo            the Eraser lockset the verdicts rest on (input to guarded-by inference)
 * @param checkThenActViolations check-then-act violations found alongside (may be empty)
 */
public record DataRaceResult(
        @NonNull Map<String, RaceVerificationStatus> perFieldVerdicts,
        @NonNull LocksetInfo locksetInfo,
        @NonNull List<CheckThenActViolation> checkThenActViolations
) {
    private static final DataRaceResult EMPTY =
            new DataRaceResult(Map.of(), LocksetInfo.empty(), List.of());

    /**
     * Compact constructor with validation and defensive copies (verdict order is kept).
     */
    public DataRaceResult {
        Objects.requireNonNull(perFieldVerdicts, "perFieldVerdicts must not be null");
        Objects.requireNonNull(locksetInfo, "locksetInfo must not be null");
        Objects.requireNonNull(checkThenActViolations, "checkThenActViolations must not be null");
        // The map is copied into a LinkedHashMap so that first-access order survives, then wrapped
        // so it cannot be modified.
        perFieldVerdicts = Collections.unmodifiableMap(new LinkedHashMap<>(perFieldVerdicts));
        checkThenActViolations = List.copyOf(checkThenActViolations);
    }

    /**
     * Returns a result with no fields analyzed.
     *
     * @return the shared empty instance
     */
    public static @NonNull DataRaceResult empty() {
        return EMPTY;
    }

    /**
     * Number of fields with a {@link RaceVerificationStatus.RaceFound} verdict.
     *
     * @return count of racy fields
     */
    public long raceFoundCount() {
        // Only RaceFound is counted. Unverified verdicts add nothing here, although they still
        // make isClean false.
        return perFieldVerdicts.values().stream().filter(RaceVerificationStatus::isRaceFound).count();
    }

    /**
     * Whether every field was proved race-free and no check-then-act violation was found.
     *
     * @return true when no verdict is RaceFound or Unverified
     */
    public boolean isClean() {
        // A result with no verdicts and no violations is clean, because allMatch on an empty
        // stream is true.
        return checkThenActViolations.isEmpty()
                && perFieldVerdicts.values().stream().allMatch(RaceVerificationStatus::isRaceFree);
    }
}
