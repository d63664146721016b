/*
 * Checks the null contracts of one method at a time, appending every diagnostic to a single list
 * that the method's steps share. `analyze` first scans the method's own return statements for a
 * null literal when the method carries a non-null annotation. `checkCalls` then looks for calls
 * that pass a null literal, resolving each callee through `nonNullParameter`, which uses the
 * `elements` and `trees` fields. Last, `checkDereferences` makes two passes over the body: one
 * collects suspect names and the names that are exempted, and one reports dereferences of the
 * suspects that remain.
 */
package io.github.cydebex.javafv.analyzer.contract;

import com.sun.source.tree.ArrayAccessTree;
import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.ConditionalExpressionTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.InstanceOfTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.ReturnTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreePath;
import com.sun.source.util.TreeScanner;
import com.sun.source.util.Trees;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.util.Elements;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks null contracts expressed with nullness annotations (matched by simple name:
 * {@code NonNull}, {@code NotNull}, {@code Nonnull}; {@code Nullable}).
 *
 * <ul>
 *   <li>{@code ANNOTATION_NOTNULL_POSTCONDITION}: a method annotated non-null (on the declaration
 *       or its return type) returns the {@code null} literal, directly or as a branch of
 *       {@code ?:}.</li>
 *   <li>{@code ANNOTATION_NOTNULL_PRECONDITION}: a call passes the {@code null} literal for a
 *       parameter annotated non-null. The callee is resolved through {@link Trees} when the code
 *       is attributed, otherwise among the methods of the enclosing class by name and arity.</li>
 *   <li>{@code EXC_IMPLICIT_NPE}: a local initialized with {@code null} and never assigned again,
 *       or a {@code @Nullable} parameter, is dereferenced while the method never compares it with
 *       {@code null} (nor tests it with {@code instanceof}).</li>
 * </ul>
 */
