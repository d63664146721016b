package io.github.cydebex.javafv.smtlib;

import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.DominanceViolation;
import io.github.cydebex.javafv.analyzer.EffectInfo;
import io.github.cydebex.javafv.analyzer.ForkInfo;
import io.github.cydebex.javafv.analyzer.GuardExceptionInfo;
import io.github.cydebex.javafv.analyzer.NestedNullTracker;
import io.github.cydebex.javafv.analyzer.OutOfScopeAccess;
import io.github.cydebex.javafv.analyzer.PatternSwitchAnalysisPipeline;
import io.github.cydebex.javafv.analyzer.PatternSwitchInfo;
import io.github.cydebex.javafv.analyzer.PostconditionInfo;
import io.github.cydebex.javafv.analyzer.PreconditionInfo;
import io.github.cydebex.javafv.analyzer.RangeInfo;
import io.github.cydebex.javafv.analyzer.RecordPatternInfo;
import io.github.cydebex.javafv.analyzer.ScopeBinding;
import io.github.cydebex.javafv.analyzer.ScopedValueInfo;
import io.github.cydebex.javafv.analyzer.StructuredConcurrencyInfo;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link SmtLibGenerator}.
 *
 * <p>This implementation wires together the specialized encoders to generate
 * SMT-LIB files for methods, loops, pattern switches, concurrency and
 * memory safety. Loop translation currently produces only a structural scaffold.
 *
 * <p><b>Example Usage:</b>
 * <pre>{@code
 * SmtLibGenerator generator = new DefaultSmtLibGenerator();
 *
 * // Generate verification conditions for a method
 * SmtLibFile file = generator.translateMethod(targetMethod, context);
 *
 * System.out.println("Generated " + file.getAssertionCount() + " assertions");
 * }</pre>
 *
 * @see SmtLibGenerator
 * @see SmtLibFile
 * @see SmtLibBuilder
 * @see VCGenerator
 */
public final class DefaultSmtLibGenerator implements SmtLibGenerator {

    /**
     * Logger for generator operations.
     *
     * <p>Debug level includes all expression translations (increases log size).
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultSmtLibGenerator.class);

    /**
     * SMT-LIB logic set on every generated file.
     */
    private final String defaultLogic;

    /**
     * Whether to produce unsat cores.
     *
     * <p>Unsat cores help identify which assertions caused verification failure.
     */
    private final boolean produceUnsatCores;

    /**
     * Whether to enable edge case checks.
     */
    private final boolean enableEdgeCaseChecks;

    /**
     * Maps Java types to SMT-LIB sorts for {@link #mapJavaType(TypeMirror)}.
     */
    private final TypeSortMapper typeSortMapper;

    /**
     * Null safety encoder for null reference checks.
     */
    private final NullSafetyEncoder nullSafetyEncoder;

    /**
     * Type constraint generator; never initialized (always null).
     */
    private final TypeConstraintGenerator typeConstraintGenerator;

    /**
     * Type hierarchy encoder; never initialized (always null).
     */
    private final TypeHierarchyEncoder typeHierarchyEncoder;

    /**
     * Whether to use bounded arithmetic.
     *
     * <p>Disabled by default; passed to the {@link TypeSortMapper} created for each method translation.
     */
    private boolean useBoundedArithmetic = false;

    /**
     * Whether to enable null safety checks.
     *
     * <p>Enabled by default; passed to the {@link NullSafetyEncoder} instances.
     */
    private boolean enableNullSafetyChecks = true;

    /**
     * Creates a new generator with default settings.
     *
     * <p>Default settings:
     * <ul>
     *   <li>Logic: QF_LIA (Quantifier-Free Linear Integer Arithmetic)</li>
     *   <li>Unsat cores: enabled</li>
     *   <li>Edge case checks: enabled</li>
     * </ul>
     */
    public DefaultSmtLibGenerator() {
        // Delegates to the full constructor with logic QF_LIA, unsat cores on and edge case checks
        // on.
        this("QF_LIA", true, true);
    }

    /**
     * Creates a new generator with specified logic and unsat core setting.
     *
     * @param logic the SMT-LIB logic to use (non-null)
     * @param produceUnsatCores whether to produce unsat cores
     * @throws NullPointerException if logic is null
     */
    public DefaultSmtLibGenerator(@NonNull final String logic, final boolean produceUnsatCores) {
        // Edge case checks default to enabled when only logic and unsat cores are given.
        this(logic, produceUnsatCores, true);
    }

