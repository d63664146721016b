/*
 * A javac tree scanner that walks one compilation unit and runs a series of analyzers at each
 * class, method, loop and switch it meets. Their findings go into two places: a single list of
 * specification lines and a VisitorContext that gathers diagnostics. visitClass pushes each class
 * onto a stack before descending into its members and pops it afterwards, so constructor analysis
 * in visitMethod can find the enclosing class. setCompilationUnit should be called before
 * scanning. Without it, records only get a "skipped" note and sealed types see an empty peer map.
 * Each per-method analysis sits in its own try/catch, so one failing analyzer is logged and the
 * rest of the traversal still runs.
 */
package io.github.cydebex.javafv;

import com.sun.source.tree.AnyPatternTree;
import com.sun.source.tree.BindingPatternTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.ConstantCaseLabelTree;
import com.sun.source.tree.DeconstructionPatternTree;
import com.sun.source.tree.DefaultCaseLabelTree;
import com.sun.source.tree.EnhancedForLoopTree;
import com.sun.source.tree.ForLoopTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.PatternCaseLabelTree;
import com.sun.source.tree.SwitchExpressionTree;
import com.sun.source.tree.SwitchTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.WhileLoopTree;
import com.sun.source.tree.YieldTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;
import io.github.cydebex.javafv.analyzer.ConcurrencyAnalysisPipeline;
import io.github.cydebex.javafv.analyzer.DominanceViolation;
import io.github.cydebex.javafv.analyzer.FlexibleConstructorAnalyzer;
import io.github.cydebex.javafv.analyzer.GuardExceptionInfo;
import io.github.cydebex.javafv.analyzer.InvariantAnalyzer;
import io.github.cydebex.javafv.analyzer.LanguageContractAnalysisPipeline;
import io.github.cydebex.javafv.analyzer.MemorySafetyAnalysisPipeline;
import io.github.cydebex.javafv.analyzer.NullPatternResult;
import io.github.cydebex.javafv.analyzer.PatternSwitchAnalysisPipeline;
import io.github.cydebex.javafv.analyzer.PatternSwitchInfo;
import io.github.cydebex.javafv.analyzer.PostconditionAnalyzer;
import io.github.cydebex.javafv.analyzer.PostconditionInfo;
import io.github.cydebex.javafv.analyzer.PreconditionAnalyzer;
import io.github.cydebex.javafv.analyzer.PreconditionInfo;
import io.github.cydebex.javafv.analyzer.PrologueFieldVerifier;
import io.github.cydebex.javafv.analyzer.RecordAnalysisPipeline;
import io.github.cydebex.javafv.analyzer.RedundancyViolation;
import io.github.cydebex.javafv.analyzer.SealedTypeAnalysisPipeline;
import io.github.cydebex.javafv.analyzer.contract.ReflectionSafetyAnalyzer;
import io.github.cydebex.javafv.analyzer.visitor.CaseLabelHandler;
import io.github.cydebex.javafv.analyzer.visitor.NodeHandlerChain;
import io.github.cydebex.javafv.analyzer.visitor.PatternNodeHandler;
import io.github.cydebex.javafv.analyzer.visitor.SwitchExpressionHandler;
import io.github.cydebex.javafv.analyzer.visitor.VisitorContext;
import io.github.cydebex.javafv.analyzer.visitor.YieldHandler;
import io.github.cydebex.javafv.pattern.PatternMatcher;
import io.github.cydebex.javafv.smtlib.ControlFlowVCGenerator;
import io.github.cydebex.javafv.smtlib.MemorySafetyAnalysisResult;
import io.github.cydebex.javafv.smtlib.RecordSealedEncodingFacade;
import io.github.cydebex.javafv.verification.Severity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.lang.model.element.Modifier;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyzes compilation unit and collects specifications.
 */
