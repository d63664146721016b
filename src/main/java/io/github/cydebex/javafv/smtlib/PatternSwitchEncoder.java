package io.github.cydebex.javafv.smtlib;

import io.github.cydebex.javafv.analyzer.GuardExceptionInfo;
import io.github.cydebex.javafv.analyzer.NestedNullTracker;
import io.github.cydebex.javafv.analyzer.PatternBindingInfo;
import io.github.cydebex.javafv.analyzer.PatternCaseInfo;
import io.github.cydebex.javafv.analyzer.PatternSwitchInfo;
import io.github.cydebex.javafv.analyzer.PrimitivePatternAnalyzer;
import io.github.cydebex.javafv.analyzer.RecordPatternInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Encodes pattern switch statements to SMT-LIB2 using if-then-else chains.
 *
 * <p>SMT-LIB2 doesn't have native pattern matching, so we encode switches as
 * sequences of if-then-else expressions that:
 * <ul>
 *   <li>Test the selector against each case's type predicate</li>
 *   <li>Bind pattern variables in the appropriate scope</li>
 *   <li>Support guards that can throw exceptions (MatchException)</li>
 *   <li>Handle default and null cases</li>
 * </ul>
 *
 * <p>The encoder generates nested ITE expressions where each case tests
 * its type predicate and executes only if the predicate matches and
 * any guard is satisfied.</p>
 */
final class PatternSwitchEncoder {

    private final SmtLibBuilder builder;
    private final PatternBindingEncoder bindingEncoder;
    private final GuardEncoder guardEncoder;

    /**
     * Result of encoding a pattern switch.
     *
     * @param selectorVar the SMT-LIB2 variable holding the selector
     * @param caseConditions the list of SMT-LIB2 conditions for each case
     * @param resultExpression the final result expression (for switch expressions)
     */
    record PatternSwitchEncoding(
        @NonNull String selectorVar,
        @NonNull List<String> caseConditions,
        @Nullable String resultExpression
    ) {
        /**
         * Creates a pattern switch encoding.
         *
         * @param selectorVar the selector variable
         * @param caseConditions the case conditions
         * @param resultExpression the result expression (null for statements)
         */
        PatternSwitchEncoding {
            Objects.requireNonNull(selectorVar, "selectorVar");
            Objects.requireNonNull(caseConditions, "caseConditions");
            // The record keeps its own immutable copy, so later changes to the caller's list do
            // not alter the encoding, and a null element in the list is rejected here.
            caseConditions = List.copyOf(caseConditions);
        }
    }

    /**
     * Creates a pattern switch encoder.
     *
     * @param builder the SMT-LIB2 builder
     * @param bindingEncoder the pattern binding encoder
     * @param guardEncoder the guard encoder
     */
    PatternSwitchEncoder(
            @NonNull final SmtLibBuilder builder,
            @NonNull final PatternBindingEncoder bindingEncoder,
            @NonNull final GuardEncoder guardEncoder) {
        this.builder = Objects.requireNonNull(builder, "builder");
        this.bindingEncoder = Objects.requireNonNull(bindingEncoder, "bindingEncoder");
        this.guardEncoder = Objects.requireNonNull(guardEncoder, "guardEncoder");
    }

    /**
     * Encodes a pattern switch.
     *
     * @param switchInfo the pattern switch information
     * @param guardInfos the guard exception information for each case
     * @return the encoding result
     */
    @NonNull
    PatternSwitchEncoding encode(
        @NonNull final PatternSwitchInfo switchInfo,
        @NonNull final List<GuardExceptionInfo> guardInfos
    ) {
        // Empty maps mean that no case is treated as a record or primitive pattern, so every case
        // goes through encodeCaseCondition.
        return encode(switchInfo, guardInfos, Map.of(), Map.of(), Map.of(), Map.of());
    }

