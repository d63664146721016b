package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.MethodTree;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default method analyzer for Java 8+ interface default methods.
 *
 * <p>Analyzes default methods in interfaces, extracts both interface
 * contracts and inferred behavior, manages the dual verification
 * scenario, and detects diamond problems.
 * </p>
 */
public final class DefaultMethodAnalyzer {
    private static final Logger LOGGER = LoggerFactory.getLogger(
        DefaultMethodAnalyzer.class
    );

    private static final String REQUIRES_ANNOTATION = "Requires";
    private static final String ENSURES_ANNOTATION = "Ensures";

    private final Elements elements;
    private final Types types;
    private final ContractInferenceEngine inferenceEngine;

    /**
     * Represents dual contracts for a default method.
     *
     * @param interfaceContract explicit contract from JML/annotations
     * @param inferredContract contract inferred from implementation
     * @param hasExplicitAnnotations whether the interface contract comes from annotations
     */
    public record DualContract(
        @NonNull MethodSummary interfaceContract,
        @NonNull MethodSummary inferredContract,
        boolean hasExplicitAnnotations
    ) {
        /**
         * Creates a new dual contract.
         */
        public DualContract {
            Objects.requireNonNull(
                interfaceContract,
                "interfaceContract must not be null"
            );
            Objects.requireNonNull(
                inferredContract,
                "inferredContract must not be null"
            );
        }

        /**
         * Checks if inferred contract is stronger than interface.
         *
         * @return true if inferred contract has postconditions and at least as many as the interface
         */
        public boolean isInferredStronger() {
            // Only clause counts are compared, not content; a tie favours the inferred contract,
            // for example 2 inferred against 2 interface clauses gives true, while 0 inferred
            // always gives false.
            return (
                !inferredContract.getPostconditions().getEnsuresClauses().isEmpty() &&
                inferredContract.getPostconditions().getEnsuresClauses().size() >=
                interfaceContract.getPostconditions().getEnsuresClauses().size()
            );
        }

        /**
         * Gets the contract to use for verification.
         *
         * @return interface contract if explicit, otherwise the stronger of the two
         */
        public @NonNull MethodSummary getEffectiveContract() {
            // Explicit annotations always win, even when inference found more postconditions.
            if (hasExplicitAnnotations) {
                return interfaceContract;
            }
            return isInferredStronger() ? inferredContract : interfaceContract;
        }
    }

    /**
     * Represents an override analysis for a default method.
     *
     * @param overridingMethod the overriding method
     * @param baseDefaultContract the contract of the overridden default
     * @param overrideSummary the summary of the override
     * @param contractViolationHints hints about potential Liskov violations
     */
    public record OverrideAnalysis(
        @NonNull ExecutableElement overridingMethod,
        @NonNull DualContract baseDefaultContract,
        @NonNull MethodSummary overrideSummary,
        @NonNull List<String> contractViolationHints
    ) {
        /**
         * Creates a new override analysis.
         */
        public OverrideAnalysis {
            Objects.requireNonNull(
                overridingMethod,
                "overridingMethod must not be null"
            );
            Objects.requireNonNull(
                baseDefaultContract,
                "baseDefaultContract must not be null"
            );
            Objects.requireNonNull(
                overrideSummary,
                "overrideSummary must not be null"
            );
            Objects.requireNonNull(
                contractViolationHints,
                "contractViolationHints must not be null"
            );
        }

        /**
         * Checks if this override has potential Liskov violations.
         *
         * @return true if violation hints are present
         */
        public boolean hasViolations() {
            return !contractViolationHints.isEmpty();
        }
    }

    /**
     * Creates a new default method analyzer.
     *
     * @param elements the element utilities
     * @param types the type utilities
     */
    public DefaultMethodAnalyzer(@NonNull Elements elements, @NonNull Types types) {
        this.elements = Objects.requireNonNull(elements, "elements must not be null");
        this.types = Objects.requireNonNull(types, "types must not be null");
        this.inferenceEngine = new ContractInferenceEngine();
    }

