package io.github.cydebex.javafv.verification;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;
import com.sun.source.util.TreeScanner;
import com.sun.source.util.Trees;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.BridgeMethodDetector;
import io.github.cydebex.javafv.analyzer.GenericTypeAnalyzer;
import io.github.cydebex.javafv.analyzer.HeapPollutionDetector;
import io.github.cydebex.javafv.analyzer.UncheckedOperationDetector;
import io.github.cydebex.javafv.smtlib.BridgeMethodVerifier;
import io.github.cydebex.javafv.smtlib.GenericMethodCallEncoder;
import io.github.cydebex.javafv.smtlib.GenericRTTIEncoder;
import io.github.cydebex.javafv.smtlib.HeapEncoder;
import io.github.cydebex.javafv.smtlib.MethodCallEncoder;
import io.github.cydebex.javafv.smtlib.SSAEncoder;
import io.github.cydebex.javafv.smtlib.SmtLibBuilder;
import io.github.cydebex.javafv.smtlib.SmtLibTerm;
import io.github.cydebex.javafv.smtlib.TypeHierarchyEncoder;
import io.github.cydebex.javafv.smtlib.TypeParameterBoundsEncoder;
import io.github.cydebex.javafv.smtlib.WildcardEncoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.ExecutableType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.type.WildcardType;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Master VC generator integrating all Java generics features for comprehensive verification.
 *
 * <p>GenericVCGenerator coordinates the following generics verification capabilities:
 * <ul>
 *   <li>Type Parameter Analysis (Class, Method, Interface levels)</li>
 *   <li>Type Parameter Bound Verification (upper/lower bounds)</li>
 *   <li>Phantom Type Handling (zero-cost type safety)</li>
 *   <li>Wildcard Type Verification (capture conversion)</li>
 *   <li>Type Erasure Detection (unchecked warnings, raw types)</li>
 *   <li>Bridge Method Verification (delegation correctness)</li>
 *   <li>Generic Method Call Encoding (explicit/inferred type arguments)</li>
 *   <li>Heap Pollution Detection (ClassCastException warnings)</li>
 * </ul>
 *
 * <p><b>Architecture:</b>
 * <pre>
 * GenericVCGenerator (master coordinator)
 *   ├─> GenericTypeAnalyzer (extract type parameters)
 *   ├─> TypeParameterBoundsEncoder (encode bounds as SMT-LIB)
 *   ├─> GenericRTTIEncoder (phantom type encoding)
 *   ├─> WildcardEncoder (existential capture conversion)
 *   ├─> UncheckedOperationDetector (warn about unchecked casts)
 *   ├─> BridgeMethodDetector + BridgeMethodVerifier (bridge methods)
 *   ├─> GenericMethodCallEncoder (type inference at call sites)
 *   └─> HeapPollutionDetector (ClassCastException warnings)
 * </pre>
 *
 * <p><b>Usage Pattern:</b>
 * <pre>{@code
 * // Create generics verifier
 * GenericVCGenerator generator = GenericVCGenerator.create(context);
 *
 * // Verify generic class
 * GenericVCGenerator.GenericVerificationResult result = generator.verifyClass(classTree);
 *
 * // Check results
 * if (result.success()) {
 *     List<SmtLibTerm> vcs = result.verificationConditions();
 *     // Use vcs in solver
 * } else {
 *     for (Issue issue : result.issues()) {
 *         System.err.println(issue.message());
 *     }
 * }
 * }</pre>
 *
 * @see GenericTypeAnalyzer
 * @see TypeParameterBoundsEncoder
 * @see GenericRTTIEncoder
 * @see WildcardEncoder
 * @see UncheckedOperationDetector
 * @see BridgeMethodVerifier
 * @see GenericMethodCallEncoder
 * @see HeapPollutionDetector
 */
public final class GenericVCGenerator {

    /**
     * Logger for generics verification operations.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(GenericVCGenerator.class);

    // ========== Core Dependencies ==========

    /**
     * Analysis context containing type utilities and configuration.
     */
    private final AnalysisContext context;

    /**
     * SMT-LIB2 AST builder for constructing terms.
     */
    private final SmtLibBuilder builder;

    // ========== Generic Components ==========

    /**
     * Generic Type Parameter Analyzer.
     *
     * <p>Extracts type parameters from classes/methods/interfaces and generates
     * unique SMT-LIB identifiers.</p>
     */
    private final GenericTypeAnalyzer genericTypeAnalyzer;

    /**
     * Type Parameter Bounds Encoder.
     *
     * <p>Encodes upper and lower bounds as SMT-LIB subtype constraints.</p>
     */
    private final TypeParameterBoundsEncoder typeParameterBoundsEncoder;

    /**
     * Generic RTTI Encoder.
     *
     * <p>Handles phantom types (information only in type system, not runtime).</p>
     */
    private final GenericRTTIEncoder genericRTTIEncoder;

    /**
     * Wildcard Verifier.
     *
     * <p>Converts wildcard types to existential capture conversion.</p>
     */
    private final WildcardEncoder wildcardEncoder;

    /**
     * Unchecked Operation Detector.
     *
     * <p>Detects compile-time only type checks (casts, instanceof).</p>
     * Optional, as it requires Trees.
     */
    @Nullable
    private final UncheckedOperationDetector uncheckedOperationDetector;

    /**
     * Bridge Method Detector.
     *
     * <p>Detects bridge methods in class hierarchies.</p>
     */
    private final BridgeMethodDetector bridgeMethodDetector;

