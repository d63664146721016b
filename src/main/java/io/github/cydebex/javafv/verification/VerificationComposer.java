package io.github.cydebex.javafv.verification;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.smtlib.ConcurrencyVCGenerator;
import io.github.cydebex.javafv.smtlib.ControlFlowVCGenerator;
import io.github.cydebex.javafv.smtlib.SmtLibBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main orchestrator for integrating all phase-specific VC generators.
 *
 * <p>Coordinates verification condition generation across the configured generators:</p>
 * <ul>
 *   <li>{@link ControlFlowVCGenerator} - control flow VCs</li>
 *   <li>{@link OOPVCGenerator} - object-oriented verification</li>
 *   <li>{@link ArrayVCGenerator} - array specifications</li>
 *   <li>{@link FunctionalVCGenerator} - lambda expressions</li>
 *   <li>{@link GenericVCGenerator} - generic methods</li>
 *   <li>{@link GapFeaturesVCGenerator} - gap features</li>
 * </ul>
 *
 * <p><b>Integration Workflow</b>:</p>
 * <ol>
 *   <li>Scan CompilationUnitTree for all methods and classes</li>
 *   <li>For each method, execute the configured phase-specific VC generators</li>
 *   <li>Collect all VCs from all phases with metadata</li>
 *   <li>Aggregate warnings from all phases, deduplicate and sort</li>
 *   <li>Detect and report feature interactions</li>
 *   <li>Generate an SMT-LIB encoding with logic declaration</li>
 *   <li>Collect performance metrics (build time, VC count, phase timings)</li>
 *   <li>Return comprehensive VerificationUnit result</li>
 * </ol>
 *
 * <p><b>Design Pattern</b>: Composer/Orchestrator with Builder for configuration</p>
 *
 * @see VerificationUnit
 * @see VCCombiner
 * @see PerformanceMetrics
 */
public final class VerificationComposer {

    private static final Logger LOGGER = LoggerFactory.getLogger(VerificationComposer.class);

    // Phase-specific VC generators
    private final AnalysisContext context;
    private final SmtLibBuilder builder;
    private final PhaseExecutor phaseExecutor;
    private final VCCombiner vcCombiner;
    private final @Nullable ControlFlowVCGenerator controlFlowGen;
    private final @Nullable OOPVCGenerator oopGen;
    private final @Nullable ArrayVCGenerator arrayGen;
    private final @Nullable FunctionalVCGenerator functionalGen;
    private final @Nullable GenericVCGenerator genericGen;
    private final @Nullable GapFeaturesVCGenerator gapFeaturesGen;
    private final @Nullable V1V2IntegrationVerifier integrationVerifier;
    private final @NonNull FeatureInteractionDetector featureInteractionDetector;  // Phase-to-phase interaction detection
    private final @Nullable ConcurrencyVCGenerator concurrencyGen;  // Concurrency verification

    /**
     * Builder for VerificationComposer.
     */
    public static final class Builder {
        private AnalysisContext context;
        private SmtLibBuilder smtLibBuilder;
        private ControlFlowVCGenerator controlFlowGen;
        private OOPVCGenerator oopGen;
        private ArrayVCGenerator arrayGen;
        private FunctionalVCGenerator functionalGen;
        private GenericVCGenerator genericGen;
        private GapFeaturesVCGenerator gapFeaturesGen;
        private V1V2IntegrationVerifier integrationVerifier;
        private ConcurrencyVCGenerator concurrencyGen;  // Concurrency verification

        public @NonNull Builder withContext(@NonNull AnalysisContext context) {
            this.context = Objects.requireNonNull(context);
            return this;
        }

        public @NonNull Builder withSmtLibBuilder(@NonNull SmtLibBuilder builder) {
            this.smtLibBuilder = Objects.requireNonNull(builder);
            return this;
        }

        public @NonNull Builder withControlFlowGenerator(@Nullable ControlFlowVCGenerator gen) {
            this.controlFlowGen = gen;
            return this;
        }

        public @NonNull Builder withOOPGenerator(@Nullable OOPVCGenerator gen) {
            this.oopGen = gen;
            return this;
        }

        public @NonNull Builder withArrayGenerator(@Nullable ArrayVCGenerator gen) {
            this.arrayGen = gen;
            return this;
        }

