package io.github.cydebex.javafv.smtlib;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.PrimitiveTypeTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.TryTree;
import com.sun.source.tree.VariableTree;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;
import io.github.cydebex.javafv.analyzer.PostconditionInfo;
import io.github.cydebex.javafv.analyzer.PreconditionInfo;
import io.github.cydebex.javafv.analyzer.contract.ReflectionSafetyAnalyzer;
import io.github.cydebex.javafv.analyzer.contract.ReflectionSafetyInfo;
import io.github.cydebex.javafv.verification.ArrayVCGenerator;
import io.github.cydebex.javafv.verification.FunctionalVCGenerator;
import io.github.cydebex.javafv.verification.GapFeaturesVCGenerator;
import io.github.cydebex.javafv.verification.GenericVCGenerator;
import io.github.cydebex.javafv.verification.OOPVCGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.lang.model.type.TypeKind;
import javax.lang.model.util.Types;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade that emits one SMT-LIB verification condition per method into a shared builder and routes
 * feature-specific checks to optional sub-generators; each optional generator is null unless a
 * factory or constructor supplied it, and the matching generate method throws
 * IllegalStateException in that case.
 */
public final class VCGenerator {
    private static final Logger LOGGER = LoggerFactory.getLogger(VCGenerator.class);

    private final SmtLibBuilder builder;
    private final PreconditionEncoder preEncoder;
    private final PostconditionEncoder postEncoder;
    private final MethodParameterEncoder paramEncoder;
    private final boolean produceUnsatCores;

    /**
     * Encoder for checked-exception contracts emitted from method {@code throws} clauses.
     */
    private final CheckedExceptionEncoder checkedExceptionEncoder = new CheckedExceptionEncoder();

    /**
     * Diagnostics from exception analysis collected during
     * {@link #generateVCsWithControlFlow} and surfaced to callers via
     * {@link #getExceptionDiagnostics()}.
     */
    private final List<AnalysisDiagnostic> exceptionDiagnostics = new ArrayList<>();

    /**
     * Analyzer for reflection safety contracts.
     *
     * <p>In {@link #generateVC}, when an {@link AnalysisContext} is supplied,
     * this analyzer is invoked and its SMT script, if any, is added to the builder.</p>
     *
     * <p>The {@code ReflectionSafetyInfo} from the last such call is stored in
     * {@link #lastReflectionInfo} for diagnostic retrieval via
     * {@link #getReflectionDiagnostics()}.</p>
     */
    private final ReflectionSafetyAnalyzer reflectionSafetyAnalyzer =
            new ReflectionSafetyAnalyzer();

    /** Reflection analysis result from the last {@link #generateVC} call with a context. */
    private @Nullable ReflectionSafetyInfo lastReflectionInfo;

    /** Optional control flow VC generator for loops, exceptions, and path conditions. */
    private final @Nullable ControlFlowVCGenerator controlFlowVCGenerator;

    /** Optional OOP VC generator. */
    private final @Nullable OOPVCGenerator oopVCGenerator;

    /** Optional array VC generator. */
    private final @Nullable ArrayVCGenerator arrayVCGenerator;

    /** Optional functional VC generator. */
    private final @Nullable FunctionalVCGenerator functionalVCGenerator;

    /** Optional generic VC generator. */
    private final @Nullable GenericVCGenerator genericVCGenerator;

    /** Optional gap features VC generator. */
    private final @Nullable GapFeaturesVCGenerator gapFeaturesVCGenerator;

    /**
     * Creates a VCGenerator with basic encoders (no control flow support).
     *
     * @param builder the SMT-LIB builder
     * @param preEncoder the precondition encoder
     * @param postEncoder the postcondition encoder
     * @param paramEncoder the parameter encoder
     * @param produceUnsatCores whether to produce named assertions for UNSAT core extraction
     */
    public VCGenerator(
        @NonNull SmtLibBuilder builder,
        @NonNull PreconditionEncoder preEncoder,
        @NonNull PostconditionEncoder postEncoder,
        @NonNull MethodParameterEncoder paramEncoder,
        boolean produceUnsatCores
    ) {
        // All shorter constructors delegate here with null for the features they omit.
        this(builder, preEncoder, postEncoder, paramEncoder, produceUnsatCores, null, null, null, null, null, null);
    }

    /**
     * Creates a VCGenerator with control flow support.
     *
     * @param builder the SMT-LIB builder
     * @param preEncoder the precondition encoder
     * @param postEncoder the postcondition encoder
     * @param paramEncoder the parameter encoder
     * @param produceUnsatCores whether to produce named assertions for UNSAT core extraction
     * @param controlFlowVCGenerator optional control flow VC generator (nullable)
     */
    public VCGenerator(
        @NonNull SmtLibBuilder builder,
        @NonNull PreconditionEncoder preEncoder,
        @NonNull PostconditionEncoder postEncoder,
        @NonNull MethodParameterEncoder paramEncoder,
        boolean produceUnsatCores,
        @Nullable ControlFlowVCGenerator controlFlowVCGenerator
    ) {
        this(builder, preEncoder, postEncoder, paramEncoder, produceUnsatCores, controlFlowVCGenerator, null, null, null, null, null);
    }

    /**
     * Creates a VCGenerator with control flow and OOP support.
     *
     * @param builder the SMT-LIB builder
     * @param preEncoder the precondition encoder
     * @param postEncoder the postcondition encoder
     * @param paramEncoder the parameter encoder
     * @param produceUnsatCores whether to produce named assertions for UNSAT core extraction
     * @param controlFlowVCGenerator optional control flow VC generator (nullable)
     * @param oopVCGenerator optional OOP VC generator (nullable)
     */
    public VCGenerator(
        @NonNull SmtLibBuilder builder,
        @NonNull PreconditionEncoder preEncoder,
        @NonNull PostconditionEncoder postEncoder,
        @NonNull MethodParameterEncoder paramEncoder,
        boolean produceUnsatCores,
        @Nullable ControlFlowVCGenerator controlFlowVCGenerator,
        @Nullable OOPVCGenerator oopVCGenerator
    ) {
        this(builder, preEncoder, postEncoder, paramEncoder, produceUnsatCores, controlFlowVCGenerator, oopVCGenerator, null, null, null, null);
    }

