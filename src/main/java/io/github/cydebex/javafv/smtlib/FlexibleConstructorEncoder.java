package io.github.cydebex.javafv.smtlib;

import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.BlockTree;
import com.sun.source.tree.ExpressionStatementTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.IfTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.ParenthesizedTree;
import com.sun.source.tree.StatementTree;
import com.sun.source.tree.ThrowTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.UnaryTree;

import io.github.cydebex.javafv.analyzer.ConstructorPrologueInfo;
import io.github.cydebex.javafv.analyzer.PrologueFieldVerifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encodes SMT-LIB formulas for flexible constructor contracts.
 *
 * <p>This package-private encoder generates SMT-LIB assertions to model the
 * semantic constraints of flexible constructors:
 * <ul>
 *   <li>Temporal scope encoding (prologue executes before super())</li>
 *   <li>Definite assignment tracking (field initialization tracking)</li>
 *   <li>Validation condition encoding (if-throw patterns as assertions)</li>
 *   <li>Prologue violation encoding (illegal field accesses before super())</li>
 * </ul>
 *
 * <h3>Temporal Scope Model</h3>
 * <p>The encoder models the temporal boundary at super() using boolean variables:
 * <ul>
 *   <li>{@code is_constructed = false} during prologue (before super())</li>
 *   <li>{@code is_constructed_after_super = true} after super() completes</li>
 * </ul>
 *
 * <h3>Definite Assignment</h3>
 * <p>For each field {@code f} assigned in the prologue:
 * <pre>
 * (declare-const f_initialized Bool)
 * (assert f_initialized)
 * </pre>
 *
 * <h3>Validation Condition Encoding</h3>
 * <p>Converts if-throw validations to SMT-LIB assertions:
 * <ul>
 *   <li>{@code if (x < 0) throw new IAE()} → {@code (assert (>= x 0))}</li>
 * </ul>
 *
 * <h3>Violation Verification Conditions</h3>
 * <p>For each prologue violation, encodes a VC that must be UNSAT:
 * <pre>
 * ; FIELD_READ violation:
 * (assert (not f_initialized))  ; Must be unsat to be valid
 *
 * ; THIS_REFERENCE violation:
 * (assert (not is_constructed)) ; Must be unsat to be valid
 * </pre>
 *
 * <h3>Usage Example</h3>
 * <pre>{@code
 * FlexibleConstructorEncoder encoder = new FlexibleConstructorEncoder();
 *
 * // Encode flexible constructor info from analyzer
 * FlexibleConstructorEncoding encoding = encoder.encode(prologueInfo, violations);
 *
 * // Access generated SMT-LIB commands
 * List<String> commands = encoding.commands();
 * boolean hasViolations = encoding.hasViolations();
 * }</pre>
 *
 * <h3>SMT-LIB Output Format</h3>
 * <p>For a flexible constructor with prologue:
 * <pre>
 * {@code
 * ; Flexible constructor analysis
 * (declare-const is_constructed Bool)
 * (assert (not is_constructed))
 *
 * ; Prologue has field initializations
 * (declare-const size_initialized Bool)
 * (assert size_initialized)
 *
 * ; Prologue has validations
 * (assert (>= x 0))  ; if (x < 0) throw negation
 *
 * ; After super() boundary
 * (declare-const is_constructed_after_super Bool)
 * (assert is_constructed_after_super)
 *
 * ; Violation verification conditions (if any)
 * (assert (not field_initialized))  ; Must be unsat for field read violation
 *
 * (check-sat)
 * }
 * </pre>
 *
 * @see ConstructorPrologueInfo
 * @see PrologueFieldVerifier
 */
final class FlexibleConstructorEncoder {

    private static final Logger LOGGER = LoggerFactory.getLogger(FlexibleConstructorEncoder.class);

