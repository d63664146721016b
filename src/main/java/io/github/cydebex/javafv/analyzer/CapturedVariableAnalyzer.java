package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.LambdaExpressionTree;
import com.sun.source.tree.MemberReferenceTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreePath;
import com.sun.source.util.TreePathScanner;
import com.sun.source.util.Trees;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.VariableElement;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the variables a lambda or bound method reference captures from its enclosing scope.
 *
 * <p>Identifiers in the lambda body are resolved to elements with
 * {@link Trees#getElement(TreePath)}; those that belong to the given enclosing scope are
 * captured. The lambda's own parameters and locals are different elements and never match.
 * {@code this} is captured by {@code this}/{@code super}, an unqualified instance field, or an
 * unqualified instance method call. The tree must be attributed: on a parsed-only tree no
 * identifier resolves and nothing is captured. Bodies of local and anonymous classes inside
 * the lambda are not entered.
 *
 * <p>Stateless and thread-safe.
 */
public final class CapturedVariableAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(CapturedVariableAnalyzer.class);

    /**
     * Creates an analyzer.
     */
    public CapturedVariableAnalyzer() {
        // stateless
    }

    /**
     * What one lambda or method reference captures.
     *
     * @param capturedVariables the captured variables of the enclosing scope, in first-use order
     * @param capturesThis whether the enclosing instance is captured
     */
    public record CaptureAnalysisResult(@NonNull Set<VariableElement> capturedVariables, boolean capturesThis) {

        /**
         * Copies the set so the result is immutable.
         */
        public CaptureAnalysisResult {
            // A LinkedHashSet copy keeps first-use order and detaches the result from the
            // scanner's set.
            capturedVariables = Collections.unmodifiableSet(new LinkedHashSet<>(
                Objects.requireNonNull(capturedVariables, "capturedVariables must not be null")));
        }

        /**
         * Returns the number of captured variables, not counting {@code this}.
         *
         * @return the count
         */
        public int captureCount() {
            return capturedVariables.size();
        }
    }

    /**
     * Analyzes the captures of a lambda.
     *
     * @param lambda the lambda
     * @param enclosingScope variables visible at the lambda (parameters and locals of the
     *     enclosing method and lambdas)
     * @param context the analysis context, for {@link Trees}
     * @param compilationUnit the compilation unit holding the lambda
     * @return the captures; empty when the lambda is not found in the unit
     */
    public @NonNull CaptureAnalysisResult analyze(@NonNull LambdaExpressionTree lambda,
                                                  @NonNull Set<VariableElement> enclosingScope,
                                                  @NonNull AnalysisContext context,
                                                  @NonNull CompilationUnitTree compilationUnit) {
        Objects.requireNonNull(lambda, "lambda must not be null");
        // The whole lambda, parameters and body, is scanned from its own path.
        return scanCaptures(lambda, enclosingScope, context, compilationUnit);
    }

    /**
     * Analyzes the captures of a method reference: a bound receiver such as {@code list::add}
     * captures {@code list}, {@code this::m} and {@code super::m} capture {@code this}.
     *
     * @param reference the method reference
     * @param enclosingScope variables visible at the reference
     * @param context the analysis context
     * @param compilationUnit the compilation unit holding the reference
     * @return the captures
     */
    public @NonNull CaptureAnalysisResult analyze(@NonNull MemberReferenceTree reference,
                                                  @NonNull Set<VariableElement> enclosingScope,
                                                  @NonNull AnalysisContext context,
                                                  @NonNull CompilationUnitTree compilationUnit) {
        Objects.requireNonNull(reference, "reference must not be null");
        // Only the qualifier is scanned. For list::add that is the identifier list. For this::m
        // and super::m it is this or super. A type qualifier such as String::valueOf resolves to a
        // type, which is neither a scope variable nor an instance member, so it captures nothing.
        return scanCaptures(reference.getQualifierExpression(), enclosingScope, context, compilationUnit);
    }

    /**
     * Collects the parameters and locals of a method, leaving out those declared inside
     * lambdas and local classes.
     *
     * @param method the method
     * @param context the analysis context
     * @param compilationUnit the compilation unit holding the method
     * @return the variables in declaration order; empty when the method is not found
     */
    public @NonNull Set<VariableElement> collectEnclosingScopeVariables(@NonNull MethodTree method,
                                                                       @NonNull AnalysisContext context,
                                                                       @NonNull CompilationUnitTree compilationUnit) {
        Objects.requireNonNull(method, "method must not be null");
        Trees trees = context.getTrees();
        // getPath returns null when the method is not part of this compilation unit.
        TreePath path = trees.getPath(compilationUnit, method);
        Set<VariableElement> scope = new LinkedHashSet<>();
        if (path == null) {
            return scope;
        }
        new TreePathScanner<Void, Void>() {
            @Override
            public Void visitVariable(VariableTree node, Void unused) {
                // On an unresolved tree getElement yields no VariableElement, and instanceof is
                // false, so the variable is skipped.
                if (trees.getElement(getCurrentPath()) instanceof VariableElement variable) {
                    scope.add(variable);
                }
                // The initializer is still scanned; lambdas and classes inside it are cut off by
                // the overrides below.
                return super.visitVariable(node, unused);
            }

            @Override
            public Void visitLambdaExpression(LambdaExpressionTree node, Void unused) {
                // Returning without calling super skips the lambda's parameters and body locals,
                // which belong to the lambda's own scope.
                return null;
            }

            @Override
            public Void visitClass(ClassTree node, Void unused) {
                // Members and locals of local or anonymous classes are left out the same way.
                return null;
            }
        }.scan(path, null);
        return scope;
    }

    private CaptureAnalysisResult scanCaptures(ExpressionTree root, Set<VariableElement> enclosingScope,
                                               AnalysisContext context, CompilationUnitTree compilationUnit) {
        Objects.requireNonNull(enclosingScope, "enclosingScope must not be null");
        Trees trees = context.getTrees();
        TreePath path = trees.getPath(compilationUnit, root);
        if (path == null) {
            LOGGER.debug("{} not found in compilation unit; no captures", root.getKind());
            return new CaptureAnalysisResult(Set.of(), false);
        }
        CaptureScanner scanner = new CaptureScanner(trees, enclosingScope);
        // Scanning from the path, not the bare tree, lets getCurrentPath() resolve elements during
        // the visit.
        scanner.scan(path, null);
        return new CaptureAnalysisResult(scanner.captured, scanner.capturesThis);
    }

    private static final class CaptureScanner extends TreePathScanner<Void, Void> {
        private final Trees trees;
        private final Set<VariableElement> enclosingScope;
        private final Set<VariableElement> captured = new LinkedHashSet<>();
        private boolean capturesThis;

        CaptureScanner(Trees trees, Set<VariableElement> enclosingScope) {
            this.trees = trees;
            this.enclosingScope = enclosingScope;
        }

        @Override
        public Void visitIdentifier(IdentifierTree node, Void unused) {
            String name = node.getName().toString();
            // this and super are matched by name before resolution, so they count even when no
            // element is found.
            if ("this".equals(name) || "super".equals(name)) {
                capturesThis = true;
                return null;
            }
            Element element = trees.getElement(getCurrentPath());
            // An unattributed identifier records nothing.
            if (element == null) {
                return null;
            }
            // Scope variables are checked first. The lambda's own parameters and locals are not in
            // the scope and are not fields or methods, so they fall through both branches.
            if (element instanceof VariableElement variable && enclosingScope.contains(variable)) {
                captured.add(variable);
            } else if (isInstanceMember(element)) {
                // An unqualified field or method of the enclosing instance.
                capturesThis = true;
            }
            return null;
        }

        @Override
        public Void visitClass(ClassTree node, Void unused) {
            // For an anonymous class, the constructor arguments of the new expression are still
            // scanned; only the class body is skipped.
            return null;
        }

        private static boolean isInstanceMember(@Nullable Element element) {
            if (element == null || element.getModifiers().contains(Modifier.STATIC)) {
                return false;
            }
            ElementKind kind = element.getKind();
            // Only non-static fields and methods need the enclosing instance. Locals, parameters,
            // types and static members do not.
            return kind == ElementKind.FIELD || kind == ElementKind.METHOD;
        }
    }
}
