package io.github.cydebex.javafv.lsp.analysis;

import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;
import io.github.cydebex.javafv.analyzer.MethodSummary;
import io.github.cydebex.javafv.analyzer.PostconditionInfo;
import io.github.cydebex.javafv.analyzer.PreconditionInfo;
import io.github.cydebex.javafv.analyzer.concurrency.CrossMethodRaceResult;
import io.github.cydebex.javafv.analyzer.concurrency.DataRaceResult;
import io.github.cydebex.javafv.analyzer.concurrency.GuardedByContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.lsp4j.Range;

/**
 * Result of a tiered analysis run.
 * <p>
 * Collects diagnostics, method summaries, data race results, and guarded-by contracts
 * from all analysis tiers up to and including {@link #deepestTier()}. All collections
 * are stored as unmodifiable copies.
 * </p>
 */
public record TieredAnalysisResult(
    /** The deepest tier of this run. */
    AnalysisTier deepestTier,

    /** Syntax-level diagnostics (always non-null, may be empty). */
    List<AnalysisDiagnostic> syntaxDiagnostics,

    /** Per-method summaries keyed by method name. */
    Map<String, MethodSummary> methodSummaries,

    /** Data race results. */
    List<DataRaceResult> raceResults,

    /** Inferred @GuardedBy contracts. */
    List<GuardedByContract> guardedByContracts,

    /** Contract-level diagnostics (always non-null, may be empty). */
    List<AnalysisDiagnostic> contractDiagnostics,

    /** Total elapsed time in milliseconds for the entire analysis run. */
    long analysisTimeMs,

    /**
     * Cross-method race analysis result; may be null.
     */
    CrossMethodRaceResult crossMethodRaceResult,

    /**
     * Cross-method inferred {@code @GuardedBy} contracts (never null, may be empty).
     */
    List<GuardedByContract> crossMethodContracts,

    /**
     * Maps method names to their source position ranges (never null, may be empty).
     */
    Map<String, Range> methodPositions) {

    /**
     * 7-arg constructor. Sets crossMethodRaceResult to null, crossMethodContracts and
     * methodPositions to empty.
     */
    public TieredAnalysisResult(
            final AnalysisTier deepestTier,
            final List<AnalysisDiagnostic> syntaxDiagnostics,
            final Map<String, MethodSummary> methodSummaries,
            final List<DataRaceResult> raceResults,
            final List<GuardedByContract> guardedByContracts,
            final List<AnalysisDiagnostic> contractDiagnostics,
            final long analysisTimeMs) {
        // Delegates with null for the cross-method race result, which the canonical constructor
        // allows, and empty collections for the rest.
        this(deepestTier, syntaxDiagnostics, methodSummaries, raceResults, guardedByContracts,
            contractDiagnostics, analysisTimeMs, null, List.of(), Map.of());
    }

    /**
     * 9-arg constructor (without methodPositions). Sets methodPositions to empty.
     */
    public TieredAnalysisResult(
            final AnalysisTier deepestTier,
            final List<AnalysisDiagnostic> syntaxDiagnostics,
            final Map<String, MethodSummary> methodSummaries,
            final List<DataRaceResult> raceResults,
            final List<GuardedByContract> guardedByContracts,
            final List<AnalysisDiagnostic> contractDiagnostics,
            final long analysisTimeMs,
            final CrossMethodRaceResult crossMethodRaceResult,
            final List<GuardedByContract> crossMethodContracts) {
        this(deepestTier, syntaxDiagnostics, methodSummaries, raceResults, guardedByContracts,
            contractDiagnostics, analysisTimeMs, crossMethodRaceResult, crossMethodContracts, Map.of());
    }

    public TieredAnalysisResult {
        Objects.requireNonNull(deepestTier, "deepestTier must not be null");
        Objects.requireNonNull(syntaxDiagnostics, "syntaxDiagnostics must not be null");
        Objects.requireNonNull(methodSummaries, "methodSummaries must not be null");
        Objects.requireNonNull(raceResults, "raceResults must not be null");
        Objects.requireNonNull(guardedByContracts, "guardedByContracts must not be null");
        Objects.requireNonNull(contractDiagnostics, "contractDiagnostics must not be null");
        // crossMethodRaceResult may be null; null crossMethodContracts and
        // methodPositions are replaced by empty collections

        syntaxDiagnostics = List.copyOf(syntaxDiagnostics);
        methodSummaries = Map.copyOf(methodSummaries);
        raceResults = List.copyOf(raceResults);
        guardedByContracts = List.copyOf(guardedByContracts);
        contractDiagnostics = List.copyOf(contractDiagnostics);
        // Unlike the other collections, these two accept null and normalize it to empty, so the
        // accessors never return null.
        if (crossMethodContracts == null) {
            crossMethodContracts = List.of();
        } else {
            crossMethodContracts = List.copyOf(crossMethodContracts);
        }
        if (methodPositions == null) {
            methodPositions = Map.of();
        } else {
            methodPositions = Map.copyOf(methodPositions);
        }
    }

    /**
     * Returns an empty TieredAnalysisResult for the given tier with zero analysis time.
     *
     * @param tier the tier to record as deepest
     * @return empty result
     */
    public static TieredAnalysisResult empty(final AnalysisTier tier) {
        return new TieredAnalysisResult(
            tier, List.of(), Map.of(), List.of(), List.of(), List.of(), 0L, null, List.of(), Map.of());
    }

    /**
     * Returns the combined list of all diagnostics (syntax + contract).
     *
     * @return combined diagnostic list
     */
    public List<AnalysisDiagnostic> allDiagnostics() {
        // Syntax diagnostics come first, then contract diagnostics; the list is rebuilt on every
        // call.
        final List<AnalysisDiagnostic> all = new ArrayList<>(
            syntaxDiagnostics.size() + contractDiagnostics.size());
        all.addAll(syntaxDiagnostics);
        all.addAll(contractDiagnostics);
        return Collections.unmodifiableList(all);
    }

    /**
     * Finds the MethodSummary for the given method name, if available.
     *
     * @param methodName method name key
     * @return the summary or empty
     */
    public Optional<MethodSummary> getMethodSummary(final String methodName) {
        return Optional.ofNullable(methodSummaries.get(methodName));
    }

    /**
     * Finds the GuardedByContract whose field key equals {@code fieldKey} or ends
     * with {@code "." + fieldKey}, if inferred.
     *
     * @param fieldKey field key
     * @return the contract or empty
     */
    public Optional<GuardedByContract> getGuardedByForField(final String fieldKey) {
        // The suffix match lets a bare field name find a qualified key, e.g. "count" matches
        // "Foo.count"; with several matches the first in list order wins.
        return guardedByContracts.stream()
            .filter(c -> c.fieldKey().equals(fieldKey)
                || c.fieldKey().endsWith("." + fieldKey))
            .findFirst();
    }

    /**
     * Returns true if any race result reports at least one race.
     */
    public boolean hasRaceFindings() {
        // Unlike isClean, this looks only at the race count and ignores diagnostics.
        return raceResults.stream().anyMatch(r -> r.raceFoundCount() > 0);
    }

    /**
     * Returns true if there are no syntax or contract diagnostics and all race results are clean.
     */
    public boolean isClean() {
        // An empty race list counts as clean, since allMatch on an empty stream is true.
        return contractDiagnostics.isEmpty()
            && syntaxDiagnostics.isEmpty()
            && raceResults.stream().allMatch(DataRaceResult::isClean);
    }

    /**
     * Returns the preconditions extracted for a given method.
     *
     * @param methodName method name key
     * @return preconditions or empty PreconditionInfo
     */
    public PreconditionInfo getPreconditions(final String methodName) {
        // An unknown method name yields empty preconditions rather than null, so callers need not
        // check for absence.
        final MethodSummary summary = methodSummaries.get(methodName);
        if (summary != null) {
            return summary.getPreconditions();
        }
        return PreconditionInfo.empty();
    }

    /**
     * Returns the postconditions extracted for a given method.
     *
     * @param methodName method name key
     * @return postconditions or empty PostconditionInfo
     */
    public PostconditionInfo getPostconditions(final String methodName) {
        final MethodSummary summary = methodSummaries.get(methodName);
        if (summary != null) {
            return summary.getPostconditions();
        }
        return PostconditionInfo.empty();
    }
}
