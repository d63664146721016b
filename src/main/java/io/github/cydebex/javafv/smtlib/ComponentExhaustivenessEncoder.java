package io.github.cydebex.javafv.smtlib;

import io.github.cydebex.javafv.analyzer.PermittedSubtype;
import io.github.cydebex.javafv.analyzer.RecordPatternInfo;
import io.github.cydebex.javafv.analyzer.SealedHierarchy;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encodes component-level exhaustiveness VCs for nested record deconstruction patterns in switch.
 *
 * <p>For nested record patterns like {@code case Pair(Circle(_), Circle(_))}, this encoder
 * checks the full Cartesian product of the sealed subtypes at each record component position.
 *
 * <h2>Algorithm</h2>
 * <ol>
 *   <li>Filter to guard-effective cases only</li>
 *   <li>Determine number of components from the first deconstruction pattern</li>
 *   <li>Resolve the sealed hierarchy for each component position</li>
 *   <li>If any position has no sealed hierarchy, report a conservative result (EXHA-10)</li>
 *   <li>Compute which subtypes each case covers at each position</li>
 *   <li>Compute Cartesian product of all component hierarchies</li>
 *   <li>Combinations covered by no case are reported as missing</li>
 * </ol>
 *
 * @see SealedHierarchy Sealed type hierarchy model
 * @see RecordPatternInfo Record pattern with componentPatterns()
 */
final class ComponentExhaustivenessEncoder {

    private static final Logger LOGGER =
        LoggerFactory.getLogger(ComponentExhaustivenessEncoder.class);

    // ================================================================================
    // Result type
    // ================================================================================

    /**
     * Result of component exhaustiveness checking.
     *
     * @param exhaustive true if all component combinations are covered
     * @param missingCases list of missing component combinations formatted as strings
     * @param vcComment human-readable comment describing the VC
     * @param smtEncoding the generated SMT-LIB2 encoding
     */
    public record ComponentExhaustivenessResult(
        boolean exhaustive,
        @NonNull List<String> missingCases,
        @NonNull String vcComment,
        @NonNull String smtEncoding
    ) {
        public ComponentExhaustivenessResult {
            Objects.requireNonNull(missingCases, "missingCases");
            Objects.requireNonNull(vcComment, "vcComment");
            Objects.requireNonNull(smtEncoding, "smtEncoding");
            // Defensive copy: the record never shares the caller's list, so later changes to that
            // list cannot alter a result, and the stored list is unmodifiable.
            missingCases = List.copyOf(missingCases);
        }
    }

    // ================================================================================
    // Public API
    // ================================================================================