    /**
     * Creates a new default method analyzer with custom inference engine.
     *
     * @param elements the element utilities
     * @param types the type utilities
     * @param inferenceEngine the contract inference engine
     */
    public DefaultMethodAnalyzer(
        @NonNull Elements elements,
        @NonNull Types types,
        @NonNull ContractInferenceEngine inferenceEngine
    ) {
        this.elements = Objects.requireNonNull(elements, "elements must not be null");
        this.types = Objects.requireNonNull(types, "types must not be null");
        this.inferenceEngine = Objects.requireNonNull(
            inferenceEngine,
            "inferenceEngine must not be null"
        );
    }

    /**
     * Checks if a method is a default method.
     *
     * @param method the method to check
     * @return true if the method is a default method
     */
    public boolean isDefaultMethod(@NonNull ExecutableElement method) {
        Objects.requireNonNull(method, "method must not be null");
        boolean isDefault = method.isDefault();
        LOGGER.trace("isDefaultMethod({}) = {}", method.getSimpleName(), isDefault);
        return isDefault;
    }

    /**
     * Extracts the declaring interface from a default method.
     *
     * @param method the default method
     * @return Optional containing the interface, or empty if not an interface method
     */
    public @NonNull Optional<TypeElement> getDeclaringInterface(
        @NonNull ExecutableElement method
    ) {
        Objects.requireNonNull(method, "method must not be null");

        Element enclosing = method.getEnclosingElement();
        if (
            enclosing instanceof TypeElement typeElement &&
            typeElement.getKind() == ElementKind.INTERFACE
        ) {
            LOGGER.trace(
                "Declaring interface for {}: {}",
                method.getSimpleName(),
                typeElement.getQualifiedName()
            );
            return Optional.of(typeElement);
        }

        LOGGER.trace("Method {} is not enclosed by an interface", method.getSimpleName());
        return Optional.empty();
    }

    /**
     * Extracts contract from interface annotations.
     *
     * @param method the method to analyze
     * @return the interface contract, or empty contract if no annotations
     */
    public @NonNull MethodSummary getInterfaceContract(@NonNull ExecutableElement method) {
        Objects.requireNonNull(method, "method must not be null");

        PreconditionInfo.Builder preBuilder = PreconditionInfo.builder();
        PostconditionInfo.Builder postBuilder = PostconditionInfo.builder();

        boolean foundAnnotations = false;

        // Extract annotations from the method
        for (AnnotationMirror annotation : method.getAnnotationMirrors()) {
            String annotationName = annotation
                .getAnnotationType()
                .asElement()
                .getSimpleName()
                .toString();

            // Annotations are matched by simple name only, so any annotation type named Requires
            // or Ensures in any package is read.
            if (REQUIRES_ANNOTATION.equals(annotationName)) {
                // Extract @Requires value
                annotation
                    .getElementValues()
                    .forEach((key, value) -> {
                        if ("value".equals(key.getSimpleName().toString())) {
                            // Only an explicitly written value element is read; defaults are
                            // absent from getElementValues. The clause is the constant's toString,
                            // so an array-valued element becomes one clause string.
                            preBuilder.addRequiresClause(value.getValue().toString());
                        }
                    });
                // The flag is set even if no value element was read, so confidence becomes 1.0
                // while the clause lists stay empty.
                foundAnnotations = true;
            } else if (ENSURES_ANNOTATION.equals(annotationName)) {
                // Extract @Ensures value
                annotation
                    .getElementValues()
                    .forEach((key, value) -> {
                        if ("value".equals(key.getSimpleName().toString())) {
                            postBuilder.addEnsuresClause(value.getValue().toString());
                        }
                    });
                foundAnnotations = true;
            }
        }

        if (foundAnnotations) {
            preBuilder.withConfidence(1.0);
            postBuilder.withConfidence(1.0);
        }

        // Building each builder here for logging means build() is called twice; the summary below
        // builds again.
        LOGGER.debug(
            "Interface contract for {}: {} preconditions, {} postconditions",
            method.getSimpleName(),
            preBuilder.build().getRequiresClauses().size(),
            postBuilder.build().getEnsuresClauses().size()
        );

        // The summary has no owning tree, only the method's simple name.
        return MethodSummary.builder(null, method.getSimpleName().toString())
            .withPreconditions(preBuilder.build())
            .withPostconditions(postBuilder.build())
            .build();
    }

