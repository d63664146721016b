package io.github.cydebex.javafv.smtlib;

import io.github.cydebex.javafv.analyzer.DominanceViolation;
import io.github.cydebex.javafv.analyzer.GuardExceptionInfo;
import io.github.cydebex.javafv.analyzer.NestedNullTracker;
import io.github.cydebex.javafv.analyzer.NullPatternResult;
import io.github.cydebex.javafv.analyzer.PatternCaseInfo;
import io.github.cydebex.javafv.analyzer.PatternSwitchInfo;
import io.github.cydebex.javafv.analyzer.RedundancyViolation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates ACSL (ANSI C Specification Language) contracts from pattern analysis results.
 * Coordinates all pattern matching analysis to produce unified contract annotations.
 *
 * <p>This generator integrates results from:
 * <ul>
 *   <li>{@link NullPatternResult} - null handling analysis</li>
 *   <li>{@link DominanceViolation} - dominance ordering warnings</li>
 *   <li>{@link GuardExceptionInfo} - guard exception analysis</li>
 * </ul>
 *
 * <p>Generated annotations:
 * <ul>
 *   <li><b>Preconditions:</b> {@code \requires} clauses from null handling and guard safety</li>
 *   <li><b>Postconditions:</b> {@code \ensures} clauses from pattern coverage (switch expressions)</li>
 *   <li><b>Warnings:</b> {@code @warning} comments for dominance violations and analysis issues</li>
 * </ul>
 *
 * <p><b>Example Usage:</b>
 * <pre>
 * PatternSwitchInfo switchInfo = ...;
 * NullPatternResult nullResult = ...;
 * List&lt;DominanceViolation&gt; violations = ...;
 * List&lt;GuardExceptionInfo&gt; guardInfos = ...;
 *
 * PatternContractGenerator generator = new PatternContractGenerator();
 * PatternContract contract = generator.generate(
 *     switchInfo, nullResult, violations, guardInfos);
 *
 * // Use contract.preconditions() for \requires clauses
 * // Use contract.postconditions() for \ensures clauses
 * // Use contract.warnings() for @warning comments
 * </pre>
 */