    /**
     * Checks component-level exhaustiveness for nested record deconstruction patterns.
     *
     * @param recordTypeName the record type name
     * @param casePatterns list of all case patterns (with nested componentPatterns)
     * @param caseGuardEffective parallel list: true = guard is effective
     * @param selectorHierarchy top-level selector's sealed hierarchy (may be null)
     * @param componentHierarchies map from component type name to its SealedHierarchy
     * @return ComponentExhaustivenessResult with exhaustiveness flag and SMT encoding
     * @throws NullPointerException if required parameters are null
     */
    /* package */ @NonNull
    ComponentExhaustivenessResult check(
            @NonNull String recordTypeName,
            @NonNull List<RecordPatternInfo> casePatterns,
            @NonNull List<Boolean> caseGuardEffective,
            @Nullable SealedHierarchy selectorHierarchy,
            @NonNull Map<String, SealedHierarchy> componentHierarchies) {

        Objects.requireNonNull(recordTypeName, "recordTypeName");
        Objects.requireNonNull(casePatterns, "casePatterns");
        Objects.requireNonNull(caseGuardEffective, "caseGuardEffective");
        Objects.requireNonNull(componentHierarchies, "componentHierarchies");

        LOGGER.debug("Checking component exhaustiveness for '{}' with {} cases",
            recordTypeName, casePatterns.size());

        // Step 1: Filter to guard-effective cases only
        List<RecordPatternInfo> effectivePatterns = filterEffectivePatterns(
            casePatterns, caseGuardEffective);

        // With no effective case nothing can match, so the switch is reported non-exhaustive with
        // a placeholder entry rather than an empty missing list.
        if (effectivePatterns.isEmpty()) {
            return nonExhaustiveResult(recordTypeName,
                List.of("(no effective cases)"),
                generateSmtEncoding(recordTypeName, effectivePatterns, componentHierarchies));
        }

        // An unconditional type pattern on the record itself covers every combination.
        for (RecordPatternInfo pattern : effectivePatterns) {
            if (!pattern.isDeconstruction() && (pattern.isWildcard()
                    || (pattern.isBinding() && pattern.binding() != null
                        && recordTypeName.equals(pattern.binding().typeName())))) {
                return exhaustiveResult(recordTypeName,
                    generateSmtEncoding(recordTypeName, effectivePatterns, componentHierarchies));
            }
        }

        // Step 2: Determine number of components
        int componentCount = determineComponentCount(effectivePatterns);
        // Zero components means either no deconstruction pattern or a record with no components;
        // in both cases the empty product is trivially covered.
        if (componentCount == 0) {
            // No deconstruction patterns with components -- nothing to check
            return exhaustiveResult(recordTypeName,
                generateSmtEncoding(recordTypeName, effectivePatterns, componentHierarchies));
        }

        // Step 3: Resolve component types and collect their sealed hierarchies
        List<SealedHierarchy> componentSealed = resolveComponentHierarchies(
            effectivePatterns, componentCount, componentHierarchies);

        // Step 4: Check for non-sealed components (EXHA-10 conservative warning)
        boolean hasNonSealed = componentSealed.stream().anyMatch(Objects::isNull);
        // One unresolved position is enough to give up; the product over an unknown subtype set
        // cannot be enumerated, so the result is false but carries no concrete combinations.
        if (hasNonSealed) {
            return conservativeResult(recordTypeName, componentSealed);
        }

        // Step 5: Compute per-case coverage at each position
        List<List<Set<String>>> caseCoverage = computeCaseCoverage(
            effectivePatterns, componentCount, componentSealed, componentHierarchies);

        // Step 6: Compute Cartesian product of all subtype combinations
        List<List<String>> missingCombinations = findMissingCombinations(
            componentSealed, caseCoverage);

        // Step 7: Build formatted result
        List<String> missingCases = formatCounterexamples(recordTypeName, missingCombinations);
        String smtEncoding = generateSmtEncoding(
            recordTypeName, effectivePatterns, componentHierarchies);

        boolean exhaustive = missingCombinations.isEmpty();
        if (exhaustive) {
            return exhaustiveResult(recordTypeName, smtEncoding);
        } else {
            return nonExhaustiveResult(recordTypeName, missingCases, smtEncoding);
        }
    }

    // ================================================================================
    // Internal helpers
    // ================================================================================

    /**
     * Filters case patterns to include only guard-effective cases.
     *
     * @param casePatterns all case patterns
     * @param caseGuardEffective parallel guard effectiveness flags
     * @return filtered list of effective patterns
     */
    private @NonNull List<RecordPatternInfo> filterEffectivePatterns(
            @NonNull List<RecordPatternInfo> casePatterns,
            @NonNull List<Boolean> caseGuardEffective) {

        List<RecordPatternInfo> effective = new ArrayList<>();
        for (int i = 0; i < casePatterns.size(); i++) {
            // Cases past the end of the flag list count as not effective, so a short flag list
            // silently drops trailing cases instead of throwing.
            boolean isEffective = i < caseGuardEffective.size()
                && caseGuardEffective.get(i);
            if (isEffective) {
                effective.add(casePatterns.get(i));
            }
        }
        return effective;
    }

    /**
     * Determines the number of record components from case patterns.
     *
     * <p>Returns the component count of the first deconstruction pattern found.
     *
     * @param patterns effective case patterns
     * @return number of components (0 if no deconstruction patterns)
     */
    private int determineComponentCount(@NonNull List<RecordPatternInfo> patterns) {
        for (RecordPatternInfo pattern : patterns) {
            if (pattern.isDeconstruction()) {
                // Only the first deconstruction pattern sets the arity; later patterns with more
                // components have their extra positions ignored, and shorter ones cover nothing at
                // the missing positions.
                return pattern.componentPatterns().size();
            }
        }
        return 0;
    }

