package io.github.cydebex.javafv.pattern;

import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.BlockTree;
import com.sun.source.tree.BreakTree;
import com.sun.source.tree.ExpressionStatementTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.ForLoopTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.IfTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.ParenthesizedTree;
import com.sun.source.tree.StatementTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.EffectAnalyzer;
import io.github.cydebex.javafv.analyzer.EffectInfo;

import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validation Pattern - Early exit validation loops
 *
 * Recognizes the validation/search pattern where a loop iterates through
 * elements and either:
 * 1. Sets a flag to false if any element violates a predicate (all-validation)
 * 2. Sets a flag to true if any element satisfies a predicate (any-validation)
 *
 * Common examples:
 * - Checking if all array elements are positive
 * - Checking if any element is negative
 * - Array bounds checking
 * - Invariant validation
 *
 * Example:
 * <pre>
 * static boolean allPositive(int[] arr) {
 *     boolean result = true;
 *     for (int i = 0; i < arr.length; i++) {
 *         if (arr[i] <= 0) {
 *             result = false;
 *             break;
 *         }
 *     }
 *     return result;
 * }
 * </pre>
 *
 * Thread-safe and immutable.
 */
public final class ValidationPattern implements LoopPattern {
    /**
     * A static logger is shared by all instances; it keeps no per-instance state, so one matcher
     * may serve concurrent analyses.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ValidationPattern.class);

    @Override
    public @NonNull String name() {
        return "ValidationPattern";
    }

    @Override
    public double match(@NonNull Tree loop, @NonNull AnalysisContext context) {
        // 1. Loop must be ForLoop
        if (!(loop instanceof ForLoopTree)) {
            return 0.0;
        }

        ForLoopTree forLoop = (ForLoopTree) loop;

        // 2. Extract simple counter (i = 0)
        if (!hasSimpleCounter(forLoop)) {
            LOGGER.debug("No simple counter found");
            return 0.0;
        }

        // 3. Check for array bounds condition (i < arr.length)
        if (!hasArrayBoundsCondition(forLoop)) {
            LOGGER.debug("No array bounds condition found");
            return 0.0;
        }

        // 4. Check for validation pattern in loop body
        ValidationInfo validationInfo = detectValidationPattern(forLoop);
        if (validationInfo == null) {
            LOGGER.debug("No validation pattern found");
            return 0.0;
        }

        // Calculate confidence based on pattern clarity
        double confidence = calculateConfidence(validationInfo);

        LOGGER.debug("Validation pattern matched with confidence {}", confidence);
        return confidence;
    }

    @Override
    public @NonNull PatternMatch generateInvariants(@NonNull Tree loop, @NonNull AnalysisContext context) {
        // The cast assumes the caller already got a nonzero score from match. Any non-for tree
        // throws ClassCastException before the null check below.
        ForLoopTree forLoop = (ForLoopTree) loop;
        String counterVar = extractCounterVariable(forLoop);
        String arrayVar = extractArrayVariable(forLoop);
        // Detection is repeated here instead of being reused from match, so both calls must stay
        // deterministic for the confidence values to agree.
        ValidationInfo validationInfo = detectValidationPattern(forLoop);

        if (validationInfo == null) {
            return PatternMatch.builder(name())
                .confidence(0.0)
                .explanation("Failed to detect validation pattern")
                .build();
        }

        String flagVar = validationInfo.flagVariable;
        boolean isAllPattern = validationInfo.isAllPattern;

        double confidence = calculateConfidence(validationInfo);

        PatternMatch.Builder builder = PatternMatch.builder(name())
            .confidence(confidence)
            .explanation(isAllPattern
                ? "All-validation pattern - checking all elements satisfy predicate"
                : "Any-validation pattern - checking if any element satisfies predicate");

        // Generate loop invariants based on pattern type
        builder.addInvariant(String.format(
            "loop invariant 0 <= %s <= %s.length;",
            counterVar,
            arrayVar
        ));

        // The two invariants in each branch give both directions of the flag's meaning over the
        // prefix [0, counter). The ensures clause then extends this to the whole array, which
        // relies on the loop running to length or breaking when the flag changes.
        String predJ = bindIndex(validationInfo.predicateDescription, counterVar, "j");
        String predK = bindIndex(validationInfo.predicateDescription, counterVar, "k");
        if (isAllPattern) {
            // All-pattern: flag true means all elements satisfy predicate so far
            builder.addInvariant(String.format(
                "loop invariant %s ==> \\forall integer j; 0 <= j < %s ==> %s;",
                flagVar, counterVar, predJ
            ));
            builder.addInvariant(String.format(
                "loop invariant !%s ==> \\exists integer k; 0 <= k < %s && !(%s);",
                flagVar, counterVar, predK
            ));
        } else {
            // Any-pattern: flag true means some element satisfies predicate
            builder.addInvariant(String.format(
                "loop invariant %s ==> \\exists integer k; 0 <= k < %s && %s;",
                flagVar, counterVar, predK
            ));
            builder.addInvariant(String.format(
                "loop invariant !%s ==> \\forall integer j; 0 <= j < %s ==> !(%s);",
                flagVar, counterVar, predJ
            ));
        }

        // Use EffectAnalyzer to compute assigns clause
        EffectAnalyzer effectAnalyzer = new EffectAnalyzer();
        EffectInfo effects = effectAnalyzer.analyze(forLoop, context);
        String assignsClause = effects.toACSLAssignsClause();

        // The assigns clause is added through addInvariant like the invariants, so order of
        // addition is the order the clauses are emitted in.
        builder.addInvariant(String.format("loop assigns %s;", assignsClause));

        // Postcondition
        if (isAllPattern) {
            builder.addInvariant(String.format(
                "ensures %s <==> \\forall integer j; 0 <= j < %s.length ==> %s;",
                flagVar, arrayVar, predJ
            ));
        } else {
            builder.addInvariant(String.format(
                "ensures %s <==> \\exists integer j; 0 <= j < %s.length && %s;",
                flagVar, arrayVar, predJ
            ));
        }

        // Loop variant (for termination)
        builder.addInvariant(String.format(
            "loop variant %s.length - %s;",
            arrayVar,
            counterVar
        ));

        return builder.build();
    }

    /**
     * Validation pattern information.
     *
     * Private nested class - pattern implementation detail.
     *
     * Thread-safe: immutable.
     */
    private static final class ValidationInfo {
        final String flagVariable;
        final boolean isAllPattern; // true = all-pattern, false = any-pattern
        final boolean hasBreak;
        /**
         * This is produced by analyzePredicateComplexity and only holds 0, 1 or 2.
         * calculateConfidence still treats any value of 2 or more as nested.
         */
        final int complexityLevel; // 0=simple, 1=single AND/OR, 2=nested
        /**
         * The stored text is already negated for all-patterns, so the templates in
         * generateInvariants use it as the property that holds and not as the loop's if-condition.
         */
        final String predicateDescription;