public final class PatternContractGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(PatternContractGenerator.class);

    /**
     * Represents a complete ACSL contract for a pattern switch.
     *
     * <p>The contract separates:
     * <ul>
     *   <li><b>Preconditions</b> - {@code \requires} clauses</li>
     *   <li><b>Postconditions</b> - {@code \ensures} clauses</li>
     *   <li><b>Warnings</b> - Warnings for dominance violations</li>
     * </ul>
     *
     * <p><b>Immutability:</b> This class is immutable. All collections are defensively copied.
     */
    public record PatternContract(
        @NonNull List<String> preconditions,
        @NonNull List<String> postconditions,
        @NonNull List<String> warnings
    ) {
        /**
         * Compact constructor with defensive copies and null validation.
         *
         * @param preconditions List of ACSL {@code \requires} clauses
         * @param postconditions List of ACSL {@code \ensures} clauses
         * @param warnings List of warning messages
         * @throws NullPointerException if any parameter is null
         */
        public PatternContract {
            Objects.requireNonNull(preconditions, "preconditions");
            Objects.requireNonNull(postconditions, "postconditions");
            Objects.requireNonNull(warnings, "warnings");
            // These copies make the record unmodifiable and throw NullPointerException if any list
            // element is null.
            preconditions = List.copyOf(preconditions);
            postconditions = List.copyOf(postconditions);
            warnings = List.copyOf(warnings);
        }
    }

    /**
     * Generates a complete ACSL contract from pattern analysis results.
     *
     * <p>This entry point combines:
     * <ul>
     *   <li>Null handling preconditions from {@link NullPatternResult}</li>
     *   <li>Pattern coverage postconditions from {@link PatternSwitchInfo}</li>
     *   <li>Dominance warnings from {@link DominanceViolation}</li>
     * </ul>
     *
     * @param switchInfo the pattern switch metadata (must not be null)
     * @param nullResult the null handling analysis result (must not be null)
     * @param violations the list of dominance violations (must not be null)
     * @return the complete ACSL contract
     * @throws NullPointerException if any parameter is null
     */
    public @NonNull PatternContract generate(
            @NonNull PatternSwitchInfo switchInfo,
            @NonNull NullPatternResult nullResult,
            @NonNull List<DominanceViolation> violations) {
        // No guard information is passed, so no guard preconditions are produced.
        return generate(switchInfo, nullResult, violations, List.of());
    }

    /**
     * Generates a complete ACSL contract from pattern analysis results including guard analysis.
     *
     * @param switchInfo the pattern switch metadata (must not be null)
     * @param nullResult the null handling analysis result (must not be null)
     * @param violations the list of dominance violations (must not be null)
     * @param guardInfos the list of guard exception analysis results (must not be null)
     * @return the complete ACSL contract
     * @throws NullPointerException if any parameter is null
     */
    public @NonNull PatternContract generate(
            @NonNull PatternSwitchInfo switchInfo,
            @NonNull NullPatternResult nullResult,
            @NonNull List<DominanceViolation> violations,
            @NonNull List<GuardExceptionInfo> guardInfos) {
        // With no nested null levels or redundancy violations, only the base preconditions and
        // warnings are produced.
        return generate(switchInfo, nullResult, violations, guardInfos, Map.of(), List.of());
    }

    /**
     * Generates a complete ACSL contract from pattern analysis results including guard analysis,
     * nested null tracking, and record pattern redundancy analysis.
     *
     * <p>Record pattern preconditions are generated for nested accessor paths with {@code REQUIRED}
     * null requirement from the {@code nullLevels} map and added to the preconditions. Redundancy
     * violations from {@code redundancyViolations} are added to the warnings as {@code @error} comments.
     *
     * @param switchInfo the pattern switch metadata (must not be null)
     * @param nullResult the null handling analysis result (must not be null)
     * @param violations the list of dominance violations (must not be null)
     * @param guardInfos the list of guard exception analysis results (must not be null)
     * @param nullLevels map from case index to nested null level info (must not be null)
     * @param redundancyViolations list of redundancy violations for error warnings (must not be null)
     * @return the complete ACSL contract
     * @throws NullPointerException if any parameter is null
     */
    public @NonNull PatternContract generate(
            @NonNull PatternSwitchInfo switchInfo,
            @NonNull NullPatternResult nullResult,
            @NonNull List<DominanceViolation> violations,
            @NonNull List<GuardExceptionInfo> guardInfos,
            @NonNull Map<Integer, List<NestedNullTracker.NullLevelInfo>> nullLevels,
            @NonNull List<RedundancyViolation> redundancyViolations) {
        Objects.requireNonNull(switchInfo, "switchInfo");
        Objects.requireNonNull(nullResult, "nullResult");
        Objects.requireNonNull(violations, "violations");
        Objects.requireNonNull(guardInfos, "guardInfos");
        Objects.requireNonNull(nullLevels, "nullLevels");
        Objects.requireNonNull(redundancyViolations, "redundancyViolations");

        LOGGER.debug("Generating ACSL contract for switch on '{}'", switchInfo.selectorTypeName());

        List<String> preconditions = generatePreconditions(switchInfo, nullResult, guardInfos);
        List<String> recordNullPreconditions = generateRecordNullPreconditions(nullLevels);
        List<String> postconditions = generatePostconditions(switchInfo);
        List<String> warnings = generateWarnings(violations, nullResult);
        List<String> redundancyWarnings = generateRedundancyWarnings(redundancyViolations);

        // Combine general preconditions with record-pattern-specific preconditions
        List<String> allPreconditions = new ArrayList<>(preconditions);
        // General preconditions come first, followed by record-pattern ones in the map's iteration
        // order.
        allPreconditions.addAll(recordNullPreconditions);

        // Add redundancy warnings to the warnings list
        List<String> allWarnings = new ArrayList<>(warnings);
        // Redundancy errors follow the dominance and null-pattern warnings in the combined list.
        allWarnings.addAll(redundancyWarnings);

        LOGGER.debug("Generated contract: {} preconditions, {} postconditions, {} warnings",
            allPreconditions.size(), postconditions.size(), allWarnings.size());

        return new PatternContract(allPreconditions, postconditions, allWarnings);
    }

    /**
     * Generates preconditions from null handling analysis and guard analysis.
     *
     * <p>If {@code nullResult.nullHandled()} is false, adds:
     * <pre>
     * \requires selector != \null;
     * </pre>
     *
     * <p>For each guard with {@code canThrow == true}, adds a precondition that ensures
     * the guard does not throw (conservative assumption).
     *
     * @param switchInfo the pattern switch metadata
     * @param nullResult the null handling analysis result
     * @param guardInfos the list of guard exception analysis results
     * @return list of precondition strings
     */
    private List<String> generatePreconditions(PatternSwitchInfo switchInfo, NullPatternResult nullResult,
            List<GuardExceptionInfo> guardInfos) {
        List<String> preconditions = new ArrayList<>();
        String selector = switchInfo.selectorTypeName();

        // Add null safety precondition if not handled
        if (!nullResult.nullHandled()) {
            // The selector type name is used as the expression in the clause, so the clause names
            // the type, not a variable.
            preconditions.add("\\requires " + selector + " != \\null;");
        }

        // Add guard safety preconditions
        for (GuardExceptionInfo guardInfo : guardInfos) {
            // Only guards that can throw add a clause; its text is built from the case index, so
            // two throwing guards with the same index give duplicate clauses apart from their
            // descriptions.
            if (guardInfo.canThrow()) {
                // Add precondition that ensures the guard does not throw
                // This represents an assumption about the guard's behavior
                preconditions.add(
                    "\\requires guard_at_case_" + guardInfo.caseIndex() +
                    "_does_not_throw; /* " + guardInfo.description() + " */"
                );
            }
        }

        return preconditions;
    }

    /**
     * Generates postconditions from pattern space.
     *
     * <p>For switch expressions, generates:
     * <pre>
     * \ensures selector instanceof Type ==&gt; matched_case_N;
     * </pre>
     *
     * <p>For guarded cases:
     * <pre>
     * \ensures selector instanceof Type &amp;&amp; guard(expr) ==&gt; matched_case_N;
     * </pre>
     *
     * @param switchInfo the pattern switch metadata
     * @return list of postcondition strings
     */
    private List<String> generatePostconditions(PatternSwitchInfo switchInfo) {
        List<String> postconditions = new ArrayList<>();

        // Only generate postconditions for switch expressions (not statements)
        if (!switchInfo.isSwitchExpression()) {
            // Switch statements return an empty, mutable list.
            return postconditions;
        }

        String selector = switchInfo.selectorTypeName();

        // Generate postcondition for each type pattern case
        for (PatternCaseInfo caseInfo : switchInfo.cases()) {
            // Only type patterns with a known type name produce a clause; other label kinds are
            // skipped.
            if (caseInfo.labelKind() == PatternCaseInfo.CaseLabelKind.TYPE_PATTERN &&
                caseInfo.patternTypeName() != null) {

                String typeName = caseInfo.patternTypeName();

                // A case flagged as guarded but with no guard expression gets the unguarded form.
                if (caseInfo.hasGuard() && caseInfo.guardExpression() != null) {
                    postconditions.add(
                        "\\ensures " + selector + " instanceof " + typeName +
                        " && guard(" + caseInfo.guardExpression() + ") ==> matched_case_" +
                        caseInfo.caseIndex() + ";"
                    );
                } else {
                    postconditions.add(
                        "\\ensures " + selector + " instanceof " + typeName +
                        " ==> matched_case_" + caseInfo.caseIndex() + ";"
                    );
                }
            }
        }

        return postconditions;
    }

    /**
     * Generates warnings from dominance violations and null pattern errors.
     *
     * <p>For each violation, generates:
     * <pre>
     * /* @warning: Dominance violation at case N: reason. Suggestion *&#47;
     * </pre>
     *
     * <p>For each null pattern error, generates:
     * <pre>
     * /* @warning: error message *&#47;
     * </pre>
     *
     * @param violations the list of dominance violations
     * @param nullResult the null handling analysis result
     * @return list of warning strings
     */
    private List<String> generateWarnings(List<DominanceViolation> violations, NullPatternResult nullResult) {
        List<String> warnings = new ArrayList<>();

        // Add dominance violation warnings
        for (DominanceViolation violation : violations) {
            warnings.add(
                "/* @warning: Dominance violation at case " + violation.dominatedIndex() +
                ": " + violation.reason() + ". " + violation.suggestedFix() + " */"
            );
        }

        // Add null pattern error warnings
        for (String error : nullResult.errors()) {
            // Null-pattern errors come after all dominance warnings.
            warnings.add("/* @warning: " + error + " */");
        }

        return warnings;
    }

    /**
     * Generates {@code \requires} clauses for record pattern null-safety at nested levels.
     *
     * <p>For each case in {@code nullLevels} and each {@link NestedNullTracker.NullLevelInfo} with
     * {@code REQUIRED} null requirement, generates:
     * <pre>
     * \requires accessor.path != \null;
     * </pre>
     *
     * @param nullLevels map from case index to nested null level info
     * @return list of record pattern precondition strings
     */
    private List<String> generateRecordNullPreconditions(
            Map<Integer, List<NestedNullTracker.NullLevelInfo>> nullLevels) {
        List<String> preconditions = new ArrayList<>();

        for (Map.Entry<Integer, List<NestedNullTracker.NullLevelInfo>> entry : nullLevels.entrySet()) {
            for (NestedNullTracker.NullLevelInfo levelInfo : entry.getValue()) {
                // Only REQUIRED levels produce a clause; other requirements add nothing.
                if (levelInfo.requirement() == NestedNullTracker.NullRequirement.REQUIRED) {
                    preconditions.add(
                        "\\requires " + levelInfo.accessorPath() + " != \\null;" +
                        " /* record pattern case " + entry.getKey() +
                        ", depth " + levelInfo.depth() + " */"
                    );
                }
            }
        }

        return preconditions;
    }

    /**
     * Generates {@code @error} warning comments for record pattern redundancy violations.
     *
     * <p>For each {@link RedundancyViolation}, generates:
     * <pre>
     * /* @error: Redundancy violation: reason *&#47;
     * </pre>
     *
     * @param redundancyViolations list of redundancy violations
     * @return list of error warning strings
     */
    private List<String> generateRedundancyWarnings(List<RedundancyViolation> redundancyViolations) {
        List<String> warnings = new ArrayList<>();

        for (RedundancyViolation violation : redundancyViolations) {
            warnings.add("/* @error: Redundancy violation: " + violation.reason() + " */");
        }

        return warnings;
    }
}
