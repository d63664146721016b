package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.ArrayAccessTree;
import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompoundAssignmentTree;
import com.sun.source.tree.EnhancedForLoopTree;
import com.sun.source.tree.ExpressionStatementTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.ForLoopTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.StatementTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.UnaryTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Side-effect analyzer.
 *
 * <p>Scans a statement, loop or method body and records the variables it reads, the
 * variables it writes and the arrays whose elements it writes, as an {@link EffectInfo}.
 * The written names include locals (a loop counter, a temporary); callers that want only
 * fields, such as {@link InterproceduralAnalyzer} and {@link PostconditionAnalyzer}, strip
 * the locals themselves.
 *
 * <p>Naming: {@code x} and {@code this.x} are both recorded as {@code x}; a field of another
 * object is recorded with its receiver, e.g. {@code other.x}. Array element writes
 * {@code a[i] = e} go to the array-write map under {@code a}, with the index range when it
 * is a constant (literals and arithmetic on them) or the counter of an enclosing
 * {@code for (int i = L; i < H; i++)} loop with constant bounds, and with no range otherwise.
 * Method calls are not followed.
 *
 * <p>Example: for {@code for (int i = 0; i < 10; i++) { dst[i] = src[i]; }} the result has
 * reads {@code i, src, dst}, writes {@code i} and the array write {@code dst[0..9]}.
 *
 * <p>Stateless: one instance may be shared.
 *
 * @see EffectInfo
 */
public final class EffectAnalyzer implements StaticAnalyzer<EffectInfo> {

    private static final Logger LOGGER = LoggerFactory.getLogger(EffectAnalyzer.class);

    /**
     * Creates an effect analyzer.
     */
    public EffectAnalyzer() {
        // stateless
    }

    @Override
    public @NonNull EffectInfo analyze(@NonNull Tree node, @NonNull AnalysisContext context) {
        Objects.requireNonNull(node, "node must not be null");
        EffectScanner scanner = new EffectScanner();
        // A fresh scanner per call holds all mutable state, which keeps one analyzer instance
        // shareable.
        scanner.scan(node, null);
        EffectInfo result = scanner.toEffectInfo();
        LOGGER.debug("Effects of {}: {}", node.getKind(), result);
        return result;
    }

    /**
     * Analyzes the effects of a whole method body. Parameters count as written only when the
     * body assigns them.
     *
     * @param method the method
     * @param context the analysis context
     * @return the effects of the body, empty for a method without a body
     */
    public @NonNull EffectInfo analyzeMethod(@NonNull MethodTree method, @NonNull AnalysisContext context) {
        Objects.requireNonNull(method, "method must not be null");
        // Abstract and native methods have no body.
        if (method.getBody() == null) {
            return EffectInfo.empty();
        }
        return analyze(method.getBody(), context);
    }

    @Override
    public @NonNull Class<EffectInfo> getResultType() {
        return EffectInfo.class;
    }

    /**
     * Collects reads, writes and array writes in one pass.
     */
    private static final class EffectScanner extends TreeScanner<Void, Void> {
        private final Set<String> reads = new LinkedHashSet<>();
        private final Set<String> writes = new LinkedHashSet<>();
        /** Array name to its joined write range; an empty Optional means "range unknown". */
        private final Map<String, Optional<Interval>> arrayWrites = new LinkedHashMap<>();
        /** Counter ranges of the enclosing for loops, innermost last. */
        private final Deque<Map<String, Interval>> loopCounters = new ArrayDeque<>();

        EffectInfo toEffectInfo() {
            // Each with call's result is kept in place of the previous one. The linked sets give
            // the result first-seen order.
            EffectInfo info = EffectInfo.empty();
            for (String r : reads) {
                info = info.withRead(r);
            }
            for (String w : writes) {
                info = info.withWrite(w);
            }
            for (Map.Entry<String, Optional<Interval>> e : arrayWrites.entrySet()) {
                info = info.withArrayWrite(e.getKey(), e.getValue());
            }
            return info;
        }

        @Override
        public Void visitClass(ClassTree node, Void unused) {
            // A local or anonymous class body is declared here, not run here.
            return null;
        }

        @Override
        public Void visitForLoop(ForLoopTree node, Void unused) {
            // Pushing before the scan and popping in finally keeps the stack matched even when
            // scanning throws. The counter range is therefore visible only within this loop's
            // condition, update and body.
            loopCounters.push(counterRanges(node));
            try {
                return super.visitForLoop(node, unused);
            } finally {
                loopCounters.pop();
            }
        }

        @Override
        public Void visitEnhancedForLoop(EnhancedForLoopTree node, Void unused) {
            // The loop variable is assigned on every round.
            writes.add(node.getVariable().getName().toString());
            // The loop variable is not scanned through visitVariable. It has no initializer, so
            // visitVariable would not record it as written.
            scan(node.getExpression(), unused);
            return scan(node.getStatement(), unused);
        }

