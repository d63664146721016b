package io.github.cydebex.javafv.analyzer.contract;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;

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
 * Verifies classes annotated {@code @Immutable} (matched by simple name): no field of the class
 * may be assigned after construction.
 *
 * <p>Every assignment, compound assignment or increment/decrement of one of the class's fields
 * inside a method other than a constructor gives an {@code ANNOTATION_IMMUTABLE_VIOLATION} error.
 * Field initializers, initializer blocks and constructors are construction.
 */
public final class ImmutableAnnotationVerifier implements StaticAnalyzer<ImmutableVerificationResult> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImmutableAnnotationVerifier.class);

    @Override
    public @NonNull Class<ImmutableVerificationResult> getResultType() {
        return ImmutableVerificationResult.class;
    }

    @Override
    public @NonNull ImmutableVerificationResult analyze(@NonNull Tree node, @NonNull AnalysisContext context) {
        // Only class nodes can carry @Immutable. Any other node gives the shared not-applicable
        // result.
        return node instanceof ClassTree cls ? analyzeClass(cls, context) : ImmutableVerificationResult.notApplicable();
    }

    /**
     * Checks an {@code @Immutable} class; other classes give a not-applicable result.
     *
     * @param classTree the class
     * @param context   the analysis context
     * @return applicability and violations
     */
    public @NonNull ImmutableVerificationResult analyzeClass(@NonNull ClassTree classTree,
                                                            @NonNull AnalysisContext context) {
        Objects.requireNonNull(classTree, "classTree must not be null");
        Objects.requireNonNull(context, "context must not be null");
        // Matched by simple name, so an @Immutable from any package triggers the check.
        if (AnnotationContractAnalyzer.findAnnotation(
                classTree.getModifiers().getAnnotations(), "Immutable") == null) {
            return ImmutableVerificationResult.notApplicable();
        }
        String className = classTree.getSimpleName().toString();
        Set<String> fields = new HashSet<>();
        // Every direct field member is collected, static ones included. A write to any of them
        // outside construction is reported.
        for (Tree member : classTree.getMembers()) {
            if (member instanceof VariableTree field) {
                fields.add(field.getName().toString());
            }
        }
        List<AnalysisDiagnostic> violations = new ArrayList<>();
        for (Tree member : classTree.getMembers()) {
            // Constructors are named "<init>" in the tree. Initializer blocks are not MethodTree
            // members, so they are never checked either. Methods of nested classes are not members
            // here.
            if (member instanceof MethodTree method && !"<init>".equals(method.getName().toString())) {
                String methodName = method.getName().toString();
                AnnotationContractAnalyzer.forEachFieldWrite(method,
                        AnnotationContractAnalyzer.localNames(method), (field, target) -> {
                            // Writes to names that are not fields of this class are ignored.
                            if (fields.contains(field)) {
                                violations.add(AnnotationContractAnalyzer.diagnostic(
                                        AnalysisDiagnostic.Severity.ERROR,
                                        "ANNOTATION_IMMUTABLE_VIOLATION: @Immutable class '" + className
                                                + "' assigns field '" + field + "' in method '" + methodName + "'",
                                        target, context));
                            }
                        });
            }
        }
        LOGGER.debug("@Immutable class '{}': {} violations", className, violations.size());
        // Applicable is true even with no violations, which tells apart "annotated and clean" from
        // "not annotated".
        return new ImmutableVerificationResult(true, violations);
    }
}
