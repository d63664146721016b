package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.StatementTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import javax.lang.model.element.Modifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies that constructor prologue statements do not reference class fields.
 *
 * <p>The prologue (statements before the first {@code super()} or {@code this()} call in a
 * Java constructor) executes before the object is fully constructed. Reads from fields,
 * calls of methods on {@code this}, passing {@code this} as an argument, and assignments to
 * fields that have a declaration initializer are reported as violations.
 *
 * <p>Example:
 * <pre>
 * Bad:
 *   Zone(int offset) {
 *       check(timeZone);  // Implicit read of the 'timeZone' field
 *       super();
 *   }
 * Good:
 *   Zone(int timeZone) {
 *       if (timeZone &lt; -1200 || timeZone &gt; 1200) {  // Only reading parameter
 *           throw new IllegalArgumentException("Bad timezone");
 *       }
 *       super();
 *       this.timeZone = timeZone;
 *   }
 * </pre>
 */
public final class PrologueFieldVerifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(PrologueFieldVerifier.class);

    /**
     * Categorizes the kind of prologue violation detected.
     */
    public enum ViolationKind {
        /**
         * Reading an instance field in the prologue.
         */
        FIELD_READ,
        /**
         * Assigning to a field that has a declaration initializer.
         * (Assignment to a field with no initializer is not reported.)
         */
        FIELD_INIT_WITH_INITIALIZER,
        /**
         * Calling an instance method on {@code this} in the prologue.
         */
        METHOD_CALL_ON_THIS,
        /**
         * Passing {@code this} as a method argument in the prologue.
         */
        THIS_REFERENCE
    }

    /**
     * Represents a violation of the constructor prologue field rule.
     *
     * @param description human-readable description of what was violated
     * @param location the AST statement where the violation occurs
     * @param kind the category of violation
     */
    public record PrologueViolation(
            String description,
            StatementTree location,
            ViolationKind kind) {}

    /**
     * Verifies the constructor prologue statements do not reference any class fields.
     *
     * @param prologueStatements the prologue statements
     * @param classTree the enclosing class containing the fields
     * @return list of violations (empty list if prologue is valid)
     */
    @NonNull
    public List<PrologueViolation> verify(
            @NonNull final List<StatementTree> prologueStatements,
            @NonNull final ClassTree classTree) {

        // The two-argument form excludes no parameter names, so a bare identifier matching any
        // field name is reported even where a parameter would shadow it.
        return verify(prologueStatements, classTree, Set.of());
    }

    /**
     * Verifies the constructor prologue statements do not reference any class fields.
     *
     * <p>The {@code constructor} is used to collect the parameter names, which are excluded
     * from implicit field-read detection since a parameter shadows a field of the same name.
     *
     * <p>Field accesses in a prologue are detected by two mechanisms:
     * <ul>
     *   <li><b>Explicit {@code this.field} reads</b> — via a {@code MemberSelectTree}.
     *   <li><b>Implicit field reads</b> — via an {@code IdentifierTree} whose name
     *       matches a field declared in the class and is not one of the constructor's
     *       own parameters.
     * </ul>
     *
     * @param prologueStatements the prologue statements
     * @param classTree the enclosing class containing the fields
     * @param constructor the constructor being verified (used to identify parameter names)
     * @return list of violations (empty list if prologue is valid)
     */
    @NonNull
    public List<PrologueViolation> verify(
            @NonNull final List<StatementTree> prologueStatements,
            @NonNull final ClassTree classTree,
            @NonNull final MethodTree constructor) {

        // Build set of parameter names from the constructor so we can exclude them
        // from implicit field-read detection.
        final Set<String> paramNames = new HashSet<>();
        // Only names are kept; the type of a parameter is irrelevant for shadowing.
        for (final VariableTree param : constructor.getParameters()) {
            paramNames.add(param.getName().toString());
        }

        return verify(prologueStatements, classTree, paramNames);
    }

    /**
     * Internal implementation: verifies the constructor prologue statements do not reference
     * any class fields, given a pre-built set of constructor parameter names.
     *
     * @param prologueStatements the prologue statements
     * @param classTree the enclosing class
     * @param paramNames the constructor parameter names to exclude (may be empty)
     * @return list of violations (empty list if prologue is valid)
     */
    @NonNull
    private List<PrologueViolation> verify(
            @NonNull final List<StatementTree> prologueStatements,
            @NonNull final ClassTree classTree,
            @NonNull final Set<String> paramNames) {

        // An empty prologue cannot hold violations; returning early also skips collecting field
        // names.
        if (prologueStatements.isEmpty()) {
            return List.of();
        }

        // Collect declared field names and whether each field has a declaration initializer.
        final Map<String, Boolean> fieldHasInitializer = new HashMap<>();
        // Only direct members of this class are considered; fields inherited from superclasses are
        // not collected and their reads go undetected.
        for (final Tree member : classTree.getMembers()) {
            if (member instanceof VariableTree varTree
                    && !varTree.getModifiers().getFlags().contains(Modifier.STATIC)) {
                final String fieldName = varTree.getName().toString();
                final boolean hasInit = varTree.getInitializer() != null;
                // If a name appears twice, the later declaration's initializer flag wins because
                // put overwrites.
                fieldHasInitializer.put(fieldName, hasInit);
                LOGGER.debug("Field '{}' hasInitializer={}", fieldName, hasInit);
            }
        }
        // The key set is a live view of the map; it is not modified after this point, so sharing
        // it with each scanner is fine.
        final Set<String> fieldNames = fieldHasInitializer.keySet();

        final List<PrologueViolation> violations = new ArrayList<>();

        for (final StatementTree stmt : prologueStatements) {
            // A fresh scanner per statement ties every violation to the top-level statement that
            // contains it and resets the LHS flag between statements.
            final PrologueViolationScanner scanner = new PrologueViolationScanner(
                    fieldNames, fieldHasInitializer, paramNames, stmt);
            scanner.scan(stmt, null);
            violations.addAll(scanner.getViolations());
        }

        LOGGER.debug("Prologue verification: {} violations in {} statements",
                violations.size(), prologueStatements.size());

        // The returned list is unmodifiable, so callers cannot alter the violations collected
        // here.
        return List.copyOf(violations);
    }

    // ========== Private Scanner ==========

    /**
     * AST visitor that detects field and {@code this} accesses in a prologue subtree:
     * <ol>
     *   <li>{@code MemberSelectTree}: {@code this.x} (read)</li>
     *   <li>{@code IdentifierTree}: bare name that matches a field (no dot) — implicit
     *       read, excluding constructor parameters</li>
     *   <li>{@code AssignmentTree}: {@code this.x = ...} (write, to a field WITH a
     *       declaration initializer)</li>
     *   <li>{@code MethodInvocationTree}: method call on {@code this} or passing
     *       {@code this} as argument</li>
     * </ol>
     *
     * <p>LHS tracking: when visiting a {@code this.x = ...} assignment, the LHS is processed
     * manually instead of via {@code super.visitAssignment}. A boolean flag
     * ({@code inAssignmentLhs}) tells the {@code visitMemberSelect} and
     * {@code visitIdentifier} handlers to stay quiet while a LHS subtree is being
     * scanned. The {@code AssignmentTree} handler then decides whether to flag the
     * assignment as a violation (when the field has a declaration initializer).
     */
    private static final class PrologueViolationScanner extends TreeScanner<Void, Void> {

        private final Set<String> fieldNames;
        private final Map<String, Boolean> fieldHasInitializer;
        private final Set<String> paramNames;
        private final StatementTree currentStatement;
        private final List<PrologueViolation> violations = new ArrayList<>();

        /**
         * Set to true while the scanner is traversing the left-hand side of an
         * {@code AssignmentTree}.  When true, {@code visitMemberSelect} and
         * {@code visitIdentifier} ignore the node because the assignment LHS is not
         * a field read.
         */
        private boolean inAssignmentLhs = false;

        PrologueViolationScanner(
                final Set<String> fieldNames,
                final Map<String, Boolean> fieldHasInitializer,
                final Set<String> paramNames,
                final StatementTree currentStatement) {
            this.fieldNames = fieldNames;
            this.fieldHasInitializer = fieldHasInitializer;
            this.paramNames = paramNames;
            this.currentStatement = currentStatement;
        }

        List<PrologueViolation> getViolations() {
            return violations;
        }

        /**
         * Handles field writes ({@code this.x = ...}) in the prologue.
         *
         * <p>When the assignment target is a {@code MemberSelectTree} of the form
         * {@code this.x} and the field {@code x} was declared with an initializer,
         * the assignment is flagged as a {@link ViolationKind#FIELD_INIT_WITH_INITIALIZER}
         * violation.
         *
         * <p>When the field has NO declaration initializer, the assignment is not flagged.
         *
         * <p>In both cases, we manually scan the LHS subtree while {@code inAssignmentLhs}
         * is true, so the inner {@code MemberSelectTree} or {@code IdentifierTree} does not
         * separately trigger the field-read detector. The RHS is then scanned normally.
         */
        @Override
        public Void visitAssignment(final AssignmentTree node, final Void unused) {
            final ExpressionTree variable = node.getVariable();

            // Resolve the target field name for the common case: this.fieldName = ...
            String fieldName = extractThisFieldName(variable);
            // A bare field name that no parameter shadows is also a field write.
            if (fieldName == null && variable instanceof IdentifierTree idTree
                    && fieldNames.contains(idTree.getName().toString())
                    && !paramNames.contains(idTree.getName().toString())) {
                fieldName = idTree.getName().toString();
            }
            if (fieldName != null) {
                // The map lookup may return null when the name is not a declared field, such as an
                // inherited one; Boolean.TRUE.equals treats that as no initializer.
                final Boolean hasInit = fieldHasInitializer.get(fieldName);
                if (Boolean.TRUE.equals(hasInit)) {
                    // Field has a declaration initializer — assignment is a violation
                    violations.add(new PrologueViolation(
                            "Field '" + fieldName + "' has an initializer; cannot be assigned in prologue",
                            currentStatement,
                            ViolationKind.FIELD_INIT_WITH_INITIALIZER));
                }
                // In both cases: scan LHS but skip field-read detection while inAssignmentLhs is true.
                inAssignmentLhs = true;
                // The flag must be set before and cleared after this call; if it stayed true, the
                // RHS would be scanned with field-read detection switched off.
                scan(variable, null);
                inAssignmentLhs = false;
                // Scan RHS normally
                scan(node.getExpression(), null);
                // Returning here prevents super.visitAssignment from rescanning the LHS without
                // the flag, which would report this.x as a read.
                return null; // do NOT call super — variable already scanned
            }

            // Other assignments (e.g. param = 5 or obj.field = 5) — scan normally.
            return super.visitAssignment(node, unused);
        }

        @Override
        public Void visitMethodInvocation(final MethodInvocationTree node, final Void unused) {
            // Check if the method call is directly on 'this'
            final ExpressionTree methodSelect = node.getMethodSelect();
            if (methodSelect instanceof MemberSelectTree memberSelect) {
                final ExpressionTree expr = memberSelect.getExpression();
                if (expr instanceof IdentifierTree idTree
                        && "this".equals(idTree.getName().toString())) {
                    violations.add(new PrologueViolation(
                            "Method call on 'this' in prologue: " + memberSelect.getIdentifier(),
                            currentStatement,
                            ViolationKind.METHOD_CALL_ON_THIS
                    ));
                    // Still scan arguments (they might have field reads too).
                    // Use scan() (not super) so our field-read detectors fire on each arg.
                    for (final ExpressionTree arg : node.getArguments()) {
                        // The receiver this.method is not scanned, so visitMemberSelect does not
                        // also report a field read when the method name matches a field name.
                        scan(arg, null);
                    }
                    return null;
                }
            }

            // Check if 'this' is passed as an argument
            for (final ExpressionTree arg : node.getArguments()) {
                // Only a bare this argument is reported; this wrapped in a larger expression, such
                // as a cast, is not.
                if (arg instanceof IdentifierTree idTree
                        && "this".equals(idTree.getName().toString())) {
                    violations.add(new PrologueViolation(
                            "Passing 'this' as argument in prologue",
                            currentStatement,
                            ViolationKind.THIS_REFERENCE
                    ));
                }
            }

            // super scans the select and arguments, so a this argument is also seen by
            // visitIdentifier; this is never a field name, so it is not double-reported.
            return super.visitMethodInvocation(node, unused);
        }

        /**
         * Detects read access to fields via {@code this.field} syntax.
         *
         * <p>Read expressions (not on the LHS of an assignment) of the form
         * {@code this.x} where {@code x} is a declared field are flagged as violations.
         */
        @Override
        public Void visitMemberSelect(final MemberSelectTree node, final Void unused) {
            // Skip all checks if currently scanning an assignment LHS — the LHS of
            // 'this.field = value' is a write, not a read.
            if (inAssignmentLhs) {
                // Super is still called so any subexpression inside the LHS, such as an array
                // index, gets visited by the normal handlers.
                return super.visitMemberSelect(node, unused);
            }

            final ExpressionTree expr = node.getExpression();
            // Only the exact form this.x is reported; qualified forms such as Outer.this.x are
            // not.
            if (expr instanceof IdentifierTree idTree
                    && "this".equals(idTree.getName().toString())) {
                final String memberName = node.getIdentifier().toString();
                // A member name not in the field set, such as a method name, is ignored here.
                if (fieldNames.contains(memberName)) {
                    // Reading a field via this.field
                    violations.add(new PrologueViolation(
                            "Reading field 'this." + memberName + "' in prologue",
                            currentStatement,
                            ViolationKind.FIELD_READ
                    ));
                }
            }
            return super.visitMemberSelect(node, unused);
        }

        /**
         * Detects read access to fields accessed via bare identifier names.
         *
         * <p>Within a Java class body, referencing a field by its simple name (without
         * {@code this.}) is equivalent to {@code this.field} for non-shadowed access.
         * This handler flags identifier references that match a field declared in the
         * enclosing class, <em>except</em>:
         * <ul>
         *   <li>Identifiers that exactly match a constructor parameter name (the parameter
         *       shadows the field).</li>
         *   <li>LHS identifiers of {@code this.x} assignments ({@link #inAssignmentLhs} is true).</li>
         * </ul>
         */
        @Override
        public Void visitIdentifier(final IdentifierTree node, final Void unused) {
            // Skip if currently in assignment LHS (already handled by visitAssignment).
            if (inAssignmentLhs) {
                return super.visitIdentifier(node, unused);
            }

            final String name = node.getName().toString();

            // Only flag identifiers that match a field name but are NOT constructor parameters.
            // When a parameter has the same name as a field, the parameter shadows the field
            // inside the constructor body — so the identifier refers to the parameter, not
            // the field, and there is no prologue field-read violation.
            if (fieldNames.contains(name) && !paramNames.contains(name)) {
                violations.add(new PrologueViolation(
                        "Implicit field read '" + name + "' in prologue (equivalent to this." + name + ")",
                        currentStatement,
                        ViolationKind.FIELD_READ
                ));
            }

            return super.visitIdentifier(node, unused);
        }

        /**
         * Returns the field name if {@code expr} is a {@code this.fieldName} member select,
         * otherwise null.
         */
        private String extractThisFieldName(final ExpressionTree expr) {
            // Only the form this.name is recognised; a bare name or other.name returns null, and
            // visitAssignment then checks for a bare field name or falls back to normal scanning.
            if (expr instanceof MemberSelectTree memberSelect) {
                final ExpressionTree object = memberSelect.getExpression();
                if (object instanceof IdentifierTree idTree
                        && "this".equals(idTree.getName().toString())) {
                    return memberSelect.getIdentifier().toString();
                }
            }
            return null;
        }
    }
}