    /**
     * Encodes a pattern switch with record pattern support.
     *
     * <p>Extended version that handles record patterns with nested null checks.</p>
     *
     * <p>This overload delegates to the primitive pattern aware version
     * with an empty primitive patterns map.</p>
     *
     * @param switchInfo the pattern switch information
     * @param guardInfos the guard exception information for each case
     * @param recordPatterns map of case index to record pattern info
     * @param nullLevels map of case index to nested null level info
     * @param accessorNames map of type to accessor names
     * @return the encoding result
     */
    @NonNull
    PatternSwitchEncoding encode(
        @NonNull final PatternSwitchInfo switchInfo,
        @NonNull final List<GuardExceptionInfo> guardInfos,
        @NonNull final Map<Integer, RecordPatternInfo> recordPatterns,
        @NonNull final Map<Integer, List<NestedNullTracker.NullLevelInfo>> nullLevels,
        @NonNull final Map<String, List<String>> accessorNames
    ) {
        return encode(switchInfo, guardInfos, recordPatterns, nullLevels, accessorNames, Map.of());
    }

    /**
     * Encodes a pattern switch with record pattern and primitive pattern support.
     *
     * <p>Full version that handles record patterns with nested null checks and
     * primitive type patterns.</p>
     *
     * @param switchInfo the pattern switch information
     * @param guardInfos the guard exception information for each case
     * @param recordPatterns map of case index to record pattern info
     * @param nullLevels map of case index to nested null level info
     * @param accessorNames map of type to accessor names
     * @param primitivePatterns map of case index to primitive pattern info
     * @return the encoding result
     */
    @NonNull
    PatternSwitchEncoding encode(
        @NonNull final PatternSwitchInfo switchInfo,
        @NonNull final List<GuardExceptionInfo> guardInfos,
        @NonNull final Map<Integer, RecordPatternInfo> recordPatterns,
        @NonNull final Map<Integer, List<NestedNullTracker.NullLevelInfo>> nullLevels,
        @NonNull final Map<String, List<String>> accessorNames,
        @NonNull final Map<Integer, PrimitivePatternAnalyzer.PrimitivePatternInfo> primitivePatterns
    ) {
        Objects.requireNonNull(switchInfo, "switchInfo");
        Objects.requireNonNull(guardInfos, "guardInfos");
        Objects.requireNonNull(recordPatterns, "recordPatterns");
        Objects.requireNonNull(nullLevels, "nullLevels");
        Objects.requireNonNull(accessorNames, "accessorNames");
        Objects.requireNonNull(primitivePatterns, "primitivePatterns");

        // Create map of case index -> guard info
        final var guardInfoMap = guardInfos.stream()
            .collect(Collectors.toMap(
                GuardExceptionInfo::caseIndex,
                g -> g
            ));

        // Declare selector variable
        builder.comment("Pattern switch encoding for selector type: " + switchInfo.selectorTypeName());
        final var selectorVar = bindingEncoder.encodeSelector("selector", SmtLibSort.REF);

        // Declare all type predicates needed
        final Set<String> declaredTypes = new HashSet<>();
        // Each type predicate and cast function is declared only once per switch, even when
        // several cases test the same type, because the set add returns false for repeats.
        for (final var caseInfo : switchInfo.cases()) {
            // Only type patterns with a known type name get declarations here; record patterns
            // bring their own predicate declarations from RecordPatternEncoder below.
            if (caseInfo.labelKind() == PatternCaseInfo.CaseLabelKind.TYPE_PATTERN &&
                caseInfo.patternTypeName() != null) {
                final var typeName = caseInfo.patternTypeName();
                if (declaredTypes.add(typeName)) {
                    bindingEncoder.encodeTypePredicate(typeName);

                    // Declare cast function
                    final var sort = PatternBindingEncoder.mapSort(typeName);
                    bindingEncoder.encodeCastFunction(typeName, sort);
                }
            }
        }

        // Encode null exclusions for all types
        for (final var typeName : declaredTypes) {
            bindingEncoder.encodeNullExclusion(selectorVar, typeName);
        }

        // Create record pattern encoder
        final var recordEncoder = new RecordPatternEncoder();

        // Create primitive pattern encoder
        final var primitiveEncoder = new PrimitivePatternEncoder();

        // Store record encodings for later use in condition building
        final Map<Integer, RecordPatternEncoder.RecordPatternEncoding> recordEncodings = new HashMap<>();

        // Store primitive encodings for later use in condition building
        final Map<Integer, PrimitivePatternEncoder.PrimitivePatternEncoding> primitiveEncodings = new HashMap<>();

        // Encode type pattern bindings, primitive patterns and record patterns
        for (final var caseInfo : switchInfo.cases()) {
            // Declarations are all emitted before any case condition is built, so the conditions
            // only refer to symbols that already exist in the builder output.
            if (caseInfo.labelKind() == PatternCaseInfo.CaseLabelKind.TYPE_PATTERN) {
                // Check if this is a primitive pattern
                if (primitivePatterns.containsKey(caseInfo.caseIndex()) && !caseInfo.bindings().isEmpty()) {
                    final PatternBindingInfo binding = caseInfo.bindings().get(0);
                    final var encoding = primitiveEncoder.encode(
                        selectorVar,
                        switchInfo.selectorTypeName(),
                        caseInfo.patternTypeName(),
                        binding.name(),
                        caseInfo.caseIndex()
                    );
                    primitiveEncodings.put(caseInfo.caseIndex(), encoding);

                    // Add primitive declarations to builder
                    for (final var decl : encoding.declarations()) {
                        builder.addRawCommand(decl);
                    }
                    // Add primitive assertions (axioms) to builder
                    for (final var assertion : encoding.assertions()) {
                        builder.addRawCommand(assertion);
                    }
                } else {
                    // Regular type pattern - bind variables
                    for (final var binding : caseInfo.bindings()) {
                        final var sort = PatternBindingEncoder.mapSort(binding.typeName());
                        bindingEncoder.encodeBinding(binding, selectorVar, sort);
                    }
                }
            } else if (caseInfo.labelKind() == PatternCaseInfo.CaseLabelKind.RECORD_PATTERN) {
                // Get record pattern info and nested levels for this case
                final RecordPatternInfo recordPattern = recordPatterns.get(caseInfo.caseIndex());
                final List<NestedNullTracker.NullLevelInfo> levels =
                    nullLevels.getOrDefault(caseInfo.caseIndex(), List.of());

                // A record case with no entry in recordPatterns emits nothing here and later falls
                // back to encodeCaseCondition, which yields a plain constructor test.
                if (recordPattern != null) {
                    // Encode the record pattern
                    final var encoding = recordEncoder.encode(
                        recordPattern,
                        levels,
                        selectorVar,
                        accessorNames
                    );

                    // Store encoding for condition building
                    recordEncodings.put(caseInfo.caseIndex(), encoding);

                    // Add all declarations to builder
                    for (final var decl : encoding.typePredicateDeclarations()) {
                        // The predicate declarations come before the null preconditions and
                        // bindings, which are expected to use those predicates.
                        builder.addRawCommand(decl);
                    }
                    for (final var nullPre : encoding.nullPreconditions()) {
                        builder.addRawCommand(nullPre);
                    }
                    for (final var bindingDecl : encoding.bindingDeclarations()) {
                        builder.addRawCommand(bindingDecl);
                    }
                }
            }
        }

        // Build condition for each case
        final List<String> caseConditions = new ArrayList<>();
        // Only non-default conditions already seen are passed in, so a default case is negated
        // against earlier cases alone; any case after the default is not excluded by it.
        final List<String> nonDefaultConditions = new ArrayList<>();

        for (final var caseInfo : switchInfo.cases()) {
            String condition;

            // Handle record patterns specially - use composite condition
            if (caseInfo.labelKind() == PatternCaseInfo.CaseLabelKind.RECORD_PATTERN &&
                recordEncodings.containsKey(caseInfo.caseIndex())) {
                // Use pre-computed match condition from encoder
                condition = applyGuard(caseInfo, recordEncodings.get(caseInfo.caseIndex()).matchCondition(),
                    selectorVar, guardInfoMap);
            } else if (primitiveEncodings.containsKey(caseInfo.caseIndex())) {
                // Use primitive pattern match condition
                condition = applyGuard(caseInfo, primitiveEncodings.get(caseInfo.caseIndex()).matchCondition(),
                    selectorVar, guardInfoMap);
            } else {
                // Use standard case condition encoding
                condition = encodeCaseCondition(
                    caseInfo,
                    selectorVar,
                    guardInfoMap,
                    nonDefaultConditions
                );
            }

            caseConditions.add(condition);

            // Track non-default conditions (for default's negation)
            if (caseInfo.labelKind() != PatternCaseInfo.CaseLabelKind.DEFAULT &&
                caseInfo.labelKind() != PatternCaseInfo.CaseLabelKind.NULL_DEFAULT) {
                nonDefaultConditions.add(condition);
            }
        }

        // Build result expression for switch expressions
        String resultExpression = null;
        // Switch statements leave resultExpression null; only switch expressions add a result
        // define-fun to the builder.
        if (switchInfo.isSwitchExpression()) {
            resultExpression = buildResultExpression(caseConditions, switchInfo.cases());
        }

        return new PatternSwitchEncoding(selectorVar, caseConditions, resultExpression);
    }