        public @NonNull Builder withFunctionalGenerator(@Nullable FunctionalVCGenerator gen) {
            this.functionalGen = gen;
            return this;
        }

        public @NonNull Builder withGenericGenerator(@Nullable GenericVCGenerator gen) {
            this.genericGen = gen;
            return this;
        }

        /**
         * Sets the gap features generator (GapFeaturesVCGenerator).
         *
         * @param gen Gap features VC generator (may be null to disable)
         * @return This builder
         */
        public @NonNull Builder withGapFeaturesGenerator(@Nullable GapFeaturesVCGenerator gen) {
            this.gapFeaturesGen = gen;
            return this;
        }

        /**
         * Sets the integration verifier.
         * Its issues are added to the aggregated warnings of a compilation unit.
         *
         * @param verifier Integration verifier (may be null to disable integration checking)
         * @return This builder
         */
        public @NonNull Builder withIntegrationVerifier(@Nullable V1V2IntegrationVerifier verifier) {
            this.integrationVerifier = verifier;
            return this;
        }

        /**
         * Sets the concurrency verification generator.
         *
         * @param gen Concurrency VC generator (may be null to disable concurrency verification)
         * @return This builder
         */
        public @NonNull Builder withConcurrencyVCGenerator(@Nullable ConcurrencyVCGenerator gen) {
            this.concurrencyGen = gen;
            return this;
        }

        public @NonNull VerificationComposer build() {
            return new VerificationComposer(this);
        }
    }

    private VerificationComposer(Builder builder) {
        this.context = Objects.requireNonNull(builder.context, "context must not be null");
        this.builder = Objects.requireNonNull(builder.smtLibBuilder, "smtLibBuilder must not be null");
        // Each composer owns its own executor, combiner and interaction detector; none of them is
        // supplied through the builder.
        this.phaseExecutor = new PhaseExecutor();
        this.vcCombiner = VCCombiner.create();
        this.controlFlowGen = builder.controlFlowGen;
        this.oopGen = builder.oopGen;
        this.arrayGen = builder.arrayGen;
        this.functionalGen = builder.functionalGen;
        this.genericGen = builder.genericGen;
        this.gapFeaturesGen = builder.gapFeaturesGen;
        this.integrationVerifier = builder.integrationVerifier;
        this.featureInteractionDetector = FeatureInteractionDetector.create();
        this.concurrencyGen = builder.concurrencyGen;

        // Counts the six per-method generators only; the integration verifier and concurrency
        // generator are reported separately because they do not run per method.
        LOGGER.debug("VerificationComposer created with {} generators, integration={}, concurrency={}",
                countEnabledGenerators(), integrationVerifier != null, concurrencyGen != null);
    }

    /**
     * Creates a VerificationComposer with all available generators initialized with the given context.
     *
     * @param context Analysis context
     * @return VerificationComposer with all generators
     */
    public static @NonNull VerificationComposer create(@NonNull AnalysisContext context) {
        Objects.requireNonNull(context, "context must not be null");

        LOGGER.info("Creating VerificationComposer with all phase generators");

        // The logic is fixed to QF_AUFLIA, which allows arrays, uninterpreted functions and linear
        // integer arithmetic but no quantifiers.
        SmtLibBuilder smtBuilder = new SmtLibBuilder()
                .setLogic("QF_AUFLIA");  // Quantifier-Free Array-UF-LIA

        // Initialize all generators
        ControlFlowVCGenerator cfGen = new ControlFlowVCGenerator(context, context.getTypes());
        OOPVCGenerator oopGen = OOPVCGenerator.create(context);
        ArrayVCGenerator arrayGen = ArrayVCGenerator.create(context);
        FunctionalVCGenerator functionalGen = FunctionalVCGenerator.create(context);
        GenericVCGenerator genericGen = GenericVCGenerator.create(context);
        GapFeaturesVCGenerator gapFeaturesGen = GapFeaturesVCGenerator.create(context);
        V1V2IntegrationVerifier integrationVerifier = V1V2IntegrationVerifier.create(context);
        ConcurrencyVCGenerator concurrencyGen = ConcurrencyVCGenerator.create(context);

        return new Builder()
                .withContext(context)
                .withSmtLibBuilder(smtBuilder)
                .withControlFlowGenerator(cfGen)
                .withOOPGenerator(oopGen)
                .withArrayGenerator(arrayGen)
                .withFunctionalGenerator(functionalGen)
                .withGenericGenerator(genericGen)
                .withGapFeaturesGenerator(gapFeaturesGen)
                .withIntegrationVerifier(integrationVerifier)
                .withConcurrencyVCGenerator(concurrencyGen)
                .build();
    }

