/*
 * Builds one method's exception-contract diagnostics from two sources: the throws tags in its
 * javadoc, which become informational contracts, and the throw statements in its body. The javadoc
 * lookup and the undeclared-throw check both need a TreePath from the context's compilation unit
 * to the method. Without that path only the throw null check runs. Type questions go through the
 * context's Trees, Elements and Types. A throw is reported as undeclared only when its attributed
 * type is checked, no throws-clause entry is a supertype of it, and no enclosing try block catches
 * it.
 */
package io.github.cydebex.javafv.analyzer.contract;

import com.sun.source.tree.CatchTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.ThrowTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.TryTree;
import com.sun.source.util.TreePath;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;
import io.github.cydebex.javafv.analyzer.StaticAnalyzer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.Types;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks a method's exception contract.
 *
 * <ul>
 *   <li>Each javadoc {@code @throws X condition} (or {@code @exception}) is reported as an
 *       {@code ANNOTATION_THROWS_CONTRACT} information: an existential contract "X is thrown when
 *       condition" for the verifier.</li>
 *   <li>A {@code throw} of a checked exception that is neither declared in the {@code throws}
 *       clause nor caught by an enclosing {@code try} gives {@code EXC_UNDECLARED_THROW}. This
 *       needs attributed trees; without types the check is skipped.</li>
 *   <li>{@code throw null} gives {@code EXC_THROW_NULL}: it throws a NullPointerException
 *       (JLS 14.18).</li>
 * </ul>
 * Throws inside lambdas and local or anonymous classes belong to those bodies and are skipped.
 */
