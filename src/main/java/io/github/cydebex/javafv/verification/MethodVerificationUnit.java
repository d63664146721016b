/*
 * Bundles one method's verification state: per-phase results, every verification condition with
 * its metadata, and the inferred contracts. Counts and status checks are computed from the
 * condition list on each call. summarize picks one status line from them through a fixed order of
 * checks. empty gives a unit with no phases, no conditions and InferredContracts.EMPTY.
 */
package io.github.cydebex.javafv.verification;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

public record MethodVerificationUnit(
    @NonNull String methodName,
    @NonNull SourceLocation sourceLocation,
    @NonNull List<PhaseResult> phaseResults,
    @NonNull List<VCWithMetadata> allVCs,
    @NonNull InferredContracts inferredContracts
) {
    public MethodVerificationUnit {
        Objects.requireNonNull(methodName,
            "methodName must not be null");
        Objects.requireNonNull(sourceLocation,
            "sourceLocation must not be null");
        Objects.requireNonNull(phaseResults,
            "phaseResults must not be null");
        Objects.requireNonNull(allVCs,
            "allVCs must not be null");
        Objects.requireNonNull(inferredContracts,
            "inferredContracts must not be null");

        phaseResults = List.copyOf(phaseResults);
        allVCs = List.copyOf(allVCs);
    }

    public int totalVCCount() {
        return allVCs.size();
    }

    public boolean hasErrors() {
        return allVCs.stream().anyMatch(VCWithMetadata::isFailed);
    }

    /**
     * An empty list counts as fully verified, which is why summarize tests total == 0 before
     * calling this.
     */
    public boolean isFullyVerified() {
        if (allVCs.isEmpty()) {
            return true;
        }
        return allVCs.stream().allMatch(VCWithMetadata::isVerified);
    }

    public boolean hasPendingVCs() {
        return allVCs.stream().anyMatch(vc -> !vc.isSolved());
    }
    public int verifiedCount() {
        return (int) allVCs.stream().filter(VCWithMetadata::isVerified).count();
    }

    public int failedCount() {
        return (int) allVCs.stream().filter(VCWithMetadata::isFailed).count();
    }

    /**
     * Returns null rather than throwing when no phase has this name. When several phases share the
     * name, the first in list order is returned.
     */
    public PhaseResult getPhaseResult(@NonNull String phaseName) {
        Objects.requireNonNull(phaseName,
            "phaseName must not be null");

        return phaseResults.stream()
            .filter(pr -> pr.phaseName().equals(phaseName))
            .findFirst()
            .orElse(null);
    }

    public @NonNull List<VCWithMetadata> getVCsFromPhase(@NonNull String phaseOrigin) {
        Objects.requireNonNull(phaseOrigin,
            "phaseOrigin must not be null");

        return allVCs.stream()
            .filter(vc -> vc.phaseOrigin().equals(phaseOrigin))
            .toList();
    }

    /**
     * Flattens the warnings of all phases, keeping phase order.
     */
    public @NonNull List<Warning> allWarnings() {
        return phaseResults.stream()
            .flatMap(pr -> pr.warnings().stream())
            .toList();
    }

    public @NonNull String summarize() {
        int total = totalVCCount();
        int verified = verifiedCount();
        int failed = failedCount();
        // Pending is the count that is neither verified nor failed: 5 total, 2 verified and 1
        // failed gives 2.
        int pending = total - verified - failed;

        StringBuilder sb = new StringBuilder();
        sb.append(methodName).append(": ");

        // Order matters: failure is checked before pending. With 5 VCs, 2 verified, 1 failed and 2
        // unsolved, the line reads "m: FAILED (1/5 failed)" and the pending count is not shown.
        if (total == 0) {
            sb.append("no VCs");
        } else if (isFullyVerified()) {
            sb.append("verified (").append(total).append(" VCs)");
        } else if (hasErrors()) {
            sb.append("FAILED (").append(failed).append("/")
              .append(total).append(" failed)");
        } else if (hasPendingVCs()) {
            sb.append("pending (").append(pending).append("/")
              .append(total).append(" unsolved)");
        } else {
            // Reached only when nothing failed, nothing is unsolved and not every VC is verified.
            sb.append(verified).append("/").append(total).append(" verified");
        }

        return sb.toString();
    }

    public static @NonNull MethodVerificationUnit empty(
        @NonNull String methodName,
        @NonNull SourceLocation sourceLocation
    ) {
        return new MethodVerificationUnit(
            methodName,
            sourceLocation,
            List.of(),
            List.of(),
            InferredContracts.EMPTY
        );
    }
}
