/*
 * Checks MajorityVoter.vote on lists of results that differ only in status, asserting the voted
 * status, confidence, fraction text and disagreement flag of each vote. The first test covers
 * lists holding PROVED or FAILED answers, including ties, while the second covers lists with
 * neither, down to the empty list.
 */
package io.github.cydebex.javafv.solver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Voting rules of {@link MajorityVoter}. */
class MajorityVoterTest {

    /**
     * One result per status in the given order, with a fixed solver name and version, so the
     * status is the only input that varies.
     */
    private static List<SolverResult> results(VerificationStatus... statuses) {
        return Arrays.stream(statuses)
            .map(s -> SolverResult.builder().status(s).solverName("s").solverVersion("1").build())
            .toList();
    }

    /**
     * The fraction is compared through its text, such as "2/3", so the numerator and the
     * denominator are both checked.
     */
    private static void assertVote(MultiSolverResult vote, VerificationStatus status,
            ConfidenceLevel confidence, String fraction) {
        assertEquals(status, vote.votedStatus());
        assertEquals(confidence, vote.confidence());
        assertEquals(fraction, vote.fraction().toString());
    }

    @Test
    void definitiveAnswersDecideAndATieIsNeverProved() {
        // Two PROVED against one FAILED gives PROVED at 2/3 but only MEDIUM, and the lone FAILED
        // counts as disagreement.
        MultiSolverResult majority = MajorityVoter.vote(results(VerificationStatus.PROVED,
            VerificationStatus.FAILED, VerificationStatus.PROVED));
        assertVote(majority, VerificationStatus.PROVED, ConfidenceLevel.MEDIUM, "2/3");
        assertTrue(majority.hasDisagreement());
        assertEquals(3, majority.individualResults().size());

        // One PROVED, one FAILED and two TIMEOUT tie the definitive answers 1 to 1, so the vote
        // falls to UNKNOWN with a numerator of 0 out of 4.
        MultiSolverResult tie = MajorityVoter.vote(results(VerificationStatus.PROVED,
            VerificationStatus.FAILED, VerificationStatus.TIMEOUT, VerificationStatus.TIMEOUT));
        assertVote(tie, VerificationStatus.UNKNOWN, ConfidenceLevel.LOW, "0/4");
        assertTrue(tie.hasDisagreement());

        // A single FAILED among TIMEOUT and UNKNOWN still decides the vote at LOW 1/3, and
        // non-definitive answers alone are not disagreement.
        MultiSolverResult lone = MajorityVoter.vote(results(VerificationStatus.FAILED,
            VerificationStatus.TIMEOUT, VerificationStatus.UNKNOWN));
        assertVote(lone, VerificationStatus.FAILED, ConfidenceLevel.LOW, "1/3");
        assertFalse(lone.hasDisagreement());

        // Two agreeing FAILED answers reach HIGH, yet a single PROVED stays at MEDIUM even at 1/1.
        assertVote(MajorityVoter.vote(results(VerificationStatus.FAILED, VerificationStatus.FAILED)),
            VerificationStatus.FAILED, ConfidenceLevel.HIGH, "2/2");
        assertVote(MajorityVoter.vote(results(VerificationStatus.PROVED)),
            VerificationStatus.PROVED, ConfidenceLevel.MEDIUM, "1/1");
    }

    @Test
    void withoutDefinitiveAnswersOnlyAUnanimousStatusIsKept() {
        // A unanimous non-definitive status such as SYNTAX_ERROR is kept with HIGH confidence.
        assertVote(MajorityVoter.vote(results(VerificationStatus.SYNTAX_ERROR, VerificationStatus.SYNTAX_ERROR)),
            VerificationStatus.SYNTAX_ERROR, ConfidenceLevel.HIGH, "2/2");
        // Mixed non-definitive statuses give UNKNOWN at 0/2.
        assertVote(MajorityVoter.vote(results(VerificationStatus.TIMEOUT, VerificationStatus.SYNTAX_ERROR)),
            VerificationStatus.UNKNOWN, ConfidenceLevel.LOW, "0/2");

        // An empty list yields UNKNOWN, LOW and 0/0 with no disagreement rather than an exception.
        MultiSolverResult empty = MajorityVoter.vote(List.of());
        assertVote(empty, VerificationStatus.UNKNOWN, ConfidenceLevel.LOW, "0/0");
        assertFalse(empty.hasDisagreement());
    }
}