    /**
     * Bridge Method Verifier.
     *
     * <p>Verifies bridge methods correctly delegate to specialized implementations.</p>
     */
    private final BridgeMethodVerifier bridgeMethodVerifier;

    /**
     * Generic Method Call Encoder.
     *
     * <p>Encodes generic method calls with explicit/inferred type arguments.</p>
     */
    private final GenericMethodCallEncoder genericMethodCallEncoder;

    /**
     * Heap Pollution Detector.
     *
     * <p>Detects potential heap pollution scenarios (ClassCastException risks).</p>
     */
    private final HeapPollutionDetector heapPollutionDetector;

    /**
     * Private constructor used by builder.
     *
     * <p>Initializes all generics verification components and validates that required ones are set.</p>
     *
     * @param builder builder containing all configured components
     */
    private GenericVCGenerator(final Builder builder) {
        // All components except uncheckedOperationDetector are mandatory, so build() fails fast
        // with a NullPointerException naming the first missing one.
        this.context = Objects.requireNonNull(builder.context, "context must not be null");
        this.builder = Objects.requireNonNull(builder.smtLibBuilder, "smtLibBuilder must not be null");

        // Initialize generic components (required)
        this.genericTypeAnalyzer = Objects.requireNonNull(builder.genericTypeAnalyzer,
            "genericTypeAnalyzer must not be null");
        this.typeParameterBoundsEncoder = Objects.requireNonNull(builder.typeParameterBoundsEncoder,
            "typeParameterBoundsEncoder must not be null");
        this.genericRTTIEncoder = Objects.requireNonNull(builder.genericRTTIEncoder,
            "genericRTTIEncoder must not be null");
        this.wildcardEncoder = Objects.requireNonNull(builder.wildcardEncoder,
            "wildcardEncoder must not be null");

        // Optional components (may be null if Trees unavailable)
        this.uncheckedOperationDetector = builder.uncheckedOperationDetector;

        // Bridge method components (required)
        this.bridgeMethodDetector = Objects.requireNonNull(builder.bridgeMethodDetector,
            "bridgeMethodDetector must not be null");
        this.bridgeMethodVerifier = Objects.requireNonNull(builder.bridgeMethodVerifier,
            "bridgeMethodVerifier must not be null");

        // Method call and heap pollution components (required)
        this.genericMethodCallEncoder = Objects.requireNonNull(builder.genericMethodCallEncoder,
            "genericMethodCallEncoder must not be null");
        this.heapPollutionDetector = Objects.requireNonNull(builder.heapPollutionDetector,
            "heapPollutionDetector must not be null");

        LOGGER.debug("GenericVCGenerator created with all Phase 14 components");
    }

    /**
     * Factory method to create generics VC generator with default configuration.
     *
     * <p>Initializes all generics components with reasonable defaults:
     * <ul>
     *   <li>SmtLibBuilder: QF_AUFLIA logic (Arrays + UFs + Int)</li>
     *   <li>GenericTypeAnalyzer: Standard type parameter analyzer</li>
     *   <li>TypeParameterBoundsEncoder: Subtype constraint encoder</li>
     *   <li>GenericRTTIEncoder: Phantom type encoder</li>
     *   <li>WildcardEncoder: Existential capture converter</li>
     *   <li>UncheckedOperationDetector: Unchecked operation detector (if Trees available)</li>
     *   <li>BridgeMethodDetector + BridgeMethodVerifier: Bridge method handling</li>
     *   <li>GenericMethodCallEncoder: Method call type inference</li>
     *   <li>HeapPollutionDetector: Heap pollution warnings</li>
     * </ul>
     *
     * @param context the analysis context with all type components
     * @return a new GenericVCGenerator ready for verification
     */
    public static @NonNull GenericVCGenerator create(@NonNull final AnalysisContext context) {
        Objects.requireNonNull(context, "context must not be null");

        LOGGER.info("Creating GenericVCGenerator with default configuration");

        // Create SMT-LIB builder with QF_AUFLIA logic
        final SmtLibBuilder smtBuilder = new SmtLibBuilder().setLogic("QF_AUFLIA");

        // Create base infrastructure
        final SSAEncoder ssaEncoder = new SSAEncoder();
        final HeapEncoder heapEncoder = new HeapEncoder(smtBuilder, ssaEncoder);
        final TypeHierarchyEncoder typeHierarchyEncoder = new TypeHierarchyEncoder(smtBuilder);
        final Types types = context.getTypes();
        final Elements elements = context.getElements();
        final Trees trees = context.getTrees();

        // Create generics components
        final GenericTypeAnalyzer genericTypeAnalyzer = new GenericTypeAnalyzer(types);
        // The unchecked operation detector needs Trees. When the context has none, it is left null
        // and Step 4 of verifyMethod is skipped.
        final UncheckedOperationDetector uncheckedOperationDetector = (trees != null)
            ? new UncheckedOperationDetector(types, trees)
            : null;
        final HeapPollutionDetector heapPollutionDetector = new HeapPollutionDetector(types, elements);
        final BridgeMethodDetector bridgeMethodDetector = new BridgeMethodDetector(types, elements);

        // Create encoders (dependencies)
        final TypeParameterBoundsEncoder boundsEncoder =
            new TypeParameterBoundsEncoder(smtBuilder, typeHierarchyEncoder, types);

        // The RTTI encoder is built before the bridge verifier because the verifier depends on it.
        final GenericRTTIEncoder rttiEncoder =
            new GenericRTTIEncoder(smtBuilder, typeHierarchyEncoder, types);

        final WildcardEncoder wildcardEncoder =
            new WildcardEncoder(smtBuilder, typeHierarchyEncoder);

        final BridgeMethodVerifier bridgeVerifier =
            new BridgeMethodVerifier(smtBuilder, typeHierarchyEncoder, rttiEncoder);

        // The plain method call encoder is not kept as a field. It is reachable only through the
        // generic call encoder.
        final MethodCallEncoder methodCallEncoder =
            new MethodCallEncoder(smtBuilder, ssaEncoder, heapEncoder);

        final GenericMethodCallEncoder genericCallEncoder =
            new GenericMethodCallEncoder(smtBuilder, types, boundsEncoder, methodCallEncoder, typeHierarchyEncoder);

        // Build using Builder pattern
        return new Builder()
            .withContext(context)
            .withSmtLibBuilder(smtBuilder)
            .withGenericTypeAnalyzer(genericTypeAnalyzer)
            .withTypeParameterBoundsEncoder(boundsEncoder)
            .withGenericRTTIEncoder(rttiEncoder)
            .withWildcardEncoder(wildcardEncoder)
            .withUncheckedOperationDetector(uncheckedOperationDetector)
            .withBridgeMethodDetector(bridgeMethodDetector)
            .withBridgeMethodVerifier(bridgeVerifier)
            .withGenericMethodCallEncoder(genericCallEncoder)
            .withHeapPollutionDetector(heapPollutionDetector)
            .build();
    }

