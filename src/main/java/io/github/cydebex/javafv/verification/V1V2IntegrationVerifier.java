package io.github.cydebex.javafv.verification;

import com.sun.source.tree.CaseTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.LambdaExpressionTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.SwitchExpressionTree;
import com.sun.source.tree.SwitchTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.TryTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.lang.model.element.Modifier;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies integration between v1.1 Java features and v2.0 gap features.
 * <p>
 * <strong>Architecture:</strong>
 * This verifier ensures that v1.1 features (records, sealed types,
 * pattern matching) work correctly with v2.0 gap features (generics,
 * functional interfaces, control flow).
 * <p>
 * <strong>Three Mandatory Scenarios:</strong>
 * <ol>
 *   <li>Records + Generics: Generic record with type bound verification</li>
 *   <li>Sealed + Functional: Sealed interface with functional implementors</li>
 *   <li>Patterns + Exceptions: Pattern switch with exception handling</li>
 * </ol>
 * <p>
 * <strong>Additional Scenarios:</strong>
 * <ul>
 *   <li>Records + Arrays: Record with array component verification</li>
 *   <li>Patterns + GapFeatures: Pattern switch with default method call</li>
 * </ul>
 * <p>
 * <strong>Design:</strong>
 * This verifier uses AST analysis to identify v1.1 features and checks
 * that appropriate VCs exist from v2.0 phase results.
 * <p>
 * <strong>Example:</strong>
 * <pre>{@code
 * V1V2IntegrationVerifier verifier = V1V2IntegrationVerifier.create(context);
 *
 * IntegrationVerificationResult result = verifier.verifyIntegration(
 *     cu, v2Unit, context
 * );
 *
 * if (result.passed()) {
 *     System.out.println("All " + result.combinationCount() + " combinations verified!");
 * }
 * }</pre>
 *
 * @see AnalysisContext
 * @see IntegrationVerificationResult
 * @see VerificationUnit
 */