    /**
     * Creates a new generator with full configuration.
     *
     * @param logic the SMT-LIB logic to use (non-null)
     * @param produceUnsatCores whether to produce unsat cores
     * @param enableEdgeCaseChecks whether to enable edge case checks
     * @throws NullPointerException if logic is null
     */
    public DefaultSmtLibGenerator(@NonNull final String logic, final boolean produceUnsatCores,
                                  final boolean enableEdgeCaseChecks) {
        // Fails fast on a null logic, before any field is assigned, so a generator never exists
        // with no logic to put on its files.
        this.defaultLogic = Objects.requireNonNull(logic, "logic must not be null");
        this.produceUnsatCores = produceUnsatCores;
        this.enableEdgeCaseChecks = enableEdgeCaseChecks;

        // Initialize encoders
        // Note: SmtLibBuilder instances are created per method translation
        final SmtLibBuilder tempBuilder = new SmtLibBuilder();
        // Field initializers run before the constructor body, so this mapper and the encoder below
        // always see the defaults (unbounded arithmetic, null checks on); later setter calls never
        // reach these two instances.
        this.typeSortMapper = new TypeSortMapper(useBoundedArithmetic);
        // Bound to a throwaway builder that nothing builds, so anything this encoder writes never
        // reaches a generated file.
        this.nullSafetyEncoder = new NullSafetyEncoder(tempBuilder, enableNullSafetyChecks);

        // These encoders require a builder and are not created here
        this.typeConstraintGenerator = null;
        this.typeHierarchyEncoder = null;
    }

    @Override
    @NonNull
    public SmtLibFile translateMethod(
            @NonNull final MethodTree method,
            @NonNull final AnalysisContext context) {
        Objects.requireNonNull(method, "method must not be null");
        Objects.requireNonNull(context, "context must not be null");

        final String methodName = method.getName().toString();
        final String className = getClassName(method);

        LOGGER.debug("Translating method: {}", methodName);

        // Create SMT-LIB context
        final SmtLibContext smtContext = SmtLibContext.create(context);

        // Get precondition and postcondition info from analyzers
        final PreconditionInfo preInfo = smtContext.getPreconditionInfo(method);
        final PostconditionInfo postInfo = smtContext.getPostconditionInfo(method);

        LOGGER.info("Retrieved {} preconditions, {} postconditions for method {}",
                    preInfo.getRequiresClauses().size(),
                    postInfo.getEnsuresClauses().size(),
                    methodName);

        // Create SMT-LIB builder
        final SmtLibBuilder builder = createBuilder();

        // Set logic
        builder.setLogic(defaultLogic);

        // Create encoders sharing this method's builder
        final SSAEncoder ssaEncoder = new SSAEncoder();
        // Built fresh on each call so the current useBoundedArithmetic value applies; the field
        // mapper keeps the value it had at construction.
        final TypeSortMapper typeSortMapper = new TypeSortMapper(useBoundedArithmetic);
        // Must share this method's builder so its null checks land in the same SMT-LIB output as
        // the verification conditions.
        final NullSafetyEncoder nullEncoder = new NullSafetyEncoder(builder, enableNullSafetyChecks);
        final ArrayTranslator arrayTranslator = new ArrayTranslator(builder);
        final TypeHierarchyEncoder hierarchyEncoder = new TypeHierarchyEncoder(builder);
        // Every encoder here shares one builder, so what each one emits goes into a single file in
        // the order the encoders are called.
        final TypeConstraintGenerator constraintGen = new TypeConstraintGenerator(
            builder, typeSortMapper, nullEncoder, arrayTranslator, hierarchyEncoder
        );

        // Create method-specific encoders with correct builder
        final MethodParameterEncoder paramEncoder = new MethodParameterEncoder(
            builder,
            typeSortMapper,
            constraintGen,
            ssaEncoder
        );

        final PreconditionEncoder preEncoder = new PreconditionEncoder(
            builder,
            produceUnsatCores
        );

        // Create PostconditionEncoder with result sort from return type
        final TypeKind returnTypeKind = getReturnType(method);
        // The result sort comes from the return kind, which is VOID when there is no return type
        // tree and INT otherwise, so the postcondition encoder types the result as int-like for
        // any non-void method. The sort is only computed here: VCGenerator.generateVC declares
        // result, and declaring it here as well gave a duplicate declaration.
        final SmtLibSort resultSort = returnTypeKind == TypeKind.VOID
            ? SmtLibSort.BOOL : typeSortMapper.mapType(returnTypeKind);
        final PostconditionEncoder postEncoder = new PostconditionEncoder(
            builder,
            ssaEncoder,
            resultSort
        );

        // Unsat core naming is passed through, so assertion names stay in step with the
        // precondition encoder, which gets the same flag.
        final VCGenerator vcGenerator = new VCGenerator(
            builder, preEncoder, postEncoder, paramEncoder, produceUnsatCores
        );

        // Generate verification conditions
        // VCGenerator will build directly on the provided builder
        vcGenerator.generateVC(method, preInfo, postInfo, context);

        // Build the final SMT-LIB content from the builder
        final String smtLibContent = builder.build();

        // Build SmtLibFile
        final SmtLibFile.Builder fileBuilder = SmtLibFile.builder(methodName, className)
            .setLogic(defaultLogic);

        // Record declared variables
        for (final VariableTree param : method.getParameters()) {
            // Only parameter names are recorded; locals and SSA versions made during VC generation
            // are not listed as declared.
            fileBuilder.addDeclaredVariable(param.getName().toString());
        }

        // Record source locations for assertions
        // Note: Actual assertion names are generated by VCGenerator internally
        // We record approximate locations for debugging
        recordSourceLocation(fileBuilder, method, "method_" + methodName, context);

        // Record locations for each precondition
        int preCount = preInfo.getRequiresClauses().size();
        // Indices start at 1, so with three requires clauses the names are pre_1, pre_2 and pre_3;
        // all of them record the method's own position, not the clause's.
        for (int i = 1; i <= preCount; i++) {
            // Every precondition gets the method node's location, so these entries point at the
            // method, not at the individual clause.
            recordSourceLocation(fileBuilder, method, "pre_" + i, context);
        }

        // Content is set last, after all names and locations, from the builder's output already
        // built above.
        final SmtLibFile file = fileBuilder
            .setContent(smtLibContent)
            .build();

        LOGGER.debug("Generated SMT-LIB file with {} assertions for method {}",
            file.getAssertionCount(), methodName);

        return file;
    }