    /**
     * Creates a new builder for constructing a GenericVCGenerator.
     *
     * @return a new builder instance
     */
    public static @NonNull Builder builder() {
        return new Builder();
    }

    // ========== Verification Pipeline ==========

    /**
     * Verifies a method with generic features and generates verification conditions.
     *
     * <p><b>Verification Pipeline:</b>
     * <ol>
     *   <li>Extract method type parameters (GenericTypeAnalyzer)</li>
     *   <li>Encode type parameter bounds (TypeParameterBoundsEncoder)</li>
     *   <li>Detect heap pollution risks (HeapPollutionDetector)</li>
     *   <li>Detect unchecked operations and raw types (UncheckedOperationDetector, if available)</li>
     *   <li>Encode generic method calls in the body (GenericMethodCallEncoder)</li>
     *   <li>Return comprehensive result with VCs and issues</li>
     * </ol>
     *
     * @param method the method tree to verify
     * @return comprehensive verification result with all generic features analyzed
     * @throws NullPointerException if method is null
     */
    public @NonNull GenericVerificationResult verifyMethod(@NonNull final MethodTree method) {
        Objects.requireNonNull(method, "method must not be null");

        final String methodName = method.getName().toString();
        LOGGER.info("Verifying generic features in method: {}", methodName);

        // Get context
        final CompilationUnitTree compilationUnit = context.getCompilationUnit();
        final Trees trees = context.getTrees();

        // Results collector
        final List<GenericTypeAnalyzer.TypeParameterInfo> typeParameters = new ArrayList<>();
        final List<TypeParameterBoundsEncoder.BoundEncoding> boundEncodings = new ArrayList<>();
        // Phantom encodings and wildcard captures are never filled by this pipeline. They stay
        // empty and exist only to keep the result shape uniform.
        final List<GenericRTTIEncoder.PhantomTypeEncoding> phantomEncodings = new ArrayList<>();
        final List<WildcardEncoder.CaptureEncoding> wildcardCaptures = new ArrayList<>();
        final List<UncheckedOperationDetector.UncheckedCastResult> uncheckedCasts = new ArrayList<>();
        final List<UncheckedOperationDetector.RawTypeUsage> rawTypeUsages = new ArrayList<>();
        // Bridge VCs only come from class-level analysis, so this list stays empty for a
        // single-method result.
        final List<BridgeMethodVerifier.BridgeDelegationVC> bridgeVCs = new ArrayList<>();
        final List<GenericMethodCallEncoder.GenericCallVC> genericCallVCs = new ArrayList<>();
        final List<HeapPollutionDetector.HeapPollutionRisk> heapPollutionRisks = new ArrayList<>();
        final List<SmtLibTerm> vcs = new ArrayList<>();
        final List<Issue> issues = new ArrayList<>();

        // Step 1: Extract type parameters
        final ExecutableElement methodElement = getMethodElement(method, trees, compilationUnit);
        // Steps 2 and 3 need the resolved element. If the lookup fails, the method result can
        // still carry unchecked-operation and generic-call findings from Steps 4 and 5.
        if (methodElement != null) {
            final List<GenericTypeAnalyzer.TypeParameterInfo> methodTypeParams =
                genericTypeAnalyzer.analyzeMethod(methodElement);
            typeParameters.addAll(methodTypeParams);

            // Step 2: Encode bounds
            if (!methodTypeParams.isEmpty()) {
                final List<TypeParameterBoundsEncoder.BoundEncoding> encodings =
                    typeParameterBoundsEncoder.encodeBounds(methodTypeParams);
                boundEncodings.addAll(encodings);

                // Add bound constraints to VCs
                for (final TypeParameterBoundsEncoder.BoundEncoding enc : encodings) {
                    // Bound encodings without a constraint are still recorded in boundEncodings.
                    // Only those with a constraint add a VC.
                    if (enc.hasConstraint()) {
                        vcs.add(enc.boundConstraint());
                    }
                }

                LOGGER.debug("Encoded {} type parameter bounds for method {}",
                    encodings.size(), methodName);
            }

            // Step 3: Detect heap pollution
            final Optional<HeapPollutionDetector.HeapPollutionRisk> pollutionRisk =
                heapPollutionDetector.analyzeMethod(methodElement);
            pollutionRisk.ifPresent(risk -> {
                heapPollutionRisks.add(risk);
                // A detected risk is always recorded, but it becomes a WARNING issue only when
                // shouldWarn() holds. The issue is attached to the whole method tree, because the
                // risk has no finer location.
                if (risk.shouldWarn()) {
                    issues.add(new Issue(
                        UncheckedOperationDetector.Severity.WARNING,
                        risk.formatWarningMessage(),
                        method
                    ));
                }
            });
        }

        // Step 4: Detect unchecked operations
        if (uncheckedOperationDetector != null && compilationUnit != null) {
            final UncheckedOperationDetector.DetectionResult detection =
                uncheckedOperationDetector.analyzeMethod(method, compilationUnit);

            uncheckedCasts.addAll(detection.uncheckedCasts());
            rawTypeUsages.addAll(detection.rawTypeUsages());

            for (final UncheckedOperationDetector.UncheckedCastResult cast : detection.uncheckedCasts()) {
                // Unchecked casts keep the severity the detector assigns, so they are the only
                // source here that can produce an ERROR and make success() false. Raw type usages
                // are always reported as WARNING.
                issues.add(new Issue(cast.severity(), cast.message(), cast.castTree()));
            }

            for (final UncheckedOperationDetector.RawTypeUsage raw : detection.rawTypeUsages()) {
                issues.add(new Issue(
                    UncheckedOperationDetector.Severity.WARNING,
                    raw.message(),
                    raw.usageTree()
                ));
            }
        }

        // Step 5: Verify generic method calls in body
        if (trees != null && compilationUnit != null) {
            // Scan method body for method invocations
            final MethodCallCollector callCollector = new MethodCallCollector();
            // MethodCallCollector descends into lambdas and nested or anonymous class bodies, so
            // calls in those are encoded here too. An abstract or native method has a null body,
            // and TreeScanner.scan returns without visiting on null, so the call list is then
            // empty.
            callCollector.scan(method.getBody(), null);

            for (final MethodInvocationTree call : callCollector.getCalls()) {
                // A failure on one call is logged at trace level and skipped, so one unresolvable
                // call does not stop the other calls or drop results already collected.
                try {
                    final ExecutableType execType = getCallExecutableType(call, trees, compilationUnit);
                    // Only calls whose resolved executable type declares its own type variables
                    // produce a call VC. Calls to non-generic methods, and calls whose type could
                    // not be resolved (null), add nothing.
                    if (execType != null && !execType.getTypeVariables().isEmpty()) {
                        // This is a generic method call
                        final GenericMethodCallEncoder.GenericCallVC callVC =
                            genericMethodCallEncoder.encodeGenericCall(call, execType);
                        genericCallVCs.add(callVC);
                        vcs.addAll(callVC.boundVCs());
                    }
                } catch (final Exception e) {
                    LOGGER.trace("Could not analyze call: {}", e.getMessage());
                }
            }
        }

        // Merge all VCs
        final GenericVerificationResult result = new GenericVerificationResult(
            typeParameters,
            boundEncodings,
            phantomEncodings,
            wildcardCaptures,
            uncheckedCasts,
            rawTypeUsages,
            bridgeVCs,
            genericCallVCs,
            heapPollutionRisks,
            vcs,
            issues
        );

        LOGGER.info("Method {} generics verification complete: {} type params, {} VCs, {} issues",
            methodName, typeParameters.size(), vcs.size(), issues.size());

        return result;
    }

