package io.github.cydebex.javafv.conformance;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Immutable report containing comprehensive results from OpenJDK conformance testing.
 *
 * <p>This class represents a complete snapshot of conformance test execution,
 * including execution metrics, pattern detection results, and verification outcomes.
 * It follows the Data Transfer Object (DTO) pattern and maintains full immutability
 * with defensive copying.</p>
 *
 * <p><b>Thread-Safety:</b> Instances of this class are thread-safe and can be
 * safely shared across threads without synchronization.</p>
 *
 * <p><b>Invariants:</b></p>
 * <ul>
 *   <li>{@code totalTests >= 0}</li>
 *   <li>{@code executed >= 0}</li>
 *   <li>{@code passed >= 0}</li>
 *   <li>{@code failed >= 0}</li>
 *   <li>{@code skipped >= 0}</li>
 *   <li>{@code executed <= totalTests}</li>
 *   <li>{@code passed + failed == executed}</li>
 *   <li>{@code executed + skipped <= totalTests}</li>
 * </ul>
 *
 * <p>Example usage with builder:</p>
 * <pre>{@code
 * ConformanceTestReport report = ConformanceTestReport.builder()
 *     .totalTests(130)
 *     .executed(64)
 *     .passed(42)
 *     .failed(22)
 *     .skipped(66)
 *     .patternCounts(Map.of("IntegerArithmetic", 42))
 *     .build();
 * }</pre>
 */
public final class ConformanceTestReport {

    /**
     * Java-FV version for report metadata.
     */
    private static final String JAVA_FV_VERSION = "1.0.0";

    /**
     * Timestamp format for report generation.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // Test execution metrics

    private final int totalTests;
    private final int executed;
    private final int passed;
    private final int failed;
    private final int skipped;

    // ACSL generation metrics

    private final List<Path> acslFilesGenerated;

    // Pattern detection metrics

    private final Map<String, Integer> patternCounts;

    // Z3 verification metrics

    private final int z3TotalVerified;
    private final int z3Proved;
    private final int z3Failed;
    private final int z3Timeout;
    private final int z3Unknown;

    // Metadata

    private final LocalDateTime timestamp;

    /**
     * Private constructor, use {@link Builder} instead.
     */
    private ConformanceTestReport(Builder builder) {
        this.totalTests = builder.totalTests;
        this.executed = builder.executed;
        this.passed = builder.passed;
        this.failed = builder.failed;
        this.skipped = builder.skipped;
        // List.copyOf and Map.copyOf take immutable snapshots, so later changes to the builder's
        // collections do not leak in; both reject null elements, keys or values with a
        // NullPointerException.
        this.acslFilesGenerated = List.copyOf(builder.acslFilesGenerated);
        this.patternCounts = Map.copyOf(builder.patternCounts);
        this.z3TotalVerified = builder.z3TotalVerified;
        this.z3Proved = builder.z3Proved;
        this.z3Failed = builder.z3Failed;
        this.z3Timeout = builder.z3Timeout;
        this.z3Unknown = builder.z3Unknown;
        this.timestamp = builder.timestamp;

        // Validation runs after every field is assigned, so a report that breaks an invariant is
        // never handed out; the Z3 counts are not checked here.
        validate();
    }

    /**
     * Validates class invariants.
     *
     * @throws IllegalArgumentException if any invariant is violated
     */
    private void validate() {
        if (totalTests < 0) {
            throw new IllegalArgumentException(
                "totalTests must be non-negative: " + totalTests
            );
        }
        if (executed < 0) {
            throw new IllegalArgumentException(
                "executed must be non-negative: " + executed
            );
        }
        if (passed < 0) {
            throw new IllegalArgumentException(
                "passed must be non-negative: " + passed
            );
        }
        if (failed < 0) {
            throw new IllegalArgumentException(
                "failed must be non-negative: " + failed
            );
        }
        if (skipped < 0) {
            throw new IllegalArgumentException(
                "skipped must be non-negative: " + skipped
            );
        }
        if (executed > totalTests) {
            throw new IllegalArgumentException(
                "executed cannot be greater than totalTests: " + executed + " > " + totalTests
            );
        }
        // With passed=42 and failed=22, executed must be exactly 64; any other value is rejected
        // even if the totals otherwise fit.
        if (passed + failed != executed) {
            throw new IllegalArgumentException(
                "passed + failed must equal executed: " + passed + " + " + failed + " != " + executed
            );
        }
        // Example: totalTests=130, executed=64, skipped=66 passes since 130 <= 130; skipped=67
        // would fail.
        if (executed + skipped > totalTests) {
            throw new IllegalArgumentException(
                "executed + skipped cannot exceed totalTests: " +
                executed + " + " + skipped + " > " + totalTests
            );
        }
    }

