package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.util.TreePath;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.contract.AnnotationContractAnalyzer;
import io.github.cydebex.javafv.analyzer.contract.AnnotationContractInfo;
import io.github.cydebex.javafv.analyzer.contract.CheckedExceptionContractAnalyzer;
import io.github.cydebex.javafv.analyzer.contract.CheckedExceptionContractInfo;
import io.github.cydebex.javafv.analyzer.contract.CloseableLifecycleAnalyzer;
import io.github.cydebex.javafv.analyzer.contract.CloseableLifecycleInfo;
import io.github.cydebex.javafv.analyzer.contract.EnsuresOnExceptionAnalyzer;
import io.github.cydebex.javafv.analyzer.contract.ImmutableAnnotationVerifier;
import io.github.cydebex.javafv.analyzer.contract.ImmutableVerificationResult;
import io.github.cydebex.javafv.analyzer.contract.NullContractAnalyzer;
import io.github.cydebex.javafv.analyzer.contract.NullContractInfo;
import io.github.cydebex.javafv.analyzer.contract.PureAnnotationVerifier;
import io.github.cydebex.javafv.analyzer.contract.PureVerificationResult;
import io.github.cydebex.javafv.analyzer.contract.ReflectionSafetyAnalyzer;
import io.github.cydebex.javafv.analyzer.contract.ReflectionSafetyInfo;
import io.github.cydebex.javafv.analyzer.contract.SuppressWarningsFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.lang.model.element.Element;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrates the language contract analyzers at the method/class level.
 *
 * <p>This class is the central coordinator that runs all language contract analyzers
 * against a method or class. It collects {@link AnalysisDiagnostic}
 * results from the following analyzers:
 *
 * <p>Method-level base analyzers:
 * <ol>
 *   <li>{@link CheckedExceptionContractAnalyzer} — @throws contract diagnostics</li>
 *   <li>{@link NullContractAnalyzer} — null safety diagnostics</li>
 *   <li>{@link PureAnnotationVerifier} — @Pure annotation violations</li>
 *   <li>{@link ReflectionSafetyAnalyzer} — reflection safety diagnostics</li>
 *   <li>{@link CloseableLifecycleAnalyzer} — AutoCloseable lifecycle diagnostics</li>
 * </ol>
 *
 * <p>Method-level annotation analyzers:
 * <ol start="6">
 *   <li>{@link AnnotationContractAnalyzer} — custom annotation contract diagnostics</li>
 *   <li>{@link EnsuresOnExceptionAnalyzer} — @EnsuresOnException diagnostics</li>
 *   <li>{@link SuppressWarningsFilter} — applied last to filter all diagnostics</li>
 * </ol>
 *
 * <p>Class-level analyzers:
 * <ul>
 *   <li>{@link ImmutableAnnotationVerifier} — @Immutable class violations (class-level only)</li>
 * </ul>
 *
 * <h3>Method-level vs Class-level Analysis</h3>
 *
 * <ul>
 *   <li><strong>{@link #analyzeMethod(MethodTree, AnalysisContext)}</strong>: runs the method-level
 *       analyzers. Returns {@link LanguageContractResult}.</li>
 *   <li><strong>{@link #analyzeClass(ClassTree, AnalysisContext)}</strong>: runs the class-level
 *       analyzers only (class-level invariants such as @Immutable). Returns {@link LanguageContractResult}.</li>
 * </ul>
 *
 * <p>The returned {@link LanguageContractResult} is immutable.
 *
 * @see CheckedExceptionContractAnalyzer
 * @see NullContractAnalyzer
 * @see PureAnnotationVerifier
 * @see ReflectionSafetyAnalyzer
 * @see CloseableLifecycleAnalyzer
 * @see AnnotationContractAnalyzer
 * @see EnsuresOnExceptionAnalyzer
 * @see SuppressWarningsFilter
 */
public final class LanguageContractAnalysisPipeline {

    private static final Logger LOGGER = LoggerFactory.getLogger(LanguageContractAnalysisPipeline.class);

    // Base analyzers
    private final CheckedExceptionContractAnalyzer checkedExceptionAnalyzer;
    private final PureAnnotationVerifier pureVerifier;
    private final ImmutableAnnotationVerifier immutableVerifier;
    private final ReflectionSafetyAnalyzer reflectionAnalyzer;
    private final CloseableLifecycleAnalyzer closeableAnalyzer;

    // Annotation analyzers
    private final AnnotationContractAnalyzer annotationContractAnalyzer;
    private final EnsuresOnExceptionAnalyzer ensuresOnExceptionAnalyzer;
    private final SuppressWarningsFilter suppressionFilter;

    /**
     * Result of language contract analysis.
     *
     * <p>Contains the aggregated list of {@link AnalysisDiagnostic} findings from all
     * analyzers applied to a method or class. The diagnostics may contain:
     * <ul>
     *   <li>Checked exception violations (@throws contracts)</li>
     *   <li>Null safety violations</li>
     *   <li>@Pure annotation violations</li>
     *   <li>@Immutable class violations</li>
     *   <li>Reflection safety diagnostics</li>
     *   <li>AutoCloseable lifecycle diagnostics</li>
     *   <li>Annotation contract diagnostics</li>
     *   <li>@EnsuresOnException diagnostics</li>
     * </ul>
     *
     * <p><strong>Thread Safety:</strong> This class is immutable and thread-safe.
     */
    public static final class LanguageContractResult {

        private static final LanguageContractResult EMPTY =
                new LanguageContractResult(Collections.emptyList());

        private final @NonNull List<AnalysisDiagnostic> diagnostics;

        /**
         * Creates a new LanguageContractResult with the given diagnostics.
         *
         * @param diagnostics list of diagnostics (non-null, may be empty)
         */
        private LanguageContractResult(@NonNull List<AnalysisDiagnostic> diagnostics) {
            // The list is copied before being wrapped, so later changes to the caller's list
            // cannot leak into this result.
            this.diagnostics = Collections.unmodifiableList(new ArrayList<>(diagnostics));
        }

        /**
         * Returns an empty LanguageContractResult with no diagnostics.
         *
         * @return singleton empty result (never null)
         */
        public static @NonNull LanguageContractResult empty() {
            return EMPTY;
        }

        /**
         * Creates a LanguageContractResult from a list of diagnostics.
         *
         * @param diagnostics list of diagnostics (non-null)
         * @return new LanguageContractResult (never null)
         */
        public static @NonNull LanguageContractResult of(@NonNull List<AnalysisDiagnostic> diagnostics) {
            Objects.requireNonNull(diagnostics, "diagnostics must not be null");
            return new LanguageContractResult(diagnostics);
        }

        /**
         * Returns all diagnostics collected by the pipeline.
         *
         * @return unmodifiable list of diagnostics (never null, may be empty)
         */
        public @NonNull List<AnalysisDiagnostic> getDiagnostics() {
            return diagnostics;
        }

        /**
         * Returns true if this result has no diagnostics.
         *
         * @return true if no diagnostics
         */
        public boolean isEmpty() {
            return diagnostics.isEmpty();
        }
    }

    /**
     * Creates a new LanguageContractAnalysisPipeline.
     *
     * <p>Initializes all analyzers.
     */
    public LanguageContractAnalysisPipeline() {
        this.checkedExceptionAnalyzer = new CheckedExceptionContractAnalyzer();
        this.pureVerifier = new PureAnnotationVerifier();
        this.immutableVerifier = new ImmutableAnnotationVerifier();
        this.reflectionAnalyzer = new ReflectionSafetyAnalyzer();
        this.closeableAnalyzer = new CloseableLifecycleAnalyzer();
        this.annotationContractAnalyzer = new AnnotationContractAnalyzer();
        this.ensuresOnExceptionAnalyzer = new EnsuresOnExceptionAnalyzer();
        this.suppressionFilter = new SuppressWarningsFilter();
    }

    /**
     * Analyzes a method for language contract violations.
     *
     * <p>Runs all base analyzers plus the annotation analyzers (when enabled), aggregates diagnostics,
     * then applies the SuppressWarningsFilter as the final step (unless suppression is disabled).
     *
     * @param method  the method to analyze (non-null)
     * @param context the analysis context (non-null)
     * @return LanguageContractResult with all diagnostics (never null)
     * @throws NullPointerException if method or context is null
     */
    public @NonNull LanguageContractResult analyzeMethod(@NonNull MethodTree method, @NonNull AnalysisContext context) {
        Objects.requireNonNull(method, "method must not be null");
        Objects.requireNonNull(context, "context must not be null");

        LOGGER.debug("Analyzing language contracts for method: {}", method.getName());

        // Diagnostics are appended in analyzer order, and that order is kept in the result after
        // filtering.
        List<AnalysisDiagnostic> all = new ArrayList<>();

        // 1. Checked exceptions (@throws)
        CheckedExceptionContractInfo throwsInfo = checkedExceptionAnalyzer.analyze(method, context);
        all.addAll(throwsInfo.diagnostics());

        // 2. Null contracts
        NullContractAnalyzer nullAnalyzer = new NullContractAnalyzer(
                context.getElements(),
                context.getTrees()
        );
        NullContractInfo nullInfo = nullAnalyzer.analyze(method, context);
        all.addAll(nullInfo.violations());

        // 3. @Pure verification
        PureVerificationResult pureResult = pureVerifier.analyze(method, context);
        all.addAll(pureResult.violations());

        // 4. Reflection safety
        ReflectionSafetyInfo reflectionInfo = reflectionAnalyzer.analyze(method, context);
        all.addAll(reflectionInfo.dynamicCallDiagnostics());

        // 5. Closeable lifecycle
        CloseableLifecycleInfo closeableInfo = closeableAnalyzer.analyze(method, context);
        all.addAll(closeableInfo.diagnostics());

        // Annotation analyzers — skipped when annotation contracts are disabled
        if (context.getConfig().enableAnnotationContracts()) {
            // 6. Annotation contracts
            AnnotationContractInfo annContractInfo = annotationContractAnalyzer.analyze(method, context);
            all.addAll(annContractInfo.diagnostics());

            // 7. @EnsuresOnException
            List<AnalysisDiagnostic> ensuresDiagnostics = ensuresOnExceptionAnalyzer.analyze(method, context);
            all.addAll(ensuresDiagnostics);
        }

        // 8. Apply @SuppressWarnings filter last — skipped if suppression is disabled
        if (!context.getConfig().noSuppress() && context.getCompilationUnit() != null) {
            TreePath methodPath = context.getTrees().getPath(context.getCompilationUnit(), method);
            // If the method path or element cannot be resolved, every diagnostic is kept
            // unfiltered rather than dropped.
            if (methodPath != null) {
                Element methodElement = context.getTrees().getElement(methodPath);
                if (methodElement != null) {
                    SuppressWarningsFilter.SuppressResult suppressed =
                            suppressionFilter.apply(all, methodElement, context);
                    all = suppressed.diagnostics();
                }
            }
        }

        // An empty list maps to the shared EMPTY singleton, so no new object is created for the
        // common case with no findings.
        LanguageContractResult result = all.isEmpty()
                ? LanguageContractResult.empty()
                : LanguageContractResult.of(all);

        if (!result.isEmpty()) {
            LOGGER.info("Language contract diagnostics in method '{}': {}",
                    method.getName(), result.getDiagnostics().size());
        } else {
            LOGGER.debug("No language contract issues in method '{}'", method.getName());
        }

        return result;
    }

    /**
     * Analyzes a class for class-level language contract violations.
     *
     * <p>Runs class-level analyzers (currently {@link ImmutableAnnotationVerifier}).
     * Method-level analyzers are not applied at the class level.
     *
     * @param cls     the class to analyze (non-null)
     * @param context the analysis context (non-null)
     * @return LanguageContractResult with all diagnostics (never null)
     * @throws NullPointerException if cls or context is null
     */
    public @NonNull LanguageContractResult analyzeClass(@NonNull ClassTree cls, @NonNull AnalysisContext context) {
        Objects.requireNonNull(cls, "cls must not be null");
        Objects.requireNonNull(context, "context must not be null");

        LOGGER.debug("Analyzing language contracts for class: {}", cls.getSimpleName());

        // @Immutable class verification
        ImmutableVerificationResult immutableResult = immutableVerifier.analyzeClass(cls, context);

        // When the verifier reports it is not applicable, its violations are ignored and the empty
        // result is returned.
        if (immutableResult.isApplicable() && !immutableResult.getViolations().isEmpty()) {
            LOGGER.info("@Immutable violations in class '{}': {}",
                    cls.getSimpleName(), immutableResult.getViolations().size());
            return LanguageContractResult.of(immutableResult.getViolations());
        }

        LOGGER.debug("No @Immutable violations in class '{}'", cls.getSimpleName());
        return LanguageContractResult.empty();
    }
}
