package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.ArrayAccessTree;
import com.sun.source.tree.AssertTree;
import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.BlockTree;
import com.sun.source.tree.CaseTree;
import com.sun.source.tree.CatchTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.CompoundAssignmentTree;
import com.sun.source.tree.ConditionalExpressionTree;
import com.sun.source.tree.DoWhileLoopTree;
import com.sun.source.tree.EnhancedForLoopTree;
import com.sun.source.tree.ExpressionStatementTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.ForLoopTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.IfTree;
import com.sun.source.tree.InstanceOfTree;
import com.sun.source.tree.LabeledStatementTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MemberReferenceTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.NewArrayTree;
import com.sun.source.tree.NewClassTree;
import com.sun.source.tree.ParenthesizedTree;
import com.sun.source.tree.ReturnTree;
import com.sun.source.tree.StatementTree;
import com.sun.source.tree.SwitchExpressionTree;
import com.sun.source.tree.SwitchTree;
import com.sun.source.tree.SynchronizedTree;
import com.sun.source.tree.ThrowTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.TryTree;
import com.sun.source.tree.TypeCastTree;
import com.sun.source.tree.UnaryTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.tree.WhileLoopTree;
import com.sun.source.tree.YieldTree;
import com.sun.source.util.SourcePositions;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.contract.AnnotationContractAnalyzer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.tools.Diagnostic;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds possible null dereferences in one method.
 *
 * <p>A forward, path-sensitive pass over the method body tracks which local variables and
 * parameters may be null. A variable may be null after {@code x = null}, after a copy of a
 * variable that may be null, in the branch where {@code x == null} holds (so
 * {@code if (x == null) { log(); } x.run();} reaches the call with x possibly null), and from the
 * start for a parameter annotated {@code @Nullable}. A check {@code x != null}, an
 * {@code instanceof}, {@code Objects.requireNonNull(x)}, an assignment of another value or a
 * dereference makes it non-null again, and so does passing it to a method whose result is an
 * {@code if} or loop condition (a helper such as {@code isBlank(x)} is taken as a null check).
 * Branches are joined, loops iterated to a fixpoint, and
 * paths that return or throw drop out. Dereferences are {@code x.f}, {@code x.m()},
 * {@code x[i]}, {@code x::m}, iterating over x, switching on x and synchronizing on x. Fields,
 * method results and lambda bodies are not tracked.
 *
 * <p>Each finding is a WARNING {@link AnalysisDiagnostic}:
 * <ul>
 *   <li>For a parameter that may be null on entry (checked against null, or {@code @Nullable}):
 *       {@code Possible null dereference of parameter 'p' at line N (compared with null at line
 *       M): 'p' must be non-null}. It is placed on the line of the method body's opening brace,
 *       because the LSP quick fix for "must be non-null" diagnostics inserts a null guard on the
 *       line after the diagnostic.</li>
 *   <li>For any other variable: {@code Possible null dereference of 'x' at line N: it is null on
 *       some path (assigned null at line M)}, placed at the dereference.</li>
 * </ul>
 * Lines are 1-based; they are 0 when the context has no compilation unit.
 *
 * <p>Each call works on its own state, so one instance can be reused.
 */
