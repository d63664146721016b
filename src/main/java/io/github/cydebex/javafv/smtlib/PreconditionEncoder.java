package io.github.cydebex.javafv.smtlib;

import io.github.cydebex.javafv.analyzer.PreconditionInfo;

import java.util.Objects;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Encodes ACSL preconditions to SMT-LIB2 assertions.
 *
 * <p>Parses common ACSL precondition patterns (null checks, comparisons, boolean checks)
 * and converts them to equivalent SMT-LIB2 terms. Uses SmtLibBuilder to generate assertions.</p>
 *
 * <p><b>Encoding Examples:</b></p>
 * <ul>
 *   <li><b>Null checks:</b> {@code x != \null} → {@code (not (= x_0 0))}</li>
 *   <li><b>Comparisons:</b> {@code age >= 0} → {@code (>= age_0 0)}</li>
 *   <li><b>Boolean:</b> {@code active == \true} → {@code active_0}</li>
 *   <li><b>Equality:</b> {@code count == 10} → {@code (= count_0 10)}</li>
 *   <li><b>Compound:</b> {@code x != \null && x >= 0} → {@code (and (not (= x_0 0)) (>= x_0 0))}</li>
 * </ul>
 *
 * <p>A precondition speaks of the values at method entry, so a variable {@code x} is the SSA
 * version {@code x_0} that the parameters are declared as; references are held in Int, where
 * null is 0.</p>
 *
 * <p><b>Supported ACSL Patterns:</b></p>
 * <ul>
 *   <li>Null checks: {@code x != \null}</li>
 *   <li>Integer comparisons: {@code x >= 0}, {@code x > 0}, {@code x <= 100}, {@code x < max}</li>
 *   <li>Boolean true: {@code active == \true}</li>
 *   <li>Boolean false: {@code active == \false}</li>
 *   <li>Equality: {@code count == 10}</li>
 *   <li>Logical AND: {@code cond1 && cond2}</li>
 *   <li>Logical OR: {@code cond1 || cond2}</li>
 * </ul>
 */
public final class PreconditionEncoder {

    private static final Logger LOGGER = Logger.getLogger(PreconditionEncoder.class.getName());

    // Regex patterns for ACSL precondition parsing
    private static final Pattern NULL_CHECK_PATTERN =
        Pattern.compile("^(\\w+)\\s*!=\\s*\\\\null$");

    /**
     * The right side allows dotted names or plain digits, but not a leading minus, so "x >= -1"
     * falls through to the unrecognized fallback.
     */
    private static final Pattern COMPARISON_PATTERN =
        Pattern.compile("^(\\w+(?:\\.\\w+)*)\\s*(>=|>|<=|<)\\s*(\\w+(?:\\.\\w+)*|\\d+)$");

    private static final Pattern BOOLEAN_TRUE_PATTERN =
        Pattern.compile("^(\\w+)\\s*==\\s*\\\\true$");

    private static final Pattern BOOLEAN_FALSE_PATTERN =
        Pattern.compile("^(\\w+)\\s*==\\s*\\\\false$");

    private static final Pattern EQUALITY_PATTERN =
        Pattern.compile("^(\\w+(?:\\.\\w+)*)\\s*==\\s*(\\w+(?:\\.\\w+)*|\\d+)$");

    private final SmtLibBuilder builder;
    private final boolean useNamedAssertions;

    /**
     * Creates a new PreconditionEncoder.
     *
     * @param builder the SmtLibBuilder to add assertions to
     * @param useNamedAssertions if true, use named assertions for UNSAT core tracking
     */
    public PreconditionEncoder(final @NonNull SmtLibBuilder builder, final boolean useNamedAssertions) {
        this.builder = Objects.requireNonNull(builder, "builder must not be null");
        this.useNamedAssertions = useNamedAssertions;
    }

    /**
     * Encodes all preconditions from a PreconditionInfo to SMT-LIB2 assertions.
     *
     * <p>Each ACSL requires clause is parsed and encoded as an assertion.
     * If useNamedAssertions is true, preconditions are named "pre_1", "pre_2", etc.</p>
     *
     * @param info the PreconditionInfo to encode
     * @throws NullPointerException if info is null
     */
    public void encode(final @NonNull PreconditionInfo info) {
        Objects.requireNonNull(info, "PreconditionInfo must not be null");

        // Numbering starts at 1 and advances only for clauses that are actually encoded, so
        // skipped blank clauses leave no gaps in the pre_N names.
        int index = 1;
        for (final String clause : info.getRequiresClauses()) {
            if (clause == null || clause.trim().isEmpty()) {
                LOGGER.fine("Skipping empty clause");
                continue;
            }

            final SmtLibTerm term = encodeClause(clause.trim(), index);

            // Add as named or plain assertion
            if (useNamedAssertions) {
                builder.assertNamed("pre_" + index, term);
            } else {
                builder.addAssert(term);
            }

            index++;
        }
    }

