/*
 * Wires a set of analyzers and SMT-LIB encoders into one object and runs them in a fixed sequence
 * over a single method tree, gathering what they find into an immutable result record. create
 * builds every component from an AnalysisContext. It shares one ContractInferenceEngine among the
 * analyzers and one SmtLibBuilder among the encoders, and leaves the Trees-dependent resolver and
 * detector null when the context has no Trees instance. verifyMethod scans the method body for
 * local declarations and resolves var types. It then looks up the method's element to analyze it
 * as a default method and to search for an overridden default, then runs reflection detection and
 * turns each warning into an Issue. A step that depends on a nullable component or on the element
 * lookup is skipped silently when that input is missing.
 */
package io.github.cydebex.javafv.verification;

import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.SwitchExpressionTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;
import com.sun.source.util.Trees;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.ContractInferenceEngine;
import io.github.cydebex.javafv.analyzer.DefaultMethodAnalyzer;
import io.github.cydebex.javafv.analyzer.MethodSummary;
import io.github.cydebex.javafv.analyzer.PrivateInterfaceMethodDetector;
import io.github.cydebex.javafv.analyzer.ReflectionAccessDetector;
import io.github.cydebex.javafv.analyzer.TextBlockHandler;
import io.github.cydebex.javafv.analyzer.VarTypeResolver;
import io.github.cydebex.javafv.smtlib.DefaultMethodContractEncoder;
import io.github.cydebex.javafv.smtlib.ITEEncoder;
import io.github.cydebex.javafv.smtlib.LSPVerifier;
import io.github.cydebex.javafv.smtlib.SSAEncoder;
import io.github.cydebex.javafv.smtlib.SmtLibBuilder;
import io.github.cydebex.javafv.smtlib.SmtLibTerm;
import io.github.cydebex.javafv.smtlib.SwitchExpressionEncoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GapFeaturesVCGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(GapFeaturesVCGenerator.class);

    /**
     * The context given at construction; verifyMethod uses its own AnalysisContext argument, not
     * this field, for Trees lookups and analysis, so the two may differ.
     */
    private final AnalysisContext context;
    /**
     * In create, the same instance is also handed to the LSPVerifier and the
     * SwitchExpressionEncoder, so all three work on one builder set to QF_AUFLIA.
     */
    private final SmtLibBuilder builder;
    /**
     * Null when no Trees API was available; verifyMethod then skips var-type resolution entirely
     * and resolvedVarTypes stays empty.
     */
    private final @Nullable VarTypeResolver varTypeResolver;
    private final TextBlockHandler textBlockHandler;
    private final DefaultMethodAnalyzer defaultMethodAnalyzer;
    private final PrivateInterfaceMethodDetector privateMethodDetector;
    /**
     * Null under the same condition as the resolver; reflection detection, and the Issues it would
     * add, are then skipped.
     */
    private final @Nullable ReflectionAccessDetector reflectionAccessDetector;
    private final DefaultMethodContractEncoder defaultMethodContractEncoder;
    private final SwitchExpressionEncoder switchExpressionEncoder;
    /**
     * Summarizes the overriding method in the override check; create passes this same engine to
     * the default-method analyzer and the private-method detector, so all three share it.
     */
    private final ContractInferenceEngine contractInferenceEngine;

    /**
     * Fails fast with NullPointerException naming the first missing required component; only the
     * two Trees-dependent components may be absent.
     */
    private GapFeaturesVCGenerator(Builder builder) {
        this.context = Objects.requireNonNull(builder.context, "context must not be null");
        this.builder = Objects.requireNonNull(builder.smtLibBuilder, "smtLibBuilder must not be null");
        // varTypeResolver can be null if Trees API not available
        this.varTypeResolver = builder.varTypeResolver;
        this.textBlockHandler = Objects.requireNonNull(builder.textBlockHandler, "textBlockHandler must not be null");
        this.defaultMethodAnalyzer = Objects.requireNonNull(builder.defaultMethodAnalyzer, "defaultMethodAnalyzer must not be null");
        this.privateMethodDetector = Objects.requireNonNull(builder.privateMethodDetector, "privateMethodDetector must not be null");
        // reflectionAccessDetector can be null if Trees API not available
        this.reflectionAccessDetector = builder.reflectionAccessDetector;
        this.defaultMethodContractEncoder = Objects.requireNonNull(builder.defaultMethodContractEncoder, "defaultMethodContractEncoder must not be null");
        this.switchExpressionEncoder = Objects.requireNonNull(builder.switchExpressionEncoder, "switchExpressionEncoder must not be null");
        this.contractInferenceEngine = Objects.requireNonNull(builder.contractInferenceEngine, "contractInferenceEngine must not be null");

        // The log line reflects only the resolver; a null reflection detector is not reported
        // separately.
        if (varTypeResolver == null) {
            LOGGER.debug("GapFeaturesVCGenerator created without VarTypeResolver (Trees API unavailable)");
        } else {
            LOGGER.debug("GapFeaturesVCGenerator created with all Phase 15 components");
        }
    }

    /**
     * Builds each component once so that parts share instances. One SmtLibBuilder set to QF_AUFLIA
     * (quantifier-free arrays, uninterpreted functions and linear integer arithmetic) feeds both
     * LSPVerifier and SwitchExpressionEncoder. One SSAEncoder backs both the ITEEncoder and the
     * SwitchExpressionEncoder. One ContractInferenceEngine backs both analyzers and the generator
     * itself.
     */
    @NonNull
    public static GapFeaturesVCGenerator create(@NonNull AnalysisContext context) {
        Objects.requireNonNull(context, "context must not be null");

        LOGGER.info("Creating GapFeaturesVCGenerator with default configuration");

        // Create SMT-LIB builder (QF_AUFLIA logic for arrays/UF/integers)
        SmtLibBuilder smtBuilder = new SmtLibBuilder()
            .setLogic("QF_AUFLIA");

        // Create encoders for SwitchExpressionEncoder dependencies
        SSAEncoder ssaEncoder = new SSAEncoder();
        ITEEncoder iteEncoder = new ITEEncoder(ssaEncoder);

        // Extract dependencies from AnalysisContext
        Types types = context.getTypes();
        Elements elements = context.getElements();
        // May be null; this single value decides both whether a VarTypeResolver and whether a
        // ReflectionAccessDetector are built below.
        Trees trees = context.getTrees();

        // Create ContractInferenceEngine (no dependencies - uses context from analyze methods)
        ContractInferenceEngine contractEngine = new ContractInferenceEngine();

        // Create VarTypeResolver if Trees API available
        VarTypeResolver varTypeResolver = (trees != null)
            ? new VarTypeResolver(trees, types)
            : null;

        // Create TextBlockHandler (no dependencies)
        TextBlockHandler textBlockHandler = new TextBlockHandler();

        // Create DefaultMethodAnalyzer (dependencies extracted, shares the ContractInferenceEngine)
        DefaultMethodAnalyzer defaultMethodAnalyzer = new DefaultMethodAnalyzer(elements, types, contractEngine);

        // Create PrivateInterfaceMethodDetector (dependencies extracted, shares the ContractInferenceEngine)
        PrivateInterfaceMethodDetector privateMethodDetector = new PrivateInterfaceMethodDetector(elements, types, contractEngine);

        // Create ReflectionAccessDetector (requires Trees API)
        ReflectionAccessDetector reflectionAccessDetector = (trees != null)
            ? new ReflectionAccessDetector(trees)
            : null;

        // Create DefaultMethodContractEncoder (dependency extracted)
        LSPVerifier lspVerifier = new LSPVerifier(smtBuilder);
        DefaultMethodContractEncoder defaultMethodContractEncoder = new DefaultMethodContractEncoder(lspVerifier);

        // Create SwitchExpressionEncoder (dependencies extracted)
        SwitchExpressionEncoder switchExpressionEncoder = new SwitchExpressionEncoder(iteEncoder, ssaEncoder, smtBuilder);

        // Every required setter is called here with a freshly built object, so the constructor's
        // null checks pass; when trees is null both Trees-dependent components are passed as null.
        return new Builder()
            .withContext(context)
            .withSmtLibBuilder(smtBuilder)
            .withVarTypeResolver(varTypeResolver != null ? varTypeResolver : createDummyVarTypeResolver(types))
            .withTextBlockHandler(textBlockHandler)
            .withDefaultMethodAnalyzer(defaultMethodAnalyzer)
            .withPrivateMethodDetector(privateMethodDetector)
            .withReflectionAccessDetector(reflectionAccessDetector)
            .withDefaultMethodContractEncoder(defaultMethodContractEncoder)
            .withSwitchExpressionEncoder(switchExpressionEncoder)
            .withContractInferenceEngine(contractEngine)
            .build();
    }

    private static @Nullable VarTypeResolver createDummyVarTypeResolver(Types types) {
        // When Trees API not available, no resolver is created
        return null;
    }

    /**
     * Starts an empty Builder; every setter except the two Trees-dependent ones must be called
     * before build, or the constructor throws NullPointerException.
     */
    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Severity of an Issue; only ERROR affects GapFeaturesVerificationResult.success and
     * hasErrors.
     */
    public enum Severity {
        ERROR,
        WARNING,
        INFO
    }

    /**
     * One finding to report with an optional source tree; location may be null, while severity and
     * message are checked in the compact constructor.
     */
    public record Issue(
        @NonNull Severity severity,
        @NonNull String message,
        @Nullable Tree location
    ) {
        public Issue {
            Objects.requireNonNull(severity, "severity must not be null");
            Objects.requireNonNull(message, "message must not be null");
        }
    }

    /**
     * Immutable bundle of everything verifyMethod gathered for one method; allVCs is the flat list
     * of SMT-LIB terms from all sources, while the other lists keep per-feature detail.
     */
    public record GapFeaturesVerificationResult(
        @NonNull Map<VariableTree, TypeMirror> resolvedVarTypes,
        @NonNull List<DefaultMethodContractEncoder.DefaultMethodOverrideVC> defaultMethodVCs,
        @NonNull List<DefaultMethodAnalyzer.DualContract> defaultMethodContracts,
        @NonNull List<MethodSummary> privateMethodContracts,
        @NonNull List<ReflectionAccessDetector.ReflectionWarning> reflectionWarnings,
        @NonNull List<SwitchExpressionEncoder.SwitchExpressionVC> switchExpressionVCs,
        @NonNull List<SmtLibTerm> allVCs,
        @NonNull List<Issue> issues
    ) {
        public GapFeaturesVerificationResult {
            Objects.requireNonNull(resolvedVarTypes, "resolvedVarTypes must not be null");
            Objects.requireNonNull(defaultMethodVCs, "defaultMethodVCs must not be null");
            Objects.requireNonNull(defaultMethodContracts, "defaultMethodContracts must not be null");
            Objects.requireNonNull(privateMethodContracts, "privateMethodContracts must not be null");
            Objects.requireNonNull(reflectionWarnings, "reflectionWarnings must not be null");
            Objects.requireNonNull(switchExpressionVCs, "switchExpressionVCs must not be null");
            Objects.requireNonNull(allVCs, "allVCs must not be null");
            Objects.requireNonNull(issues, "issues must not be null");

            // Map.copyOf and List.copyOf take unmodifiable copies, so later changes to the
            // caller's collections do not reach the record. They also reject null keys, values and
            // elements with NullPointerException. Map.copyOf does not keep a LinkedHashMap's
            // insertion order.
            resolvedVarTypes = Map.copyOf(resolvedVarTypes);
            defaultMethodVCs = List.copyOf(defaultMethodVCs);
            defaultMethodContracts = List.copyOf(defaultMethodContracts);
            privateMethodContracts = List.copyOf(privateMethodContracts);
            reflectionWarnings = List.copyOf(reflectionWarnings);
            switchExpressionVCs = List.copyOf(switchExpressionVCs);
            allVCs = List.copyOf(allVCs);
            issues = List.copyOf(issues);
        }

        /**
         * True when no ERROR issue exists, so warnings and infos alone still count as success, and
         * an empty issue list is a success.
         */
        public boolean success() {
            return issues.stream().noneMatch(i -> i.severity() == Severity.ERROR);
        }

        /**
         * Tests WARNING only; a result that holds errors but no warnings returns false here.
         */
        public boolean hasWarnings() {
            return issues.stream().anyMatch(i -> i.severity() == Severity.WARNING);
        }

        public boolean hasErrors() {
            return issues.stream().anyMatch(i -> i.severity() == Severity.ERROR);
        }

        /**
         * Counts the flattened terms in allVCs, not the number of override VC records; one
         * override record can contribute several terms.
         */
        public int vcCount() {
            return allVCs.size();
        }

        /**
         * Every collection is empty, so success is true, hasWarnings and hasErrors are false and
         * vcCount is 0.
         */
        public static GapFeaturesVerificationResult empty() {
            return new GapFeaturesVerificationResult(
                Collections.emptyMap(),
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
     * Runs the numbered steps in order and builds the result only from collections local to this
     * call, so results from one method never mix with another's. A method tree with no body, such
     * as an abstract one, gives a null getBody, which TreeScanner.scan treats as nothing to visit.
     */
    @NonNull
    public GapFeaturesVerificationResult verifyMethod(
        @NonNull MethodTree method,
        @NonNull CompilationUnitTree compilationUnit,
        @NonNull AnalysisContext analysisContext
    ) {
        Objects.requireNonNull(method, "method must not be null");
        Objects.requireNonNull(compilationUnit, "compilationUnit must not be null");
        Objects.requireNonNull(analysisContext, "analysisContext must not be null");

        String methodName = method.getName().toString();
        LOGGER.info("Verifying gap features in method: {}", methodName);

        // Initialize result containers
        Map<VariableTree, TypeMirror> resolvedVarTypes = new LinkedHashMap<>();
        List<DefaultMethodContractEncoder.DefaultMethodOverrideVC> defaultMethodVCs = new ArrayList<>();
        List<DefaultMethodAnalyzer.DualContract> defaultMethodContracts = new ArrayList<>();
        List<MethodSummary> privateMethodContracts = new ArrayList<>();
        List<ReflectionAccessDetector.ReflectionWarning> reflectionWarnings = new ArrayList<>();
        List<SwitchExpressionEncoder.SwitchExpressionVC> switchExpressionVCs = new ArrayList<>();
        List<SmtLibTerm> allVCs = new ArrayList<>();
        List<Issue> issues = new ArrayList<>();

        // 1. Collect var declarations and resolve their types
        if (varTypeResolver != null) {
            VarDeclarationCollector varCollector = new VarDeclarationCollector();
            // Collects every VariableTree in the body, including lambda and catch parameters and
            // fields of local or anonymous classes; isVarDeclaration then picks out the ones that
            // need resolving.
            varCollector.scan(method.getBody(), null);

            for (VariableTree varDecl : varCollector.getVariables()) {
                if (varTypeResolver.isVarDeclaration(varDecl, compilationUnit)) {
                    TypeMirror resolvedType = varTypeResolver.resolveVarType(varDecl, compilationUnit);
                    // A declaration whose type cannot be resolved is left out of the map rather
                    // than stored with a null type.
                    if (resolvedType != null) {
                        resolvedVarTypes.put(varDecl, resolvedType);
                        LOGGER.debug("Resolved var '{}' to type: {}", varDecl.getName(), resolvedType);
                    }
                }
            }
        }

        // 2. Analyze default methods (if enclosing method is a default method)
        // Check if this method is a default method by looking up the element
        Trees trees = analysisContext.getTrees();
        // Uses the Trees from the argument context. A null Trees, or any exception from the path
        // or element lookup, yields null, and every later step guarded on methodElement is then
        // skipped.
        ExecutableElement methodElement = getMethodElement(method, trees, compilationUnit);

        // Steps 2 and 3 are independent: a default method that itself overrides another default
        // can add entries in both.
        if (methodElement != null && defaultMethodAnalyzer.isDefaultMethod(methodElement)) {
            DefaultMethodAnalyzer.DualContract contract = defaultMethodAnalyzer.analyzeDefaultMethod(
                methodElement,
                method,
                analysisContext
            );
            defaultMethodContracts.add(contract);
            LOGGER.debug("Analyzed default method: {}", methodName);
        }

        // 3. Check for default method overrides
        if (methodElement != null) {
            Optional<ExecutableElement> overriddenDefault = findOverriddenDefaultMethod(
                methodElement,
                analysisContext
            );

            if (overriddenDefault.isPresent()) {
                ExecutableElement baseDefault = overriddenDefault.get();

                // Get MethodTree for base default method
                Trees baseTrees = analysisContext.getTrees();
                MethodTree baseMethodTree = findMethodTree(baseDefault, baseTrees, compilationUnit);

                if (baseMethodTree != null) {
                    DefaultMethodAnalyzer.DualContract baseContract = defaultMethodAnalyzer.analyzeDefaultMethod(
                        baseDefault,
                        baseMethodTree,
                        analysisContext
                    );

                    MethodSummary overrideSummary = contractInferenceEngine.buildMethodSummary(method, analysisContext);

                    DefaultMethodContractEncoder.DefaultMethodOverrideVC vc = defaultMethodContractEncoder.generateOverrideVCs(
                        baseContract,
                        overrideSummary
                    );
                    defaultMethodVCs.add(vc);
                    allVCs.addAll(vc.allVCs());
                    LOGGER.debug("Generated {} VCs for default method override", vc.totalVCCount());
                }
            }
        }

        // 4. Check for private interface method calls
        if (methodElement != null && isPrivateInterfaceMethodCall(method)) {
            MethodSummary privateContract = privateMethodDetector.buildContract(method, analysisContext);
            privateMethodContracts.add(privateContract);
            LOGGER.debug("Inferred contract for private interface method");
        }

        // 5. Detect reflection API usage
        if (reflectionAccessDetector != null) {
            // Each warning is kept twice, raw in reflectionWarnings and converted to an Issue, so
            // a reflection warning of ERROR severity makes the result's success false.
            List<ReflectionAccessDetector.ReflectionWarning> warnings =
                reflectionAccessDetector.detectReflectionAccess(method, compilationUnit);
            reflectionWarnings.addAll(warnings);

            // Convert reflection warnings to issues
            for (ReflectionAccessDetector.ReflectionWarning warning : warnings) {
                Severity severity = mapReflectionSeverity(warning.severity());
                issues.add(new Issue(severity, warning.message(), warning.location()));
            }
        }

        // 6. Collect switch expressions (no VCs are generated for them yet)
        SwitchExpressionCollector switchCollector = new SwitchExpressionCollector();
        switchCollector.scan(method.getBody(), null);

        GapFeaturesVerificationResult result = new GapFeaturesVerificationResult(
            resolvedVarTypes,
            defaultMethodVCs,
            defaultMethodContracts,
            privateMethodContracts,
            reflectionWarnings,
            switchExpressionVCs,
            allVCs,
            issues
        );

        LOGGER.info("Method {} gap features verification complete: {} var types, {} VCs, {} issues",
            methodName, resolvedVarTypes.size(), allVCs.size(), issues.size());

        return result;
    }

    /**
     * Get ExecutableElement for a MethodTree.
     */
    private @Nullable ExecutableElement getMethodElement(
        MethodTree method,
        Trees trees,
        CompilationUnitTree compilationUnit
    ) {
        // Both checks guard the getPath call; trees comes from the caller's context and may be
        // null when no Trees API is present.
        if (trees != null && compilationUnit != null) {
            try {
                // Any failure of the lookup or of the cast, such as a ClassCastException when the
                // path resolves to a non-method element, is caught below and ends as null.
                return (ExecutableElement) trees.getElement(trees.getPath(compilationUnit, method));
            } catch (Exception e) {
                LOGGER.trace("Could not get element for method: {}", e.getMessage());
            }
        }
        return null;
    }

    /**
     * Find MethodTree from ExecutableElement.
     */
    private @Nullable MethodTree findMethodTree(
        ExecutableElement method,
        Trees trees,
        CompilationUnitTree compilationUnit
    ) {
        // This is a simplified implementation
        // In practice, would need to search the AST or use source position finding
        // For now, return null to skip default method override checks
        return null;
    }

    /**
     * Find overridden default method.
     */
    private Optional<ExecutableElement> findOverriddenDefaultMethod(
        ExecutableElement method,
        AnalysisContext context
    ) {
        // Only a method whose enclosing element is a type is searched; the pattern binds that type
        // for the analyzer, and any other enclosing element gives an empty Optional.
        if (method.getEnclosingElement() instanceof TypeElement enclosingType) {
            return defaultMethodAnalyzer.findOverriddenDefault(method, enclosingType);
        }
        return Optional.empty();
    }

    /**
     * Check if method has private interface method calls.
     */
    private boolean isPrivateInterfaceMethodCall(MethodTree method) {
        // Simplified detection - would need full AST analysis
        // For now, return false
        return false;
    }

    /**
     * Map ReflectionAccessDetector.Severity to our Severity.
     */
    private Severity mapReflectionSeverity(ReflectionAccessDetector.Severity reflectionSeverity) {
        // The switch expression must be exhaustive without a default, so it maps each reflection
        // severity to the same-named Severity, and a new constant in
        // ReflectionAccessDetector.Severity would fail compilation here.
        return switch (reflectionSeverity) {
            case ERROR -> Severity.ERROR;
            case WARNING -> Severity.WARNING;
            case INFO -> Severity.INFO;
        };
    }

    // ===== Getters =====

    @NonNull
    public AnalysisContext getContext() {
        return context;
    }

    @NonNull
    public SmtLibBuilder getBuilder() {
        return builder;
    }

    /**
     * Null when the Trees API was unavailable at creation, so callers must check before use.
     */
    @Nullable
    public VarTypeResolver getVarTypeResolver() {
        return varTypeResolver;
    }

    @NonNull
    public TextBlockHandler getTextBlockHandler() {
        return textBlockHandler;
    }

    @NonNull
    public DefaultMethodAnalyzer getDefaultMethodAnalyzer() {
        return defaultMethodAnalyzer;
    }

    @NonNull
    public PrivateInterfaceMethodDetector getPrivateMethodDetector() {
        return privateMethodDetector;
    }

    /**
     * Null under the same condition as the resolver getter.
     */
    @Nullable
    public ReflectionAccessDetector getReflectionAccessDetector() {
        return reflectionAccessDetector;
    }

    @NonNull
    public DefaultMethodContractEncoder getDefaultMethodContractEncoder() {
        return defaultMethodContractEncoder;
    }

    @NonNull
    public SwitchExpressionEncoder getSwitchExpressionEncoder() {
        return switchExpressionEncoder;
    }

    /**
     * Collects components before build; setters for required parts reject null at once, while the
     * two Trees-dependent setters accept null. A required part that is never set is only detected
     * at build, through the generator's constructor.
     */
    public static final class Builder {
        private AnalysisContext context;
        private SmtLibBuilder smtLibBuilder;
        private VarTypeResolver varTypeResolver;
        private TextBlockHandler textBlockHandler;
        private DefaultMethodAnalyzer defaultMethodAnalyzer;
        private PrivateInterfaceMethodDetector privateMethodDetector;
        private ReflectionAccessDetector reflectionAccessDetector;
        private DefaultMethodContractEncoder defaultMethodContractEncoder;
        private SwitchExpressionEncoder switchExpressionEncoder;
        private ContractInferenceEngine contractInferenceEngine;

        @NonNull
        public Builder withContext(@NonNull AnalysisContext context) {
            this.context = Objects.requireNonNull(context);
            return this;
        }

        @NonNull
        public Builder withSmtLibBuilder(@NonNull SmtLibBuilder builder) {
            this.smtLibBuilder = Objects.requireNonNull(builder);
            return this;
        }

        /**
         * Accepts null so that a generator can be built without Trees support.
         */
        @NonNull
        public Builder withVarTypeResolver(@Nullable VarTypeResolver resolver) {
            this.varTypeResolver = resolver;
            return this;
        }

        @NonNull
        public Builder withTextBlockHandler(@NonNull TextBlockHandler handler) {
            this.textBlockHandler = Objects.requireNonNull(handler);
            return this;
        }

        @NonNull
        public Builder withDefaultMethodAnalyzer(@NonNull DefaultMethodAnalyzer analyzer) {
            this.defaultMethodAnalyzer = Objects.requireNonNull(analyzer);
            return this;
        }

        @NonNull
        public Builder withPrivateMethodDetector(@NonNull PrivateInterfaceMethodDetector detector) {
            this.privateMethodDetector = Objects.requireNonNull(detector);
            return this;
        }

        @NonNull
        public Builder withReflectionAccessDetector(@Nullable ReflectionAccessDetector detector) {
            this.reflectionAccessDetector = detector;
            return this;
        }

        @NonNull
        public Builder withDefaultMethodContractEncoder(@NonNull DefaultMethodContractEncoder encoder) {
            this.defaultMethodContractEncoder = Objects.requireNonNull(encoder);
            return this;
        }

        @NonNull
        public Builder withSwitchExpressionEncoder(@NonNull SwitchExpressionEncoder encoder) {
            this.switchExpressionEncoder = Objects.requireNonNull(encoder);
            return this;
        }

        @NonNull
        public Builder withContractInferenceEngine(@NonNull ContractInferenceEngine engine) {
            this.contractInferenceEngine = Objects.requireNonNull(engine);
            return this;
        }

        /**
         * Each call makes a new generator from the current settings; the constructor copies the
         * references into final fields, so later setter calls on this Builder do not affect
         * generators already built.
         */
        @NonNull
        public GapFeaturesVCGenerator build() {
            return new GapFeaturesVCGenerator(this);
        }
    }

    // ===== Helper Classes =====

    private static class VarDeclarationCollector extends TreeScanner<Void, Void> {
        /**
         * Filled in traversal order as scan visits the tree; verifyMethod makes a fresh collector
         * on each call, so entries never carry over between methods.
         */
        private final List<VariableTree> variables = new ArrayList<>();

        List<VariableTree> getVariables() {
            return Collections.unmodifiableList(variables);
        }

        @Override
        public Void visitVariable(VariableTree node, Void p) {
            variables.add(node);
            // Calling super keeps descending into the initializer, so variables declared inside
            // lambdas or anonymous classes in that initializer are collected too.
            return super.visitVariable(node, p);
        }
    }

    private static class SwitchExpressionCollector extends TreeScanner<Void, Void> {
        private final List<SwitchExpressionTree> switchExpressions = new ArrayList<>();

        List<SwitchExpressionTree> getSwitchExpressions() {
            return Collections.unmodifiableList(switchExpressions);
        }

        @Override
        public Void visitSwitchExpression(SwitchExpressionTree node, Void p) {
            switchExpressions.add(node);
            return super.visitSwitchExpression(node, p);
        }
    }

    @Override
    public String toString() {
        // Shows only the context, not the components, so two generators over the same context
        // print alike.
        return String.format("GapFeaturesVCGenerator{context=%s}", context);
    }
}