    @Override
    @NonNull
    public SmtLibFile translateLoop(
            @NonNull final Tree loop,
            @NonNull final AnalysisContext context) {
        Objects.requireNonNull(loop, "loop must not be null");
        Objects.requireNonNull(context, "context must not be null");

        LOGGER.debug("Translating loop: {} (Phase 1 stub)", loop.getKind());

        // Create SMT-LIB context
        final SmtLibContext smtContext = SmtLibContext.create(context);

        // Create SMT-LIB builder
        final SmtLibBuilder builder = createBuilder();

        // Set logic
        builder.setLogic(defaultLogic);

        // Generate comment indicating this is a stub
        builder.comment("Loop: " + loop.getKind());
        // The file holds no real loop semantics; only a trivially true assertion follows, so the
        // solver result says nothing about the loop.
        builder.comment("Phase 1: Structural scaffold only");

        // Loop-related analysis info is only extracted for logging
        final RangeInfo rangeInfo = smtContext.getRangeInfo(loop);
        // Range and effect info are fetched only for the debug log below; neither shapes the
        // emitted SMT-LIB.
        final EffectInfo effectInfo = smtContext.getEffectInfo(loop);

        LOGGER.debug("Loop range info: {}, effect info: {}", rangeInfo, effectInfo);

        builder.comment("Loop variables: Phase 2");
        builder.comment("Loop invariants: Phase 5");

        // Placeholder: a trivial assertion of true
        final SmtLibTerm trueTerm = SmtLibTerm.constant("true", SmtLibSort.BOOL);
        // A single true assertion makes the check-sat below always satisfiable and gives the file
        // an assertion count of at least one.
        builder.addAssert(trueTerm);

        // Add check-sat command
        builder.checkSat();

        // Generate SMT-LIB content
        final String smtLibContent = builder.build();

        // Build SmtLibFile
        final SmtLibFile file = SmtLibFile.builder("loop", "unknown")
            .setLogic(defaultLogic)
            .setContent(smtLibContent)
            .build();

        LOGGER.debug("Generated SMT-LIB file for loop with {} assertions", file.getAssertionCount());

        return file;
    }