    /**
     * Encodes the condition for a single case.
     *
     * <p>Type patterns are encoded as:
     * <ul>
     *   <li>Regular type patterns: {@code (is-Type var)}</li>
     *   <li>Patterns with guards: {@code ITE(is-Type var, ITE(guard, MATCH, NO-MATCH), FALL-THROUGH)}</li>
     * </ul>
     *
     * @param caseInfo the case information
     * @param selectorVar the selector variable
     * @param guardInfoMap map of case index to guard info
     * @param previousConditions all previous non-default conditions
     * @return SMT-LIB2 condition expression
     */
    private @NonNull String encodeCaseCondition(
        @NonNull final PatternCaseInfo caseInfo,
        @NonNull final String selectorVar,
        @NonNull final Map<Integer, GuardExceptionInfo> guardInfoMap,
        @NonNull final List<String> previousConditions
    ) {
        return switch (caseInfo.labelKind()) {
            case TYPE_PATTERN -> {
                final var typeName = caseInfo.patternTypeName();
                // The predicate name must match the one declared by encodeTypePredicate, for
                // example "is-Circle" for type Circle.
                final var typePredicate = "is-" + typeName;

                // Check if this pattern has a guard
                if (caseInfo.hasGuard() && caseInfo.guardExpression() != null) {
                    // Return just the condition part (will be used in ITE)
                    // The actual body execution is handled by the caller
                    yield guardCondition(caseInfo, selectorVar, guardInfoMap, typePredicate);
                } else {
                    // No guard - simple type check
                    yield "(" + typePredicate + " " + selectorVar + ")";
                }
            }

            case UNNAMED_PATTERN -> {
                // Unnamed pattern always matches
                yield "true";
            }

            case RECORD_PATTERN -> {
                final var typeName = caseInfo.patternTypeName();
                if (typeName != null) {
                    // Record pattern: Type(pattern1, pattern2, ...)
                    // Encode as a constructor test on the selector
                    yield "((_ is mk-" + typeName + ") " + selectorVar + ")";
                } else {
                    // Fallback if type name is missing
                    yield "true";
                }
            }

            case CONSTANT -> {
                // Must match the constant value exactly
                // Assume selector stores the constant value directly
                final var constantValue = "constant_" + caseInfo.caseIndex();
                yield "(= " + selectorVar + " " + constantValue + ")";
            }

            case NULL -> {
                // Must match null exactly
                yield "(= " + selectorVar + " null_ref)";
            }

            case NULL_DEFAULT -> {
                // null, default case
                // Matches null OR none of the other cases
                if (previousConditions.isEmpty()) {
                    // No previous cases: only the null check remains
                    yield "(= " + selectorVar + " null_ref)";
                } else {
                    // Null, or none of the previous cases match
                    final var allPrevious = previousConditions.stream()
                        .collect(Collectors.joining(" "));
                    yield "(or (= " + selectorVar + " null_ref) (not (or " + allPrevious + ")))";
                }
            }

            case DEFAULT -> {
                // Default case: matches when all previous cases fail
                if (previousConditions.isEmpty()) {
                    // Default is first case. always matches
                    yield "true";
                } else if (previousConditions.size() == 1) {
                    // Single previous condition: just negate it (don't over-wrap)
                    yield "(not " + previousConditions.get(0) + ")";
                } else {
                    // Negate the OR of all previous conditions
                    final var allPrevious = previousConditions.stream()
                        .collect(Collectors.joining(" "));
                    yield "(not (or " + allPrevious + "))";
                }
            }

            // Cases are matched in order of their position, because the ITE is built from the end
            // of the list.
            default -> throw new IllegalArgumentException("Unknown case label kind: " + caseInfo.labelKind());
        };
    }

