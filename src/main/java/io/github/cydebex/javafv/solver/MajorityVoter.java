package io.github.cydebex.javafv.solver;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Combines the results of several solvers into one {@link MultiSolverResult}.
 *
 * <p>Voting rules:</p>
 * <ul>
 *   <li>Only definitive answers vote: the status is PROVED or FAILED, whichever more solvers
 *       returned. A tie gives UNKNOWN, never PROVED.</li>
 *   <li>With no definitive answer the status is the one all solvers returned (e.g. TIMEOUT or
 *       SYNTAX_ERROR), or UNKNOWN if they differ or there are no results.</li>
 *   <li>The fraction is the number of solvers that returned the voted status over all
 *       results, TIMEOUT and UNKNOWN included.</li>
 *   <li>Confidence is HIGH when at least two solvers ran and all returned the voted status,
 *       MEDIUM when a strict majority did, LOW otherwise.</li>
 *   <li>There is disagreement when some solver returned PROVED and another FAILED.</li>
 * </ul>
 * <p>No degradation notice is set; the orchestrator adds it.</p>
 *
 * <p>Stateless utility class; thread-safe.</p>
 */
public final class MajorityVoter {

    private MajorityVoter() {
        throw new AssertionError("Utility class -- do not instantiate");
    }

    /**
     * Votes on the results of one verification request.
     *
     * @param results one result per solver that ran; may be empty
     * @return the voted result holding all given results
     */
    public static @NonNull MultiSolverResult vote(@NonNull List<SolverResult> results) {
        Objects.requireNonNull(results, "results must not be null");

        Map<VerificationStatus, Integer> counts = new EnumMap<>(VerificationStatus.class);
        for (SolverResult result : results) {
            // counts holds only statuses that occurred, so with no results it stays empty and the
            // vote is UNKNOWN.
            counts.merge(result.status(), 1, Integer::sum);
        }
        int proved = counts.getOrDefault(VerificationStatus.PROVED, 0);
        int failed = counts.getOrDefault(VerificationStatus.FAILED, 0);

        VerificationStatus voted;
        if (proved > failed) {
            voted = VerificationStatus.PROVED;
        } else if (failed > proved) {
            voted = VerificationStatus.FAILED;
        } else if (proved == 0 && counts.size() == 1) {
            voted = counts.keySet().iterator().next();
        } else {
            voted = VerificationStatus.UNKNOWN;
        }

        int total = results.size();
        // After a tie only solvers that actually returned UNKNOWN agree. PROVED, FAILED and
        // UNKNOWN give 1/3 and LOW.
        int agreeing = counts.getOrDefault(voted, 0);
        ConfidenceLevel confidence;
        // Examples: 3 PROVED and 1 TIMEOUT give 3/4 and MEDIUM. A single PROVED result gives 1/1
        // and MEDIUM. No results give 0/0 and LOW.
        if (agreeing == total && total >= 2) {
            confidence = ConfidenceLevel.HIGH;
        } else if (agreeing * 2 > total) {
            confidence = ConfidenceLevel.MEDIUM;
        } else {
            confidence = ConfidenceLevel.LOW;
        }

        return MultiSolverResult.builder()
            .votedStatus(voted)
            .confidence(confidence)
            .fraction(new ConfidenceLevel.Fraction(agreeing, total))
            .hasDisagreement(proved > 0 && failed > 0)
            .individualResults(results)
            .build();
    }
}