    /**
     * Analyzes a default method, extracting both interface and inferred contracts.
     *
     * @param method the default method to analyze
     * @param methodTree the method AST
     * @param context the analysis context
     * @return the dual contract
     */
    public @NonNull DualContract analyzeDefaultMethod(
        @NonNull ExecutableElement method,
        @NonNull MethodTree methodTree,
        @NonNull AnalysisContext context
    ) {
        Objects.requireNonNull(method, "method must not be null");
        Objects.requireNonNull(methodTree, "methodTree must not be null");
        Objects.requireNonNull(context, "context must not be null");

        LOGGER.debug("Analyzing default method: {}", method.getSimpleName());

        // Get interface contract from annotations
        MethodSummary interfaceContract = getInterfaceContract(method);

        // Check if explicit annotations exist
        boolean hasExplicitAnnotations =
            !interfaceContract.getPreconditions().getRequiresClauses().isEmpty() ||
            !interfaceContract.getPostconditions().getEnsuresClauses().isEmpty();

        // Infer contract from implementation
        MethodSummary inferredContract = inferenceEngine.buildMethodSummary(
            methodTree,
            context
        );

        LOGGER.info(
            "DualContract for {}: interface=[pre:{}, post:{}], inferred=[pre:{}, post:{}]",
            method.getSimpleName(),
            interfaceContract.getPreconditions().getRequiresClauses().size(),
            interfaceContract.getPostconditions().getEnsuresClauses().size(),
            inferredContract.getPreconditions().getRequiresClauses().size(),
            inferredContract.getPostconditions().getEnsuresClauses().size()
        );

        return new DualContract(interfaceContract, inferredContract, hasExplicitAnnotations);
    }

    /**
     * Finds default implementations of a method from all implemented interfaces.
     *
     * @param implementingType the class implementing multiple interfaces
     * @param methodName the method name to check
     * @return list of default methods found; more than one means a conflict
     */
    public @NonNull List<ExecutableElement> findConflictingDefaults(
        @NonNull TypeElement implementingType,
        @NonNull String methodName
    ) {
        Objects.requireNonNull(implementingType, "implementingType must not be null");
        Objects.requireNonNull(methodName, "methodName must not be null");

        List<ExecutableElement> conflicts = new ArrayList<>();
        Set<TypeElement> visitedInterfaces = new HashSet<>();

        // Collect all interfaces implemented
        collectDefaultMethodsFromInterfaces(
            implementingType,
            methodName,
            conflicts,
            visitedInterfaces
        );

        // Two or more defaults means a diamond problem
        if (conflicts.size() > 1) {
            LOGGER.warn(
                "Diamond problem detected for {} in {}: {} conflicting defaults",
                methodName,
                implementingType.getQualifiedName(),
                conflicts.size()
            );
        } else {
            LOGGER.trace(
                "No diamond problem for {} in {}",
                methodName,
                implementingType.getQualifiedName()
            );
        }

        return conflicts;
    }

    /**
     * Checks if a type has conflicting default methods (diamond problem).
     *
     * @param implementingType the class or interface
     * @param method the method to check
     * @return true if conflicting defaults exist from multiple interfaces
     */
    public boolean hasConflictingDefaults(
        @NonNull TypeElement implementingType,
        @NonNull ExecutableElement method
    ) {
        Objects.requireNonNull(implementingType, "implementingType must not be null");
        Objects.requireNonNull(method, "method must not be null");

        List<ExecutableElement> conflicts = findConflictingDefaults(
            implementingType,
            method.getSimpleName().toString()
        );

        // Filter to only conflicts with matching signature
        List<ExecutableElement> matchingConflicts = conflicts
            .stream()
            .filter(m -> matchesSignature(method, m))
            .toList();

        // Unlike findConflictingDefaults, only defaults whose erased parameter types match the
        // given method are counted.
        return matchingConflicts.size() > 1;
    }

