package io.github.cydebex.javafv.analyzer.concurrency;

import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.BlockTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.LambdaExpressionTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.NewClassTree;
import com.sun.source.tree.ReturnTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.lang.model.element.Modifier;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Infers per-field thread confinement: determines whether a {@code private} instance field
 * ever escapes the thread that creates it.
 *
 * <ul>
 *   <li>If the field never escapes, it is reported as thread-confined.
 *   <li>If the field escapes (returned, passed as an argument, captured by a lambda or
 *       anonymous class, or assigned elsewhere), it is reported as not confined.
 * </ul>
 *
 * <p>Algorithm:
 *
 * <ol>
 *   <li>Collect all {@code private} instance fields in the class (non-static).
 *   <li>For each private instance field, scan all method bodies and initializers for references.
 *   <li>If any method returns the field, passes it as an argument, captures it in a lambda or
 *       anonymous class, or assigns it to another field, it escapes.
 *   <li>Otherwise the field is confined.
 * </ol>
 *
 * @see ThreadConfinementInferrer.ConfinementResult
 */
public final class ThreadConfinementInferrer {

    /**
     * The result of confinement analysis for a single field.
     *
     * @param fieldName the simple name of the field (no {@code this.} prefix)
     * @param isConfined {@code true} if the field is reachable only from its creating thread
     * @param evidence a description of why the field is confined or not
     */
    public record ConfinementResult(
            @NonNull String fieldName,
            boolean isConfined,
            @NonNull String evidence) {
        /**
         * Constructs a {@link ConfinementResult}.
         *
         * @param fieldName the simple name of the analyzed field
         * @param isConfined whether the field is thread-confined
         * @param evidence a human-readable justification for the result
         */
        public ConfinementResult {
            Objects.requireNonNull(fieldName, "fieldName must not be null");
            Objects.requireNonNull(evidence, "evidence must not be null");
        }
    }

    /**
     * Infers thread confinement for all {@code private} instance fields in the given class.
     *
     * <p>Returns a result for every {@code private} instance field, whether confined or not.
     *
     * @param classTree the class to analyze; must not be null
     * @return an immutable list of {@link ConfinementResult} instances, one per private
     *     instance field; empty if there are no private instance fields
     */
    public @NonNull List<@NonNull ConfinementResult> inferAll(@NonNull ClassTree classTree) {
        Objects.requireNonNull(classTree, "classTree must not be null");

        // Names come from a HashSet, so the order of results follows hash iteration, not
        // declaration order; callers must not rely on result order.
        Set<String> privateInstanceFields = collectPrivateInstanceFields(classTree);
        if (privateInstanceFields.isEmpty()) {
            return List.of();
        }

        List<ConfinementResult> results = new ArrayList<>();
        for (String fieldName : privateInstanceFields) {
            // Each field triggers a full rescan of every method body, so cost grows with fields
            // times method size.
            String escapeEvidence = detectEscape(fieldName, classTree);
            // A null evidence string is the only signal for "confined"; every escape path sets a
            // non-null message.
            if (escapeEvidence == null) {
                results.add(new ConfinementResult(fieldName, true,
                        "field never escapes creating thread"));
            } else {
                results.add(new ConfinementResult(fieldName, false, escapeEvidence));
            }
        }
        // Copied so callers cannot mutate the result; the early return above gives the same
        // immutability through List.of().
        return List.copyOf(results);
    }

    /**
     * Returns {@code true} if the named field is confined to its creating thread.
     *
     * <p>Convenience wrapper around {@link #inferAll(ClassTree)} for targeted lookups.
     * If the field is not a private instance field, returns {@code false} conservatively.
     *
     * @param fieldName the simple name of the field to check
     * @param classTree the class containing the field
     * @return {@code true} if the field is thread-confined; {@code false} otherwise
     */
    public boolean isConfined(@NonNull String fieldName, @NonNull ClassTree classTree) {
        Objects.requireNonNull(fieldName, "fieldName must not be null");
        Objects.requireNonNull(classTree, "classTree must not be null");
        // Names that are not private instance fields produce no result, so anyMatch falls through
        // to false, which reads as "not confined".
        return inferAll(classTree).stream()
                .anyMatch(r -> r.fieldName().equals(fieldName) && r.isConfined());
    }