    /**
     * Encodes a single ACSL clause to an SMT-LIB2 term.
     *
     * <p>Parses the clause using pattern matching and returns the equivalent SmtLibTerm.</p>
     *
     * @param clause the ACSL clause to encode
     * @param index the clause index (unused)
     * @return the SMT-LIB2 term representing this clause
     * @throws NullPointerException if clause is null
     */
    public @NonNull SmtLibTerm encodeClause(final @NonNull String clause, final int index) {
        Objects.requireNonNull(clause, "clause must not be null");

        final String trimmed = clause.trim();
        if (trimmed.isEmpty()) {
            return SmtLibTerm.constant("true", SmtLibSort.BOOL);
        }

        return parseClause(trimmed);
    }

    /**
     * Parses an ACSL clause and returns the equivalent SMT-LIB2 term.
     *
     * <p>Tries patterns in order:</p>
     * <ol>
     *   <li>Logical OR ({@code ||}) - binary split</li>
     *   <li>Logical AND ({@code &&}) - binary split</li>
     *   <li>Null check ({@code x != \null})</li>
     *   <li>Boolean true ({@code x == \true})</li>
     *   <li>Boolean false ({@code x == \false})</li>
     *   <li>Integer comparison ({@code x >= 0})</li>
     *   <li>Equality ({@code x == 10})</li>
     * </ol>
     *
     * <p>The order matters: OR/AND are checked first to handle compound expressions,
     * then atomic patterns in specificity order.</p>
     *
     * <p><b>Parentheses:</b> If an atomic expression is wrapped in parentheses,
     * recursively parse the inner expression.</p>
     *
     * @param clause the ACSL clause
     * @return the SMT-LIB2 term
     */
    @NonNull SmtLibTerm parseClause(final @NonNull String clause) {
        final String trimmed = clause.trim();

        // Check for logical OR (must come before AND to handle precedence)
        // Find top-level || operator (not inside parentheses)
        final int orIndex = findTopLevelOperator(trimmed, "||");
        // Splitting on the last top-level "||" makes "a || b || c" parse as (or (or a b) c), so
        // the chain stays left-associative.
        if (orIndex >= 0) {
            final String left = trimmed.substring(0, orIndex).trim();
            final String right = trimmed.substring(orIndex + 2).trim();
            return SmtLibTerm.function("or", SmtLibSort.BOOL,
                parseClause(left), parseClause(right));
        }

        // Check for logical AND
        final int andIndex = findTopLevelOperator(trimmed, "&&");
        // AND is tried only after no top-level OR is found, so "a && b || c" becomes (or (and a b)
        // c) and && binds tighter than ||.
        if (andIndex >= 0) {
            final String left = trimmed.substring(0, andIndex).trim();
            final String right = trimmed.substring(andIndex + 2).trim();
            return SmtLibTerm.function("and", SmtLibSort.BOOL,
                parseClause(left), parseClause(right));
        }

        // Check for parentheses (atomic expression in parentheses)
        if (trimmed.startsWith("(") && trimmed.endsWith(")") && isBalancedParentheses(trimmed)) {
            // Remove outer parentheses and parse inner expression
            final String inner = trimmed.substring(1, trimmed.length() - 1).trim();
            return parseClause(inner);
        }

        // Try null check
        final Matcher nullMatcher = NULL_CHECK_PATTERN.matcher(trimmed);
        if (nullMatcher.matches()) {
            final String varName = nullMatcher.group(1);
            // Only a bare identifier is matched here; a dotted name such as "p.q != \null" reaches
            // no pattern and falls back to true.
            final SmtLibTerm var = SmtLibTerm.variable(varName + "_0", SmtLibSort.INT);
            final SmtLibTerm nullConst = SmtLibTerm.constant("0", SmtLibSort.INT);
            return SmtLibTerm.function("not", SmtLibSort.BOOL,
                SmtLibTerm.function("=", SmtLibSort.BOOL, var, nullConst));
        }

        // Try boolean true
        final Matcher boolTrueMatcher = BOOLEAN_TRUE_PATTERN.matcher(trimmed);
        if (boolTrueMatcher.matches()) {
            final String varName = boolTrueMatcher.group(1);
            return SmtLibTerm.variable(varName + "_0", SmtLibSort.BOOL);
        }

        // Try boolean false
        final Matcher boolFalseMatcher = BOOLEAN_FALSE_PATTERN.matcher(trimmed);
        if (boolFalseMatcher.matches()) {
            final String varName = boolFalseMatcher.group(1);
            return SmtLibTerm.function("not", SmtLibSort.BOOL,
                SmtLibTerm.variable(varName + "_0", SmtLibSort.BOOL));
        }

        // Try integer comparison
        final Matcher comparisonMatcher = COMPARISON_PATTERN.matcher(trimmed);
        if (comparisonMatcher.matches()) {
            final String left = comparisonMatcher.group(1);
            final String op = comparisonMatcher.group(2);
            final String right = comparisonMatcher.group(3);

            final SmtLibTerm leftTerm = parseOperand(left);
            final SmtLibTerm rightTerm = parseOperand(right);

            // The ACSL operator text is used as the SMT function name directly; this works because
            // >=, >, <= and < have the same spelling in both.
            return SmtLibTerm.function(op, SmtLibSort.BOOL, leftTerm, rightTerm);
        }

        // Try equality (x == value)
        final Matcher equalityMatcher = EQUALITY_PATTERN.matcher(trimmed);
        if (equalityMatcher.matches()) {
            final String left = equalityMatcher.group(1);
            final String right = equalityMatcher.group(2);

            final SmtLibTerm leftTerm = parseOperand(left);
            final SmtLibTerm rightTerm = parseOperand(right);

            return SmtLibTerm.function("=", SmtLibSort.BOOL, leftTerm, rightTerm);
        }

        // Fallback: assume true (can't parse)
        LOGGER.warning("Unrecognized ACSL pattern: " + trimmed + " - assuming true");
        return SmtLibTerm.constant("true", SmtLibSort.BOOL);
    }

