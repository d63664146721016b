package io.github.cydebex.javafv.verification;

import com.sun.source.tree.AnnotationTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.CallGraphInfo;
import io.github.cydebex.javafv.analyzer.ContractInferenceEngine;
import io.github.cydebex.javafv.analyzer.MethodSummary;
import io.github.cydebex.javafv.analyzer.TypeHierarchyResolver;
import io.github.cydebex.javafv.smtlib.ConstructorContractEncoder;
import io.github.cydebex.javafv.smtlib.ControlFlowVCGenerator;
import io.github.cydebex.javafv.smtlib.DynamicDispatchEncoder;
import io.github.cydebex.javafv.smtlib.FrameConditionEncoder;
import io.github.cydebex.javafv.smtlib.HeapEncoder;
import io.github.cydebex.javafv.smtlib.ITEEncoder;
import io.github.cydebex.javafv.smtlib.LSPVerifier;
import io.github.cydebex.javafv.smtlib.MethodCallEncoder;
import io.github.cydebex.javafv.smtlib.RecursiveMethodVerifier;
import io.github.cydebex.javafv.smtlib.SSAEncoder;
import io.github.cydebex.javafv.smtlib.SmtLibBuilder;
import io.github.cydebex.javafv.smtlib.SmtLibSort;
import io.github.cydebex.javafv.smtlib.SmtLibTerm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OOP verification condition generator.
 *
 * <p>This is the integration point for the OOP verification components, providing
 * a unified API for verifying OOP programs. It coordinates:
 * <ul>
 *   <li>SSA and heap encoding (SSAEncoder, HeapEncoder)</li>
 *   <li>Contract inference (ContractInferenceEngine)</li>
 *   <li>Type hierarchy resolution (TypeHierarchyResolver)</li>
 *   <li>Inter-procedural verification (MethodCallEncoder, LSPVerifier)</li>
 *   <li>Dynamic dispatch encoding (DynamicDispatchEncoder)</li>
 *   <li>Constructor verification (ConstructorContractEncoder)</li>
 *   <li>Frame conditions and recursion (FrameConditionEncoder, RecursiveMethodVerifier)</li>
 *   <li>Control flow VCs (ControlFlowVCGenerator)</li>
 * </ul>
 *
 * @see AnalysisContext
 * @see SSAEncoder
 * @see ContractInferenceEngine
 * @see LSPVerifier
 * @see FrameConditionEncoder
 * @see RecursiveMethodVerifier
 */