    @Override
    @NonNull
    public SmtLibTerm translateExpression(
            @NonNull final ExpressionTree expr,
            @NonNull final AnalysisContext context) {
        Objects.requireNonNull(expr, "expr must not be null");
        Objects.requireNonNull(context, "context must not be null");

        LOGGER.debug("Translating expression: {}", expr.getKind());

        // Create SMT-LIB context
        final SmtLibContext smtContext = SmtLibContext.create(context);

        // Create SMT-LIB builder (temporary, may not be used in this implementation)
        final SmtLibBuilder builder = createBuilder();

        // Create SSA encoder for variable versioning
        final SSAEncoder ssaEncoder = new SSAEncoder();

        // Create expression translator
        final ExpressionTranslator expressionTranslator = createExpressionTranslator(smtContext, builder, ssaEncoder);

        // Translate the expression
        final SmtLibTerm result = expressionTranslator.translate(expr);

        LOGGER.debug("Expression translated to: {}", result.toSmtLib());

        return result;
    }

    @Override
    @NonNull
    public SmtLibTerm translateCondition(
            @NonNull final ExpressionTree condition,
            @NonNull final AnalysisContext context) {
        Objects.requireNonNull(condition, "condition must not be null");
        Objects.requireNonNull(context, "context must not be null");

        LOGGER.debug("Translating condition: {}", condition.getKind());

        // Translate as expression
        final SmtLibTerm result = translateExpression(condition, context);

        // Verify result is boolean sort
        if (!result.getSort().equals(SmtLibSort.BOOL)) {
            // Non-boolean results are rejected, for example an int-valued expression used where a
            // condition is expected.
            throw new IllegalArgumentException(
                "Condition must translate to BOOL sort, got: " + result.getSort());
        }

        LOGGER.debug("Condition translated to: {}", result.toSmtLib());

        return result;
    }

    @Override
    @NonNull
    public SmtLibBuilder createBuilder() {
        // A new builder every time; callers share nothing through it, and no per-generator state
        // is kept.
        return new SmtLibBuilder();
    }

    /**
     * Encode pattern switches for verification.
     *
     * <p>For each analysis result this encodes the switch with
     * {@link PatternSwitchEncoder} (using {@link PatternBindingEncoder} and
     * {@link GuardEncoder}), and emits the ACSL contract from
     * {@link PatternContractGenerator}, dominance violations and contract
     * warnings as comments.
     *
     * @param results list of pattern switch analysis results (non-null)
     * @return SMT-LIB code for pattern matching, or an empty string if there are no results
     * @throws NullPointerException if results is null
     */
    @NonNull
    public String encodePatternSwitches(@NonNull final List<PatternSwitchAnalysisPipeline.PatternSwitchAnalysisResult> results) {
        Objects.requireNonNull(results, "results");

        if (results.isEmpty()) {
            // An empty list yields an empty string, not a file with logic and check-sat, so
            // callers can tell there was nothing to encode.
            return "";
        }

        final SmtLibBuilder builder = createBuilder();
        // All switches share one builder and one logic, so together they make one script with a
        // single check-sat at the end.
        builder.setLogic(defaultLogic);

        // Initialize pattern matching encoders
        final PatternBindingEncoder bindingEncoder = new PatternBindingEncoder(builder);
        final GuardEncoder guardEncoder = new GuardEncoder(builder);
        final PatternSwitchEncoder switchEncoder = new PatternSwitchEncoder(
                builder,
                bindingEncoder,
                guardEncoder);

        // Initialize contract generator for ACSL annotations
        final PatternContractGenerator contractGenerator = new PatternContractGenerator();

        // Process each pattern switch
        for (int i = 0; i < results.size(); i++) {
            final PatternSwitchAnalysisPipeline.PatternSwitchAnalysisResult result = results.get(i);
            final PatternSwitchInfo switchInfo = result.switchInfo();
            final List<GuardExceptionInfo> guardInfos = result.guardInfos();
            final Map<Integer, RecordPatternInfo> recordPatterns = result.recordPatterns();
            final Map<Integer, List<NestedNullTracker.NullLevelInfo>> nullLevels = result.nullLevels();

            // The zero-based index tags each section, so the first switch in results is shown as
            // "Pattern switch 0".
            builder.comment("=== Pattern switch " + i + " ===");

            // Encode pattern switch
            final PatternSwitchEncoder.PatternSwitchEncoding encoding =
                    switchEncoder.encode(
                            switchInfo,
                            guardInfos,
                            recordPatterns,
                            nullLevels,
                            Map.of(),
                            result.primitivePatterns()
                    );

            LOGGER.debug("Encoded pattern switch {}: selector={}, {} case conditions",
                    i, encoding.selectorVar(), encoding.caseConditions().size());

            // Generate ACSL annotations for pattern matching
            final PatternContractGenerator.PatternContract contract =
                    contractGenerator.generate(
                            switchInfo,
                            result.nullResult(),
                            result.dominanceViolations(),
                            guardInfos,
                            nullLevels,
                            result.redundancyViolations());

            // Emit ACSL preconditions as comments
            for (String precond : contract.preconditions()) {
                builder.comment("ACSL: " + precond);
            }

            // Emit ACSL postconditions as comments
            for (String postcond : contract.postconditions()) {
                builder.comment("ACSL: " + postcond);
            }

            // Emit warnings for dominance violations
            for (DominanceViolation violation : result.dominanceViolations()) {
                // Dominance violations are emitted only as comments; they add no assertion and
                // cannot change the solver result.
                builder.comment("WARNING: " + violation.reason() + ". " + violation.suggestedFix());
            }

            // Emit ACSL warnings
            for (String warning : contract.warnings()) {
                builder.comment(warning);
            }
        }

        // Add check-sat command
        builder.checkSat();

        return builder.build();
    }