    /**
     * Creates a VCGenerator with control flow, OOP, and array support.
     *
     * @param builder the SMT-LIB builder
     * @param preEncoder the precondition encoder
     * @param postEncoder the postcondition encoder
     * @param paramEncoder the parameter encoder
     * @param produceUnsatCores whether to produce named assertions for UNSAT core extraction
     * @param controlFlowVCGenerator optional control flow VC generator (nullable)
     * @param oopVCGenerator optional OOP VC generator (nullable)
     * @param arrayVCGenerator optional array VC generator (nullable)
     */
    public VCGenerator(
        @NonNull SmtLibBuilder builder,
        @NonNull PreconditionEncoder preEncoder,
        @NonNull PostconditionEncoder postEncoder,
        @NonNull MethodParameterEncoder paramEncoder,
        boolean produceUnsatCores,
        @Nullable ControlFlowVCGenerator controlFlowVCGenerator,
        @Nullable OOPVCGenerator oopVCGenerator,
        @Nullable ArrayVCGenerator arrayVCGenerator
    ) {
        this(builder, preEncoder, postEncoder, paramEncoder, produceUnsatCores, controlFlowVCGenerator, oopVCGenerator, arrayVCGenerator, null, null, null);
    }

    /**
     * Creates a VCGenerator with control flow, OOP, array, and functional support.
     *
     * @param builder the SMT-LIB builder
     * @param preEncoder the precondition encoder
     * @param postEncoder the postcondition encoder
     * @param paramEncoder the parameter encoder
     * @param produceUnsatCores whether to produce named assertions for UNSAT core extraction
     * @param controlFlowVCGenerator optional control flow VC generator (nullable)
     * @param oopVCGenerator optional OOP VC generator (nullable)
     * @param arrayVCGenerator optional array VC generator (nullable)
     * @param functionalVCGenerator optional functional VC generator (nullable)
     */
    public VCGenerator(
        @NonNull SmtLibBuilder builder,
        @NonNull PreconditionEncoder preEncoder,
        @NonNull PostconditionEncoder postEncoder,
        @NonNull MethodParameterEncoder paramEncoder,
        boolean produceUnsatCores,
        @Nullable ControlFlowVCGenerator controlFlowVCGenerator,
        @Nullable OOPVCGenerator oopVCGenerator,
        @Nullable ArrayVCGenerator arrayVCGenerator,
        @Nullable FunctionalVCGenerator functionalVCGenerator
    ) {
        this(builder, preEncoder, postEncoder, paramEncoder, produceUnsatCores, controlFlowVCGenerator, oopVCGenerator, arrayVCGenerator, functionalVCGenerator, null, null);
    }

    /**
     * Creates a VCGenerator with control flow, OOP, array, functional, and generic support.
     *
     * @param builder the SMT-LIB builder
     * @param preEncoder the precondition encoder
     * @param postEncoder the postcondition encoder
     * @param paramEncoder the parameter encoder
     * @param produceUnsatCores whether to produce named assertions for UNSAT core extraction
     * @param controlFlowVCGenerator optional control flow VC generator (nullable)
     * @param oopVCGenerator optional OOP VC generator (nullable)
     * @param arrayVCGenerator optional array VC generator (nullable)
     * @param functionalVCGenerator optional functional VC generator (nullable)
     * @param genericVCGenerator optional generic VC generator (nullable)
     */
    public VCGenerator(
        @NonNull SmtLibBuilder builder,
        @NonNull PreconditionEncoder preEncoder,
        @NonNull PostconditionEncoder postEncoder,
        @NonNull MethodParameterEncoder paramEncoder,
        boolean produceUnsatCores,
        @Nullable ControlFlowVCGenerator controlFlowVCGenerator,
        @Nullable OOPVCGenerator oopVCGenerator,
        @Nullable ArrayVCGenerator arrayVCGenerator,
        @Nullable FunctionalVCGenerator functionalVCGenerator,
        @Nullable GenericVCGenerator genericVCGenerator
    ) {
        this(builder, preEncoder, postEncoder, paramEncoder, produceUnsatCores, controlFlowVCGenerator, oopVCGenerator, arrayVCGenerator, functionalVCGenerator, genericVCGenerator, null);
    }

    /** Full constructor — explicit builder, encoders, and all VC-generator variants including gap features. */
    public VCGenerator(
        @NonNull SmtLibBuilder builder,
        @NonNull PreconditionEncoder preEncoder,
        @NonNull PostconditionEncoder postEncoder,
        @NonNull MethodParameterEncoder paramEncoder,
        boolean produceUnsatCores,
        @Nullable ControlFlowVCGenerator controlFlowVCGenerator,
        @Nullable OOPVCGenerator oopVCGenerator,
        @Nullable ArrayVCGenerator arrayVCGenerator,
        @Nullable FunctionalVCGenerator functionalVCGenerator,
        @Nullable GenericVCGenerator genericVCGenerator,
        @Nullable GapFeaturesVCGenerator gapFeaturesVCGenerator
    ) {
        // Only the builder and the three encoders are required; every feature generator may be
        // null.
        this.builder = Objects.requireNonNull(builder, "builder must not be null");
        this.preEncoder = Objects.requireNonNull(preEncoder, "preEncoder must not be null");
        this.postEncoder = Objects.requireNonNull(postEncoder, "postEncoder must not be null");
        this.paramEncoder = Objects.requireNonNull(paramEncoder, "paramEncoder must not be null");
        this.produceUnsatCores = produceUnsatCores;
        this.controlFlowVCGenerator = controlFlowVCGenerator;
        this.oopVCGenerator = oopVCGenerator;
        this.arrayVCGenerator = arrayVCGenerator;
        this.functionalVCGenerator = functionalVCGenerator;
        this.genericVCGenerator = genericVCGenerator;
        this.gapFeaturesVCGenerator = gapFeaturesVCGenerator;
    }

    /**
     * Creates a VCGenerator with control flow support and all encoders pre-configured.
     *
     * @param builder the SMT-LIB builder
     * @param preEncoder the precondition encoder
     * @param postEncoder the postcondition encoder
     * @param paramEncoder the parameter encoder
     * @param produceUnsatCores whether to produce named assertions for UNSAT core extraction
     * @param context the analysis context for control flow execution
     * @param types the javax.lang.model.util.Types for type information
     * @param useBitvectorArithmetic whether to use bitvector arithmetic for integer operations
     * @return a new VCGenerator with control flow support
     */
    public static @NonNull VCGenerator withControlFlow(
        @NonNull SmtLibBuilder builder,
        @NonNull PreconditionEncoder preEncoder,
        @NonNull PostconditionEncoder postEncoder,
        @NonNull MethodParameterEncoder paramEncoder,
        boolean produceUnsatCores,
        @NonNull AnalysisContext context,
        @NonNull Types types,
        boolean useBitvectorArithmetic
    ) {
        // Only the control flow generator is built here; OOP and array slots stay null.
        ControlFlowVCGenerator cfVCGen = new ControlFlowVCGenerator(context, types, useBitvectorArithmetic);
        return new VCGenerator(builder, preEncoder, postEncoder, paramEncoder, produceUnsatCores, cfVCGen, null, null);
    }