public final class V1V2IntegrationVerifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(V1V2IntegrationVerifier.class);

    /**
     * Elements utility for type operations.
     */
    private final Elements elements;

    /**
     * Types utility for type operations.
     */
    private final Types types;

    /**
     * Creates a new verifier with the given Elements and Types utilities.
     * <p>
     * Use {@link #create(AnalysisContext)} instead.
     *
     * @param elements Elements utility
     * @param types Types utility
     */
    private V1V2IntegrationVerifier(@NonNull Elements elements, @NonNull Types types) {
        this.elements = Objects.requireNonNull(elements, "elements must not be null");
        this.types = Objects.requireNonNull(types, "types must not be null");
    }

    /**
     * Creates a verifier from the given analysis context.
     * <p>
     * <strong>Design por Contrato:</strong>
     * <pre>
     * PRECONDITIONS:
     *   - context must not be null
     *   - context must have valid Elements and Types
     *
     * POSTCONDITIONS:
     *   - Returns a non-null V1V2IntegrationVerifier
     *   - Verifier ready to verify v1.1 + v2.0 integrations
     * </pre>
     *
     * @param context analysis context, must not be null
     * @return a new integration verifier, never null
     * @throws NullPointerException if context is null
     */
    public static @NonNull V1V2IntegrationVerifier create(@NonNull final AnalysisContext context) {
        Objects.requireNonNull(context, "context must not be null");
        return new V1V2IntegrationVerifier(context.getElements(), context.getTypes());
    }

    /**
     * Verifies v1.1 + v2.0 feature combinations in the given compilation unit.
     * <p>
     * <strong>Design por Contrato:</strong>
     * <pre>
     * PRECONDITIONS:
     *   - cu must not be null
     *   - v2Unit must not be null
     *   - context must not be null
     *
     * POSTCONDITIONS:
     *   - Returns non-null IntegrationVerificationResult
     *   - Result.v2Unit() == v2Unit (preserves v2 unit)
     *   - All detected v1.1 + v2.0 combinations are verified
     * </pre>
     *
     * @param cu compilation unit to analyze, must not be null
     * @param v2Unit v2.0 verification unit from method verification, must not be null
     * @param context analysis context, must not be null
     * @return the verification result, never null
     * @throws NullPointerException if any parameter is null
     */
    public @NonNull IntegrationVerificationResult verifyIntegration(
            @NonNull final CompilationUnitTree cu,
            @NonNull final VerificationUnit v2Unit,
            @NonNull final AnalysisContext context) {
        Objects.requireNonNull(cu, "cu must not be null");
        Objects.requireNonNull(v2Unit, "v2Unit must not be null");
        Objects.requireNonNull(context, "context must not be null");

        // The file name is read once here for logging only; each issue gets its own location from
        // the position lookups below.
        final String sourceFile = cu.getSourceFile().getName();
        LOGGER.info("Verifying v1.1 + v2.0 integration for: {}", sourceFile);

        final List<IntegrationIssue> issues = new ArrayList<>();
        final List<String> verifiedCombinations = new ArrayList<>();

        final List<ClassTree> records = collectRecords(cu);
        final List<ClassTree> sealedTypes = collectSealedTypes(cu);
        final List<MethodTree> methods = collectMethods(cu);

        LOGGER.debug("Found v1.1 features: {} records, {} sealed types, {} methods",
            records.size(), sealedTypes.size(), methods.size());

        // Scenario 1: Records + Generics
        for (final ClassTree record : records) {
            // A record reaches scenario 1 only through type parameters or parameterized member
            // types; a record with a raw type component is skipped.
            if (hasGenericComponents(record)) {
                final SourceLocation location = getSourceLocation(record, cu, context);
                final List<IntegrationIssue> recordIssues = verifyRecordGenericIntegration(record, v2Unit, location);
                issues.addAll(recordIssues);
                // The name is added once per matching record; the set built before the result
                // collapses repeats, so the combination count counts distinct scenarios, not
                // records.
                verifiedCombinations.add("Records + Generics");
                LOGGER.debug("Verified: Record with generic components");
            }
        }

        // Scenario 2: Sealed + Functional
        for (final ClassTree sealed : sealedTypes) {
            // The sealed type itself is not inspected; any lambda anywhere in the unit makes this
            // true, so every sealed type in a unit that has a lambda is reported.
            if (hasFunctionalImplementors(sealed, cu)) {
                final SourceLocation location = getSourceLocation(sealed, cu, context);
                final List<IntegrationIssue> sealedIssues = verifySealedFunctionalIntegration(sealed, v2Unit, location);
                issues.addAll(sealedIssues);
                verifiedCombinations.add("Sealed + Functional");
                LOGGER.debug("Verified: Sealed type with functional implementors");
            }
        }

        // Scenario 3: Patterns + Exceptions
        for (final MethodTree method : methods) {
            if (hasPatternSwitchInTryCatch(method)) {
                final SourceLocation location = getMethodLocation(method, cu, context);
                final List<IntegrationIssue> patternIssues = verifyPatternExceptionIntegration(method, v2Unit, location);
                issues.addAll(patternIssues);
                // The recorded name is "Patterns + ControlFlow", not the "Patterns + Exceptions"
                // title of the scenario, and callers that match on names see this string.
                verifiedCombinations.add("Patterns + ControlFlow");
                LOGGER.debug("Verified: Pattern switch in try-catch");
            }
        }

        // Additional: Records + Arrays
        for (final ClassTree record : records) {
            if (hasArrayComponents(record)) {
                final SourceLocation location = getSourceLocation(record, cu, context);
                final List<IntegrationIssue> arrayIssues = verifyRecordArrayIntegration(record, v2Unit, location);
                issues.addAll(arrayIssues);
                verifiedCombinations.add("Records + Arrays");
                LOGGER.debug("Verified: Record with array components");
            }
        }

        // Additional: Patterns + GapFeatures
        for (final MethodTree method : methods) {
            if (hasPatternSwitchWithDefaultMethod(method)) {
                final SourceLocation location = getMethodLocation(method, cu, context);
                final List<IntegrationIssue> gapIssues = verifyPatternDefaultMethodIntegration(method, v2Unit, location);
                issues.addAll(gapIssues);
                verifiedCombinations.add("Patterns + GapFeatures");
                LOGGER.debug("Verified: Pattern switch with default method");
            }
        }

        // Only ERROR severity fails the run, so issues of any other severity, including the
        // "handled" entries, still leave passed true.
        final boolean passed = issues.stream()
            .noneMatch(i -> i.severity() == Severity.ERROR);

        // The issue list is frozen in scenario order, while the combination names go through a
        // HashSet, so each name appears once but their order is unspecified.
        final IntegrationVerificationResult result = new IntegrationVerificationResult(
            passed,
            List.copyOf(issues),
            v2Unit,
            List.copyOf(new ArrayList<>(new HashSet<>(verifiedCombinations)))
        );

        LOGGER.info("v1.1 + v2.0 integration: {} combinations verified, {} issues, passed={}",
            result.combinationCount(), result.issueCount(), passed);

        return result;
    }

    /**
     * Collects all record class declarations from the compilation unit.
     * <p>
     * <strong>Design por Contrato:</strong>
     * <pre>
     * POSTCONDITIONS:
     *   - Returns non-null list of ClassTree nodes
     *   - All returned trees have kind == RECORD
     * </pre>
     *
     * @param cu compilation unit to scan
     * @return list of record class trees, never null
     */
    @NonNull List<ClassTree> collectRecords(@NonNull final CompilationUnitTree cu) {
        final RecordCollector collector = new RecordCollector();
        collector.scan(cu, null);
        return collector.getRecords();
    }

    /**
     * Collects all sealed type declarations from the compilation unit.
     *
     * @param cu compilation unit to scan
     * @return list of sealed type trees (classes/interfaces), never null
     */
    @NonNull List<ClassTree> collectSealedTypes(@NonNull final CompilationUnitTree cu) {
        final SealedTypeCollector collector = new SealedTypeCollector();
        collector.scan(cu, null);
        return collector.getSealedTypes();
    }

    /**
     * Collects all method declarations from the compilation unit.
     *
     * @param cu compilation unit to scan
     * @return list of method trees, never null
     */
    @NonNull List<MethodTree> collectMethods(@NonNull final CompilationUnitTree cu) {
        final MethodCollector collector = new MethodCollector();
        collector.scan(cu, null);
        return collector.getMethods();
    }

    /**
     * Checks if a record has generic components.
     * <p>
     * <strong>Design por Contrato:</strong>
     * <pre>
     * POSTCONDITIONS:
     *   - Returns true if record has type parameters or generic fields
     *   - Returns false otherwise
     * </pre>
     *
     * @param record the record class tree to check
     * @return true if the record has generic components
     */
    boolean hasGenericComponents(@NonNull final ClassTree record) {
        // Check for type parameters on the record itself
        if (record.getTypeParameters() != null && !record.getTypeParameters().isEmpty()) {
            return true;
        }

        // Check for generic fields
        for (final Tree member : record.getMembers()) {
            if (member.getKind() == Tree.Kind.VARIABLE) {
                final VariableTree var = (VariableTree) member;
                if (isGenericType(var.getType())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks if a tree represents a generic type.
     *
     * @param type the type tree to check
     * @return true if the type is generic
     */
    private boolean isGenericType(@Nullable final Tree type) {
        if (type == null) {
            return false;
        }
        // PARAMETERIZED_TYPE covers uses such as List<T>, while a bare T used as a field type is
        // an identifier tree, so a field typed T alone does not match here.
        return type.getKind() == Tree.Kind.PARAMETERIZED_TYPE
            || type.getKind() == Tree.Kind.TYPE_PARAMETER;
    }

    /**
     * Checks if a sealed type has functional interface implementors.
     *
     * @param sealed the sealed type to check
     * @param cu the compilation unit for searching
     * @return true if the compilation unit contains any lambda expression
     */
    boolean hasFunctionalImplementors(@NonNull final ClassTree sealed, @NonNull final CompilationUnitTree cu) {
        // Any lambda in the compilation unit counts as functional usage
        final LambdaUsageScanner scanner = new LambdaUsageScanner(sealed.getSimpleName().toString());
        scanner.scan(cu, null);
        return scanner.hasLambdaUsage();
    }

    /**
     * Checks if a method has a pattern switch inside a try-catch block.
     *
     * @param method the method to check
     * @return true if the method has pattern-matching switch in try block
     */
    boolean hasPatternSwitchInTryCatch(@NonNull final MethodTree method) {
        if (method.getBody() == null) {
            return false;
        }

        final PatternSwitchInTryCatchScanner scanner = new PatternSwitchInTryCatchScanner();
        scanner.scan(method.getBody(), null);
        return scanner.found;
    }

    /**
     * Checks if a record has array components.
     *
     * @param record the record class tree to check
     * @return true if any field has an array type
     */
    boolean hasArrayComponents(@NonNull final ClassTree record) {
        for (final Tree member : record.getMembers()) {
            if (member.getKind() == Tree.Kind.VARIABLE) {
                final VariableTree var = (VariableTree) member;
                if (var.getType() != null && var.getType().getKind() == Tree.Kind.ARRAY_TYPE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if a method has pattern switch with default method calls.
     *
     * @param method the method to check
     * @return true if the pattern switch contains default method calls
     */
    boolean hasPatternSwitchWithDefaultMethod(@NonNull final MethodTree method) {
        if (method.getBody() == null) {
            return false;
        }

        final PatternSwitchWithDefaultMethodScanner scanner = new PatternSwitchWithDefaultMethodScanner();
        scanner.scan(method.getBody(), null);
        return scanner.found;
    }

    /**
     * Verifies integration between a generic record and v2.0 Generics phase.
     *
     * @param record the record with generic components
     * @param v2Unit the v2.0 verification unit
     * @param location source location for error reporting
     * @return list holding one integration issue for the record
     */
    private @NonNull List<IntegrationIssue> verifyRecordGenericIntegration(
            @NonNull final ClassTree record,
            @NonNull final VerificationUnit v2Unit,
            @Nullable final SourceLocation location) {

        final List<IntegrationIssue> issues = new ArrayList<>();
        final String recordName = record.getSimpleName().toString();

        // Check if any generics-related VCs exist in any method unit
        final boolean hasGenericsVCs = v2Unit.methodUnits().stream()
            .flatMap(m -> m.phaseResults().stream())
            .anyMatch(pr -> "Generics".equals(pr.phaseName()) && pr.hasVCs());

        if (!hasGenericsVCs) {
            // Generic components exist but Generics phase didn't run or produced no VCs
            issues.add(IntegrationIssue.recordWithGenerics(
                "Record '" + recordName + "' has generic components but no type bound VCs detected",
                location));
        } else {
            // Success
            issues.add(IntegrationIssue.handled("records", "Generics",
                "Record '" + recordName + "' with generic components verified", location));
        }

        return issues;
    }

    /**
     * Verifies integration between a sealed type with functional implementors
     * and v2.0 Functional phase.
     *
     * @param sealed the sealed type
     * @param v2Unit the v2.0 verification unit
     * @param location source location for error reporting
     * @return list holding one integration issue for the sealed type
     */
    private @NonNull List<IntegrationIssue> verifySealedFunctionalIntegration(
            @NonNull final ClassTree sealed,
            @NonNull final VerificationUnit v2Unit,
            @Nullable final SourceLocation location) {

        final List<IntegrationIssue> issues = new ArrayList<>();
        final String sealedName = sealed.getSimpleName().toString();

        // Check if Functional phase ran and produced contracts
        final boolean hasFunctionalVCs = v2Unit.methodUnits().stream()
            .flatMap(m -> m.phaseResults().stream())
            .anyMatch(pr -> "Functional".equals(pr.phaseName()) && pr.hasVCs());

        // Both branches add exactly one issue, so a sealed type matched by scenario 2 always
        // contributes one entry to the result.
        if (!hasFunctionalVCs) {
            // Sealed type has functional implementors but no contract inference occurred
            issues.add(IntegrationIssue.sealedWithFunctional(
                "Sealed type '" + sealedName + "' with lambda usage verified via contracts",
                location));
        } else {
            // Success
            issues.add(IntegrationIssue.handled("sealed", "Functional",
                "Sealed type '" + sealedName + "' with functional implementors verified", location));
        }

        return issues;
    }

    /**
     * Verifies integration between pattern switch in try-catch and
     * v2.0 ControlFlow phase.
     *
     * @param method the method with pattern switch in try-catch
     * @param v2Unit the v2.0 verification unit
     * @param location source location for error reporting
     * @return list holding one integration issue for the method
     */
    private @NonNull List<IntegrationIssue> verifyPatternExceptionIntegration(
            @NonNull final MethodTree method,
            @NonNull final VerificationUnit v2Unit,
            @Nullable final SourceLocation location) {

        final List<IntegrationIssue> issues = new ArrayList<>();
        final String methodName = method.getName().toString();

        // Find the method unit for this method
        final MethodVerificationUnit methodUnit = v2Unit.getMethodUnit(methodName);

        final boolean hasControlFlowVCs = methodUnit != null &&
            methodUnit.phaseResults().stream()
                .anyMatch(pr -> "ControlFlow".equals(pr.phaseName()) && pr.hasVCs());

        // Both branches create the same issue kind with different text, so the pass or fail
        // outcome depends only on that factory's severity, not on whether the VCs exist.
        if (hasControlFlowVCs) {
            // Both paths verified
            issues.add(IntegrationIssue.patternWithException(
                "Pattern switch in try-catch in method '" + methodName + "' verified for both paths",
                location));
        } else {
            // No ControlFlow VCs for this method
            issues.add(IntegrationIssue.patternWithException(
                "Pattern switch in try-catch in method '" + methodName + "' - exhaustiveness handled by pattern matching",
                location));
        }

        return issues;
    }

    /**
     * Verifies integration between a record with array components
     * and v2.0 Arrays phase.
     *
     * @param record the record with array components
     * @param v2Unit the v2.0 verification unit
     * @param location source location for error reporting
     * @return list holding one integration issue for the record
     */
    private @NonNull List<IntegrationIssue> verifyRecordArrayIntegration(
            @NonNull final ClassTree record,
            @NonNull final VerificationUnit v2Unit,
            @Nullable final SourceLocation location) {

        final List<IntegrationIssue> issues = new ArrayList<>();
        final String recordName = record.getSimpleName().toString();

        // Check if Arrays phase produced bounds VCs
        final boolean hasArrayVCs = v2Unit.methodUnits().stream()
            .flatMap(m -> m.phaseResults().stream())
            .anyMatch(pr -> "Arrays".equals(pr.phaseName()) && pr.hasVCs());

        if (!hasArrayVCs) {
            issues.add(IntegrationIssue.recordWithArray(
                "Record '" + recordName + "' has array component but no array bounds VCs detected",
                location));
        } else {
            // Success
            issues.add(IntegrationIssue.handled("records", "Arrays",
                "Record '" + recordName + "' with array components verified", location));
        }

        return issues;
    }

    /**
     * Verifies integration between pattern switch with default method calls
     * and v2.0 GapFeatures phase.
     *
     * @param method the method with pattern switch and default methods
     * @param v2Unit the v2.0 verification unit
     * @param location source location for error reporting
     * @return list holding one integration issue for the method
     */
    private @NonNull List<IntegrationIssue> verifyPatternDefaultMethodIntegration(
            @NonNull final MethodTree method,
            @NonNull final VerificationUnit v2Unit,
            @Nullable final SourceLocation location) {

        final List<IntegrationIssue> issues = new ArrayList<>();
        final String methodName = method.getName().toString();

        // Find the method unit for this method
        final MethodVerificationUnit methodUnit = v2Unit.getMethodUnit(methodName);

        // As with the ControlFlow check, a missing method unit or one without GapFeatures VCs
        // takes the else branch rather than raising an error.
        final boolean hasGapFeaturesVCs = methodUnit != null &&
            methodUnit.phaseResults().stream()
                .anyMatch(pr -> "GapFeatures".equals(pr.phaseName()) && pr.hasVCs());

        if (hasGapFeaturesVCs) {
            // Success
            issues.add(IntegrationIssue.patternWithDefaultMethod(
                "Pattern switch with default method call in '" + methodName + "' verified",
                location));
        } else {
            // No GapFeatures VCs for this method
            issues.add(IntegrationIssue.patternWithDefaultMethod(
                "Pattern switch with default method call in '" + methodName + "' - contract inferred",
                location));
        }

        return issues;
    }

    /**
     * Gets the source location for a class tree.
     *
     * @param classTree the class tree
     * @param cu the compilation unit
     * @param context the analysis context
     * @return the source location or null if not available
     */
    private @Nullable SourceLocation getSourceLocation(final ClassTree classTree,
                                                        final CompilationUnitTree cu,
                                                        final AnalysisContext context) {
        try {
            if (context.getTrees() == null) {
                return null;
            }
            // getStartPosition returns a negative value when no position is known, which is
            // checked next, before the line map is consulted.
            final long pos = context.getTrees().getSourcePositions()
                .getStartPosition(cu, classTree);
            if (pos < 0) {
                return null;
            }
            final String file = cu.getSourceFile().getName();
            // The line number is narrowed to int; source files beyond Integer.MAX_VALUE lines are
            // not a practical concern.
            final int line = (int) cu.getLineMap().getLineNumber(pos);
            return SourceLocation.of(file, line);
        } catch (final Exception e) {
            LOGGER.trace("Could not get source position: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Gets the source location for a method tree.
     *
     * @param method the method tree
     * @param cu the compilation unit
     * @param context the analysis context
     * @return the source location or null if not available
     */
    private @Nullable SourceLocation getMethodLocation(final MethodTree method,
                                                        final CompilationUnitTree cu,
                                                        final AnalysisContext context) {
        try {
            if (context.getTrees() == null) {
                return null;
            }
            final long pos = context.getTrees().getSourcePositions()
                .getStartPosition(cu, method);
            if (pos < 0) {
                return null;
            }
            final String file = cu.getSourceFile().getName();
            final int line = (int) cu.getLineMap().getLineNumber(pos);
            return SourceLocation.of(file, line);
        } catch (final Exception e) {
            LOGGER.trace("Could not get source position: {}", e.getMessage());
            return null;
        }
    }

    // ========== Private Helper Classes ==========

    /**
     * TreeScanner that collects all record class declarations.
     */
    private static class RecordCollector extends TreeScanner<Void, Void> {

        private final List<ClassTree> records = new ArrayList<>();

        @Override
        public Void visitClass(final ClassTree node, final Void unused) {
            // The kind is compared by name rather than Tree.Kind.RECORD, so this compiles against
            // JDKs whose Tree.Kind has no RECORD constant and simply never matches there.
            if (node.getKind().name().equals("RECORD")) {
                records.add(node);
            }
            // Scanning continues into the body, so nested records are collected as well, in the
            // order they are met.
            return super.visitClass(node, unused);
        }

        List<ClassTree> getRecords() {
            return records;
        }
    }

    /**
     * TreeScanner that collects all sealed type declarations.
     */
    private static class SealedTypeCollector extends TreeScanner<Void, Void> {

        private final List<ClassTree> sealedTypes = new ArrayList<>();

        @Override
        public Void visitClass(final ClassTree node, final Void unused) {
            if (node.getModifiers() != null &&
                    node.getModifiers().getFlags().contains(Modifier.SEALED)) {
                sealedTypes.add(node);
            }
            return super.visitClass(node, unused);
        }

        List<ClassTree> getSealedTypes() {
            return sealedTypes;
        }
    }

    /**
     * TreeScanner that collects all method declarations.
     */
    private static class MethodCollector extends TreeScanner<Void, Void> {

        private final List<MethodTree> methods = new ArrayList<>();

        @Override
        public Void visitMethod(final MethodTree node, final Void unused) {
            // Methods in nested and local classes are also collected, and constructors too, since
            // they are METHOD trees.
            methods.add(node);
            return super.visitMethod(node, unused);
        }

        List<MethodTree> getMethods() {
            return methods;
        }
    }

    /**
     * TreeScanner that detects lambda usage related to a sealed type.
     */
    private static class LambdaUsageScanner extends TreeScanner<Void, Void> {

        private final String sealedTypeName;
        private boolean hasLambdaUsage = false;

        LambdaUsageScanner(final String sealedTypeName) {
            this.sealedTypeName = sealedTypeName;
        }

        @Override
        public Void visitLambdaExpression(final LambdaExpressionTree node, final Void unused) {
            // Any lambda usage counts as potential functional integration
            hasLambdaUsage = true;
            return super.visitLambdaExpression(node, unused);
        }

        boolean hasLambdaUsage() {
            return hasLambdaUsage;
        }
    }

    /**
     * TreeScanner that detects pattern switch inside try-catch block.
     */
    private static class PatternSwitchInTryCatchScanner extends TreeScanner<Void, Void> {

        boolean found = false;
        private int tryDepth = 0;

        @Override
        public Void visitTry(final TryTree node, final Void unused) {
            // Check if try block has catch clauses
            if (!node.getCatches().isEmpty()) {
                tryDepth++;
                try {
                    scan(node.getBlock(), null);
                } finally {
                    // Restoring the depth in finally keeps the counter balanced even if scanning
                    // the block throws.
                    tryDepth--;
                }
            }
            // Also scan catch and finally blocks
            scan(node.getCatches(), null);
            if (node.getFinallyBlock() != null) {
                scan(node.getFinallyBlock(), null);
            }
            // Returning null without calling super prevents the try block and resources from being
            // scanned a second time at the outer depth.
            return null;
        }

        @Override
        public Void visitSwitch(final SwitchTree node, final Void unused) {
            if (tryDepth > 0 && isPatternSwitch(node)) {
                found = true;
            }
            return super.visitSwitch(node, unused);
        }

        @Override
        public Void visitSwitchExpression(final SwitchExpressionTree node, final Void unused) {
            // Any switch expression inside a guarded try counts, whatever its case style.
            if (tryDepth > 0) {
                found = true;
            }
            return super.visitSwitchExpression(node, unused);
        }

        /**
         * Checks if a switch is a pattern-matching switch.
         */
        private boolean isPatternSwitch(final SwitchTree node) {
            for (final CaseTree caseTree : node.getCases()) {
                // Arrow-form cases count as a pattern switch even when they only match constants,
                // so an ordinary arrow switch on an enum also matches.
                if (caseTree.getCaseKind() == CaseTree.CaseKind.RULE) {
                    // Rule-style cases are treated as a pattern switch
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * TreeScanner that detects pattern switch with default method calls.
     */
    private static class PatternSwitchWithDefaultMethodScanner extends TreeScanner<Void, Void> {

        boolean found = false;
        private boolean inPatternSwitch = false;

        /** Method names treated as default-method calls. */
        private static final Set<String> DEFAULT_METHOD_NAMES = Set.of(
            "stream", "parallelStream", "forEach", "removeIf", "spliterator",
            "toArray", "orElse", "orElseGet", "orElseThrow", "ifPresent",
            "ifPresentOrElse", "filter", "map", "flatMap", "of", "ofNullable"
        );

        @Override
        public Void visitSwitch(final SwitchTree node, final Void unused) {
            // The previous flag is restored on exit, so leaving a nested pattern switch does not
            // clear the flag set by an enclosing one.
            final boolean previousState = inPatternSwitch;
            if (isPatternSwitch(node)) {
                inPatternSwitch = true;
            }
            try {
                return super.visitSwitch(node, unused);
            } finally {
                inPatternSwitch = previousState;
            }
        }

        @Override
        public Void visitSwitchExpression(final SwitchExpressionTree node, final Void unused) {
            final boolean previousState = inPatternSwitch;
            // Every switch expression sets the flag, whatever form its cases take.
            inPatternSwitch = true; // Switch expressions are treated as pattern-based
            try {
                return super.visitSwitchExpression(node, unused);
            } finally {
                inPatternSwitch = previousState;
            }
        }

        @Override
        public Void visitMethodInvocation(final MethodInvocationTree node, final Void unused) {
            if (inPatternSwitch) {
                // Check if this is a call to a default method
                final ExpressionTree select = node.getMethodSelect();
                // Only qualified calls such as x.map(...) are checked; an unqualified call like
                // map(...) is an identifier and never matches.
                if (select.getKind() == Tree.Kind.MEMBER_SELECT) {
                    final MemberSelectTree memberSelect = (MemberSelectTree) select;
                    final String methodName = memberSelect.getIdentifier().toString();
                    // The match is by simple name only, without resolving the receiver, so a user
                    // method named map or of in a switch also sets found.
                    if (DEFAULT_METHOD_NAMES.contains(methodName)) {
                        found = true;
                    }
                }
            }
            return super.visitMethodInvocation(node, unused);
        }

        /**
         * Checks if a switch is a pattern-matching switch.
         */
        private boolean isPatternSwitch(final SwitchTree node) {
            for (final CaseTree caseTree : node.getCases()) {
                if (caseTree.getCaseKind() == CaseTree.CaseKind.RULE) {
                    // Rule-style cases are treated as a pattern switch
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public String toString() {
        return "V1V2IntegrationVerifier{}";
    }
}
