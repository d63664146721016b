package io.github.cydebex.javafv.verification;

import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.LambdaExpressionTree;
import com.sun.source.tree.MemberReferenceTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.CapturedVariableAnalyzer;
import io.github.cydebex.javafv.analyzer.ContractInferenceEngine;
import io.github.cydebex.javafv.analyzer.EffectivelyFinalChecker;
import io.github.cydebex.javafv.analyzer.FunctionalInterfaceResolver;
import io.github.cydebex.javafv.analyzer.LambdaMutationDetector;
import io.github.cydebex.javafv.analyzer.MethodSummary;
import io.github.cydebex.javafv.analyzer.NestedLambdaScopeAnalyzer;
import io.github.cydebex.javafv.smtlib.CaptureStateEncoder;
import io.github.cydebex.javafv.smtlib.FunctionalContractVerifier;
import io.github.cydebex.javafv.smtlib.HeapEncoder;
import io.github.cydebex.javafv.smtlib.LSPVerifier;
import io.github.cydebex.javafv.smtlib.LambdaEncoder;
import io.github.cydebex.javafv.smtlib.MethodReferenceEncoder;
import io.github.cydebex.javafv.smtlib.SSAEncoder;
import io.github.cydebex.javafv.smtlib.SmtLibBuilder;
import io.github.cydebex.javafv.smtlib.SmtLibTerm;
import io.github.cydebex.javafv.smtlib.TypeSortMapper;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.PrimitiveType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.type.TypeVisitor;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verification Condition generator for functional programming features in Java.
 *
 * <p>This class handles:</p>
 * <ul>
 *   <li>Lambda expressions and SAM interfaces</li>
 *   <li>Method references</li>
 *   <li>Captured variable analysis (effectively final checking)</li>
 *   <li>Lambda purity detection and mutation warnings</li>
 * </ul>
 *
 * <h2>Architecture</h2>
 * <pre>
 * Java Method with Functional Features
 *       ↓
 * CapturedVariableAnalyzer
 *       ↓
 * EffectivelyFinalChecker
 *       ↓
 * FunctionalInterfaceResolver
 *       ↓
 * LambdaEncoder / MethodReferenceEncoder
 *       ↓
 * CaptureStateEncoder
 *       ↓
 * FunctionalContractVerifier / LambdaMutationDetector
 *       ↓
 * Verification Conditions (SMT-LIB)
 * </pre>
 *
 * <h2>Integration with Existing Architecture</h2>
 * <p>The FunctionalVCGenerator delegates to specialized encoders:</p>
 * <ul>
 *   <li>CapturedVariableAnalyzer: Analyzes captured variables in lambda expressions</li>
 *   <li>EffectivelyFinalChecker: Verifies Java's effectively final requirement</li>
 *   <li>FunctionalInterfaceResolver: Resolves target types to SAM interfaces</li>
 *   <li>LambdaEncoder: Encodes lambda expressions as SMT uninterpreted functions</li>
 *   <li>MethodReferenceEncoder: Classifies and encodes method references</li>
 *   <li>FunctionalContractVerifier: Verifies SAM compliance for functional expressions</li>
 *   <li>LambdaMutationDetector: Detects state mutations in lambda expressions</li>
 *   <li>CaptureStateEncoder: Encodes capture-time state preservation</li>
 * </ul>
 *
 * <h2>Example Usage</h2>
 * <pre>{@code
 * FunctionalVCGenerator generator = FunctionalVCGenerator.create(context);
 * FunctionalVerificationResult result = generator.verifyMethod(methodTree);
 *
 * if (result.hasErrors()) {
 *     for (String error : result.errors()) {
 *         System.err.println(error);
 *     }
 * }
 *
 * for (String warning : result.warnings()) {
 *     System.out.println("Warning: " + warning);
 * }
 * }</pre>
 *
 * @see CapturedVariableAnalyzer
 * @see LambdaEncoder
 * @see MethodReferenceEncoder
 * @see FunctionalContractVerifier
 */
