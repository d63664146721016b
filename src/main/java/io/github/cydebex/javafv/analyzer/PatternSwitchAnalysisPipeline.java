package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.CaseLabelTree;
import com.sun.source.tree.CaseTree;
import com.sun.source.tree.PatternCaseLabelTree;
import com.sun.source.tree.SwitchExpressionTree;
import com.sun.source.tree.SwitchTree;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aggregator for all per-case soundness modeler outputs.
 *
 * <p>Orchestrates the pattern switch analysis pipeline:
 * PatternBindingTracker → PatternDominanceChecker → NullPatternAnalyzer →
 * GuardExceptionModeler → NestedNullTracker → PrimitivePatternAnalyzer → PatternRedundancyDetector.
 *
 * <p>Usage:
 * <pre>{@code
 * PatternSwitchAnalysisPipeline pipeline = new PatternSwitchAnalysisPipeline();
 * PatternSwitchAnalysisResult result = pipeline.analyze(switchExpr);
 * if (result != null && result.hasNullErrors()) {
 *     // Handle NullPointerException issue
 * }
 * }</pre>
 *
 * <p>Returns null for switches without pattern labels (traditional switch statements).
 *
 * <p>Handles switch expressions (SwitchExpressionTree) and switch statements (SwitchTree)
 * via overloaded analyze() methods.
 *
 * @see PatternSwitchAnalysisResult for the aggregated analysis result
 */
public final class PatternSwitchAnalysisPipeline {

    private static final Logger LOGGER = LoggerFactory.getLogger(PatternSwitchAnalysisPipeline.class);

    private final PatternBindingTracker bindingTracker;
    private final PatternDominanceChecker dominanceChecker;
    private final NullPatternAnalyzer nullAnalyzer;
    private final GuardExceptionModeler guardModeler;
    private final NestedNullTracker nestedNullTracker;
    private final PatternRedundancyDetector redundancyDetector;
    private final PrimitivePatternAnalyzer primitivePatternAnalyzer;

    /**
     * Creates a PatternSwitchAnalysisPipeline with default child modelers.
     */
    public PatternSwitchAnalysisPipeline() {
        this.bindingTracker = new PatternBindingTracker();
        this.dominanceChecker = new PatternDominanceChecker();
        this.nullAnalyzer = new NullPatternAnalyzer();
        this.guardModeler = new GuardExceptionModeler();
        this.nestedNullTracker = new NestedNullTracker();
        this.redundancyDetector = new PatternRedundancyDetector();
        this.primitivePatternAnalyzer = new PrimitivePatternAnalyzer();
    }

    /**
     * Analyzes a switch expression and returns aggregated analysis results.
     *
     * <p>Returns null if the switch expression does not use pattern labels.
     *
     * @param switchExpr the switch expression tree to analyze (must not be null)
     * @return analysis result aggregating all child modeler outputs, or null if not a pattern switch
     * @throws NullPointerException if switchExpr is null
     */
    public @Nullable PatternSwitchAnalysisResult analyze(@NonNull SwitchExpressionTree switchExpr) {
        // Failing fast here puts the parameter name in the exception instead of a later failure
        // inside getCases().
        Objects.requireNonNull(switchExpr, "switchExpr");

        // Check if this is a pattern switch expression
        if (!isPatternSwitch(switchExpr.getCases())) {
            LOGGER.debug("Switch expression is not a pattern switch, skipping");
            return null;
        }

        LOGGER.debug("Analyzing pattern switch expression");

        // Step 1: Extract PatternSwitchInfo
        PatternSwitchInfo switchInfo = bindingTracker.analyze(switchExpr);

        // Run the remaining analyses
        return runPipeline(switchInfo);
    }

