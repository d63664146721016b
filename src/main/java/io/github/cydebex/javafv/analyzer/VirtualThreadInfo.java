package io.github.cydebex.javafv.analyzer;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Immutable data structure containing virtual thread analysis results.
 * <p>
 * Contains information about identified pinning risks for virtual threads,
 * including scope detection. The scope detection heuristics may produce
 * false positives/negatives.
 * </p>
 *
 * <h2>Usage Example</h2>
 * <pre>{@code
 * // Not detected in virtual thread scope
 * VirtualThreadInfo notDetected = VirtualThreadInfo.notInScope();
 * }</pre>
 *
 * @param inVirtualThreadScope whether a virtual thread scope was detected
 * @param risks               list of identified pinning risks (empty if none detected)
 * @see VirtualThreadAnalyzer
 * @see PinningRisk
 */
public record VirtualThreadInfo(
        boolean inVirtualThreadScope,
        @NonNull List<PinningRisk> risks
) {

    /**
     * Validating constructor that enforces non-null constraint on risks list.
     *
     * @param inVirtualThreadScope whether a virtual thread scope was detected
     * @param risks list of pinning risks
     * @throws NullPointerException if risks is null
     */
    public VirtualThreadInfo {
        // A null list is rejected rather than defaulted to empty, so callers must pass List.of()
        // for no risks.
        Objects.requireNonNull(risks, "risks");
        // Make defensive copy
        risks = List.copyOf(risks);
    }

    /**
     * Creates a VirtualThreadInfo instance for code not in a virtual thread scope.
     *
     * @return a new VirtualThreadInfo with inVirtualThreadScope=false and empty risks list
     */
    public static VirtualThreadInfo notInScope() {
        // Every instance from this factory pairs false with an empty list, which callers can rely
        // on for "not in scope".
        return new VirtualThreadInfo(false, List.of());
    }

    /**
     * Creates a VirtualThreadInfo instance for code in a virtual thread scope with no detected risks.
     *
     * @return a new VirtualThreadInfo with inVirtualThreadScope=true and empty risks list
     */
    public static VirtualThreadInfo inScopeNoRisks() {
        return new VirtualThreadInfo(true, List.of());
    }

    /**
     * Creates a VirtualThreadInfo instance for a virtual thread scope with detected risks.
     *
     * @param risks the detected pinning risks
     * @return a new VirtualThreadInfo with inVirtualThreadScope=true and the provided risks
     * @throws NullPointerException if risks is null
     */
    public static VirtualThreadInfo withRisks(@NonNull final List<PinningRisk> risks) {
        // An empty list is accepted here, giving the same value as inScopeNoRisks.
        return new VirtualThreadInfo(true, risks);
    }
}
