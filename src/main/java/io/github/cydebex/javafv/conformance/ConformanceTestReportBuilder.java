package io.github.cydebex.javafv.conformance;

import io.github.cydebex.javafv.verify.VerificationResult;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builder for constructing {@link ConformanceTestReport} instances incrementally.
 *
 * <p>This builder tracks test execution results as tests are processed and
 * produces an immutable {@link ConformanceTestReport} when {@link #build()} is called.
 * The builder maintains running statistics that are updated as tests are executed.</p>
 *
 * <p><b>State Management:</b></p>
 * <p>The builder is stateful and tracks:</p>
 * <ul>
 *   <li>Test execution counts (total, executed, passed, failed, skipped)</li>
 *   <li>ACSL generation results</li>
 *   <li>Pattern detection counts</li>
 *   <li>Z3 verification results</li>
 * </ul>
 *
 * <p><b>Usage Example:</b></p>
 * <pre>{@code
 * ConformanceTestReportBuilder builder = new ConformanceTestReportBuilder();
 *
 * // Set total tests found in test suite
 * builder.setTotalTests(130);
 *
 * // Record test execution
 * for (Path testFile : testFiles) {
 *     builder.recordTestExecuted(testFile);
 *     try {
 *         // Process test...
 *         List<String> patterns = processTest(testFile);
 *         builder.recordTestPassed(testFile, patterns);
 *     } catch (Exception e) {
 *         builder.recordTestFailed(testFile, e.getMessage());
 *     }
 * }
 *
 * // Record ACSL generation
 * builder.recordACSLGenerated(acslFile);
 *
 * // Record Z3 verification
 * VerificationResult result = verifier.verify(method, acslSpec);
 * builder.recordZ3Verified(acslFile, result);
 *
 * // Build final report
 * ConformanceTestReport report = builder.build();
 * }</pre>
 *
 * <p><b>Thread-Safety:</b></p>
 * <p><b>Not thread-safe.</b> This builder should only be used within a single thread.
 * If concurrent processing is needed, use external synchronization.</p>
 *
 * @see ConformanceTestReport
 */
public final class ConformanceTestReportBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConformanceTestReportBuilder.class);

    // Test execution metrics
    private int totalTests = 0;
    private int executed = 0;
    private int passed = 0;
    private int failed = 0;

    // ACSL generation metrics
    private final List<Path> acslFilesGenerated = new ArrayList<>();

    // Pattern detection metrics
    private final Map<String, Integer> patternCounts = new HashMap<>();

    // Detailed test results
    private final Map<Path, TestResult> testResults = new HashMap<>();

    // Z3 verification metrics
    private int z3TotalVerified = 0;
    private int z3Proved = 0;
    private int z3Failed = 0;
    private int z3Timeout = 0;
    private int z3Unknown = 0;

    // Metadata
    private final LocalDateTime startTime = LocalDateTime.now();

    /**
     * Sets the total number of tests found in the test suite.
     *
     * <p>This should be called once at the beginning with the total count of test files
     * discovered in the test directory.</p>
     *
     * @param totalTests the total number of tests (must be >= 0)
     * @return this builder for method chaining
     * @throws IllegalArgumentException if totalTests is negative
     */
    public @NonNull ConformanceTestReportBuilder setTotalTests(int totalTests) {
        if (totalTests < 0) {
            throw new IllegalArgumentException("totalTests must be non-negative: " + totalTests);
        }
        this.totalTests = totalTests;
        return this;
    }

    /**
     * Records that a test was executed.
     *
     * <p>Call this method at the beginning of processing each test.</p>
     *
     * @param testFile the test file being executed (must not be null)
     * @return this builder for method chaining
     * @throws NullPointerException if testFile is null
     */
    public @NonNull ConformanceTestReportBuilder recordTestExecuted(@NonNull Path testFile) {
        Objects.requireNonNull(testFile, "testFile");
        // Counted on every call, even for a path already seen, while putIfAbsent keeps only one
        // result entry; calling it twice for one file raises executed without a matching pass or
        // fail and build() then fails the passed + failed == executed check.
        this.executed++;
        this.testResults.putIfAbsent(testFile, new TestResult(testFile));
        LOGGER.debug("Test executed: {} (total: {})", testFile.getFileName(), this.executed);
        return this;
    }

    /**
     * Records that a test passed (compiled successfully with specifications).
     *
     * <p>Call this method when a test compiles successfully and specifications
     * are generated.</p>
     *
     * @param testFile the test file that passed (must not be null)
     * @param patterns list of pattern names detected in this test (must not be null, may be empty)
     * @return this builder for method chaining
     * @throws NullPointerException if testFile or patterns is null
     */
    public @NonNull ConformanceTestReportBuilder recordTestPassed(
            @NonNull Path testFile, @NonNull List<String> patterns) {
        Objects.requireNonNull(testFile, "testFile");
        Objects.requireNonNull(patterns, "patterns");

        // The counter rises even when the file was never recorded as executed; the detail entry is
        // then simply not updated.
        this.passed++;

        // Update test result
        TestResult result = this.testResults.get(testFile);
        if (result != null) {
            result.passed = true;
            // The pattern list is copied so later changes to the caller's list do not alter the
            // stored result.
            result.patterns = new ArrayList<>(patterns);
        }

        // Update pattern counts
        for (String pattern : patterns) {
            // Counts are per occurrence in the list: a pattern listed twice for one test counts
            // twice.
            this.patternCounts.merge(pattern, 1, Integer::sum);
        }

        LOGGER.debug("Test passed: {} with patterns: {}", testFile.getFileName(), patterns);
        return this;
    }

    /**
     * Records that a test failed (compilation or processing error).
     *
     * <p>Call this method when a test fails to compile or process.</p>
     *
     * @param testFile the test file that failed (must not be null)
     * @param reason failure reason (must not be null)
     * @return this builder for method chaining
     * @throws NullPointerException if testFile or reason is null
     */
    public @NonNull ConformanceTestReportBuilder recordTestFailed(
            @NonNull Path testFile, @NonNull String reason) {
        Objects.requireNonNull(testFile, "testFile");
        Objects.requireNonNull(reason, "reason");

        // As with passing, the counter rises regardless of whether the file has a detail entry.
        this.failed++;

        // Update test result
        TestResult result = this.testResults.get(testFile);
        if (result != null) {
            result.passed = false;
            result.failureReason = reason;
        }

        LOGGER.debug("Test failed: {} - {}", testFile.getFileName(), reason);
        return this;
    }

    /**
     * Records that an ACSL file was successfully generated.
     *
     * <p>Call this method after ACSL generation completes successfully.</p>
     *
     * @param acslFile the generated ACSL file (must not be null)
     * @return this builder for method chaining
     * @throws NullPointerException if acslFile is null
     */
    public @NonNull ConformanceTestReportBuilder recordACSLGenerated(@NonNull Path acslFile) {
        Objects.requireNonNull(acslFile, "acslFile");
        this.acslFilesGenerated.add(acslFile);
        LOGGER.debug("ACSL generated: {}", acslFile.getFileName());
        return this;
    }

    /**
     * Records a Z3 verification result for an ACSL file.
     *
     * <p>Call this method after running Z3 verification on a generated ACSL file.</p>
     *
     * @param acslFile the verified ACSL file (must not be null)
     * @param result the verification result (must not be null)
     * @return this builder for method chaining
     * @throws NullPointerException if acslFile or result is null
     */
    public @NonNull ConformanceTestReportBuilder recordZ3Verified(
            @NonNull Path acslFile, @NonNull VerificationResult result) {
        Objects.requireNonNull(acslFile, "acslFile");
        Objects.requireNonNull(result, "result");

        this.z3TotalVerified++;

        // Record by status
        switch (result.getStatus()) {
            case PROVED:
                this.z3Proved++;
                break;
            case FAILED:
                this.z3Failed++;
                break;
            case TIMEOUT:
                this.z3Timeout++;
                break;
            case UNKNOWN:
            case SYNTAX_ERROR:
                this.z3Unknown++;
                break;
            default:
                // No action for other statuses
                break;
        }

        LOGGER.debug("Z3 verification for {}: {}", acslFile.getFileName(), result.getStatus());
        return this;
    }

    /**
     * Builds the final {@link ConformanceTestReport} with all recorded metrics.
     *
     * <p>This method can be called multiple times. Each call returns a new report
     * with the current state of the builder.</p>
     *
     * <p><b>Validation:</b></p>
     * <p>The report checks the following invariants on construction:</p>
     * <ul>
     *   <li>passed + failed == executed</li>
     *   <li>executed <= totalTests</li>
     * </ul>
     *
     * @return immutable conformance test report (never null)
     * @throws IllegalArgumentException if an invariant is violated
     */
    public @NonNull ConformanceTestReport build() {
        // If no explicit total was set, use executed count as total
        // (This handles cases where tests are executed one-by-one without pre-counting)
        int effectiveTotalTests = totalTests > 0 ? totalTests : executed;

        // Calculate skipped as difference between total and executed
        int skipped = Math.max(0, effectiveTotalTests - executed);

        // Collections are passed as copies, so the builder can keep recording after build() and
        // each report stays a snapshot.
        return ConformanceTestReport.builder()
            .totalTests(effectiveTotalTests)
            .executed(executed)
            .passed(passed)
            .failed(failed)
            .skipped(skipped)
            .acslFilesGenerated(new ArrayList<>(acslFilesGenerated))
            .patternCounts(new HashMap<>(patternCounts))
            .z3TotalVerified(z3TotalVerified)
            .z3Proved(z3Proved)
            .z3Failed(z3Failed)
            .z3Timeout(z3Timeout)
            .z3Unknown(z3Unknown)
            .timestamp(startTime)
            .build();
    }

    /**
     * Returns detailed test results for all executed tests.
     *
     * <p>This is useful for generating detailed reports or investigating failures.</p>
     *
     * @return list of all test results (never null, defensive copy)
     */
    public @NonNull List<TestResult> getTestResults() {
        // The list is a new container but holds the live TestResult objects, whose state later
        // record calls still change; order follows the HashMap and is not stable.
        return new ArrayList<>(this.testResults.values());
    }

    /**
     * Detailed result for a single test execution.
     */
    public static final class TestResult {
        private final @NonNull Path testFile;
        private boolean passed;
        /**
         * Starts empty so a failed or not-yet-passed result never returns null patterns.
         */
        private @NonNull List<String> patterns = new ArrayList<>();
        private String failureReason;

        private TestResult(@NonNull Path testFile) {
            this.testFile = testFile;
        }

        public @NonNull Path getTestFile() {
            return testFile;
        }

        public boolean isPassed() {
            return passed;
        }

        public @NonNull List<String> getPatterns() {
            // A copy is returned so callers cannot alter the stored patterns.
            return new ArrayList<>(patterns);
        }

        public String getFailureReason() {
            return failureReason;
        }

        @Override
        public String toString() {
            if (passed) {
                return testFile.getFileName() + " - PASSED (patterns: " + patterns + ")";
            } else {
                return testFile.getFileName() + " - FAILED (" + failureReason + ")";
            }
        }
    }
}