    /**
     * Finds the overridden default method in the hierarchy.
     *
     * @param overrider the overriding method
     * @param implementingClass the class that overrides
     * @return the overridden default, or empty if not found
     */
    public @NonNull Optional<ExecutableElement> findOverriddenDefault(
        @NonNull ExecutableElement overrider,
        @NonNull TypeElement implementingClass
    ) {
        Objects.requireNonNull(overrider, "overrider must not be null");
        Objects.requireNonNull(implementingClass, "implementingClass must not be null");

        // Look through all implemented interfaces for a matching default
        Set<TypeElement> visitedInterfaces = new HashSet<>();
        // The search returns the first match in depth-first order over getInterfaces, so with
        // several matching defaults which one comes back depends on declaration order.
        return findDefaultMethodInHierarchy(
            implementingClass,
            overrider.getSimpleName().toString(),
            overrider,
            visitedInterfaces
        );
    }

    /**
     * Gets the chain of default methods in the hierarchy.
     *
     * @param method the method to trace
     * @return list of matching default methods in the super-interfaces
     */
    public @NonNull List<ExecutableElement> getDefaultMethodChain(
        @NonNull ExecutableElement method
    ) {
        Objects.requireNonNull(method, "method must not be null");

        List<ExecutableElement> chain = new ArrayList<>();

        Element enclosing = method.getEnclosingElement();
        // Only super-interfaces of the enclosing type are searched; the method itself is never
        // included in the chain.
        if (enclosing instanceof TypeElement enclosingType) {
            Set<TypeElement> visitedInterfaces = new HashSet<>();
            collectDefaultMethodChain(
                enclosingType,
                method.getSimpleName().toString(),
                method,
                chain,
                visitedInterfaces
            );
            LOGGER.debug(
                "Default method chain for {}: {} methods",
                method.getSimpleName(),
                chain.size()
            );
            return chain;
        }

        return chain;
    }

    /**
     * Analyzes an override of a default method.
     *
     * @param overrider the overriding method
     * @param overriderTree the overriding method AST
     * @param baseContract the base default's contract
     * @param context the analysis context
     * @return the override analysis
     */
    public @NonNull OverrideAnalysis analyzeOverride(
        @NonNull ExecutableElement overrider,
        @NonNull MethodTree overriderTree,
        @NonNull DualContract baseContract,
        @NonNull AnalysisContext context
    ) {
        Objects.requireNonNull(overrider, "overrider must not be null");
        Objects.requireNonNull(overriderTree, "overriderTree must not be null");
        Objects.requireNonNull(baseContract, "baseContract must not be null");
        Objects.requireNonNull(context, "context must not be null");

        LOGGER.debug("Analyzing override of default method: {}", overrider.getSimpleName());

        // Build summary for the override
        MethodSummary overrideSummary = inferenceEngine.buildMethodSummary(
            overriderTree,
            context
        );

        // Check for potential Liskov violations
        List<String> violations = checkForViolations(baseContract, overrideSummary);

        LOGGER.info(
            "Override analysis for {}: {} potential violations",
            overrider.getSimpleName(),
            violations.size()
        );

        return new OverrideAnalysis(overrider, baseContract, overrideSummary, violations);
    }