    /**
     * Negated operator map for comparison operators.
     *
     * <p>Maps Java binary operators to their SMT-LIB negations for if-throw validation encoding.
     *
     * <p><b>Why negated?</b> A validation {@code if (x < 0) throw} gets negated into {@code (assert (>= x 0))}
     * to express the normal execution path (the code that happens AFTER the throw check).
     */
    private static final Map<Tree.Kind, String> NEGATED_SMT_OPERATORS = Map.of(
            Tree.Kind.LESS_THAN, ">=",              // (x < 0) -> (assert (>= x 0))
            Tree.Kind.LESS_THAN_EQUAL, ">",         // (x <= 0) -> (assert (> x 0))
            Tree.Kind.GREATER_THAN, "<=",           // (x > 0) -> (assert (<= x 0))
            Tree.Kind.GREATER_THAN_EQUAL, "<",      // (x >= 0) -> (assert (< x 0))
            Tree.Kind.EQUAL_TO, "distinct",         // (x == y) -> (assert (distinct x y))
            Tree.Kind.NOT_EQUAL_TO, "="             // (x != y) -> (assert (= x y))
    );

    /**
     * SMT-LIB operators for the Java operators inside a validation condition.
     */
    private static final Map<Tree.Kind, String> SMT_OPERATORS = Map.ofEntries(
            Map.entry(Tree.Kind.CONDITIONAL_AND, "and"),
            Map.entry(Tree.Kind.CONDITIONAL_OR, "or"),
            Map.entry(Tree.Kind.LOGICAL_COMPLEMENT, "not"),
            Map.entry(Tree.Kind.PLUS, "+"),
            Map.entry(Tree.Kind.MINUS, "-"),
            Map.entry(Tree.Kind.MULTIPLY, "*"),
            Map.entry(Tree.Kind.UNARY_MINUS, "-"),
            Map.entry(Tree.Kind.LESS_THAN, "<"),
            Map.entry(Tree.Kind.LESS_THAN_EQUAL, "<="),
            Map.entry(Tree.Kind.GREATER_THAN, ">"),
            Map.entry(Tree.Kind.GREATER_THAN_EQUAL, ">="),
            Map.entry(Tree.Kind.EQUAL_TO, "="),
            Map.entry(Tree.Kind.NOT_EQUAL_TO, "distinct")
    );

    /**
     * Pattern to extract field name from violation description.
     *
     * <p>Matches patterns like:
     * <ul>
     *   <li>{@code 'size' can be initialized in prologue} → {@code size}</li>
     *   <li>{@code Cannot read 'this.count' in prologue} → {@code count}</li>
     * </ul>
     */
    private static final Pattern FIELD_NAME_PATTERN =
            Pattern.compile("'(?:this\\.)?([^']+)'");

    /**
     * Result of flexible constructor encoding.
     *
     * <p>Contains SMT-LIB commands for:
     * <ul>
     *   <li>Temporal scope variable declaration ({@code is_constructed})</li>
     *   <li>Definite assignment tracking for field initializations</li>
     *   <li>Validation condition assertions (negated if-throw patterns)</li>
     *   <li>Prologue violation verification conditions (must be UNSAT)</li>
     *   <li>Check-sat command</li>
     * </ul>
     *
     * @param commands SMT-LIB commands for flexible constructor encoding (non-null)
     * @param hasViolations true if violations were encoded
     * @param vcComment human-readable comment describing the encoding (non-null)
     */
    record FlexibleConstructorEncoding(
            @NonNull List<String> commands,
            boolean hasViolations,
            @NonNull String vcComment
    ) {
        /**
         * Compact canonical constructor with defensive copies.
         */
        FlexibleConstructorEncoding {
            Objects.requireNonNull(commands, "commands");
            Objects.requireNonNull(vcComment, "vcComment");

            // Defensive copies
            commands = List.copyOf(commands);
        }
    }