        ValidationInfo(@NonNull String flagVariable,
                      boolean isAllPattern,
                      boolean hasBreak,
                      int complexityLevel,
                      @NonNull String predicateDescription) {
            this.flagVariable = flagVariable;
            this.isAllPattern = isAllPattern;
            this.hasBreak = hasBreak;
            this.complexityLevel = complexityLevel;
            this.predicateDescription = predicateDescription;
        }
    }

    /**
     * Calculates confidence based on pattern clarity.
     */
    private double calculateConfidence(@NonNull ValidationInfo info) {
        // Simple predicate with flag = 0.9
        // Nested AND/OR = 0.7
        // Predicate with AND/OR = 0.8
        // Simple predicate with explicit break = 1.0

        if (info.complexityLevel >= 2) {
            // Nested AND/OR
            return 0.7;
        } else if (info.complexityLevel == 1) {
            // Single AND/OR
            return 0.8;
        } else if (info.hasBreak) {
            // Explicit break
            return 1.0;
        } else {
            // Simple predicate
            return 0.9;
        }
    }

    /**
     * Detects the validation pattern in the loop body.
     */
    private @Nullable ValidationInfo detectValidationPattern(@NonNull ForLoopTree forLoop) {
        StatementTree body = forLoop.getStatement();

        // Check if body is a block
        if (body instanceof BlockTree) {
            BlockTree block = (BlockTree) body;
            // The first if-statement whose then-branch assigns a boolean literal wins. Later
            // statements, including other flag updates, are never examined.
            for (StatementTree stmt : block.getStatements()) {
                ValidationInfo info = analyzeValidationStatement(stmt);
                if (info != null) {
                    return info;
                }
            }
            return null;
        }

        // Check for direct if statement
        return analyzeValidationStatement(body);
    }