    /**
     * Resolves the SealedHierarchy for each component position.
     *
     * <p>For each component position, scans all case patterns to find the actual
     * sealed type used.
     *
     * @param patterns effective case patterns
     * @param componentCount number of components
     * @param knownHierarchies map from type name to known SealedHierarchy
     * @return list of SealedHierarchy for each position (null if non-sealed)
     */
    private @NonNull List<SealedHierarchy> resolveComponentHierarchies(
            @NonNull List<RecordPatternInfo> patterns,
            int componentCount,
            @NonNull Map<String, SealedHierarchy> knownHierarchies) {

        List<SealedHierarchy> result = new ArrayList<>();
        for (int pos = 0; pos < componentCount; pos++) {
            SealedHierarchy hierarchy = resolveHierarchyForPosition(
                patterns, pos, knownHierarchies);
            result.add(hierarchy);
        }
        return result;
    }

    /**
     * Resolves the SealedHierarchy for a specific component position.
     *
     * <p>Scans case patterns at this position; the type used in the pattern
     * determines the sealed hierarchy.
     *
     * @param patterns effective case patterns
     * @param position component position index
     * @param knownHierarchies map from type name to known SealedHierarchy
     * @return the SealedHierarchy for this position, or null if non-sealed
     */
    private @Nullable SealedHierarchy resolveHierarchyForPosition(
            @NonNull List<RecordPatternInfo> patterns,
            int position,
            @NonNull Map<String, SealedHierarchy> knownHierarchies) {

        for (RecordPatternInfo pattern : patterns) {
            // Non-deconstruction cases and patterns too short for this position give no type
            // evidence, so the scan moves on to the next case.
            if (!pattern.isDeconstruction() || position >= pattern.componentPatterns().size()) {
                continue;
            }
            RecordPatternInfo component = pattern.componentPatterns().get(position);

            // If the nested pattern is a deconstruction, use its record type name
            if (component.isDeconstruction() && component.recordTypeName() != null) {
                String typeName = component.recordTypeName();
                // Find the sealed hierarchy that contains this type as a permitted subtype
                for (Map.Entry<String, SealedHierarchy> entry : knownHierarchies.entrySet()) {
                    SealedHierarchy hierarchy = entry.getValue();
                    for (PermittedSubtype subtype : hierarchy.permittedSubtypes()) {
                        if (subtype.name().equals(typeName)) {
                            return hierarchy;
                        }
                    }
                    // Also check if this type IS the hierarchy
                    if (hierarchy.typeName().equals(typeName)) {
                        return hierarchy;
                    }
                }
                // A deconstructed type that no known hierarchy contains does not end the search; a
                // later case may still name the type at this position.
                continue;
            }

            // If the component is a binding pattern, look up by its type name
            if (component.isBinding() && component.binding() != null) {
                String bindingType = component.binding().typeName();
                // Bindings are looked up by the declared type as a map key, unlike
                // deconstructions, which are matched against permitted subtype names.
                SealedHierarchy hierarchy = knownHierarchies.get(bindingType);
                if (hierarchy != null) {
                    return hierarchy;
                }
            }
        }
        // Null here makes the whole check conservative, because the caller treats any null
        // position as non-sealed.
        return null; // No sealed hierarchy found -- non-sealed component
    }