    /**
     * Creates a builder for fine-grained control over which generators to include.
     *
     * @return New Builder instance
     */
    public static @NonNull Builder builder() {
        return new Builder();
    }

    /**
     * Verifies a compilation unit by executing all applicable VC generators.
     *
     * <p>This is the main entry point for the verification workflow:</p>
     * <ol>
     *   <li>Scan for all methods in the compilation unit</li>
     *   <li>For each method, execute all applicable generators</li>
     *   <li>Collect all VCs with metadata from all phases</li>
     *   <li>Aggregate warnings from all phases</li>
     *   <li>Detect feature interactions</li>
     *   <li>Generate an SMT-LIB encoding per method</li>
     *   <li>Collect performance metrics</li>
     *   <li>Return comprehensive VerificationUnit</li>
     * </ol>
     *
     * @param cu Compilation unit tree
     * @return Complete verification unit with all VCs, warnings, metrics, and SMT-LIB encoding
     * @throws NullPointerException if cu is null
     */
    public @NonNull VerificationUnit verifyCompilationUnit(@NonNull CompilationUnitTree cu) {
        Objects.requireNonNull(cu, "cu must not be null");

        String sourceFile = cu.getSourceFile().getName();
        LOGGER.info("Verifying compilation unit: {}", sourceFile);

        // Wall-clock time covers method scanning, every phase, SMT-LIB generation and metric
        // building, but not the integration check run afterwards.
        long startTime = System.currentTimeMillis();

        // Collect all methods from the compilation unit
        MethodCollector collector = new MethodCollector();
        // The collector is a fresh instance per call because it keeps the enclosing-class state
        // and the method list while it scans.
        collector.scan(cu, null);
        List<MethodWithClass> methods = collector.getMethods();

        LOGGER.debug("Found {} methods in compilation unit", methods.size());

        // Verify each method
        List<MethodVerificationUnit> methodUnits = new ArrayList<>();
        WarningAggregator warningAggregator = new WarningAggregator();
        Map<String, String> smtEncodings = new LinkedHashMap<>();
        Map<String, Long> phaseTimings = new LinkedHashMap<>();

        for (var methodWithClass : methods) {
            MethodVerificationUnit methodUnit = verifyMethod(
                    methodWithClass.method(),
                    methodWithClass.enclosingClass(),
                    cu,
                    warningAggregator,
                    phaseTimings
            );
            methodUnits.add(methodUnit);

            // Generate SMT-LIB encoding for this method
            String methodSmtLib = generateSmtLibOutput(methodUnit);
            // Keys are bare method names; a repeated name gets its position in the method list
            // appended, so every method's encoding is kept.
            String smtKey = methodWithClass.method().getName().toString();
            if (smtEncodings.containsKey(smtKey)) {
                smtKey = smtKey + "#" + methodUnits.size();
            }
            smtEncodings.put(smtKey, methodSmtLib);
        }

        // Build performance metrics
        long endTime = System.currentTimeMillis();
        long totalTime = endTime - startTime;
        int totalVCs = methodUnits.stream()
                .mapToInt(MethodVerificationUnit::totalVCCount)
                .sum();

        // phaseTimings holds per-phase totals summed across all methods, not per-method values.
        PerformanceMetrics metrics = new PerformanceMetrics(totalTime, totalVCs, phaseTimings);

        // Create verification unit
        VerificationUnit result = new VerificationUnit(
                sourceFile,
                List.copyOf(methodUnits),
                warningAggregator.getAggregatedWarnings(),
                metrics,
                Map.copyOf(smtEncodings)
        );

        // Cross-feature integration verification
        if (integrationVerifier != null) {
            // The integration verifier needs the full per-method result first, so the unit is
            // built once, checked, then rebuilt with the extra warnings.
            IntegrationVerificationResult integrationResult = integrationVerifier.verifyIntegration(cu, result, context);

            // Add integration issues as warnings
            for (IntegrationIssue issue : integrationResult.issues()) {
                warningAggregator.addWarning(issue.toWarning());
            }

            LOGGER.info("v1.1 + v2.0 integration: {} combinations verified, {} issues",
                    integrationResult.combinationCount(), integrationResult.issueCount());

            // Rebuild result with integration warnings
            result = new VerificationUnit(
                    sourceFile,
                    List.copyOf(methodUnits),
                    warningAggregator.getAggregatedWarnings(),  // Now includes integration warnings
                    metrics,
                    Map.copyOf(smtEncodings)
            );
        }

        LOGGER.info("Verification complete for {}: {} methods, {} VCs, {} warnings, {}ms",
                sourceFile, methodUnits.size(), totalVCs, result.warningCount(), totalTime);

        // Log phase timings at debug level
        logPhaseTimings(phaseTimings);

        return result;
    }