    /**
     * Encodes SMT-LIB formulas for a flexible constructor.
     *
     * <p>Generates commands to model:
     * <ol>
     *   <li>Temporal scope at super() boundary</li>
     *   <li>Definite assignment for prologue field initializations</li>
     *   <li>Validation conditions (if-throw patterns)</li>
     *   <li>Prologue violation verification conditions (must be UNSAT)</li>
     * </ol>
     *
     * <p><strong>Encoding Strategy:</strong>
     * <ul>
     *   <li>If no prologue: No special encoding (traditional constructor)</li>
     *   <li>If prologue exists: Encode temporal constraints and violations</li>
     *   <li>If violations exist: Generate VCs that must be unsatisfiable</li>
     * </ul>
     *
     * @param info Constructor prologue info (non-null)
     * @param violations Prologue violations to encode (non-null)
     * @return FlexibleConstructorEncoding with SMT-LIB commands (non-null)
     * @throws NullPointerException if any argument is null
     */
    @NonNull FlexibleConstructorEncoding encode(
            @NonNull ConstructorPrologueInfo info,
            @NonNull List<PrologueFieldVerifier.PrologueViolation> violations) {
        Objects.requireNonNull(info, "info");
        Objects.requireNonNull(violations, "violations");

        if (!info.hasPrologue()) {
            LOGGER.debug("Traditional constructor -- no flexible constructor VCs");
            // With no prologue nothing is emitted at all, not even check-sat, so callers must
            // handle an empty command list and an empty vcComment.
            return new FlexibleConstructorEncoding(
                    List.of(),
                    false,
                    ""
            );
        }

        LOGGER.debug("Encoding flexible constructor with {} prologue statements, {} violations",
                info.prologue().size(), violations.size());

        List<String> commands = new ArrayList<>();

        // 1. Temporal scope declaration
        commands.add("; Flexible constructor analysis");
        // is_constructed is asserted false here for the prologue scope; the state after super()
        // uses its own constant, so the two scopes do not contradict each other.
        commands.add("(declare-const is_constructed Bool)");
        commands.add("; Prologue scope: before super()");
        // This assertion must stay before the field and validation assertions to keep the output
        // in prologue order: prologue scope, then assignments, then the super() boundary.
        commands.add("(assert (not is_constructed))");

        // 2. Definite assignment tracking
        List<String> initializedFields = extractFieldInits(info.prologue());
        // Each field is listed once, so a field assigned twice in the prologue is declared once.
        for (String field : initializedFields) {
            // The field name is emitted as written, so a field such as count becomes the constant
            // count_initialized, matching the name encodeViolation builds for FIELD_READ.
            commands.add("(declare-const " + field + "_initialized Bool)");
            commands.add("(assert " + field + "_initialized)");
            LOGGER.debug("Encoded definite assignment for field: {}", field);
        }

        // 3. Validation condition encoding (negated if-throw)
        encodeValidations(info.prologue(), commands);

        // 4. Super() boundary marker
        commands.add("; Super() boundary: this is now constructed");
        // Placed after the validations so that those assertions fall inside the prologue scope
        // marked by the comment lines.
        commands.add("(declare-const is_constructed_after_super Bool)");
        commands.add("(assert is_constructed_after_super)");

        // 5. Violation verification conditions (if violations exist)
        boolean hasViolations = !violations.isEmpty();
        if (hasViolations) {
            commands.add("; Prologue violation verification conditions");
            for (PrologueFieldVerifier.PrologueViolation violation : violations) {
                // Violations are encoded in list order; kinds without a case emit only their
                // description comment.
                encodeViolation(violation, commands);
            }
        }

        // check-sat is always the final command when a prologue exists, even with zero violations.
        commands.add("(check-sat)");

        // The count in the comment is the number of violations passed in, including ones whose
        // kind emits no assertion.
        String vcComment = hasViolations
                ? "Flexible constructor with " + violations.size() + " violation(s)"
                : "Flexible constructor verification";

        return new FlexibleConstructorEncoding(commands, hasViolations, vcComment);
    }

    /**
     * Extracts field names that are assigned in the prologue.
     *
     * <p>Scans prologue statements for assignment patterns like {@code this.x = value}
     * and extracts the field name {@code x}.
     *
     * @param prologue List of prologue statements (non-null)
     * @return List of field names that are initialized (non-null)
     */
    private @NonNull List<String> extractFieldInits(@NonNull List<StatementTree> prologue) {
        List<String> fields = new ArrayList<>();

        for (StatementTree stmt : prologue) {
            // Only top-level expression statements are scanned; assignments nested in blocks,
            // conditions or compound operators like += are not tracked.
            if (stmt instanceof ExpressionStatementTree exprStmt) {
                ExpressionTree expr = exprStmt.getExpression();

                if (expr instanceof AssignmentTree assignment) {
                    // Only the this.x form is recognized; a bare x = value assignment returns null
                    // here and is not tracked.
                    String fieldName = extractThisFieldName(assignment.getVariable());
                    if (fieldName != null && !fields.contains(fieldName)) {
                        fields.add(fieldName);
                    }
                }
            }
        }

        return fields;
    }