    /**
     * Verifies a class with generic features and generates verification conditions.
     *
     * <p>This method analyzes:
     * <ul>
     *   <li>Class-level type parameters</li>
     *   <li>Type parameter bounds for all type parameters</li>
     *   <li>Bridge methods (for inheritance with type parameters)</li>
     *   <li>All methods in the class (via verifyMethod)</li>
     * </ul>
     *
     * @param classTree the class tree to verify
     * @return comprehensive verification result with all generic features analyzed
     * @throws NullPointerException if classTree is null
     */
    public @NonNull GenericVerificationResult verifyClass(@NonNull final ClassTree classTree) {
        Objects.requireNonNull(classTree, "classTree must not be null");

        // Anonymous class trees have an empty simple name, not a null one. In that case an empty
        // name is logged rather than "anonymous".
        final String className = classTree.getSimpleName() != null
            ? classTree.getSimpleName().toString()
            : "anonymous";

        LOGGER.info("Verifying generic features in class: {}", className);

        // Get context
        final CompilationUnitTree compilationUnit = context.getCompilationUnit();
        final Trees trees = context.getTrees();

        // Results collector
        final List<GenericTypeAnalyzer.TypeParameterInfo> typeParameters = new ArrayList<>();
        final List<TypeParameterBoundsEncoder.BoundEncoding> boundEncodings = new ArrayList<>();
        final List<GenericRTTIEncoder.PhantomTypeEncoding> phantomEncodings = new ArrayList<>();
        final List<WildcardEncoder.CaptureEncoding> wildcardCaptures = new ArrayList<>();
        final List<UncheckedOperationDetector.UncheckedCastResult> uncheckedCasts = new ArrayList<>();
        final List<UncheckedOperationDetector.RawTypeUsage> rawTypeUsages = new ArrayList<>();
        final List<BridgeMethodVerifier.BridgeDelegationVC> bridgeVCs = new ArrayList<>();
        final List<GenericMethodCallEncoder.GenericCallVC> genericCallVCs = new ArrayList<>();
        final List<HeapPollutionDetector.HeapPollutionRisk> heapPollutionRisks = new ArrayList<>();
        final List<SmtLibTerm> vcs = new ArrayList<>();
        final List<Issue> issues = new ArrayList<>();

        // Step 1: Extract class-level type parameters
        final TypeElement classElement = getClassElement(classTree, trees, compilationUnit);
        // When the class element cannot be resolved (no Trees, no compilation unit, or a failed
        // lookup), class-level parameters, bounds and bridges are skipped, but member methods are
        // still verified in Step 4.
        if (classElement != null) {
            final List<GenericTypeAnalyzer.TypeParameterInfo> classTypeParams =
                genericTypeAnalyzer.analyzeClass(classElement);
            typeParameters.addAll(classTypeParams);

            // Step 2: Encode bounds for class type parameters
            if (!classTypeParams.isEmpty()) {
                final List<TypeParameterBoundsEncoder.BoundEncoding> encodings =
                    typeParameterBoundsEncoder.encodeBounds(classTypeParams);
                boundEncodings.addAll(encodings);

                // Add bound constraints to VCs
                for (final TypeParameterBoundsEncoder.BoundEncoding enc : encodings) {
                    if (enc.hasConstraint()) {
                        vcs.add(enc.boundConstraint());
                    }
                }

                LOGGER.debug("Encoded {} type parameter bounds for class {}",
                    encodings.size(), className);
            }

            // Step 3: Detect bridge methods
            final List<BridgeMethodDetector.BridgeMethodInfo> bridges =
                bridgeMethodDetector.detectBridgeMethods(classElement);

            for (final BridgeMethodDetector.BridgeMethodInfo bridgeInfo : bridges) {
                final BridgeMethodVerifier.BridgeDelegationVC delegationVC =
                    bridgeMethodVerifier.verifyBridgeMethod(bridgeInfo);
                bridgeVCs.add(delegationVC);
                vcs.addAll(delegationVC.allVCs());
            }
        }

        // Step 4: Verify all methods in class
        for (final Tree member : classTree.getMembers()) {
            // Only direct method members are visited. Nested classes, field initializers and
            // initializer blocks are not verified by this loop.
            if (member instanceof MethodTree methodTree) {
                // Each member method runs the full method pipeline, which reads the compilation
                // unit from the context again. The class tree is therefore assumed to come from
                // that same compilation unit, or the element lookups for its methods return null.
                final GenericVerificationResult methodResult = verifyMethod(methodTree);

                // Merge method results
                phantomEncodings.addAll(methodResult.phantomEncodings());
                wildcardCaptures.addAll(methodResult.wildcardCaptures());
                uncheckedCasts.addAll(methodResult.uncheckedCasts());
                rawTypeUsages.addAll(methodResult.rawTypeUsages());
                genericCallVCs.addAll(methodResult.genericCallVCs());
                heapPollutionRisks.addAll(methodResult.heapPollutionRisks());
                // Class-level VCs (bounds, then bridges) are already in the list, so the merged
                // list keeps class VCs before all method VCs, in member order.
                vcs.addAll(methodResult.verificationConditions());
                issues.addAll(methodResult.issues());
            }
        }

        final GenericVerificationResult result = new GenericVerificationResult(
            typeParameters,
            boundEncodings,
            phantomEncodings,
            wildcardCaptures,
            uncheckedCasts,
            rawTypeUsages,
            bridgeVCs,
            genericCallVCs,
            heapPollutionRisks,
            vcs,
            issues
        );

        LOGGER.info("Class {} generics verification complete: {} VCs, {} issues",
            className, vcs.size(), issues.size());

        return result;
    }