    /**
     * Creates a VCGenerator with OOP support.
     *
     * <p>The returned generator can use:
     * <ul>
     *   <li>{@link #generateOOPVCs(MethodTree, ClassTree)} for method verification</li>
     *   <li>{@link #generateClassVCs(ClassTree)} for class verification</li>
     *   <li>{@link #hasOOPSupport()} to check if OOP is available</li>
     * </ul>
     *
     * @param context the analysis context
     * @return a new VCGenerator with OOP support
     * @throws NullPointerException if context is null
     */
    public static @NonNull VCGenerator withOOP(@NonNull AnalysisContext context) {
        Objects.requireNonNull(context, "context must not be null");
        LOGGER.info("Creating VCGenerator with OOP support");

        // Create the OOP VC generator
        OOPVCGenerator oopGenerator = OOPVCGenerator.create(context);

        // Use the same builder instance as the OOP generator
        SmtLibBuilder smtBuilder = oopGenerator.getBuilder();

        // Create the encoders needed for the base VCGenerator
        SSAEncoder ssaEncoder = new SSAEncoder();
        TypeSortMapper typeSortMapper = new TypeSortMapper();
        NullSafetyEncoder nullSafetyEncoder = new NullSafetyEncoder(smtBuilder);
        ArrayTranslator arrayTranslator = new ArrayTranslator(smtBuilder);
        TypeConstraintGenerator constraintGenerator =
            new TypeConstraintGenerator(smtBuilder, typeSortMapper, nullSafetyEncoder, arrayTranslator);

        // Every factory builds preconditions with false and postconditions over INT, and passes
        // false for unsat cores, so goals from factory-made generators are never named.
        PreconditionEncoder preEncoder = new PreconditionEncoder(smtBuilder, false);
        PostconditionEncoder postEncoder = new PostconditionEncoder(smtBuilder, ssaEncoder, SmtLibSort.INT);
        MethodParameterEncoder paramEncoder = new MethodParameterEncoder(
            smtBuilder, typeSortMapper, constraintGenerator, ssaEncoder
        );

        // Get control flow generator from the OOP generator
        ControlFlowVCGenerator cfGenerator = oopGenerator.getControlFlowGenerator();

        return new VCGenerator(smtBuilder, preEncoder, postEncoder, paramEncoder, false, cfGenerator, oopGenerator, null);
    }

    /**
     * Creates a VCGenerator with array verification support.
     *
     * <p>Use {@link #generateArrayVCs(MethodTree)} to generate array-specific
     * verification conditions.</p>
     *
     * @param context the analysis context
     * @return a new VCGenerator with array verification support
     * @throws NullPointerException if context is null
     */
    public static @NonNull VCGenerator withArrays(@NonNull AnalysisContext context) {
        Objects.requireNonNull(context, "context must not be null");
        LOGGER.info("Creating VCGenerator with array support");

        // Create the array VC generator
        ArrayVCGenerator arrayGenerator = ArrayVCGenerator.create(context);

        // Get the builder from the array generator
        SmtLibBuilder smtBuilder = arrayGenerator.getBuilder();

        // Create the encoders needed for the base VCGenerator
        SSAEncoder ssaEncoder = new SSAEncoder();
        TypeSortMapper typeSortMapper = new TypeSortMapper();
        NullSafetyEncoder nullSafetyEncoder = new NullSafetyEncoder(smtBuilder);
        ArrayTranslator arrayTranslator = new ArrayTranslator(smtBuilder);
        TypeConstraintGenerator constraintGenerator =
            new TypeConstraintGenerator(smtBuilder, typeSortMapper, nullSafetyEncoder, arrayTranslator);

        PreconditionEncoder preEncoder = new PreconditionEncoder(smtBuilder, false);
        PostconditionEncoder postEncoder = new PostconditionEncoder(smtBuilder, ssaEncoder, SmtLibSort.INT);
        MethodParameterEncoder paramEncoder = new MethodParameterEncoder(
            smtBuilder, typeSortMapper, constraintGenerator, ssaEncoder
        );

        // Create VCGenerator with array support only
        return new VCGenerator(smtBuilder, preEncoder, postEncoder, paramEncoder, false, null, null, arrayGenerator);
    }

    /**
     * Creates a VCGenerator with functional verification support.
     *
     * <p>Use {@link #generateFunctionalVCs(MethodTree)} to generate functional
     * verification conditions.</p>
     *
     * @param context the analysis context
     * @return a new VCGenerator with functional verification support
     * @throws NullPointerException if context is null
     */
    public static @NonNull VCGenerator withFunctional(@NonNull AnalysisContext context) {
        Objects.requireNonNull(context, "context must not be null");
        LOGGER.info("Creating VCGenerator with functional support");

        // Create the functional VC generator
        FunctionalVCGenerator functionalGenerator = FunctionalVCGenerator.create(context);

        // Get the builder from the functional generator
        SmtLibBuilder smtBuilder = functionalGenerator.getBuilder();

        // Create the encoders needed for the base VCGenerator
        SSAEncoder ssaEncoder = new SSAEncoder();
        TypeSortMapper typeSortMapper = new TypeSortMapper();
        NullSafetyEncoder nullSafetyEncoder = new NullSafetyEncoder(smtBuilder);
        ArrayTranslator arrayTranslator = new ArrayTranslator(smtBuilder);
        TypeConstraintGenerator constraintGenerator =
            new TypeConstraintGenerator(smtBuilder, typeSortMapper, nullSafetyEncoder, arrayTranslator);

        PreconditionEncoder preEncoder = new PreconditionEncoder(smtBuilder, false);
        PostconditionEncoder postEncoder = new PostconditionEncoder(smtBuilder, ssaEncoder, SmtLibSort.INT);
        MethodParameterEncoder paramEncoder = new MethodParameterEncoder(
            smtBuilder, typeSortMapper, constraintGenerator, ssaEncoder
        );

        // Create VCGenerator with functional support
        return new VCGenerator(smtBuilder, preEncoder, postEncoder, paramEncoder, false, null, null, null, functionalGenerator);
    }