        @Override
        public Void visitVariable(VariableTree node, Void unused) {
            // A declaration without an initializer, such as int x;, is not a write.
            if (node.getInitializer() != null) {
                writes.add(node.getName().toString());
            }
            // Only the initializer is scanned: the type and the declared name are no reads.
            return scan(node.getInitializer(), unused);
        }

        @Override
        public Void visitAssignment(AssignmentTree node, Void unused) {
            recordTarget(node.getVariable());
            return scan(node.getExpression(), unused);
        }

        @Override
        public Void visitCompoundAssignment(CompoundAssignmentTree node, Void unused) {
            recordTarget(node.getVariable());
            // x += e also reads x.
            scan(node.getVariable(), unused);
            return scan(node.getExpression(), unused);
        }

        @Override
        public Void visitUnary(UnaryTree node, Void unused) {
            switch (node.getKind()) {
                case PREFIX_INCREMENT, PREFIX_DECREMENT, POSTFIX_INCREMENT, POSTFIX_DECREMENT ->
                    recordTarget(node.getExpression());
                default -> {
                    // other unary operators only read
                }
            }
            return scan(node.getExpression(), unused);
        }

        @Override
        public Void visitIdentifier(IdentifierTree node, Void unused) {
            String name = node.getName().toString();
            // A bare this or super, for example passed as an argument, is not a variable.
            if (!"this".equals(name) && !"super".equals(name)) {
                reads.add(name);
            }
            return null;
        }

        @Override
        public Void visitMemberSelect(MemberSelectTree node, Void unused) {
            // this.x is recorded as x, and the receiver this is not scanned.
            String name = fieldName(node);
            if (name != null) {
                reads.add(name);
                return null;
            }
            ExpressionTree receiver = node.getExpression();
            if (receiver instanceof IdentifierTree id && looksLikeType(id.getName().toString())) {
                // Math.PI, Integer.MAX_VALUE: a type, not a variable.
                return null;
            }
            return scan(receiver, unused);
        }

        @Override
        public Void visitMethodInvocation(MethodInvocationTree node, Void unused) {
            ExpressionTree select = node.getMethodSelect();
            // The method name is no variable; only the receiver is read.
            if (select instanceof MemberSelectTree ms) {
                ExpressionTree receiver = ms.getExpression();
                // Calls on a type, such as Math.max(a, b), read only their arguments. A call
                // written as foo() has an identifier select that is never scanned, so foo is not
                // recorded as a read.
                if (!(receiver instanceof IdentifierTree id && looksLikeType(id.getName().toString()))) {
                    scan(receiver, unused);
                }
            }
            scan(node.getTypeArguments(), unused);
            return scan(node.getArguments(), unused);
        }

        /**
         * Records the target of an assignment, increment or compound assignment.
         */
        private void recordTarget(ExpressionTree target) {
            ExpressionTree t = FieldBoundsDetector.unwrap(target);
            if (t instanceof ArrayAccessTree access) {
                String array = variableName(FieldBoundsDetector.unwrap(access.getExpression()));
                if (array != null) {
                    // An element write goes only to the array-write map. The array name itself is
                    // not added to the written variables.
                    recordArrayWrite(array, indexRange(FieldBoundsDetector.unwrap(access.getIndex())));
                } else {
                    // a[i][j] or o.f.g[i]: the element lives in the enclosing array or object.
                    recordTarget(access.getExpression());
                }
                // The array reference and the index are read.
                scan(access.getExpression(), null);
                scan(access.getIndex(), null);
                return;
            }
            // Example: other.f.g = x records other.f, and this.f.g = x records f.
            String name = rootName(t);
            if (name != null) {
                writes.add(name);
            }
        }

        /**
         * Returns the recorded name of the target, or of the nearest enclosing variable or field.
         */
        private static @Nullable String rootName(ExpressionTree tree) {
            ExpressionTree t = FieldBoundsDetector.unwrap(tree);
            // Each step moves to a strict subexpression, so the loop ends.
            while (variableName(t) == null) {
                if (t instanceof ArrayAccessTree access) {
                    t = FieldBoundsDetector.unwrap(access.getExpression());
                } else if (t instanceof MemberSelectTree select) {
                    t = FieldBoundsDetector.unwrap(select.getExpression());
                } else {
                    return null;
                }
            }
            return variableName(t);
        }

        private void recordArrayWrite(String array, Optional<Interval> range) {
            // The first write stores its range as is, including an unknown one.
            if (!arrayWrites.containsKey(array)) {
                arrayWrites.put(array, range);
                return;
            }
            Optional<Interval> previous = arrayWrites.get(array);
            // Two known ranges are joined; an unknown range on either side stays unknown.
            arrayWrites.put(array, previous.isPresent() && range.isPresent()
                ? Optional.of(previous.get().join(range.get()))
                : Optional.empty());
        }