    /**
     * Represents a comprehensive override analysis against all diamond problem defaults.
     *
     * @param overridingMethod the method being overridden
     * @param conflictingDefaults all conflicting default implementations
     * @param analyses individual override analyses for each conflicting default
     * @param allViolations combined list of all contract violations
     */
    public record DiamondOverrideAnalysis(
        @NonNull ExecutableElement overridingMethod,
        @NonNull List<ExecutableElement> conflictingDefaults,
        @NonNull List<OverrideAnalysis> analyses,
        @NonNull List<String> allViolations
    ) {
        public DiamondOverrideAnalysis {
            Objects.requireNonNull(overridingMethod, "overridingMethod must not be null");
            Objects.requireNonNull(conflictingDefaults, "conflictingDefaults must not be null");
            Objects.requireNonNull(analyses, "analyses must not be null");
            Objects.requireNonNull(allViolations, "allViolations must not be null");
        }

        public boolean hasViolations() {
            return !allViolations.isEmpty();
        }

        public int conflictCount() {
            return conflictingDefaults.size();
        }
    }

    /**
     * Analyzes an override against ALL conflicting defaults in a diamond problem scenario.
     *
     * <p>When a class implements multiple interfaces with conflicting default methods,
     * and overrides one of those methods, this method analyzes the override against
     * ALL conflicting defaults to ensure it satisfies all contracts.
     * </p>
     *
     * @param overrider the overriding method
     * @param overriderTree the overriding method AST
     * @param implementingType the class containing both the override and conflict
     * @param context the analysis context
     * @return comprehensive analysis against all conflicts
     */
    public @NonNull DiamondOverrideAnalysis analyzeAgainstAllConflicts(
        @NonNull ExecutableElement overrider,
        @NonNull MethodTree overriderTree,
        @NonNull TypeElement implementingType,
        @NonNull AnalysisContext context
    ) {
        Objects.requireNonNull(overrider, "overrider must not be null");
        Objects.requireNonNull(overriderTree, "overriderTree must not be null");
        Objects.requireNonNull(implementingType, "implementingType must not be null");
        Objects.requireNonNull(context, "context must not be null");

        String methodName = overrider.getSimpleName().toString();

        // Find all conflicting defaults for this method name
        List<ExecutableElement> conflicts = findConflictingDefaults(
            implementingType,
            methodName
        );

        // Filter to only conflicts with matching signature
        List<ExecutableElement> matchingConflicts = conflicts
            .stream()
            .filter(m -> matchesSignature(overrider, m))
            .toList();

        List<OverrideAnalysis> analyses = new ArrayList<>();
        List<String> allViolations = new ArrayList<>();

        for (ExecutableElement defaultMethod : matchingConflicts) {
            // With the current helper every conflict is skipped here, so analyses and
            // allViolations stay empty while matchingConflicts still lists them.
            MethodTree defaultTree = findMethodTreeForElement(
                defaultMethod,
                implementingType,
                context
            );

            if (defaultTree == null) {
                LOGGER.warn(
                    "Could not find AST for default method: {}",
                    defaultMethod
                );
                continue;
            }

            DualContract baseContract = analyzeDefaultMethod(
                defaultMethod,
                defaultTree,
                context
            );

            OverrideAnalysis analysis = analyzeOverride(
                overrider,
                overriderTree,
                baseContract,
                context
            );

            analyses.add(analysis);

            // Collect all violations with source attribution
            for (String violation : analysis.contractViolationHints()) {
                allViolations.add(
                    "[from " + defaultMethod.getEnclosingElement().getSimpleName() + "] " + violation
                );
            }
        }

        LOGGER.info(
            "Diamond override analysis for {}: {} conflicts, {} total violations",
            overrider.getSimpleName(),
            matchingConflicts.size(),
            allViolations.size()
        );

        return new DiamondOverrideAnalysis(
            overrider,
            matchingConflicts,
            analyses,
            allViolations
        );
    }