    /**
     * Verifies concurrency properties for a class.
     *
     * <p>Returns an empty result if no ConcurrencyVCGenerator is configured.</p>
     *
     * @param classTree The class to verify
     * @param cu The compilation unit containing the class
     * @return ConcurrencyVerificationResult with all properties and warnings
     * @throws NullPointerException if classTree or cu is null
     */
    public @NonNull ConcurrencyVerificationResult verifyConcurrency(
            @NonNull ClassTree classTree,
            @NonNull CompilationUnitTree cu) {
        Objects.requireNonNull(classTree, "classTree must not be null");
        Objects.requireNonNull(cu, "cu must not be null");

        // Concurrency is checked per class and apart from verifyCompilationUnit; a missing
        // generator gives an empty result rather than null.
        if (concurrencyGen == null) {
            return ConcurrencyVerificationResult.empty();
        }

        return concurrencyGen.verifyConcurrency(classTree, cu);
    }

    /**
     * Verifies a single method by executing all applicable VC generators.
     *
     * @param method Method tree
     * @param enclosingClass Enclosing class tree (may be null)
     * @param cu Compilation unit tree
     * @param warningAggregator Warning aggregator for collecting warnings
     * @param phaseTimings Mutable map for collecting phase timings
     * @return Method verification unit with all phase results and combined VCs
     */
    private @NonNull MethodVerificationUnit verifyMethod(
            @NonNull MethodTree method,
            @Nullable ClassTree enclosingClass,
            @NonNull CompilationUnitTree cu,
            @NonNull WarningAggregator warningAggregator,
            @NonNull Map<String, Long> phaseTimings) {

        String methodName = method.getName().toString();
        LOGGER.debug("Verifying method: {}", methodName);

        SourceLocation location = getSourceLocation(method, cu);
        List<PhaseResult> phaseResults = new ArrayList<>();

        // Control flow verification
        if (controlFlowGen != null) {
            // executeSafely gives each phase a PhaseResult, so the method result holds one entry
            // per phase.
            PhaseResult cfResult = phaseExecutor.executeSafely("ControlFlow", "CF", () -> {
                var cfVerification = controlFlowGen.generateVCs(method);
                return PhaseExecutor.fromControlFlow(cfVerification);
            });
            phaseResults.add(cfResult);
            accumulatePhaseTimings(phaseTimings, cfResult);
        } else {
            // Disabled phases still add an empty result, so every method has six phase results in
            // the same order and the breakdown and interaction detection see every phase.
            phaseResults.add(PhaseResult.empty("ControlFlow", "CF", 0L));
        }

        // OOP verification (requires an enclosing class)
        if (oopGen != null && enclosingClass != null) {
            PhaseResult oopResult = phaseExecutor.executeSafely("OOP", "METH", () -> {
                var oopVerification = oopGen.verifyMethod(method, enclosingClass);
                return PhaseExecutor.fromOOP(oopVerification);
            });
            phaseResults.add(oopResult);
            accumulatePhaseTimings(phaseTimings, oopResult);
        } else {
            phaseResults.add(PhaseResult.empty("OOP", "METH", 0L));
        }

        // Array specifications
        if (arrayGen != null) {
            PhaseResult arrResult = phaseExecutor.executeSafely("Arrays", "ARR", () -> {
                var arrVerification = arrayGen.verifyMethod(method);
                return PhaseExecutor.fromArray(arrVerification);
            });
            phaseResults.add(arrResult);
            accumulatePhaseTimings(phaseTimings, arrResult);
        } else {
            phaseResults.add(PhaseResult.empty("Arrays", "ARR", 0L));
        }

        // Functional verification (lambdas)
        if (functionalGen != null) {
            PhaseResult funcResult = phaseExecutor.executeSafely("Functional", "LAMB", () -> {
                var funcVerification = functionalGen.verifyMethod(method);
                return PhaseExecutor.fromFunctional(funcVerification);
            });
            phaseResults.add(funcResult);
            accumulatePhaseTimings(phaseTimings, funcResult);
        } else {
            phaseResults.add(PhaseResult.empty("Functional", "LAMB", 0L));
        }

        // Generic methods
        if (genericGen != null) {
            PhaseResult genResult = phaseExecutor.executeSafely("Generics", "GEN", () -> {
                var genVerification = genericGen.verifyMethod(method);
                return PhaseExecutor.fromGeneric(genVerification);
            });
            phaseResults.add(genResult);
            accumulatePhaseTimings(phaseTimings, genResult);
        } else {
            phaseResults.add(PhaseResult.empty("Generics", "GEN", 0L));
        }

        // Gap features
        if (gapFeaturesGen != null) {
            PhaseResult gapResult = phaseExecutor.executeSafely("GapFeatures", "GAP", () -> {
                var gapVerification = gapFeaturesGen.verifyMethod(method, cu, context);
                return PhaseExecutor.fromGapFeatures(gapVerification);
            });
            phaseResults.add(gapResult);
            accumulatePhaseTimings(phaseTimings, gapResult);
        } else {
            phaseResults.add(PhaseResult.empty("GapFeatures", "GAP", 0L));
        }

        // Collect all warnings from all phases
        for (PhaseResult result : phaseResults) {
            // Warnings are added per method into one shared aggregator, so a duplicate in a later
            // method is dropped by its deduplication key.
            warningAggregator.addWarnings(result.warnings());
        }

        // Detect feature interactions; HANDLED ones are only logged
        List<FeatureInteraction> interactions = featureInteractionDetector.detectInteractions(
                method, phaseResults);
        for (FeatureInteraction interaction : interactions) {
            // Only unhandled interactions become warnings, placed at the method's start location.
            if (interaction.severity() != InteractionSeverity.HANDLED) {
                warningAggregator.addWarning(interaction.toWarning(location));
            } else {
                LOGGER.debug("Feature interaction (HANDLED): {}", interaction.description());
            }
        }

        // Combine all VCs with metadata
        List<VCWithMetadata> allVCs = vcCombiner.combineWithMetadata(phaseResults, location);

        // Extract inferred contracts (currently always empty)
        InferredContracts inferredContracts = extractInferredContracts(phaseResults);

        return new MethodVerificationUnit(
                methodName,
                location,
                phaseResults,
                allVCs,
                inferredContracts
        );
    }

