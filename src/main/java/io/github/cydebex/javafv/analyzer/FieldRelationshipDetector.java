package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.AssertTree;
import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.IfTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds relations between two fields that the class itself states.
 *
 * <p>Two forms are read in every method and constructor of the class:
 * <ul>
 *   <li>a guard {@code if (size > capacity) throw ...;} (also with {@code ||}): the relation is
 *       the negated comparison, {@code size <= capacity};</li>
 *   <li>an assertion {@code assert size <= capacity;} (also with {@code &&}): the relation as
 *       written.</li>
 * </ul>
 * Both sides must be fields of the class ({@code f} or {@code this.f}). {@code >} and
 * {@code >=} are turned around into {@code <} and {@code <=}, so the same relation found twice is
 * reported once.
 */
final class FieldRelationshipDetector {

    private static final Logger LOGGER = LoggerFactory.getLogger(FieldRelationshipDetector.class);

    /**
     * Creates a detector. It keeps no state between calls.
     */
    FieldRelationshipDetector() {
        // stateless
    }

    /**
     * Detects the field relationships a class states.
     *
     * @param classTree the class
     * @param structure its fields
     * @return the relationships, in source order, without duplicates
     */
    @NonNull List<FieldRelationship> detectFieldRelationships(@NonNull ClassTree classTree,
                                                              @NonNull ClassStructure structure) {
        Objects.requireNonNull(classTree, "classTree must not be null");
        Objects.requireNonNull(structure, "structure must not be null");
        // The linked set keeps relations in the order they are first met, and a relation met again
        // keeps its first position.
        Set<FieldRelationship> found = new LinkedHashSet<>();
        for (Tree member : classTree.getMembers()) {
            // Constructors are MethodTrees too, so their guards count. Abstract and native methods
            // have no body and are skipped.
            if (member instanceof MethodTree method && method.getBody() != null) {
                // Each method gets a fresh scanner so that names declared in one method do not
                // hide fields in another; all scanners add to the same set.
                new RelationScanner(structure, found).scan(method, null);
            }
        }
        LOGGER.debug("Field relationships of {}: {}", classTree.getSimpleName(), found);
        return new ArrayList<>(found);
    }

    /**
     * Scans one method or constructor, adding what it finds to the set shared across the class.
     */
    private static final class RelationScanner extends TreeScanner<Void, Void> {
        private final ClassStructure structure;
        private final Set<FieldRelationship> found;
        /**
         * Names declared in this method, including its parameters, which the scan visits before
         * the body. A bare name is only read as a field if it is not in here.
         */
        private final Set<String> locals = new HashSet<>();

        RelationScanner(ClassStructure structure, Set<FieldRelationship> found) {
            this.structure = structure;
            this.found = found;
        }

        @Override
        public Void visitClass(ClassTree node, Void unused) {
            // Nested, local and anonymous classes are not entered, because their fields belong to
            // that other class.
            return null; // other fields
        }

        @Override
        public Void visitVariable(VariableTree node, Void unused) {
            locals.add(node.getName().toString());
            return super.visitVariable(node, unused);
        }

        @Override
        public Void visitIf(IfTree node, Void unused) {
            // Only an if with no else whose then-branch ends in a throw counts as a guard. With an
            // else branch, the condition does not bound what follows.
            if (node.getElseStatement() == null && FieldBoundsDetector.endsInThrow(node.getThenStatement())) {
                addForbidden(node.getCondition());
            }
            return super.visitIf(node, unused);
        }

        @Override
        public Void visitAssert(AssertTree node, Void unused) {
            addRequired(node.getCondition());
            return super.visitAssert(node, unused);
        }

        /** Each disjunct of a forbidden condition is forbidden on its own. */
        private void addForbidden(ExpressionTree condition) {
            ExpressionTree c = FieldBoundsDetector.unwrap(condition);
            // If `a || b` leads to a throw, then both a and b are false, so each side is negated
            // on its own. `&&` is not split, because `!(a && b)` names no single relation;
            // negate() gives null for it and it is dropped.
            if (c.getKind() == Tree.Kind.CONDITIONAL_OR) {
                addForbidden(((BinaryTree) c).getLeftOperand());
                addForbidden(((BinaryTree) c).getRightOperand());
                return;
            }
            // A condition that is not a comparison, such as a method call, yields no relation.
            String negated = c instanceof BinaryTree b ? negate(b.getKind()) : null;
            if (negated != null) {
                add((BinaryTree) c, negated);
            }
        }

        /** Each conjunct of a required condition is required on its own. */
        private void addRequired(ExpressionTree condition) {
            ExpressionTree c = FieldBoundsDetector.unwrap(condition);
            // `assert a && b` requires both sides. `||` is not split and is dropped as not a
            // comparison.
            if (c.getKind() == Tree.Kind.CONDITIONAL_AND) {
                addRequired(((BinaryTree) c).getLeftOperand());
                addRequired(((BinaryTree) c).getRightOperand());
                return;
            }
            String op = c instanceof BinaryTree b ? operator(b.getKind()) : null;
            if (op != null) {
                add((BinaryTree) c, op);
            }
        }

        private void add(BinaryTree comparison, String op) {
            String left = fieldName(comparison.getLeftOperand());
            String right = fieldName(comparison.getRightOperand());
            // Both sides must resolve to fields of this class; a field compared with itself says
            // nothing.
            if (left == null || right == null || left.equals(right)) {
                return;
            }
            // Example: the guard `if (capacity < size) throw` negates to `capacity >= size`. That
            // is swapped to `size <= capacity`, which matches the same relation found through an
            // assert. `==` and `!=` are never swapped.
            if (op.startsWith(">")) {
                // a > b is written b < a
                String tmp = left;
                left = right;
                right = tmp;
                op = op.replace('>', '<');
            }
            // The static flags are looked up after the swap, so they belong to the names in their
            // final positions.
            found.add(new FieldRelationship(left, op, right,
                structure.isStaticField(left), structure.isStaticField(right)));
        }

        private @Nullable String fieldName(ExpressionTree operand) {
            ExpressionTree e = FieldBoundsDetector.unwrap(operand);
            String name = null;
            // A bare name counts only if no local or parameter of that name has been seen.
            // `this.f` always refers to the field, even when a local shadows it.
            if (e instanceof IdentifierTree id && !locals.contains(id.getName().toString())) {
                name = id.getName().toString();
            } else if (e instanceof MemberSelectTree ms
                && ms.getExpression() instanceof IdentifierTree recv && recv.getName().contentEquals("this")) {
                name = ms.getIdentifier().toString();
            }
            // Names the class structure does not know as fields, such as constants of other
            // classes, give null.
            return name != null && structure.hasField(name) ? name : null;
        }
    }

    private static @Nullable String operator(Tree.Kind kind) {
        return switch (kind) {
            case LESS_THAN -> "<";
            case LESS_THAN_EQUAL -> "<=";
            case GREATER_THAN -> ">";
            case GREATER_THAN_EQUAL -> ">=";
            case EQUAL_TO -> "==";
            case NOT_EQUAL_TO -> "!=";
            default -> null;
        };
    }

    /**
     * The relation that holds when the comparison is false. For example, a throw on `<` means `>=`
     * holds.
     */
    private static @Nullable String negate(Tree.Kind kind) {
        return switch (kind) {
            case LESS_THAN -> ">=";
            case LESS_THAN_EQUAL -> ">";
            case GREATER_THAN -> "<=";
            case GREATER_THAN_EQUAL -> "<";
            case EQUAL_TO -> "!=";
            case NOT_EQUAL_TO -> "==";
            default -> null;
        };
    }
}
