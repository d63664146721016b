package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.ArrayTypeTree;
import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.ExpressionStatementTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.IfTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.StatementTree;
import com.sun.source.tree.ThrowTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.UnaryTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.PluginConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.lang.model.element.Modifier;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyzes a record declaration for the plug-in: its components, the invariants its canonical
 * constructor enforces, and the ways those invariants can be bypassed.
 *
 * <p>Invariants come from the top-level guards of the canonical (or compact) constructor:
 * {@code if (cond) throw ...;} gives the negation of {@code cond} (split at {@code ||}), and
 * {@code Objects.requireNonNull(c, ...)} gives {@code c != null}.</p>
 *
 * <p>A record is shallowly immutable only. An array component stored without a defensive copy
 * in the canonical constructor stays shared with the caller, who can change its elements after
 * the invariants were checked; each such component gives a bypass warning.</p>
 */
public final class RecordAnalysisPipeline {

    private static final Logger LOGGER = LoggerFactory.getLogger(RecordAnalysisPipeline.class);

    /** Negations of comparison operators, for turning a throw guard into an invariant. */
    private static final Map<Tree.Kind, String> NEGATED = Map.of(
            Tree.Kind.LESS_THAN, ">=", Tree.Kind.LESS_THAN_EQUAL, ">",
            Tree.Kind.GREATER_THAN, "<=", Tree.Kind.GREATER_THAN_EQUAL, "<",
            Tree.Kind.EQUAL_TO, "!=", Tree.Kind.NOT_EQUAL_TO, "==");

    /**
     * Result of analyzing one record.
     *
     * @param recordName             simple name of the record
     * @param components             record components in declaration order
     * @param invariants             invariants enforced by the canonical constructor
     * @param bypassWarningMessages  ways the invariants can be bypassed
     */
    public record RecordAnalysisResult(
            @NonNull String recordName,
            @NonNull List<ComponentInfo> components,
            @NonNull List<String> invariants,
            @NonNull List<String> bypassWarningMessages
    ) {

        /**
         * Compact constructor with null checks and defensive copies.
         */
        public RecordAnalysisResult {
            Objects.requireNonNull(recordName, "recordName");
            // List.copyOf rejects null elements and yields an unmodifiable list, so the result
            // cannot change after construction.
            components = List.copyOf(Objects.requireNonNull(components, "components"));
            invariants = List.copyOf(Objects.requireNonNull(invariants, "invariants"));
            bypassWarningMessages = List.copyOf(Objects.requireNonNull(bypassWarningMessages, "bypassWarningMessages"));
        }

        /**
         * @return the number of record components
         */
        public int componentCount() {
            return components.size();
        }

        /**
         * @return true when the canonical constructor enforces at least one invariant
         */
        public boolean hasInvariants() {
            return !invariants.isEmpty();
        }

        /**
         * @return the number of invariants
         */
        public int invariantCount() {
            return invariants.size();
        }
    }

    /**
     * Analyzes a record declaration.
     *
     * @param record the record's class tree
     * @param cu     the compilation unit containing it
     * @param config the plug-in configuration (no option changes record analysis today)
     * @return components, invariants and bypass warnings
     */
    public @NonNull RecordAnalysisResult analyze(@NonNull ClassTree record, @NonNull CompilationUnitTree cu,
                                                 @NonNull PluginConfig config) {
        Objects.requireNonNull(record, "record");
        Objects.requireNonNull(cu, "cu");
        Objects.requireNonNull(config, "config");
        String name = record.getSimpleName().toString();

        List<ComponentInfo> components = new ArrayList<>();
        Set<String> arrayComponents = new HashSet<>();
        for (Tree member : record.getMembers()) {
            // Records cannot declare instance fields, so the non-static fields are the components.
            if (member instanceof VariableTree field
                    && !field.getModifiers().getFlags().contains(Modifier.STATIC)) {
                // The type falls back to "Object" when the tree has none.
                String type = field.getType() != null ? field.getType().toString() : "Object";
                components.add(new ComponentInfo(field.getName().toString(), type));
                // Only a component written with array syntax, such as int[], counts as an array
                // here.
                if (field.getType() instanceof ArrayTypeTree) {
                    arrayComponents.add(field.getName().toString());
                }
            }
        }

        List<String> invariants = new ArrayList<>();
        Set<String> reassigned = new HashSet<>();
        MethodTree canonical = canonicalConstructor(record);
        // With no non-delegating constructor there are no invariants and nothing is reassigned, so
        // every array component gets a warning.
        if (canonical != null && canonical.getBody() != null) {
            // Only top-level statements are read, so a guard nested inside another statement gives
            // no invariant.
            for (StatementTree statement : canonical.getBody().getStatements()) {
                collectInvariants(statement, invariants);
            }
            // The scanner walks the whole body, nested blocks included, unlike invariant
            // collection.
            canonical.getBody().accept(new AssignmentCollector(reassigned), null);
        }

        List<String> bypassWarnings = new ArrayList<>();
        for (ComponentInfo component : components) {
            // For "record R(int[] xs)", the warning is skipped only if the constructor assigns xs
            // a value the collector counts, such as "xs = xs.clone();".
            if (arrayComponents.contains(component.name()) && !reassigned.contains(component.name())) {
                bypassWarnings.add(String.format(
                        "Record '%s' stores array component '%s' without a defensive copy; callers can change"
                                + " its elements after the canonical constructor checked them",
                        name, component.name()));
            }
        }

        LOGGER.debug("Record '{}' in {}: {} components, {} invariants, {} bypass warnings", name,
                cu.getSourceFile() != null ? cu.getSourceFile().getName() : "?",
                components.size(), invariants.size(), bypassWarnings.size());
        return new RecordAnalysisResult(name, components, invariants, bypassWarnings);
    }