    // ========== Standalone Analysis ==========

    /**
     * Extracts type parameters from a method.
     *
     * <p>Standalone method to allow external analysis without full verification.</p>
     *
     * @param method the method element to analyze
     * @return list of type parameter information
     * @throws NullPointerException if method is null
     */
    public @NonNull List<GenericTypeAnalyzer.TypeParameterInfo> analyzeTypeParameters(
        @NonNull final ExecutableElement method
    ) {
        Objects.requireNonNull(method, "method must not be null");
        return genericTypeAnalyzer.analyzeMethod(method);
    }

    /**
     * Encodes type parameter bounds as SMT-LIB constraints.
     *
     * <p>Standalone method to allow external bound encoding without full verification.</p>
     *
     * @param typeParams list of type parameter infos
     * @return list of bound encodings with SMT-LIB constraints
     * @throws NullPointerException if typeParams is null
     */
    public @NonNull List<TypeParameterBoundsEncoder.BoundEncoding> encodeBounds(
        @NonNull final List<GenericTypeAnalyzer.TypeParameterInfo> typeParams
    ) {
        Objects.requireNonNull(typeParams, "typeParams must not be null");
        return typeParameterBoundsEncoder.encodeBounds(typeParams);
    }

    /**
     * Encodes phantom type parameters (zero-cost type safety).
     *
     * <p>Phantom types exist only in the type system, never in runtime code.</p>
     *
     * @param varName the SMT-LIB variable name
     * @param type the Java type with phantom parameters
     * @return phantom type encoding
     * @throws NullPointerException if varName or type is null
     */
    public GenericRTTIEncoder.@NonNull PhantomTypeEncoding encodePhantomTypes(
        @NonNull final String varName,
        @NonNull final DeclaredType type
    ) {
        Objects.requireNonNull(varName, "varName must not be null");
        Objects.requireNonNull(type, "type must not be null");

        // Types without type arguments are encoded as raw variables
        if (!type.getTypeArguments().isEmpty()) {
            return genericRTTIEncoder.encodeGenericVariable(varName, type);
        } else {
            return genericRTTIEncoder.encodeRawVariable(varName, type);
        }
    }