public final class NullContractAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(NullContractAnalyzer.class);

    /**
     * Simple names, compared case-sensitively, so both `NonNull` and `Nonnull` need their own
     * entry; `nonNullParameter` also wraps this array in `List.of`.
     */
    private static final String[] NON_NULL = {"NonNull", "NotNull", "Nonnull"};

    /**
     * Used only by `nonNullParameter`, and only when the callee resolves through `trees`.
     */
    private final Elements elements;
    private final Trees trees;

    /**
     * Creates an analyzer.
     *
     * @param elements element utilities (annotation lookup on resolved callees)
     * @param trees    tree utilities (callee resolution)
     */
    public NullContractAnalyzer(@NonNull Elements elements, @NonNull Trees trees) {
        this.elements = Objects.requireNonNull(elements, "elements must not be null");
        this.trees = Objects.requireNonNull(trees, "trees must not be null");
    }

    /**
     * Checks the null contracts of one method.
     *
     * @param method  the method
     * @param context the analysis context
     * @return the violations found
     */
    public @NonNull NullContractInfo analyze(@NonNull MethodTree method, @NonNull AnalysisContext context) {
        Objects.requireNonNull(method, "method must not be null");
        Objects.requireNonNull(context, "context must not be null");
        // Abstract and interface methods have no body, so there is nothing to scan.
        if (method.getBody() == null) {
            return NullContractInfo.empty();
        }
        List<AnalysisDiagnostic> violations = new ArrayList<>();
        String name = method.getName().toString();

        if (AnnotationContractAnalyzer.findAnnotation(AnnotationContractAnalyzer.annotationsOf(
                method.getModifiers().getAnnotations(), method.getReturnType()), NON_NULL) != null) {
            // Only methods whose declaration or return type carries a `NON_NULL` name get this
            // postcondition scan; the other two checks run for every method with a body.
            for (ReturnTree ret : AnnotationContractAnalyzer.ownNodesOf(method, ReturnTree.class)) {
                // A bare `return;` has no expression, and `mayBeNullLiteral` gives false for it.
                if (mayBeNullLiteral(ret.getExpression())) {
                    violations.add(AnnotationContractAnalyzer.diagnostic(AnalysisDiagnostic.Severity.ERROR,
                            "ANNOTATION_NOTNULL_POSTCONDITION: method '" + name
                                    + "' is annotated non-null but may return null", ret, context));
                }
            }
        }

        // Diagnostics are listed in this order: postconditions first, then call preconditions,
        // then dereferences.
        checkCalls(method, context, violations);
        checkDereferences(method, context, violations);
        if (!violations.isEmpty()) {
            LOGGER.debug("Null contract violations in '{}': {}", name, violations.size());
        }
        return new NullContractInfo(violations);
    }

    /**
     * Follows conditionals recursively, so `return a ? x : (b ? null : y);` is true through the
     * nested false branch. A variable or call that may yield null is not detected, only the
     * literal itself.
     */
    private static boolean mayBeNullLiteral(@Nullable ExpressionTree expression) {
        ExpressionTree e = AnnotationContractAnalyzer.stripParens(expression);
        if (e instanceof ConditionalExpressionTree c) {
            return mayBeNullLiteral(c.getTrueExpression()) || mayBeNullLiteral(c.getFalseExpression());
        }
        return e != null && e.getKind() == Tree.Kind.NULL_LITERAL;
    }

    private void checkCalls(MethodTree method, AnalysisContext context, List<AnalysisDiagnostic> out) {
        // Either of these may be null; without `cu` no attributed lookup is tried, and without
        // `owner` the same-class fallback gives nothing.
        ClassTree owner = AnnotationContractAnalyzer.enclosing(method, context, ClassTree.class);
        CompilationUnitTree cu = context.getCompilationUnit();
        new TreeScanner<Void, Void>() {
            @Override
            public Void visitMethodInvocation(MethodInvocationTree node, Void unused) {
                List<? extends ExpressionTree> args = node.getArguments();
                for (int i = 0; i < args.size(); i++) {
                    // Parentheses are stripped, so `f((null))` is caught as well.
                    if (AnnotationContractAnalyzer.stripParens(args.get(i)).getKind() == Tree.Kind.NULL_LITERAL) {
                        String parameter = nonNullParameter(node, i, owner, cu);
                        if (parameter != null) {
                            out.add(AnnotationContractAnalyzer.diagnostic(AnalysisDiagnostic.Severity.ERROR,
                                    "ANNOTATION_NOTNULL_PRECONDITION: null passed for parameter '" + parameter
                                            + "' of '" + calleeName(node) + "', which is annotated non-null",
                                    args.get(i), context));
                        }
                    }
                }
                // Scanning on into the arguments lets nested calls such as `f(g(null))` be checked
                // too.
                return super.visitMethodInvocation(node, unused);
            }
        }.scan(method.getBody(), null);
    }

    /** Name of the non-null parameter at {@code index} of the callee, or null. */
    private @Nullable String nonNullParameter(MethodInvocationTree call, int index,
                                              @Nullable ClassTree owner, @Nullable CompilationUnitTree cu) {
        Element callee = null;
        if (cu != null) {
            // The path is null when `call` is not found inside `cu`, and `getElement` gives no
            // element for unattributed code; either way the source-based fallback below is used.
            TreePath path = TreePath.getPath(cu, call);
            callee = path != null ? trees.getElement(path) : null;
        }
        if (callee instanceof ExecutableElement executable) {
            List<? extends VariableElement> params = executable.getParameters();
            // `&&` binds tighter than `||`. For `m(String a, String... rest)` (size 2, varargs),
            // only index 0 passes (0 < 1), so arguments that fill the varargs slot are never
            // checked. For a non-varargs method with two parameters, indexes 0 and 1 pass.
            if (index < params.size() && !executable.isVarArgs() || index < params.size() - 1) {
                VariableElement param = params.get(index);
                // Declaration annotations and type-use annotations on the parameter's type are
                // merged, so `@NonNull` in either position counts; the `ArrayList` copy is what
                // lets `addAll` run.
                List<AnnotationMirror> mirrors = new ArrayList<>(elements.getAllAnnotationMirrors(param));
                mirrors.addAll(param.asType().getAnnotationMirrors());
                for (AnnotationMirror mirror : mirrors) {
                    String simple = mirror.getAnnotationType().asElement().getSimpleName().toString();
                    if (List.of(NON_NULL).contains(simple)) {
                        return param.getSimpleName().toString();
                    }
                }
            }
            // A resolved callee without a non-null annotation ends the lookup here; the
            // source-based search below is not tried.
            return null;
        }
        // Not attributed: look for a same-named method of the enclosing class with that arity.
        ExpressionTree select = call.getMethodSelect();
        // Only `m(null)` and `this.m(null)` are matched, compared by text; `other.m(null)` and
        // `super.m(null)` give null.
        boolean ownMethod = select instanceof IdentifierTree
                || select instanceof MemberSelectTree ms && "this".equals(ms.getExpression().toString());
        if (owner == null || !ownMethod) {
            return null;
        }
        String calleeName = calleeName(call);
        for (Tree member : owner.getMembers()) {
            // Equal arity keeps `get(index)` in range. Overloads are tried in member order, and
            // the first one whose parameter at `index` is annotated decides.
            if (member instanceof MethodTree candidate && candidate.getName().contentEquals(calleeName)
                    && candidate.getParameters().size() == call.getArguments().size()) {
                VariableTree param = candidate.getParameters().get(index);
                if (AnnotationContractAnalyzer.findAnnotation(AnnotationContractAnalyzer.annotationsOf(
                        param.getModifiers().getAnnotations(), param.getType()), NON_NULL) != null) {
                    return param.getName().toString();
                }
            }
        }
        return null;
    }

    private static String calleeName(MethodInvocationTree call) {
        ExpressionTree select = call.getMethodSelect();
        // `a.b.foo(x)` gives "foo"; a plain `foo(x)` gives the identifier text "foo".
        return select instanceof MemberSelectTree ms ? ms.getIdentifier().toString() : select.toString();
    }

    /**
     * Variables are tracked by simple name only, so two differently scoped variables with the same
     * name share one entry and one exemption.
     */
    private static void checkDereferences(MethodTree method, AnalysisContext context, List<AnalysisDiagnostic> out) {
        // Candidates: @Nullable parameters and locals initialized with null.
        Map<String, String> candidates = new HashMap<>();
        for (VariableTree param : method.getParameters()) {
            if (AnnotationContractAnalyzer.findAnnotation(AnnotationContractAnalyzer.annotationsOf(
                    param.getModifiers().getAnnotations(), param.getType()), "Nullable") != null) {
                candidates.put(param.getName().toString(), "@Nullable parameter");
            }
        }
        // A name goes into this set if it is assigned anywhere, compared with null, tested with
        // `instanceof`, or passed to a `requireNonNull*` call. The removal comes after the whole
        // scan, so a check placed after the dereference still exempts the variable.
        Set<String> excluded = new HashSet<>();
        new TreeScanner<Void, Void>() {
            @Override
            public Void visitVariable(VariableTree node, Void unused) {
                ExpressionTree init = AnnotationContractAnalyzer.stripParens(node.getInitializer());
                if (init != null && init.getKind() == Tree.Kind.NULL_LITERAL) {
                    // Only the body is scanned, so method parameters never reach here; locals of
                    // lambdas and nested classes inside the body do.
                    candidates.put(node.getName().toString(), "local initialized with null");
                }
                return super.visitVariable(node, unused);
            }

            @Override
            public Void visitAssignment(AssignmentTree node, Void unused) {
                // Any plain assignment, even `x = null`, exempts the name; compound assignments
                // are a different tree kind and are not visited here.
                if (AnnotationContractAnalyzer.stripParens(node.getVariable()) instanceof IdentifierTree id) {
                    excluded.add(id.getName().toString());
                }
                return super.visitAssignment(node, unused);
            }

            @Override
            public Void visitBinary(BinaryTree node, Void unused) {
                if (node.getKind() == Tree.Kind.EQUAL_TO || node.getKind() == Tree.Kind.NOT_EQUAL_TO) {
                    // Tried in both orders so that `x == null` and `null == x` both exempt `x`.
                    exclude(node.getLeftOperand(), node.getRightOperand());
                    exclude(node.getRightOperand(), node.getLeftOperand());
                }
                return super.visitBinary(node, unused);
            }

            @Override
            public Void visitInstanceOf(InstanceOfTree node, Void unused) {
                if (AnnotationContractAnalyzer.stripParens(node.getExpression()) instanceof IdentifierTree id) {
                    excluded.add(id.getName().toString());
                }
                return super.visitInstanceOf(node, unused);
            }

            @Override
            public Void visitMethodInvocation(MethodInvocationTree node, Void unused) {
                // A variable handed to a checker such as Objects.requireNonNull(x) is checked.
                if (calleeName(node).startsWith("requireNonNull")) {
                    node.getArguments().forEach(a -> {
                        if (AnnotationContractAnalyzer.stripParens(a) instanceof IdentifierTree id) {
                            excluded.add(id.getName().toString());
                        }
                    });
                }
                return super.visitMethodInvocation(node, unused);
            }

            private void exclude(ExpressionTree operand, ExpressionTree other) {
                // Exempts a name only when it is a plain identifier on one side and the other side
                // is the null literal.
                if (AnnotationContractAnalyzer.stripParens(operand) instanceof IdentifierTree id
                        && AnnotationContractAnalyzer.stripParens(other) instanceof LiteralTree
                        && other.getKind() == Tree.Kind.NULL_LITERAL) {
                    excluded.add(id.getName().toString());
                }
            }
        }.scan(method.getBody(), null);
        candidates.keySet().removeAll(excluded);
        if (candidates.isEmpty()) {
            return;
        }
        // `add` returns false for a name already reported, so each variable gets at most one
        // diagnostic, at its first dereference in scan order.
        Set<String> reported = new HashSet<>();
        new TreeScanner<Void, Void>() {
            @Override
            public Void visitMemberSelect(MemberSelectTree node, Void unused) {
                // `x.m()` reaches here too, because the call's method select is the member select
                // `x.m`; field reads like `x.f` are covered as well.
                check(node.getExpression(), node);
                return super.visitMemberSelect(node, unused);
            }

            @Override
            public Void visitArrayAccess(ArrayAccessTree node, Void unused) {
                // Covers indexing such as `arr[0]` on a candidate array.
                check(node.getExpression(), node);
                return super.visitArrayAccess(node, unused);
            }

            private void check(ExpressionTree receiver, Tree node) {
                if (AnnotationContractAnalyzer.stripParens(receiver) instanceof IdentifierTree id) {
                    String var = id.getName().toString();
                    if (candidates.containsKey(var) && reported.add(var)) {
                        out.add(AnnotationContractAnalyzer.diagnostic(AnalysisDiagnostic.Severity.ERROR,
                                "EXC_IMPLICIT_NPE: '" + var + "' (" + candidates.get(var)
                                        + ") is dereferenced without a null check", node, context));
                    }
                }
            }
        }.scan(method.getBody(), null);
    }
}