    /**
     * Analyzes a switch statement and returns aggregated analysis results.
     *
     * <p>Returns null if the switch statement does not use pattern labels.
     *
     * @param switchTree the switch statement tree to analyze (must not be null)
     * @return analysis result aggregating all child modeler outputs, or null if not a pattern switch
     * @throws NullPointerException if switchTree is null
     */
    public @Nullable PatternSwitchAnalysisResult analyze(@NonNull SwitchTree switchTree) {
        // Same null contract as the expression overload, so both entry points reject null before
        // any logging or analysis.
        Objects.requireNonNull(switchTree, "switchTree");

        // Check if this is a pattern switch statement
        if (!isPatternSwitch(switchTree.getCases())) {
            LOGGER.debug("Switch statement is not a pattern switch, skipping");
            return null;
        }

        LOGGER.debug("Analyzing pattern switch statement");

        // Step 1: Extract PatternSwitchInfo
        PatternSwitchInfo switchInfo = bindingTracker.analyze(switchTree);

        // Run the remaining analyses
        return runPipeline(switchInfo);
    }

    /**
     * Helper method to detect if any case label is a PatternCaseLabelTree.
     *
     * @param cases List of case trees
     * @return true if any case uses a pattern label, false otherwise
     */
    public static boolean isPatternSwitch(@NonNull List<? extends @NonNull CaseTree> cases) {
        Objects.requireNonNull(cases, "cases");

        // Scanning stops at the first pattern label, so a switch mixing constant labels with one
        // pattern label still counts as a pattern switch; an empty case list yields false.
        for (CaseTree caseTree : cases) {
            for (CaseLabelTree label : caseTree.getLabels()) {
                if (label instanceof PatternCaseLabelTree) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs the analysis pipeline on extracted PatternSwitchInfo (shared by both AST type paths).
     *
     * @param switchInfo extracted pattern switch information
     * @return aggregated analysis result
     */
    private @NonNull PatternSwitchAnalysisResult runPipeline(@NonNull PatternSwitchInfo switchInfo) {
        // Step 2: Check dominance ordering
        List<DominanceViolation> violations = dominanceChecker.check(switchInfo.cases());
        LOGGER.debug("Dominance check: {} violations", violations.size());

        // Step 3: Analyze null handling
        NullPatternResult nullResult = nullAnalyzer.analyze(switchInfo);
        LOGGER.debug("Null analysis: handled={}, kind={}",
                nullResult.nullHandled(), nullResult.handlingKind());

        // Step 4: Model guard exceptions
        List<GuardExceptionInfo> guardInfos = guardModeler.analyze(switchInfo.cases());
        LOGGER.debug("Guard analysis: {} cases analyzed", guardInfos.size());

        // Step 5: Analyze nested deconstruction patterns
        Map<Integer, RecordPatternInfo> recordPatterns = new HashMap<>();
        Map<Integer, List<NestedNullTracker.NullLevelInfo>> nullLevels = new HashMap<>();

        // Cases are keyed by caseIndex in the result maps, so two cases reporting the same index
        // would make the later one overwrite the earlier entry.
        for (PatternCaseInfo caseInfo : switchInfo.cases()) {
            // Skip unnamed patterns — no nested analysis needed
            if (caseInfo.labelKind() == PatternCaseInfo.CaseLabelKind.UNNAMED_PATTERN) {
                LOGGER.debug("Unnamed pattern at case {}, no nested analysis needed",
                        caseInfo.caseIndex());
                continue;
            }

            // Analyze record patterns for nested decomposition
            if (caseInfo.labelKind() == PatternCaseInfo.CaseLabelKind.RECORD_PATTERN
                    && caseInfo.recordPattern() != null) {
                // Both recordPatterns and nullLevels are filled under the same key, so a case
                // index is present in one map exactly when it is present in the other.
                int idx = caseInfo.caseIndex();
                RecordPatternInfo recordPattern = caseInfo.recordPattern();

                // Store record pattern info
                recordPatterns.put(idx, recordPattern);

                // Track null levels for this nested pattern
                List<NestedNullTracker.NullLevelInfo> levels =
                        nestedNullTracker.analyze(recordPattern, switchInfo.hasNullCase());
                // Null levels depend on whether the switch has an explicit null case, so the same
                // record pattern can produce different levels in different switches.
                nullLevels.put(idx, levels);

                LOGGER.debug("Record pattern at case {}: {} null levels",
                        idx, levels.size());
            }
        }

        // Step 6: Analyze primitive type patterns
        Map<Integer, PrimitivePatternAnalyzer.PrimitivePatternInfo> primitivePatterns = new HashMap<>();

        // This second pass is independent of the record-pattern pass; only TYPE_PATTERN cases with
        // a non-null primitive type name reach the primitive analyzer.
        for (PatternCaseInfo caseInfo : switchInfo.cases()) {
            // Identify primitive type patterns
            if (caseInfo.labelKind() == PatternCaseInfo.CaseLabelKind.TYPE_PATTERN
                    && caseInfo.patternTypeName() != null
                    && PrimitiveConversionTable.isPrimitive(caseInfo.patternTypeName())) {
                // The selector type is the same for every case, so results differ only by the
                // pattern type; for example an int selector matched against a long pattern and
                // against a byte pattern gives two entries.
                int idx = caseInfo.caseIndex();
                PrimitivePatternAnalyzer.PrimitivePatternInfo info =
                        primitivePatternAnalyzer.analyze(switchInfo.selectorTypeName(),
                                caseInfo.patternTypeName());

                primitivePatterns.put(idx, info);

                LOGGER.debug("Primitive pattern at case {}: {}->{}  exactness={}, exhaustive={}",
                        idx, info.selectorType(), info.patternType(), info.exactness(), info.exhaustive());
            }
        }

        // Step 7: Detect pattern redundancy
        List<RedundancyViolation> redundancyViolations = redundancyDetector.detect(switchInfo.cases());
        LOGGER.debug("Redundancy check: {} violations", redundancyViolations.size());

        // Build result
        PatternSwitchAnalysisResult result = new PatternSwitchAnalysisResult(
                switchInfo, violations, nullResult, guardInfos, recordPatterns, nullLevels, redundancyViolations, primitivePatterns);

        // Logged at info, unlike the per-step debug lines, so one summary line per analyzed
        // pattern switch appears at the default level.
        LOGGER.info("Pattern switch analysis complete: {} cases, {} dom violations, {} record patterns, {} primitive patterns, {} redundancy violations, nullHandled={}",
                switchInfo.cases().size(), violations.size(), recordPatterns.size(),
                primitivePatterns.size(), redundancyViolations.size(), nullResult.nullHandled());

        return result;
    }

    /**
     * Aggregated result of pattern switch analysis.
     *
     * <p>Combines outputs from all child modelers for easy access to complete analysis.
     *
     * @param switchInfo            Extracted pattern switch information
     * @param dominanceViolations   Dominance ordering violations (empty = ordering correct)
     * @param nullResult            Null handling analysis result
     * @param guardInfos            Guard exception modeling information for each case
     * @param recordPatterns        Map of case index → RecordPatternInfo for record patterns
     * @param nullLevels            Map of case index → List[NullLevelInfo] per nesting level
     * @param redundancyViolations  List of pattern redundancy violations
     * @param primitivePatterns     Map of case index → PrimitivePatternInfo for primitive patterns
     */
    public record PatternSwitchAnalysisResult(
            @NonNull PatternSwitchInfo switchInfo,
            @NonNull List<DominanceViolation> dominanceViolations,
            @NonNull NullPatternResult nullResult,
            @NonNull List<GuardExceptionInfo> guardInfos,
            @NonNull Map<Integer, RecordPatternInfo> recordPatterns,
            @NonNull Map<Integer, List<NestedNullTracker.NullLevelInfo>> nullLevels,
            @NonNull List<RedundancyViolation> redundancyViolations,
            @NonNull Map<Integer, PrimitivePatternAnalyzer.PrimitivePatternInfo> primitivePatterns
    ) {
        /**
         * The copies make the result immutable; List.copyOf and Map.copyOf also reject null
         * elements, keys and values, so a child modeler returning a null entry fails here.
         */
        public PatternSwitchAnalysisResult {
            Objects.requireNonNull(switchInfo, "switchInfo");
            Objects.requireNonNull(dominanceViolations, "dominanceViolations");
            Objects.requireNonNull(nullResult, "nullResult");
            Objects.requireNonNull(guardInfos, "guardInfos");
            Objects.requireNonNull(recordPatterns, "recordPatterns");
            Objects.requireNonNull(nullLevels, "nullLevels");
            Objects.requireNonNull(redundancyViolations, "redundancyViolations");
            Objects.requireNonNull(primitivePatterns, "primitivePatterns");
            dominanceViolations = List.copyOf(dominanceViolations);
            guardInfos = List.copyOf(guardInfos);
            recordPatterns = Map.copyOf(recordPatterns);
            nullLevels = Map.copyOf(nullLevels);
            redundancyViolations = List.copyOf(redundancyViolations);
            primitivePatterns = Map.copyOf(primitivePatterns);
        }

        /**
         * 7-arg constructor (primitivePatterns defaults to empty map).
         */
        public PatternSwitchAnalysisResult(
                @NonNull PatternSwitchInfo switchInfo,
                @NonNull List<DominanceViolation> dominanceViolations,
                @NonNull NullPatternResult nullResult,
                @NonNull List<GuardExceptionInfo> guardInfos,
                @NonNull Map<Integer, RecordPatternInfo> recordPatterns,
                @NonNull Map<Integer, List<NestedNullTracker.NullLevelInfo>> nullLevels,
                @NonNull List<RedundancyViolation> redundancyViolations
        ) {
            // Callers that predate primitive analysis get an empty map, so hasPrimitivePatterns()
            // reports false for them.
            this(switchInfo, dominanceViolations, nullResult, guardInfos, recordPatterns,
                    nullLevels, redundancyViolations, Map.of());
        }

        /**
         * 4-arg constructor (all remaining collections default to empty).
         */
        public PatternSwitchAnalysisResult(
                @NonNull PatternSwitchInfo switchInfo,
                @NonNull List<DominanceViolation> dominanceViolations,
                @NonNull NullPatternResult nullResult,
                @NonNull List<GuardExceptionInfo> guardInfos
        ) {
            // Record patterns, null levels, redundancy violations and primitive patterns all
            // default to empty, so their has-methods return false.
            this(switchInfo, dominanceViolations, nullResult, guardInfos,
                    Map.of(), Map.of(), List.of(), Map.of());
        }

        /**
         * Returns true if any dominance violations were detected.
         *
         * @return true if at least one dominance violation exists
         */
        public boolean hasDominanceViolations() {
            return !dominanceViolations.isEmpty();
        }

        /**
         * Returns true if null handling errors were detected.
         *
         * @return true if the null analysis reported at least one error
         */
        public boolean hasNullErrors() {
            // This is true only when the null analysis reported errors; a switch without null
            // handling and without errors still returns false here.
            return !nullResult.errors().isEmpty();
        }

        /**
         * Returns true if any guard expression was flagged as possibly throwing an exception.
         *
         * @return true if canThrow is set for at least one case
         */
        public boolean hasThrowingGuards() {
            // Evaluates to false on an empty guard list, for example when no case carries a guard
            // info.
            return guardInfos.stream().anyMatch(GuardExceptionInfo::canThrow);
        }

        /**
         * Returns true if any record patterns were detected in this switch.
         *
         * @return true if record patterns were found and analyzed
         */
        public boolean hasRecordPatterns() {
            return !recordPatterns.isEmpty();
        }

        /**
         * Returns true if any redundancy violations were detected.
         *
         * @return true if at least one redundancy violation exists
         */
        public boolean hasRedundancyViolations() {
            return !redundancyViolations.isEmpty();
        }

        /**
         * Returns true if any primitive type patterns were detected in this switch.
         *
         * @return true if primitive type patterns were found and analyzed
         */
        public boolean hasPrimitivePatterns() {
            return !primitivePatterns.isEmpty();
        }
    }

}