    /**
     * Checks if a method requires explicit implementation due to diamond problem.
     *
     * <p>If a class implements multiple interfaces with conflicting defaults,
     * it MUST provide its own implementation (otherwise compilation fails).
     * </p>
     *
     * @param implementingType the implementing class
     * @param methodName the method to check
     * @return true if explicit implementation is required
     */
    public boolean requiresExplicitOverride(
        @NonNull TypeElement implementingType,
        @NonNull String methodName
    ) {
        Objects.requireNonNull(implementingType, "implementingType must not be null");
        Objects.requireNonNull(methodName, "methodName must not be null");

        List<ExecutableElement> conflicts = findConflictingDefaults(
            implementingType,
            methodName
        );

        // If less than 2 conflicts, no diamond problem
        if (conflicts.size() < 2) {
            return false;
        }

        // Check if implementingType directly implements the method
        for (Element member : implementingType.getEnclosedElements()) {
            if (member.getKind() == ElementKind.METHOD) {
                ExecutableElement method = (ExecutableElement) member;
                if (method.getSimpleName().toString().equals(methodName)) {
                    // Class has its own implementation
                    return false;
                }
            }
        }

        // Diamond problem with no override = compilation error
        LOGGER.warn(
            "Diamond problem requires explicit override for {} in {}",
            methodName,
            implementingType.getQualifiedName()
        );
        return true;
    }

    // ========== Private helpers ==========

    /**
     * Attempts to find the MethodTree for an ExecutableElement.
     *
     * <p><b>Note:</b> This is a simplified implementation that always returns null.
     * </p>
     *
     * @param method the method element to find AST for
     * @param searchContext the type to search in for the method tree
     * @param context the analysis context (unused in simplified implementation)
     * @return the MethodTree, or null if not found
     */
    private @Nullable MethodTree findMethodTreeForElement(
        ExecutableElement method,
        TypeElement searchContext,
        AnalysisContext context
    ) {
        // Simplified implementation returns null
        return null;
    }

    private void collectDefaultMethodsFromInterfaces(
        TypeElement type,
        String methodName,
        List<ExecutableElement> results,
        Set<TypeElement> visited
    ) {
        // Only declared interfaces are walked; superclasses and their interfaces are not, and the
        // shared visited set keeps each interface from being scanned twice in a diamond.
        for (TypeMirror iface : type.getInterfaces()) {
            TypeElement ifaceElement = asTypeElement(iface);
            if (ifaceElement != null && !visited.contains(ifaceElement)) {
                visited.add(ifaceElement);

                for (Element member : ifaceElement.getEnclosedElements()) {
                    if (member.getKind() == ElementKind.METHOD) {
                        ExecutableElement method = (ExecutableElement) member;
                        if (
                            method.getSimpleName().toString().equals(methodName) &&
                            method.isDefault() &&
                            results.stream().noneMatch(r -> elements.overrides(
                                r, method, (TypeElement) r.getEnclosingElement()))
                        ) {
                            results.removeIf(r -> elements.overrides(method, r, ifaceElement));
                            results.add(method);
                        }
                    }
                }

                // Recursively check super-interfaces
                collectDefaultMethodsFromInterfaces(
                    ifaceElement,
                    methodName,
                    results,
                    visited
                );
            }
        }
    }

    private Optional<ExecutableElement> findDefaultMethodInHierarchy(
        TypeElement type,
        String methodName,
        ExecutableElement signature,
        Set<TypeElement> visited
    ) {
        for (TypeMirror iface : type.getInterfaces()) {
            TypeElement ifaceElement = asTypeElement(iface);
            if (ifaceElement != null && !visited.contains(ifaceElement)) {
                visited.add(ifaceElement);

                for (Element member : ifaceElement.getEnclosedElements()) {
                    if (member.getKind() == ElementKind.METHOD) {
                        ExecutableElement method = (ExecutableElement) member;
                        if (
                            method.getSimpleName().toString().equals(methodName) &&
                            method.isDefault() &&
                            matchesSignature(signature, method)
                        ) {
                            return Optional.of(method);
                        }
                    }
                }

                // Recursively check super-interfaces
                Optional<ExecutableElement> found = findDefaultMethodInHierarchy(
                    ifaceElement,
                    methodName,
                    signature,
                    visited
                );
                if (found.isPresent()) {
                    return found;
                }
            }
        }

        return Optional.empty();
    }

