/*
 * Checks one method's @EnsuresOnException conditions against the explicit throws in its body. Each
 * condition string is reduced to the field names it mentions. An ExitScanner then walks the body
 * in source order, collecting the names written so far. It reports every throw reached after a
 * write to one of those names, unless the throw lies inside the body of a try that has catch
 * clauses. The optional exception list narrows which thrown new expressions are checked, and all
 * diagnostics go into the single list that analyze returns.
 */
package io.github.cydebex.javafv.analyzer.contract;

import com.sun.source.tree.AnnotationTree;
import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompoundAssignmentTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.IfTree;
import com.sun.source.tree.LambdaExpressionTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.NewClassTree;
import com.sun.source.tree.ThrowTree;
import com.sun.source.tree.TryTree;
import com.sun.source.tree.UnaryTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks {@code @EnsuresOnException} post-conditions on the exceptional exits of a method.
 *
 * <p>{@code @EnsuresOnException("cond")} (or {@code value = {...}}, optionally with
 * {@code exception = X.class} to restrict the exits) states that {@code cond} still holds when
 * the method exits by an exception: the state it names must be left as on entry. An explicit
 * {@code throw} (not inside a {@code try} that has catch clauses) reached after the method wrote a
 * field named in the condition gives {@code ANN_CONTRACT_VIOLATED}. The two branches of an
 * {@code if} are followed separately. A condition naming none of the class's fields is
 * {@code ANN_PARSE_ERROR}.
 */