    /**
     * Encodes wildcard type using existential capture conversion.
     *
     * @param wildcard the wildcard type mirror
     * @param context the context description
     * @return capture encoding for the wildcard
     * @throws NullPointerException if wildcard or context is null
     */
    public WildcardEncoder.@NonNull CaptureEncoding encodeWildcard(
        @NonNull final WildcardType wildcard,
        @NonNull final String context
    ) {
        Objects.requireNonNull(wildcard, "wildcard must not be null");
        Objects.requireNonNull(context, "context must not be null");
        return wildcardEncoder.encodeWildcard(wildcard, context);
    }

    /**
     * Detects heap pollution risks in a method.
     *
     * @param method the method element to analyze
     * @return optional heap pollution risk if detected
     * @throws NullPointerException if method is null
     */
    public @NonNull Optional<HeapPollutionDetector.HeapPollutionRisk> detectHeapPollution(
        @NonNull final ExecutableElement method
    ) {
        Objects.requireNonNull(method, "method must not be null");
        return heapPollutionDetector.analyzeMethod(method);
    }

    // ========== Helper Methods ==========

    private @Nullable ExecutableElement getMethodElement(
        final MethodTree method,
        final Trees trees,
        final CompilationUnitTree compilationUnit
    ) {
        // Without Trees or a compilation unit there is no way to map a tree to its element, so
        // null is returned and callers skip element-based steps.
        if (trees == null || compilationUnit == null) {
            return null;
        }

        try {
            // getElement can return null, and the cast would throw if the path resolves to
            // something other than an executable element. Both cases end in a null result: the
            // null passes through, and the exception is caught below.
            return (ExecutableElement) trees.getElement(
                trees.getPath(compilationUnit, method)
            );
        } catch (final Exception e) {
            LOGGER.trace("Could not get element for method: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Same contract as getMethodElement. A null or failed lookup yields null, and the class-level
     * steps are then skipped.
     */
    private @Nullable TypeElement getClassElement(
        final ClassTree classTree,
        final Trees trees,
        final CompilationUnitTree compilationUnit
    ) {
        if (trees == null || compilationUnit == null) {
            return null;
        }

        try {
            return (TypeElement) trees.getElement(
                trees.getPath(compilationUnit, classTree)
            );
        } catch (final Exception e) {
            LOGGER.trace("Could not get element for class: {}", e.getMessage());
            return null;
        }
    }

    /**
     * The callers pass non-null Trees and a compilation unit. Any failure, or a type that is not
     * EXECUTABLE (for example an erroneous type), yields null so the call is treated as
     * non-generic.
     */
    private @Nullable ExecutableType getCallExecutableType(
        final MethodInvocationTree call,
        final Trees trees,
        final CompilationUnitTree compilationUnit
    ) {
        try {
            // Access the method expression type
            final TypeMirror callType = trees.getTypeMirror(
                trees.getPath(compilationUnit, call.getMethodSelect())
            );

            if (callType != null && callType.getKind() == TypeKind.EXECUTABLE) {
                return (ExecutableType) callType;
            }
        } catch (final Exception e) {
            LOGGER.trace("Could not get executable type for call: {}", e.getMessage());
        }
        return null;
    }

    // ========== Getters ==========

    public @NonNull AnalysisContext getContext() {
        return context;
    }

    public @NonNull SmtLibBuilder getBuilder() {
        return builder;
    }

    public @NonNull GenericTypeAnalyzer getGenericTypeAnalyzer() {
        return genericTypeAnalyzer;
    }

    public @NonNull TypeParameterBoundsEncoder getTypeParameterBoundsEncoder() {
        return typeParameterBoundsEncoder;
    }

    public @NonNull GenericRTTIEncoder getGenericRTTIEncoder() {
        return genericRTTIEncoder;
    }

    public @NonNull WildcardEncoder getWildcardEncoder() {
        return wildcardEncoder;
    }

    public @Nullable UncheckedOperationDetector getUncheckedOperationDetector() {
        return uncheckedOperationDetector;
    }

    public @NonNull BridgeMethodDetector getBridgeMethodDetector() {
        return bridgeMethodDetector;
    }

    public @NonNull BridgeMethodVerifier getBridgeMethodVerifier() {
        return bridgeMethodVerifier;
    }

    public @NonNull GenericMethodCallEncoder getGenericMethodCallEncoder() {
        return genericMethodCallEncoder;
    }

    public @NonNull HeapPollutionDetector getHeapPollutionDetector() {
        return heapPollutionDetector;
    }

    // ========== Result Records ==========

    /**
     * Result of generics verification.
     *
     * <p>Contains all analysis results.</p>
     *
     * @param typeParameters type parameters extracted from class and method declarations
     * @param boundEncodings encoded bounds as SMT-LIB constraints
     * @param phantomEncodings phantom type encodings (zero-cost type safety)
     * @param wildcardCaptures existential types for wildcards
     * @param uncheckedCasts unchecked cast warnings
     * @param rawTypeUsages raw type usage warnings
     * @param bridgeVCs bridge method verification conditions
     * @param genericCallVCs generic method call encodings
     * @param heapPollutionRisks heap pollution warnings
     * @param verificationConditions merged SMT-LIB constraints
     * @param issues list of warnings and errors
     */
    public static record GenericVerificationResult(
        @NonNull List<GenericTypeAnalyzer.TypeParameterInfo> typeParameters,
        @NonNull List<TypeParameterBoundsEncoder.BoundEncoding> boundEncodings,
        @NonNull List<GenericRTTIEncoder.PhantomTypeEncoding> phantomEncodings,
        @NonNull List<WildcardEncoder.CaptureEncoding> wildcardCaptures,
        @NonNull List<UncheckedOperationDetector.UncheckedCastResult> uncheckedCasts,
        @NonNull List<UncheckedOperationDetector.RawTypeUsage> rawTypeUsages,
        @NonNull List<BridgeMethodVerifier.BridgeDelegationVC> bridgeVCs,
        @NonNull List<GenericMethodCallEncoder.GenericCallVC> genericCallVCs,
        @NonNull List<HeapPollutionDetector.HeapPollutionRisk> heapPollutionRisks,
        @NonNull List<SmtLibTerm> verificationConditions,
        @NonNull List<Issue> issues
    ) {
        public GenericVerificationResult {
            Objects.requireNonNull(typeParameters, "typeParameters must not be null");
            Objects.requireNonNull(boundEncodings, "boundEncodings must not be null");
            Objects.requireNonNull(phantomEncodings, "phantomEncodings must not be null");
            Objects.requireNonNull(wildcardCaptures, "wildcardCaptures must not be null");
            Objects.requireNonNull(uncheckedCasts, "uncheckedCasts must not be null");
            Objects.requireNonNull(rawTypeUsages, "rawTypeUsages must not be null");
            Objects.requireNonNull(bridgeVCs, "bridgeVCs must not be null");
            Objects.requireNonNull(genericCallVCs, "genericCallVCs must not be null");
            Objects.requireNonNull(heapPollutionRisks, "heapPollutionRisks must not be null");
            Objects.requireNonNull(verificationConditions, "verificationConditions must not be null");
            Objects.requireNonNull(issues, "issues must not be null");

            // Make defensive copies
            typeParameters = List.copyOf(typeParameters);
            boundEncodings = List.copyOf(boundEncodings);
            phantomEncodings = List.copyOf(phantomEncodings);
            wildcardCaptures = List.copyOf(wildcardCaptures);
            uncheckedCasts = List.copyOf(uncheckedCasts);
            rawTypeUsages = List.copyOf(rawTypeUsages);
            bridgeVCs = List.copyOf(bridgeVCs);
            genericCallVCs = List.copyOf(genericCallVCs);
            heapPollutionRisks = List.copyOf(heapPollutionRisks);
            verificationConditions = List.copyOf(verificationConditions);
            issues = List.copyOf(issues);
        }

        /**
         * Checks if generics verification was successful (no errors).
         *
         * @return true if verification succeeded
         */
        public boolean success() {
            // Warnings never cause failure. Only an ERROR issue makes success() false, so a result
            // with no issues, including empty(), counts as successful.
            return issues.stream()
                .noneMatch(i -> i.severity() == UncheckedOperationDetector.Severity.ERROR);
        }

        /**
         * Checks if there are any warnings.
         *
         * @return true if warnings present
         */
        public boolean hasWarnings() {
            // Only WARNING issues count here. An issue of any other severity is ignored by this
            // check.
            return issues.stream()
                .anyMatch(i -> i.severity() == UncheckedOperationDetector.Severity.WARNING);
        }

        /**
         * Checks if there are any errors.
         *
         * @return true if errors present
         */
        public boolean hasErrors() {
            return issues.stream()
                .anyMatch(i -> i.severity() == UncheckedOperationDetector.Severity.ERROR);
        }

        /**
         * Gets the total number of type parameters analyzed.
         *
         * @return type parameter count
         */
        public int typeParameterCount() {
            return typeParameters.size();
        }

        /**
         * Gets the total number of verification conditions generated.
         *
         * @return VC count
         */
        public int vcCount() {
            return verificationConditions.size();
        }

        /**
         * Creates an empty result (success with no analysis).
         *
         * @return empty verification result
         */
        public static GenericVerificationResult empty() {
            return new GenericVerificationResult(
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList()
            );
        }
    }

    /**
     * Represents a verification issue (warning or error).
     *
     * @param severity the severity level
     * @param message human-readable message
     * @param location the tree node where the issue occurred
     */
    public static record Issue(
        UncheckedOperationDetector.@NonNull Severity severity,
        @NonNull String message,
        @Nullable Tree location
    ) {
        public Issue {
            // Location is the only optional field. Issues built in this file always pass a tree:
            // the method, the cast, or the raw type usage.
            Objects.requireNonNull(severity, "severity must not be null");
            Objects.requireNonNull(message, "message must not be null");
            // location can be null (some issues are not tied to specific code locations)
        }
    }

    // ========== Builder ==========

    /**
     * Builder for constructing GenericVCGenerator instances.
     *
     * <p>Provides fluent API for configuring all generics components.
     * Validates all required fields during build.</p>
     */
    public static final class Builder {

        private AnalysisContext context;
        private SmtLibBuilder smtLibBuilder;
        private GenericTypeAnalyzer genericTypeAnalyzer;
        private TypeParameterBoundsEncoder typeParameterBoundsEncoder;
        private GenericRTTIEncoder genericRTTIEncoder;
        private WildcardEncoder wildcardEncoder;
        private UncheckedOperationDetector uncheckedOperationDetector;
        private BridgeMethodDetector bridgeMethodDetector;
        private BridgeMethodVerifier bridgeMethodVerifier;
        private GenericMethodCallEncoder genericMethodCallEncoder;
        private HeapPollutionDetector heapPollutionDetector;

        /**
         * Sets the analysis context.
         *
         * @param context the analysis context with type utilities
         * @return this builder instance
         * @throws NullPointerException if context is null
         */
        public @NonNull Builder withContext(@NonNull final AnalysisContext context) {
            this.context = Objects.requireNonNull(context);
            return this;
        }

        /**
         * Sets the SMT-LIB builder.
         *
         * @param builder the SMT-LIB AST builder
         * @return this builder instance
         * @throws NullPointerException if builder is null
         */
        public @NonNull Builder withSmtLibBuilder(@NonNull final SmtLibBuilder builder) {
            this.smtLibBuilder = Objects.requireNonNull(builder);
            return this;
        }

        /**
         * Sets the generic type analyzer.
         *
         * @param analyzer the type parameter analyzer
         * @return this builder instance
         * @throws NullPointerException if analyzer is null
         */
        public @NonNull Builder withGenericTypeAnalyzer(@NonNull final GenericTypeAnalyzer analyzer) {
            this.genericTypeAnalyzer = Objects.requireNonNull(analyzer);
            return this;
        }

        /**
         * Sets the type parameter bounds encoder.
         *
         * @param encoder the bounds encoder
         * @return this builder instance
         * @throws NullPointerException if encoder is null
         */
        public @NonNull Builder withTypeParameterBoundsEncoder(@NonNull final TypeParameterBoundsEncoder encoder) {
            this.typeParameterBoundsEncoder = Objects.requireNonNull(encoder);
            return this;
        }

        /**
         * Sets the generic RTTI encoder.
         *
         * @param encoder the phantom type encoder
         * @return this builder instance
         * @throws NullPointerException if encoder is null
         */
        public @NonNull Builder withGenericRTTIEncoder(@NonNull final GenericRTTIEncoder encoder) {
            this.genericRTTIEncoder = Objects.requireNonNull(encoder);
            return this;
        }

        /**
         * Sets the wildcard encoder.
         *
         * @param encoder the wildcard encoder
         * @return this builder instance
         * @throws NullPointerException if encoder is null
         */
        public @NonNull Builder withWildcardEncoder(@NonNull final WildcardEncoder encoder) {
            this.wildcardEncoder = Objects.requireNonNull(encoder);
            return this;
        }

        /**
         * Sets the unchecked operation detector.
         *
         * @param detector the detector (may be null if Trees unavailable)
         * @return this builder instance
         */
        public @NonNull Builder withUncheckedOperationDetector(@Nullable final UncheckedOperationDetector detector) {
            // Null is accepted on purpose. It disables unchecked-operation detection rather than
            // failing the build.
            this.uncheckedOperationDetector = detector;
            return this;
        }

        /**
         * Sets the bridge method detector.
         *
         * @param detector the detector
         * @return this builder instance
         * @throws NullPointerException if detector is null
         */
        public @NonNull Builder withBridgeMethodDetector(@NonNull final BridgeMethodDetector detector) {
            this.bridgeMethodDetector = Objects.requireNonNull(detector);
            return this;
        }

        /**
         * Sets the bridge method verifier.
         *
         * @param verifier the verifier
         * @return this builder instance
         * @throws NullPointerException if verifier is null
         */
        public @NonNull Builder withBridgeMethodVerifier(@NonNull final BridgeMethodVerifier verifier) {
            this.bridgeMethodVerifier = Objects.requireNonNull(verifier);
            return this;
        }

        /**
         * Sets the generic method call encoder.
         *
         * @param encoder the encoder
         * @return this builder instance
         * @throws NullPointerException if encoder is null
         */
        public @NonNull Builder withGenericMethodCallEncoder(@NonNull final GenericMethodCallEncoder encoder) {
            this.genericMethodCallEncoder = Objects.requireNonNull(encoder);
            return this;
        }

        /**
         * Sets the heap pollution detector.
         *
         * @param detector the detector
         * @return this builder instance
         * @throws NullPointerException if detector is null
         */
        public @NonNull Builder withHeapPollutionDetector(@NonNull final HeapPollutionDetector detector) {
            this.heapPollutionDetector = Objects.requireNonNull(detector);
            return this;
        }

        /**
         * Builds a GenericVCGenerator with validated configuration.
         *
         * <p>Validates that all required fields are set before construction.</p>
         *
         * @return a new GenericVCGenerator instance ready for verification
         * @throws NullPointerException if any required field is missing
         */
        public @NonNull GenericVCGenerator build() {
            // All null checks happen in the constructor, so a builder missing any required
            // component fails here rather than in a setter.
            return new GenericVCGenerator(this);
        }
    }

    /**
     * Helper visitor to collect method invocations.
     */
    private static class MethodCallCollector extends TreeScanner<Void, Void> {
        private final List<MethodInvocationTree> calls = new ArrayList<>();

        List<MethodInvocationTree> getCalls() {
            // The returned list is a read-only view, not a copy. It reflects any calls added by a
            // later scan with this same collector.
            return Collections.unmodifiableList(calls);
        }

        @Override
        public Void visitMethodInvocation(final MethodInvocationTree node, final Void unused) {
            calls.add(node);
            // Calling super keeps the scan going into the receiver and the arguments, so nested
            // calls such as f(g(x)) are all collected, the outer call first.
            return super.visitMethodInvocation(node, unused);
        }
    }

    @Override
    public String toString() {
        // Only the context is printed, to keep the string short. The components are not shown.
        return String.format("GenericVCGenerator{context=%s}", context);
    }
}