public final class CheckedExceptionContractAnalyzer implements StaticAnalyzer<CheckedExceptionContractInfo> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CheckedExceptionContractAnalyzer.class);

    private static final Pattern THROWS_TAG =
            Pattern.compile("@(?:throws|exception)\\s+(\\S+)\\s*([^@]*(?:(?<=\\{)@[^@]*)*)", Pattern.DOTALL);

    @Override
    public @NonNull Class<CheckedExceptionContractInfo> getResultType() {
        return CheckedExceptionContractInfo.class;
    }

    @Override
    public @NonNull CheckedExceptionContractInfo analyze(@NonNull Tree node, @NonNull AnalysisContext context) {
        // Any tree other than a method gives an empty result, so the analyzer can be offered every
        // node.
        return node instanceof MethodTree method ? analyze(method, context) : CheckedExceptionContractInfo.empty();
    }

    /**
     * Checks the exception contract of one method.
     *
     * @param method  the method
     * @param context the analysis context
     * @return the diagnostics found
     */
    public @NonNull CheckedExceptionContractInfo analyze(@NonNull MethodTree method,
                                                         @NonNull AnalysisContext context) {
        Objects.requireNonNull(method, "method must not be null");
        Objects.requireNonNull(context, "context must not be null");
        List<AnalysisDiagnostic> diagnostics = new ArrayList<>();
        String name = method.getName().toString();
        CompilationUnitTree cu = context.getCompilationUnit();
        // This is null when the context has no compilation unit, and both the javadoc and
        // undeclared-throw checks below then skip themselves.
        TreePath methodPath = cu != null ? TreePath.getPath(cu, method) : null;

        String doc = methodPath != null ? docComment(methodPath, context) : null;
        if (doc != null) {
            Matcher m = THROWS_TAG.matcher(doc);
            while (m.find()) {
                // Line breaks and runs of spaces collapse to single spaces. An empty condition
                // drops the ' when' part of the message.
                String condition = m.group(2).trim().replaceAll("\\s+", " ");
                diagnostics.add(AnnotationContractAnalyzer.diagnostic(AnalysisDiagnostic.Severity.INFO,
                        "ANNOTATION_THROWS_CONTRACT: '" + name + "' may throw " + m.group(1)
                                + (condition.isEmpty() ? "" : " when " + condition), method, context));
            }
        }

        // Abstract and interface methods have no body, so they yield only the javadoc contracts.
        if (method.getBody() == null) {
            return new CheckedExceptionContractInfo(diagnostics);
        }
        for (ThrowTree thrown : AnnotationContractAnalyzer.ownNodesOf(method, ThrowTree.class)) {
            ExpressionTree expression = AnnotationContractAnalyzer.stripParens(thrown.getExpression());
            // The test runs on the parenthesis-stripped expression, so 'throw (null)' is found
            // too. It does not need a tree path.
            if (expression.getKind() == Tree.Kind.NULL_LITERAL) {
                diagnostics.add(AnnotationContractAnalyzer.diagnostic(AnalysisDiagnostic.Severity.ERROR,
                        "EXC_THROW_NULL: 'throw null' in '" + name + "' throws NullPointerException",
                        thrown, context));
                continue;
            }
            if (methodPath == null) {
                continue;
            }
            // The path is found by searching below the method's path, so it carries the enclosing
            // try statements that isCaught walks.
            TreePath throwPath = TreePath.getPath(methodPath, thrown);
            TypeMirror type = throwPath != null
                    ? context.getTrees().getTypeMirror(new TreePath(throwPath, thrown.getExpression())) : null;
            // A null type or a kind other than DECLARED, such as a type variable, skips the check
            // instead of reporting.
            if (type != null && type.getKind() == TypeKind.DECLARED && isChecked(type, context)
                    && !isDeclared(type, method, methodPath, context) && !isCaught(type, throwPath, context)) {
                diagnostics.add(AnnotationContractAnalyzer.diagnostic(AnalysisDiagnostic.Severity.ERROR,
                        "EXC_UNDECLARED_THROW: '" + name + "' throws checked " + type
                                + " that is neither declared nor caught", thrown, context));
            }
        }
        if (!diagnostics.isEmpty()) {
            LOGGER.debug("Exception contract diagnostics in '{}': {}", name, diagnostics.size());
        }
        return new CheckedExceptionContractInfo(diagnostics);
    }

    private static @Nullable String docComment(TreePath methodPath, AnalysisContext context) {
        Element element = context.getTrees().getElement(methodPath);
        return element != null ? context.getElements().getDocComment(element) : null;
    }

    /**
     * Checked here means a subtype of Exception that is not a subtype of RuntimeException, so
     * Error subclasses are not checked. If either class cannot be looked up, nothing counts as
     * checked.
     */
    private static boolean isChecked(TypeMirror type, AnalysisContext context) {
        Types types = context.getTypes();
        TypeElement exception = context.getElements().getTypeElement("java.lang.Exception");
        TypeElement runtime = context.getElements().getTypeElement("java.lang.RuntimeException");
        return exception != null && runtime != null
                && types.isSubtype(type, exception.asType()) && !types.isSubtype(type, runtime.asType());
    }

    private static boolean isDeclared(TypeMirror type, MethodTree method, TreePath methodPath,
                                      AnalysisContext context) {
        // A declared supertype covers the throw: throwing FileNotFoundException in a method
        // declaring IOException counts as declared.
        for (ExpressionTree declared : method.getThrows()) {
            TypeMirror d = context.getTrees().getTypeMirror(new TreePath(methodPath, declared));
            if (d != null && context.getTypes().isSubtype(type, d)) {
                return true;
            }
        }
        return false;
    }

    /** True when an enclosing try block (not its catch or finally part) catches the type. */
    private static boolean isCaught(TypeMirror type, TreePath throwPath, AnalysisContext context) {
        Tree child = throwPath.getLeaf();
        // The loop walks outward from the throw. child holds the node one level below p, which
        // tells the try test whether the path came up through the try block rather than through a
        // catch, a finally or a resource.
        for (TreePath p = throwPath.getParentPath(); p != null; child = p.getLeaf(), p = p.getParentPath()) {
            Tree leaf = p.getLeaf();
            if (leaf instanceof MethodTree) {
                return false;
            }
            if (leaf instanceof TryTree tryTree && tryTree.getBlock() == child) {
                for (CatchTree c : tryTree.getCatches()) {
                    TypeMirror caught = context.getTrees().getTypeMirror(
                            new TreePath(new TreePath(p, c), c.getParameter()));
                    if (caught != null && catches(caught, type, context)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean catches(TypeMirror caught, TypeMirror type, AnalysisContext context) {
        // A multi-catch parameter has a union type, and the throw is caught when it is a subtype
        // of any alternative. For example, FileNotFoundException is caught by 'IOException |
        // SQLException'.
        if (caught instanceof javax.lang.model.type.UnionType union) {
            return union.getAlternatives().stream().anyMatch(a -> context.getTypes().isSubtype(type, a));
        }
        return context.getTypes().isSubtype(type, caught);
    }
}