    /**
     * Creates a VCGenerator with generics support.
     *
     * <p>Use {@link #generateGenericVCs(MethodTree)} to generate generic
     * verification conditions.</p>
     *
     * @param context the analysis context
     * @return a new VCGenerator with generics verification support
     * @throws NullPointerException if context is null
     */
    public static @NonNull VCGenerator withGenerics(@NonNull AnalysisContext context) {
        Objects.requireNonNull(context, "context must not be null");
        LOGGER.info("Creating VCGenerator with generics support");

        // Create the generic VC generator
        GenericVCGenerator genericGenerator = GenericVCGenerator.create(context);

        // Get the builder from the generic generator
        SmtLibBuilder smtBuilder = genericGenerator.getBuilder();

        // Create the encoders needed for the base VCGenerator
        SSAEncoder ssaEncoder = new SSAEncoder();
        TypeSortMapper typeSortMapper = new TypeSortMapper();
        NullSafetyEncoder nullSafetyEncoder = new NullSafetyEncoder(smtBuilder);
        ArrayTranslator arrayTranslator = new ArrayTranslator(smtBuilder);
        TypeConstraintGenerator constraintGenerator =
            new TypeConstraintGenerator(smtBuilder, typeSortMapper, nullSafetyEncoder, arrayTranslator);

        PreconditionEncoder preEncoder = new PreconditionEncoder(smtBuilder, false);
        PostconditionEncoder postEncoder = new PostconditionEncoder(smtBuilder, ssaEncoder, SmtLibSort.INT);
        MethodParameterEncoder paramEncoder = new MethodParameterEncoder(
            smtBuilder, typeSortMapper, constraintGenerator, ssaEncoder
        );

        // Create VCGenerator with generics support
        return new VCGenerator(smtBuilder, preEncoder, postEncoder, paramEncoder, false, null, null, null, null, genericGenerator);
    }

    /**
     * Creates a VCGenerator with gap features support.
     *
     * @param context the analysis context
     * @return a new VCGenerator with gap features support
     * @throws NullPointerException if context is null
     */
    public static @NonNull VCGenerator withGapFeatures(@NonNull AnalysisContext context) {
        Objects.requireNonNull(context, "context must not be null");
        LOGGER.info("Creating VCGenerator with gap features support");

        GapFeaturesVCGenerator gapFeaturesGenerator = GapFeaturesVCGenerator.create(context);

        SmtLibBuilder smtBuilder = gapFeaturesGenerator.getBuilder();

        SSAEncoder ssaEncoder = new SSAEncoder();
        TypeSortMapper typeSortMapper = new TypeSortMapper();
        NullSafetyEncoder nullSafetyEncoder = new NullSafetyEncoder(smtBuilder);
        ArrayTranslator arrayTranslator = new ArrayTranslator(smtBuilder);
        TypeConstraintGenerator constraintGenerator =
            new TypeConstraintGenerator(smtBuilder, typeSortMapper, nullSafetyEncoder, arrayTranslator);

        PreconditionEncoder preEncoder = new PreconditionEncoder(smtBuilder, false);
        PostconditionEncoder postEncoder = new PostconditionEncoder(smtBuilder, ssaEncoder, SmtLibSort.INT);
        MethodParameterEncoder paramEncoder = new MethodParameterEncoder(
            smtBuilder, typeSortMapper, constraintGenerator, ssaEncoder
        );

        return new VCGenerator(smtBuilder, preEncoder, postEncoder, paramEncoder,
            false, null, null, null, null, null, gapFeaturesGenerator);
    }

    /**
     * Creates a VCGenerator with ALL verification features enabled: control flow,
     * OOP, arrays, functional, generics, and gap features.
     *
     * @param context the analysis context
     * @return a new VCGenerator with all verification support
     * @throws NullPointerException if context is null
     */
    public static @NonNull VCGenerator withAll(@NonNull AnalysisContext context) {
        Objects.requireNonNull(context, "context must not be null");
        LOGGER.info("Creating VCGenerator with all verification features");

        // Create all feature generators
        ControlFlowVCGenerator cfGenerator = new ControlFlowVCGenerator(context, context.getTypes());
        OOPVCGenerator oopGenerator = OOPVCGenerator.create(context);
        ArrayVCGenerator arrayGenerator = ArrayVCGenerator.create(context);
        FunctionalVCGenerator functionalGenerator = FunctionalVCGenerator.create(context);
        GenericVCGenerator genericGenerator = GenericVCGenerator.create(context);
        GapFeaturesVCGenerator gapFeaturesGenerator = GapFeaturesVCGenerator.create(context);

        // Use the OOPVCGenerator's builder for the base encoders
        SmtLibBuilder smtBuilder = oopGenerator.getBuilder();

        // Create the encoders needed for the base VCGenerator
        SSAEncoder ssaEncoder = new SSAEncoder();
        TypeSortMapper typeSortMapper = new TypeSortMapper();
        NullSafetyEncoder nullSafetyEncoder = new NullSafetyEncoder(smtBuilder);
        ArrayTranslator arrayTranslator = new ArrayTranslator(smtBuilder);
        TypeConstraintGenerator constraintGenerator =
            new TypeConstraintGenerator(smtBuilder, typeSortMapper, nullSafetyEncoder, arrayTranslator);

        PreconditionEncoder preEncoder = new PreconditionEncoder(smtBuilder, false);
        PostconditionEncoder postEncoder = new PostconditionEncoder(smtBuilder, ssaEncoder, SmtLibSort.INT);
        MethodParameterEncoder paramEncoder = new MethodParameterEncoder(
            smtBuilder, typeSortMapper, constraintGenerator, ssaEncoder
        );

        // Create VCGenerator with all support
        return new VCGenerator(
            smtBuilder, preEncoder, postEncoder, paramEncoder, false,
            cfGenerator, oopGenerator, arrayGenerator, functionalGenerator, genericGenerator, gapFeaturesGenerator
        );
    }