    /**
     * Analyzes a statement to detect validation pattern.
     */
    private @Nullable ValidationInfo analyzeValidationStatement(@NonNull Tree tree) {
        // Check for if statement with flag assignment
        if (!(tree instanceof IfTree)) {
            return null;
        }

        IfTree ifStmt = (IfTree) tree;
        ExpressionTree condition = ifStmt.getCondition();

        // Analyze predicate complexity (simple, AND, OR, nested)
        int complexityLevel = analyzePredicateComplexity(condition);

        // Check if then-block assigns boolean and (optionally) has break
        StatementTree thenStmt = ifStmt.getThenStatement();
        FlagAssignment flagAssignment = extractFlagAssignment(thenStmt);

        if (flagAssignment == null) {
            return null;
        }

        // A break counts only when it sits directly in the then-block or is the then-statement
        // itself. A break nested deeper leaves hasBreak false and lowers confidence from 1.0 to
        // 0.9.
        boolean hasBreak = hasBreakStatement(thenStmt);

        // Determine if pattern is all or any based on assigned value
        // If assigned false when predicate shows something missing -> all-pattern
        // If assigned true when predicate found -> any-pattern
        boolean isAllPattern = !flagAssignment.assignedValue;

        // Generate predicate description from condition
        String predicateDescription = generatePredicateDescription(condition, isAllPattern);

        return new ValidationInfo(flagAssignment.variable, isAllPattern, hasBreak,
                                 complexityLevel, predicateDescription);
    }

    /**
     * Unwraps parenthesized expressions.
     * Parentheses are syntactic sugar that should be ignored during analysis.
     */
    private @NonNull ExpressionTree unwrapParentheses(@NonNull ExpressionTree expr) {
        ExpressionTree current = expr;
        // Loops through any depth of redundant parentheses. For example, ((x)) yields x.
        while (current instanceof ParenthesizedTree) {
            current = ((ParenthesizedTree) current).getExpression();
        }
        return current;
    }

    /**
     * Analyzes predicate complexity.
     * Returns: 0 = simple, 1 = single AND/OR, 2 = nested
     *
     * Note: Unwraps parenthesized expressions before analysis.
     * This correctly handles cases like: (a && b) || (c && d)
     */
    private int analyzePredicateComplexity(@NonNull ExpressionTree condition) {
        // Unwrap parentheses before checking complexity
        ExpressionTree unwrapped = unwrapParentheses(condition);

        if (unwrapped instanceof BinaryTree) {
            BinaryTree binary = (BinaryTree) unwrapped;
            Tree.Kind kind = binary.getKind();

            // A top-level comparison such as arr[i] <= 0 is a BinaryTree of another kind and falls
            // through to 0.
            if (kind == Tree.Kind.CONDITIONAL_AND || kind == Tree.Kind.CONDITIONAL_OR) {
                // Check for nested logical operators (after unwrapping parentheses)
                if (containsLogicalOperator(binary.getLeftOperand()) ||
                    containsLogicalOperator(binary.getRightOperand())) {
                    return 2; // Nested AND/OR (after parentheses unwrapping)
                }
                return 1; // Single AND/OR
            }
        }
        return 0; // Simple predicate
    }

    /**
     * Checks if expression contains a logical operator (AND/OR).
     *
     * Note: Unwraps parenthesized expressions before checking.
     */
    private boolean containsLogicalOperator(@NonNull ExpressionTree expr) {
        // Unwrap parentheses before checking for logical operators
        ExpressionTree unwrapped = unwrapParentheses(expr);

        if (unwrapped instanceof BinaryTree) {
            BinaryTree binary = (BinaryTree) unwrapped;
            Tree.Kind kind = binary.getKind();
            return kind == Tree.Kind.CONDITIONAL_AND || kind == Tree.Kind.CONDITIONAL_OR;
        }
        return false;
    }