    /**
     * Encodes validation conditions (if-throw patterns) as SMT-LIB assertions.
     *
     * <p>For each if-throw pattern {@code if (x < 0) throw new IAE()}, generates
     * {@code (assert (>= x 0))} (negation of throw condition).
     *
     * @param prologue List of prologue statements (non-null)
     * @param commands Output list for SMT-LIB commands (non-null)
     */
    private void encodeValidations(
            @NonNull List<StatementTree> prologue,
            @NonNull List<String> commands) {
        for (StatementTree stmt : prologue) {
            // Only top-level if statements whose then branch is a throw, bare or alone in a
            // block, are matched.
            if (stmt instanceof IfTree ifTree) {
                StatementTree thenBranch = ifTree.getThenStatement();
                if (thenBranch instanceof BlockTree block && block.getStatements().size() == 1) {
                    thenBranch = block.getStatements().get(0);
                }

                // Check if then branch is a throw statement (if-throw pattern)
                if (thenBranch instanceof ThrowTree) {
                    // Extract and negate the throw condition
                    ExpressionTree condition = ifTree.getCondition();
                    // The else branch is ignored, so if (c) throw ...; else ... still asserts only
                    // the negation of c.
                    String smtCondition = encodeValidationCondition(condition);

                    // The source text of the condition is written into an SMT-LIB comment line; a
                    // condition containing a line break would end the comment early.
                    commands.add("; Validation: " + condition.toString());
                    // A condition with no SMT-LIB form, such as one calling a method, is not
                    // assumed.
                    if (smtCondition != null) {
                        commands.add("(assert " + smtCondition + ")");
                    }
                }
            }
        }
    }

    /**
     * Encodes a validation condition as a negated SMT-LIB formula.
     *
     * <p>For validation pattern {@code if (x < 0) throw}, generates the negation
     * {@code (>= x 0)} because the code continues when the throw condition is false.
     *
     * @param condition AST expression for the throw condition (non-null)
     * @return SMT-LIB formula for the negated condition, or null if a part of it has none
     */
    private String encodeValidationCondition(@NonNull ExpressionTree condition) {
        // If-conditions are parsed with their surrounding parentheses
        ExpressionTree unwrapped = condition;
        // Loops rather than unwrapping once so ((x < 0)) also reaches the binary comparison.
        while (unwrapped instanceof ParenthesizedTree parenthesized) {
            unwrapped = parenthesized.getExpression();
        }

        if (unwrapped instanceof BinaryTree binary) {
            String negatedOp = NEGATED_SMT_OPERATORS.get(binary.getKind());

            if (negatedOp != null) {
                String left = toSmt(binary.getLeftOperand());
                String right = toSmt(binary.getRightOperand());
                return left == null || right == null ? null : "(" + negatedOp + " " + left + " " + right + ")";
            }
        }

        // Fallback: wrap in (not ...)
        String smtCondition = toSmt(condition);
        return smtCondition == null ? null : "(not " + smtCondition + ")";
    }

    /**
     * Translates an expression of a validation condition to SMT-LIB: identifiers, int, long and
     * boolean literals, null as 0, and the operators of {@link #SMT_OPERATORS}.
     *
     * @param expr Expression to translate (non-null)
     * @return SMT-LIB term text, or null if the expression or a part of it has none
     */
    private String toSmt(@NonNull ExpressionTree expr) {
        String op = SMT_OPERATORS.get(expr.getKind());
        if (expr instanceof ParenthesizedTree parenthesized) {
            return toSmt(parenthesized.getExpression());
        } else if (expr instanceof IdentifierTree identifier) {
            return identifier.getName().toString();
        } else if (expr instanceof LiteralTree literal) {
            Object value = literal.getValue();
            if (value == null) {
                return "0";
            }
            // A negative literal such as -1 prints as (- 1)
            return value instanceof Integer || value instanceof Long || value instanceof Boolean
                    ? SmtLibTerm.constant(value.toString(), SmtLibSort.INT).toSmtLib() : null;
        } else if (op != null && expr instanceof BinaryTree binary) {
            String left = toSmt(binary.getLeftOperand());
            String right = toSmt(binary.getRightOperand());
            return left == null || right == null ? null : "(" + op + " " + left + " " + right + ")";
        } else if (op != null && expr instanceof UnaryTree unary) {
            String operand = toSmt(unary.getExpression());
            return operand == null ? null : "(" + op + " " + operand + ")";
        }
        return null;
    }