    /**
     * Generates the verification condition for a method contract using SMT-LIB2.
     *
     * <p>Emission flow:
     * <ol>
     *   <li>Declare the method parameters and the return type</li>
     *   <li>Encode the preconditions</li>
     *   <li>Encode checked-exception contracts for the {@code throws} clause</li>
     *   <li>Emit reflection safety contracts when {@code context} is non-null</li>
     *   <li>Assert the negated postcondition, named {@code vc_goal} when
     *       {@code produceUnsatCores} is set</li>
     *   <li>Emit {@code (check-sat)}</li>
     * </ol>
     *
     * @param method  the method to verify (must not be null)
     * @param preInfo the precondition information (must not be null)
     * @param postInfo the postcondition information (must not be null)
     * @param context the analysis context (nullable — when null, reflection analysis is skipped)
     */
    public void generateVC(
        @NonNull MethodTree method,
        @NonNull PreconditionInfo preInfo,
        @NonNull PostconditionInfo postInfo,
        AnalysisContext context
    ) {
        Objects.requireNonNull(method, "method must not be null");
        Objects.requireNonNull(preInfo, "preInfo must not be null");
        Objects.requireNonNull(postInfo, "postInfo must not be null");

        String methodName = method.getName().toString();
        LOGGER.info("Generating VC for method: {}", methodName);

        // Step 0: Emit header comments
        builder.comment("Verification condition for method: " + methodName);
        builder.comment("VC formula: precondition => postcondition");
        builder.comment("Checking: precondition && !postcondition for SAT");
        builder.comment("UNSAT = contract verified, SAT = counterexample exists");

        // Step 1: Declare parameters
        List<? extends VariableTree> parameters = method.getParameters();
        LOGGER.debug("Encoding {} parameters", parameters.size());
        for (VariableTree param : parameters) {
            String paramName = param.getName().toString();
            TypeKind paramType = getParameterType(param);
            paramEncoder.declareParameter(paramName, paramType);
        }

        // Encode return value
        TypeKind returnType = getReturnType(method);
        paramEncoder.encodeReturnType(returnType);

        // Step 2: Encode preconditions
        LOGGER.debug("Encoding {} preconditions", preInfo.getRequiresClauses().size());
        preEncoder.encode(preInfo);

        // Step 2b: Emit checked-exception contracts for declared throws clauses.
        LOGGER.debug("Encoding throws-clause contracts for method {}", methodName);
        // Throws contracts are emitted after preconditions and before the negated goal, so they
        // sit in the same assertion scope as the assumptions that the goal is checked against.
        encodeThrowsContracts(method);

        // Step 2c: Reflection safety contracts, only when an AnalysisContext is available
        if (context != null) {
            // Overwritten on every call that has a context, so getReflectionDiagnostics reflects
            // only the most recent such call; a call with null context leaves the previous result
            // in place.
            lastReflectionInfo = reflectionSafetyAnalyzer.analyze(method, context);
            // The analyzer's script is a complete one with its own set-logic line, which may not
            // be repeated inside this script, so only its commands are added. An empty script
            // means nothing to assert, so no raw command is added rather than an empty one.
            final String reflectionCommands =
                lastReflectionInfo.smtScript().replaceFirst("^\\(set-logic [^)]*\\)\\R?", "");
            if (!reflectionCommands.isBlank()) {
                LOGGER.debug("Emitting reflection safety SMT contracts for method {}", methodName);
                builder.addRawCommand(reflectionCommands.strip());
            }
        }

        // Step 3: Assert the inverted goal NOT(postcondition)
        LOGGER.debug("Encoding {} postconditions", postInfo.getEnsuresClauses().size());
        SmtLibTerm postconditionTerm = buildPostconditionGoal(postInfo);
        // The goal is negated because the solver proves validity by refutation: UNSAT for
        // precondition and not-postcondition means the contract holds, SAT means a counterexample
        // exists.
        SmtLibTerm negatedPost = SmtLibTerm.function("not", SmtLibSort.BOOL, postconditionTerm);
        if (produceUnsatCores) {
            // The name vc_goal lets an unsat core report the goal assertion; it is only used when
            // produceUnsatCores is set, so a core request against an unnamed goal gets nothing to
            // point at.
            this.builder.assertNamed("vc_goal", negatedPost);
        } else {
            this.builder.addAssert(negatedPost);
        }

        // Step 4: Emit check-sat
        this.builder.checkSat();

        LOGGER.info("VC generation complete for method: {}", methodName);
    }

    /**
     * Builds the precondition assumption term.
     *
     * <p>Always returns {@code true}: precondition clauses are emitted into the
     * builder by {@link PreconditionEncoder}, not folded into this term.
     *
     * @param preInfo the precondition information (must not be null)
     * @return the constant {@code true} term
     * @throws NullPointerException if preInfo is null
     */
    SmtLibTerm buildPreconditionAssumption(@NonNull PreconditionInfo preInfo) {
        Objects.requireNonNull(preInfo, "preInfo must not be null");

        List<String> clauses = preInfo.getRequiresClauses();
        if (clauses.isEmpty()) {
            // Both branches return true; the requires clauses reach the solver only through
            // PreconditionEncoder.encode, so this term must not be asserted in addition expecting
            // it to carry them.
            return SmtLibTerm.constant("true", SmtLibSort.BOOL);
        }

        LOGGER.debug("Building precondition assumption from {} clauses", clauses.size());
        return SmtLibTerm.constant("true", SmtLibSort.BOOL);
    }

    /**
     * Builds the postcondition term by delegating to the PostconditionEncoder.
     *
     * @param postInfo the postcondition info (must not be null)
     * @return the postcondition term
     * @throws NullPointerException if postInfo is null
     */
    SmtLibTerm buildPostconditionGoal(@NonNull PostconditionInfo postInfo) {
        Objects.requireNonNull(postInfo, "postInfo must not be null");
        SmtLibTerm term = postEncoder.encode(postInfo);
        LOGGER.debug("Built postcondition term: {}", term.toSmtLib());
        return term;
    }

    /**
     * Emits checked-exception SMT contracts for all {@code throws} declarations on {@code method}.
     *
     * <p>The simple class name is extracted from the type expression and passed to the
     * {@link CheckedExceptionEncoder}; the first two lines it returns are added to the builder.</p>
     *
     * @param method the method whose throws clauses should be encoded
     */
    private void encodeThrowsContracts(@NonNull MethodTree method) {
        List<? extends ExpressionTree> throwsList = method.getThrows();
        if (throwsList.isEmpty()) {
            return;
        }

        for (ExpressionTree throwsTypeTree : throwsList) {
            // Extract simple name from the type expression (strip package prefix)
            String fqn = throwsTypeTree.toString();
            // Keeps only the text after the last dot, e.g. java.io.IOException becomes
            // IOException; a name with no dot is used as is.
            String simpleName = fqn.contains(".") ? fqn.substring(fqn.lastIndexOf('.') + 1) : fqn;

            // The condition passed is the constant "true", so each declared exception is encoded
            // with no guarding condition.
            List<String> lines = checkedExceptionEncoder.encode(simpleName, "true");
            // Only the first two lines from the encoder are emitted; the encoder must return at
            // least two or get throws IndexOutOfBoundsException.
            builder.addRawCommand(lines.get(0));
            builder.addRawCommand(lines.get(1));
        }
    }