    /**
     * Computes case coverage as a list of covered subtypes per position per case.
     *
     * <p>For each case, computes which combination of component subtypes it covers.
     * Wildcards and bindings cover ALL subtypes at that position, except a binding typed to one
     * permitted subtype, which covers only that subtype. Deconstruction
     * components cover only their specific record type at that position, and only when their own
     * sub-patterns match every value of it.
     *
     * @param patterns effective case patterns
     * @param componentCount number of components
     * @param componentSealed list of SealedHierarchy per position
     * @param componentHierarchies map from type name to known SealedHierarchy
     * @return list (per case) of list (per position) of covered subtype names
     */
    private @NonNull List<List<Set<String>>> computeCaseCoverage(
            @NonNull List<RecordPatternInfo> patterns,
            int componentCount,
            @NonNull List<SealedHierarchy> componentSealed,
            @NonNull Map<String, SealedHierarchy> componentHierarchies) {

        List<List<Set<String>>> caseCoverage = new ArrayList<>();

        for (RecordPatternInfo pattern : patterns) {
            List<Set<String>> positionCoverage = new ArrayList<>();
            for (int pos = 0; pos < componentCount; pos++) {
                Set<String> coveredAtPosition = new LinkedHashSet<>();
                SealedHierarchy hierarchy = componentSealed.get(pos);

                // The caller has already returned when any position is null, so this branch only
                // keeps the per-position list aligned if that order changes.
                if (hierarchy == null) {
                    // Non-sealed component -- should not happen (checked earlier)
                    positionCoverage.add(coveredAtPosition);
                    continue;
                }

                // A case that is not a deconstruction, or is too short, gets an empty set here and
                // so can never cover a combination that includes this position.
                if (pattern.isDeconstruction()
                        && pos < pattern.componentPatterns().size()) {
                    RecordPatternInfo component = pattern.componentPatterns().get(pos);
                    coveredAtPosition = computeComponentCoverage(component, hierarchy, componentHierarchies);
                }
                // Otherwise the case covers nothing at this position

                positionCoverage.add(coveredAtPosition);
            }
            caseCoverage.add(positionCoverage);
        }

        return caseCoverage;
    }

    /**
     * Computes which subtypes a single component pattern covers.
     *
     * @param component the component pattern
     * @param hierarchy the sealed hierarchy for this position
     * @param componentHierarchies map from type name to known SealedHierarchy
     * @return set of covered subtype names
     */
    private @NonNull Set<String> computeComponentCoverage(
            @NonNull RecordPatternInfo component,
            @NonNull SealedHierarchy hierarchy,
            @NonNull Map<String, SealedHierarchy> componentHierarchies) {

        Set<String> covered = new LinkedHashSet<>();

        // Only the hierarchy's direct permitted subtypes are added. For example, with permitted
        // Circle and Square, a wildcard covers {Circle, Square}.
        String bindingType = component.isBinding() && component.binding() != null
            ? component.binding().typeName() : null;
        if (bindingType != null && isPermittedSubtypeName(hierarchy, bindingType)) {
            // Binding typed to one permitted subtype covers only that subtype
            covered.add(bindingType);
        } else if (component.isBinding() || component.isWildcard()) {
            // Other binding or wildcard covers ALL subtypes at this position
            for (PermittedSubtype subtype : hierarchy.permittedSubtypes()) {
                covered.add(subtype.name());
            }
        } else if (component.isDeconstruction() && component.recordTypeName() != null
                && matchesWholeRecord(component, componentHierarchies)) {
            // Deconstruction pattern covers only its specific record type, and nothing when its
            // sub-patterns restrict the record's fields
            covered.add(component.recordTypeName());
        }

        return covered;
    }