    /**
     * Generates a formatted markdown report.
     *
     * <p>The report includes sections for summary metrics, ACSL generation statistics,
     * pattern detection results, and verification outcomes. The format is designed to
     * be human-readable and suitable for documentation.</p>
     *
     * @return markdown formatted report (never null)
     */
    public @NonNull String generateMarkdownReport() {
        StringBuilder md = new StringBuilder();

        // Header
        md.append("# Java-FV Conformance Test Baseline Report\n\n");
        // The timestamp is the builder-supplied value, formatted to whole seconds, not the time
        // this method runs.
        md.append("**Generated:** ").append(timestamp.format(TIMESTAMP_FORMAT)).append("\n");
        md.append("**Test Suite:** OpenJDK JDK test/jdk\n");
        md.append("**Java-FV Version:** ").append(JAVA_FV_VERSION).append("\n\n");

        // Summary section
        md.append("## Summary\n");
        md.append("- Total Tests: ").append(totalTests).append("\n");
        md.append("- Executed: ").append(executed).append("\n");
        // Passed and failed percentages are relative to executed, while skipped is relative to
        // totalTests, so the three lines need not add up to 100%.
        md.append("- Passed: ").append(passed).append(" (")
          .append(formatPercentage(passed, executed)).append(")\n");
        md.append("- Failed: ").append(failed).append(" (")
          .append(formatPercentage(failed, executed)).append(")\n");
        md.append("- Skipped: ").append(skipped).append(" (")
          .append(formatPercentage(skipped, totalTests)).append(")\n\n");

        // ACSL generation section
        md.append("## ACSL Generation\n");
        md.append("- ACSL Files Generated: ").append(acslFilesGenerated.size()).append("\n");
        if (!acslFilesGenerated.isEmpty()) {
            // The rate divides file count by executed, so it can exceed 100% when several files
            // come from one test; with executed 0 formatPercentage yields "0.0%".
            md.append("- Success Rate: ").append(formatPercentage(acslFilesGenerated.size(), executed)).append("\n");
        }
        md.append("\n");

        // Pattern detection section
        md.append("## Pattern Detection\n");
        if (patternCounts.isEmpty()) {
            md.append("No patterns detected yet (specifications are pending).\n\n");
        } else {
            // The sum is of detection counts, not of tests: one test reporting two patterns adds
            // two.
            int totalPatterns = patternCounts.values().stream().mapToInt(Integer::intValue).sum();
            md.append("**Total Pattern Detections:** ").append(totalPatterns).append("\n\n");

            // Sort by count descending
            patternCounts.entrySet().stream()
                .sorted((e1, e2) -> e2.getValue().compareTo(e1.getValue()))
                .forEach(entry -> {
                    String patternName = entry.getKey();
                    int count = entry.getValue();
                    // Example: counts 3 and 1 give a total of 4, printed as 75.0% and 25.0%; the
                    // zero guard covers a map whose values sum to 0.
                    double percentage = totalPatterns > 0 ? (count * 100.0 / totalPatterns) : 0.0;
                    md.append("- ").append(patternName).append(": ").append(count)
                      .append(" (").append(String.format("%.1f%%", percentage)).append(")\n");
                });
            md.append("\n");
        }

        // Z3 verification section
        if (z3TotalVerified > 0) {
            md.append("## Z3 Verification\n");
            md.append("- Total verified: ").append(z3TotalVerified).append("\n");
            md.append("- Proved: ").append(z3Proved).append(" (")
              .append(formatPercentage(z3Proved, z3TotalVerified)).append(")\n");
            md.append("- Failed: ").append(z3Failed).append(" (")
              .append(formatPercentage(z3Failed, z3TotalVerified)).append(")\n");
            md.append("- Timeout: ").append(z3Timeout).append(" (")
              .append(formatPercentage(z3Timeout, z3TotalVerified)).append(")\n");
            md.append("- Unknown: ").append(z3Unknown).append(" (")
              .append(formatPercentage(z3Unknown, z3TotalVerified)).append(")\n\n");
        }

        // Next steps section
        md.append("## Next Steps\n");
        if (failed > 0) {
            md.append("- Investigate compilation failures (missing dependencies)\n");
        }
        if (patternCounts.isEmpty()) {
            md.append("- Complete pattern inference implementation\n");
        }
        md.append("- Expand to stream tests (200+ tests)\n");
        md.append("- Improve pattern detection for edge cases\n");
        md.append("- Add verification with Frama-C\n");

        return md.toString();
    }

