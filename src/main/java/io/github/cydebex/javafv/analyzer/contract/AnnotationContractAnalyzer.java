package io.github.cydebex.javafv.analyzer.contract;

import com.sun.source.tree.AnnotatedTypeTree;
import com.sun.source.tree.AnnotationTree;
import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.CompoundAssignmentTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.LambdaExpressionTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.NewArrayTree;
import com.sun.source.tree.ReturnTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.UnaryTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreePath;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;
import io.github.cydebex.javafv.analyzer.StaticAnalyzer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.Diagnostic;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the JFV method contract annotations {@code @Ensures} and {@code @MayMutate} against the
 * method body. Annotations are matched by simple name.
 *
 * <ul>
 *   <li>{@code @MayMutate({"a", "b"})} lists the fields the method may write. A write to another
 *       field of the class is {@code ANN_CONTRACT_VIOLATED}; a listed name that is no field of the
 *       class is {@code ANN_PARSE_ERROR}.</li>
 *   <li>{@code @Ensures("\result != null")} and {@code @Ensures("\result OP k")} (OP one of
 *       {@code < <= > >= == !=}, k an integer) are checked against literal return values; a
 *       {@code return} that contradicts the clause is {@code ANN_CONTRACT_VIOLATED}. A clause with
 *       unbalanced parentheses or quotes is {@code ANN_PARSE_ERROR}; other clauses are left to the
 *       verifier.</li>
 * </ul>
 *
 * <p>The class also holds the tree helpers shared by the contract analyzers of this package;
 * the public ones ({@link #findAnnotation}, {@link #enclosing}) also serve other analyzers.
 */
public final class AnnotationContractAnalyzer implements StaticAnalyzer<AnnotationContractInfo> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AnnotationContractAnalyzer.class);

    /**
     * The leading backslash is optional, so "\result" and "result" both match. The anchors require
     * the whole trimmed clause to be one comparison, so "\result > 0 && x" does not match and is
     * left to the verifier. Example: "\result >= 0" gives group 1 ">=" and group 2 "0".
     */
    private static final Pattern RESULT_COMPARISON =
            Pattern.compile("^\\\\?result\\s*(<=|>=|==|!=|<|>)\\s*(-?\\d+|null)$");

    @Override
    public @NonNull Class<AnnotationContractInfo> getResultType() {
        return AnnotationContractInfo.class;
    }

    @Override
    public @NonNull AnnotationContractInfo analyze(@NonNull Tree node, @NonNull AnalysisContext context) {
        Objects.requireNonNull(node, "node must not be null");
        Objects.requireNonNull(context, "context must not be null");
        // Any other node kind gets an empty result rather than an error.
        return node instanceof MethodTree method ? analyze(method, context) : AnnotationContractInfo.empty();
    }

    /**
     * Checks the {@code @MayMutate} and {@code @Ensures} annotations of a method.
     *
     * @param method  the method
     * @param context the analysis context
     * @return the diagnostics found
     */
    public @NonNull AnnotationContractInfo analyze(@NonNull MethodTree method, @NonNull AnalysisContext context) {
        Objects.requireNonNull(method, "method must not be null");
        Objects.requireNonNull(context, "context must not be null");
        // Abstract, interface and native methods have no body, so there is nothing to check
        // against.
        if (method.getBody() == null) {
            return AnnotationContractInfo.empty();
        }
        List<AnalysisDiagnostic> diagnostics = new ArrayList<>();
        String name = method.getName().toString();

        AnnotationTree mayMutate = findAnnotation(method.getModifiers().getAnnotations(), "MayMutate");
        if (mayMutate != null) {
            // The set drops duplicates, so a name listed twice is reported at most once.
            Set<String> allowed = new HashSet<>(stringValues(mayMutate, "value"));
            // fieldNames is null without a compilation unit. Listed names then go unchecked, and
            // every write not in allowed is reported.
            Set<String> fields = fieldNames(method, context);
            for (String listed : allowed) {
                if (fields != null && !fields.contains(listed)) {
                    diagnostics.add(diagnostic(AnalysisDiagnostic.Severity.ERROR,
                            "ANN_PARSE_ERROR: @MayMutate of '" + name + "' names '" + listed
                                    + "', which is no field of the class", mayMutate, context));
                }
            }
            // A name declared anywhere in the method, lambdas included, counts as local for the
            // whole method. A plain-identifier write to that name is then not a field write.
            Set<String> locals = localNames(method);
            forEachFieldWrite(method, locals, (field, target) -> {
                // When fields are known, writes to names that are no field of this class are
                // skipped. A write to x.f on another object still counts when f is also a field
                // name here.
                if (!allowed.contains(field) && (fields == null || fields.contains(field))) {
                    diagnostics.add(diagnostic(AnalysisDiagnostic.Severity.ERROR,
                            "ANN_CONTRACT_VIOLATED: '" + name + "' writes field '" + field
                                    + "', which @MayMutate does not list", target, context));
                }
            });
        }

        AnnotationTree ensures = findAnnotation(method.getModifiers().getAnnotations(), "Ensures");
        if (ensures != null) {
            // Each clause is checked on its own, and an empty array checks nothing.
            for (String clause : stringValues(ensures, "value")) {
                checkEnsures(method, clause, ensures, context, diagnostics);
            }
        }
        if (!diagnostics.isEmpty()) {
            LOGGER.debug("Annotation contract diagnostics in '{}': {}", name, diagnostics.size());
        }
        return new AnnotationContractInfo(diagnostics);
    }

    private void checkEnsures(MethodTree method, String clause, AnnotationTree annotation,
                              AnalysisContext context, List<AnalysisDiagnostic> out) {
        String trimmed = clause.trim();
        // The parse check runs before the pattern, so a malformed clause is reported even though
        // it would never be evaluated.
        if (trimmed.isEmpty() || !balanced(trimmed)) {
            out.add(diagnostic(AnalysisDiagnostic.Severity.ERROR,
                    "ANN_PARSE_ERROR: @Ensures(\"" + clause + "\") of '" + method.getName()
                            + "' cannot be parsed", annotation, context));
            return;
        }
        Matcher m = RESULT_COMPARISON.matcher(trimmed);
        // Clauses not of the literal-comparison form are not judged here.
        if (!m.matches()) {
            return;
        }
        String op = m.group(1);
        String bound = m.group(2);
        // Returns inside lambdas or local classes belong to other code and are skipped.
        for (ReturnTree ret : ownNodesOf(method, ReturnTree.class)) {
            ExpressionTree value = stripParens(ret.getExpression());
            // A null result means the value is not a literal and is not judged; only a definite
            // FALSE is reported. Example: against "\result >= 0", "return -1;" is reported and
            // "return x;" is not.
            Boolean holds = evaluate(value, op, bound);
            if (Boolean.FALSE.equals(holds)) {
                out.add(diagnostic(AnalysisDiagnostic.Severity.ERROR,
                        "ANN_CONTRACT_VIOLATED: @Ensures(\"" + clause + "\") of '" + method.getName()
                                + "' does not hold for 'return " + value + "'", ret, context));
            }
        }
    }

    /** Truth of {@code value OP bound} for a literal value, or null when it is not a literal. */
    private static @Nullable Boolean evaluate(@Nullable ExpressionTree value, String op, String bound) {
        // A unary minus is accepted only directly on a literal, so "-(5)" is not judged. A void
        // return has a null expression and is not judged either.
        if (!(value instanceof LiteralTree || value instanceof UnaryTree u
                && u.getKind() == Tree.Kind.UNARY_MINUS && u.getExpression() instanceof LiteralTree)) {
            return null;
        }
        Object literal = value instanceof LiteralTree lit ? lit.getValue()
                : negate(((LiteralTree) ((UnaryTree) value).getExpression()).getValue());
        // Against null, only == and != have meaning; any other operator leaves the value unjudged.
        // A string literal is non-null, so "return \"a\";" breaks "\result == null".
        if ("null".equals(bound)) {
            boolean isNull = literal == null;
            return switch (op) {
                case "==" -> isNull;
                case "!=" -> !isNull;
                default -> null;
            };
        }
        // Floating literals are excluded so longValue truncation cannot decide a comparison.
        // Without this, "return 0.5;" would read as 0 and fail "\result > 0".
        if (!(literal instanceof Number number) || literal instanceof Double || literal instanceof Float) {
            return null;
        }
        long v = number.longValue();
        long k = Long.parseLong(bound);
        return switch (op) {
            case "<" -> v < k;
            case "<=" -> v <= k;
            case ">" -> v > k;
            case ">=" -> v >= k;
            case "==" -> v == k;
            // "!=" is the only operator left that the pattern allows.
            default -> v != k;
        };
    }

    /**
     * Only Integer and Long operands are negated; any other type gives null.
     */
    private static @Nullable Object negate(@Nullable Object value) {
        return value instanceof Integer i ? Integer.valueOf(-i)
                : value instanceof Long l ? Long.valueOf(-l) : null;
    }

    private static boolean balanced(String text) {
        int depth = 0;
        boolean inString = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A quote preceded by a backslash does not open or close a string. Parentheses inside
            // strings are ignored, so "(a == \")\")" is balanced.
            if (c == '"' && (i == 0 || text.charAt(i - 1) != '\\')) {
                inString = !inString;
            } else if (!inString && c == '(') {
                depth++;
            } else if (!inString && c == ')' && --depth < 0) {
                return false;
            }
        }
        // An unclosed string also counts as unbalanced.
        return depth == 0 && !inString;
    }

    /**
     * The nodes of one kind in the method itself (not in nested lambdas or classes), such as its
     * {@code return} or {@code throw} statements, in source order.
     */
    static <T extends Tree> @NonNull List<T> ownNodesOf(@NonNull MethodTree method, @NonNull Class<T> type) {
        List<T> found = new ArrayList<>();
        if (method.getBody() == null) {
            return found;
        }
        new TreeScanner<Void, Void>() {
            @Override
            public Void scan(Tree node, Void unused) {
                // The type test runs before the nested test. A lambda or class node is itself
                // collected when it matches; only its contents are skipped.
                if (type.isInstance(node)) {
                    found.add(type.cast(node));
                }
                boolean nested = node instanceof LambdaExpressionTree || node instanceof ClassTree;
                return nested ? null : super.scan(node, unused);
            }
        }.scan(method.getBody(), null);
        return found;
    }

    // ------------------------------------------------------------------ shared helpers

    /**
     * Builds a diagnostic positioned at {@code node} (line, column and file when the context has
     * a compilation unit).
     */
    static @NonNull AnalysisDiagnostic diagnostic(AnalysisDiagnostic.@NonNull Severity severity,
                                                  @NonNull String message, @NonNull Tree node,
                                                  @NonNull AnalysisContext context) {
        AnalysisDiagnostic.Builder builder = AnalysisDiagnostic.builder(severity, message)
                .nodeKind(node.getKind());
        CompilationUnitTree cu = context.getCompilationUnit();
        if (cu != null) {
            long pos = context.getTrees().getSourcePositions().getStartPosition(cu, node);
            // Without a source position, line and column stay unset, but the file name is still
            // recorded.
            if (pos != Diagnostic.NOPOS) {
                builder.line(cu.getLineMap().getLineNumber(pos))
                        .column(cu.getLineMap().getColumnNumber(pos));
            }
            builder.sourceFile(cu.getSourceFile().getName());
        }
        return builder.build();
    }

    /**
     * Finds an annotation by simple name (the project declares no annotation types).
     *
     * @param annotations the annotations to search
     * @param simpleNames the simple names to accept
     * @return the first annotation with one of the names, or null
     */
    public static @Nullable AnnotationTree findAnnotation(
            @NonNull List<? extends AnnotationTree> annotations, @NonNull String... simpleNames) {
        for (AnnotationTree annotation : annotations) {
            String type = annotation.getAnnotationType().toString();
            // lastIndexOf gives -1 without a dot, so the whole name is used. An annotation with a
            // wanted simple name from any package matches, and the first match wins.
            String simple = type.substring(type.lastIndexOf('.') + 1);
            for (String wanted : simpleNames) {
                if (wanted.equals(simple)) {
                    return annotation;
                }
            }
        }
        return null;
    }

    /** Annotations written on a declaration or on its (outermost) type. */
    static @NonNull List<AnnotationTree> annotationsOf(
            @NonNull List<? extends AnnotationTree> declaration, @Nullable Tree type) {
        List<AnnotationTree> all = new ArrayList<>(declaration);
        // Only annotations on the outermost type are added, after those on the declaration.
        if (type instanceof AnnotatedTypeTree annotated) {
            all.addAll(annotated.getAnnotations());
        }
        return all;
    }

    /**
     * The string values of an annotation attribute: a single string or an array of strings.
     * {@code value} is also read from the positional form {@code @A("x")}.
     */
    static @NonNull List<String> stringValues(@NonNull AnnotationTree annotation, @NonNull String attribute) {
        List<String> values = new ArrayList<>();
        for (ExpressionTree argument : annotation.getArguments()) {
            ExpressionTree value = argument;
            // Named arguments are matched by attribute name. A positional argument counts only for
            // "value".
            if (argument instanceof AssignmentTree assignment) {
                if (!attribute.equals(assignment.getVariable().toString())) {
                    continue;
                }
                value = assignment.getExpression();
            } else if (!"value".equals(attribute)) {
                continue;
            }
            // An array creation without initializers, such as "new String[3]", is taken as one
            // item.
            List<? extends ExpressionTree> items = value instanceof NewArrayTree array
                    && array.getInitializers() != null ? array.getInitializers() : List.of(value);
            for (ExpressionTree item : items) {
                if (item instanceof LiteralTree lit && lit.getValue() instanceof String s) {
                    values.add(s);
                } else {
                    // Non-literal items, such as constants or concatenations, are kept as source
                    // text, not as their value.
                    values.add(item.toString());
                }
            }
        }
        return values;
    }

    /** Names of the parameters and local variables of a method (lambdas included). */
    static @NonNull Set<String> localNames(@NonNull MethodTree method) {
        Set<String> names = new HashSet<>();
        for (VariableTree parameter : method.getParameters()) {
            names.add(parameter.getName().toString());
        }
        if (method.getBody() != null) {
            new TreeScanner<Void, Void>() {
                @Override
                public Void visitVariable(VariableTree node, Void unused) {
                    names.add(node.getName().toString());
                    return super.visitVariable(node, unused);
                }

                @Override
                public Void visitClass(ClassTree node, Void unused) {
                    // Nested and anonymous class bodies are skipped, but lambda bodies are
                    // scanned.
                    return null;
                }
            }.scan(method.getBody(), null);
        }
        return names;
    }

    /**
     * Field names of the class enclosing the method, or null when the enclosing class cannot be
     * found (no compilation unit).
     */
    static @Nullable Set<String> fieldNames(@NonNull MethodTree method, @NonNull AnalysisContext context) {
        // Only fields declared directly in the innermost enclosing class are collected; inherited
        // fields are not.
        ClassTree owner = enclosing(method, context, ClassTree.class);
        if (owner == null) {
            return null;
        }
        Set<String> fields = new LinkedHashSet<>();
        for (Tree member : owner.getMembers()) {
            if (member instanceof VariableTree field) {
                fields.add(field.getName().toString());
            }
        }
        return fields;
    }

    /**
     * The innermost tree of a kind that holds the node (or is the node), such as the class that
     * declares a method, found through the compilation unit.
     *
     * @param node    the node
     * @param context the analysis context; without a compilation unit nothing is found
     * @param kind    the type of the wanted tree, e.g. {@code ClassTree.class}
     * @param <T>     the type of the wanted tree
     * @return the enclosing tree, or null
     */
    public static <T extends Tree> @Nullable T enclosing(@NonNull Tree node, @NonNull AnalysisContext context,
                                                         @NonNull Class<T> kind) {
        CompilationUnitTree cu = context.getCompilationUnit();
        TreePath path = cu != null ? TreePath.getPath(cu, node) : null;
        // The walk starts at the node itself and moves outward, so the first match is the
        // innermost one. Null means the node is not in the unit.
        for (TreePath p = path; p != null; p = p.getParentPath()) {
            if (kind.isInstance(p.getLeaf())) {
                return kind.cast(p.getLeaf());
            }
        }
        return null;
    }

    /**
     * Reports every write to a field inside the method (assignment, compound assignment,
     * increment/decrement) with the field name and the written target expression. A plain name counts as a
     * field when it is no parameter or local; {@code this.f} and {@code x.f} always count.
     */
    static void forEachFieldWrite(@NonNull MethodTree method, @NonNull Set<String> locals,
                                  @NonNull BiConsumer<String, Tree> sink) {
        forEachWrite(method, (target, write) -> {
            ExpressionTree t = stripParens(target);
            // Array element writes such as "a[i] = v" match neither branch and are not reported.
            if (t instanceof IdentifierTree id && !locals.contains(id.getName().toString())) {
                sink.accept(id.getName().toString(), t);
            } else if (t instanceof MemberSelectTree ms) {
                // The field name is taken whatever the qualifier is.
                sink.accept(ms.getIdentifier().toString(), t);
            }
        });
    }

    /**
     * Reports every write inside the method (assignment, compound assignment,
     * increment/decrement) with its target expression and the writing node.
     */
    static void forEachWrite(@NonNull MethodTree method, @NonNull BiConsumer<ExpressionTree, Tree> sink) {
        if (method.getBody() == null) {
            return;
        }
        // Unlike ownNodesOf, this scan also enters lambdas and nested classes. The super calls
        // make a chain such as "a = b = 1" report both targets.
        new TreeScanner<Void, Void>() {
            @Override
            public Void visitAssignment(AssignmentTree node, Void unused) {
                sink.accept(node.getVariable(), node);
                return super.visitAssignment(node, unused);
            }

            @Override
            public Void visitCompoundAssignment(CompoundAssignmentTree node, Void unused) {
                sink.accept(node.getVariable(), node);
                return super.visitCompoundAssignment(node, unused);
            }

            @Override
            public Void visitUnary(UnaryTree node, Void unused) {
                switch (node.getKind()) {
                    // Only increments and decrements write their operand; other unary operators do
                    // not.
                    case PREFIX_INCREMENT, PREFIX_DECREMENT, POSTFIX_INCREMENT, POSTFIX_DECREMENT ->
                            sink.accept(node.getExpression(), node);
                    default -> { }
                }
                return super.visitUnary(node, unused);
            }
        }.scan(method.getBody(), null);
    }

    /** Removes enclosing parentheses. */
    static @Nullable ExpressionTree stripParens(@Nullable ExpressionTree expression) {
        ExpressionTree current = expression;
        while (current instanceof com.sun.source.tree.ParenthesizedTree p) {
            current = p.getExpression();
        }
        return current;
    }
}