    /**
     * Generates a human-readable predicate description suitable for ACSL.
     * For all-pattern: negates the condition (the property every element must satisfy)
     * For any-pattern: uses the condition as-is (the property of the element searched for)
     *
     * Note: Unwraps parenthesized expressions before processing.
     * The parentheses are syntactic sugar that should be ignored in ACSL.
     */
    private @NonNull String generatePredicateDescription(@NonNull ExpressionTree condition,
                                                         boolean isAllPattern) {
        // Unwrap parentheses before generating description
        ExpressionTree unwrapped = unwrapParentheses(condition);

        // Extract the predicate (e.g., "arr[i] <= 0")
        String predicate;

        if (unwrapped instanceof BinaryTree) {
            BinaryTree binary = (BinaryTree) unwrapped;
            String left = binary.getLeftOperand().toString();
            String right = binary.getRightOperand().toString();
            Tree.Kind kind = binary.getKind();

            switch (kind) {
                case LESS_THAN:
                    predicate = String.format("%s < %s", left, right);
                    break;
                case LESS_THAN_EQUAL:
                    predicate = String.format("%s <= %s", left, right);
                    break;
                case GREATER_THAN:
                    predicate = String.format("%s > %s", left, right);
                    break;
                case GREATER_THAN_EQUAL:
                    predicate = String.format("%s >= %s", left, right);
                    break;
                case EQUAL_TO:
                    predicate = String.format("%s == %s", left, right);
                    break;
                case NOT_EQUAL_TO:
                    predicate = String.format("%s != %s", left, right);
                    break;
                case CONDITIONAL_AND:
                    predicate = String.format("(%s && %s)", left, right);
                    break;
                case CONDITIONAL_OR:
                    predicate = String.format("(%s || %s)", left, right);
                    break;
                default:
                    // For kinds not listed, this uses the original condition with its parentheses,
                    // not the unwrapped expression.
                    predicate = condition.toString();
                    break;
            }

            // For all-pattern, the condition describes a violating element,
            // so its negation is the property all elements must satisfy
            if (isAllPattern) {
                // This overwrites the string built by the switch, so for all-patterns that switch
                // only matters when negatePredicate is skipped. Example: "arr[i] <= 0" becomes
                // "arr[i] > 0", the property every element must hold.
                predicate = negatePredicate(kind, left, right);
            }
        } else {
            predicate = isAllPattern ? "!(" + condition + ")" : condition.toString();
        }

        return predicate;
    }

    /**
     * Negates a binary comparison predicate.
     */
    private @NonNull String negatePredicate(Tree.Kind kind, @NonNull String left, @NonNull String right) {
        switch (kind) {
            case LESS_THAN:
                return String.format("%s >= %s", left, right);
            case LESS_THAN_EQUAL:
                return String.format("%s > %s", left, right);
            case GREATER_THAN:
                return String.format("%s <= %s", left, right);
            case GREATER_THAN_EQUAL:
                return String.format("%s < %s", left, right);
            case EQUAL_TO:
                return String.format("%s != %s", left, right);
            case NOT_EQUAL_TO:
                return String.format("%s == %s", left, right);
            case CONDITIONAL_AND:
                return String.format("!(%s && %s)", left, right);
            case CONDITIONAL_OR:
                return String.format("!(%s || %s)", left, right);
            default:
                // For other predicates, just say "not (predicate)"
                return String.format("!(%s)", left + " ? " + right);
        }
    }

    /**
     * Represents a flag assignment (variable and boolean value).
     */
    private static final class FlagAssignment {
        final String variable;
        final boolean assignedValue;

        FlagAssignment(@NonNull String variable, boolean assignedValue) {
            this.variable = variable;
            this.assignedValue = assignedValue;
        }
    }

    /**
     * Extracts flag assignment from statement (e.g., result = false).
     */
    private @Nullable FlagAssignment extractFlagAssignment(@NonNull StatementTree stmt) {
        if (stmt instanceof BlockTree) {
            BlockTree block = (BlockTree) stmt;
            // Breaks are skipped so the scan reaches the assignment whichever order the two appear
            // in. The first assignment of a boolean literal to a plain identifier is returned, and
            // nested blocks are searched recursively.
            for (StatementTree s : block.getStatements()) {
                if (s instanceof BreakTree) {
                    continue; // Skip break statements
                }
                FlagAssignment assignment = extractFlagAssignment(s);
                if (assignment != null) {
                    return assignment;
                }
            }
            return null;
        }

        if (!(stmt instanceof ExpressionStatementTree)) {
            return null;
        }

        ExpressionTree expr = ((ExpressionStatementTree) stmt).getExpression();
        if (!(expr instanceof AssignmentTree)) {
            return null;
        }

        AssignmentTree assignment = (AssignmentTree) expr;
        ExpressionTree value = assignment.getExpression();

        if (!(value instanceof LiteralTree)) {
            return null;
        }

        LiteralTree literal = (LiteralTree) value;
        if (!(literal.getValue() instanceof Boolean)) {
            return null;
        }

        // The instanceof Boolean check above makes this unboxing safe from ClassCastException and
        // null.
        boolean assignedValue = (Boolean) literal.getValue();

        // Extract variable name
        ExpressionTree variable = assignment.getVariable();
        // Only a bare identifier counts as a flag. Assignments to fields or array elements, such
        // as this.ok = false or a[i] = true, return null.
        if (!(variable instanceof IdentifierTree)) {
            return null;
        }

        String varName = ((IdentifierTree) variable).getName().toString();
        return new FlagAssignment(varName, assignedValue);
    }