    /**
     * Combines a precomputed match condition with the case's guard, if it has one.
     *
     * @param caseInfo the case information
     * @param matchCondition the match condition without the guard
     * @param selectorVar the selector variable
     * @param guardInfoMap map of case index to guard info
     * @return SMT-LIB2 condition expression including the guard
     */
    private @NonNull String applyGuard(
        @NonNull final PatternCaseInfo caseInfo,
        @NonNull final String matchCondition,
        @NonNull final String selectorVar,
        @NonNull final Map<Integer, GuardExceptionInfo> guardInfoMap
    ) {
        if (!caseInfo.hasGuard() || caseInfo.guardExpression() == null) {
            return matchCondition;
        }
        // A record is tested by its datatype constructor, as in its match condition; is-Type is
        // declared for type patterns only.
        final var typePredicate = caseInfo.labelKind() == PatternCaseInfo.CaseLabelKind.RECORD_PATTERN
            ? "(_ is mk-" + caseInfo.patternTypeName() + ")"
            : "is-" + caseInfo.patternTypeName();
        return "(and " + matchCondition + " "
            + guardCondition(caseInfo, selectorVar, guardInfoMap, typePredicate) + ")";
    }

    /**
     * Encodes the case's guard, tested with the given type predicate.
     *
     * @param caseInfo the case information, which has a guard
     * @param selectorVar the selector variable
     * @param guardInfoMap map of case index to guard info
     * @param typePredicate the predicate that tests the selector's type
     * @return SMT-LIB2 match condition of the guard
     */
    private @NonNull String guardCondition(
        @NonNull final PatternCaseInfo caseInfo,
        @NonNull final String selectorVar,
        @NonNull final Map<Integer, GuardExceptionInfo> guardInfoMap,
        @NonNull final String typePredicate
    ) {
        final var guardInfo = guardInfoMap.get(caseInfo.caseIndex());
        // A guard with no matching GuardExceptionInfo is treated as unable to throw.
        final boolean canThrow = guardInfo != null && guardInfo.canThrow();
        return guardEncoder.encodeGuard(
            caseInfo.caseIndex(),
            caseInfo.guardExpression(),
            selectorVar,
            typePredicate,
            canThrow
        ).matchCondition();
    }