    /**
     * Accumulates phase timings for reporting.
     *
     * @param phaseTimings Mutable map to accumulate timings
     * @param phaseResult Phase result with timing information
     */
    private void accumulatePhaseTimings(
            @NonNull Map<String, Long> phaseTimings,
            @NonNull PhaseResult phaseResult) {
        // Accumulate timings across multiple methods
        phaseTimings.merge(phaseResult.phaseName(), phaseResult.durationMs(), Long::sum);
    }

    /**
     * Extracts inferred contracts from phase results.
     *
     * <p>Currently no contracts are extracted; empty contracts are returned.</p>
     *
     * @param phaseResults Phase results to extract contracts from
     * @return InferredContracts (currently always empty)
     */
    private InferredContracts extractInferredContracts(List<PhaseResult> phaseResults) {
        // The phase results are ignored and every method gets the shared EMPTY contracts.
        return InferredContracts.EMPTY;
    }

    /**
     * Gets source location for a method tree.
     *
     * @param method Method tree
     * @param cu Compilation unit tree
     * @return Source location with line/column information
     */
    private SourceLocation getSourceLocation(MethodTree method, CompilationUnitTree cu) {
        // Use trees when available for precise source positions
        if (context.getTrees() != null) {
            // Any failure while reading positions is logged at trace level and falls back to the
            // unknown location instead of aborting the method.
            try {
                long pos = context.getTrees().getSourcePositions().getStartPosition(cu, method);
                // A negative start position means it is not known, so the fallback location is
                // used.
                if (pos >= 0) {
                    String sourceFile = cu.getSourceFile().getName();
                    // The line map returns long values, cast to int for SourceLocation.
                    int line = (int) cu.getLineMap().getLineNumber(pos);
                    int column = (int) cu.getLineMap().getColumnNumber(pos);
                    return SourceLocation.of(sourceFile, line, column);
                }
            } catch (Exception e) {
                LOGGER.trace("Could not get source position: {}", e.getMessage());
            }
        }

        // Fallback to default location
        return SourceLocation.of(cu.getSourceFile().getName(), -1, -1);
    }