    // ========================================================================
    // Private AST helpers
    // ========================================================================

    /** Collects names of all {@code private} instance fields declared in the class. */
    private @NonNull Set<String> collectPrivateInstanceFields(@NonNull ClassTree classTree) {
        Set<String> fields = new HashSet<>();
        for (Tree member : classTree.getMembers()) {
            // Only direct members are inspected, so fields of nested classes are neither collected
            // nor treated as this class's fields.
            if (member instanceof VariableTree variable) {
                Set<Modifier> modifiers = variable.getModifiers().getFlags();
                // Static fields are excluded here; they are instead collected as escape targets by
                // collectStaticFields.
                if (modifiers.contains(Modifier.PRIVATE)
                        && !modifiers.contains(Modifier.STATIC)) {
                    fields.add(variable.getName().toString());
                }
            }
        }
        return fields;
    }

    /** Collects names of all {@code static} fields declared in the class. */
    private @NonNull Set<String> collectStaticFields(@NonNull ClassTree classTree) {
        Set<String> fields = new HashSet<>();
        for (Tree member : classTree.getMembers()) {
            if (member instanceof VariableTree variable
                    && variable.getModifiers().getFlags().contains(Modifier.STATIC)) {
                fields.add(variable.getName().toString());
            }
        }
        return fields;
    }

    /** Collects names of all non-private instance fields declared in the class. */
    private @NonNull Set<String> collectNonPrivateFields(@NonNull ClassTree classTree) {
        Set<String> fields = new HashSet<>();
        for (Tree member : classTree.getMembers()) {
            // Excludes static fields so this set and the static set never overlap.
            if (member instanceof VariableTree variable
                    && !variable.getModifiers().getFlags().contains(Modifier.PRIVATE)
                    && !variable.getModifiers().getFlags().contains(Modifier.STATIC)) {
                fields.add(variable.getName().toString());
            }
        }
        return fields;
    }

    /**
     * Scans all method bodies, field initializers and initializer blocks for evidence that
     * {@code fieldName} escapes.
     *
     * <p>Detects these escape patterns:
     * <ol>
     *   <li><b>Return escape</b>: a {@code return fieldName;} statement
     *   <li><b>Argument escape</b>: {@code fieldName} passed as a direct argument to a
     *       method call (e.g., {@code foo(fieldName)}) or a constructor, outside a lambda
     *       or anonymous-class body
     *   <li><b>Lambda/anonymous capture escape</b>: {@code fieldName} referenced inside a
     *       lambda expression body or an anonymous-class body, including inside those
     *       bodies' arguments (e.g., {@code executor.submit(() -> foo(field))})
     *   <li><b>Static field assignment escape</b>: {@code staticField = fieldName} where
     *       the LHS is a {@code static} field
     *   <li><b>Non-private field assignment escape</b>: {@code otherField = fieldName}
     *       where the LHS is any non-private field (public, protected, package-private)
     *   <li><b>Other assignment escape</b>: assignment to a target that is neither a local
     *       variable nor the field itself
     * </ol>
     *
     * @param fieldName the private instance field to analyze
     * @param classTree the enclosing class
     * @return a non-{@code null} evidence string if the field escapes; {@code null} if confined
     */
    private String detectEscape(@NonNull String fieldName, @NonNull ClassTree classTree) {
        // Recomputed for every field analyzed; both sets depend only on the class, not on the
        // field name.
        Set<String> staticFields = collectStaticFields(classTree);
        Set<String> nonPrivateFields = collectNonPrivateFields(classTree);

        for (Tree member : classTree.getMembers()) {
            // Methods, field initializers and initializer blocks are all checked for escapes.
            String evidence = null;
            if (member instanceof MethodTree method) {
                evidence = scanMethodForEscape(
                        fieldName, method, staticFields, nonPrivateFields);
            } else if (member instanceof VariableTree variable && variable.getInitializer() != null) {
                evidence = scanMethodForEscape(fieldName, variable.getInitializer(),
                        variable.getName().toString(), staticFields, nonPrivateFields);
            } else if (member instanceof BlockTree block) {
                evidence = scanMethodForEscape(
                        fieldName, block, "initializer", staticFields, nonPrivateFields);
            }
            if (evidence != null) {
                // The first member that reports an escape wins, so evidence names at most one
                // method or initializer even if several leak the field.
                return evidence;
            }
        }
        return null;
    }

