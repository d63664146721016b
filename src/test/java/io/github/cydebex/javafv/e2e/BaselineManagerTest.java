/*
 * Writes a baseline E2EResult to disk with BaselineManager, reads it back and compares a later,
 * smaller run against it. save and load resolve the name under a fixed folder relative to the
 * working directory, not a temporary one. So the test records which ancestor folders did not exist
 * beforehand and deletes them along with the file afterwards. The comparison must report
 * regressions in a fixed order, find the shorter total time as an improvement and refuse to update
 * the baseline.
 */
package io.github.cydebex.javafv.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import io.github.cydebex.javafv.e2e.BaselineManager.ImprovementType;
import io.github.cydebex.javafv.e2e.BaselineManager.Regression;
import io.github.cydebex.javafv.e2e.BaselineManager.RegressionType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A saved baseline loads back unchanged, and a later run is compared against it.
 */
class BaselineManagerTest {

    /**
     * Every builder field is set, so the round-trip equality covers durations, lists, maps and the
     * timestamp.
     */
    @Test
    void savedBaselineLoadsBackAndComparesAgainstLaterRun() throws Exception {
        // Built the way VerificationRunner builds a completed run.
        E2EResult baseline = E2EResult.builder().withProjectName("demo").withFilesProcessed(10).withFilesTotal(10)
                .withTotalTime(Duration.ofMillis(1000)).withPeakMemoryMB(64).withWarningsCount(3).withErrorsCount(1)
                .withSoundnessIssuesCount(0).withCrashCount(0).withTimeoutCount(0)
                .withUnsupportedFeatures(List.of("records")).withPhaseTiming(Map.of("parsing", Duration.ofMillis(120)))
                .withTimestamp(Instant.parse("2026-01-01T00:00:00Z")).build();

        // save() writes under the working directory; remove the file and any folder it had to create.
        String name = "h16-test-" + System.nanoTime() + "-baseline.json";
        // The nanoTime suffix keeps parallel or repeated runs from reusing one another's file.
        Path file = Path.of("src/test/resources/e2e-baselines", name);
        List<Path> created = new ArrayList<>();
        // Collects the missing ancestors from the nearest upward, and stops at the first one that
        // exists. Deleting them in that order later removes child folders before their parents,
        // which deleteIfExists needs because it cannot remove a non-empty directory.
        for (Path p = file.getParent(); p != null && !Files.exists(p); p = p.getParent()) {
            created.add(p);
        }
        E2EResult loaded;
        // The finally block cleans up even when save or load throws. The equality check runs only
        // after cleanup, so a failed assertion leaves nothing behind either.
        try {
            BaselineManager.save(name, baseline);
            loaded = BaselineManager.load(name);
        } finally {
            Files.deleteIfExists(file);
            for (Path p : created) {
                Files.deleteIfExists(p);
            }
        }
        assertEquals(baseline, loaded);

        // Against the baseline, 8 of 10 files versus 10 of 10 is a regression, 2 crashes versus 0
        // is a regression, and 700 ms versus 1000 ms is an improvement. Fields left unset are not
        // expected to produce any further entries.
        E2EResult current = E2EResult.builder().withProjectName("demo").withFilesProcessed(8).withFilesTotal(10)
                .withTotalTime(Duration.ofMillis(700)).withCrashCount(2).build();
        BaselineManager.BaselineComparison comparison = BaselineManager.compare(current, loaded);
        // The list is compared in order, so the file-count regression must come before the crash
        // regression.
        assertEquals(List.of(RegressionType.FEWER_FILES_COMPLETED, RegressionType.NEW_CRASHES),
                comparison.regressions().stream().map(Regression::type).toList());
        assertEquals(ImprovementType.FASTER_VERIFICATION, comparison.improvements().get(0).type());
        // Regressions block a baseline update even when an improvement is also found.
        assertFalse(comparison.shouldUpdateBaseline());
    }
}