    /**
     * Encode structured concurrency and scoped value analysis to SMT-LIB.
     *
     * <p>This method orchestrates concurrency verification:
     * <ol>
     *   <li>Encode StructuredTaskScope lifecycle (if present)</li>
     *   <li>Encode fork/join happens-before relationships</li>
     *   <li>Encode nested scope hierarchies</li>
     *   <li>Encode scoped value lifetimes</li>
     *   <li>Emit out-of-scope access violations as comments</li>
     * </ol>
     *
     * @param scInfo    structured concurrency analysis results (non-null)
     * @param svInfo    scoped value analysis results (non-null)
     * @return SMT-LIB encoding for concurrency verification, or an empty string if both are empty
     * @throws NullPointerException if any parameter is null
     */
    @NonNull
    public String encodeConcurrency(
            @NonNull final StructuredConcurrencyInfo scInfo,
            @NonNull final ScopedValueInfo svInfo) {
        Objects.requireNonNull(scInfo, "scInfo must not be null");
        Objects.requireNonNull(svInfo, "svInfo must not be null");

        if (scInfo.isEmpty() && svInfo.isEmpty()) {
            // Returns an empty string only when both inputs are empty; if either has content, a
            // full script with logic and check-sat is made.
            return "";
        }

        final SmtLibBuilder builder = createBuilder();
        builder.setLogic(defaultLogic);

        builder.comment("=== Concurrency Verification ===");

        // Encode structured concurrency if present
        if (!scInfo.isEmpty()) {
            // Structured concurrency is encoded before scoped values, so its section always comes
            // first in the script.
            encodeStructuredConcurrency(builder, scInfo);
        }

        // Encode scoped values if present
        if (!svInfo.isEmpty()) {
            encodeScopedValues(builder, svInfo);
        }

        // Add check-sat command
        builder.checkSat();

        return builder.build();
    }

    /**
     * Encode memory safety analysis results to SMT-LIB.
     *
     * <p>Emits the ACSL contract from {@link MemorySafetyContractGenerator}
     * as comments, followed by its SMT-LIB constraints and a check-sat command.
     *
     * @param result the memory safety analysis results (non-null)
     * @return SMT-LIB encoding for memory safety verification, or an empty string if the result is empty
     * @throws NullPointerException if result is null
     *
     * @see MemorySafetyContractGenerator for ACSL generation details
     */
    @NonNull
    public String encodeMemorySafety(@NonNull final MemorySafetyAnalysisResult result) {
        Objects.requireNonNull(result, "result must not be null");

        if (result.isEmpty()) {
            // Empty results give an empty string rather than a script with only a logic and
            // check-sat.
            return "";
        }

        final SmtLibBuilder builder = createBuilder();
        builder.setLogic(defaultLogic);

        builder.comment("=== Memory Safety Verification ===");

        // Generate ACSL contracts
        MemorySafetyContractGenerator contractGenerator = new MemorySafetyContractGenerator();
        String acslContract = contractGenerator.generate(result);

        // Emit ACSL contracts as comments
        if (!acslContract.isEmpty()) {
            // Each line of the contract becomes its own comment, trimmed, so a multi-line contract
            // cannot break out of the comment form.
            for (String line : acslContract.split("\n")) {
                builder.comment("ACSL: " + line.trim());
            }
        }

        // Encode memory safety constraints
        contractGenerator.encodeToSmt(result, builder);

        // Add check-sat command
        builder.checkSat();

        return builder.build();
    }