    /**
     * Generates SMT-LIB output for a method.
     *
     * <p>This includes:</p>
     * <ul>
     *   <li>Header comments (method name, VC count)</li>
     *   <li>Logic declaration (QF_AUFLIA - Quantifier-Free Array-UF-LIA)</li>
     *   <li>Per-phase VC breakdown comments</li>
     *   <li>All verification conditions as assertions</li>
     *   <li>check-sat command</li>
     *   <li>get-model for counterexample</li>
     * </ul>
     *
     * @param methodUnit Method verification unit
     * @return SMT-LIB output string
     */
    private String generateSmtLibOutput(MethodVerificationUnit methodUnit) {
        StringBuilder sb = new StringBuilder();

        // Header
        sb.append("; SMT-LIB encoding for method: ").append(methodUnit.methodName()).append("\n");
        sb.append("; Generated by Java-FV VerificationComposer\n");
        sb.append("; Total VCs: ").append(methodUnit.totalVCCount()).append("\n");
        sb.append("\n");

        // Logic declaration (QF_AUFLIA: Quantifier-Free Array-UF-LIA)
        sb.append("(set-logic QF_AUFLIA)\n");
        sb.append("\n");

        // Phase breakdown comments
        sb.append("; Phase VCs breakdown:\n");
        // This block is made only of ";" comment lines, so the solver ignores the breakdown;
        // disabled phases show as 0 VCs.
        for (PhaseResult phase : methodUnit.phaseResults()) {
            sb.append(";   ").append(phase.phaseName())
                    .append(" (").append(phase.requirementPrefix()).append("): ")
                    .append(phase.vcCount()).append(" VCs, ")
                    .append(phase.durationMs()).append("ms\n");
        }
        sb.append("\n");

        // Variable declarations section; no declarations are emitted yet
        sb.append("; Variable declarations\n");
        Set<String> variables = new HashSet<>();
        for (VCWithMetadata vc : methodUnit.allVCs()) {
            String smtLib = vc.toSmtLib();
        }
        sb.append("\n");

        // Verification conditions
        sb.append("; Verification conditions\n");
        // VC numbers start at 1 and follow the combiner's order.
        int vcIndex = 0;
        for (VCWithMetadata vc : methodUnit.allVCs()) {
            vcIndex++;
            sb.append("; VC ").append(vcIndex).append(": ")
                    .append(vc.phaseOrigin()).append(" ")
                    .append(vc.requirementId()).append("\n");
            // Each VC is asserted as it is, with no negation; a sat answer and model come from
            // that conjunction.
            sb.append("(assert ").append(vc.toSmtLib()).append(")\n");
        }
        sb.append("\n");

        // Check satisfiability
        sb.append("; Check satisfiability\n");
        sb.append("(check-sat)\n");
        // get-model is only valid after a sat answer, so solvers report an error for it on unsat.
        sb.append("(get-model)\n");

        return sb.toString();
    }

    /**
     * Logs phase timing breakdown at debug level.
     *
     * @param phaseTimings Phase timing map
     */
    private void logPhaseTimings(@NonNull Map<String, Long> phaseTimings) {
        if (LOGGER.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder("Phase timing breakdown:\n");
            phaseTimings.forEach((phase, time) ->
                    sb.append("  ").append(phase).append(": ").append(time).append("ms\n"));
            LOGGER.debug(sb.toString());
        }
    }

    /**
     * Helper class to collect all methods from a compilation unit.
     */
    private static class MethodCollector extends TreeScanner<Void, Void> {
        private final List<MethodWithClass> methods = new ArrayList<>();
        private ClassTree currentClass = null;

