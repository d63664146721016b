/*
 * Holds the outcome of checking one call-site VC: the status chosen by vote, its confidence, a
 * disagreement flag and the elapsed time.
 */
package io.github.cydebex.javafv.analyzer.crossfile;

import io.github.cydebex.javafv.solver.ConfidenceLevel;
import io.github.cydebex.javafv.solver.VerificationStatus;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

public record CallSiteVerificationResult(
    @NonNull CallSiteVC vc,
    @NonNull VerificationStatus votedStatus,
    @NonNull ConfidenceLevel confidence,
    boolean hasDisagreement,
    long durationMillis
) {
    public CallSiteVerificationResult {
        Objects.requireNonNull(vc, "vc must not be null");
        Objects.requireNonNull(votedStatus, "votedStatus must not be null");
        Objects.requireNonNull(confidence, "confidence must not be null");
    }

    /**
     * Only PROVED counts as verified; every other status returns false.
     */
    public boolean isVerified() {
        return votedStatus == VerificationStatus.PROVED;
    }
}