    /**
     * Scans a single method body for any of the escape patterns.
     *
     * <p>Uses a single {@link TreeScanner} that checks return statements, assignments,
     * method invocations and constructor calls. Lambda and anonymous-class bodies are
     * traversed by tracking a depth counter in {@code visitLambdaExpression} and
     * {@code visitNewClass}; when depth &gt; 0, any reference to the field is recorded
     * as a capture escape.
     */
    private String scanMethodForEscape(
            @NonNull String fieldName,
            @NonNull MethodTree method,
            @NonNull Set<String> staticFields,
            @NonNull Set<String> nonPrivateFields) {
        // Abstract and native methods have no body and cannot leak the field.
        if (method.getBody() == null) {
            return null;
        }
        return scanMethodForEscape(fieldName, method.getBody(), method.getName().toString(),
                staticFields, nonPrivateFields);
    }

    /** Scans one method body or initializer for any of the escape patterns. */
    private String scanMethodForEscape(
            @NonNull String fieldName,
            @NonNull Tree body,
            @NonNull String methodName,
            @NonNull Set<String> staticFields,
            @NonNull Set<String> nonPrivateFields) {

        // Use a mutable holder so the anonymous scanner can write back the result
        final String[] result = new String[1];

        // Anonymous scanner so each visit can read fieldName, methodName and the two field sets
        // without passing them through the visitor argument.
        new TreeScanner<Void, Void>() {
            /**
             * Tracks how deep we are inside lambda/anonymous-class bodies.
             * When > 0, field references are recorded as captures.
             */
            private int lambdaDepth = 0;

            /** Names of locals that hold the field; their uses count as uses of the field. */
            private final Set<String> aliases = new HashSet<>();

            private boolean refersToField(ExpressionTree expr) {
                return referencesField(expr, fieldName)
                        || (expr instanceof IdentifierTree id
                                && aliases.contains(id.getName().toString()));
            }

            @Override
            public Void visitVariable(VariableTree node, Void unused) {
                if (result[0] != null) {
                    return null;
                }
                if (node.getInitializer() != null && refersToField(node.getInitializer())) {
                    aliases.add(node.getName().toString());
                }
                return super.visitVariable(node, unused);
            }

            @Override
            public Void visitReturn(ReturnTree node, Void unused) {
                // Once an escape is recorded, every visitor returns early without descending,
                // which stops further traversal down that branch.
                if (result[0] != null) {
                    return null; // short-circuit
                }
                ExpressionTree expr = node.getExpression();
                // Only a bare name or this.name is matched; an expression such as a ternary or
                // cast wrapping the field is not seen as a return escape.
                if (expr != null && refersToField(expr)) {
                    result[0] = "escapes via method return in " + methodName + "()";
                }
                return super.visitReturn(node, unused);
            }

            @Override
            public Void visitMethodInvocation(MethodInvocationTree node, Void unused) {
                if (result[0] != null) {
                    return null;
                }
                // The depth check must come first so an argument inside a lambda body gets the
                // capture message rather than the argument message.
                if (lambdaDepth > 0) {
                    // Inside a lambda/anon-class body: any invocation argument that
                    // references the field is a capture escape.
                    for (ExpressionTree arg : node.getArguments()) {
                        if (refersToField(arg)) {
                            result[0] = "escapes via lambda/anonymous class capture";
                            return null;
                        }
                    }
                    return super.visitMethodInvocation(node, unused);
                }
                // Outside lambda body: direct argument escape.
                for (ExpressionTree arg : node.getArguments()) {
                    // Any call counts, including calls on the field itself' arguments, e.g.
                    // list.add(field) escapes but field.size() does not, since only arguments are
                    // checked.
                    if (refersToField(arg)) {
                        String calledMethod = extractMethodName(node);
                        result[0] = "escapes via argument to " + calledMethod + "()";
                        return null;
                    }
                }
                return super.visitMethodInvocation(node, unused);
            }

            @Override
            public Void visitLambdaExpression(LambdaExpressionTree node, Void unused) {
                if (result[0] != null) {
                    return null;
                }
                // Scanning a lambda body is always a capture context.
                lambdaDepth++;
                // Only the body is scanned; lambda parameters are skipped so a parameter named
                // like the field is not counted.
                scan(node.getBody(), null);
                // Restored after the body so sibling code outside the lambda is judged as direct
                // use again.
                lambdaDepth--;
                return null;
            }

            @Override
            public Void visitNewClass(NewClassTree node, Void unused) {
                if (result[0] != null) {
                    return null;
                }
                // Check constructor arguments for direct pass (e.g., new Foo(myField))
                for (ExpressionTree arg : node.getArguments()) {
                    // Constructor arguments are checked before depth is raised, so new Foo(field)
                    // is an argument escape even when it is an anonymous class.
                    if (refersToField(arg)) {
                        result[0] = "escapes via argument to constructor";
                        return null;
                    }
                }
                scan(node.getArguments(), null);
                // Anonymous class body: treat as a lambda capture context.
                if (node.getClassBody() != null) {
                    lambdaDepth++;
                    scan(node.getClassBody(), null);
                    lambdaDepth--;
                }
                // Returning without calling super means the enclosing expression and the class
                // identifier of the new expression are not scanned.
                return null;
            }

            @Override
            public Void visitIdentifier(IdentifierTree node, Void unused) {
                if (result[0] != null) {
                    return null;
                }
                // Inside a lambda/anon-class body, any identifier that matches the
                // field name is a capture escape, regardless of whether it is being
                // passed as an argument or used in an arbitrary expression.
                if (lambdaDepth > 0 && refersToField(node)) {
                    result[0] = "escapes via lambda/anonymous class capture";
                }
                return super.visitIdentifier(node, unused);
            }

            @Override
            public Void visitMemberSelect(MemberSelectTree node, Void unused) {
                if (result[0] != null) {
                    return null;
                }
                // Inside lambda/anon-class body: this.fieldName is a capture escape.
                if (lambdaDepth > 0 && isThisFieldAccess(node, fieldName)) {
                    result[0] = "escapes via lambda/anonymous class capture";
                }
                return super.visitMemberSelect(node, unused);
            }

            @Override
            public Void visitAssignment(AssignmentTree node, Void unused) {
                if (result[0] != null) {
                    return null;
                }
                // Only interested in: <target> = fieldName (or this.fieldName).
                ExpressionTree rhs = node.getExpression();
                // Only a right side that is exactly the field is checked; compound assignments are
                // not AssignmentTree and are not seen.
                if (refersToField(rhs)) {
                    ExpressionTree lhs = node.getVariable();
                    String lhsName = extractAssignmentTargetName(lhs);
                    // Static membership is tested first, so a name that is both static and in
                    // another set reports the static message.
                    if (lhsName != null && staticFields.contains(lhsName)) {
                        result[0] = "escapes via static field assignment";
                    } else if (lhsName != null && nonPrivateFields.contains(lhsName)) {
                        result[0] = "escapes via non-private field assignment";
                    } else if (!isSameFieldOrLocalVar(lhs, fieldName, staticFields, nonPrivateFields)) {
                        // Assignment to something we cannot positively classify as local or the
                        // same field is conservatively treated as an escape.
                        result[0] = "escapes via assignment";
                    } else if (lhs instanceof IdentifierTree id) {
                        // The local now holds the field, so its later uses are tracked too.
                        aliases.add(id.getName().toString());
                    }
                    // Assignment to a local variable or to this.fieldName is not an escape.
                }
                return super.visitAssignment(node, unused);
            }
        }.scan(body, null);

        // Stays null when no pattern matched, which the caller reads as confined.
        return result[0];
    }

