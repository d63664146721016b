package io.github.cydebex.javafv.analyzer.concurrency;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Infers {@link GuardedByContract} suggestions from a {@link LocksetInfo} result.
 *
 * <p>For each field in the lockset analysis:
 * <ul>
 *   <li>If {@link FieldLockset#isEmptyLockset()} is {@code false}, a contract is
 *       emitted with {@code isConsistentlyGuarded = true}.
 *       The suggested lock is the lexicographically first candidate lock
 *       (deterministic).</li>
 *   <li>If {@link FieldLockset#isEmptyLockset()} is {@code true}, the field is
 *       skipped and no contract is emitted.</li>
 * </ul>
 *
 * <p><strong>Stateless design:</strong> {@code GuardedByInferrer} has no
 * mutable state — results depend only on the input.
 *
 * @see GuardedByContract
 * @see GuardedByConfidence
 * @see LocksetInfo
 */
public final class GuardedByInferrer {

    /**
     * Infer {@link GuardedByContract}s from a completed {@link LocksetInfo}.
     *
     * <p>For each entry in {@code locksetInfo.fieldLocksets()} with a non-empty
     * candidate lockset, emits one {@link GuardedByContract} in iteration order.
     *
     * @param locksetInfo the lockset analysis result
     * @return an immutable list of suggested {@code @GuardedBy} contracts
     * @throws NullPointerException if {@code locksetInfo} is null
     */
    public @NonNull List<GuardedByContract> infer(@NonNull final LocksetInfo locksetInfo) {
        Objects.requireNonNull(locksetInfo, "locksetInfo must not be null");

        // Mutable accumulator; the copy at the end makes the returned list immutable.
        List<GuardedByContract> contracts = new ArrayList<>();

        // Output order follows the iteration order of the fieldLocksets map, so a deterministic
        // result needs an ordered map from the caller.
        for (FieldLockset fieldLockset : locksetInfo.fieldLocksets().values()) {
            Set<String> candidateLocks = fieldLockset.candidateLocks();

            // Fields with no common lock produce no contract at all, so the output can be shorter
            // than the input and is empty when no field is guarded.
            if (candidateLocks.isEmpty()) {
                // Empty lockset: no consistent lock, nothing to suggest
                continue;
            }

            // Pick the canonical lock expression deterministically:
            // the lexicographically first candidate lock.
            String primaryLockId = candidateLocks.stream()
                    .sorted()
                    .findFirst()
                    .orElseThrow(); // safe: candidateLocks is non-empty here

            // Sorting happens on the raw lock id before qualification, so "lock" sorts before
            // "this" even though it becomes "this.lock".
            String guardExpression = toGuardExpression(primaryLockId);

            // Determine confidence based on coverage
            int accessCount = fieldLockset.accessInfos().size();
            // Confidence uses the access-info count, not the candidate count alone; two candidates
            // with one access still give LOW, because the access check comes first.
            GuardedByConfidence confidence = determineConfidence(candidateLocks, accessCount);

            // Always true here, since only non-empty candidate sets reach this point.
            contracts.add(new GuardedByContract(
                    fieldLockset.fieldKey(),
                    guardExpression,
                    true,
                    confidence));
        }

        // Immutable copy; callers cannot append to the result.
        return List.copyOf(contracts);
    }

    /**
     * Convert a lock identity to a canonical {@code @GuardedBy} expression.
     *
     * <p>Instance monitors ({@code "this"}) are emitted as {@code "this"}.
     * Lock identities that already contain a {@code '.'} are emitted as-is.
     * Other lock identities are wrapped with {@code "this."} prefix.
     *
     * @param lockId the canonical lock identity from the frame
     * @return a {@code @GuardedBy}-compatible expression
     */
    static @NonNull String toGuardExpression(@NonNull final String lockId) {
        // Checked before the dot test so the bare monitor is never rewritten to "this.this".
        if ("this".equals(lockId)) {
            return "this";
        }
        // Any dot counts as qualified, including "Outer.lock" or "a.b.c"; such ids pass through
        // unchanged. Example: "lock" becomes "this.lock", "other.lock" stays as is.
        if (lockId.contains(".")) {
            // Already qualified, use as-is
            return lockId;
        }
        // Bare field name — qualify as this.<field>
        return "this." + lockId;
    }

    /**
     * Determine appropriate confidence based on the number of access paths and
     * candidate locks.
     *
     * <ul>
     *   <li>At most one access point (trivially consistent) → {@code LOW} (no proof)</li>
     *   <li>Exactly <strong>one</strong> candidate lock common to all paths
     *       → {@code HIGH}</li>
     *   <li>Multiple candidate locks → {@code MEDIUM} (ambiguous)</li>
     * </ul>
     *
     * @param candidateLocks the candidate lock set
     * @param accessCount    number of access points observed
     * @return appropriate confidence level
     */
    private static @NonNull GuardedByConfidence determineConfidence(
            @NonNull final Set<String> candidateLocks,
            final int accessCount) {

        // Single access: trivially consistent — no cross-site confirmation
        if (accessCount <= 1) {
            // Order matters: this check wins over the single-lock check, so one access with one
            // candidate lock is LOW, not HIGH. Zero accesses also land here.
            return GuardedByConfidence.LOW;
        }

        // A single candidate lock is unambiguous
        if (candidateLocks.size() == 1) {
            // Reached only with two or more accesses; any larger candidate set falls through to
            // MEDIUM.
            return GuardedByConfidence.HIGH;
        }

        // Multiple candidate locks: ambiguous which one is "the" guard
        return GuardedByConfidence.MEDIUM;
    }
}