        List<MethodWithClass> getMethods() {
            return Collections.unmodifiableList(methods);
        }

        @Override
        public Void visitClass(ClassTree node, Void unused) {
            // The outer class is restored after a nested class is scanned, so methods after an
            // inner class still point to the right outer class.
            ClassTree previousClass = currentClass;
            currentClass = node;
            Void result = super.visitClass(node, unused);
            currentClass = previousClass;
            return result;
        }

        @Override
        public Void visitMethod(MethodTree node, Void unused) {
            // super.visitMethod still runs so classes declared inside method bodies are scanned as
            // well; their methods are tied to that local class.
            methods.add(new MethodWithClass(node, currentClass));
            return super.visitMethod(node, unused);
        }
    }

    /**
     * Method tree with its enclosing class.
     */
    public record MethodWithClass(
            @NonNull MethodTree method,
            @Nullable ClassTree enclosingClass
    ) {
        public MethodWithClass {
            Objects.requireNonNull(method, "method must not be null");
            // enclosingClass may be null
        }
    }

    /**
     * Aggregates warnings from all phases, deduplicates, and sorts by severity/location.
     */
    private static class WarningAggregator {
        private final List<Warning> warnings = new ArrayList<>();
        private final Set<String> seenKeys = new HashSet<>();

        void addWarning(Warning warning) {
            String key = warning.deduplicationKey();
            // The first warning seen for a key wins, and later warnings with the same key are
            // dropped whatever their severity.
            if (!seenKeys.contains(key)) {
                seenKeys.add(key);
                warnings.add(warning);
            }
        }

        void addWarnings(List<Warning> newWarnings) {
            newWarnings.forEach(this::addWarning);
        }

        List<AggregatedWarning> getAggregatedWarnings() {
            // Sort by severity (descending) then by line number
            return warnings.stream()
                    .sorted(Comparator.comparing(Warning::severity).reversed()
                            .thenComparing(w -> w.sourceLocation().line()))
                    .map(Warning::toAggregated)
                    .toList();
        }
    }

    // Getters for accessing generators and components

    public @NonNull AnalysisContext getContext() {
        return context;
    }

    public @NonNull SmtLibBuilder getBuilder() {
        return builder;
    }

    public @Nullable ControlFlowVCGenerator getControlFlowGenerator() {
        return controlFlowGen;
    }

    public @Nullable OOPVCGenerator getOOPGenerator() {
        return oopGen;
    }

    public @Nullable ArrayVCGenerator getArrayGenerator() {
        return arrayGen;
    }

    public @Nullable FunctionalVCGenerator getFunctionalGenerator() {
        return functionalGen;
    }

    public @Nullable GenericVCGenerator getGenericGenerator() {
        return genericGen;
    }

    /**
     * Gets the gap features generator (GapFeaturesVCGenerator).
     *
     * @return GapFeaturesVCGenerator (may be null if not configured)
     */
    public @Nullable GapFeaturesVCGenerator getGapFeaturesGenerator() {
        return gapFeaturesGen;
    }

    /**
     * Gets the integration verifier.
     *
     * @return V1V2IntegrationVerifier (may be null if not configured)
     */
    public @Nullable V1V2IntegrationVerifier getIntegrationVerifier() {
        return integrationVerifier;
    }

    /**
     * Gets the feature interaction detector for cross-phase analysis.
     *
     * @return Feature interaction detector
     */
    public @NonNull FeatureInteractionDetector getFeatureInteractionDetector() {
        return featureInteractionDetector;
    }

    /**
     * Gets the concurrency verification generator.
     *
     * @return ConcurrencyVCGenerator (may be null if not configured)
     */
    public @Nullable ConcurrencyVCGenerator getConcurrencyVCGenerator() {
        return concurrencyGen;
    }

    private int countEnabledGenerators() {
        int count = 0;
        if (controlFlowGen != null) count++;
        if (oopGen != null) count++;
        if (arrayGen != null) count++;
        if (functionalGen != null) count++;
        if (genericGen != null) count++;
        if (gapFeaturesGen != null) count++;
        return count;
    }

    @Override
    public String toString() {
        return String.format("VerificationComposer{generators=%d}", countEnabledGenerators());
    }
}