    // ========================================================================
    // Private expression helpers
    // ========================================================================

    /**
     * Returns {@code true} if the given expression references the field named {@code fieldName}.
     *
     * <p>Recognizes:
     * <ul>
     *   <li>A bare identifier whose name equals the field name (e.g., {@code myField})</li>
     *   <li>A {@code this.fieldName} member-select expression</li>
     * </ul>
     */
    private static boolean referencesField(@NonNull ExpressionTree expr, @NonNull String fieldName) {
        if (expr instanceof IdentifierTree id) {
            return id.getName().toString().equals(fieldName);
        }
        if (expr instanceof MemberSelectTree mst) {
            return isThisFieldAccess(mst, fieldName);
        }
        return false;
    }

    /**
     * Returns {@code true} if the member-select expression accesses field {@code fieldName}
     * via {@code this} (i.e., {@code this.fieldName}).
     */
    private static boolean isThisFieldAccess(
            @NonNull MemberSelectTree mst, @NonNull String fieldName) {
        // Requires the qualifier to be exactly the identifier this; super.field or obj.field never
        // match.
        return mst.getIdentifier().toString().equals(fieldName)
                && mst.getExpression() instanceof IdentifierTree id
                && "this".equals(id.getName().toString());
    }

    /** Extracts a human-readable method name from a method-invocation tree. */
    private static @NonNull String extractMethodName(@NonNull MethodInvocationTree node) {
        ExpressionTree methodSelect = node.getMethodSelect();
        if (methodSelect instanceof MemberSelectTree mst) {
            return mst.getIdentifier().toString();
        }
        if (methodSelect instanceof IdentifierTree id) {
            return id.getName().toString();
        }
        // Used when the method is selected by some other tree shape, so the evidence message still
        // has a name.
        return "unknown";
    }