    /**
     * Returns the canonical or compact constructor: the constructor that does not delegate with
     * {@code this(...)}, as every other record constructor must.
     */
    private static @Nullable MethodTree canonicalConstructor(ClassTree record) {
        for (Tree member : record.getMembers()) {
            // Constructors are named "<init>" in javac trees. The first constructor without a
            // top-level this(...) call is returned.
            if (member instanceof MethodTree method && "<init>".equals(method.getName().toString())
                    && !delegates(method)) {
                return method;
            }
        }
        return null;
    }

    private static boolean delegates(MethodTree constructor) {
        // A constructor without a body is treated as not delegating.
        if (constructor.getBody() == null) {
            return false;
        }
        for (StatementTree statement : constructor.getBody().getStatements()) {
            if (statement instanceof ExpressionStatementTree expression
                    && expression.getExpression() instanceof MethodInvocationTree call
                    && call.getMethodSelect() instanceof IdentifierTree id
                    && "this".equals(id.getName().toString())) {
                return true;
            }
        }
        return false;
    }

    private static void collectInvariants(StatementTree statement, List<String> invariants) {
        // Only an if without an else, whose branch is a single throw (bare or in a block), counts
        // as a guard.
        if (statement instanceof IfTree guard && guard.getElseStatement() == null && throwsOnly(guard.getThenStatement())) {
            negateInto(guard.getCondition(), invariants);
        } else if (statement instanceof ExpressionStatementTree expression
                && expression.getExpression() instanceof MethodInvocationTree call
                && call.getMethodSelect() instanceof MemberSelectTree select
                && "requireNonNull".equals(select.getIdentifier().toString())
                && !call.getArguments().isEmpty()) {
            // The source text of the first argument forms the invariant, e.g.
            // "Objects.requireNonNull(name, "name")" gives "name != null".
            invariants.add(call.getArguments().get(0) + " != null");
        }
    }

    private static boolean throwsOnly(StatementTree statement) {
        if (statement instanceof ThrowTree) {
            return true;
        }
        return statement instanceof com.sun.source.tree.BlockTree block
                && block.getStatements().size() == 1
                && block.getStatements().get(0) instanceof ThrowTree;
    }

    /**
     * Adds the negation of a throw condition: {@code a || b} gives {@code !a} and {@code !b}.
     */
    private static void negateInto(ExpressionTree condition, List<String> invariants) {
        ExpressionTree expression = FieldBoundsDetector.unwrap(condition);
        if (expression instanceof BinaryTree binary) {
            // Since !(a || b) is !a && !b, each disjunct gives its own invariant. For example, "if
            // (lo < 0 || lo > hi) throw" gives "lo >= 0" and "lo <= hi". A && condition is not
            // split and ends as "!(a && b)".
            if (binary.getKind() == Tree.Kind.CONDITIONAL_OR) {
                negateInto(binary.getLeftOperand(), invariants);
                negateInto(binary.getRightOperand(), invariants);
                return;
            }
            String negated = NEGATED.get(binary.getKind());
            if (negated != null) {
                // The invariant is rebuilt from the operands' source text, not evaluated.
                invariants.add(binary.getLeftOperand() + " " + negated + " " + binary.getRightOperand());
                return;
            }
        }
        if (expression instanceof UnaryTree unary && unary.getKind() == Tree.Kind.LOGICAL_COMPLEMENT) {
            // "if (!ok) throw" gives "ok" rather than "!(!ok)".
            invariants.add(unary.getExpression().toString());
            return;
        }
        invariants.add("!(" + expression + ")");
    }

    /**
     * Collects the names assigned in the canonical constructor ({@code xs = xs.clone();}).
     */
    private static final class AssignmentCollector extends TreeScanner<Void, Void> {

        private final Set<String> assigned;

        AssignmentCollector(Set<String> assigned) {
            this.assigned = assigned;
        }

        @Override
        public Void visitAssignment(AssignmentTree node, Void unused) {
            ExpressionTree target = node.getVariable();
            if (target instanceof IdentifierTree id) {
                // "xs = Objects.requireNonNull(xs)" keeps the caller's array, so it does not count
                // as reassigned.
                if (!nullChecked(node.getExpression())) {
                    assigned.add(id.getName().toString());
                }
            } else if (target instanceof MemberSelectTree select && "this".equals(select.getExpression().toString())) {
                // An explicit canonical constructor assigns this.xs = ...; only a copy counts.
                if (!(node.getExpression() instanceof IdentifierTree) && !nullChecked(node.getExpression())) {
                    assigned.add(select.getIdentifier().toString());
                }
            }
            // Continuing the scan reaches assignments nested in the right-hand side.
            return super.visitAssignment(node, unused);
        }

        /** True for a null-check call such as {@code Objects.requireNonNull(xs)}, which returns its argument. */
        private static boolean nullChecked(ExpressionTree value) {
            if (!(value instanceof MethodInvocationTree call)) {
                return false;
            }
            String method = call.getMethodSelect() instanceof MemberSelectTree select
                    ? select.getIdentifier().toString() : call.getMethodSelect().toString();
            // The prefix match also covers names such as requireNonNullElse.
            return method.startsWith("requireNonNull");
        }
    }
}