    /**
     * Encode structured concurrency information to SMT-LIB.
     *
     * <p>Implementation steps:
     * <ol>
     *   <li>Emit ACSL contracts as comments</li>
     *   <li>Encode scope lifecycle</li>
     *   <li>Encode fork/join happens-before ordering (if a join is present)</li>
     *   <li>Encode nested scopes</li>
     * </ol>
     */
    private void encodeStructuredConcurrency(
            @NonNull final SmtLibBuilder builder,
            @NonNull final StructuredConcurrencyInfo scInfo) {
        builder.comment("--- Structured Concurrency ---");

        // Generate ACSL contracts for scope
        StructuredConcurrencyContractGenerator contractGenerator =
                new StructuredConcurrencyContractGenerator();
        String acslContract = contractGenerator.generate(scInfo);

        // Emit ACSL contracts as comments
        if (!acslContract.isEmpty()) {
            // Split per line for the same reason as in memory safety: one comment line per
            // contract line.
            for (String line : acslContract.split("\n")) {
                builder.comment("ACSL: " + line.trim());
            }
        }

        // Encode scope lifecycle
        contractGenerator.encodeToSmt(scInfo, builder);

        // Encode happens-before relationships if join exists
        List<ForkInfo> forks = scInfo.forks();
        // Happens-before needs both ends, at least one fork and a join; forks with no join get no
        // ordering constraints.
        if (!forks.isEmpty() && scInfo.join().isPresent()) {
            HappensBeforeEncoder hbEncoder = new HappensBeforeEncoder(builder);
            builder.comment("Happens-before ordering");
            // The join is known to be present from the check above, so the get cannot fail here.
            hbEncoder.encodeForkJoinRelationships(forks, scInfo.join().get());
            hbEncoder.generateTransitivityComment();
        }

        // Encode nested scopes
        for (StructuredConcurrencyInfo nested : scInfo.nestedScopes()) {
            builder.comment("Nested scope: " + nested.scopeVariable());
            // The same contract generator encodes each nested scope, but only one level down;
            // scopes nested inside a nested scope are not walked here.
            contractGenerator.encodeToSmt(nested, builder);
        }

        LOGGER.debug("Encoded structured concurrency: scope={}, forks={}, hasJoin={}",
                scInfo.scopeVariable(), forks.size(), scInfo.join().isPresent());
    }

    /**
     * Encode scoped value information to SMT-LIB.
     *
     * <p>Implementation steps:
     * <ol>
     *   <li>Encode scoped value bindings and lifetimes</li>
     *   <li>Encode nested rebinding relationships</li>
     *   <li>Emit out-of-scope access violations as comments</li>
     *   <li>Emit shadowing warnings as comments</li>
     * </ol>
     */
    private void encodeScopedValues(
            @NonNull final SmtLibBuilder builder,
            @NonNull final ScopedValueInfo svInfo) {
        builder.comment("--- Scoped Value Lifetimes ---");

        ScopedValueLifetimeEncoder lifetimeEncoder = new ScopedValueLifetimeEncoder(builder);
        // The index runs across all scoped values, not per value, so the third binding overall
        // gets index 2 even if it is the first binding of its own value, which keeps encoded names
        // distinct.
        int bindingIndex = 0;

        // Encode each scoped value binding
        for (Map.Entry<String, List<ScopeBinding>> entry : svInfo.bindings().entrySet()) {
            String svName = entry.getKey();
            List<ScopeBinding> bindings = entry.getValue();

            builder.comment("Scoped value: " + svName);

            // Reset for each scoped value, so rebinding links only bindings of the same value and
            // never crosses from one value to the next.
            ScopedValueLifetimeEncoder.LifetimeEncoding previousLifetime = null;

            for (ScopeBinding binding : bindings) {
                // Encode lifetime
                ScopedValueLifetimeEncoder.LifetimeEncoding lifetime =
                        lifetimeEncoder.encodeBindingLifetime(binding, bindingIndex);

                // Encode nested rebinding if applicable
                if (previousLifetime != null) {
                    // Each binding is linked only to the one just before it in list order, so the
                    // list order decides which binding counts as nested in which.
                    lifetimeEncoder.encodeNestedRebinding(previousLifetime, lifetime);
                }

                previousLifetime = lifetime;
                bindingIndex++;
            }
        }

        // Report violations (out-of-scope accesses) as comments
        if (!svInfo.violations().isEmpty()) {
            builder.comment("Out-of-scope access violations");
            for (int i = 0; i < svInfo.violations().size(); i++) {
                OutOfScopeAccess violation = svInfo.violations().get(i);
                // Violations are reported only as comments; no assertion is added for them.
                builder.comment("VIOLATION: " + violation.message());
            }
        }

        // Report shadowing warnings as comments
        for (String warning : svInfo.shadowingWarnings()) {
            builder.comment("WARNING: " + warning);
        }

        LOGGER.debug("Encoded scoped values: {} scoped values, {} violations",
                svInfo.bindings().size(), svInfo.violations().size());
    }