    /**
     * Maps the lowercase Java primitive keywords to their TypeKind equivalents.
     * Callers look up the exact type text, so boxed type names do not match.
     */
    private static final Map<String, TypeKind> PRIMITIVE_TYPE_MAP = Map.of(
        "int",     TypeKind.INT,
        "long",    TypeKind.LONG,
        "boolean", TypeKind.BOOLEAN,
        "double",  TypeKind.DOUBLE,
        "float",   TypeKind.FLOAT,
        "short",   TypeKind.SHORT,
        "byte",    TypeKind.BYTE,
        "char",    TypeKind.CHAR
    );

    /**
     * Determines a parameter's type from its AST type tree.
     *
     * <ol>
     *   <li>If the type tree is null, return {@link TypeKind#INT}.</li>
     *   <li>If the tree is a {@link PrimitiveTypeTree}, use
     *       {@code getPrimitiveTypeKind()}.</li>
     *   <li>Otherwise, look up the trimmed {@code toString()} in
     *       {@link #PRIMITIVE_TYPE_MAP}.</li>
     *   <li>If no match, return {@link TypeKind#DECLARED} for reference types.</li>
     * </ol>
     *
     * @param param the variable tree representing the parameter
     * @return the corresponding TypeKind for SMT translation
     */
    private @NonNull TypeKind getParameterType(@NonNull VariableTree param) {
        // Order matters: a null tree falls back to INT, a real primitive tree is trusted next, and
        // the string lookup only catches primitive names that did not arrive as PrimitiveTypeTree.
        Tree typeTree = param.getType();

        if (typeTree == null) {
            LOGGER.warn("Parameter '{}' has null type tree, defaulting to INT", param.getName());
            return TypeKind.INT;
        }

        // Primary path: use PrimitiveTypeTree.getPrimitiveTypeKind() for exact mapping.
        if (typeTree instanceof PrimitiveTypeTree) {
            TypeKind kind = ((PrimitiveTypeTree) typeTree).getPrimitiveTypeKind();
            LOGGER.debug("Resolved parameter '{}' type via PrimitiveTypeTree: {}", param.getName(), kind);
            return kind;
        }

        // Fallback path: compare the trimmed toString() against the PRIMITIVE_TYPE_MAP.
        String typeName = typeTree.toString().trim();
        TypeKind mapped = PRIMITIVE_TYPE_MAP.get(typeName);
        if (mapped != null) {
            LOGGER.debug("Resolved parameter '{}' type via string mapping: {}", param.getName(), mapped);
            return mapped;
        }

        // Reference type (class, interface, enum, array) -- default to DECLARED
        LOGGER.debug("Parameter '{}' has reference type '{}', using DECLARED", param.getName(), typeTree);
        // Anything not matched, including arrays such as int[] and boxed types such as Integer, is
        // treated as DECLARED.
        return TypeKind.DECLARED;
    }

    /**
     * Determines the return type from a MethodTree using the same strategy as
     * {@link #getParameterType}.
     *
     * @param method the method tree
     * @return the corresponding TypeKind, or VOID when there is no return type tree
     */
    private @NonNull TypeKind getReturnType(@NonNull MethodTree method) {
        Tree returnTree = method.getReturnType();

        // A null return tree is what a constructor yields, so constructors are encoded as
        // returning VOID.
        if (returnTree == null) {
            return TypeKind.VOID;
        }

        // Primary path: use PrimitiveTypeTree.getPrimitiveTypeKind() for exact mapping.
        if (returnTree instanceof PrimitiveTypeTree) {
            TypeKind kind = ((PrimitiveTypeTree) returnTree).getPrimitiveTypeKind();
            LOGGER.debug("Resolved return type via PrimitiveTypeTree: {}", kind);
            return kind;
        }

        // Fallback path: compare the trimmed toString() against the PRIMITIVE_TYPE_MAP.
        String typeName = returnTree.toString().trim();
        TypeKind mapped = PRIMITIVE_TYPE_MAP.get(typeName);
        if (mapped != null) {
            LOGGER.debug("Resolved return type via string mapping: {}", mapped);
            return mapped;
        }

        // Reference type -- default to DECLARED
        LOGGER.debug("Return type '{}' is reference type, using DECLARED", returnTree);
        return TypeKind.DECLARED;
    }

    /**
     * Emits {@code (assert pre)}, {@code (assert (not post))} and {@code (check-sat)}.
     *
     * @param pre Precondition term
     * @param post Postcondition term
     */
    void emitVCFormula(@NonNull SmtLibTerm pre, @NonNull SmtLibTerm post) {
        Objects.requireNonNull(pre, "pre must not be null");
        Objects.requireNonNull(post, "post must not be null");

        LOGGER.debug("Emitting VC formula: pre={}, post={}", pre.toSmtLib(), post.toSmtLib());

        // Unlike generateVC, the goal here is never named, regardless of produceUnsatCores.
        builder.addAssert(pre);
        SmtLibTerm negatedPost = SmtLibTerm.function("not", SmtLibSort.BOOL, post);
        builder.addAssert(negatedPost);

        builder.checkSat();
    }

    /**
     * Generate verification conditions with control flow support for a method.
     */
    public @NonNull VerificationResult generateVCsWithControlFlow(
        @NonNull MethodTree method,
        @NonNull PreconditionInfo preInfo,
        @NonNull PostconditionInfo postInfo,
        @NonNull AnalysisContext context
    ) {
        Objects.requireNonNull(method, "method must not be null");
        Objects.requireNonNull(preInfo, "preInfo must not be null");
        Objects.requireNonNull(postInfo, "postInfo must not be null");
        Objects.requireNonNull(context, "context must not be null");

        String methodName = method.getName().toString();
        LOGGER.info("Generating VCs with control flow for method: {}", methodName);

        // The base VC is always emitted into the builder first, even when no control flow
        // generator is present; in that case the result carries null control flow VCs.
        generateVC(method, preInfo, postInfo, context);

        ControlFlowVCGenerator.VerificationConditions controlFlowVCs = null;
        if (controlFlowVCGenerator != null) {
            controlFlowVCs = controlFlowVCGenerator.generateVCs(method);
            LOGGER.info("Generated {} control flow VCs", controlFlowVCs.totalVCCount());
            // Propagate exception diagnostics so callers can retrieve
            // them via getExceptionDiagnostics().
            exceptionDiagnostics.clear();
            exceptionDiagnostics.addAll(controlFlowVCGenerator.getExceptionDiagnostics());
            if (!exceptionDiagnostics.isEmpty()) {
                LOGGER.info("Collected {} exception diagnostics (EXC-01/02/03/04) from control flow analysis",
                    exceptionDiagnostics.size());
            }
        }

        // controlFlowVCs may be null here; VerificationResult treats null as "none generated" and
        // returns zero counts and empty maps.
        return new VerificationResult(methodName, controlFlowVCs);
    }