    /**
     * Checks whether a deconstruction pattern matches every value of its record type: none of its
     * sub-patterns names a permitted subtype of a known hierarchy, and each nested deconstruction
     * matches every value of its own record type.
     *
     * @param pattern the deconstruction pattern
     * @param componentHierarchies map from type name to known SealedHierarchy
     * @return true if no sub-pattern restricts a field of the record
     */
    private static boolean matchesWholeRecord(@NonNull RecordPatternInfo pattern,
                                              @NonNull Map<String, SealedHierarchy> componentHierarchies) {
        for (RecordPatternInfo sub : pattern.componentPatterns()) {
            String typeName = sub.isBinding() && sub.binding() != null
                ? sub.binding().typeName() : sub.recordTypeName();
            for (SealedHierarchy hierarchy : componentHierarchies.values()) {
                if (typeName != null && isPermittedSubtypeName(hierarchy, typeName)) {
                    return false;
                }
            }
            if (sub.isDeconstruction() && !matchesWholeRecord(sub, componentHierarchies)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether a type name is one of the hierarchy's direct permitted subtypes.
     *
     * @param hierarchy the sealed hierarchy
     * @param typeName the type name to look for
     * @return true if the name matches a permitted subtype
     */
    private static boolean isPermittedSubtypeName(@NonNull SealedHierarchy hierarchy,
                                                  @NonNull String typeName) {
        for (PermittedSubtype subtype : hierarchy.permittedSubtypes()) {
            if (subtype.name().equals(typeName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds all missing component combinations (Cartesian product minus coverage).
     *
     * @param componentSealed list of SealedHierarchy per position
     * @param caseCoverage list (per case) of list (per position) of covered types
     * @return list of missing combinations, each as a list of type names per position
     */
    private @NonNull List<List<String>> findMissingCombinations(
            @NonNull List<SealedHierarchy> componentSealed,
            @NonNull List<List<Set<String>>> caseCoverage) {

        // Extract subtype lists per position for Cartesian product
        List<List<String>> subtypeLists = new ArrayList<>();
        for (SealedHierarchy hierarchy : componentSealed) {
            // Unreachable after the conservative return. If it were reached, an empty list would
            // make the whole product empty, so nothing would be reported missing.
            if (hierarchy == null) {
                // Non-sealed position -- should not happen (checked earlier)
                subtypeLists.add(List.of());
                continue;
            }
            List<String> subtypeNames = new ArrayList<>();
            for (PermittedSubtype subtype : hierarchy.permittedSubtypes()) {
                subtypeNames.add(subtype.name());
            }
            subtypeLists.add(subtypeNames);
        }

        // Generate full Cartesian product
        List<List<String>> allCombinations = cartesianProduct(subtypeLists);

        // Find combinations not covered by any case
        List<List<String>> missing = new ArrayList<>();
        // The cost is (product of subtype counts) × cases × positions. For example, three
        // positions with 4 subtypes each give 64 combinations, each tested against every case.
        for (List<String> combination : allCombinations) {
            if (!isCombinationCovered(combination, caseCoverage)) {
                missing.add(combination);
            }
        }
        return missing;
    }

    /**
     * Checks if a specific combination is covered by any case.
     *
     * @param combination the combination to check (one type per position)
     * @param caseCoverage per-case per-position coverage
     * @return true if covered by at least one case
     */
    private boolean isCombinationCovered(
            @NonNull List<String> combination,
            @NonNull List<List<Set<String>>> caseCoverage) {

        for (List<Set<String>> positionCoverage : caseCoverage) {
            boolean caseCoversAll = true;
            for (int pos = 0; pos < combination.size(); pos++) {
                // One case must cover every position of the combination by itself. Coverage spread
                // across several cases does not combine.
                if (pos >= positionCoverage.size()
                        || !positionCoverage.get(pos).contains(combination.get(pos))) {
                    caseCoversAll = false;
                    break;
                }
            }
            if (caseCoversAll) {
                return true;
            }
        }
        return false;
    }

    /**
     * Computes the Cartesian product of a list of lists.
     *
     * @param lists list of element lists (one per position)
     * @return all combinations (one element from each list)
     */
    private @NonNull List<List<String>> cartesianProduct(@NonNull List<List<String>> lists) {
        List<List<String>> result = new ArrayList<>();
        // No positions gives no tuples at all rather than one empty tuple, so callers get "nothing
        // missing" for zero components.
        if (lists.isEmpty()) {
            return result;
        }

        // Start with first list
        for (String item : lists.get(0)) {
            List<String> tuple = new ArrayList<>();
            tuple.add(item);
            result.add(tuple);
        }

        // Extend with remaining lists
        for (int i = 1; i < lists.size(); i++) {
            List<List<String>> extended = new ArrayList<>();
            for (List<String> existing : result) {
                for (String item : lists.get(i)) {
                    // Each tuple is copied before it is extended, so tuples that share a prefix
                    // never alias each other.
                    List<String> newTuple = new ArrayList<>(existing);
                    newTuple.add(item);
                    extended.add(newTuple);
                }
            }
            result = extended;
        }
        return result;
    }

    /**
     * Formats missing combinations as human-readable strings.
     *
     * @param recordTypeName the record type name
     * @param missingCombinations list of missing component combinations
     * @return formatted list of missing case descriptions
     */
    private @NonNull List<String> formatCounterexamples(
            @NonNull String recordTypeName,
            @NonNull List<List<String>> missingCombinations) {

        List<String> counterexamples = new ArrayList<>();
        for (List<String> combination : missingCombinations) {
            // Format as Wrapper(SubType1, SubType2)
            counterexamples.add(recordTypeName + "(" + String.join(", ", combination) + ")");
        }
        return counterexamples;
    }

    /**
     * Generates the SMT-LIB2 encoding for the component exhaustiveness VC.
     *
     * <p>The encoding asserts the negation of the disjunction of all case constraints,
     * so a SAT result means some component combination is not covered.
     *
     * @param recordTypeName the record type name
     * @param effectivePatterns effective case patterns
     * @param componentHierarchies map of type name to sealed hierarchy
     * @return SMT-LIB2 source string
     */
    private @NonNull String generateSmtEncoding(
            @NonNull String recordTypeName,
            @NonNull List<RecordPatternInfo> effectivePatterns,
            @NonNull Map<String, SealedHierarchy> componentHierarchies) {

        SmtLibBuilder builder = new SmtLibBuilder();
        // The ALL logic is requested so that datatype declarations and testers are accepted
        // without naming a narrower logic.
        builder.setLogic("ALL");
        builder.comment("Component exhaustiveness VC for record type '" + recordTypeName + "'");

        // Declare datatypes for all relevant sealed hierarchies
        Set<String> declaredTypes = new LinkedHashSet<>();
        for (Map.Entry<String, SealedHierarchy> entry : componentHierarchies.entrySet()) {
            SealedHierarchy hierarchy = entry.getValue();
            // Several map keys can point to hierarchies with the same type name, and each sort
            // must be declared only once.
            if (declaredTypes.contains(hierarchy.typeName())) {
                continue;
            }
            declaredTypes.add(hierarchy.typeName());
            encodeSealedDatatype(builder, hierarchy);
        }

        // Determine number of components
        int componentCount = 0;
        for (RecordPatternInfo pattern : effectivePatterns) {
            if (pattern.isDeconstruction()) {
                // The arity is recomputed the same way as in determineComponentCount, so the
                // selector variables match the positions checked in Java.
                componentCount = pattern.componentPatterns().size();
                break;
            }
        }

        // Declare selector variables for each component position
        List<String> selectorVars = new ArrayList<>();
        for (int pos = 0; pos < componentCount; pos++) {
            String varName = "comp_" + pos;
            selectorVars.add(varName);
            // Find sealed hierarchy for this position to declare variable
            String sortName = findComponentSortName(effectivePatterns, pos, componentHierarchies);
            // When no sort is found, the variable is never declared, yet case constraints may
            // still refer to it by name.
            if (sortName != null) {
                builder.addRawCommand("(declare-const " + varName + " " + sortName + ")");
            }
        }

        // Encode each case's component coverage as a testable formula
        List<String> caseConstraints = new ArrayList<>();
        for (int caseIdx = 0; caseIdx < effectivePatterns.size(); caseIdx++) {
            RecordPatternInfo pattern = effectivePatterns.get(caseIdx);
            String constraint = encodeCasePattern(pattern, selectorVars, componentHierarchies);
            // Non-deconstruction cases return null and are left out of the disjunction entirely,
            // rather than being treated as covering nothing or everything.
            if (constraint != null && !constraint.isEmpty()) {
                caseConstraints.add(constraint);
                builder.comment("Case " + caseIdx + ": " + constraint);
            }
        }

        // Assert negation of disjunction: NOT(case1 OR case2 OR ...)
        // If SAT, there is a tuple not covered -> non-exhaustive
        // If UNSAT, all tuples are covered -> exhaustive
        if (!caseConstraints.isEmpty()) {
            String disjunction;
            // A single constraint is used as is, because an (or ...) with one argument is avoided.
            if (caseConstraints.size() == 1) {
                disjunction = caseConstraints.get(0);
            } else {
                disjunction = "(or " + String.join(" ", caseConstraints) + ")";
            }
            builder.addRawCommand("(assert (not " + disjunction + "))");
        } else {
            // No constraints -> everything is uncovered -> always SAT
            builder.addRawCommand("(assert true)");
        }

        builder.checkSat();

        // The model is requested so that a SAT answer shows a concrete uncovered assignment of the
        // component variables.
        builder.getModel();

        return builder.build();
    }

    /**
     * Encodes a SealedHierarchy as an SMT-LIB2 datatype declaration.
     *
     * @param builder the SmtLibBuilder
     * @param hierarchy the SealedHierarchy to encode
     */
    private void encodeSealedDatatype(@NonNull SmtLibBuilder builder,
                                      @NonNull SealedHierarchy hierarchy) {
        List<SmtLibBuilder.DatatypeConstructor> constructors = new ArrayList<>();
        for (PermittedSubtype subtype : hierarchy.permittedSubtypes()) {
            // Constructor names are "mk-" plus the subtype name. The testers in encodeCasePattern
            // build the same prefix, so the two must stay in step.
            constructors.add(new SmtLibBuilder.DatatypeConstructor(
                "mk-" + subtype.name(),
                List.of() // Simplified: subtype constructors have no fields for exhaustiveness
            ));
        }
        builder.declareDatatype(hierarchy.typeName(), constructors);
    }

    /**
     * Finds the SMT sort name for a component at the given position.
     *
     * @param patterns the effective patterns
     * @param position the component position
     * @param componentHierarchies map of type name to sealed hierarchy
     * @return the SMT sort name, or null if not found
     */
    private @Nullable String findComponentSortName(
            @NonNull List<RecordPatternInfo> patterns,
            int position,
            @NonNull Map<String, SealedHierarchy> componentHierarchies) {

        for (RecordPatternInfo pattern : patterns) {
            if (!pattern.isDeconstruction() || position >= pattern.componentPatterns().size()) {
                continue;
            }
            RecordPatternInfo component = pattern.componentPatterns().get(position);
            if (component.isDeconstruction() && component.recordTypeName() != null) {
                // Find the sealed hierarchy type that contains this record as permitted subtype
                for (SealedHierarchy hierarchy : componentHierarchies.values()) {
                    for (PermittedSubtype subtype : hierarchy.permittedSubtypes()) {
                        // Unlike resolveHierarchyForPosition, a type equal to the hierarchy's own
                        // name is not matched here, so the sort can stay undeclared where the Java
                        // check resolved a hierarchy.
                        if (subtype.name().equals(component.recordTypeName())) {
                            return hierarchy.typeName();
                        }
                    }
                }
            } else if (component.isBinding() && component.binding() != null) {
                String bindingType = component.binding().typeName();
                SealedHierarchy hierarchy = componentHierarchies.get(bindingType);
                if (hierarchy != null) {
                    return hierarchy.typeName();
                }
            }
        }
        return null;
    }

    /**
     * Encodes a single case pattern as an SMT-LIB2 constraint for exhaustiveness checking.
     *
     * <p>Encodes the case as a conjunction of is-test predicates.
     *
     * @param pattern the case pattern
     * @param selectorVars list of component selector variable names
     * @param componentHierarchies map of type name to sealed hierarchy
     * @return SMT-LIB2 constraint string, or null if the pattern is not a deconstruction
     */
    private @Nullable String encodeCasePattern(
            @NonNull RecordPatternInfo pattern,
            @NonNull List<String> selectorVars,
            @NonNull Map<String, SealedHierarchy> componentHierarchies) {

        if (!pattern.isDeconstruction()) {
            return null;
        }

        List<RecordPatternInfo> components = pattern.componentPatterns();
        List<String> testers = new ArrayList<>();

        for (int pos = 0; pos < components.size() && pos < selectorVars.size(); pos++) {
            RecordPatternInfo component = components.get(pos);
            String bindingType = component.isBinding() && component.binding() != null
                ? component.binding().typeName() : null;
            boolean specificBinding = false;
            if (bindingType != null && !componentHierarchies.containsKey(bindingType)) {
                for (SealedHierarchy hierarchy : componentHierarchies.values()) {
                    specificBinding |= isPermittedSubtypeName(hierarchy, bindingType);
                }
            }
            if (specificBinding) {
                testers.add("((_ is mk-" + bindingType + ") " + selectorVars.get(pos) + ")");
                continue;
            }
            // A wildcard, or a binding of the full component type, puts no restriction on its
            // position, so it adds no tester.
            if (component.isBinding() || component.isWildcard()) {
                // Binding/wildcard -- covers all, no tester needed
                continue;
            }
            if (component.isDeconstruction() && component.recordTypeName() != null) {
                // Simple SMT-LIB2 is? predicate format; a nested pattern whose sub-patterns
                // restrict its fields covers nothing, as in computeComponentCoverage
                String tester = !matchesWholeRecord(component, componentHierarchies) ? "false"
                    : "((_ is mk-" + component.recordTypeName() + ") " + selectorVars.get(pos) + ")";
                testers.add(tester);
            }
        }

        if (testers.isEmpty()) {
            // "true" makes the whole negated disjunction unsatisfiable, so a case of all wildcards
            // and bindings is proved exhaustive.
            return "true"; // All wildcards/bindings
        }
        if (testers.size() == 1) {
            return testers.get(0);
        }
        return "(and " + String.join(" ", testers) + ")";
    }

    /**
     * Creates an exhaustive result.
     *
     * @param recordTypeName the record type name
     * @param smtEncoding the SMT-LIB2 encoding
     * @return exhaustive result
     */
    private @NonNull ComponentExhaustivenessResult exhaustiveResult(
            @NonNull String recordTypeName,
            @NonNull String smtEncoding) {
        return new ComponentExhaustivenessResult(
            true,
            List.of(),
            "Component exhaustiveness: record type '" + recordTypeName
                + "' is fully covered by all case combinations",
            smtEncoding
        );
    }

    /**
     * Creates a non-exhaustive result with missing cases.
     *
     * @param recordTypeName the record type name
     * @param missingCases missing case descriptions
     * @param smtEncoding the SMT-LIB2 encoding
     * @return non-exhaustive result
     */
    private @NonNull ComponentExhaustivenessResult nonExhaustiveResult(
            @NonNull String recordTypeName,
            @NonNull List<String> missingCases,
            @NonNull String smtEncoding) {
        return new ComponentExhaustivenessResult(
            false,
            missingCases,
            "Component exhaustiveness: record type '" + recordTypeName
                + "' is missing case(s): " + String.join(", ", missingCases),
            smtEncoding
        );
    }

    /**
     * Creates a conservative result when non-sealed components prevent analysis (EXHA-10).
     *
     * @param recordTypeName the record type name
     * @param componentSealed list of SealedHierarchy per position
     * @return conservative result with warning
     */
    private @NonNull ComponentExhaustivenessResult conservativeResult(
            @NonNull String recordTypeName,
            @NonNull List<SealedHierarchy> componentSealed) {

        List<String> nonSealedPositions = new ArrayList<>();
        for (int i = 0; i < componentSealed.size(); i++) {
            if (componentSealed.get(i) == null) {
                // Positions are zero-based in this message, matching the comp_N variable names.
                nonSealedPositions.add("position " + i);
            }
        }

        String vcComment = "Component exhaustiveness: cannot determine exhaustiveness for '"
            + recordTypeName + "' -- non-sealed component type(s) at "
            + String.join(", ", nonSealedPositions)
            + " (EXHA-10 conservative warning)";

        return new ComponentExhaustivenessResult(
            false,
            List.of("(non-sealed component type -- exhaustiveness undetermined)"),
            vcComment,
            "; EXHA-10: Conservative -- non-sealed component type\n(check-sat)\n"
        );
    }
}
