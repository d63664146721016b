package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;
import com.sun.source.util.SourcePositions;
import com.sun.source.util.TreeScanner;
import com.sun.source.util.Trees;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.PluginConfig;
import io.github.cydebex.javafv.analyzer.contract.ReflectionSafetyAnalyzer;
import io.github.cydebex.javafv.analyzer.contract.ReflectionSafetyInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.tools.Diagnostic;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports reflective access in a method for the gap-features verification.
 *
 * <p>The detection itself is done by {@link ReflectionSafetyAnalyzer} (dynamic
 * {@code Class.forName} targets, unresolved {@code Method.invoke}, {@code Field.set(null, ...)},
 * ...); this class runs it on one method and turns its diagnostics into
 * {@link ReflectionWarning}s, located at the reflective call on the reported line when one is
 * found there and at the method otherwise.
 *
 * <p>The analyzer reads only the configuration, the {@link Trees} and the compilation unit from
 * its context, so the context built here carries no {@code JavacTask}, {@code Elements} or
 * {@code Types}, and the default configuration (reflection warnings as WARNING).
 */
public final class ReflectionAccessDetector {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReflectionAccessDetector.class);

    /**
     * Severity of a reflection warning.
     */
    public enum Severity {
        /** The reflective access is an error. */
        ERROR,
        /** The reflective access cannot be verified. */
        WARNING,
        /** Informational only. */
        INFO
    }

    /**
     * One reflective access.
     *
     * @param severity the severity
     * @param message the message, as the analyzer wrote it (e.g. {@code REFLECTION_DYNAMIC: ...})
     * @param location the reflective call or the method, or null
     */
    public record ReflectionWarning(@NonNull Severity severity, @NonNull String message, @Nullable Tree location) {

        /**
         * Checks the required components.
         */
        public ReflectionWarning {
            Objects.requireNonNull(severity, "severity must not be null");
            Objects.requireNonNull(message, "message must not be null");
        }
    }

    private final Trees trees;
    private final ReflectionSafetyAnalyzer analyzer = new ReflectionSafetyAnalyzer();

    /**
     * Creates a detector.
     *
     * @param trees the Trees of the compilation task, for source positions
     */
    public ReflectionAccessDetector(@NonNull Trees trees) {
        this.trees = Objects.requireNonNull(trees, "trees must not be null");
    }

    /**
     * Detects reflective access in one method.
     *
     * @param method the method
     * @param compilationUnit the unit holding the method
     * @return the warnings, in the analyzer's order; empty for a method without reflection
     */
    public @NonNull List<ReflectionWarning> detectReflectionAccess(@NonNull MethodTree method,
                                                                   @NonNull CompilationUnitTree compilationUnit) {
        Objects.requireNonNull(method, "method must not be null");
        AnalysisContext context = AnalysisContext.create(
            null, trees, null, null, PluginConfig.defaults(), compilationUnit);
        ReflectionSafetyInfo info = analyzer.analyze(method, context);

        // The map is built once per method, so each diagnostic then costs one lookup by line.
        Map<Long, MethodInvocationTree> callsByLine = callsByLine(method, compilationUnit);
        List<ReflectionWarning> warnings = new ArrayList<>();
        for (AnalysisDiagnostic diagnostic : info.getDiagnostics()) {
            // A line with no call in the map falls back to the method tree, so every returned
            // warning has a location.
            Tree location = callsByLine.get(diagnostic.getLine());
            warnings.add(new ReflectionWarning(map(diagnostic.getSeverity()), diagnostic.getMessage(),
                location != null ? location : method));
        }
        LOGGER.debug("Reflection warnings in {}: {}", method.getName(), warnings.size());
        return warnings;
    }

    private static Severity map(AnalysisDiagnostic.Severity severity) {
        // The switch has no default, so a new constant in AnalysisDiagnostic.Severity stops this
        // from compiling until it is mapped here.
        return switch (severity) {
            case ERROR -> Severity.ERROR;
            case WARNING -> Severity.WARNING;
            case INFO -> Severity.INFO;
        };
    }

    /**
     * Maps each source line to the outermost method call starting on it.
     */
    private Map<Long, MethodInvocationTree> callsByLine(MethodTree method, CompilationUnitTree cu) {
        Map<Long, MethodInvocationTree> result = new HashMap<>();
        // With no body or no line map there are no lines to read, and every warning is then placed
        // at the method.
        if (method.getBody() == null || cu.getLineMap() == null) {
            return result;
        }
        SourcePositions positions = trees.getSourcePositions();
        // The scan covers the whole body, including lambdas and classes declared inside it.
        new TreeScanner<Void, Void>() {
            @Override
            public Void visitMethodInvocation(MethodInvocationTree node, Void unused) {
                long start = positions.getStartPosition(cu, node);
                // Trees with no source position report NOPOS and are skipped, since no line can be
                // computed for them.
                if (start != Diagnostic.NOPOS) {
                    // The put happens before the scan enters the node's children. For a.b().c()
                    // the outer c() call keeps the line, and of two separate calls on one line the
                    // first one scanned wins.
                    result.putIfAbsent(cu.getLineMap().getLineNumber(start), node);
                }
                return super.visitMethodInvocation(node, unused);
            }
        }.scan(method.getBody(), null);
        return result;
    }
}