    /**
     * Maps a Java type to an SMT-LIB sort.
     *
     * <p>This method delegates to {@link TypeSortMapper#mapType(TypeKind)}
     * to provide a convenient public API for type mapping.
     *
     * @param type the Java type (non-null)
     * @return the corresponding SMT-LIB sort
     * @throws NullPointerException if type is null
     */
    @Override
    @NonNull
    public SmtLibSort mapJavaType(@NonNull final TypeMirror type) {
        Objects.requireNonNull(type, "type must not be null");

        final TypeKind kind = type.getKind();
        // Uses the mapper fixed at construction, so setUseBoundedArithmetic has no effect on this
        // method.
        return typeSortMapper.mapType(kind);
    }

    /**
     * Generates an assertion name with a given prefix.
     *
     * @param prefix the assertion prefix (e.g., "post", "pre", "loop_inv")
     * @param index the assertion index
     * @return the assertion name
     */
    @NonNull
    private String generateAssertionName(@NonNull final String prefix, final int index) {
        // For example prefix "pre" and index 2 give "pre_2", the same form translateMethod builds
        // by hand for source locations.
        return prefix + "_" + index;
    }

    /**
     * Gets the class name containing the method.
     *
     * <p>This returns a placeholder.
     *
     * @param method the method tree
     * @return the class name (placeholder)
     */
    @NonNull
    private String getClassName(@NonNull final MethodTree method) {
        // NOTE: placeholder
        return "unknown";
    }

    /**
     * Gets the return type of a method.
     *
     * <p>This returns a placeholder: VOID when the method has no
     * return type tree, INT otherwise.
     *
     * @param method the method tree
     * @return the return type kind (placeholder)
     */
    @NonNull
    private TypeKind getReturnType(@NonNull final MethodTree method) {
        // NOTE: placeholder
        if (method.getReturnType() == null) {
            // A null return type tree, as a constructor has, maps to VOID.
            return TypeKind.VOID;
        }
        // Every non-null return type becomes INT whatever the real type is, so a method returning
        // boolean or an object gets an int-sorted result.
        return TypeKind.INT; // Placeholder - assume int return for expression methods
    }

    /**
     * Creates and wires together all expression translators.
     *
     * <p>This handles the circular dependency between translators:
     * <ul>
     *   <li>{@link ExpressionTranslator} needs references to {@link ArrayTranslator}
     *       and {@link MethodCallTranslator}</li>
     *   <li>{@link MethodCallTranslator} needs a reference to {@link ExpressionTranslator}</li>
     * </ul>
     *
     * @param context the SMT-LIB context
     * @param builder the SMT-LIB builder
     * @param ssaEncoder the SSA encoder
     * @return configured ExpressionTranslator instance
     */
    @NonNull
    private ExpressionTranslator createExpressionTranslator(
            @NonNull final SmtLibContext context,
            @NonNull final SmtLibBuilder builder,
            @NonNull final SSAEncoder ssaEncoder) {
        // Step 1: Create base expression translator
        final ExpressionTranslator expressionTranslator = new ExpressionTranslator(
            context, builder, ssaEncoder
        );

        // Step 2: Create and wire array translator
        final ArrayTranslator arrayTranslator = new ArrayTranslator(builder);
        // The setters must run before translate is called, since the translator is built without
        // these two collaborators.
        expressionTranslator.setArrayTranslator(arrayTranslator);

        // Step 3: Create and wire method call translator
        final MethodCallTranslator methodCallTranslator = new MethodCallTranslator(
            context, builder
        );
        expressionTranslator.setMethodCallTranslator(methodCallTranslator);

        // Step 4: Wire bidirectional reference (method call translator needs expression translator)
        methodCallTranslator.setExpressionTranslator(expressionTranslator);

        return expressionTranslator;
    }