    /**
     * Extracts the simple field name from the left-hand side of an assignment.
     * Returns {@code null} if the LHS is not a simple field reference.
     */
    private static String extractAssignmentTargetName(@NonNull ExpressionTree lhs) {
        if (lhs instanceof IdentifierTree id) {
            return id.getName().toString();
        }
        if (lhs instanceof MemberSelectTree mst) {
            // A member select is reduced to its last name, so obj.x = field is looked up as field
            // x of this class.
            return mst.getIdentifier().toString();
        }
        return null;
    }

    /**
     * Returns {@code true} if {@code lhs} is a bare identifier that is not a known static or
     * non-private field (treated as a local variable), or is {@code this.fieldName} itself.
     * Assigning to the same field ({@code this.fieldName = fieldName}) is normal usage,
     * not an escape.
     */
    private static boolean isSameFieldOrLocalVar(
            @NonNull ExpressionTree lhs,
            @NonNull String fieldName,
            @NonNull Set<String> staticFields,
            @NonNull Set<String> nonPrivateFields) {
        if (lhs instanceof IdentifierTree id) {
            String name = id.getName().toString();
            // Bare identifier on LHS: could be a local variable shadowing a field, or an
            // undeclared field. Only classify as local if it is not in any known field set.
            return !staticFields.contains(name) && !nonPrivateFields.contains(name);
        }
        // this.fieldName = fieldName: same-field assignment, not an escape
        return lhs instanceof MemberSelectTree mst && isThisFieldAccess(mst, fieldName);
    }
}
