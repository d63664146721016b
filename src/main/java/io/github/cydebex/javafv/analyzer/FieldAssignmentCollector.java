package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompoundAssignmentTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.UnaryTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Collects every write to one field inside the scanned tree (usually a method).
 *
 * <p>For {@code f = e} and {@code this.f = e} the right-hand side {@code e} is collected; for
 * {@code f++}, {@code --f} and the like the {@link UnaryTree} itself; for {@code f += e} the
 * {@link CompoundAssignmentTree}, whose value is unknown to an interval evaluation and so counts
 * as unbounded. An unqualified {@code f} that names a parameter or local of the scanned tree that
 * is in scope there is not the field and is skipped. Bodies of local and anonymous classes are not entered.
 */
final class FieldAssignmentCollector extends TreeScanner<Void, Void> {

    private final String fieldName;
    private final List<ExpressionTree> assignments = new ArrayList<>();
    /** Parameters and locals named like the field; they shadow it. */
    private final Set<String> shadowing = new HashSet<>();
    /** Trees whose declarations go out of scope when the tree ends. */
    private static final Set<Tree.Kind> SCOPES = EnumSet.of(Tree.Kind.BLOCK, Tree.Kind.LAMBDA_EXPRESSION,
        Tree.Kind.FOR_LOOP, Tree.Kind.ENHANCED_FOR_LOOP, Tree.Kind.CATCH, Tree.Kind.TRY,
        Tree.Kind.SWITCH, Tree.Kind.SWITCH_EXPRESSION, Tree.Kind.CASE);

    /**
     * Creates a collector for one field.
     *
     * @param fieldName the field name
     */
    FieldAssignmentCollector(@NonNull String fieldName) {
        this.fieldName = Objects.requireNonNull(fieldName, "fieldName must not be null");
    }

    /**
     * Returns the collected writes in source order.
     *
     * @return unmodifiable list of assigned values, unary trees and compound assignments
     */
    @NonNull List<ExpressionTree> getAssignments() {
        // A read-only view of the live list, not a copy.
        return Collections.unmodifiableList(assignments);
    }

    @Override
    public Void scan(Tree tree, Void unused) {
        // Only the scope kinds save and restore the shadow state; every other tree is scanned as
        // usual.
        if (tree == null || !SCOPES.contains(tree.getKind())) {
            return super.scan(tree, unused);
        }
        // Remembers whether an outer declaration already shadows the field. A declaration made
        // inside this scope then stops shadowing when the scope ends: after `{ int f = 0; }` a
        // later `f = 1` is the field again.
        boolean shadowed = shadowing.contains(fieldName);
        try {
            return super.scan(tree, unused);
        } finally {
            // Runs in finally, so the state is restored even if the scan throws. An outer
            // shadowing declaration is never removed by an inner scope.
            if (!shadowed) {
                shadowing.remove(fieldName);
            }
        }
    }

    @Override
    public Void visitVariable(VariableTree node, Void unused) {
        // The name is recorded before the initializer is scanned. Lambda, catch and loop variables
        // are covered, because their trees are in SCOPES.
        if (node.getName().contentEquals(fieldName)) {
            shadowing.add(fieldName);
        }
        return super.visitVariable(node, unused);
    }

    /**
     * A nested class body has its own 'this' and may declare its own field of the same name, so
     * none of its writes are counted.
     */
    @Override
    public Void visitClass(ClassTree node, Void unused) {
        // Another class's 'this' and fields.
        return null;
    }

    @Override
    public Void visitAssignment(AssignmentTree node, Void unused) {
        // The right-hand side is stored, not the assignment. The super call still visits the
        // right-hand side, so in `f = g = 5` and `f = (f = 1)` the nested writes are also found,
        // outer before inner.
        if (isField(node.getVariable())) {
            assignments.add(node.getExpression());
        }
        return super.visitAssignment(node, unused);
    }

    @Override
    public Void visitCompoundAssignment(CompoundAssignmentTree node, Void unused) {
        if (isField(node.getVariable())) {
            assignments.add(node);
        }
        return super.visitCompoundAssignment(node, unused);
    }

    @Override
    public Void visitUnary(UnaryTree node, Void unused) {
        switch (node.getKind()) {
            // Only these four unary kinds write their operand; minus, plus, complement and not do
            // not.
            case PREFIX_INCREMENT, PREFIX_DECREMENT, POSTFIX_INCREMENT, POSTFIX_DECREMENT -> {
                if (isField(node.getExpression())) {
                    assignments.add(node);
                }
            }
            default -> {
                // not a write
            }
        }
        return super.visitUnary(node, unused);
    }

    private boolean isField(ExpressionTree target) {
        // Parentheses are stripped, so `(f) = 1` and `(this.f)++` count as writes.
        ExpressionTree t = FieldBoundsDetector.unwrap(target);
        if (t instanceof IdentifierTree id) {
            return id.getName().contentEquals(fieldName) && !shadowing.contains(fieldName);
        }
        // Only a receiver spelled exactly `this` matches. `other.f`, `C.f` and `Outer.this.f` are
        // not collected.
        return t instanceof MemberSelectTree select
            && select.getIdentifier().contentEquals(fieldName)
            && select.getExpression() instanceof IdentifierTree receiver
            && receiver.getName().contentEquals("this");
    }
}
