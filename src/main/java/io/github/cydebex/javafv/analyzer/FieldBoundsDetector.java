package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.BlockTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.ConditionalExpressionTree;
import com.sun.source.tree.ExpressionStatementTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.IfTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.ParenthesizedTree;
import com.sun.source.tree.StatementTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.TypeCastTree;
import com.sun.source.tree.UnaryTree;
import com.sun.source.tree.VariableTree;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.contract.AnnotationContractAnalyzer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proposes candidate bounds on the mutable fields of a class.
 *
 * <p>Sources of a candidate:
 * <ul>
 *   <li>Guards: a parameter stored in the field by a constructor or setter and guarded by
 *       {@code if (p < 0) throw ...} (or {@code p > max}, joined with {@code ||}) contributes
 *       exactly the range the guard lets through (an unguarded one, in a constructor, the
 *       unbounded range).</li>
 *   <li>Stored values: the initializer (or the default 0 of an integral field no constructor
 *       assigns) and values a constructor stores. With a guard present they join its range as
 *       they are; without one, a non-negative value proposes only {@code f >= 0}.</li>
 * </ul>
 * The candidate is the join of all sources. Whether other methods keep it is decided afterwards
 * by {@link InvariantPreservationChecker}, which calls {@link #evaluateExpression} on every value
 * they assign. A reference field gets {@code f != \null} only when its initializer or every
 * constructor stores a non-null value and every other assignment in the class does too, because
 * the preservation checker cannot see nullness. Final fields are left to
 * {@link ConstructorInvariantExtractor}.
 *
 * <p>The static helpers are shared with {@link ConstructorInvariantExtractor} and other analyzers
 * of this package.
 */
final class FieldBoundsDetector {

    private static final Logger LOGGER = LoggerFactory.getLogger(FieldBoundsDetector.class);

    /**
     * Creates a detector. It keeps no state between calls.
     */
    FieldBoundsDetector() {
        // stateless
    }

    /**
     * Detects candidate bounds for the non-final fields of a class.
     *
     * @param classTree the class
     * @param structure its fields and public methods
     * @param context the analysis context
     * @return candidate bounds, in field declaration order
     */
    @NonNull List<FieldBound> detectFieldBounds(@NonNull ClassTree classTree, @NonNull ClassStructure structure,
                                                @NonNull AnalysisContext context) {
        Objects.requireNonNull(classTree, "classTree must not be null");
        Objects.requireNonNull(structure, "structure must not be null");
        // Collected once per class and reused for every field.
        List<MethodTree> constructors = constructors(classTree);
        List<MethodTree> methods = methods(classTree);
        List<FieldBound> bounds = new ArrayList<>();

        for (ClassStructure.FieldDecl field : structure.getFields().values()) {
            if (field.isFinal()) {
                continue;
            }
            // Integral fields get ranges and reference fields get non-null. Other primitive
            // fields, such as boolean, float and double, get no bound.
            if (field.isIntegral()) {
                Interval candidate = rangeCandidate(field, constructors, methods);
                if (candidate != null) {
                    bounds.add(FieldBound.range(field.name(), candidate, field.isStatic()));
                }
            } else if (!field.isPrimitive() && isAlwaysNonNull(field, constructors, methods)) {
                bounds.add(FieldBound.nonNull(field.name(), field.isStatic()));
            }
        }
        LOGGER.debug("Candidate field bounds of {}: {}", classTree.getSimpleName(), bounds);
        return bounds;
    }

    /**
     * Evaluates an assigned value to an interval: literals and arithmetic on them, conditional
     * expressions, and parameters of the enclosing method with a throw guard. Anything else,
     * including increments and compound assignments, is unbounded.
     *
     * @param expression the assigned value
     * @param context the analysis context, used to find the enclosing method
     * @return the interval, never null
     */
    @NonNull Interval evaluateExpression(@NonNull ExpressionTree expression, @NonNull AnalysisContext context) {
        // valueInterval also accepts a null method. Names then evaluate as unbounded.
        return valueInterval(expression, AnnotationContractAnalyzer.enclosing(expression, context, MethodTree.class));
    }

    private static @Nullable Interval rangeCandidate(ClassStructure.FieldDecl field,
                                                     List<MethodTree> constructors, List<MethodTree> methods) {
        // Stored values (literals, arithmetic) and guarded parameters are kept apart: see widen.
        List<Interval> values = new ArrayList<>();
        List<Interval> guarded = new ArrayList<>();
        if (field.initializer() != null) {
            // Evaluated without a method, so any name in the initializer is unbounded.
            values.add(valueInterval(field.initializer(), null));
        } else if (!assignedByAllConstructors(field.name(), constructors)) {
            values.add(Interval.constant(0)); // the default value
        }
        for (MethodTree ctor : constructors) {
            // A constructor parameter always counts as guarded, even with no guard. An unguarded
            // one adds the unbounded range and so cancels the candidate.
            for (ExpressionTree value : assignments(field.name(), ctor)) {
                (isParameter(value, ctor) ? guarded : values).add(valueInterval(value, ctor));
            }
        }
        for (MethodTree method : methods) {
            for (ExpressionTree value : assignments(field.name(), method)) {
                // In methods only parameter stores count. Other values are left to the
                // preservation checker.
                if (isParameter(value, method)) {
                    Interval range = valueInterval(value, method);
                    // An unguarded setter is left out here rather than erasing the candidate. The
                    // preservation checker judges it afterwards.
                    if (!range.equals(Interval.unbounded())) {
                        guarded.add(range);
                    }
                }
            }
        }
        Interval joined = null;
        for (Interval range : guarded) {
            joined = joined == null ? range : joined.join(range);
        }
        // Guards are joined first, so exactness depends only on whether any guard exists.
        boolean exact = joined != null;
        for (Interval value : values) {
            // Example: initializer 0 with setter guard [0,100] joins to [0,100]. With no guard the
            // 0 widens to [0, MAX] and yields only `f >= 0`.
            Interval source = exact ? value : widen(value);
            joined = joined == null ? source : joined.join(source);
        }
        // A candidate with no finite end says nothing, so none is returned.
        if (joined == null || (joined.getLow() == Long.MIN_VALUE && joined.getHigh() == Long.MAX_VALUE)) {
            return null;
        }
        return joined;
    }

    /**
     * Without a guard a known non-negative value proposes {@code >= 0}, nothing more: an initial 0
     * says nothing about an upper bound. With a guard, the guard states the intended range and
     * stored values join it as they are.
     */
    private static Interval widen(Interval value) {
        // Example: constant 5 widens to [0, MAX]. Constant -1, or an empty interval (low above
        // high), widens to unbounded.
        return value.getLow() >= 0 && value.getLow() <= value.getHigh() ? Interval.nonNegative() : Interval.unbounded();
    }

    private static boolean isAlwaysNonNull(ClassStructure.FieldDecl field,
                                           List<MethodTree> constructors, List<MethodTree> methods) {
        if (field.initializer() != null) {
            if (!isNonNullValue(field.initializer(), null)) {
                return false;
            }
        } else if (field.isStatic() || constructors.isEmpty()
            || !assignedByAllConstructors(field.name(), constructors)) {
            return false;
        }
        // Every write must be non-null, including writes in constructors that delegate with
        // this(...).
        List<MethodTree> all = new ArrayList<>(constructors);
        all.addAll(methods);
        for (MethodTree method : all) {
            for (ExpressionTree value : assignments(field.name(), method)) {
                if (!isNonNullValue(value, method)) {
                    return false;
                }
            }
        }
        return true;
    }

    // ---- helpers shared with ConstructorInvariantExtractor ----

    /**
     * Returns the constructors of a class that have a body.
     */
    static @NonNull List<MethodTree> constructors(@NonNull ClassTree classTree) {
        List<MethodTree> result = new ArrayList<>();
        for (Tree member : classTree.getMembers()) {
            // javac names constructors `<init>`. Members without a body are skipped.
            if (member instanceof MethodTree m && m.getName().contentEquals("<init>") && m.getBody() != null) {
                result.add(m);
            }
        }
        return result;
    }

    /**
     * Returns the methods (not constructors) of a class that have a body.
     */
    static @NonNull List<MethodTree> methods(@NonNull ClassTree classTree) {
        List<MethodTree> result = new ArrayList<>();
        for (Tree member : classTree.getMembers()) {
            // Abstract and native methods have no body and are skipped.
            if (member instanceof MethodTree m && !m.getName().contentEquals("<init>") && m.getBody() != null) {
                result.add(m);
            }
        }
        return result;
    }

    /**
     * Returns the values written to a field in one method.
     */
    static @NonNull List<ExpressionTree> assignments(@NonNull String fieldName, @NonNull MethodTree method) {
        // A fresh collector per call, because the collector keeps shadowing state.
        FieldAssignmentCollector collector = new FieldAssignmentCollector(fieldName);
        collector.scan(method.getBody(), null);
        return collector.getAssignments();
    }

    /**
     * Returns whether every constructor that does not delegate with {@code this(...)} assigns
     * the field. False when there is no such constructor.
     */
    static boolean assignedByAllConstructors(@NonNull String fieldName, @NonNull List<MethodTree> constructors) {
        boolean any = false;
        for (MethodTree ctor : constructors) {
            // A constructor that calls this(...) is left to the constructor it calls.
            if (delegatesToThis(ctor)) {
                continue;
            }
            any = true;
            if (assignments(fieldName, ctor).isEmpty()) {
                return false;
            }
        }
        // False when the list is empty or every constructor delegates.
        return any;
    }

    /**
     * Returns whether a constructor starts with (or contains) an explicit {@code this(...)} call.
     */
    static boolean delegatesToThis(@NonNull MethodTree ctor) {
        BlockTree body = ctor.getBody();
        if (body == null) {
            return false;
        }
        // Every top-level statement is checked, not only the first. Statements inside nested
        // blocks are not.
        for (StatementTree st : body.getStatements()) {
            if (st instanceof ExpressionStatementTree es
                && es.getExpression() instanceof MethodInvocationTree call
                && call.getMethodSelect() instanceof IdentifierTree id
                && id.getName().contentEquals("this")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Evaluates a value to an interval (see {@link #evaluateExpression}); a parameter of
     * {@code method} gets the range its throw guards allow.
     */
    static @NonNull Interval valueInterval(@Nullable ExpressionTree expression, @Nullable MethodTree method) {
        ExpressionTree e = unwrap(expression);
        if (e instanceof LiteralTree lit) {
            Object v = lit.getValue();
            // Integral literals give their exact value. Char literals give their code point.
            // Floating, boolean, string and null literals are unbounded.
            if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
                return Interval.constant(((Number) v).longValue());
            }
            if (v instanceof Character c) {
                return Interval.constant(c);
            }
            return Interval.unbounded();
        }
        if (e instanceof UnaryTree u) {
            if (u.getKind() == Tree.Kind.UNARY_MINUS) {
                // Computed as 0 - x so Interval handles the bounds, e.g. -5 gives [-5,-5].
                return Interval.constant(0).minus(valueInterval(u.getExpression(), method));
            }
            if (u.getKind() == Tree.Kind.UNARY_PLUS) {
                return valueInterval(u.getExpression(), method);
            }
            return Interval.unbounded();
        }
        // Only +, - and * are modelled. Division, remainder, shifts and bitwise operators give
        // unbounded.
        if (e instanceof BinaryTree b) {
            Interval left = valueInterval(b.getLeftOperand(), method);
            Interval right = valueInterval(b.getRightOperand(), method);
            return switch (b.getKind()) {
                case PLUS -> left.plus(right);
                case MINUS -> left.minus(right);
                case MULTIPLY -> left.times(right);
                default -> Interval.unbounded();
            };
        }
        if (e instanceof ConditionalExpressionTree c) {
            // The condition is ignored and both branches are joined, e.g. `b ? 1 : 10` gives
            // [1,10].
            return valueInterval(c.getTrueExpression(), method).join(valueInterval(c.getFalseExpression(), method));
        }
        if (e instanceof TypeCastTree cast) {
            return valueInterval(cast.getExpression(), method);
        }
        // Only parameters of the given method get a range. Locals and fields are unbounded.
        if (e instanceof IdentifierTree id && method != null && isParameter(id, method)) {
            return guardInterval(method, id.getName().toString());
        }
        return Interval.unbounded();
    }

    /**
     * Returns whether a value is certainly not null: an object or array creation, a string
     * literal or concatenation, a lambda or method reference, {@code this},
     * {@code Objects.requireNonNull(...)}, or a parameter of {@code method} that the method
     * checks against null before use.
     */
    static boolean isNonNullValue(@Nullable ExpressionTree expression, @Nullable MethodTree method) {
        ExpressionTree e = unwrap(expression);
        if (e == null) {
            return false;
        }
        switch (e.getKind()) {
            // These expression kinds can never evaluate to null.
            case NEW_CLASS, NEW_ARRAY, STRING_LITERAL, LAMBDA_EXPRESSION, MEMBER_REFERENCE:
                return true;
            case PLUS:
                BinaryTree plus = (BinaryTree) e;
                // String concatenation yields a non-null string. A `+` counts only when one
                // operand is directly a string literal.
                return unwrap(plus.getLeftOperand()).getKind() == Tree.Kind.STRING_LITERAL
                    || unwrap(plus.getRightOperand()).getKind() == Tree.Kind.STRING_LITERAL;
            case CONDITIONAL_EXPRESSION:
                ConditionalExpressionTree c = (ConditionalExpressionTree) e;
                // Both branches must be non-null, since either may be taken.
                return isNonNullValue(c.getTrueExpression(), method) && isNonNullValue(c.getFalseExpression(), method);
            case METHOD_INVOCATION:
                // requireNonNull returns its argument or throws, so its result is never null.
                return isRequireNonNull((MethodInvocationTree) e);
            case IDENTIFIER:
                IdentifierTree id = (IdentifierTree) e;
                // `this` is never null. A parameter counts only when the method rejects null for
                // it.
                return id.getName().contentEquals("this")
                    || (method != null && isParameter(id, method) && isNullGuarded(method, id.getName().toString()));
            default:
                return false;
        }
    }

    /**
     * Returns the range a parameter may have once the method's top-level
     * {@code if (cond) throw ...;} guards have passed; unbounded when no guard restricts it.
     */
    static @NonNull Interval guardInterval(@NonNull MethodTree method, @NonNull String parameter) {
        Interval allowed = Interval.unbounded();
        for (ExpressionTree forbidden : throwGuards(method)) {
            // Each guard narrows the range, e.g. `if (p < 0) throw` and `if (p > 100) throw` give
            // [0,100].
            allowed = allowed.meet(allowedBy(forbidden, parameter));
        }
        // An empty meet means contradictory guards; claim nothing then.
        return allowed.getLow() > allowed.getHigh() ? Interval.unbounded() : allowed;
    }

    /**
     * Returns whether a top-level guard rejects a null parameter: {@code if (p == null) throw},
     * possibly inside an {@code ||}, or a call {@code Objects.requireNonNull(p, ...)}.
     */
    static boolean isNullGuarded(@NonNull MethodTree method, @NonNull String parameter) {
        for (ExpressionTree forbidden : throwGuards(method)) {
            if (mentionsNullCheck(forbidden, parameter)) {
                return true;
            }
        }
        BlockTree body = method.getBody();
        if (body != null) {
            // Only a standalone call statement counts here. A stored `requireNonNull(p)` is
            // recognised by isNonNullValue itself.
            for (StatementTree st : body.getStatements()) {
                if (st instanceof ExpressionStatementTree es
                    && es.getExpression() instanceof MethodInvocationTree call
                    && isRequireNonNull(call)
                    && unwrap(call.getArguments().get(0)) instanceof IdentifierTree arg
                    && arg.getName().contentEquals(parameter)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns whether an expression names a parameter of the method.
     */
    static boolean isParameter(@Nullable ExpressionTree expression, @NonNull MethodTree method) {
        // Only a bare name, possibly parenthesised, matches; `this.p` does not.
        if (!(unwrap(expression) instanceof IdentifierTree id)) {
            return false;
        }
        for (VariableTree param : method.getParameters()) {
            if (param.getName().contentEquals(id.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strips parentheses.
     */
    static @Nullable ExpressionTree unwrap(@Nullable ExpressionTree tree) {
        ExpressionTree t = tree;
        while (t instanceof ParenthesizedTree p) {
            t = p.getExpression();
        }
        return t;
    }

    /**
     * Returns the conditions of the top-level {@code if (cond) throw ...;} statements (no else
     * branch) of a method body.
     */
    static @NonNull List<ExpressionTree> throwGuards(@NonNull MethodTree method) {
        List<ExpressionTree> guards = new ArrayList<>();
        BlockTree body = method.getBody();
        if (body == null) {
            return guards;
        }
        for (StatementTree st : body.getStatements()) {
            // Only else-free top-level ifs whose branch ends in throw count. Ifs nested in other
            // statements are ignored.
            if (st instanceof IfTree ifTree && ifTree.getElseStatement() == null
                && endsInThrow(ifTree.getThenStatement())) {
                guards.add(unwrap(ifTree.getCondition()));
            }
        }
        return guards;
    }

    /**
     * Returns whether a statement is a throw or a block whose last statement is a throw.
     */
    static boolean endsInThrow(@Nullable StatementTree statement) {
        if (statement instanceof BlockTree block) {
            List<? extends StatementTree> sts = block.getStatements();
            // Looks at the last statement, recursively, so `{ log(); throw e; }` counts.
            return !sts.isEmpty() && endsInThrow(sts.get(sts.size() - 1));
        }
        return statement != null && statement.getKind() == Tree.Kind.THROW;
    }

    /**
     * Returns whether a call is {@code requireNonNull(x, ...)}, qualified or not.
     */
    static boolean isRequireNonNull(@NonNull MethodInvocationTree call) {
        // Matched by method name only, whatever the qualifier, and needs at least one argument.
        return "requireNonNull".equals(MemorySegmentAnalyzer.methodName(call)) && !call.getArguments().isEmpty();
    }

    private static boolean mentionsNullCheck(ExpressionTree condition, String parameter) {
        ExpressionTree c = unwrap(condition);
        // With `||`, a null check on either side means null is rejected.
        if (c.getKind() == Tree.Kind.CONDITIONAL_OR) {
            BinaryTree or = (BinaryTree) c;
            return mentionsNullCheck(or.getLeftOperand(), parameter) || mentionsNullCheck(or.getRightOperand(), parameter);
        }
        // Only `==` against null counts. Other checks are not recognised.
        if (c.getKind() != Tree.Kind.EQUAL_TO) {
            return false;
        }
        BinaryTree eq = (BinaryTree) c;
        ExpressionTree l = unwrap(eq.getLeftOperand());
        ExpressionTree r = unwrap(eq.getRightOperand());
        return (isName(l, parameter) && r.getKind() == Tree.Kind.NULL_LITERAL)
            || (isName(r, parameter) && l.getKind() == Tree.Kind.NULL_LITERAL);
    }

    /**
     * Returns the values of {@code parameter} for which a forbidden condition is false.
     */
    private static Interval allowedBy(ExpressionTree forbidden, String parameter) {
        ExpressionTree c = unwrap(forbidden);
        if (c.getKind() == Tree.Kind.CONDITIONAL_OR) {
            // Both disjuncts must be false.
            BinaryTree or = (BinaryTree) c;
            return allowedBy(or.getLeftOperand(), parameter).meet(allowedBy(or.getRightOperand(), parameter));
        }
        // `&&`, negations and calls impose no restriction here.
        if (!(c instanceof BinaryTree b)) {
            return Interval.unbounded();
        }
        ExpressionTree l = unwrap(b.getLeftOperand());
        ExpressionTree r = unwrap(b.getRightOperand());
        Tree.Kind kind = b.getKind();
        Interval bound;
        // The other side must evaluate to one value without names, e.g. `100` or `10 * 10`. A name
        // such as `max` gives no restriction.
        if (isName(l, parameter) && (bound = valueInterval(r, null)).isConstant()) {
            return allowedWhenFalse(kind, bound.getLow());
        }
        if (isName(r, parameter) && (bound = valueInterval(l, null)).isConstant()) {
            // `0 > p` is read as `p < 0`.
            return allowedWhenFalse(mirror(kind), bound.getLow());
        }
        return Interval.unbounded();
    }

    /** Values of p for which {@code p kind c} is false. */
    private static Interval allowedWhenFalse(Tree.Kind kind, long c) {
        return switch (kind) {
            // Example: forbidding `p < 0` allows [0, MAX].
            case LESS_THAN -> Interval.of(c, Long.MAX_VALUE);
            // Example: forbidding `p <= 0` allows [1, MAX].
            case LESS_THAN_EQUAL -> Interval.of(c + 1, Long.MAX_VALUE);
            case GREATER_THAN -> Interval.of(Long.MIN_VALUE, c);
            // Example: forbidding `p >= 10` allows [MIN, 9].
            case GREATER_THAN_EQUAL -> Interval.of(Long.MIN_VALUE, c - 1);
            // Equality and inequality guards do not narrow the range.
            default -> Interval.unbounded();
        };
    }

    /** Turns {@code c op p} into the operator of {@code p op' c}. */
    static Tree.Kind mirror(Tree.Kind kind) {
        // == and != are symmetric and come back unchanged. allowedWhenFalse ignores any other
        // kind.
        return switch (kind) {
            case LESS_THAN -> Tree.Kind.GREATER_THAN;
            case LESS_THAN_EQUAL -> Tree.Kind.GREATER_THAN_EQUAL;
            case GREATER_THAN -> Tree.Kind.LESS_THAN;
            case GREATER_THAN_EQUAL -> Tree.Kind.LESS_THAN_EQUAL;
            default -> kind;
        };
    }

    private static boolean isName(@Nullable ExpressionTree tree, String name) {
        // Matches only a bare identifier, not a qualified name.
        return tree instanceof IdentifierTree id && id.getName().contentEquals(name);
    }
}