    /**
     * Collects loop verification conditions; currently always empty.
     */
    public @NonNull Map<Tree, ControlFlowVCGenerator.LoopVCs> collectLoopVCs() {
        // Both branches return an empty map; the per-method loop VCs are only reachable through
        // VerificationResult.loopVCs.
        if (controlFlowVCGenerator == null) return Collections.emptyMap();
        return Collections.emptyMap();
    }

    /**
     * Collects exception verification conditions; currently always empty.
     */
    public @NonNull Map<TryTree, ControlFlowVCGenerator.ExceptionVCs> collectExceptionVCs() {
        if (controlFlowVCGenerator == null) return Collections.emptyMap();
        return Collections.emptyMap();
    }

    /**
     * Collects path condition verification conditions; currently always empty.
     */
    public @NonNull Map<String, List<SmtLibTerm>> collectPathConditionVCs() {
        if (controlFlowVCGenerator == null) return Collections.emptyMap();
        return Collections.emptyMap();
    }

    /**
     * Checks if this generator has control flow support enabled.
     */
    public boolean hasControlFlowSupport() {
        return controlFlowVCGenerator != null;
    }

    /**
     * Returns the optional control flow VC generator.
     */
    public @Nullable ControlFlowVCGenerator getControlFlowVCGenerator() {
        return controlFlowVCGenerator;
    }

    /**
     * Returns exception diagnostics collected during the last {@link #generateVCsWithControlFlow} call.
     *
     * @return unmodifiable list of diagnostics; empty if generateVCsWithControlFlow was not called
     */
    public @NonNull List<AnalysisDiagnostic> getExceptionDiagnostics() {
        // Read-only view of the live list; it changes on the next generateVCsWithControlFlow call
        // rather than being a snapshot.
        return Collections.unmodifiableList(exceptionDiagnostics);
    }

    /**
     * Returns reflection safety diagnostics collected during the last
     * {@link #generateVC} call that had a non-null {@link AnalysisContext}.
     *
     * @return the diagnostics; empty if {@link #generateVC} was never called with a non-null context
     */
    public @NonNull List<AnalysisDiagnostic> getReflectionDiagnostics() {
        // Null until generateVC has run with a non-null context.
        return lastReflectionInfo != null
                ? lastReflectionInfo.getDiagnostics()
                : Collections.emptyList();
    }

    /**
     * Returns the SMT-LIB builder used by this generator.
     *
     * @return the SmtLibBuilder instance (never null)
     */
    public @NonNull SmtLibBuilder getBuilder() {
        return builder;
    }

    /**
     * Generate OOP verification conditions for a method with its enclosing class as context.
     *
     * @param method the method to verify (must not be null)
     * @param enclosingClass the class containing the method (must not be null)
     * @return the method verification result
     * @throws NullPointerException if method or enclosingClass is null
     * @throws IllegalStateException if OOP support is not enabled (use withOOP factory)
     */
    public OOPVCGenerator.@NonNull MethodVerificationResult generateOOPVCs(
            @NonNull MethodTree method,
            @NonNull ClassTree enclosingClass) {
        Objects.requireNonNull(method, "method must not be null");
        Objects.requireNonNull(enclosingClass, "enclosingClass must not be null");

        if (oopVCGenerator == null) {
            throw new IllegalStateException(
                "OOP support not enabled. Use VCGenerator.withOOP(context) to create an OOP-enabled generator."
            );
        }

        LOGGER.info("Generating OOP VCs for method: {}", method.getName());
        return oopVCGenerator.verifyMethod(method, enclosingClass);
    }

    /**
     * Generate OOP verification conditions for a class.
     *
     * @param classTree the class to verify (must not be null)
     * @return the class verification result
     * @throws NullPointerException if classTree is null
     * @throws IllegalStateException if OOP support is not enabled (use withOOP factory)
     */
    public OOPVCGenerator.@NonNull ClassVerificationResult generateClassVCs(
            @NonNull ClassTree classTree) {
        Objects.requireNonNull(classTree, "classTree must not be null");

        if (oopVCGenerator == null) {
            throw new IllegalStateException(
                "OOP support not enabled. Use VCGenerator.withOOP(context) to create an OOP-enabled generator."
            );
        }

        // The simple name is used when present, with "anonymous" as the fallback for logging.
        LOGGER.info("Generating class VCs for: {}",
            classTree.getSimpleName() != null ? classTree.getSimpleName() : "anonymous");
        return oopVCGenerator.verifyClass(classTree);
    }

    /**
     * Checks if this generator has OOP support enabled.
     *
     * @return true if OOP support is enabled, false otherwise
     */
    public boolean hasOOPSupport() {
        return oopVCGenerator != null;
    }

    /**
     * Returns the optional OOP VC generator.
     *
     * @return the OOPVCGenerator or null if not enabled
     */
    public @Nullable OOPVCGenerator getOOPVCGenerator() {
        return oopVCGenerator;
    }

    /**
     * Generates verification conditions for array operations in a method.
     *
     * @param method the method to verify
     * @return the array verification result
     * @throws NullPointerException if method is null
     * @throws IllegalStateException if array support is not enabled (use withArrays factory)
     */
    public ArrayVCGenerator.@NonNull ArrayVerificationResult generateArrayVCs(
            @NonNull MethodTree method) {
        Objects.requireNonNull(method, "method must not be null");

        if (arrayVCGenerator == null) {
            throw new IllegalStateException(
                "Array support not enabled. Use VCGenerator.withArrays(context) to create an array-enabled generator."
            );
        }

        LOGGER.info("Generating array VCs for method: {}", method.getName());
        return arrayVCGenerator.verifyMethod(method);
    }

    /**
     * Checks if this generator has array support enabled.
     *
     * @return true if array support is enabled, false otherwise
     */
    public boolean hasArraySupport() {
        return arrayVCGenerator != null;
    }

    /**
     * Returns the optional array VC generator.
     *
     * @return the ArrayVCGenerator or null if not enabled
     */
    public @Nullable ArrayVCGenerator getArrayVCGenerator() {
        return arrayVCGenerator;
    }