    /**
     * Checks if statement contains a break statement.
     */
    private boolean hasBreakStatement(@NonNull StatementTree stmt) {
        if (stmt instanceof BreakTree) {
            return true;
        }

        if (stmt instanceof BlockTree) {
            BlockTree block = (BlockTree) stmt;
            for (StatementTree s : block.getStatements()) {
                if (s instanceof BreakTree) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks if the for loop has a simple counter initialization.
     */
    private boolean hasSimpleCounter(@NonNull ForLoopTree forLoop) {
        if (forLoop.getInitializer().isEmpty()) {
            return false;
        }

        // Only the first initializer is inspected. Extra declarations such as "int i = 0, j = 5"
        // are ignored.
        StatementTree init = forLoop.getInitializer().get(0);
        if (!(init instanceof VariableTree)) {
            return false;
        }

        VariableTree var = (VariableTree) init;
        if (var.getInitializer() == null) {
            return false;
        }

        if (var.getInitializer() instanceof LiteralTree) {
            LiteralTree lit = (LiteralTree) var.getInitializer();
            // Only an int literal 0 matches. A long literal 0L or an expression such as 1 - 1 is
            // rejected, because Integer.valueOf(0).equals never holds for a Long.
            return Integer.valueOf(0).equals(lit.getValue());
        }

        return false;
    }

    /**
     * Checks if condition has form: i < array.length
     */
    private boolean hasArrayBoundsCondition(@NonNull ForLoopTree forLoop) {
        ExpressionTree condition = forLoop.getCondition();
        // A parenthesized condition like (i < arr.length) is not unwrapped here, so it fails the
        // match.
        if (!(condition instanceof BinaryTree)) {
            return false;
        }

        BinaryTree binary = (BinaryTree) condition;
        if (binary.getKind() != Tree.Kind.LESS_THAN) {
            return false;
        }

        ExpressionTree right = binary.getRightOperand();
        // Any receiver of .length is accepted here, so "i < s.length" passes even when s is not an
        // identifier. extractArrayVariable then uses the receiver's source text for such receivers.
        return (right instanceof MemberSelectTree) &&
               ((MemberSelectTree) right).getIdentifier().toString().equals("length");
    }

    /**
     * Extracts the counter variable name from the loop initializer.
     */
    private @NonNull String extractCounterVariable(@NonNull ForLoopTree forLoop) {
        if (!forLoop.getInitializer().isEmpty()) {
            StatementTree init = forLoop.getInitializer().get(0);
            if (init instanceof VariableTree) {
                return ((VariableTree) init).getName().toString();
            }
        }
        // This fallback is reached only if the loop never passed hasSimpleCounter.
        // generateInvariants does not recheck match, so invariants can name a variable absent from
        // the loop.
        return "i";
    }

    /**
     * Extracts the array variable name from the loop condition.
     */
    private @NonNull String extractArrayVariable(@NonNull ForLoopTree forLoop) {
        ExpressionTree condition = forLoop.getCondition();
        if (condition instanceof BinaryTree) {
            BinaryTree binary = (BinaryTree) condition;
            ExpressionTree right = binary.getRightOperand();
            if (right instanceof MemberSelectTree) {
                ExpressionTree expr = ((MemberSelectTree) right).getExpression();
                if (expr instanceof IdentifierTree) {
                    return ((IdentifierTree) expr).getName().toString();
                }
                return expr.toString();
            }
        }
        // This fallback applies only when the condition is not a comparison against a .length
        // member select.
        return "arr";
    }

    /**
     * Replaces whole-word occurrences of the loop counter with a quantifier's bound variable.
     */
    private static @NonNull String bindIndex(@NonNull String predicate, @NonNull String counterVar,
                                             @NonNull String boundVar) {
        return predicate.replaceAll("\\b" + Pattern.quote(counterVar) + "\\b", boundVar);
    }
}