    /**
     * Formats a percentage value with one decimal place.
     *
     * @param numerator the numerator
     * @param denominator the denominator
     * @return formatted percentage string (e.g., "65.0%")
     */
    private String formatPercentage(int numerator, int denominator) {
        // A zero denominator prints "0.0%" instead of "NaN%" or an infinity.
        if (denominator == 0) {
            return "0.0%";
        }
        // Multiplying by 100.0 first forces double arithmetic, so 2 of 3 gives "66.7%" rather than
        // integer-truncated 0.
        double percentage = (numerator * 100.0) / denominator;
        return String.format("%.1f%%", percentage);
    }

    // Getters

    /**
     * Returns the total number of tests found in the test suite.
     *
     * @return total tests
     */
    public int getTotalTests() {
        return totalTests;
    }

    /**
     * Returns the number of tests that were executed.
     *
     * @return executed tests
     */
    public int getExecuted() {
        return executed;
    }

    /**
     * Returns the number of tests that passed (compiled successfully).
     *
     * @return passed tests
     */
    public int getPassed() {
        return passed;
    }

    /**
     * Returns the number of tests that failed (compilation errors).
     *
     * @return failed tests
     */
    public int getFailed() {
        return failed;
    }

    /**
     * Returns the number of tests that were skipped.
     *
     * @return skipped tests
     */
    public int getSkipped() {
        return skipped;
    }

    /**
     * Returns the list of ACSL files that were successfully generated.
     *
     * @return ACSL files (never null, immutable)
     */
    public @NonNull List<Path> getAcslFilesGenerated() {
        return acslFilesGenerated;
    }

    /**
     * Returns the pattern detection results.
     *
     * <p>Maps pattern names (e.g., "IntegerArithmetic") to their occurrence counts.</p>
     *
     * @return pattern counts map (never null, immutable)
     */
    public @NonNull Map<String, Integer> getPatternCounts() {
        return patternCounts;
    }

    /**
     * Returns the timestamp when this report was generated.
     *
     * @return generation timestamp (never null)
     */
    public @NonNull LocalDateTime getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the total number of ACSL files that were verified by Z3.
     *
     * @return Z3 total verified count
     */
    public int getZ3TotalVerified() {
        return z3TotalVerified;
    }

    /**
     * Returns the number of ACSL files that Z3 proved successfully.
     *
     * @return Z3 proved count
     */
    public int getZ3Proved() {
        return z3Proved;
    }

    /**
     * Returns the number of ACSL files that Z3 failed to prove.
     *
     * @return Z3 failed count
     */
    public int getZ3Failed() {
        return z3Failed;
    }

    /**
     * Returns the number of ACSL files where Z3 verification timed out.
     *
     * @return Z3 timeout count
     */
    public int getZ3Timeout() {
        return z3Timeout;
    }

    /**
     * Returns the number of ACSL files where Z3 verification returned unknown.
     *
     * @return Z3 unknown count
     */
    public int getZ3Unknown() {
        return z3Unknown;
    }

    /**
     * Creates a new builder for constructing ConformanceTestReport instances.
     *
     * @return new builder (never null)
     */
    public static @NonNull Builder builder() {
        return new Builder();
    }

    /**
     * Builder for constructing ConformanceTestReport instances.
     */
    public static final class Builder {
        private int totalTests;
        private int executed;
        private int passed;
        private int failed;
        private int skipped;
        /**
         * Defaults are empty collections and zero counts, so build() with no setters yields a
         * valid empty report.
         */
        private List<Path> acslFilesGenerated = Collections.emptyList();
        private Map<String, Integer> patternCounts = Collections.emptyMap();
        private int z3TotalVerified;
        private int z3Proved;
        private int z3Failed;
        private int z3Timeout;
        private int z3Unknown;
        /**
         * The default timestamp is taken when the builder is created, not when build() runs.
         */
        private LocalDateTime timestamp = LocalDateTime.now();

        private Builder() {}

        /**
         * Sets the total number of tests in the test suite.
         *
         * @param totalTests total tests (must be >= 0)
         * @return this builder
         */
        public @NonNull Builder totalTests(int totalTests) {
            // Setters store values unchecked; all range and sum rules are enforced only when
            // build() constructs the report.
            this.totalTests = totalTests;
            return this;
        }