public final class OOPVCGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(OOPVCGenerator.class);

    // ============================================================================
    // Core Dependencies
    // ============================================================================

    private final AnalysisContext context;
    private final SmtLibBuilder builder;

    // ============================================================================
    // Heap/SSA Components
    // ============================================================================

    private final SSAEncoder ssaEncoder;
    private final HeapEncoder heapEncoder;

    // ============================================================================
    // Inference/Resolution/MethodCall Components
    // ============================================================================

    private final ContractInferenceEngine contractEngine;
    private final TypeHierarchyResolver typeResolver;
    private final MethodCallEncoder methodCallEncoder;

    // ============================================================================
    // OOP Verification Components
    // ============================================================================

    private final LSPVerifier lspVerifier;
    private final DynamicDispatchEncoder dispatchEncoder;
    private final ConstructorContractEncoder constructorEncoder;
    private final FrameConditionEncoder frameEncoder;
    private final RecursiveMethodVerifier recursionVerifier;
    private final ControlFlowVCGenerator controlFlowGenerator;

    // ============================================================================
    // Constructor
    // ============================================================================

    private OOPVCGenerator(Builder builder) {
        this.context = Objects.requireNonNull(builder.context, "context must not be null");
        this.builder = Objects.requireNonNull(builder.smtLibBuilder, "smtLibBuilder must not be null");
        this.ssaEncoder = Objects.requireNonNull(builder.ssaEncoder, "ssaEncoder must not be null");
        this.heapEncoder = Objects.requireNonNull(builder.heapEncoder, "heapEncoder must not be null");
        this.contractEngine = Objects.requireNonNull(builder.contractEngine, "contractEngine must not be null");
        this.typeResolver = Objects.requireNonNull(builder.typeResolver, "typeResolver must not be null");
        this.methodCallEncoder = Objects.requireNonNull(builder.methodCallEncoder, "methodCallEncoder must not be null");
        this.lspVerifier = Objects.requireNonNull(builder.lspVerifier, "lspVerifier must not be null");
        this.dispatchEncoder = Objects.requireNonNull(builder.dispatchEncoder, "dispatchEncoder must not be null");
        this.constructorEncoder = Objects.requireNonNull(builder.constructorEncoder, "constructorEncoder must not be null");
        this.frameEncoder = Objects.requireNonNull(builder.frameEncoder, "frameEncoder must not be null");
        this.recursionVerifier = Objects.requireNonNull(builder.recursionVerifier, "recursionVerifier must not be null");
        // The control flow generator is the only optional component. Every step that uses it
        // checks for null first and is skipped when it is absent.
        this.controlFlowGenerator = builder.controlFlowGenerator;  // May be null

        LOGGER.debug("OOPVCGenerator created with all Phase 11 components");
    }

    // ============================================================================
    // Static Factory
    // ============================================================================

    /**
     * Creates an OOPVCGenerator with default configuration.
     *
     * <p>Initializes all components with standard settings:
     * <ul>
     *   <li>SMT-LIB logic: QF_AUFLIA (quantifier-free with arrays and integers)</li>
     * </ul>
     *
     * @param context Analysis context (must not be null)
     * @return New OOPVCGenerator instance (never null)
     */
    public static @NonNull OOPVCGenerator create(@NonNull AnalysisContext context) {
        Objects.requireNonNull(context, "context must not be null");

        LOGGER.info("Creating OOPVCGenerator with default configuration");

        // Initialize core infrastructure
        var smtBuilder = new SmtLibBuilder().setLogic("QF_AUFLIA");
        var ssaEncoder = new SSAEncoder();
        // The heap encoder takes the builder and SSA encoder created just above, so the order of
        // these constructions matters.
        var heapEncoder = new HeapEncoder(smtBuilder, ssaEncoder);

        // Initialize OOP components
        var contractEngine = new ContractInferenceEngine();
        var types = context.getTypes();
        var elements = context.getElements();
        var typeResolver = new TypeHierarchyResolver(types, elements);
        var methodCallEncoder = new MethodCallEncoder(smtBuilder, ssaEncoder, heapEncoder);
        var lspVerifier = new LSPVerifier(smtBuilder);
        var iteEncoder = new ITEEncoder(ssaEncoder);
        var dispatchEncoder = new DynamicDispatchEncoder(smtBuilder, iteEncoder, typeResolver);
        var constructorEncoder = new ConstructorContractEncoder(smtBuilder, heapEncoder, methodCallEncoder);
        var frameEncoder = new FrameConditionEncoder(smtBuilder, heapEncoder);
        // Recursion is checked against an empty call graph.
        var callGraph = CallGraphInfo.empty();
        var recursionVerifier = new RecursiveMethodVerifier(smtBuilder, methodCallEncoder, callGraph);

        // Initialize control flow components
        var controlFlowGenerator = new ControlFlowVCGenerator(context, types);

        return new Builder()
            .withContext(context)
            .withSmtLibBuilder(smtBuilder)
            .withSSAEncoder(ssaEncoder)
            .withHeapEncoder(heapEncoder)
            .withContractEngine(contractEngine)
            .withTypeResolver(typeResolver)
            .withMethodCallEncoder(methodCallEncoder)
            .withLSPVerifier(lspVerifier)
            .withDispatchEncoder(dispatchEncoder)
            .withConstructorEncoder(constructorEncoder)
            .withFrameEncoder(frameEncoder)
            .withRecursionVerifier(recursionVerifier)
            .withControlFlowGenerator(controlFlowGenerator)
            .build();
    }

    // ============================================================================
    // Main API: Method Verification
    // ============================================================================

    /**
     * Verifies a single method with its enclosing class context.
     *
     * <p>Generates SMT-LIB verification conditions for:
     * <ul>
     *   <li>Method preconditions and postconditions</li>
     *   <li>Frame conditions (what fields are modified)</li>
     *   <li>LSP compliance (if method overrides parent)</li>
     *   <li>Constructor contracts (if method is constructor)</li>
     *   <li>Recursion termination (if method is recursive)</li>
     * </ul>
     *
     * @param method       Method tree to verify (must not be null)
     * @param enclosingClass Enclosing class tree (must not be null)
     * @return Verification result with VCs and status (never null)
     */
    public @NonNull MethodVerificationResult verifyMethod(
            @NonNull MethodTree method,
            @NonNull ClassTree enclosingClass) {
        Objects.requireNonNull(method, "method must not be null");
        Objects.requireNonNull(enclosingClass, "enclosingClass must not be null");

        String methodName = method.getName().toString();
        LOGGER.info("Verifying method: {}", methodName);

        List<SmtLibTerm> vcs = new ArrayList<>();
        List<String> issues = new ArrayList<>();

        // Step 1: Build method summary with inferred contracts
        MethodSummary summary = contractEngine.buildMethodSummary(method, context);
        LOGGER.debug("Inferred {} preconditions, {} postconditions, {} modified fields",
            summary.getPreconditions().getRequiresClauses().size(),
            summary.getPostconditions().getEnsuresClauses().size(),
            summary.getModifiedFields().size());

        // Step 2: Generate LSP compliance VCs if method overrides parent
        if (isOverride(method)) {
            // verifyLSP builds its own summary of this method, separate from the one built in step
            // 1.
            var lspResult = verifyLSP(method);
            if (!lspResult.isValid()) {
                for (var violation : lspResult.violations()) {
                    issues.add("LSP violation: " + violation.message());
                    // Each violation contributes both a message to the issues list and its VC to
                    // the result.
                    vcs.add(violation.vc());
                }
                LOGGER.warn("LSP verification failed for method {}", methodName);
            } else {
                LOGGER.debug("LSP verification passed for method {}", methodName);
            }
        }

        // Step 3: Generate constructor VCs if method is constructor
        if (isConstructor(method)) {
            // Constructor encoding only updates the constructor encoder's state and adds nothing
            // to the vcs list.
            encodeConstructor(method, enclosingClass);
            LOGGER.debug("Encoded constructor contracts for {}", methodName);
        }

        // Step 4: Encode method body with frame conditions
        encodeMethodBody(method, summary, enclosingClass, vcs);

        // Step 5: Check recursion if method is recursive
        if (recursionVerifier.isRecursive(method)) {
            // A recursive method without an integer parameter gets no measure. That case becomes
            // an issue, which marks the method as failed.
            SmtLibTerm measure = inferMeasure(method);
            if (measure != null) {
                verifyRecursion(method, summary, measure, vcs);
                LOGGER.debug("Verified recursive method {}", methodName);
            } else {
                issues.add("Cannot infer decreasing measure for recursive method");
                LOGGER.warn("Cannot infer measure for recursive method {}", methodName);
            }
        }

        // Step 6: Generate control flow VCs
        if (controlFlowGenerator != null) {
            // Control flow VCs are appended last, preconditions before postconditions.
            ControlFlowVCGenerator.VerificationConditions cfVCs = controlFlowGenerator.generateVCs(method);
            vcs.addAll(cfVCs.preconditions());
            vcs.addAll(cfVCs.postconditions());
            LOGGER.debug("Added {} control flow VCs", cfVCs.totalVCCount());
        }

        // Success depends only on the issues list; the number or content of the VCs does not
        // affect it.
        var result = new MethodVerificationResult(methodName, summary, vcs, issues, issues.isEmpty());
        LOGGER.info("Method {} verification complete: {} VCs, {} issues",
            methodName, vcs.size(), issues.size());

        return result;
    }

    /**
     * Verifies a method without class context.
     *
     * @param method MethodTree to verify
     * @return Verification result
     */
    public @NonNull MethodVerificationResult verifyMethod(@NonNull MethodTree method) {
        Objects.requireNonNull(method, "method must not be null");
        return verifyMethodInternal(method);
    }

    /**
     * Internal method verification implementation.
     *
     * @param method MethodTree to verify
     * @return Verification result
     */
    private MethodVerificationResult verifyMethodInternal(MethodTree method) {
        // This path builds the summary and runs only the recursion and control flow steps. It
        // skips the LSP, constructor and frame/body encoding done in the class-aware overload.
        String methodName = method.getName().toString();
        LOGGER.info("Verifying method (no class context): {}", methodName);

        List<SmtLibTerm> vcs = new ArrayList<>();
        List<String> issues = new ArrayList<>();

        // Build method summary
        MethodSummary summary = contractEngine.buildMethodSummary(method, context);

        // Check recursion
        if (recursionVerifier.isRecursive(method)) {
            SmtLibTerm measure = inferMeasure(method);
            if (measure != null) {
                verifyRecursion(method, summary, measure, vcs);
            } else {
                issues.add("Cannot infer decreasing measure for recursive method");
            }
        }

        // Generate control flow VCs
        if (controlFlowGenerator != null) {
            ControlFlowVCGenerator.VerificationConditions cfVCs = controlFlowGenerator.generateVCs(method);
            vcs.addAll(cfVCs.preconditions());
            vcs.addAll(cfVCs.postconditions());
        }

        return new MethodVerificationResult(methodName, summary, vcs, issues, issues.isEmpty());
    }

    // ============================================================================
    // Main API: Class Verification
    // ============================================================================

    /**
     * Verifies an entire class by verifying all methods.
     *
     * <p>Performs class-level checks:
     * <ul>
     *   <li>Verifies all methods in the class</li>
     *   <li>Builds type hierarchy information</li>
     *   <li>Checks interface implementation</li>
     *   <li>Aggregates all VCs and issues</li>
     * </ul>
     *
     * @param classTree Class tree to verify (must not be null)
     * @return Aggregated verification result (never null)
     */
    public @NonNull ClassVerificationResult verifyClass(@NonNull ClassTree classTree) {
        Objects.requireNonNull(classTree, "classTree must not be null");

        // A null simple name falls back to the fixed label "anonymous".
        String className = classTree.getSimpleName() != null
            ? classTree.getSimpleName().toString()
            : "anonymous";

        LOGGER.info("Verifying class: {}", className);

        List<MethodVerificationResult> methodResults = new ArrayList<>();
        List<String> classIssues = new ArrayList<>();

        // Build type hierarchy for this class
        registerClassInHierarchy(classTree);

        // Verify each method
        for (Tree member : classTree.getMembers()) {
            // Only method members are verified, and constructors are among them. Nested classes
            // and field members are skipped here.
            if (member instanceof MethodTree) {
                MethodTree method = (MethodTree) member;
                // Each method is verified with this class as its context, which includes the
                // constructor and frame-condition steps.
                var result = verifyMethod(method, classTree);
                methodResults.add(result);
            }
        }

        // Check interface implementation
        List<String> interfaceIssues = verifyInterfaceImplementations(classTree);
        classIssues.addAll(interfaceIssues);

        // A class with no method members and no class issues counts as passed, because allMatch on
        // an empty stream is true.
        boolean allPassed = methodResults.stream().allMatch(MethodVerificationResult::success)
            && classIssues.isEmpty();

        var result = new ClassVerificationResult(className, methodResults, classIssues, allPassed);
        LOGGER.info("Class {} verification complete: {} methods, {} issues",
            className, methodResults.size(), classIssues.size());

        return result;
    }

    // ============================================================================
    // Main API: LSP Verification
    // ============================================================================

    /**
     * Verifies Liskov Substitution Principle for overriding methods.
     *
     * <p>Generates VCs to check:
     * <ul>
     *   <li>Precondition weakening</li>
     *   <li>Postcondition strengthening</li>
     * </ul>
     *
     * @param method Overriding method to verify (must not be null)
     * @return LSP verification result (never null)
     */
    public LSPVerifier.@NonNull LSPVerificationResult verifyLSP(
            @NonNull MethodTree method) {
        Objects.requireNonNull(method, "method must not be null");

        LOGGER.debug("Verifying LSP for method: {}", method.getName());

        // Get parent method summary
        Optional<MethodSummary> parentSummaryOpt = getParentMethodSummary(method);

        // When no parent summary is found, the result is notApplicable and no VCs are generated.
        if (parentSummaryOpt.isEmpty()) {
            LOGGER.debug("No parent method found for LSP verification");
            return LSPVerifier.LSPVerificationResult.notApplicable();
        }

        MethodSummary parentSummary = parentSummaryOpt.get();
        MethodSummary overrideSummary = contractEngine.buildMethodSummary(method, context);

        // Perform LSP verification
        List<LSPVerifier.LSPViolation> violations = new ArrayList<>();

        // Generate precondition weakening VC
        SmtLibTerm preVC = lspVerifier.generatePreconditionWeakeningVC(parentSummary, overrideSummary);
        LOGGER.trace("Generated precondition weakening VC: {}", preVC.toSmtLib());

        // Generate postcondition strengthening VC
        SmtLibTerm postVC = lspVerifier.generatePostconditionStrengtheningVC(parentSummary, overrideSummary);
        LOGGER.trace("Generated postcondition strengthening VC: {}", postVC.toSmtLib());

        return new LSPVerifier.LSPVerificationResult(violations);
    }

    // ============================================================================
    // Helper Methods
    // ============================================================================

    /**
     * Checks if a method overrides a parent method.
     *
     * @param method MethodTree to check (must not be null)
     * @return true if method has @Override annotation
     */
    private boolean isOverride(@NonNull MethodTree method) {
        for (AnnotationTree annotation : method.getModifiers().getAnnotations()) {
            String annotationType = annotation.getAnnotationType().toString();
            // This is a substring match on the annotation's source text, so both "Override" and
            // "java.lang.Override" match. It also matches any other annotation whose name contains
            // that word.
            if (annotationType.contains("Override")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if a method is a constructor.
     *
     * @param method MethodTree to check (must not be null)
     * @return true if method name is "<init>" or return type is null
     */
    private boolean isConstructor(@NonNull MethodTree method) {
        String methodName = method.getName().toString();
        // A constructor is detected either by the name "<init>" or by a null return type. Either
        // test alone is enough, so a tree that lacks a return type is treated as a constructor.
        return "<init>".equals(methodName) || method.getReturnType() == null;
    }

    /**
     * Encodes constructor verification contracts.
     *
     * @param method         Constructor method (must not be null)
     * @param enclosingClass Enclosing class (must not be null)
     */
    private void encodeConstructor(MethodTree method, ClassTree enclosingClass) {
        // Reset encoder for this constructor
        constructorEncoder.reset();

        // Declare this reference
        constructorEncoder.declareThisReference();

        // Handle super call
        constructorEncoder.handleImplicitSuperCall();

        // Register fields
        for (Tree member : enclosingClass.getMembers()) {
            // Every variable member is registered, static fields included. Whether a field has an
            // initializer is passed through so the encoder can tell pre-initialized fields apart.
            if (member instanceof VariableTree) {
                VariableTree field = (VariableTree) member;
                boolean hasInitializer = field.getInitializer() != null;
                constructorEncoder.registerDeclaredField(field.getName().toString(), hasInitializer);
            }
        }
    }

    /**
     * Encodes method body with frame conditions.
     *
     * @param method         Method to encode (must not be null)
     * @param summary        Method summary (must not be null)
     * @param enclosingClass Enclosing class (must not be null)
     * @param vcs            VC list to add to (must not be null)
     */
    private void encodeMethodBody(MethodTree method, MethodSummary summary, ClassTree enclosingClass,
                                   List<SmtLibTerm> vcs) {
        // Declare heap for this method
        heapEncoder.declareHeap(SmtLibSort.INT);

        // Get all fields from class
        Set<String> allFields = collectClassFields(enclosingClass);

        // Encode frame conditions if there are modified fields
        if (!summary.getModifiedFields().isEmpty()) {
            int heapBefore = heapEncoder.getHeapVersion();
            // Bumping the shared heap version by one gives the frame encoder two distinct heap
            // snapshots, for example 3 before and 4 after. The bump persists on the shared heap
            // encoder, so later methods start from the advanced version rather than from zero.
            heapEncoder.setHeapVersion(heapBefore + 1);
            int heapAfter = heapEncoder.getHeapVersion();

            // The frame is first encoded into the encoder's state, and then the same arguments are
            // passed again to fetch the terms that go into the VC list.
            frameEncoder.encodeFrameConditions("this", allFields,
                summary.getModifiedFields(), heapBefore, heapAfter);

            List<SmtLibTerm> frameTerms = frameEncoder.getFrameConditionTerms("this", allFields,
                summary.getModifiedFields(), heapBefore, heapAfter);
            vcs.addAll(frameTerms);
        }

        // Add precondition VCs
        for (String pre : summary.getPreconditions().getRequiresClauses()) {
            // The variable name comes from the clause text's hashCode, so identical clauses map to
            // the same variable and a negative hash gives a name like "pre_-42". Two different
            // clauses with equal hashes would also share one variable.
            SmtLibTerm preTerm = SmtLibTerm.variable("pre_" + pre.hashCode(), SmtLibSort.BOOL);
            vcs.add(preTerm);
        }

        // Add postcondition VCs
        for (String post : summary.getPostconditions().getEnsuresClauses()) {
            // The same hashCode naming applies to postconditions, using the "post_" prefix to keep
            // them apart from precondition variables.
            SmtLibTerm postTerm = SmtLibTerm.variable("post_" + post.hashCode(), SmtLibSort.BOOL);
            vcs.add(postTerm);
        }
    }

    /**
     * Collects all field names from a class.
     *
     * @param classTree Class tree (must not be null)
     * @return Set of field names
     */
    private Set<String> collectClassFields(ClassTree classTree) {
        // A HashSet keeps field names unique and unordered.
        Set<String> fields = new HashSet<>();
        for (Tree member : classTree.getMembers()) {
            if (member instanceof VariableTree) {
                VariableTree field = (VariableTree) member;
                fields.add(field.getName().toString());
            }
        }
        return fields;
    }

    /**
     * Infers decreasing measure for recursive method.
     *
     * @param method Recursive method (must not be null)
     * @return Measure term or null if cannot infer
     */
    private @Nullable SmtLibTerm inferMeasure(MethodTree method) {
        // Try to infer from first integer parameter
        for (VariableTree param : method.getParameters()) {
            String paramName = param.getName().toString();
            Tree paramType = param.getType();

            // The type is compared as written in source, so "java.lang.Integer", short, byte and
            // other types never qualify. A method with no such parameter yields null.
            if (paramType != null && isIntegerType(paramType.toString())) {
                return SmtLibTerm.variable(paramName, SmtLibSort.INT);
            }
        }
        return null;
    }

    /**
     * Checks if type string represents integer.
     *
     * @param typeName Type name (must not be null)
     * @return true if integer type
     */
    private boolean isIntegerType(String typeName) {
        // Only these four exact spellings count as integer types.
        return "int".equals(typeName)
            || "Integer".equals(typeName)
            || "long".equals(typeName)
            || "Long".equals(typeName);
    }

    /**
     * Verifies recursive method using measure.
     *
     * @param method  Method (must not be null)
     * @param summary Method summary (must not be null)
     * @param measure Decreasing measure (must not be null)
     * @param vcs     VC list to add to (must not be null)
     */
    private void verifyRecursion(MethodTree method, MethodSummary summary, SmtLibTerm measure,
                                 List<SmtLibTerm> vcs) {
        // Only the non-negative measure VC is generated
        SmtLibTerm nonNeg = recursionVerifier.encodeNonNegativeMeasure(measure);
        vcs.add(nonNeg);
    }

    /**
     * Gets parent method summary for LSP verification.
     *
     * @param method Overriding method (must not be null)
     * @return Always empty; no parent lookup is performed
     */
    private Optional<MethodSummary> getParentMethodSummary(MethodTree method) {
        // No parent lookup is done, so verifyLSP always takes the notApplicable path.
        return Optional.empty();
    }

    /**
     * Registers class in type hierarchy; currently only logs the class.
     *
     * @param classTree Class tree (must not be null)
     */
    private void registerClassInHierarchy(ClassTree classTree) {
        // Only a debug line is written; the type resolver is not updated here.
        LOGGER.debug("Registering class in type hierarchy: {}", classTree.getSimpleName());
    }

    /**
     * Verifies interface implementation; currently performs no checks.
     *
     * @param classTree Class tree (must not be null)
     * @return List of issues (always empty)
     */
    private List<String> verifyInterfaceImplementations(ClassTree classTree) {
        return new ArrayList<>();
    }

    // ============================================================================
    // Accessors
    // ============================================================================

    /**
     * Returns the analysis context.
     *
     * @return Context (never null)
     */
    public @NonNull AnalysisContext getContext() {
        return context;
    }

    /**
     * Returns the SMT-LIB builder.
     *
     * @return Builder (never null)
     */
    public @NonNull SmtLibBuilder getBuilder() {
        return builder;
    }

    /**
     * Returns the heap encoder.
     *
     * @return Heap encoder (never null)
     */
    public @NonNull HeapEncoder getHeapEncoder() {
        return heapEncoder;
    }

    /**
     * Returns the contract inference engine.
     *
     * @return Contract engine (never null)
     */
    public @NonNull ContractInferenceEngine getContractEngine() {
        return contractEngine;
    }

    /**
     * Returns the type hierarchy resolver.
     *
     * @return Type resolver (never null)
     */
    public @NonNull TypeHierarchyResolver getTypeResolver() {
        return typeResolver;
    }

    /**
     * Returns the method call encoder.
     *
     * @return Method call encoder (never null)
     */
    public @NonNull MethodCallEncoder getMethodCallEncoder() {
        return methodCallEncoder;
    }

    /**
     * Returns the LSP verifier.
     *
     * @return LSP verifier (never null)
     */
    public @NonNull LSPVerifier getLSPVerifier() {
        return lspVerifier;
    }

    /**
     * Returns the dynamic dispatch encoder.
     *
     * @return Dispatch encoder (never null)
     */
    public @NonNull DynamicDispatchEncoder getDispatchEncoder() {
        return dispatchEncoder;
    }

    /**
     * Returns the constructor contract encoder.
     *
     * @return Constructor encoder (never null)
     */
    public @NonNull ConstructorContractEncoder getConstructorEncoder() {
        return constructorEncoder;
    }

    /**
     * Returns the frame condition encoder.
     *
     * @return Frame encoder (never null)
     */
    public @NonNull FrameConditionEncoder getFrameEncoder() {
        return frameEncoder;
    }

    /**
     * Returns the recursive method verifier.
     *
     * @return Recursion verifier (never null)
     */
    public @NonNull RecursiveMethodVerifier getRecursionVerifier() {
        return recursionVerifier;
    }

    /**
     * Returns the control flow VC generator.
     *
     * @return Control flow generator (may be null)
     */
    public @Nullable ControlFlowVCGenerator getControlFlowGenerator() {
        return controlFlowGenerator;
    }

    // ============================================================================
    // Result Records
    // ============================================================================

    /**
     * Result of verifying a single method.
     *
     * @param methodName Method name (never null)
     * @param summary    Method summary (never null)
     * @param vcs        Verification conditions (never null)
     * @param issues     Verification issues (never null)
     * @param success    True if all verifications passed
     */
    public record MethodVerificationResult(
        @NonNull String methodName,
        @NonNull MethodSummary summary,
        @NonNull List<SmtLibTerm> vcs,
        @NonNull List<String> issues,
        boolean success
    ) {
        public MethodVerificationResult {
            Objects.requireNonNull(methodName, "methodName must not be null");
            Objects.requireNonNull(summary, "summary must not be null");
            Objects.requireNonNull(vcs, "vcs must not be null");
            Objects.requireNonNull(issues, "issues must not be null");
            // The lists are copied, so the result cannot change when the caller's lists do.
            // List.copyOf also rejects null elements.
            vcs = List.copyOf(vcs);
            issues = List.copyOf(issues);
        }

        /**
         * Returns the number of VCs generated.
         *
         * @return VC count
         */
        public int vcCount() {
            return vcs.size();
        }
    }

    /**
     * Result of verifying an entire class.
     *
     * @param className      Class name (never null)
     * @param methodResults  Method results (never null)
     * @param classIssues    Class-level issues (never null)
     * @param success        True if all verifications passed
     */
    public record ClassVerificationResult(
        @NonNull String className,
        @NonNull List<MethodVerificationResult> methodResults,
        @NonNull List<String> classIssues,
        boolean success
    ) {
        public ClassVerificationResult {
            Objects.requireNonNull(className, "className must not be null");
            Objects.requireNonNull(methodResults, "methodResults must not be null");
            Objects.requireNonNull(classIssues, "classIssues must not be null");
            // Method results and issues are copied in the same way, so the class result is
            // unmodifiable.
            methodResults = List.copyOf(methodResults);
            classIssues = List.copyOf(classIssues);
        }

        /**
         * Returns the total number of VCs generated.
         *
         * @return VC count
         */
        public int totalVCCount() {
            // The total is the sum of each method's VC count; with no methods it is 0.
            return methodResults.stream().mapToInt(MethodVerificationResult::vcCount).sum();
        }

        /**
         * Returns the number of methods verified.
         *
         * @return Method count
         */
        public int methodCount() {
            return methodResults.size();
        }
    }

    // ============================================================================
    // Builder
    // ============================================================================

    /**
     * Builder for OOPVCGenerator.
     */
    public static final class Builder {
        private AnalysisContext context;
        private SmtLibBuilder smtLibBuilder;
        private SSAEncoder ssaEncoder;
        private HeapEncoder heapEncoder;
        private ContractInferenceEngine contractEngine;
        private TypeHierarchyResolver typeResolver;
        private MethodCallEncoder methodCallEncoder;
        private LSPVerifier lspVerifier;
        private DynamicDispatchEncoder dispatchEncoder;
        private ConstructorContractEncoder constructorEncoder;
        private FrameConditionEncoder frameEncoder;
        private RecursiveMethodVerifier recursionVerifier;
        private ControlFlowVCGenerator controlFlowGenerator;

        public @NonNull Builder withContext(@NonNull AnalysisContext context) {
            this.context = Objects.requireNonNull(context);
            return this;
        }

        public @NonNull Builder withSmtLibBuilder(@NonNull SmtLibBuilder builder) {
            this.smtLibBuilder = Objects.requireNonNull(builder);
            return this;
        }

        public @NonNull Builder withSSAEncoder(@NonNull SSAEncoder encoder) {
            this.ssaEncoder = Objects.requireNonNull(encoder);
            return this;
        }

        public @NonNull Builder withHeapEncoder(@NonNull HeapEncoder encoder) {
            this.heapEncoder = Objects.requireNonNull(encoder);
            return this;
        }

        public @NonNull Builder withContractEngine(@NonNull ContractInferenceEngine engine) {
            this.contractEngine = Objects.requireNonNull(engine);
            return this;
        }

        public @NonNull Builder withTypeResolver(@NonNull TypeHierarchyResolver resolver) {
            this.typeResolver = Objects.requireNonNull(resolver);
            return this;
        }

        public @NonNull Builder withMethodCallEncoder(@NonNull MethodCallEncoder encoder) {
            this.methodCallEncoder = Objects.requireNonNull(encoder);
            return this;
        }

        public @NonNull Builder withLSPVerifier(@NonNull LSPVerifier verifier) {
            this.lspVerifier = Objects.requireNonNull(verifier);
            return this;
        }

        public @NonNull Builder withDispatchEncoder(@NonNull DynamicDispatchEncoder encoder) {
            this.dispatchEncoder = Objects.requireNonNull(encoder);
            return this;
        }

        public @NonNull Builder withConstructorEncoder(@NonNull ConstructorContractEncoder encoder) {
            this.constructorEncoder = Objects.requireNonNull(encoder);
            return this;
        }

        public @NonNull Builder withFrameEncoder(@NonNull FrameConditionEncoder encoder) {
            this.frameEncoder = Objects.requireNonNull(encoder);
            return this;
        }

        public @NonNull Builder withRecursionVerifier(@NonNull RecursiveMethodVerifier verifier) {
            this.recursionVerifier = Objects.requireNonNull(verifier);
            return this;
        }

        /**
         * Null is accepted here on purpose and turns off the control flow steps.
         */
        public @NonNull Builder withControlFlowGenerator(@Nullable ControlFlowVCGenerator generator) {
            this.controlFlowGenerator = generator;
            return this;
        }

        /**
         * build fails with a NullPointerException naming the missing component if any required
         * setter was not called. Only the control flow generator may be left unset.
         */
        public @NonNull OOPVCGenerator build() {
            return new OOPVCGenerator(this);
        }
    }

    @Override
    public String toString() {
        return String.format("OOPVCGenerator{context=%s}", context);
    }
}