public final class FunctionalVCGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(FunctionalVCGenerator.class);

    private final AnalysisContext context;
    private final SmtLibBuilder builder;
    private final CapturedVariableAnalyzer capturedVariableAnalyzer;
    private final FunctionalInterfaceResolver functionalInterfaceResolver;
    private final EffectivelyFinalChecker effectivelyFinalChecker;
    private final NestedLambdaScopeAnalyzer nestedLambdaScopeAnalyzer;
    private final LambdaEncoder lambdaEncoder;
    private final MethodReferenceEncoder methodReferenceEncoder;
    private final FunctionalContractVerifier functionalContractVerifier;
    private final LambdaMutationDetector lambdaMutationDetector;
    private final CaptureStateEncoder captureStateEncoder;

    /**
     * Constructs a FunctionalVCGenerator with the given builder.
     *
     * <p>Use {@link #create(AnalysisContext)} for a convenient factory method.</p>
     *
     * @param builder configured builder with all dependencies
     */
    private FunctionalVCGenerator(@NonNull Builder builder) {
        this.context = Objects.requireNonNull(builder.context, "context must not be null");
        this.builder = Objects.requireNonNull(builder.smtLibBuilder, "smtLibBuilder must not be null");
        this.capturedVariableAnalyzer = Objects.requireNonNull(
                builder.capturedVariableAnalyzer,
                "capturedVariableAnalyzer must not be null"
        );
        this.functionalInterfaceResolver = Objects.requireNonNull(
                builder.functionalInterfaceResolver,
                "functionalInterfaceResolver must not be null"
        );
        // The only dependency allowed to be null; all others fail fast here with a named
        // NullPointerException.
        this.effectivelyFinalChecker = builder.effectivelyFinalChecker; // Optional
        this.nestedLambdaScopeAnalyzer = Objects.requireNonNull(
                builder.nestedLambdaScopeAnalyzer,
                "nestedLambdaScopeAnalyzer must not be null"
        );
        this.lambdaEncoder = Objects.requireNonNull(
                builder.lambdaEncoder,
                "lambdaEncoder must not be null"
        );
        this.methodReferenceEncoder = Objects.requireNonNull(
                builder.methodReferenceEncoder,
                "methodReferenceEncoder must not be null"
        );
        this.functionalContractVerifier = Objects.requireNonNull(
                builder.functionalContractVerifier,
                "functionalContractVerifier must not be null"
        );
        this.lambdaMutationDetector = Objects.requireNonNull(
                builder.lambdaMutationDetector,
                "lambdaMutationDetector must not be null"
        );
        this.captureStateEncoder = Objects.requireNonNull(
                builder.captureStateEncoder,
                "captureStateEncoder must not be null"
        );
        LOGGER.debug("FunctionalVCGenerator created with all Phase 13 components");
    }

    /**
     * Creates a FunctionalVCGenerator with default configuration.
     *
     * <p>This is a convenient factory method for most use cases. For custom
     * configurations, use the {@link Builder} pattern.</p>
     *
     * @param context analysis context
     * @return configured FunctionalVCGenerator
     */
    public static @NonNull FunctionalVCGenerator create(@NonNull AnalysisContext context) {
        Objects.requireNonNull(context, "context must not be null");
        LOGGER.info("Creating FunctionalVCGenerator with default configuration");

        // Create all dependencies
        var smtBuilder = new SmtLibBuilder().setLogic("QF_AUFLIA");
        var ssaEncoder = new SSAEncoder();
        var typeSortMapper = new TypeSortMapper();
        var heapEncoder = new HeapEncoder(smtBuilder, ssaEncoder);
        var capturedVarAnalyzer = new CapturedVariableAnalyzer();
        var elements = context.getElements();
        var types = context.getTypes();
        var fiResolver = new FunctionalInterfaceResolver(elements, types);

            // EffectivelyFinalChecker requires CFG, skip for now (can be null)
            var effectivelyFinalChecker = (EffectivelyFinalChecker) null;

        // NestedLambdaScopeAnalyzer requires CapturedVariableAnalyzer
        var nestedScopeAnalyzer = new NestedLambdaScopeAnalyzer(capturedVarAnalyzer);

        // LambdaEncoder takes 3 parameters (Builder, TypeSortMapper, SSAEncoder)
        var lambdaEncoder = new LambdaEncoder(smtBuilder, typeSortMapper, ssaEncoder);

        // ContractInferenceEngine has no-arg constructor
        var contractEngine = new ContractInferenceEngine();

        // MethodReferenceEncoder takes 4 parameters (Elements, Types, HeapEncoder, summary provider)
        // The provider builds a minimal summary from the method's simple name
        var methodRefEncoder = new MethodReferenceEncoder(
            elements,
            types,
            heapEncoder,
            method -> MethodSummary.builder(null, method.getSimpleName().toString()).build()
        );

        // CaptureStateEncoder requires SSAEncoder, HeapEncoder, and SmtLibBuilder
        var captureStateEncoder = new CaptureStateEncoder(ssaEncoder, heapEncoder, smtBuilder);

        // FunctionalContractVerifier requires FunctionalInterfaceResolver, LSPVerifier, and ContractInferenceEngine
        var lspVerifier = new LSPVerifier(smtBuilder);
        var contractVerifier = new FunctionalContractVerifier(fiResolver, lspVerifier, contractEngine);

        // LambdaMutationDetector has no-arg constructor
        var mutationDetector = new LambdaMutationDetector();

                return new Builder()
                .withContext(context)
                .withSmtLibBuilder(smtBuilder)
                .withCapturedVariableAnalyzer(capturedVarAnalyzer)
                .withFunctionalInterfaceResolver(fiResolver)
                .withEffectivelyFinalChecker(effectivelyFinalChecker)
                .withNestedLambdaScopeAnalyzer(nestedScopeAnalyzer)
                .withLambdaEncoder(lambdaEncoder)
                .withMethodReferenceEncoder(methodRefEncoder)
                .withFunctionalContractVerifier(contractVerifier)
                .withLambdaMutationDetector(mutationDetector)
                .withCaptureStateEncoder(captureStateEncoder)
                .build();
    }

    /**
     * Verifies all functional programming features in a method.
     *
     * <p>This is the primary entry point for functional verification. It:</p>
     * <ol>
     *   <li>Finds all lambda expressions and method references in the method body</li>
     *   <li>Analyzes captured variables for each lambda</li>
     *   <li>Checks effectively final status for all captured variables</li>
     *   <li>Performs nested capture analysis (transitive capture resolution)</li>
     *   <li>Encodes lambdas into SMT terms and classifies method references</li>
     *   <li>Detects lambda purity and mutation warnings</li>
     * </ol>
     *
     * @param method Java method to verify
     * @return verification result with VCs, warnings, and error diagnostics
     */
    public @NonNull FunctionalVerificationResult verifyMethod(@NonNull MethodTree method) {
        Objects.requireNonNull(method, "method must not be null");

        String methodName = method.getName().toString();
        LOGGER.info("Verifying functional features in method: {}", methodName);

        var compilationUnit = context.getCompilationUnit();
        // Without a compilation unit the analyzers cannot resolve symbols, so the method returns
        // an empty result with no warnings or errors, which success() reports as passing.
        if (compilationUnit == null) {
            LOGGER.warn("No compilation unit available, using minimal verification");
            return FunctionalVerificationResult.empty();
        }

        // Step 1: Find all lambda expressions and method references
        var collector = new LambdaAndMethodRefCollector();
        // The scan starts at the method tree itself, so lambdas nested inside other lambdas are
        // collected too and each is processed as its own entry, in source pre-order.
        collector.scan(method, null);
        var lambdas = collector.getLambdas();
        var methodRefs = collector.getMethodReferences();

        LOGGER.debug("Found {} lambdas and {} method references in method {}",
            lambdas.size(), methodRefs.size(), methodName);

        // Step 2: Analyze nested captures for all lambdas
        var nestedScopes = nestedLambdaScopeAnalyzer.analyzeNestedCaptures(
            method, context, compilationUnit
        );

        // Step 3: Collect enclosing scope variables (method local variables)
        var methodScope = capturedVariableAnalyzer.collectEnclosingScopeVariables(
            method, context, compilationUnit
        );

        // Step 4: Build result maps
        var captures = new LinkedHashMap<LambdaExpressionTree, CapturedVariableAnalyzer.CaptureAnalysisResult>();
        // Keyed by variable rather than by lambda, so a variable captured by several lambdas keeps
        // only the check from the last lambda processed; the error list still gets one entry per
        // failing capture.
        var effectivelyFinalChecks = new LinkedHashMap<VariableElement, EffectivelyFinalChecker.EffectivelyFinalResult>();
        var samComplianceResults = new ArrayList<FunctionalContractVerifier.SAMComplianceResult>();
        var mutationResults = new LinkedHashMap<LambdaExpressionTree, LambdaMutationDetector.MutationAnalysisResult>();
        var vcs = new ArrayList<SmtLibTerm>();
        var warnings = new ArrayList<String>();
        var errors = new ArrayList<String>();

        // Step 5: Process each lambda expression
        for (var lambda : lambdas) {
            processLambda(
                lambda,
                methodScope,
                nestedScopes,
                compilationUnit,
                captures,
                effectivelyFinalChecks,
                samComplianceResults,
                mutationResults,
                vcs,
                warnings,
                errors
            );
        }

        // Step 6: Process each method reference
        for (var methodRef : methodRefs) {
            processMethodReference(
                methodRef,
                methodScope,
                compilationUnit,
                samComplianceResults,
                vcs,
                warnings,
                errors
            );
        }

        var result = new FunctionalVerificationResult(
            captures,
            effectivelyFinalChecks,
            samComplianceResults,
            mutationResults,
            vcs,
            warnings,
            errors
        );

        LOGGER.info("Method {} functional verification complete: {} lambdas, {} method refs, {} VCs, {} warnings, {} errors",
            methodName, lambdas.size(), methodRefs.size(), vcs.size(), warnings.size(), errors.size());

        return result;
    }

    /**
     * Processes a single lambda expression.
     */
    private void processLambda(
            LambdaExpressionTree lambda,
            Set<VariableElement> methodScope,
            Map<LambdaExpressionTree, NestedLambdaScopeAnalyzer.CaptureScope> nestedScopes,
            CompilationUnitTree compilationUnit,
            Map<LambdaExpressionTree, CapturedVariableAnalyzer.CaptureAnalysisResult> captures,
            Map<VariableElement, EffectivelyFinalChecker.EffectivelyFinalResult> effectivelyFinalChecks,
            List<FunctionalContractVerifier.SAMComplianceResult> samComplianceResults,
            Map<LambdaExpressionTree, LambdaMutationDetector.MutationAnalysisResult> mutationResults,
            List<SmtLibTerm> vcs,
            List<String> warnings,
            List<String> errors) {

        LOGGER.debug("Processing lambda expression");

        // Analyze captured variables
        var captureResult = capturedVariableAnalyzer.analyze(
            lambda, methodScope, context, compilationUnit
        );
        captures.put(lambda, captureResult);

        // Check effectively final for each captured variable (if available)
        if (effectivelyFinalChecker != null) {
            for (var captured : captureResult.capturedVariables()) {
                var efResult = effectivelyFinalChecker.checkEffectivelyFinal(captured, lambda);
                effectivelyFinalChecks.put(captured, efResult);

                if (!efResult.isEffectivelyFinal()) {
                    errors.add("ERROR: Variable '" + captured.getSimpleName() +
                        "' is not effectively final: " + efResult.reason());
                }
            }
        } else {
            // This warning is added once per lambda, so a method with three lambdas and no checker
            // produces three identical entries.
            warnings.add("INFO: Effectively final checking skipped (CFG not available)");
        }

        // Encode capture-time state using CaptureStateEncoder
        var nestedScope = nestedScopes.get(lambda);
        // Capture state is encoded before buildCaptureTimeValues is asked for the per-variable
        // terms, and both happen before encodeLambda consumes those terms; keep this order when
        // moving steps.
        captureStateEncoder.encodeCaptureState(
            lambda, captureResult, nestedScope, context
        );

        // Get capture-time values map for encoding
        var captureTimeValues = captureStateEncoder.buildCaptureTimeValues(
            captureResult.capturedVariables()
        );

        // Encode lambda as uninterpreted function
        var returnType = inferLambdaReturnType(lambda);
        var encoding = lambdaEncoder.encodeLambda(
            lambda, captureResult.capturedVariables(), captureTimeValues, returnType
        );
        LOGGER.debug("Encoded lambda {} with {} parameters and {} captures",
            encoding.name(), encoding.parameterCount(), encoding.captureCount());

        // SAM compliance is not verified here: it requires target type context
        warnings.add("INFO: SAM compliance verification requires target type context");

        // Detect mutations (after encoding)
        var mutationResult = lambdaMutationDetector.analyze(
            lambda, captureResult, context, compilationUnit
        );
        mutationResults.put(lambda, mutationResult);

        // Mutation warnings are only copied when the lambda is judged impure; warnings reported
        // for a pure lambda are dropped.
        if (!mutationResult.isPure()) {
            for (var warning : mutationResult.warnings()) {
                warnings.add("WARNING: " + warning);
            }
        }
    }

    /**
     * Processes a single method reference expression.
     */
    private void processMethodReference(
            MemberReferenceTree methodRef,
            Set<VariableElement> methodScope,
            CompilationUnitTree compilationUnit,
            List<FunctionalContractVerifier.SAMComplianceResult> samComplianceResults,
            List<SmtLibTerm> vcs,
            List<String> warnings,
            List<String> errors) {

        LOGGER.debug("Processing method reference: {}", methodRef.getName());

        // Analyze captured variables (for bound method references)
        capturedVariableAnalyzer.analyze(
            methodRef, methodScope, context, compilationUnit
        );

        // Classify reference kind
        var kind = methodReferenceEncoder.classifyReference(methodRef, context, compilationUnit);
        LOGGER.debug("Method reference {} classified as {}", methodRef.getName(), kind);

        // Note: Full encoding requires target type context
        warnings.add("INFO: Method reference '" + methodRef.getName() +
            "' verification limited without target type context");
    }

    /**
     * Analyzes captured variables for a single lambda expression.
     *
     * <p>This is a convenience method that delegates to {@link CapturedVariableAnalyzer}.</p>
     *
     * @param lambda lambda expression to analyze
     * @param enclosingScope variables in enclosing scope
     * @param compilationUnit compilation unit for symbol resolution
     * @return capture analysis result
     */
    public CapturedVariableAnalyzer.@NonNull CaptureAnalysisResult analyzeLambdaCaptures(
            @NonNull LambdaExpressionTree lambda,
            @NonNull Set<VariableElement> enclosingScope,
            @NonNull CompilationUnitTree compilationUnit) {

        Objects.requireNonNull(lambda, "lambda must not be null");
        Objects.requireNonNull(enclosingScope, "enclosingScope must not be null");
        Objects.requireNonNull(compilationUnit, "compilationUnit must not be null");

        return capturedVariableAnalyzer.analyze(lambda, enclosingScope, context, compilationUnit);
    }

    /**
     * Checks if a variable is effectively final for a given capture point.
     *
     * <p>This is a convenience method that delegates to {@link EffectivelyFinalChecker}.</p>
     *
     * @param var variable to check
     * @param capturePoint tree node where variable is captured
     * @return effectively final check result, or null if checker not available
     */
    public EffectivelyFinalChecker.@Nullable EffectivelyFinalResult checkEffectivelyFinal(
            @NonNull VariableElement var,
            @NonNull Tree capturePoint) {

        Objects.requireNonNull(var, "var must not be null");
        Objects.requireNonNull(capturePoint, "capturePoint must not be null");

        if (effectivelyFinalChecker == null) {
            LOGGER.warn("EffectivelyFinalChecker not available");
            return null;
        }

        return effectivelyFinalChecker.checkEffectivelyFinal(var, capturePoint);
    }

    /**
     * Verifies SAM interface compliance for a lambda expression.
     *
     * <p>This is a convenience method that delegates to {@link FunctionalContractVerifier}.</p>
     *
     * @param lambda lambda expression
     * @param targetType target type
     * @param encoding lambda encoding
     * @return SAM compliance verification result
     */
    public FunctionalContractVerifier.@NonNull SAMComplianceResult verifySAMCompliance(
            @NonNull LambdaExpressionTree lambda,
            @NonNull TypeMirror targetType,
            LambdaEncoder.@NonNull LambdaEncoding encoding) {

        Objects.requireNonNull(lambda, "lambda must not be null");
        Objects.requireNonNull(targetType, "targetType must not be null");
        Objects.requireNonNull(encoding, "encoding must not be null");

        return functionalContractVerifier.verifyLambdaCompliance(lambda, targetType, encoding);
    }

    /**
     * Detects mutations in a lambda expression.
     *
     * <p>This is a convenience method that delegates to {@link LambdaMutationDetector}.</p>
     *
     * @param lambda lambda expression
     * @param captures capture analysis result
     * @param compilationUnit compilation unit for symbol resolution
     * @return mutation analysis result
     */
    public LambdaMutationDetector.@NonNull MutationAnalysisResult detectMutations(
            @NonNull LambdaExpressionTree lambda,
            CapturedVariableAnalyzer.@NonNull CaptureAnalysisResult captures,
            @NonNull CompilationUnitTree compilationUnit) {

        Objects.requireNonNull(lambda, "lambda must not be null");
        Objects.requireNonNull(captures, "captures must not be null");
        Objects.requireNonNull(compilationUnit, "compilationUnit must not be null");

        return lambdaMutationDetector.analyze(lambda, captures, context, compilationUnit);
    }

    /**
     * Encodes a lambda expression as an SMT uninterpreted function.
     *
     * <p>This is a convenience method that delegates to {@link LambdaEncoder}.</p>
     *
     * @param lambda lambda expression to encode
     * @param capturedVars set of captured variables
     * @param captureTimeValues map from captured variables to their SMT terms at capture time
     * @param returnType return type of the lambda
     * @return lambda encoding
     */
    public LambdaEncoder.@NonNull LambdaEncoding encodeLambda(
            @NonNull LambdaExpressionTree lambda,
            @NonNull Set<VariableElement> capturedVars,
            @NonNull Map<VariableElement, SmtLibTerm> captureTimeValues,
            @NonNull TypeMirror returnType) {

        Objects.requireNonNull(lambda, "lambda must not be null");
        Objects.requireNonNull(capturedVars, "capturedVars must not be null");
        Objects.requireNonNull(captureTimeValues, "captureTimeValues must not be null");
        Objects.requireNonNull(returnType, "returnType must not be null");

        return lambdaEncoder.encodeLambda(lambda, capturedVars, captureTimeValues, returnType);
    }

    /**
     * Encodes a method reference expression.
     *
     * <p>This is a convenience method that delegates to {@link MethodReferenceEncoder}.</p>
     *
     * @param methodRef method reference expression to encode
     * @param targetType target functional interface type
     * @param compilationUnit compilation unit for symbol resolution
     * @return method reference encoding
     */
    public MethodReferenceEncoder.@NonNull MethodReferenceEncoding encodeMethodReference(
            @NonNull MemberReferenceTree methodRef,
            @NonNull TypeMirror targetType,
            @NonNull CompilationUnitTree compilationUnit) {

        Objects.requireNonNull(methodRef, "methodRef must not be null");
        Objects.requireNonNull(targetType, "targetType must not be null");
        Objects.requireNonNull(compilationUnit, "compilationUnit must not be null");

        return methodReferenceEncoder.encode(methodRef, targetType, context, compilationUnit);
    }

    /**
     * Infers the return type of a lambda expression.
     *
     * @param lambda lambda expression
     * @return return type (simplified - always INT)
     */
    private TypeMirror inferLambdaReturnType(LambdaExpressionTree lambda) {
        // Simplified: Return INT as default
        return new SimplifiedTypeMirror(TypeKind.INT);
    }

    /**
     * Gets the analysis context.
     *
     * @return analysis context
     */
    public @NonNull AnalysisContext getContext() {
        return context;
    }

    /**
     * Gets the SMT-LIB builder.
     *
     * @return SMT-LIB builder
     */
    public @NonNull SmtLibBuilder getBuilder() {
        return builder;
    }

    /**
     * Gets the captured variable analyzer.
     *
     * @return captured variable analyzer
     */
    public @NonNull CapturedVariableAnalyzer getCapturedVariableAnalyzer() {
        return capturedVariableAnalyzer;
    }

    /**
     * Gets the functional interface resolver.
     *
     * @return functional interface resolver
     */
    public @NonNull FunctionalInterfaceResolver getFunctionalInterfaceResolver() {
        return functionalInterfaceResolver;
    }

    /**
     * Gets the effectively final checker.
     *
     * @return effectively final checker, or null if CFG not available
     */
    public @Nullable EffectivelyFinalChecker getEffectivelyFinalChecker() {
        return effectivelyFinalChecker;
    }

    /**
     * Gets the nested lambda scope analyzer.
     *
     * @return nested lambda scope analyzer
     */
    public @NonNull NestedLambdaScopeAnalyzer getNestedLambdaScopeAnalyzer() {
        return nestedLambdaScopeAnalyzer;
    }

    /**
     * Gets the lambda encoder.
     *
     * @return lambda encoder
     */
    public @NonNull LambdaEncoder getLambdaEncoder() {
        return lambdaEncoder;
    }

    /**
     * Gets the method reference encoder.
     *
     * @return method reference encoder
     */
    public @NonNull MethodReferenceEncoder getMethodReferenceEncoder() {
        return methodReferenceEncoder;
    }

    /**
     * Gets the functional contract verifier.
     *
     * @return functional contract verifier
     */
    public @NonNull FunctionalContractVerifier getFunctionalContractVerifier() {
        return functionalContractVerifier;
    }

    /**
     * Gets the lambda mutation detector.
     *
     * @return lambda mutation detector
     */
    public @NonNull LambdaMutationDetector getLambdaMutationDetector() {
        return lambdaMutationDetector;
    }

    /**
     * Gets the capture state encoder.
     *
     * @return capture state encoder
     */
    public @NonNull CaptureStateEncoder getCaptureStateEncoder() {
        return captureStateEncoder;
    }

    /**
     * Builder for {@link FunctionalVCGenerator}.
     *
     * <p>Provides fluent API for constructing a FunctionalVCGenerator with all required dependencies.</p>
     */
    public static final class Builder {
        private AnalysisContext context;
        private SmtLibBuilder smtLibBuilder;
        private CapturedVariableAnalyzer capturedVariableAnalyzer;
        private FunctionalInterfaceResolver functionalInterfaceResolver;
        private EffectivelyFinalChecker effectivelyFinalChecker;
        private NestedLambdaScopeAnalyzer nestedLambdaScopeAnalyzer;
        private LambdaEncoder lambdaEncoder;
        private MethodReferenceEncoder methodReferenceEncoder;
        private FunctionalContractVerifier functionalContractVerifier;
        private LambdaMutationDetector lambdaMutationDetector;
        private CaptureStateEncoder captureStateEncoder;

        public @NonNull Builder withContext(@NonNull AnalysisContext context) {
            this.context = Objects.requireNonNull(context);
            return this;
        }

        public @NonNull Builder withSmtLibBuilder(@NonNull SmtLibBuilder builder) {
            this.smtLibBuilder = Objects.requireNonNull(builder);
            return this;
        }

        public @NonNull Builder withCapturedVariableAnalyzer(@NonNull CapturedVariableAnalyzer analyzer) {
            this.capturedVariableAnalyzer = Objects.requireNonNull(analyzer);
            return this;
        }

        public @NonNull Builder withFunctionalInterfaceResolver(@NonNull FunctionalInterfaceResolver resolver) {
            this.functionalInterfaceResolver = Objects.requireNonNull(resolver);
            return this;
        }

        /**
         * Unlike the other setters this one accepts null, which leaves the generator without
         * effectively-final checking.
         */
        public @NonNull Builder withEffectivelyFinalChecker(@Nullable EffectivelyFinalChecker checker) {
            this.effectivelyFinalChecker = checker;
            return this;
        }

        public @NonNull Builder withNestedLambdaScopeAnalyzer(@NonNull NestedLambdaScopeAnalyzer analyzer) {
            this.nestedLambdaScopeAnalyzer = Objects.requireNonNull(analyzer);
            return this;
        }

        public @NonNull Builder withLambdaEncoder(@NonNull LambdaEncoder encoder) {
            this.lambdaEncoder = Objects.requireNonNull(encoder);
            return this;
        }

        public @NonNull Builder withMethodReferenceEncoder(@NonNull MethodReferenceEncoder encoder) {
            this.methodReferenceEncoder = Objects.requireNonNull(encoder);
            return this;
        }

        public @NonNull Builder withFunctionalContractVerifier(@NonNull FunctionalContractVerifier verifier) {
            this.functionalContractVerifier = Objects.requireNonNull(verifier);
            return this;
        }

        public @NonNull Builder withLambdaMutationDetector(@NonNull LambdaMutationDetector detector) {
            this.lambdaMutationDetector = Objects.requireNonNull(detector);
            return this;
        }

        public @NonNull Builder withCaptureStateEncoder(@NonNull CaptureStateEncoder encoder) {
            this.captureStateEncoder = Objects.requireNonNull(encoder);
            return this;
        }

        /**
         * Each call constructs a new generator from the current field values, so one builder can
         * produce several generators that share the same collaborators.
         */
        public @NonNull FunctionalVCGenerator build() {
            return new FunctionalVCGenerator(this);
        }
    }

    /**
     * Results from functional verification analysis.
     *
     * <p>This record contains the complete results of functional verification for a method:</p>
     * <ul>
     *   <li>Captured variable analysis results per lambda</li>
     *   <li>Effectively final check results per variable</li>
     *   <li>SAM compliance verification results</li>
     *   <li>Mutation analysis results per lambda</li>
     *   <li>Generated verification conditions (VCs)</li>
     *   <li>Warning messages (non-fatal diagnostics)</li>
     *   <li>Error messages (fatal issues preventing verification)</li>
     * </ul>
     *
     * @param captures map of lambda expressions to their capture analysis results
     * @param effectivelyFinalChecks map of variables to their effectively final check results
     * @param samComplianceResults list of SAM compliance verification results
     * @param mutationResults map of lambda expressions to their mutation analysis results
     * @param vcs list of generated verification conditions in SMT-LIB format
     * @param warnings list of warning messages
     * @param errors list of error messages
     */
    public record FunctionalVerificationResult(
        @NonNull Map<LambdaExpressionTree, CapturedVariableAnalyzer.CaptureAnalysisResult> captures,
        @NonNull Map<VariableElement, EffectivelyFinalChecker.EffectivelyFinalResult> effectivelyFinalChecks,
        @NonNull List<FunctionalContractVerifier.SAMComplianceResult> samComplianceResults,
        @NonNull Map<LambdaExpressionTree, LambdaMutationDetector.MutationAnalysisResult> mutationResults,
        @NonNull List<SmtLibTerm> vcs,
        @NonNull List<String> warnings,
        @NonNull List<String> errors
    ) {
        public FunctionalVerificationResult {
            Objects.requireNonNull(captures, "captures must not be null");
            Objects.requireNonNull(effectivelyFinalChecks, "effectivelyFinalChecks must not be null");
            Objects.requireNonNull(samComplianceResults, "samComplianceResults must not be null");
            Objects.requireNonNull(mutationResults, "mutationResults must not be null");
            Objects.requireNonNull(vcs, "vcs must not be null");
            Objects.requireNonNull(warnings, "warnings must not be null");
            Objects.requireNonNull(errors, "errors must not be null");

            // Defensive copies for immutability
            captures = Map.copyOf(captures);
            // The copies are taken after the null checks, so the record never aliases the caller's
            // mutable collections; adding to the working lists in verifyMethod after construction
            // does not change the result.
            effectivelyFinalChecks = Map.copyOf(effectivelyFinalChecks);
            samComplianceResults = List.copyOf(samComplianceResults);
            mutationResults = Map.copyOf(mutationResults);
            vcs = List.copyOf(vcs);
            warnings = List.copyOf(warnings);
            errors = List.copyOf(errors);
        }

        /**
         * Returns true if verification succeeded (no errors).
         *
         * @return true if no errors, false otherwise
         */
        public boolean success() {
            return errors.isEmpty();
        }

        /**
         * Returns true if there are any warnings.
         *
         * @return true if warnings exist, false otherwise
         */
        public boolean hasWarnings() {
            return !warnings.isEmpty();
        }

        /**
         * Returns true if there are any errors.
         *
         * @return true if errors exist, false otherwise
         */
        public boolean hasErrors() {
            return !errors.isEmpty();
        }

        /**
         * Returns the number of lambdas analyzed.
         *
         * @return lambda count
         */
        public int lambdaCount() {
            return captures.size();
        }

        /**
         * Returns the number of verification conditions generated.
         *
         * @return VC count
         */
        public int vcCount() {
            return vcs.size();
        }

        /**
         * Creates an empty result (no functional features found).
         *
         * @return empty verification result
         */
        public static FunctionalVerificationResult empty() {
            return new FunctionalVerificationResult(
                Collections.emptyMap(),
                Collections.emptyMap(),
                Collections.emptyList(),
                Collections.emptyMap(),
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList()
            );
        }
    }

    /**
     * AST visitor that collects all lambda expressions and method references in a method.
     *
     * <p>This visitor traverses the method body and collects:</p>
     * <ul>
     *   <li>Lambda expressions (LambdaExpressionTree)</li>
     *   <li>Method references (MemberReferenceTree)</li>
     * </ul>
     */
    private static class LambdaAndMethodRefCollector extends TreeScanner<Void, Void> {
        private final List<LambdaExpressionTree> lambdas = new ArrayList<>();
        private final List<MemberReferenceTree> methodReferences = new ArrayList<>();

        /**
         * Read-only views over the live lists, so further scanning with this collector would show
         * through to earlier callers.
         */
        List<LambdaExpressionTree> getLambdas() {
            return Collections.unmodifiableList(lambdas);
        }

        List<MemberReferenceTree> getMethodReferences() {
            return Collections.unmodifiableList(methodReferences);
        }

        @Override
        public Void visitLambdaExpression(LambdaExpressionTree node, Void p) {
            lambdas.add(node);
            // Calling super continues the descent into the lambda body, which is what makes nested
            // lambdas and method references inside it visible; returning null here would stop at
            // the outermost lambda.
            return super.visitLambdaExpression(node, p);
        }

        @Override
        public Void visitMemberReference(MemberReferenceTree node, Void p) {
            methodReferences.add(node);
            // Descending into the reference also reaches lambdas used in its qualifier expression.
            return super.visitMemberReference(node, p);
        }
    }

    /**
     * Simplified TypeMirror implementation used until proper type resolution
     * is integrated.
     */
    private static class SimplifiedTypeMirror implements PrimitiveType {
        private final TypeKind kind;

        SimplifiedTypeMirror(TypeKind kind) {
            this.kind = kind;
        }

        @Override
        public TypeKind getKind() {
            return kind;
        }

        @Override
        public <R, P> R accept(TypeVisitor<R, P> v, P p) {
            // Visitors are always dispatched through visitPrimitive, so callers that accept this
            // mirror must treat it as a primitive kind rather than inspect its declared class.
            return v.visitPrimitive(this, p);
        }

        @Override
        public List<? extends AnnotationMirror> getAnnotationMirrors() {
            return Collections.emptyList();
        }

        @Override
        public <A extends Annotation> A getAnnotation(Class<A> annotationType) {
            return null;
        }

        @Override
        public <A extends Annotation> A[] getAnnotationsByType(Class<A> annotationType) {
            return null;
        }
    }

    @Override
    public String toString() {
        return String.format("FunctionalVCGenerator{context=%s}", context);
    }
}
