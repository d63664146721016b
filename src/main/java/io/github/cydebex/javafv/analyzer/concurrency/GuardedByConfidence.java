package io.github.cydebex.javafv.analyzer.concurrency;

/**
 * Confidence level of a {@link GuardedByContract}.
 *
 * <p>Confidence is derived from the lockset analysis data:
 * <ul>
 *   <li>{@link #HIGH}   — exactly one lock is consistently held at all access points
 *       across multiple access paths. Strong evidence of correct guarding.</li>
 *   <li>{@link #MEDIUM} — multiple candidate locks are available; the analysis selected
 *       one but cannot definitively determine which was intended.</li>
 *   <li>{@link #LOW}    — at most one access point was observed; the contract is
 *       a best-effort suggestion based on limited analysis data.</li>
 * </ul>
 *
 * @see GuardedByContract
 * @see GuardedByInferrer
 */
public enum GuardedByConfidence {

    /**
     * Exactly one lock consistently guards all observed access points.
     */
    HIGH,

    /**
     * Multiple candidate locks; the suggestion is
     * plausible but should be reviewed before enforcement.
     */
    MEDIUM,

    /**
     * Limited access-path data; the suggestion is speculative.
     */
    LOW
}