    /**
     * Creates an edge case verifier.
     *
     * @param builder the SMT-LIB builder
     * @return the edge case verifier
     */
    @NonNull
    private EdgeCaseVerifier createEdgeCaseVerifier(@NonNull final SmtLibBuilder builder) {
        // Only the first check flag follows the generator setting; the other two flags are always
        // false.
        return new EdgeCaseVerifier(builder, enableEdgeCaseChecks, false, false);
    }

    /**
     * Records source location for an assertion.
     *
     * <p>Extracts source position from the AST node and records it in the
     * SMT-LIB file builder when line and column are both positive. The
     * extracted location is always logged at TRACE level.
     *
     * @param builder the file builder
     * @param tree the AST node
     * @param assertionName the assertion name for tracking
     * @param context the analysis context (used for Trees API access)
     */
    private void recordSourceLocation(
            SmtLibFile.@NonNull Builder builder,
            @NonNull final Tree tree,
            @NonNull final String assertionName,
            @NonNull final AnalysisContext context) {
        // Extract source position from AST node
        SmtLibContext.SourceLocation loc = SourcePositionExtractor.extract(
            tree, context.getTrees(), context.getCompilationUnit()
        );

        // Only record if we have valid position information
        if (loc != null && loc.getLine() > 0 && loc.getColumn() > 0) {
            builder.addAssertionLocation(
                assertionName,
                new SmtLibFile.SourceLocation(loc.getLine(), loc.getColumn(), loc.getFileName())
            );
        }

        // Logged even when nothing was recorded, so a null or non-positive location still shows up
        // in the trace.
        LOGGER.trace("Source location for {}: {}", assertionName, loc);
    }

    /**
     * Sets whether to use bounded arithmetic.
     *
     * <p>Affects the {@link TypeSortMapper} created for subsequent method translations.
     *
     * @param useBounded true to use bounded arithmetic, false for unbounded
     */
    public void setUseBoundedArithmetic(final boolean useBounded) {
        this.useBoundedArithmetic = useBounded;
        // Only method translations started after this call see the new value; the mapper used by
        // mapJavaType is not rebuilt.
        LOGGER.debug("Bounded arithmetic {}",useBounded ? "enabled" : "disabled");
    }

    /**
     * Sets whether to enable null safety checks.
     *
     * <p>Affects the {@link NullSafetyEncoder} created for subsequent method translations.
     *
     * @param enable true to enable null safety checks, false to disable
     */
    public void setEnableNullSafetyChecks(final boolean enable) {
        this.enableNullSafetyChecks = enable;
        // Applies to encoders made after this call; the encoder built in the constructor keeps the
        // value it had then.
        LOGGER.debug("Null safety checks {}", enable ? "enabled" : "disabled");
    }

    /**
     * Creates a TypeConstraintGenerator with all required dependencies.
     *
     * @param builder the SMT-LIB builder to use for constraint generation
     * @return configured TypeConstraintGenerator instance
     */
    @NonNull
    private TypeConstraintGenerator createTypeConstraintGenerator(@NonNull final SmtLibBuilder builder) {
        final NullSafetyEncoder encoder = new NullSafetyEncoder(builder, enableNullSafetyChecks);
        final ArrayTranslator arrayTranslator = new ArrayTranslator(builder);
        final TypeHierarchyEncoder hierarchyEncoder = new TypeHierarchyEncoder(builder);
        // The hierarchy encoder gets the generator's logic here, unlike the one made in
        // translateMethod.
        hierarchyEncoder.setLogic(defaultLogic);

        final TypeConstraintGenerator generator = new TypeConstraintGenerator(
            builder,
            typeSortMapper,
            encoder,
            arrayTranslator,
            hierarchyEncoder
        );

        // Configure constraint generator settings
        generator.setEnableNullChecks(enableNullSafetyChecks);
        // Bounds checks follow the edge case flag, not a separate setting.
        generator.setEnableBoundsChecks(enableEdgeCaseChecks);

        return generator;
    }
}