    /**
     * Generates verification conditions for functional programming constructs in a method.
     *
     * @param method the method to verify
     * @return the functional verification result
     * @throws NullPointerException if method is null
     * @throws IllegalStateException if functional support is not enabled (use withFunctional factory)
     */
    public FunctionalVCGenerator.@NonNull FunctionalVerificationResult generateFunctionalVCs(
            @NonNull MethodTree method) {
        Objects.requireNonNull(method, "method must not be null");

        if (functionalVCGenerator == null) {
            throw new IllegalStateException(
                "Functional support not enabled. Use VCGenerator.withFunctional(context) to create a functional-enabled generator."
            );
        }

        LOGGER.info("Generating functional VCs for method: {}", method.getName());
        return functionalVCGenerator.verifyMethod(method);
    }

    /**
     * Checks if this generator has functional support enabled.
     *
     * @return true if functional support is enabled, false otherwise
     */
    public boolean hasFunctionalSupport() {
        return functionalVCGenerator != null;
    }

    /**
     * Returns the optional functional VC generator.
     *
     * @return the FunctionalVCGenerator or null if not enabled
     */
    public @Nullable FunctionalVCGenerator getFunctionalVCGenerator() {
        return functionalVCGenerator;
    }

    /**
     * Generates verification conditions for generic types in a method.
     *
     * @param method the method to verify
     * @return the generic verification result
     * @throws NullPointerException if method is null
     * @throws IllegalStateException if generic support is not enabled (use withGenerics factory)
     */
    public GenericVCGenerator.@NonNull GenericVerificationResult generateGenericVCs(
            @NonNull MethodTree method) {
        Objects.requireNonNull(method, "method must not be null");

        if (genericVCGenerator == null) {
            throw new IllegalStateException(
                "Generics support not enabled. Use VCGenerator.withGenerics(context) to create a generics-enabled generator."
            );
        }

        LOGGER.info("Generating generic VCs for method: {}", method.getName());
        return genericVCGenerator.verifyMethod(method);
    }

    /**
     * Generates verification conditions for generic types in a class.
     *
     * @param classTree the class to verify
     * @return the generic verification result
     * @throws NullPointerException if classTree is null
     * @throws IllegalStateException if generic support is not enabled (use withGenerics factory)
     */
    public GenericVCGenerator.@NonNull GenericVerificationResult generateClassGenericVCs(
            @NonNull ClassTree classTree) {
        Objects.requireNonNull(classTree, "classTree must not be null");

        if (genericVCGenerator == null) {
            throw new IllegalStateException(
                "Generics support not enabled. Use VCGenerator.withGenerics(context) to create a generics-enabled generator."
            );
        }

        String className = classTree.getSimpleName() != null
            ? classTree.getSimpleName().toString()
            : "anonymous";
        LOGGER.info("Generating generic VCs for class: {}", className);
        return genericVCGenerator.verifyClass(classTree);
    }

    /**
     * Checks if this generator has generics support enabled.
     *
     * @return true if generics support is enabled, false otherwise
     */
    public boolean hasGenericsSupport() {
        return genericVCGenerator != null;
    }

    /**
     * Returns the optional generic VC generator.
     *
     * @return the GenericVCGenerator or null if not enabled
     */
    public @Nullable GenericVCGenerator getGenericVCGenerator() {
        return genericVCGenerator;
    }

    /**
     * Generates verification conditions for gap features in a method.
     *
     * @param method        the method to verify
     * @param compilationUnit the compilation unit containing the method
     * @param context       the analysis context
     * @return the gap features verification result
     * @throws NullPointerException if any parameter is null
     * @throws IllegalStateException if gap features support is not enabled
     */
    public GapFeaturesVCGenerator.GapFeaturesVerificationResult generateGapFeaturesVCs(
            MethodTree method,
            CompilationUnitTree compilationUnit,
            AnalysisContext context
    ) {
        Objects.requireNonNull(method, "method must not be null");
        Objects.requireNonNull(compilationUnit, "compilationUnit must not be null");
        Objects.requireNonNull(context, "context must not be null");

        if (gapFeaturesVCGenerator == null) {
            throw new IllegalStateException(
                "Gap features support not enabled. Use VCGenerator.withGapFeatures(context) to create a gap-features-enabled generator."
            );
        }

        LOGGER.info("Generating gap features VCs for method: {}", method.getName());
        return gapFeaturesVCGenerator.verifyMethod(method, compilationUnit, context);
    }

    /**
     * Checks if this generator has gap features support enabled.
     *
     * @return true if gap features support is enabled, false otherwise
     */
    public boolean hasGapFeaturesSupport() {
        return gapFeaturesVCGenerator != null;
    }

    /**
     * Returns the optional gap features VC generator.
     *
     * @return the GapFeaturesVCGenerator or null if not enabled
     */
    public @Nullable GapFeaturesVCGenerator getGapFeaturesVCGenerator() {
        return gapFeaturesVCGenerator;
    }

    /**
     * Result of control flow-aware verification.
     *
     * @param methodName the verified method name
     * @param controlFlowVCs the generated control flow VCs (null if not enabled)
     */
    public record VerificationResult(
        String methodName,
        ControlFlowVCGenerator.VerificationConditions controlFlowVCs
    ) {
        /**
         * Only methodName is required; controlFlowVCs may be null when no control flow generator
         * was configured.
         */
        public VerificationResult {
            Objects.requireNonNull(methodName, "methodName must not be null");
        }

        /**
         * Returns true if control flow VCs were generated.
         */
        public boolean hasControlFlowVCs() {
            return controlFlowVCs != null;
        }

        /**
         * Returns the control flow VC count, or 0 when none were generated.
         */
        public int totalVCCount() {
            // Returns 0 rather than throwing when no control flow VCs were generated.
            return controlFlowVCs != null ? controlFlowVCs.totalVCCount() : 0;
        }

        /**
         * Returns loop verification conditions map.
         */
        public @NonNull Map<Tree, ControlFlowVCGenerator.LoopVCs> loopVCs() {
            return controlFlowVCs != null ? controlFlowVCs.loopVCs() : Collections.emptyMap();
        }

        /**
         * Returns exception verification conditions map.
         */
        public @NonNull Map<TryTree, ControlFlowVCGenerator.ExceptionVCs> exceptionVCs() {
            return controlFlowVCs != null ? controlFlowVCs.exceptionVCs() : Collections.emptyMap();
        }

        /**
         * Returns path condition verification conditions map.
         */
        public @NonNull Map<String, List<SmtLibTerm>> pathConditionVCs() {
            return controlFlowVCs != null ? controlFlowVCs.pathConditions() : Collections.emptyMap();
        }
    }
}
