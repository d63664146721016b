package io.github.cydebex.javafv.analyzer.contract;

import com.sun.source.tree.AnnotationTree;
import com.sun.source.tree.ArrayAccessTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.NewArrayTree;
import com.sun.source.tree.NewClassTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;
import io.github.cydebex.javafv.analyzer.StaticAnalyzer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies that a method annotated {@code @Pure} (matched by simple name) has no write effects.
 *
 * <p>A write effect is an assignment, compound assignment or increment/decrement whose target is
 * a field (a plain name that is no parameter or local, or {@code x.f}) or an array element,
 * unless that object or array was allocated by the method itself. Each one gives an
 * {@code ANNOTATION_PURE_VIOLATION} error at the write.
 */
public final class PureAnnotationVerifier implements StaticAnalyzer<PureVerificationResult> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PureAnnotationVerifier.class);

    @Override
    public @NonNull Class<PureVerificationResult> getResultType() {
        return PureVerificationResult.class;
    }

    @Override
    public @NonNull PureVerificationResult analyze(@NonNull Tree node, @NonNull AnalysisContext context) {
        // Any node other than a method gets an empty result rather than an error, so this analyzer
        // can be handed every node in a chain.
        return node instanceof MethodTree method ? analyze(method, context) : PureVerificationResult.empty();
    }

    /**
     * Checks a {@code @Pure} method for write effects; other methods give an empty result.
     *
     * @param method  the method
     * @param context the analysis context
     * @return the violations found
     */
    public @NonNull PureVerificationResult analyze(@NonNull MethodTree method, @NonNull AnalysisContext context) {
        Objects.requireNonNull(method, "method must not be null");
        Objects.requireNonNull(context, "context must not be null");
        AnnotationTree pure = AnnotationContractAnalyzer.findAnnotation(
                method.getModifiers().getAnnotations(), "Pure");
        // A @Pure method without a body, such as an abstract or interface method, has nothing to
        // check and gives no diagnostics.
        if (pure == null || method.getBody() == null) {
            return PureVerificationResult.empty();
        }
        String name = method.getName().toString();
        Set<String> locals = AnnotationContractAnalyzer.localNames(method);
        // Fresh names are collected from the whole body at once and matched by name only, so a
        // name counts as fresh everywhere in the method, wherever it is declared.
        Set<String> freshObjects = freshObjects(method);
        List<AnalysisDiagnostic> violations = new ArrayList<>();
        AnnotationContractAnalyzer.forEachFieldWrite(method, locals, (field, target) -> {
            // Fields of an object the method allocated itself are not visible to callers.
            if (!(target instanceof MemberSelectTree ms && ms.getExpression() instanceof IdentifierTree owner
                    && freshObjects.contains(owner.getName().toString()))) {
                violations.add(AnnotationContractAnalyzer.diagnostic(AnalysisDiagnostic.Severity.ERROR,
                        "ANNOTATION_PURE_VIOLATION: @Pure method '" + name + "' writes field '" + field + "'",
                        target, context));
            }
        });
        // This second pass sees every write but reports only array-element targets; field targets
        // were handled by the pass above.
        AnnotationContractAnalyzer.forEachWrite(method, (target, node) -> {
            if (AnnotationContractAnalyzer.stripParens(target) instanceof ArrayAccessTree access) {
                ExpressionTree array = AnnotationContractAnalyzer.stripParens(access.getExpression());
                // The exemption needs the array itself to be a plain fresh name: in grid[i][j] = 0
                // the array expression is grid[i], so the write is reported even when grid is
                // fresh.
                if (!(array instanceof IdentifierTree id && freshObjects.contains(id.getName().toString()))) {
                    violations.add(AnnotationContractAnalyzer.diagnostic(AnalysisDiagnostic.Severity.ERROR,
                            "ANNOTATION_PURE_VIOLATION: @Pure method '" + name
                                    + "' writes an element of array '" + array + "'", node, context));
                }
            }
        });
        if (!violations.isEmpty()) {
            LOGGER.debug("@Pure method '{}' has {} write effects", name, violations.size());
        }
        // The record copies the list, so later changes to violations do not reach the result.
        return new PureVerificationResult(violations);
    }

    /** Locals initialized with a new array or object allocated by the method itself. */
    private static Set<String> freshObjects(MethodTree method) {
        Set<String> fresh = new HashSet<>();
        new TreeScanner<Void, Void>() {
            @Override
            public Void visitVariable(VariableTree node, Void unused) {
                // Only the declaration's initializer counts; a local declared first and assigned a
                // new object later is not fresh.
                if (node.getInitializer() instanceof NewArrayTree || node.getInitializer() instanceof NewClassTree) {
                    fresh.add(node.getName().toString());
                }
                // Calling super keeps scanning into initializers and nested bodies, so locals
                // declared in lambdas or anonymous class bodies are collected too.
                return super.visitVariable(node, unused);
            }
        }.scan(method.getBody(), null);
        return fresh;
    }
}