public final class CompilationUnitAnalyzer extends TreeScanner<Void, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CompilationUnitAnalyzer.class);

    /**
     * Shared with every analyzer; its config also decides the executor mode, whether annotation
     * contracts run, and what the record pipeline receives.
     */
    private final AnalysisContext context;
    /**
     * Output of the whole traversal in visit order; each section starts with an empty string as a
     * separator, followed by "// ..." header lines and any ACSL lines returned by analyzers.
     */
    private final List<String> specifications;
    private final PatternMatcher patternMatcher;
    /**
     * Decides whether precondition and postcondition inference for a method run one after the
     * other or as parallel tasks.
     */
    private final AnalysisExecutor executor;
    /**
     * Receives pattern, case-label, switch-expression and yield nodes during traversal; the
     * handlers are registered in the constructor.
     */
    private final NodeHandlerChain handlerChain;
    /**
     * Sink for the diagnostics of every analysis in this class; getDiagnostics reads from it.
     */
    private final VisitorContext visitorContext;

    // Record + sealed type analysis
    private final RecordAnalysisPipeline recordPipeline;
    private final SealedTypeAnalysisPipeline sealedPipeline;
    private final RecordSealedEncodingFacade encodingFacade;
    private final PatternSwitchAnalysisPipeline patternSwitchPipeline;
    /**
     * Holds only the non-null results returned by the pattern switch pipeline, for both switch
     * expressions and switch statements.
     */
    private final List<PatternSwitchAnalysisPipeline.PatternSwitchAnalysisResult> patternSwitchResults;
    private final FlexibleConstructorAnalyzer flexibleConstructorAnalyzer;
    private final PrologueFieldVerifier prologueFieldVerifier;
    private final ConcurrencyAnalysisPipeline concurrencyPipeline;
    /**
     * Filled only for methods whose result reports concurrency features.
     */
    private final List<ConcurrencyAnalysisPipeline.ConcurrencyAnalysisResult> concurrencyResults;
    private final MemorySafetyAnalysisPipeline memorySafetyPipeline;
    /**
     * Filled only for methods whose memory safety result is not empty.
     */
    private final List<MemorySafetyAnalysisResult> memorySafetyResults;
    private final LanguageContractAnalysisPipeline languageContractPipeline;

    /** Parent class context for constructor prologue analysis. */
    private final Deque<ClassTree> classStack;

    /** Compilation unit set externally for record dispatch. */
    private @Nullable CompilationUnitTree compilationUnit;

    /**
     * Creates a new CompilationUnitAnalyzer with the given context.
     *
     * @param context the analysis context
     */
    public CompilationUnitAnalyzer(@NonNull AnalysisContext context) {
        this.context = context;
        this.specifications = new ArrayList<>();
        this.patternMatcher = new PatternMatcher();
        // Built once from the config; isParallel on this executor selects the method analysis path
        // for the whole traversal.
        this.executor = AnalysisExecutor.create(context.getConfig());
        this.visitorContext = new VisitorContext(context);

        // The four handlers are registered in this order; visit methods hand matching nodes to the
        // chain before descending into children.
        this.handlerChain = NodeHandlerChain.builder()
            .addHandler(new PatternNodeHandler())
            .addHandler(new CaseLabelHandler())
            .addHandler(new SwitchExpressionHandler())
            .addHandler(new YieldHandler())
            .build();

        this.recordPipeline = new RecordAnalysisPipeline();
        this.sealedPipeline = new SealedTypeAnalysisPipeline();
        this.encodingFacade = new RecordSealedEncodingFacade();
        this.patternSwitchPipeline = new PatternSwitchAnalysisPipeline();
        // These result lists start empty and only grow; getters hand out immutable copies.
        this.patternSwitchResults = new ArrayList<>();
        this.flexibleConstructorAnalyzer = new FlexibleConstructorAnalyzer();
        this.prologueFieldVerifier = new PrologueFieldVerifier();
        this.concurrencyPipeline = new ConcurrencyAnalysisPipeline();
        this.concurrencyResults = new ArrayList<>();
        this.memorySafetyPipeline = new MemorySafetyAnalysisPipeline();
        this.memorySafetyResults = new ArrayList<>();
        this.languageContractPipeline = new LanguageContractAnalysisPipeline();
        this.classStack = new ArrayDeque<>();
    }

    /**
     * Sets the compilation unit for record analysis and peer type collection during sealed type analysis.
     *
     * @param compilationUnit the compilation unit tree
     */
    public void setCompilationUnit(@NonNull CompilationUnitTree compilationUnit) {
        // Read when visitClass reaches a record or sealed type, so it must be set before scan
        // starts to take effect for those types.
        this.compilationUnit = compilationUnit;
    }

    /**
     * Checks if any specifications were generated.
     *
     * @return true if specifications exist
     */
    public boolean hasResults() {
        // addMethodSpecifications always appends a header, and analyzeLoop always appends a
        // section. So this becomes true once any method or loop is processed without an exception
        // before its header, even if nothing was inferred.
        return !specifications.isEmpty();
    }

    /**
     * Gets the generated specifications.
     *
     * @return list of specification strings
     */
    public @NonNull List<String> getSpecifications() {
        // Returns a copy so callers cannot change the list that later visits keep appending to.
        return new ArrayList<>(specifications);
    }

    /**
     * Handles a class in this order: push onto the stack, record and sealed dispatch, invariant
     * inference, and annotation contracts. Only then does it descend into members and pop. As a
     * result, a class's own sections come before those of its methods and nested classes.
     */
    @Override
    public Void visitClass(@NonNull ClassTree node, Void p) {
        LOGGER.debug("Visiting class: {}", node.getSimpleName());

        // Track class nesting for constructor analysis
        classStack.push(node);

        // Dispatch records to RecordAnalysisPipeline
        if (node.getKind() == Tree.Kind.RECORD) {
            // Each record adds a section, or a "skipped" note when no compilation unit was set.
            analyzeRecord(node);
        }

        // Dispatch sealed types to SealedTypeAnalysisPipeline
        if (node.getModifiers().getFlags().contains(Modifier.SEALED)) {
            // This check is separate from the record check, so a node is tested for both.
            analyzeSealedType(node);
        }

        // Infer class invariants
        var invAnalyzer = new InvariantAnalyzer();
        // A fresh InvariantAnalyzer is made for every class, so no state carries over between
        // classes.
        var invInfo = invAnalyzer.analyze(node, context);

        // Classes without inferred invariants add no section here at all.
        if (invInfo.hasInvariants()) {
            // Add class invariants as specification lines
            specifications.add("");
            specifications.add(String.format("// Class: %s", node.getSimpleName()));
            // The count adds instance and class invariants, so 2 instance invariants and 1 class
            // invariant print as "Invariants inferred: 3".
            specifications.add(String.format("// Invariants inferred: %d",
                invInfo.getInstanceInvariants().size() + invInfo.getClassInvariants().size()));

            // The ACSL strings are appended unchanged, one list entry each.
            for (var invariant : invInfo.toACSL()) {
                specifications.add(invariant);
            }
        }

        // Analyze annotation contracts
        if (context.getConfig().enableAnnotationContracts()) {
            // A failure here is logged and swallowed, so the member traversal below still runs for
            // this class.
            try {
                var lcResult = languageContractPipeline.analyzeClass(node, context);
                lcResult.getDiagnostics().forEach(visitorContext::addDiagnostic);
            } catch (Exception e) {
                LOGGER.error("Error analyzing language contracts for class: {}",
                    node.getSimpleName(), e);
            }
        }

        // Descending here visits nested classes and methods while this class is on top of the
        // stack. The pop afterwards makes the outer class the top again.
        var result = super.visitClass(node, p);
        classStack.pop();
        return result;
    }

    /**
     * Runs up to seven analyses on a method, each in its own try/catch, then descends into the
     * body. That order puts this method's sections before those of its loops and switches.
     */
    @Override
    public Void visitMethod(@NonNull MethodTree node, Void p) {
        LOGGER.debug("Visiting method: {}", node.getName());

        // Flexible constructor bodies: analyze constructor prologues
        if ("<init>".equals(node.getName().toString())) {
            // Constructors appear in the tree under the name "<init>", so only constructors reach
            // prologue analysis, and their section comes before the method section.
            try {
                analyzeConstructor(node);
            } catch (Exception e) {
                LOGGER.error("Error analyzing constructor for flexible bodies", e);
            }
        }

        // Analyze method (preconditions + postconditions with optional parallelism)
        try {
            // Adds the method header plus the inferred precondition and postcondition lines.
            analyzeMethod(node);
        } catch (Exception e) {
            LOGGER.error("Error analyzing method: {}", node.getName(), e);
        }

        // Analyze concurrency patterns (virtual threads, structured concurrency, scoped values)
        try {
            // Adds diagnostics and a section only when the method uses concurrency features.
            analyzeMethodForConcurrency(node);
        } catch (Exception e) {
            LOGGER.error("Error analyzing concurrency for method: {}", node.getName(), e);
        }

        // Analyze memory safety (segment bounds, arena lifecycle, native calls)
        try {
            // Adds diagnostics and a section only when the memory safety result is not empty.
            analyzeMethodForMemorySafety(node);
        } catch (Exception e) {
            LOGGER.error("Error analyzing memory safety for method: {}", node.getName(), e);
        }

        // Collect exception diagnostics
        try {
            // Adds diagnostics only; no specification lines come from this step.
            analyzeMethodForExceptionDiagnostics(node);
        } catch (Exception e) {
            LOGGER.error("Error collecting exception diagnostics for method: {}", node.getName(), e);
        }

        // Collect reflection diagnostics
        try {
            // Adds diagnostics only, like the exception step above.
            analyzeMethodForReflectionDiagnostics(node);
        } catch (Exception e) {
            LOGGER.error("Error collecting reflection diagnostics for method: {}", node.getName(), e);
        }

        // Analyze annotation contracts on method
        if (context.getConfig().enableAnnotationContracts()) {
            // Uses the same config flag as the class-level contract check; the diagnostics go into
            // the shared visitor context.
            try {
                var lcResult = languageContractPipeline.analyzeMethod(node, context);
                lcResult.getDiagnostics().forEach(visitorContext::addDiagnostic);
            } catch (Exception e) {
                LOGGER.error("Error analyzing language contracts for method: {}",
                    node.getName(), e);
            }
        }

        // Descending after the analyses means loops and switches in the body add their sections
        // below this method's.
        return super.visitMethod(node, p);
    }

    @Override
    public Void visitForLoop(@NonNull ForLoopTree node, Void p) {
        // The loop is analyzed before its body is scanned, so an outer loop's section comes before
        // any nested loop's section.
        LOGGER.debug("Visiting for loop");
        try {
            analyzeLoop(node);
        } catch (Exception e) {
            LOGGER.error("Error analyzing for loop", e);
        }
        return super.visitForLoop(node, p);
    }

    @Override
    public Void visitWhileLoop(@NonNull WhileLoopTree node, Void p) {
        LOGGER.debug("Visiting while loop");
        try {
            // Same flow as visitForLoop; a failure is logged and the loop body is still scanned.
            analyzeLoop(node);
        } catch (Exception e) {
            LOGGER.error("Error analyzing while loop", e);
        }
        return super.visitWhileLoop(node, p);
    }

    @Override
    public Void visitEnhancedForLoop(@NonNull EnhancedForLoopTree node, Void p) {
        LOGGER.debug("Visiting enhanced for loop");
        try {
            // Same flow as visitForLoop for enhanced for loops.
            analyzeLoop(node);
        } catch (Exception e) {
            LOGGER.error("Error analyzing enhanced for loop", e);
        }
        return super.visitEnhancedForLoop(node, p);
    }

    // ---- Pattern Switch Visit Methods ----

    @Override
    public Void visitBindingPattern(@NonNull BindingPatternTree node, Void p) {
        // Dispatch happens before descent, so handlers see an outer pattern before any nested
        // patterns.
        handlerChain.dispatch(node, visitorContext);
        return super.visitBindingPattern(node, p);
    }

    @Override
    public Void visitDeconstructionPattern(@NonNull DeconstructionPatternTree node, Void p) {
        // A deconstruction pattern is dispatched first, and its nested component patterns are
        // dispatched as super visits them.
        handlerChain.dispatch(node, visitorContext);
        return super.visitDeconstructionPattern(node, p);
    }

    @Override
    public Void visitAnyPattern(@NonNull AnyPatternTree node, Void p) {
        // Handed to the chain like the other pattern kinds.
        handlerChain.dispatch(node, visitorContext);
        return super.visitAnyPattern(node, p);
    }

    @Override
    public Void visitPatternCaseLabel(@NonNull PatternCaseLabelTree node, Void p) {
        // Case labels are dispatched before their patterns, because super visits the label's
        // children afterwards.
        handlerChain.dispatch(node, visitorContext);
        return super.visitPatternCaseLabel(node, p);
    }

    @Override
    public Void visitConstantCaseLabel(@NonNull ConstantCaseLabelTree node, Void p) {
        // Constant labels go through the same chain as pattern labels.
        handlerChain.dispatch(node, visitorContext);
        return super.visitConstantCaseLabel(node, p);
    }

    @Override
    public Void visitDefaultCaseLabel(@NonNull DefaultCaseLabelTree node, Void p) {
        // Default labels are dispatched as well, so handlers see every label kind.
        handlerChain.dispatch(node, visitorContext);
        return super.visitDefaultCaseLabel(node, p);
    }

    @Override
    public Void visitSwitchExpression(@NonNull SwitchExpressionTree node, Void p) {
        // Switch expressions go both to the handler chain and to the full pipeline. Switch
        // statements, in visitSwitch, go only to the pipeline.
        handlerChain.dispatch(node, visitorContext);

        // Run full pipeline analysis
        try {
            var result = patternSwitchPipeline.analyze(node);
            // A null result means the pipeline produced nothing for this switch; nothing is
            // recorded and no section is added.
            if (result != null) {
                patternSwitchResults.add(result);
                addPatternSwitchSpecifications(result);
            }
        } catch (Exception e) {
            LOGGER.error("Error analyzing pattern switch expression", e);
        }

        return super.visitSwitchExpression(node, p);
    }

    @Override
    public Void visitSwitch(@NonNull SwitchTree node, Void p) {
        // Run full pipeline analysis
        try {
            // The same pipeline handles statements; the result's switchInfo records whether it was
            // an expression or a statement.
            var result = patternSwitchPipeline.analyze(node);
            if (result != null) {
                patternSwitchResults.add(result);
                addPatternSwitchSpecifications(result);
            }
        } catch (Exception e) {
            LOGGER.error("Error analyzing pattern switch statement", e);
        }

        return super.visitSwitch(node, p);
    }

    @Override
    public Void visitYield(@NonNull YieldTree node, Void p) {
        // Yield statements are only dispatched to the chain; they have no pipeline step.
        handlerChain.dispatch(node, visitorContext);
        return super.visitYield(node, p);
    }

    /**
     * Maps AnalysisDiagnostic.Severity to Severity.
     *
     * @param severity the analyzer diagnostic severity
     * @return the corresponding severity
     */
    public static Severity mapSeverity(AnalysisDiagnostic.Severity severity) {
        // The switch expression has no default, so it must cover every enum constant. A new
        // constant in AnalysisDiagnostic.Severity stops compilation until it is mapped, and a null
        // argument throws NullPointerException.
        return switch (severity) {
            case ERROR -> Severity.ERROR;
            case WARNING -> Severity.WARNING;
            case INFO -> Severity.INFO;
        };
    }

    /**
     * Infers the phase origin for a diagnostic based on its message prefix.
     *
     * <p>Known prefixes map to their originating phase:</p>
     * <ul>
     *   <li>[SPATIAL], [TEMPORAL] -> MemorySafety</li>
     *   <li>[PINNING-..], [SCOPED-VALUE] -> Concurrency</li>
     *   <li>[NATIVE], [RESTRICTED] -> NativeSafety</li>
     *   <li>Prologue violation -> ConstructorSafety</li>
     *   <li>All others -> Analysis</li>
     * </ul>
     *
     * @param message the diagnostic message
     * @return the inferred phase origin string
     */
    public static String inferPhaseOrigin(String message) {
        // Prefixes are checked in order and the first match wins; the match is case-sensitive.
        // These prefixes are the ones this class puts on its memory safety, concurrency and native
        // diagnostics.
        if (message.startsWith("[SPATIAL]") || message.startsWith("[TEMPORAL]")) {
            return "MemorySafety";
        }
        // "[PINNING-" is open-ended because the risk severity follows it. Any pinning message such
        // as "[PINNING-" + severity + "] text" therefore maps to Concurrency.
        if (message.startsWith("[PINNING-") || message.startsWith("[SCOPED-VALUE]")) {
            return "Concurrency";
        }
        if (message.startsWith("[NATIVE]") || message.startsWith("[RESTRICTED]")) {
            return "NativeSafety";
        }
        // Matches the "Prologue violation: " text that analyzeConstructor puts before each
        // violation.
        if (message.startsWith("Prologue violation")) {
            return "ConstructorSafety";
        }
        // Anything without a known prefix falls back to "Analysis", including an empty message.
        return "Analysis";
    }

    /**
     * Gets the diagnostics collected during visitor traversal.
     *
     * @return list of diagnostics
     */
    public @NonNull List<@NonNull AnalysisDiagnostic> getDiagnostics() {
        // Returns the visitor context's list as given, with no copy made here.
        return visitorContext.getDiagnostics();
    }

    /**
     * Gets the pattern switch analysis results.
     *
     * @return list of pattern switch results
     */
    public @NonNull List<PatternSwitchAnalysisPipeline.PatternSwitchAnalysisResult> getPatternSwitchResults() {
        // List.copyOf gives an immutable snapshot; results added after this call do not show up in
        // it.
        return List.copyOf(patternSwitchResults);
    }

    /**
     * Gets the concurrency analysis results.
     *
     * @return list of concurrency pipeline results
     */
    public @NonNull List<ConcurrencyAnalysisPipeline.ConcurrencyAnalysisResult> getConcurrencyResults() {
        return List.copyOf(concurrencyResults);
    }

    /**
     * Gets the memory safety analysis results collected during traversal.
     *
     * @return list of memory safety analysis results
     */
    public @NonNull List<MemorySafetyAnalysisResult> getMemorySafetyResults() {
        return List.copyOf(memorySafetyResults);
    }

    /**
     * Analyzes a method for concurrency patterns and collects diagnostics.
     *
     * <p>Detects virtual thread pinning risks, structured concurrency patterns,
     * and scoped value usage. Warnings are collected into the visitor context
     * and specifications.</p>
     *
     * @param method the method tree to analyze
     */
    private void analyzeMethodForConcurrency(@NonNull MethodTree method) {
        // A fresh pipeline call per method; methods without concurrency features return before
        // anything is recorded.
        var result = concurrencyPipeline.analyze(method, context);

        if (!result.hasConcurrencyFeatures()) {
            return;
        }

        // Recorded before the diagnostics are built, so getConcurrencyResults includes it even if
        // a later step throws.
        concurrencyResults.add(result);

        // Add virtual thread pinning warnings
        var vtInfo = result.vtInfo();
        // Pinning risks become WARNING diagnostics only inside a virtual thread scope; risks
        // outside such a scope are neither reported here nor listed in the specifications.
        if (vtInfo.inVirtualThreadScope() && !vtInfo.risks().isEmpty()) {
            for (var risk : vtInfo.risks()) {
                var diagnostic = AnalysisDiagnostic.builder(
                        AnalysisDiagnostic.Severity.WARNING,
                        "[PINNING-" + risk.severity() + "] " + risk.message())
                    .nodeKind(Tree.Kind.METHOD)
                    .build();
                visitorContext.addDiagnostic(diagnostic);
            }
        }

        // Add scoped value violation errors
        var svInfo = result.svInfo();
        // Each scoped value violation becomes an ERROR tagged METHOD_INVOCATION, with the
        // "[SCOPED-VALUE]" prefix that inferPhaseOrigin maps to Concurrency.
        if (!svInfo.violations().isEmpty()) {
            for (var violation : svInfo.violations()) {
                var diagnostic = AnalysisDiagnostic.builder(
                        AnalysisDiagnostic.Severity.ERROR,
                        "[SCOPED-VALUE] " + violation.message())
                    .nodeKind(Tree.Kind.METHOD_INVOCATION)
                    .build();
                visitorContext.addDiagnostic(diagnostic);
            }
        }

        // Add shadowing warnings
        for (var warning : svInfo.shadowingWarnings()) {
            // Shadowing warnings are reported whether or not there are violations, with the same
            // prefix but WARNING severity.
            var diagnostic = AnalysisDiagnostic.builder(
                    AnalysisDiagnostic.Severity.WARNING,
                    "[SCOPED-VALUE] " + warning)
                .nodeKind(Tree.Kind.METHOD_INVOCATION)
                .build();
            visitorContext.addDiagnostic(diagnostic);
        }

        // Generate specification comments
        addConcurrencySpecifications(result, method);
    }

    /**
     * Adds concurrency analysis specifications to the specifications list.
     *
     * @param result the concurrency analysis result
     * @param method the analyzed method
     */
    private void addConcurrencySpecifications(
            ConcurrencyAnalysisPipeline.@NonNull ConcurrencyAnalysisResult result,
            @NonNull MethodTree method) {

        // Always adds the header, even if none of the three sub-sections below applies to this
        // result.
        specifications.add("");
        specifications.add(String.format("// Concurrency analysis: %s", method.getName()));

        var vtInfo = result.vtInfo();
        // This mirrors the diagnostic rule: the virtual thread lines appear only inside a virtual
        // thread scope, with one WARNING line per risk.
        if (vtInfo.inVirtualThreadScope()) {
            if (vtInfo.risks().isEmpty()) {
                specifications.add("// Virtual thread scope: no pinning risks");
            } else {
                specifications.add(String.format("// Virtual thread scope: %d pinning risks",
                    vtInfo.risks().size()));
                for (var risk : vtInfo.risks()) {
                    specifications.add(String.format("// WARNING: [PINNING-%s] %s",
                        risk.severity(), risk.message()));
                }
            }
        }

        var scInfo = result.scInfo();
        if (!scInfo.isEmpty()) {
            // Printed only for a non-empty structured concurrency info; forks is shown as a count,
            // so 3 forks print "forks=3".
            specifications.add(String.format("// Structured concurrency: scope=%s, policy=%s, forks=%d",
                scInfo.scopeVariable(), scInfo.policy(), scInfo.forks().size()));
            if (scInfo.hasMissingJoin()) {
                // A missing join() shows up only here as a specification line; no diagnostic is
                // added for it.
                specifications.add("// WARNING: Missing join() - tasks may not complete");
            }
            if (!scInfo.nestedScopes().isEmpty()) {
                specifications.add(String.format("// Nested scopes: %d", scInfo.nestedScopes().size()));
            }
        }

        var svInfo = result.svInfo();
        if (!svInfo.isEmpty()) {
            // Prints counts only; the individual violations and warnings appear as diagnostics,
            // not here.
            specifications.add(String.format("// Scoped values: %d bindings, %d violations, %d shadowing warnings",
                svInfo.bindings().size(), svInfo.violations().size(),
                svInfo.shadowingWarnings().size()));
        }
    }

    /**
     * Analyzes a method for memory safety patterns and collects diagnostics.
     *
     * <p>Detects negative segment offsets, use-after-close errors, and native
     * call memory safety warnings.</p>
     *
     * @param method the method tree to analyze
     */
    private void analyzeMethodForMemorySafety(@NonNull MethodTree method) {
        // An empty result returns early, so methods without memory segment, arena or native
        // activity add neither diagnostics nor a section.
        var result = memorySafetyPipeline.analyze(method, context);

        if (result.isEmpty()) {
            return;
        }

        memorySafetyResults.add(result);

        // Add spatial safety errors from segment operations
        for (var access : result.segmentInfo().accesses()) {
            // An access is reported only if it has a positive size and a negative offset. Offset
            // -4 with size 8 gives an error, while offset -4 with size 0 or offset 0 with size 8
            // does not.
            if (access.accessSize() > 0 && access.offset() < 0) {
                var diagnostic = AnalysisDiagnostic.builder(
                        AnalysisDiagnostic.Severity.ERROR,
                        "[SPATIAL] Negative offset access on segment '"
                            + access.segmentName() + "' at offset " + access.offset())
                    .nodeKind(Tree.Kind.METHOD_INVOCATION)
                    .build();
                visitorContext.addDiagnostic(diagnostic);
            }
        }

        // Add temporal safety errors from arena lifecycle violations
        var arenaInfo = result.arenaInfo();
        // Every arena violation becomes an ERROR naming both the segment and the closed arena.
        for (var violation : arenaInfo.violations()) {
            var diagnostic = AnalysisDiagnostic.builder(
                    AnalysisDiagnostic.Severity.ERROR,
                    "[TEMPORAL] Use-after-close: segment '"
                        + violation.segmentName() + "' accessed after arena '"
                        + violation.arenaName() + "' closed")
                .nodeKind(Tree.Kind.METHOD_INVOCATION)
                .build();
            visitorContext.addDiagnostic(diagnostic);
        }

        // Add native call warnings
        var nativeInfo = result.nativeInfo();
        // A native call is reported as a WARNING whether or not it passes segments; 2 segment
        // arguments read "passes 2 segment argument(s)".
        for (var call : nativeInfo.nativeCalls()) {
            var diagnostic = AnalysisDiagnostic.builder(
                    AnalysisDiagnostic.Severity.WARNING,
                    "[NATIVE] Downcall handle '" + call.handleVariable()
                        + "' passes " + call.segmentArguments().size()
                        + " segment argument(s) to native code")
                .nodeKind(Tree.Kind.METHOD_INVOCATION)
                .build();
            visitorContext.addDiagnostic(diagnostic);
        }

        // Add reinterpret warnings
        for (var segment : nativeInfo.reinterpretWarnings()) {
            // Each reinterpret warning string from the native info is used as the segment name
            // inside the message.
            var diagnostic = AnalysisDiagnostic.builder(
                    AnalysisDiagnostic.Severity.WARNING,
                    "[RESTRICTED] reinterpret() called on segment '" + segment
                        + "' - bounds may be invalid")
                .nodeKind(Tree.Kind.METHOD_INVOCATION)
                .build();
            visitorContext.addDiagnostic(diagnostic);
        }

        // Generate specification comments
        addMemorySafetySpecifications(result, method);
    }

    /**
     * Collects exception diagnostics from a method for inclusion in the analysis context.
     *
     * @param method the method tree to analyze
     */
    private void analyzeMethodForExceptionDiagnostics(@NonNull MethodTree method) {
        // A static scan of the method; every diagnostic it returns is added without filtering.
        var excDiagnostics = ControlFlowVCGenerator
            .scanMethodForExceptionDiagnostics(method);

        // Add all exception diagnostics to the visitor context
        excDiagnostics.forEach(visitorContext::addDiagnostic);
    }

    /**
     * Collects reflection diagnostics from a method for inclusion in the analysis context.
     *
     * @param method the method tree to analyze
     */
    private void analyzeMethodForReflectionDiagnostics(@NonNull MethodTree method) {
        // A new analyzer per method, like the invariant analyzer, so nothing is shared between
        // methods.
        var reflectionAnalyzer = new ReflectionSafetyAnalyzer();
        var reflectionInfo = reflectionAnalyzer.analyze(method, context);

        var reflectionDiags = reflectionInfo.getDiagnostics();
        reflectionDiags.forEach(visitorContext::addDiagnostic);
    }

    /**
     * Adds memory safety analysis specifications to the specifications list.
     *
     * @param result the memory safety analysis result
     * @param method the analyzed method
     */
    private void addMemorySafetySpecifications(
            @NonNull MemorySafetyAnalysisResult result,
            @NonNull MethodTree method) {

        // Each sub-section below appears only when its part of the result is not empty; the header
        // is always written.
        specifications.add("");
        specifications.add(String.format("// Memory safety analysis: %s", method.getName()));

        // Prints three counts; 1 allocation, 4 accesses and 0 slices read "1 allocations, 4
        // accesses, 0 slices".
        if (!result.segmentInfo().isEmpty()) {
            specifications.add(String.format(
                "// Segments: %d allocations, %d accesses, %d slices",
                result.segmentInfo().allocations().size(),
                result.segmentInfo().accesses().size(),
                result.segmentInfo().slices().size()));
        }

        var arenaInfo = result.arenaInfo();
        // The violations listed here are the same ones reported as TEMPORAL diagnostics in
        // analyzeMethodForMemorySafety.
        if (!arenaInfo.isEmpty()) {
            specifications.add(String.format(
                "// Arenas: %d declarations, %d use-after-close violations",
                arenaInfo.arenas().size(), arenaInfo.violations().size()));
            for (var violation : arenaInfo.violations()) {
                specifications.add(String.format(
                    "// ERROR: [TEMPORAL] segment '%s' used after arena '%s' closed",
                    violation.segmentName(), violation.arenaName()));
            }
        }

        var nativeInfo = result.nativeInfo();
        // Lists every downcall handle and reinterpret target again as WARNING lines under the
        // counts.
        if (!nativeInfo.isEmpty()) {
            specifications.add(String.format(
                "// Native calls: %d downcall handles, %d reinterpret warnings",
                nativeInfo.nativeCalls().size(), nativeInfo.reinterpretWarnings().size()));
            for (var call : nativeInfo.nativeCalls()) {
                specifications.add(String.format(
                    "// WARNING: [NATIVE] downcall handle '%s'",
                    call.handleVariable()));
            }
            for (var segment : nativeInfo.reinterpretWarnings()) {
                specifications.add(String.format(
                    "// WARNING: [RESTRICTED] reinterpret() on '%s'",
                    segment));
            }
        }
    }

    /**
     * Analyzes a constructor for flexible bodies prologue and verifies field assignments.
     *
     * <p>Obtains the prologue from FlexibleConstructorAnalyzer and delegates
     * to PrologueFieldVerifier for verification.</p>
     *
     * @param constructor the constructor method tree
     */
    private void analyzeConstructor(@NonNull MethodTree constructor) {
        // Runs for every constructor; only constructors with a non-empty prologue go further.
        var prologueInfo = flexibleConstructorAnalyzer.analyze(constructor);

        // Traditional constructors return here with no diagnostics and no section.
        if (!prologueInfo.hasPrologue()) {
            LOGGER.debug("Constructor has no prologue (traditional constructor)");
            return;
        }

        // Get the enclosing class
        var enclosingClass = classStack.peek();
        // ArrayDeque.peek returns null on an empty stack. That happens when no visitClass call
        // encloses this method in the current traversal, and then verification is skipped.
        if (enclosingClass == null) {
            LOGGER.warn("No enclosing class found for constructor prologue analysis");
            return;
        }

        // Verify prologue field assignments
        var violations = prologueFieldVerifier.verify(
            prologueInfo.prologue(), enclosingClass, constructor);

        // Logged at info level whether or not any violations were found.
        LOGGER.info("Flexible constructor with {} prologue statements, {} violations",
            prologueInfo.prologue().size(), violations.size());

        // Add violations as diagnostics
        for (var violation : violations) {
            // Each violation becomes an ERROR, and its "Prologue violation" prefix lets
            // inferPhaseOrigin map it to ConstructorSafety.
            var diagnostic = AnalysisDiagnostic.builder(
                    AnalysisDiagnostic.Severity.ERROR,
                    "Prologue violation: " + violation.description())
                .nodeKind(Tree.Kind.METHOD)
                .build();
            visitorContext.addDiagnostic(diagnostic);
        }

        // Add prologue specifications
        specifications.add("");
        // The section is added even with zero violations, so every flexible constructor is
        // recorded.
        specifications.add(String.format("// Constructor: flexible body (%d prologue statements)",
            prologueInfo.prologue().size()));

        // The violation lines repeat each description with its kind in brackets, as in "// ERROR:
        // text [kind]".
        if (!violations.isEmpty()) {
            specifications.add(String.format("// Prologue violations: %d", violations.size()));
            for (var violation : violations) {
                specifications.add(String.format("// ERROR: %s [%s]",
                    violation.description(), violation.kind()));
            }
        }
    }

    /**
     * Dispatches method analysis to sequential or parallel execution
     * depending on the executor.
     *
     * @param method the method tree to analyze
     */
    private void analyzeMethod(@NonNull MethodTree method) {
        // Both paths end in addMethodSpecifications, so the output is the same shape whichever one
        // runs.
        LOGGER.debug("Method analysis: {}", method.getName());

        // The executor mode is fixed at construction, so every method in one traversal takes the
        // same path.
        if (executor.isParallel()) {
            // Parallel execution
            analyzeMethodParallel(method);
        } else {
            // Sequential execution
            analyzeMethodSequential(method);
        }
    }

    /**
     * Sequential method analysis.
     *
     * <p>Pipeline combining:</p>
     * <ol>
     *   <li>PreconditionAnalyzer: Infers requirements</li>
     *   <li>PostconditionAnalyzer: Infers guarantees</li>
     * </ol>
     *
     * @param method the method to analyze
     */
    private void analyzeMethodSequential(@NonNull MethodTree method) {
        // Step 1: Infer preconditions
        var precondAnalyzer = new PreconditionAnalyzer();
        // A fresh analyzer per method; precondition inference does not see postcondition results.
        var precondInfo = precondAnalyzer.analyze(method, context);

        // Step 2: Infer postconditions
        var postcondAnalyzer = new PostconditionAnalyzer();
        // Runs independently of step 1, which is why the parallel path can run both at the same
        // time.
        var postcondInfo = postcondAnalyzer.analyze(method, context);

        // Step 3: Add to specifications
        addMethodSpecifications(method, precondInfo, postcondInfo);
    }

    /**
     * Parallel method analysis.
     *
     * <p>Runs PreconditionAnalyzer and PostconditionAnalyzer as separate tasks
     * through AnalysisExecutor.executeAll().</p>
     *
     * @param method the method to analyze
     */
    private void analyzeMethodParallel(@NonNull MethodTree method) {
        // Infer preconditions and postconditions in parallel
        var tasks = new ArrayList<Supplier<Object>>();
        // Each task builds its own analyzer inside the lambda, so no analyzer instance is shared
        // between threads; both capture the same method tree and context.
        tasks.add(() -> {
            var precondAnalyzer = new PreconditionAnalyzer();
            return precondAnalyzer.analyze(method, context);
        });
        // This second task's result is read back from index 1.
        tasks.add(() -> {
            var postcondAnalyzer = new PostconditionAnalyzer();
            return postcondAnalyzer.analyze(method, context);
        });

        // Execute both analyses
        var results = executor.executeAll(tasks);

        // Cast results to appropriate types
        var precondInfo = (PreconditionInfo) results.get(0);
        // These indices rely on executeAll returning results in task order; reordering the tasks
        // above means changing these indices and casts as well.
        var postcondInfo = (PostconditionInfo) results.get(1);

        // Add both to specifications
        addMethodSpecifications(method, precondInfo, postcondInfo);
    }

    /**
     * Adds method specifications (preconditions and postconditions) to the specifications list.
     *
     * @param method the analyzed method
     * @param precondInfo the preconditions inferred
     * @param postcondInfo the postconditions inferred
     */
    private void addMethodSpecifications(
            @NonNull MethodTree method,
            @NonNull PreconditionInfo precondInfo,
            @NonNull PostconditionInfo postcondInfo) {

        // Add method header
        specifications.add("");
        // The header is written before any inference check, so every successfully analyzed method
        // gets at least this line.
        specifications.add(String.format("// Method: %s", method.getName()));

        // Add preconditions if any
        if (precondInfo.hasRequirements()) {
            // The count is the number of requires clauses, and the toACSL lines follow unchanged.
            specifications.add(String.format("// Preconditions inferred: %d",
                precondInfo.getRequiresClauses().size()));
            for (var requires : precondInfo.toACSL()) {
                specifications.add(requires);
            }
        } else {
            specifications.add("// Preconditions: None detected");
        }

        // Add postconditions if any
        if (postcondInfo.hasGuarantees()) {
            // The count adds ensures and assigns clauses, so 2 ensures and 1 assigns clause print
            // "Postconditions inferred: 3".
            specifications.add(String.format("// Postconditions inferred: %d",
                postcondInfo.getEnsuresClauses().size() + postcondInfo.getAssignsClauses().size()));
            for (var ensures : postcondInfo.toACSL()) {
                specifications.add(ensures);
            }
        } else {
            specifications.add("// Postconditions: None detected");
        }

        // Note when no contract was inferred at all
        if (!precondInfo.hasRequirements() && !postcondInfo.hasGuarantees()) {
            // Added in addition to the two "None detected" lines, so an empty method contract
            // produces three lines after its header.
            specifications.add("// Contract: None inferred");
        }
    }

    /**
     * Analyzes a record class using the {@link RecordAnalysisPipeline}.
     *
     * @param recordClass the record ClassTree node
     */
    private void analyzeRecord(@NonNull ClassTree recordClass) {
        // Uses the simple name, so records with the same simple name in different outer classes
        // print the same header.
        var recordName = recordClass.getSimpleName().toString();
        LOGGER.debug("Record dispatch: analyzing record '{}'", recordName);

        // Without a compilation unit the pipeline is never called; a placeholder section still
        // marks the record.
        if (compilationUnit == null) {
            LOGGER.warn("CompilationUnit not set; skipping record analysis for '{}'", recordName);
            specifications.add("");
            specifications.add(String.format("// Record: %s (analysis skipped - no compilation unit)",
                recordName));
            return;
        }

        // The record pipeline receives the record, the whole compilation unit and the config.
        var result = recordPipeline.analyze(recordClass, compilationUnit, context.getConfig());

        specifications.add("");
        specifications.add(String.format("// Record: %s (%d components)",
            recordName, result.componentCount()));

        // The invariant count line appears only when the result has invariants; the component
        // count is always printed.
        if (result.hasInvariants()) {
            specifications.add(String.format("// Record invariants inferred: %d",
                result.invariantCount()));
        }

        // Each bypass warning becomes its own WARNING line, in the order the result lists them.
        for (String warningMessage : result.bypassWarningMessages()) {
            specifications.add(String.format("// WARNING: %s", warningMessage));
        }

        LOGGER.info("Record '{}' analysis complete: {} invariants, {} bypass warnings",
            recordName, result.invariantCount(), result.bypassWarningMessages().size());
    }

    /**
     * Analyzes a sealed type using the {@link SealedTypeAnalysisPipeline}.
     *
     * @param sealedClass the sealed type ClassTree node
     */
    private void analyzeSealedType(@NonNull ClassTree sealedClass) {
        // The sealed type is analyzed against all types declared in the same compilation unit.
        var typeName = sealedClass.getSimpleName().toString();
        LOGGER.debug("Sealed type dispatch: analyzing sealed type '{}'", typeName);

        // Collect peer types from compilation unit
        var peerTypes = collectPeerTypes();

        // Peer types are collected again for every sealed type, by walking the compilation unit
        // each time.
        var hierarchy = sealedPipeline.analyze(sealedClass, peerTypes);

        specifications.add("");
        // The header shows the hierarchy kind and how many permitted subtypes were resolved.
        specifications.add(String.format("// Sealed type: %s (%s, %d subtypes)",
            typeName, hierarchy.hierarchyKind(), hierarchy.permittedSubtypes().size()));

        for (var subtype : hierarchy.permittedSubtypes()) {
            // One indented line per subtype; a record subtype whose modifier prints as final reads
            // "//   - Circle (final, record)".
            specifications.add(String.format("//   - %s (%s%s)",
                subtype.name(), subtype.modifier(),
                subtype.isRecord() ? ", record" : ""));
        }

        LOGGER.info("Sealed type '{}' analysis complete: {} subtypes, kind={}",
            typeName, hierarchy.permittedSubtypes().size(), hierarchy.hierarchyKind());
    }

    /**
     * Collects peer type declarations from the compilation unit.
     *
     * @return a map of type names to their ClassTree nodes
     */
    private @NonNull Map<String, ClassTree> collectPeerTypes() {
        // When no compilation unit is set, this returns an empty map and the sealed pipeline gets
        // no peer types.
        var peerTypes = new HashMap<String, ClassTree>();

        if (compilationUnit != null) {
            for (var decl : compilationUnit.getTypeDecls()) {
                if (decl instanceof ClassTree classDecl) {
                    collectClassesRecursively(classDecl, peerTypes);
                }
            }
        }

        return peerTypes;
    }

    /**
     * Recursively collects class declarations into the peer types map.
     */
    private void collectClassesRecursively(
            @NonNull ClassTree classTree,
            @NonNull Map<String, ClassTree> peerTypes) {

        // Keys are simple names, so two nested classes both named Node in different outer classes
        // collide, and the one visited last wins. The walk is depth-first in declaration order.
        peerTypes.put(classTree.getSimpleName().toString(), classTree);

        for (var member : classTree.getMembers()) {
            // Only class declarations that are direct members are followed; classes declared
            // inside method bodies are not collected.
            if (member instanceof ClassTree nestedClass) {
                collectClassesRecursively(nestedClass, peerTypes);
            }
        }
    }

    /**
     * Adds pattern switch analysis specifications to the specifications list.
     *
     * @param result the pipeline analysis result
     */
    private void addPatternSwitchSpecifications(
            PatternSwitchAnalysisPipeline.@NonNull PatternSwitchAnalysisResult result) {

        // Every non-null pipeline result gets a section; selector type, case count and switch form
        // are always printed.
        PatternSwitchInfo switchInfo = result.switchInfo();
        specifications.add("");
        specifications.add(String.format("// Pattern switch: selector=%s, %d cases (%s)",
            switchInfo.selectorTypeName(),
            switchInfo.cases().size(),
            switchInfo.isSwitchExpression() ? "expression" : "statement"));

        // Dominance violations
        if (result.hasDominanceViolations()) {
            // Each dominance violation prints its reason and suggested fix on one WARNING line.
            specifications.add(String.format("// Dominance violations: %d",
                result.dominanceViolations().size()));
            for (DominanceViolation violation : result.dominanceViolations()) {
                specifications.add(String.format("// WARNING: %s. %s",
                    violation.reason(), violation.suggestedFix()));
            }
        }

        // Null handling
        NullPatternResult nullResult = result.nullResult();
        // The null handling kind is printed for every switch, and each null-related error gets its
        // own line.
        specifications.add(String.format("// Null handling: %s", nullResult.handlingKind()));
        for (String error : nullResult.errors()) {
            specifications.add(String.format("// ERROR: %s", error));
        }

        // Guard exceptions
        if (result.hasThrowingGuards()) {
            // Only guards whose canThrow is true are counted, so 3 guards with 1 throwing print "1
            // guards may throw".
            long throwingCount = result.guardInfos().stream()
                .filter(GuardExceptionInfo::canThrow)
                .count();
            specifications.add(String.format("// Guard exceptions: %d guards may throw",
                throwingCount));
        }

        // Record patterns
        if (result.hasRecordPatterns()) {
            // Prints the count only; the record patterns themselves are not listed.
            specifications.add(String.format("// Record patterns: %d cases with record patterns",
                result.recordPatterns().size()));
        }

        // Redundancy violations
        if (result.hasRedundancyViolations()) {
            // Redundancy violations are listed as ERROR lines, unlike dominance violations, which
            // are WARNING lines.
            specifications.add(String.format("// Redundancy violations: %d",
                result.redundancyViolations().size()));
            for (RedundancyViolation violation : result.redundancyViolations()) {
                specifications.add(String.format("// ERROR: %s", violation.reason()));
            }
        }

        // Primitive patterns
        if (result.hasPrimitivePatterns()) {
            // Prints the count only, like the record pattern line.
            specifications.add(String.format("// Primitive patterns: %d cases with primitive patterns",
                result.primitivePatterns().size()));
        }

        // The info log gives violation counts even when they are zero, because it reads the lists
        // directly.
        LOGGER.info("Pattern switch specifications added: {} cases, {} dom violations, {} redundancy violations",
            switchInfo.cases().size(),
            result.dominanceViolations().size(),
            result.redundancyViolations().size());
    }

    /**
     * Analyzes a loop using PatternMatcher for invariant generation.
     *
     * @param loop the loop to analyze
     */
    private void analyzeLoop(@NonNull Tree loop) {
        // Shared by all three loop kinds, which reach here as plain Tree nodes.
        LOGGER.debug("Loop analysis: {}", loop.getKind());

        // Match pattern and generate invariants (returns Optional)
        var match = patternMatcher.matchLoop(loop, context);

        // A matched pattern writes name, confidence, explanation and invariants; the confidence
        // uses two decimals, so 0.9 prints as "0.90".
        if (match.isPresent()) {
            var pm = match.get();
            specifications.add("");
            specifications.add(String.format("// Loop: %s", loop.getKind()));
            specifications.add(String.format("// Pattern: %s (confidence: %.2f)",
                pm.getPatternName(), pm.getConfidence()));
            specifications.add(String.format("// %s", pm.getExplanation()));

            // Invariants are appended as given by the pattern match, one list entry each.
            for (var invariant : pm.getInvariants()) {
                specifications.add(invariant);
            }

            LOGGER.info("Generated {} invariants for {} pattern",
                pm.getInvariants().size(), pm.getPatternName());
        } else {
            // Use conservative fallback
            var conservative = patternMatcher.generateConservativeInvariants(loop, context);
            // The fallback branch also writes a section, so every visited loop that does not throw
            // adds one to the specifications.
            specifications.add("");
            specifications.add(String.format("// Loop: %s", loop.getKind()));
            specifications.add("// Pattern: No specific pattern matched");

            // The conservative invariants take the place of pattern invariants, with no confidence
            // or explanation lines.
            for (var invariant : conservative.getInvariants()) {
                specifications.add(invariant);
            }

            // Logged at info level so unmatched loops can be told apart from matched ones in the
            // log.
            LOGGER.info("No pattern matched - using conservative invariants");
        }
    }
}
