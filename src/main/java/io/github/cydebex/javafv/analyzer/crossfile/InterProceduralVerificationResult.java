package io.github.cydebex.javafv.analyzer.crossfile;

import io.github.cydebex.javafv.solver.ConfidenceLevel;
import io.github.cydebex.javafv.solver.VerificationStatus;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Result of inter-procedural verification for an entire method's call sites.
 *
 * Aggregates individual CallSiteVerificationResults and provides overall
 * statistics about verification status and confidence.
 */
public final class InterProceduralVerificationResult {

    private final List<CallSiteVerificationResult> results;

    /**
     * Creates a new inter-procedural verification result.
     *
     * @param results the call site verification results
     */
    public InterProceduralVerificationResult(@NonNull final List<CallSiteVerificationResult> results) {
        Objects.requireNonNull(results, "results must not be null");
        // The list is copied, so later changes to the caller's list do not affect this result.
        // List.copyOf rejects null elements.
        this.results = Collections.unmodifiableList(List.copyOf(results));
    }

    /**
     * Returns all call site verification results.
     *
     * @return immutable list of results
     */
    @NonNull
    public List<CallSiteVerificationResult> getResults() {
        return results;
    }

    /**
     * Returns the total number of call site results in this method.
     *
     * @return count of call site results
     */
    public long totalCallSites() {
        // This counts VC results, not distinct calls, so one call with an obligation and an
        // assumption counts as two.
        return results.size();
    }

    /**
     * Returns the number of verified (PROVED) call sites.
     *
     * @return count of verified sites
     */
    public long verifiedCount() {
        // This count includes the assumption and frame results that are marked PROVED without
        // running the solver.
        return results.stream()
                .filter(r -> r.votedStatus() == VerificationStatus.PROVED)
                .count();
    }

    /**
     * Returns the number of failed (FAILED) call sites.
     *
     * @return count of failed sites
     */
    public long failedCount() {
        return results.stream()
                .filter(r -> r.votedStatus() == VerificationStatus.FAILED)
                .count();
    }

    /**
     * Returns whether any call site failed verification.
     *
     * @return true if at least one call site FAILED
     */
    public boolean hasAnyFailure() {
        return results.stream()
                .anyMatch(r -> r.votedStatus() == VerificationStatus.FAILED);
    }

    /**
     * Returns the overall confidence level for this method.
     *
     * If there are no results, the overall confidence is HIGH.
     * If any call site has LOW confidence, the overall confidence is LOW.
     * If all call sites have HIGH confidence, overall is HIGH.
     * Otherwise, overall is MEDIUM.
     *
     * @return overall confidence level
     */
    @NonNull
    public ConfidenceLevel overallConfidence() {
        // A method with no call sites has nothing left unproven, so it is treated as HIGH.
        if (results.isEmpty()) {
            return ConfidenceLevel.HIGH;
        }

        final boolean anyLow = results.stream()
                .anyMatch(r -> r.confidence() == ConfidenceLevel.LOW);
        // LOW wins first. For example, statuses HIGH, MEDIUM and LOW give LOW, and HIGH with
        // MEDIUM gives MEDIUM.
        if (anyLow) {
            return ConfidenceLevel.LOW;
        }

        final boolean allHigh = results.stream()
                .allMatch(r -> r.confidence() == ConfidenceLevel.HIGH);
        if (allHigh) {
            return ConfidenceLevel.HIGH;
        }

        return ConfidenceLevel.MEDIUM;
    }

    @Override
    public String toString() {
        // Each count goes through the list again for every call, so toString passes over the
        // results several times.
        return String.format("InterProceduralVerificationResult{total=%d, verified=%d, failed=%d, confidence=%s}",
                totalCallSites(), verifiedCount(), failedCount(), overallConfidence());
    }
}