    /**
     * Encodes a single prologue violation as SMT-LIB verification condition.
     *
     * <p>Violation verification conditions must be UNSAT to be valid:
     * <ul>
     *   <li>FIELD_READ: {@code (assert (not field_initialized))} - Read before init</li>
     *   <li>THIS_REFERENCE: {@code (assert (not is_constructed))} - this before super()</li>
     *   <li>METHOD_CALL_ON_THIS: {@code (assert (not is_constructed))} - method call before super()</li>
     *   <li>FIELD_INIT_WITH_INITIALIZER: {@code (assert (not field_can_init))} - Init conflict</li>
     * </ul>
     *
     * @param violation PrologueViolation to encode (non-null)
     * @param commands Output list for SMT-LIB commands (non-null)
     */
    private void encodeViolation(
            PrologueFieldVerifier.@NonNull PrologueViolation violation,
            @NonNull List<String> commands) {
        commands.add("; Violation: " + violation.description());

        switch (violation.kind()) {
            case FIELD_READ -> {
                // Extract field name from description
                String fieldName = extractFieldNameFromDescription(violation.description());
                // A field read that was never assigned in the prologue, or the unknown fallback,
                // gets its f_initialized constant declared here, unconstrained.
                assertNotDeclaringOnce(fieldName + "_initialized", commands);
            }

            case METHOD_CALL_ON_THIS -> {
                // Asserts the negation of the prologue-scope constructed flag.
                commands.add("(assert (not is_constructed))");
            }

            case FIELD_INIT_WITH_INITIALIZER -> {
                String fieldName = extractFieldNameFromDescription(violation.description());
                // The _can_init constant is declared here once per field, unconstrained.
                assertNotDeclaringOnce(fieldName + "_can_init", commands);
            }

            case THIS_REFERENCE -> {
                commands.add("(assert (not is_constructed))");
            }

            default -> {
            }
        }
    }

    /**
     * Asserts that a Bool constant is false, declaring it first unless the commands already do.
     */
    private static void assertNotDeclaringOnce(@NonNull String constant, @NonNull List<String> commands) {
        String declaration = "(declare-const " + constant + " Bool)";
        if (!commands.contains(declaration)) {
            commands.add(declaration);
        }
        commands.add("(assert (not " + constant + "))");
    }

    /**
     * Extracts field name from violation description.
     *
     * <p>Uses regex pattern to find field names in single quotes:
     * <ul>
     *   <li>{@code 'size' can be initialized} → {@code size}</li>
     *   <li>{@code Cannot read 'this.count'} → {@code count}</li>
     * </ul>
     *
     * @param description Violation description from PrologueViolation (non-null)
     * @return Extracted field name or "unknown" if not found (non-null)
     */
    private @NonNull String extractFieldNameFromDescription(@NonNull String description) {
        // find() takes the first quoted name, so a description quoting more than one name yields
        // the first; 'this.count' yields count and 'size' yields size.
        Matcher matcher = FIELD_NAME_PATTERN.matcher(description);

        if (matcher.find()) {
            return matcher.group(1);
        }

        LOGGER.warn("Could not extract field name from violation: {}", description);
        // Returning a placeholder instead of throwing keeps encoding going; the emitted constant
        // becomes unknown_initialized or unknown_can_init.
        return "unknown";
    }

    /**
     * Extracts field name from expression if it's a this.field reference.
     *
     * <p>Recognizes patterns like:
     * <ul>
     *   <li>{@code this.x} → {@code "x"}</li>
     *   <li>{@code this.size} → {@code "size"}</li>
     * </ul>
     *
     * @param expr Expression to analyze (non-null)
     * @return Field name if pattern matches, null otherwise
     */
    private String extractThisFieldName(@NonNull ExpressionTree expr) {
        if (expr instanceof MemberSelectTree memberSelect) {
            ExpressionTree object = memberSelect.getExpression();

            if (object instanceof IdentifierTree idTree) {
                // Matches only the literal receiver this; other.x or a qualified Outer.this.x is
                // not treated as an initialization.
                if ("this".equals(idTree.getName().toString())) {
                    return memberSelect.getIdentifier().toString();
                }
            }
        }

        return null;
    }

}