public final class EnsuresOnExceptionAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(EnsuresOnExceptionAnalyzer.class);

    /**
     * The pattern takes identifiers not preceded by a backslash, dot or word character, so member
     * names after a dot are skipped. In 'items.size() > 0' only 'items' is taken.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("(?<![\\\\.\\w])([A-Za-z_]\\w*)");

    /**
     * These are keywords and contract words, such as old and result, that can appear in a
     * condition but never name state.
     */
    private static final Set<String> NON_STATE = Set.of("null", "true", "false", "this", "old", "result",
            "instanceof", "new");

    /**
     * Checks the {@code @EnsuresOnException} annotation of one method.
     *
     * @param method  the method
     * @param context the analysis context
     * @return the diagnostics found (empty when the method carries no such annotation)
     */
    public @NonNull List<AnalysisDiagnostic> analyze(@NonNull MethodTree method, @NonNull AnalysisContext context) {
        Objects.requireNonNull(method, "method must not be null");
        Objects.requireNonNull(context, "context must not be null");
        AnnotationTree annotation = AnnotationContractAnalyzer.findAnnotation(
                method.getModifiers().getAnnotations(), "EnsuresOnException");
        if (annotation == null || method.getBody() == null) {
            return List.of();
        }
        String name = method.getName().toString();
        // A null field set means the class's fields are unknown. Every remaining identifier is
        // then treated as state.
        Set<String> fields = AnnotationContractAnalyzer.fieldNames(method, context);
        Set<String> locals = AnnotationContractAnalyzer.localNames(method);
        Set<String> exceptions = new HashSet<>();
        for (String e : AnnotationContractAnalyzer.stringValues(annotation, "exception")) {
            // Class literals are reduced to simple names, so 'java.io.IOException.class' becomes
            // 'IOException'. Matching later compares simple names only.
            String simple = e.replaceAll("\\.class$", "");
            exceptions.add(simple.substring(simple.lastIndexOf('.') + 1));
        }
        List<AnalysisDiagnostic> diagnostics = new ArrayList<>();
        for (String condition : AnnotationContractAnalyzer.stringValues(annotation, "value")) {
            Set<String> state = new LinkedHashSet<>();
            // Removing 'this.' first lets 'this.count' match as 'count', which the dot rule would
            // otherwise skip. For 'count >= 0 && this.items != null' with fields count and items,
            // state becomes {count, items}, and 'null' is dropped by NON_STATE.
            Matcher m = IDENTIFIER.matcher(condition.replace("this.", ""));
            while (m.find()) {
                String id = m.group(1);
                // Names of the method's locals are left out even when a field has the same name.
                if (!NON_STATE.contains(id) && !locals.contains(id) && (fields == null || fields.contains(id))) {
                    state.add(id);
                }
            }
            if (state.isEmpty()) {
                diagnostics.add(AnnotationContractAnalyzer.diagnostic(AnalysisDiagnostic.Severity.ERROR,
                        "ANN_PARSE_ERROR: @EnsuresOnException(\"" + condition + "\") of '" + name
                                + "' names no field of the class", annotation, context));
                continue;
            }
            // A fresh scanner is used for each condition, so the written set and the try counter
            // start empty every time. A throw can therefore be reported once per condition it
            // violates.
            new ExitScanner(state, locals, exceptions, throwTree -> diagnostics.add(
                    AnnotationContractAnalyzer.diagnostic(AnalysisDiagnostic.Severity.ERROR,
                            "ANN_CONTRACT_VIOLATED: @EnsuresOnException(\"" + condition + "\") of '" + name
                                    + "' may not hold when '" + throwTree.getExpression()
                                    + "' is thrown: state it names was modified before", throwTree, context)))
                    .scan(method.getBody(), null);
        }
        if (!diagnostics.isEmpty()) {
            LOGGER.debug("@EnsuresOnException diagnostics in '{}': {}", name, diagnostics.size());
        }
        return diagnostics;
    }

    /** Follows writes to the condition's fields in source order and checks each explicit throw. */
    private static final class ExitScanner extends TreeScanner<Void, Void> {
        private final Set<String> state;
        private final Set<String> locals;
        private final Set<String> exceptions;
        private final java.util.function.Consumer<ThrowTree> violation;
        /**
         * Holds the names written so far on the path being followed. It is not final because
         * visitIf swaps in a copy for the else branch.
         */
        private Set<String> written = new HashSet<>();
        /**
         * Counts the enclosing try bodies that have catch clauses. Throws are checked only when
         * this is zero, since a catch may handle them.
         */
        private int catchingTries;

        ExitScanner(Set<String> state, Set<String> locals, Set<String> exceptions,
                    java.util.function.Consumer<ThrowTree> violation) {
            this.state = state;
            this.locals = locals;
            this.exceptions = exceptions;
            this.violation = violation;
        }

        @Override
        public Void visitIf(IfTree node, Void unused) {
            scan(node.getCondition(), null);
            // Both branches start from the writes made before the if, and afterwards written is
            // their union. If count is written only in the then branch, a throw in the else branch
            // is not reported, but a throw after the if is.
            Set<String> before = new HashSet<>(written);
            scan(node.getThenStatement(), null);
            Set<String> afterThen = written;
            written = before;
            scan(node.getElseStatement(), null);
            written.addAll(afterThen);
            return null;
        }

        @Override
        public Void visitTry(TryTree node, Void unused) {
            // The counter covers the resources and the try body only. Catch and finally blocks are
            // scanned at the outer depth, so throws there are checked.
            boolean catching = !node.getCatches().isEmpty();
            catchingTries += catching ? 1 : 0;
            scan(node.getResources(), null);
            scan(node.getBlock(), null);
            catchingTries -= catching ? 1 : 0;
            scan(node.getCatches(), null);
            scan(node.getFinallyBlock(), null);
            return null;
        }

        @Override
        public Void visitThrow(ThrowTree node, Void unused) {
            // The thrown expression is scanned first, so a write inside it, as in 'throw new
            // IllegalStateException(count++)', counts before the check.
            super.visitThrow(node, unused);
            if (catchingTries == 0 && matchesException(node.getExpression())
                    && written.stream().anyMatch(state::contains)) {
                violation.accept(node);
            }
            return null;
        }

        private boolean matchesException(ExpressionTree thrown) {
            // With exceptions {IOException}, 'throw new java.io.IOException()' matches after the
            // package is cut off, while 'throw new IllegalStateException()' is not checked.
            if (exceptions.isEmpty()) {
                return true;
            }
            // Only a thrown "new X(...)" can be matched by name; any other expression may be one.
            return !(thrown instanceof NewClassTree created)
                    || exceptions.contains(created.getIdentifier().toString()
                            .substring(created.getIdentifier().toString().lastIndexOf('.') + 1));
        }

        @Override
        public Void visitAssignment(AssignmentTree node, Void unused) {
            // Plain, compound and increment or decrement writes all go through record after their
            // operands are scanned.
            super.visitAssignment(node, unused);
            record(node.getVariable());
            return null;
        }

        @Override
        public Void visitCompoundAssignment(CompoundAssignmentTree node, Void unused) {
            super.visitCompoundAssignment(node, unused);
            record(node.getVariable());
            return null;
        }

        @Override
        public Void visitUnary(UnaryTree node, Void unused) {
            super.visitUnary(node, unused);
            switch (node.getKind()) {
                case PREFIX_INCREMENT, PREFIX_DECREMENT, POSTFIX_INCREMENT, POSTFIX_DECREMENT ->
                        record(node.getExpression());
                default -> { }
            }
            return null;
        }

        @Override
        public Void visitLambdaExpression(LambdaExpressionTree node, Void unused) {
            // Lambda bodies are not scanned, so their writes and throws do not count. visitClass
            // below does the same for local and anonymous class bodies.
            return null;
        }

        @Override
        public Void visitClass(ClassTree node, Void unused) {
            return null;
        }

        private void record(@Nullable ExpressionTree target) {
            ExpressionTree t = AnnotationContractAnalyzer.stripParens(target);
            // A bare name counts as a field write unless some local of the method has that name.
            // 'this.x' records x, while a write through another object, such as 'other.x = 1', is
            // not recorded.
            if (t instanceof IdentifierTree id && !locals.contains(id.getName().toString())) {
                written.add(id.getName().toString());
            } else if (t instanceof MemberSelectTree ms && "this".equals(ms.getExpression().toString())) {
                written.add(ms.getIdentifier().toString());
            }
        }
    }
}