        /**
         * Sets the number of tests executed.
         *
         * @param executed executed tests (must be >= 0 and <= totalTests)
         * @return this builder
         */
        public @NonNull Builder executed(int executed) {
            this.executed = executed;
            return this;
        }

        /**
         * Sets the number of tests that passed.
         *
         * @param passed passed tests (must be >= 0 and passed + failed == executed)
         * @return this builder
         */
        public @NonNull Builder passed(int passed) {
            this.passed = passed;
            return this;
        }

        /**
         * Sets the number of tests that failed.
         *
         * @param failed failed tests (must be >= 0 and passed + failed == executed)
         * @return this builder
         */
        public @NonNull Builder failed(int failed) {
            this.failed = failed;
            return this;
        }

        /**
         * Sets the number of tests that were skipped.
         *
         * @param skipped skipped tests (must be >= 0 and executed + skipped <= totalTests)
         * @return this builder
         */
        public @NonNull Builder skipped(int skipped) {
            this.skipped = skipped;
            return this;
        }

        /**
         * Sets the list of ACSL files that were generated.
         *
         * @param acslFilesGenerated ACSL files (must not be null, may be empty)
         * @return this builder
         */
        public @NonNull Builder acslFilesGenerated(@NonNull List<Path> acslFilesGenerated) {
            this.acslFilesGenerated = Objects.requireNonNull(acslFilesGenerated, "acslFilesGenerated");
            return this;
        }

        /**
         * Sets the pattern detection results.
         *
         * @param patternCounts pattern counts (must not be null, may be empty)
         * @return this builder
         */
        public @NonNull Builder patternCounts(@NonNull Map<String, Integer> patternCounts) {
            this.patternCounts = Objects.requireNonNull(patternCounts, "patternCounts");
            return this;
        }

        /**
         * Sets the timestamp when this report was generated.
         *
         * @param timestamp generation timestamp
         * @return this builder
         */
        public @NonNull Builder timestamp(@NonNull LocalDateTime timestamp) {
            this.timestamp = Objects.requireNonNull(timestamp, "timestamp");
            return this;
        }

        /**
         * Sets the total number of ACSL files verified by Z3.
         *
         * @param z3TotalVerified Z3 total verified (must be >= 0)
         * @return this builder
         */
        public @NonNull Builder z3TotalVerified(int z3TotalVerified) {
            this.z3TotalVerified = z3TotalVerified;
            return this;
        }

        /**
         * Sets the number of ACSL files that Z3 proved.
         *
         * @param z3Proved Z3 proved count (must be >= 0)
         * @return this builder
         */
        public @NonNull Builder z3Proved(int z3Proved) {
            this.z3Proved = z3Proved;
            return this;
        }

        /**
         * Sets the number of ACSL files that Z3 failed to prove.
         *
         * @param z3Failed Z3 failed count (must be >= 0)
         * @return this builder
         */
        public @NonNull Builder z3Failed(int z3Failed) {
            this.z3Failed = z3Failed;
            return this;
        }

        /**
         * Sets the number of ACSL files where Z3 verification timed out.
         *
         * @param z3Timeout Z3 timeout count (must be >= 0)
         * @return this builder
         */
        public @NonNull Builder z3Timeout(int z3Timeout) {
            this.z3Timeout = z3Timeout;
            return this;
        }

        /**
         * Sets the number of ACSL files where Z3 verification returned unknown.
         *
         * @param z3Unknown Z3 unknown count (must be >= 0)
         * @return this builder
         */
        public @NonNull Builder z3Unknown(int z3Unknown) {
            this.z3Unknown = z3Unknown;
            return this;
        }

        /**
         * Builds and validates the ConformanceTestReport instance.
         *
         * @return new immutable ConformanceTestReport (never null)
         * @throws IllegalArgumentException if any invariant is violated
         */
        public @NonNull ConformanceTestReport build() {
            return new ConformanceTestReport(this);
        }
    }

    @Override
    public String toString() {
        // Collections are shown only by size to keep the string short; Z3 counts are left out.
        return "ConformanceTestReport{" +
               "totalTests=" + totalTests +
               ", executed=" + executed +
               ", passed=" + passed +
               ", failed=" + failed +
               ", skipped=" + skipped +
               ", acslFilesGenerated=" + acslFilesGenerated.size() +
               ", patternCounts=" + patternCounts.size() +
               ", timestamp=" + timestamp +
               '}';
    }
}