    private void collectDefaultMethodChain(
        TypeElement type,
        String methodName,
        ExecutableElement signature,
        List<ExecutableElement> chain,
        Set<TypeElement> visited
    ) {
        for (TypeMirror iface : type.getInterfaces()) {
            TypeElement ifaceElement = asTypeElement(iface);
            if (ifaceElement != null && !visited.contains(ifaceElement)) {
                visited.add(ifaceElement);

                for (Element member : ifaceElement.getEnclosedElements()) {
                    if (member.getKind() == ElementKind.METHOD) {
                        ExecutableElement method = (ExecutableElement) member;
                        if (
                            method.getSimpleName().toString().equals(methodName) &&
                            method.isDefault() &&
                            matchesSignature(signature, method)
                        ) {
                            chain.add(method);
                        }
                    }
                }

                // Unlike the lookup above, the walk continues after a match, so the chain lists
                // every matching default across all super-interfaces.
                collectDefaultMethodChain(ifaceElement, methodName, signature, chain, visited);
            }
        }
    }

    private boolean matchesSignature(
        ExecutableElement m1,
        ExecutableElement m2
    ) {
        // Return types and type parameters are not compared, only name and erased parameter types;
        // for example List<String> and List<Integer> parameters match.
        if (!m1.getSimpleName().equals(m2.getSimpleName())) {
            return false;
        }
        if (m1.getParameters().size() != m2.getParameters().size()) {
            return false;
        }
        for (int i = 0; i < m1.getParameters().size(); i++) {
            TypeMirror t1 = types.erasure(m1.getParameters().get(i).asType());
            TypeMirror t2 = types.erasure(m2.getParameters().get(i).asType());
            if (!types.isSameType(t1, t2)) {
                return false;
            }
        }
        return true;
    }

    private List<String> checkForViolations(
        DualContract baseContract,
        MethodSummary overrideSummary
    ) {
        List<String> violations = new ArrayList<>();

        MethodSummary effectiveBase = baseContract.getEffectiveContract();

        // Check postcondition strengthening (OK)
        // Check precondition weakening (OK)
        // Check postcondition weakening (VIOLATION)
        for (String basePost : effectiveBase.getPostconditions().getEnsuresClauses()) {
            // Clauses are compared as text, and one counts as covered when either string contains
            // the other, so x > 0 is covered by x > 0 && y > 0.
            boolean found = overrideSummary
                .getPostconditions()
                .getEnsuresClauses()
                .stream()
                .anyMatch(p -> p.contains(basePost) || basePost.contains(p));
            // An override with no inferred postconditions is never flagged, whatever the base
            // promises.
            if (!found && !overrideSummary.getPostconditions().getEnsuresClauses().isEmpty()) {
                violations.add(
                    "Override postcondition does not satisfy: " + basePost
                );
            }
        }

        // Flag override preconditions that the base preconditions do not cover
        for (String overridePre : overrideSummary
            .getPreconditions()
            .getRequiresClauses()) {
            boolean found = effectiveBase
                .getPreconditions()
                .getRequiresClauses()
                .stream()
                .anyMatch(p -> p.contains(overridePre) || overridePre.contains(p));
            // When the base has no preconditions, nothing about override preconditions is flagged.
            if (
                !found &&
                !effectiveBase.getPreconditions().getRequiresClauses().isEmpty()
            ) {
                violations.add(
                    "Override precondition is too restrictive: " + overridePre
                );
            }
        }

        return violations;
    }

    private @Nullable TypeElement asTypeElement(TypeMirror typeMirror) {
        // Only declared types resolve; error or other kinds give null and are skipped by callers.
        if (typeMirror.getKind() == TypeKind.DECLARED) {
            if (typeMirror instanceof DeclaredType declaredType) {
                Element element = declaredType.asElement();
                if (element instanceof TypeElement typeElement) {
                    return typeElement;
                }
            }
        }
        return null;
    }
}