    /**
     * Builds a nested ITE expression for switch expressions (return values).
     *
     * <p>Chains case conditions into a nested if-then-else tree and adds it
     * to the builder as a {@code define-fun} command.</p>
     *
     * @param caseConditions the case conditions
     * @param cases the cases
     * @return the {@code define-fun} command for the switch result
     */
    private @NonNull String buildResultExpression(
        @NonNull final List<String> caseConditions,
        @NonNull final List<PatternCaseInfo> cases
    ) {
        String result = "result_default";

        // Build nested ITE from last to first (so first case has highest priority)
        for (int i = cases.size() - 1; i >= 0; i--) {
            final var caseInfo = cases.get(i);
            if (caseInfo.labelKind() != PatternCaseInfo.CaseLabelKind.DEFAULT &&
                caseInfo.labelKind() != PatternCaseInfo.CaseLabelKind.NULL_DEFAULT) {
                final var condition = caseConditions.get(i);
                final var caseValue = "result_case_" + i; // Placeholder
                result = "(ite " + condition + " " + caseValue + " " + result + ")";
            } else {
                // Default case is base case
                result = "result_case_" + i; // Placeholder
            }
        }

        // Define result function
        final var defineFun = "(define-fun switch_result_0 () Ref " + result + ")";
        builder.addRawCommand(defineFun);

        return defineFun;
    }
}