public final class NullSafetyAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(NullSafetyAnalyzer.class);

    /** Loops converge in a few rounds; this only guards against surprises. */
    private static final int MAX_LOOP_ROUNDS = 32;

    /**
     * Creates an analyzer.
     */
    public NullSafetyAnalyzer() {
        // stateless
    }

    /**
     * Analyzes one method.
     *
     * @param method the method
     * @param context the analysis context; its compilation unit gives the positions
     * @return the possible null dereferences in source order; empty when there are none or the
     *     method has no body
     */
    public @NonNull List<AnalysisDiagnostic> analyze(@NonNull MethodTree method, @NonNull AnalysisContext context) {
        Objects.requireNonNull(method, "method must not be null");
        Objects.requireNonNull(context, "context must not be null");
        // Abstract and native methods have no body, so there is nothing to analyze.
        if (method.getBody() == null) {
            return List.of();
        }
        Pass pass = new Pass(method, context);
        pass.run();
        LOGGER.debug("Method {}: {} possible null dereference(s)", method.getName(), pass.diagnostics.size());
        return List.copyOf(pass.diagnostics);
    }

    /**
     * Why a variable may be null.
     *
     * @param onEntry true when the variable is a parameter that may be null as passed in
     * @param reason e.g. "assigned null at line 4"
     */
    private record Origin(boolean onEntry, String reason) {
    }

    /**
     * The variables that may be null at a program point. {@code null} stands for an unreachable
     * point.
     */
    private static final class State {
        /**
         * Keys are simple names, so two variables with the same name in different scopes share one
         * entry. The map is never changed after construction, and with and without always build a
         * new State, so one State can be shared by several branches.
         */
        final Map<String, Origin> maybeNull;

        State(Map<String, Origin> maybeNull) {
            this.maybeNull = maybeNull;
        }

        State with(String name, Origin origin) {
            Map<String, Origin> copy = new HashMap<>(maybeNull);
            copy.put(name, origin);
            return new State(copy);
        }

        State without(String name) {
            if (!maybeNull.containsKey(name)) {
                // Returning the same instance is possible because no State's map is ever modified.
                return this;
            }
            Map<String, Origin> copy = new HashMap<>(maybeNull);
            copy.remove(name);
            return new State(copy);
        }

        static @Nullable State join(@Nullable State a, @Nullable State b) {
            // A null state is an unreachable point, so joining with it yields the other side
            // unchanged.
            if (a == null) {
                return b;
            }
            if (b == null) {
                return a;
            }
            // A join is a union: a variable that may be null on either path may be null after the
            // join. When both sides hold the name, a's origin wins because it is put last. For
            // example, a = {x: A} and b = {x: B, y: C} give {x: A, y: C}.
            Map<String, Origin> joined = new HashMap<>(b.maybeNull);
            joined.putAll(a.maybeNull);
            return new State(joined);
        }

        static boolean sameVariables(@Nullable State a, @Nullable State b) {
            // Only the names are compared, not their origins. The loop fixpoint therefore ends
            // once the set of names that may be null stops changing.
            return a == null ? b == null : b != null && a.maybeNull.keySet().equals(b.maybeNull.keySet());
        }
    }

    /** States flowing to the end of a loop or switch ({@code break}) or to a loop's next round. */
    private static final class JumpTarget {
        final boolean isLoop;
        /**
         * A null here means no break or continue has reached this target yet.
         */
        @Nullable State breaks;
        @Nullable State continues;

        JumpTarget(boolean isLoop) {
            this.isLoop = isLoop;
        }
    }

    /** Two states: where a condition holds and where it does not. */
    private record Branches(@Nullable State whenTrue, @Nullable State whenFalse) {
    }

    /**
     * One analysis of one method.
     */
    private static final class Pass {
        private final MethodTree method;
        private final @Nullable CompilationUnitTree unit;
        private final @Nullable SourcePositions positions;
        /**
         * A null comparison on a name in this set gets an onEntry origin, which moves the finding
         * to the method body.
         */
        private final Set<String> parameters = new HashSet<>();
        /** Non-primitive locals and parameters: the only names tracked. */
        private final Set<String> tracked = new HashSet<>();
        private final Deque<JumpTarget> targets = new ArrayDeque<>();
        /** One finding per dereference, in the order found. */
        private final Map<Tree, AnalysisDiagnostic> findings = new LinkedHashMap<>();
        final List<AnalysisDiagnostic> diagnostics = new ArrayList<>();

        Pass(MethodTree method, AnalysisContext context) {
            this.method = method;
            this.unit = context.getCompilationUnit();
            // Without a compilation unit there are no positions, and every line and column becomes
            // 0.
            this.positions = unit != null ? context.getTrees().getSourcePositions() : null;
        }

        void run() {
            Map<String, Origin> initial = new HashMap<>();
            for (VariableTree param : method.getParameters()) {
                String name = param.getName().toString();
                parameters.add(name);
                // Primitive parameters can never be null, so they are never tracked.
                if (!isPrimitive(param.getType())) {
                    tracked.add(name);
                    if (isNullableAnnotated(param)) {
                        initial.put(name, new Origin(true, "declared @Nullable"));
                    }
                }
            }
            // The state at the end of the body is not used; only the findings collected on the way
            // matter.
            statement(method.getBody(), new State(initial));
            diagnostics.addAll(findings.values());
        }

        // ---- statements ----

        private @Nullable State statement(@Nullable StatementTree st, @Nullable State in) {
            if (st == null || in == null) {
                return in;
            }
            switch (st) {
                case BlockTree block -> {
                    State s = in;
                    for (StatementTree inner : block.getStatements()) {
                        // After a return, throw, break or continue the state is null, so the
                        // following statements pass through unevaluated and produce no findings.
                        s = statement(inner, s);
                    }
                    // Locals go out of scope; a later declaration of the same name is another variable.
                    for (StatementTree inner : block.getStatements()) {
                        if (s != null && inner instanceof VariableTree local) {
                            // Only declarations made directly in this block are dropped. Names
                            // declared in nested blocks were already dropped when those blocks
                            // ended.
                            s = s.without(local.getName().toString());
                        }
                    }
                    return s;
                }
                case VariableTree variable -> {
                    return declare(variable, in);
                }
                case ExpressionStatementTree es -> {
                    return expression(es.getExpression(), in);
                }
                case IfTree ifTree -> {
                    Branches b = condition(ifTree.getCondition(), in);
                    State then = statement(ifTree.getThenStatement(), b.whenTrue());
                    State otherwise = ifTree.getElseStatement() != null
                        ? statement(ifTree.getElseStatement(), b.whenFalse()) : b.whenFalse();
                    return State.join(then, otherwise);
                }
                case WhileLoopTree loop -> {
                    return loop(in, loop.getCondition(), loop.getStatement(), List.of(), false);
                }
                case DoWhileLoopTree loop -> {
                    return loop(in, loop.getCondition(), loop.getStatement(), List.of(), true);
                }
                case ForLoopTree loop -> {
                    State s = in;
                    for (StatementTree init : loop.getInitializer()) {
                        s = statement(init, s);
                    }
                    return loop(s, loop.getCondition(), loop.getStatement(), loop.getUpdate(), false);
                }
                case EnhancedForLoopTree loop -> {
                    // Iterating over the expression dereferences it, so a possibly null collection
                    // is reported here.
                    State s = dereference(loop.getExpression(), expression(loop.getExpression(), in), loop.getExpression());
                    // The loop variable takes a new (untracked) value each round.
                    String variable = loop.getVariable().getName().toString();
                    // The removal holds for the rest of the pass, until a later non-primitive
                    // declaration of the same name tracks it again.
                    tracked.remove(variable);
                    // With no condition, loop treats the head state as a possible exit, so a
                    // for-each loop may run zero times.
                    State out = loop(s == null ? null : s.without(variable), null, loop.getStatement(), List.of(), false);
                    return out == null ? null : out.without(variable);
                }
                case ReturnTree ret -> {
                    // The returned expression is still scanned for dereferences; the path itself
                    // ends here.
                    expression(ret.getExpression(), in);
                    return null;
                }
                case ThrowTree thr -> {
                    expression(thr.getExpression(), in);
                    return null;
                }
                case YieldTree yieldTree -> {
                    expression(yieldTree.getValue(), in);
                    // A yield ends this path. For a switch expression, the join at its call site
                    // supplies the state after the switch.
                    return null;
                }
                case LabeledStatementTree labeled -> {
                    return statement(labeled.getStatement(), in);
                }
                case SynchronizedTree sync -> {
                    State s = dereference(sync.getExpression(), expression(sync.getExpression(), in), sync.getExpression());
                    return statement(sync.getBlock(), s);
                }
                case SwitchTree sw -> {
                    State s = dereference(sw.getExpression(), expression(sw.getExpression(), in), sw.getExpression());
                    return switchCases(sw.getCases(), s);
                }
                case TryTree tryTree -> {
                    return tryStatement(tryTree, in);
                }
                case AssertTree assertion -> {
                    // Past the assertion the condition holds (or the program stopped).
                    return condition(assertion.getCondition(), in).whenTrue();
                }
                default -> {
                    if (st.getKind() == Tree.Kind.BREAK) {
                        // A break is credited to the innermost loop or switch on the stack.
                        JumpTarget t = targets.peek();
                        if (t != null) {
                            t.breaks = State.join(t.breaks, in);
                        }
                        return null;
                    }
                    if (st.getKind() == Tree.Kind.CONTINUE) {
                        // A continue skips switch targets and is credited to the innermost
                        // enclosing loop.
                        for (JumpTarget t : targets) {
                            if (t.isLoop) {
                                t.continues = State.join(t.continues, in);
                                break;
                            }
                        }
                        return null;
                    }
                    // Local class declarations, empty statements and the like.
                    return in;
                }
            }
        }

        private @Nullable State declare(VariableTree variable, State in) {
            String name = variable.getName().toString();
            State s = expression(variable.getInitializer(), in);
            if (s == null) {
                return null;
            }
            if (isPrimitive(variable.getType())) {
                // A primitive local hides any tracked variable of the same name, so that name is
                // dropped.
                return s.without(name);
            }
            tracked.add(name);
            // A declaration without an initializer is not treated as possibly null.
            Origin origin = variable.getInitializer() != null ? nullOrigin(variable.getInitializer(), s) : null;
            return origin != null ? s.with(name, origin) : s.without(name);
        }

        private @Nullable State loop(State in, @Nullable ExpressionTree cond, StatementTree body,
                                     List<? extends StatementTree> update, boolean bodyFirst) {
            JumpTarget target = new JumpTarget(true);
            targets.push(target);
            try {
                State head = in;
                State exit = null;
                for (int round = 0; round < MAX_LOOP_ROUNDS; round++) {
                    // Continues are reset each round, so only states from the current round reach
                    // the back edge.
                    target.continues = null;
                    State afterBody;
                    if (bodyFirst) {
                        // do-while: the body runs once before the condition is checked, and
                        // continue jumps to the condition.
                        State end = State.join(statement(body, head), target.continues);
                        Branches b = cond != null ? condition(cond, end) : new Branches(end, end);
                        exit = b.whenFalse();
                        afterBody = b.whenTrue();
                    } else {
                        Branches b = cond != null ? condition(cond, head) : new Branches(head, head);
                        // A for-each loop (no condition) may run zero times.
                        exit = cond != null ? b.whenFalse() : head;
                        State end = State.join(statement(body, b.whenTrue()), target.continues);
                        for (StatementTree u : update) {
                            end = statement(u, end);
                        }
                        afterBody = end;
                    }
                    // The head of the next round is the loop entry joined with the back edge. For
                    // example, a body ending in x = null adds x to the next round's head, so a
                    // dereference at the top of the body is found in round two.
                    State next = State.join(in, afterBody);
                    // If the limit is reached without a match, the exit from the last round is
                    // used as is.
                    if (State.sameVariables(next, head)) {
                        break;
                    }
                    head = next;
                }
                // Exit paths are where the condition fails in the last round, together with every
                // break collected over all rounds.
                return State.join(exit, target.breaks);
            } finally {
                targets.pop();
            }
        }

        private @Nullable State switchCases(List<? extends CaseTree> cases, State selected) {
            JumpTarget target = new JumpTarget(false);
            targets.push(target);
            try {
                State exit = null;
                State fallThrough = null;
                boolean hasDefault = false;
                for (CaseTree c : cases) {
                    // A default label can appear in any case, so it is collected across all of
                    // them.
                    hasDefault |= c.getLabels().stream().anyMatch(l -> l.getKind() == Tree.Kind.DEFAULT_CASE_LABEL);
                    if (c.getCaseKind() == CaseTree.CaseKind.RULE) {
                        Tree body = c.getBody();
                        // Arrow cases never fall through, so each one starts from the selector
                        // state alone.
                        State out = body instanceof StatementTree st ? statement(st, selected)
                            : body instanceof ExpressionTree e ? expression(e, selected) : selected;
                        exit = State.join(exit, out);
                    } else {
                        // A statement group is entered either by matching or by falling through
                        // from the group before. A group that ends in break, return or yield
                        // passes null to the next one.
                        State caseIn = State.join(selected, fallThrough);
                        for (StatementTree st : c.getStatements()) {
                            caseIn = statement(st, caseIn);
                        }
                        fallThrough = caseIn;
                    }
                }
                exit = State.join(exit, fallThrough);
                // Without a default, the selector may match no case, so the state before the cases
                // also reaches the exit.
                if (!hasDefault) {
                    exit = State.join(exit, selected);
                }
                return State.join(exit, target.breaks);
            } finally {
                targets.pop();
            }
        }

        private @Nullable State tryStatement(TryTree tryTree, State in) {
            State s = in;
            for (Tree resource : tryTree.getResources()) {
                s = resource instanceof StatementTree st ? statement(st, s)
                    : resource instanceof ExpressionTree e ? expression(e, s) : s;
            }
            State afterTry = statement(tryTree.getBlock(), s);
            // A catch may start anywhere in the try block: join its entry and exit.
            State catchIn = State.join(s, afterTry);
            State out = afterTry;
            for (CatchTree c : tryTree.getCatches()) {
                out = State.join(out, statement(c.getBlock(), catchIn));
            }
            if (tryTree.getFinallyBlock() != null) {
                // The finally block is analyzed once, on the state that leaves the try or catches
                // normally.
                out = statement(tryTree.getFinallyBlock(), out);
            }
            return out;
        }

        // ---- expressions ----

        /**
         * Evaluates an expression for its dereferences and assignments.
         */
        private @Nullable State expression(@Nullable ExpressionTree e, @Nullable State in) {
            if (e == null || in == null) {
                return in;
            }
            switch (e) {
                case ParenthesizedTree p -> {
                    return expression(p.getExpression(), in);
                }
                case TypeCastTree cast -> {
                    return expression(cast.getExpression(), in);
                }
                case MemberSelectTree select -> {
                    State s = expression(select.getExpression(), in);
                    return dereference(select.getExpression(), s, select);
                }
                case ArrayAccessTree access -> {
                    State s = expression(access.getExpression(), in);
                    s = dereference(access.getExpression(), s, access);
                    return expression(access.getIndex(), s);
                }
                case MethodInvocationTree call -> {
                    // The receiver (inside the method select) is evaluated, then the arguments.
                    State s = expression(call.getMethodSelect(), in);
                    for (ExpressionTree arg : call.getArguments()) {
                        s = expression(arg, s);
                    }
                    // Once requireNonNull has returned, its argument is known to be non-null on
                    // that path.
                    if (s != null && FieldBoundsDetector.isRequireNonNull(call)) {
                        String checked = trackedName(call.getArguments().get(0));
                        if (checked != null) {
                            s = s.without(checked);
                        }
                    }
                    return s;
                }
                case MemberReferenceTree ref -> {
                    State s = expression(ref.getQualifierExpression(), in);
                    return dereference(ref.getQualifierExpression(), s, ref);
                }
                case AssignmentTree assign -> {
                    // The target's own reads are evaluated before the right-hand side, in Java's
                    // evaluation order.
                    State s = target(assign.getVariable(), in);
                    s = expression(assign.getExpression(), s);
                    String name = trackedName(assign.getVariable());
                    if (s == null || name == null) {
                        return s;
                    }
                    Origin origin = nullOrigin(assign.getExpression(), s);
                    // For example, with y possibly null, x = y gives x y's reason, while x = "a"
                    // clears x.
                    return origin != null ? s.with(name, origin) : s.without(name);
                }
                case CompoundAssignmentTree compound -> {
                    State s = target(compound.getVariable(), in);
                    s = expression(compound.getExpression(), s);
                    String name = trackedName(compound.getVariable());
                    // A compound assignment to a reference can only be String +=, which never
                    // yields null, so the name is cleared.
                    return s != null && name != null ? s.without(name) : s;
                }
                case UnaryTree unary -> {
                    return expression(unary.getExpression(), in);
                }
                case BinaryTree binary -> {
                    if (binary.getKind() == Tree.Kind.CONDITIONAL_AND || binary.getKind() == Tree.Kind.CONDITIONAL_OR) {
                        Branches b = condition(binary, in);
                        // && and || are split as conditions so that null checks inside them apply
                        // to the right operand, then both outcomes are joined.
                        return State.join(b.whenTrue(), b.whenFalse());
                    }
                    return expression(binary.getRightOperand(), expression(binary.getLeftOperand(), in));
                }
                case ConditionalExpressionTree c -> {
                    Branches b = condition(c.getCondition(), in);
                    return State.join(expression(c.getTrueExpression(), b.whenTrue()),
                        expression(c.getFalseExpression(), b.whenFalse()));
                }
                case InstanceOfTree inst -> {
                    return expression(inst.getExpression(), in);
                }
                case NewClassTree nc -> {
                    State s = expression(nc.getEnclosingExpression(), in);
                    for (ExpressionTree arg : nc.getArguments()) {
                        s = expression(arg, s);
                    }
                    return s;
                }
                case NewArrayTree na -> {
                    State s = in;
                    for (ExpressionTree dim : na.getDimensions()) {
                        s = expression(dim, s);
                    }
                    if (na.getInitializers() != null) {
                        for (ExpressionTree init : na.getInitializers()) {
                            s = expression(init, s);
                        }
                    }
                    return s;
                }
                case SwitchExpressionTree sw -> {
                    State s = dereference(sw.getExpression(), expression(sw.getExpression(), in), sw.getExpression());
                    // The selector state is joined in as well, because arms that end in yield give
                    // a null state from switchCases.
                    return s == null ? null : State.join(switchCases(sw.getCases(), s), s);
                }
                default -> {
                    // Identifiers, literals, lambdas (their bodies run later) and the like.
                    return in;
                }
            }
        }

        /**
         * Evaluates the parts of an assignment target that are read: the object of
         * {@code o.f = v} and the array and index of {@code a[i] = v}, both dereferenced.
         */
        private @Nullable State target(ExpressionTree target, @Nullable State in) {
            ExpressionTree t = FieldBoundsDetector.unwrap(target);
            // A plain identifier on the left is written, not read, so it is neither evaluated nor
            // dereferenced.
            if (t instanceof MemberSelectTree || t instanceof ArrayAccessTree) {
                return expression(t, in);
            }
            return in;
        }

        /**
         * Splits the state by a condition.
         */
        private Branches condition(ExpressionTree cond, @Nullable State in) {
            if (in == null) {
                return new Branches(null, null);
            }
            ExpressionTree c = FieldBoundsDetector.unwrap(cond);
            switch (c.getKind()) {
                case LOGICAL_COMPLEMENT -> {
                    Branches b = condition(((UnaryTree) c).getExpression(), in);
                    return new Branches(b.whenFalse(), b.whenTrue());
                }
                case CONDITIONAL_AND -> {
                    BinaryTree and = (BinaryTree) c;
                    Branches left = condition(and.getLeftOperand(), in);
                    // The right operand runs only where the left one is true, so if (x != null &&
                    // x.ok()) does not report x.
                    Branches right = condition(and.getRightOperand(), left.whenTrue());
                    return new Branches(right.whenTrue(), State.join(left.whenFalse(), right.whenFalse()));
                }
                case CONDITIONAL_OR -> {
                    BinaryTree or = (BinaryTree) c;
                    Branches left = condition(or.getLeftOperand(), in);
                    // The right operand runs only where the left one is false, so if (x == null ||
                    // x.isEmpty()) does not report x.
                    Branches right = condition(or.getRightOperand(), left.whenFalse());
                    return new Branches(State.join(left.whenTrue(), right.whenTrue()), right.whenFalse());
                }
                case EQUAL_TO, NOT_EQUAL_TO -> {
                    BinaryTree eq = (BinaryTree) c;
                    State s = expression(eq.getRightOperand(), expression(eq.getLeftOperand(), in));
                    String name = nullComparedName(eq);
                    if (s == null || name == null) {
                        return new Branches(s, s);
                    }
                    // An existing origin is kept. Otherwise the comparison becomes the origin, and
                    // it is onEntry only for parameters. For example, with if (p == null) { log();
                    // } p.run(); p carries "compared with null at line N" past the join and is
                    // reported on the body.
                    State isNull = s.with(name, s.maybeNull.containsKey(name) ? s.maybeNull.get(name)
                        : new Origin(parameters.contains(name), "compared with null at line " + line(eq)));
                    State notNull = s.without(name);
                    return c.getKind() == Tree.Kind.EQUAL_TO
                        ? new Branches(isNull, notNull) : new Branches(notNull, isNull);
                }
                case INSTANCE_OF -> {
                    State s = expression(c, in);
                    String name = trackedName(((InstanceOfTree) c).getExpression());
                    // Only the true branch learns that the value is non-null; the false branch
                    // keeps the state unchanged.
                    return new Branches(s != null && name != null ? s.without(name) : s, s);
                }
                case BOOLEAN_LITERAL -> {
                    // With a constant true, the false branch is unreachable, so while (true) exits
                    // only through its breaks.
                    return Boolean.TRUE.equals(((LiteralTree) c).getValue())
                        ? new Branches(in, null) : new Branches(null, in);
                }
                default -> {
                    State s = expression(c, in);
                    if (s != null && c instanceof MethodInvocationTree call) {
                        // A boolean helper given the variable, such as isEmpty(s) or isValid(s),
                        // is taken as its null check: which branch is the null one is unknown.
                        for (ExpressionTree arg : call.getArguments()) {
                            String name = trackedName(arg);
                            if (name != null) {
                                s = s.without(name);
                            }
                        }
                    }
                    // Both branches get the same state, since which way such a helper answers for
                    // null cannot be known.
                    return new Branches(s, s);
                }
            }
        }

        /**
         * Reports a dereference of a variable that may be null, then treats it as non-null:
         * past a dereference that did not throw, it is not null.
         */
        private @Nullable State dereference(ExpressionTree receiver, @Nullable State s, Tree site) {
            String name = trackedName(receiver);
            if (s == null || name == null || !s.maybeNull.containsKey(name)) {
                return s;
            }
            // Only the first finding at a site is kept, even if a later loop round reaches it with
            // another origin.
            if (!findings.containsKey(site)) {
                findings.put(site, finding(name, s.maybeNull.get(name), site));
            }
            // Clearing the name makes each path report a variable once, at its first dereference.
            return s.without(name);
        }

        private AnalysisDiagnostic finding(String name, Origin origin, Tree site) {
            long derefLine = line(site);
            String message;
            Tree at;
            if (origin.onEntry()) {
                message = "Possible null dereference of parameter '" + name + "' at line " + derefLine
                    + " (" + origin.reason() + "): '" + name + "' must be non-null";
                at = method.getBody();
            } else {
                message = "Possible null dereference of '" + name + "' at line " + derefLine
                    + ": it is null on some path (" + origin.reason() + ")";
                at = site;
            }
            return AnalysisDiagnostic.builder(AnalysisDiagnostic.Severity.WARNING, message)
                .nodeKind(site.getKind())
                .line(line(at))
                .column(column(at))
                .sourceFile(unit != null && unit.getSourceFile() != null ? unit.getSourceFile().getName() : null)
                .build();
        }

        /**
         * Returns the origin when the value may be null: the null literal, a variable that may be
         * null, or a conditional with such a branch.
         */
        private @Nullable Origin nullOrigin(ExpressionTree value, State s) {
            ExpressionTree v = FieldBoundsDetector.unwrap(value);
            if (v.getKind() == Tree.Kind.NULL_LITERAL) {
                return new Origin(false, "assigned null at line " + line(v));
            }
            if (v instanceof TypeCastTree cast) {
                return nullOrigin(cast.getExpression(), s);
            }
            if (v instanceof ConditionalExpressionTree c) {
                Origin t = nullOrigin(c.getTrueExpression(), s);
                // When both branches may be null, the true branch's origin is used.
                return t != null ? t : nullOrigin(c.getFalseExpression(), s);
            }
            String name = trackedName(v);
            if (name != null && s.maybeNull.containsKey(name)) {
                // A copy is a new variable: the guard belongs to the original parameter only.
                return new Origin(false, s.maybeNull.get(name).reason());
            }
            return null;
        }

        private @Nullable String nullComparedName(BinaryTree eq) {
            ExpressionTree l = FieldBoundsDetector.unwrap(eq.getLeftOperand());
            ExpressionTree r = FieldBoundsDetector.unwrap(eq.getRightOperand());
            if (r.getKind() == Tree.Kind.NULL_LITERAL) {
                return trackedName(l);
            }
            if (l.getKind() == Tree.Kind.NULL_LITERAL) {
                return trackedName(r);
            }
            return null;
        }

        private @Nullable String trackedName(@Nullable ExpressionTree e) {
            // Only bare identifiers (after unwrapping) count, so this.x and other field accesses
            // are never tracked.
            return FieldBoundsDetector.unwrap(e) instanceof IdentifierTree id
                && tracked.contains(id.getName().toString()) ? id.getName().toString() : null;
        }

        private long line(@Nullable Tree tree) {
            long pos = position(tree);
            // 0 stands for an unknown position, both without a compilation unit and when a node
            // has no position.
            return pos == Diagnostic.NOPOS || unit == null ? 0 : unit.getLineMap().getLineNumber(pos);
        }

        private long column(@Nullable Tree tree) {
            long pos = position(tree);
            return pos == Diagnostic.NOPOS || unit == null ? 0 : unit.getLineMap().getColumnNumber(pos);
        }

        private long position(@Nullable Tree tree) {
            if (tree == null || positions == null || unit == null || unit.getLineMap() == null) {
                return Diagnostic.NOPOS;
            }
            return positions.getStartPosition(unit, tree);
        }
    }

    private static boolean isNullableAnnotated(VariableTree param) {
        return AnnotationContractAnalyzer.findAnnotation(
            param.getModifiers().getAnnotations(), "Nullable", "CheckForNull") != null;
    }

    private static boolean isPrimitive(@Nullable Tree type) {
        return type != null && type.getKind() == Tree.Kind.PRIMITIVE_TYPE;
    }
}
