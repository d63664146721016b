package io.github.cydebex.javafv.analyzer.concurrency;

import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.BlockTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompoundAssignmentTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.LambdaExpressionTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.UnaryTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import javax.lang.model.element.Modifier;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Finds the fields of a class that are not declared {@code final} but are written only during
 * initialization: in their initializer, in constructors or in initializer blocks.
 *
 * <p>Such fields are safely published like final fields once construction is over (assuming
 * {@code this} does not escape), so their accesses cannot race. A write inside a lambda or an
 * anonymous/local class body counts as a write after construction, even when the lambda is
 * created in a constructor, because it may run later.
 *
 * <p>This is about fields; {@code analyzer.EffectivelyFinalChecker} handles locals captured by
 * lambdas. Results are cached per {@link ClassTree} (by identity).
 */
public final class EffectivelyFinalAnalyzer {

    /**
     * Weak keys let a class tree be collected once it is no longer referenced. Two threads can
     * both miss the cache and compute equal sets, and the last put wins.
     */
    private final Map<ClassTree, Set<String>> cache =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Returns the names of the effectively-final fields declared directly in the class.
     *
     * @param classTree the class to analyze
     * @return unmodifiable set of field names (declaration order)
     */
    public @NonNull Set<String> findEffectivelyFinalFields(@NonNull ClassTree classTree) {
        Objects.requireNonNull(classTree, "classTree must not be null");
        Set<String> cached = cache.get(classTree);
        if (cached != null) {
            return cached;
        }
        Set<String> candidates = new LinkedHashSet<>();
        for (Tree member : classTree.getMembers()) {
            // Only fields declared directly in this class are candidates. Final fields need no
            // proof.
            if (member instanceof VariableTree field
                    && !field.getModifiers().getFlags().contains(Modifier.FINAL)) {
                candidates.add(field.getName().toString());
            }
        }
        Set<String> writtenLater = new HashSet<>();
        for (Tree member : classTree.getMembers()) {
            // Field initializers, static and instance initializer blocks, and constructors (named
            // "<init>") count as initialization. Every other method does not.
            boolean initialization = member instanceof BlockTree
                    || member instanceof VariableTree
                    || member instanceof MethodTree m && "<init>".equals(m.getName().toString());
            // Nested class members are scanned too, always as non-initialization, so their writes
            // to candidate fields count.
            if (member instanceof MethodTree || member instanceof BlockTree || member instanceof VariableTree
                    || member instanceof ClassTree) {
                // A new scanner for each member starts with an empty shadowing set.
                new WriteScanner(candidates, writtenLater, initialization).scan(member, null);
            }
        }
        // Removal waits until every member is scanned, because a method later in the class can
        // disqualify a field seen earlier.
        candidates.removeAll(writtenLater);
        Set<String> result = Collections.unmodifiableSet(candidates);
        cache.put(classTree, result);
        return result;
    }

    /**
     * Whether the named field of the class is effectively final.
     *
     * @param fieldName the field's simple name
     * @param classTree the declaring class
     * @return true for a non-final field written only during initialization
     */
    public boolean isEffectivelyFinal(@NonNull String fieldName, @NonNull ClassTree classTree) {
        Objects.requireNonNull(fieldName, "fieldName must not be null");
        return findEffectivelyFinalFields(classTree).contains(fieldName);
    }

    /**
     * Records candidate fields written outside initialization. Local declarations and parameters
     * that shadow a field are tracked per member, so writes to them are not counted.
     */
    private static final class WriteScanner extends TreeScanner<Void, Void> {
        private final Set<String> candidates;
        private final Set<String> writtenLater;
        /**
         * Once a local or parameter name is seen, it stays shadowed for the rest of the member,
         * not only within its own block.
         */
        private final Set<String> shadowing = new HashSet<>();
        private boolean initialization;

        WriteScanner(Set<String> candidates, Set<String> writtenLater, boolean initialization) {
            this.candidates = candidates;
            this.writtenLater = writtenLater;
            this.initialization = initialization;
        }

        @Override
        public Void visitVariable(VariableTree node, Void unused) {
            shadowing.add(node.getName().toString());
            return super.visitVariable(node, unused);
        }

        @Override
        public Void visitLambdaExpression(LambdaExpressionTree node, Void unused) {
            return deferred(() -> super.visitLambdaExpression(node, unused));
        }

        @Override
        public Void visitClass(ClassTree node, Void unused) {
            return deferred(() -> super.visitClass(node, unused));
        }

        private Void deferred(java.util.function.Supplier<Void> body) {
            // The flag is restored instead of reset to true, so a class nested in a lambda, or the
            // reverse, still ends in the right state.
            boolean previous = initialization;
            initialization = false;
            body.get();
            initialization = previous;
            return null;
        }

        @Override
        public Void visitAssignment(AssignmentTree node, Void unused) {
            recordWrite(node.getVariable());
            return super.visitAssignment(node, unused);
        }

        @Override
        public Void visitCompoundAssignment(CompoundAssignmentTree node, Void unused) {
            recordWrite(node.getVariable());
            return super.visitCompoundAssignment(node, unused);
        }

        @Override
        public Void visitUnary(UnaryTree node, Void unused) {
            switch (node.getKind()) {
                // Only these four kinds write. Every other unary operator only reads its operand.
                case PREFIX_INCREMENT, PREFIX_DECREMENT, POSTFIX_INCREMENT, POSTFIX_DECREMENT ->
                        recordWrite(node.getExpression());
                default -> { }
            }
            return super.visitUnary(node, unused);
        }

        private void recordWrite(ExpressionTree target) {
            // Writes during initialization never disqualify a field.
            if (initialization) {
                return;
            }
            String name = null;
            // An identifier that names a shadowing local gives no name and is ignored.
            if (target instanceof IdentifierTree id && !shadowing.contains(id.getName().toString())) {
                name = id.getName().toString();
            } else if (target instanceof MemberSelectTree ms) {
                // this.f, and also other.f: a write through another reference of the same class
                // still changes the field after construction.
                name = ms.getIdentifier().toString();
            }
            // Names that are not candidates, such as final fields, are ignored.
            if (name != null && candidates.contains(name)) {
                writtenLater.add(name);
            }
        }
    }
}