    /**
     * Parses an operand (variable or constant).
     *
     * @param operand the operand string (e.g., "age", "5", "count")
     * @return SmtLibTerm representing the operand
     */
    private @NonNull SmtLibTerm parseOperand(final @NonNull String operand) {
        final String trimmed = operand.trim();

        // Check if it's an integer literal
        if (trimmed.matches("-?\\d+")) {
            return SmtLibTerm.constant(trimmed, SmtLibSort.INT);
        }

        // Check if it's a boolean literal
        if (trimmed.equals("true") || trimmed.equals("false")) {
            return SmtLibTerm.constant(trimmed, SmtLibSort.BOOL);
        }

        // Otherwise, treat as variable (assume Int sort for comparisons)
        return SmtLibTerm.variable(trimmed + "_0", SmtLibSort.INT);
    }

    /**
     * Finds the position of an operator at the top level (not inside parentheses).
     *
     * <p>This is crucial for correct precedence handling. We scan left-to-right
     * and skip operators that are inside parentheses.</p>
     *
     * @param expr the expression to search
     * @param operator the operator to find (e.g., "&&", "||")
     * @return the index of the last top-level occurrence of the operator, or -1 if not found
     */
    private int findTopLevelOperator(final @NonNull String expr, final @NonNull String operator) {
        int depth = 0;
        int lastIndex = -1;

        // The scan stops operator.length() - 1 chars before the end, so a trailing "(" or ")" in
        // that tail is not counted, which is harmless because no operator can start there.
        for (int i = 0; i <= expr.length() - operator.length(); i++) {
            final char c = expr.charAt(i);

            // Track parentheses depth
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                // Depth can go negative on a stray ")"; after that no operator is reported,
                // because the depth == 0 test fails.
                depth--;
            } else if (depth == 0) {
                // At top level, check for operator
                if (expr.startsWith(operator, i)) {
                    lastIndex = i;
                    // For left-to-right parsing, keep finding the last one
                    // (we'll split on the last operator to preserve left associativity)
                }
            }
        }

        return lastIndex;
    }

    /**
     * Checks if parentheses in an expression are balanced.
     *
     * @param expr the expression to check
     * @return true if parentheses are balanced
     */
    private boolean isBalancedParentheses(final @NonNull String expr) {
        if (!expr.startsWith("(") || !expr.endsWith(")")) {
            return false;
        }

        int depth = 0;
        for (int i = 0; i < expr.length(); i++) {
            final char c = expr.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                // If depth reaches 0 before end, the initial ( was closed early
                if (depth == 0 && i < expr.length() - 1) {
                    return false;
                }
            }
        }

        return depth == 0;
    }
}