        private Optional<Interval> indexRange(ExpressionTree index) {
            // A constant index such as a[2 + 3] gives the range 5..5. Only a plain counter name is
            // looked up below, so a[i + 1] gets an unknown range.
            Long constant = constantValue(index);
            if (constant != null) {
                return Optional.of(Interval.constant(constant));
            }
            if (index instanceof IdentifierTree id) {
                String name = id.getName().toString();
                // The innermost loop declaring this counter wins.
                for (Map<String, Interval> counters : loopCounters) {
                    Interval range = counters.get(name);
                    if (range != null) {
                        return Optional.of(range);
                    }
                }
            }
            return Optional.empty();
        }
    }

    /**
     * Reads the counter range of {@code for (int i = L; i < H; i++)} (also {@code <=}) with
     * constant L and H, when the body does not assign the counter itself.
     */
    private static Map<String, Interval> counterRanges(ForLoopTree loop) {
        Map<String, Interval> result = new HashMap<>();
        // Exactly one declared counter and one update are required. for (int i = 0, j = 0; ...)
        // and a loop with no condition get no range.
        if (loop.getInitializer().size() != 1
            || !(loop.getInitializer().get(0) instanceof VariableTree init)
            || init.getInitializer() == null
            || !(FieldBoundsDetector.unwrap(loop.getCondition()) instanceof BinaryTree cond)
            || loop.getUpdate().size() != 1) {
            return result;
        }
        String counter = init.getName().toString();
        Long low = constantValue(init.getInitializer());
        if (low == null
            || !(FieldBoundsDetector.unwrap(cond.getLeftOperand()) instanceof IdentifierTree left)
            || !left.getName().contentEquals(counter)
            || !isIncrementOf(loop.getUpdate().get(0), counter)) {
            return result;
        }
        Long bound = constantValue(cond.getRightOperand());
        if (bound == null) {
            return result;
        }
        long high = switch (cond.getKind()) {
            // Example: i = 2; i < 8 gives 2..7, and i <= 8 gives 2..8.
            case LESS_THAN -> bound - 1;
            case LESS_THAN_EQUAL -> bound;
            // Long.MIN_VALUE marks an unsupported operator. A <= bound of exactly Long.MIN_VALUE
            // is therefore rejected as well.
            default -> Long.MIN_VALUE;
        };
        // An empty loop such as i = 5; i < 3 gets no range. A body that writes the counter,
        // including with i++, would break the assumed range.
        if (high == Long.MIN_VALUE || high < low || assignsCounter(loop.getStatement(), counter)) {
            return result;
        }
        result.put(counter, Interval.of(low, high));
        return result;
    }

    private static boolean isIncrementOf(StatementTree update, String counter) {
        if (!(update instanceof ExpressionStatementTree es)) {
            return false;
        }
        ExpressionTree e = es.getExpression();
        // The cast holds because only the two increment kinds pass the kind check. i += 1 is not
        // accepted as an update.
        return (e.getKind() == Tree.Kind.POSTFIX_INCREMENT || e.getKind() == Tree.Kind.PREFIX_INCREMENT)
            && FieldBoundsDetector.unwrap(((UnaryTree) e).getExpression()) instanceof IdentifierTree id
            && id.getName().contentEquals(counter);
    }

    private static boolean assignsCounter(@Nullable StatementTree body, String counter) {
        if (body == null) {
            return false;
        }
        EffectScanner scanner = new EffectScanner();
        scanner.scan(body, null);
        return scanner.writes.contains(counter);
    }

    /**
     * Returns the recorded name of a plain variable or field target, or null for anything else.
     */
    private static @Nullable String variableName(ExpressionTree tree) {
        if (tree instanceof IdentifierTree id) {
            return id.getName().toString();
        }
        if (tree instanceof MemberSelectTree select) {
            String field = fieldName(select);
            if (field != null) {
                return field;
            }
            ExpressionTree receiver = FieldBoundsDetector.unwrap(select.getExpression());
            if (receiver instanceof IdentifierTree id) {
                // Only a single-identifier receiver is named. Deeper chains return null and are
                // resolved by rootName.
                return id.getName() + "." + select.getIdentifier();
            }
        }
        return null;
    }

    /**
     * Returns the field name of {@code this.f}, or null when the receiver is not {@code this}.
     */
    private static @Nullable String fieldName(MemberSelectTree select) {
        if (FieldBoundsDetector.unwrap(select.getExpression()) instanceof IdentifierTree id
            && id.getName().contentEquals("this")) {
            return select.getIdentifier().toString();
        }
        return null;
    }

    /**
     * Examples: Math counts as a type, while MAX and math do not. A receiver such as FOO in
     * FOO.bar is therefore scanned as a read.
     */
    private static boolean looksLikeType(String name) {
        // By convention types start with an upper-case letter; constants are all upper case.
        return !name.isEmpty() && Character.isUpperCase(name.charAt(0)) && !name.equals(name.toUpperCase());
    }

    private static @Nullable Long constantValue(@Nullable ExpressionTree tree) {
        // With an empty variable map, only literals and arithmetic on them evaluate to a constant.
        OptionalLong value = MemorySegmentAnalyzer.constantValue(tree, Map.of());
        return value.isPresent() ? value.getAsLong() : null;
    }
}
