package io.github.cydebex.javafv.smtlib;

import io.github.cydebex.javafv.analyzer.PostconditionInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Encodes method postconditions from {@code @Ensures} clauses into SMT-LIB2 terms.
 * <p>
 * This encoder transforms JML postcondition clauses into SMT-LIB2 assertions with SSA
 * (Static Single Assignment) versioning, enabling verification that methods satisfy
 * their postconditions.
 * <p>
 * <b>Supported JML Syntax:</b>
 * <ul>
 *   <li>{@code \result} - Return value (mapped to variable {@code result})</li>
 *   <li>{@code \old(var)} - Pre-state value (mapped to version 0 of the variable)</li>
 *   <li>{@code \null} - Null reference literal</li>
 *   <li>{@code \true}, {@code \false} - Boolean literals</li>
 *   <li>Comparison operators: {@code >=, >, <=, <, ==, !=}</li>
 *   <li>Logical operators: {@code &&} (and), {@code ||} (or)</li>
 *   <li>Arithmetic: {@code +, -, *, /}</li>
 * </ul>
 * <p>
 * <b>Example Transformations:</b>
 * <table border="1">
 *   <caption>JML to SMT-LIB2 Mappings</caption>
 *   <tr><th>JML Clause</th><th>SMT-LIB2 Output</th></tr>
 *   <tr><td>{@code \result != null}</td><td>{@code (not (= result 0))}</td></tr>
 *   <tr><td>{@code \result == \old(x) + 1}</td><td>{@code (= result (+ x_0 1))}</td></tr>
 *   <tr><td>{@code balance >= \old(balance)}</td><td>{@code (>= balance_1 balance_0)}</td></tr>
 * </table>
 * <p>
 * <b>SSA Integration:</b>
 * This encoder uses {@link SSAEncoder} to handle variable versioning:
 * <ul>
 *   <li>Current versions are queried via {@link SSAEncoder#getCurrentVersionName(String)}</li>
 *   <li>Old values use version 0: {@code x_0}</li>
 *   <li>Result variable is named {@code result}</li>
 * </ul>
 * <p>
 * Thread safety: NOT thread-safe. Each instance should be used by a single thread.
 *
 * @see PostconditionInfo
 * @see SSAEncoder
 * @see SmtLibBuilder
 */
public final class PostconditionEncoder {

    /** Logger for this class */
    private static final Logger LOGGER = Logger.getLogger(PostconditionEncoder.class.getName());

    /** Result variable name */
    private static final String RESULT_VAR = "result";

    /** Temporary placeholder for \result during parsing */
    private static final String RESULT_MARKER = "_RESULT_";

    /** Temporary placeholder prefix for \old(x) during parsing */
    private static final String OLD_PREFIX = "_OLD_";

    /** Temporary placeholder suffix for \old(x) during parsing */
    private static final String OLD_SUFFIX = "_";

    /**
     * Pattern to match \old(varName) expressions.
     * Captures variable name in group 1.
     */
    private static final Pattern OLD_PATTERN = Pattern.compile("\\\\old\\(([a-zA-Z_][a-zA-Z0-9_]*)\\)");

    /**
     * Pattern to match \result keyword.
     */
    private static final Pattern RESULT_PATTERN = Pattern.compile("\\\\result");

    /**
     * Pattern to match \null keyword.
     */
    private static final Pattern NULL_PATTERN = Pattern.compile("\\\\null");

    /**
     * Pattern to match \true keyword.
     */
    private static final Pattern TRUE_PATTERN = Pattern.compile("\\\\true");

    /**
     * Pattern to match \false keyword.
     */
    private static final Pattern FALSE_PATTERN = Pattern.compile("\\\\false");

    /**
     * Pattern to match comparison expressions: expr op expr.
     * Captures left operand (group 1), operator (group 2), right operand (group 3).
     */
    private static final Pattern COMPARISON_PATTERN = Pattern.compile(
        "([^<>=!&|]+)\\s*(>=|>|<=|<|==|!=)\\s*(.+)");

    /**
     * Pattern to match logical AND expressions: expr && expr.
     */
    private static final Pattern CONJUNCTION_PATTERN = Pattern.compile("(.+)&&(.+)");

    /**
     * Pattern to match logical OR expressions: expr || expr.
     */
    private static final Pattern DISJUNCTION_PATTERN = Pattern.compile("(.+)\\|\\|(.+)");

    /** SMT-LIB2 builder for generating output */
    private final SmtLibBuilder builder;

    /** SSA encoder for variable versioning */
    private final SSAEncoder ssaEncoder;

    /** Sort to use for the result variable */
    private final SmtLibSort resultSort;

    /** Flag to track if result variable has been declared */
    private boolean resultDeclared = false;

    /**
     * Constructs a PostconditionEncoder with the given dependencies.
     *
     * @param builder the SMT-LIB2 builder for output generation
     * @param ssaEncoder the SSA encoder for variable versioning
     * @param resultSort the sort to use for the {@code \result} variable
     * @throws NullPointerException if any parameter is null
     */
    public PostconditionEncoder(
            final @NonNull SmtLibBuilder builder,
            final @NonNull SSAEncoder ssaEncoder,
            final @NonNull SmtLibSort resultSort) {
        this.builder = Objects.requireNonNull(builder, "builder");
        this.ssaEncoder = Objects.requireNonNull(ssaEncoder, "ssaEncoder");
        this.resultSort = Objects.requireNonNull(resultSort, "resultSort");
    }

    /**
     * Encodes a postcondition into an SMT-LIB2 term.
     * <p>
     * This method parses all {@code @Ensures} clauses from the PostconditionInfo
     * and combines them into a single conjunction (and/aggregate expression).
     * <p>
     * <b>Processing Steps:</b>
     * <ol>
     *   <li>For each ensures clause, parse and transform to SMT-LIB2</li>
     *   <li>Map \result to the variable {@code result}</li>
     *   <li>Map \old(x) to version 0 of x</li>
     *   <li>Map current references to current SSA version</li>
     *   <li>Combine all clauses with and operator</li>
     * </ol>
     * <p>
     * Empty postconditions return {@code true} (no constraints).
     *
     * @param info the postcondition information to encode
     * @return the SMT-LIB2 term representing all postcondition clauses
     * @throws IllegalArgumentException if info is null
     */
    public @NonNull SmtLibTerm encode(final @NonNull PostconditionInfo info) {
        // This throws IllegalArgumentException rather than the NullPointerException used
        // elsewhere, to match the documented contract.
        if (info == null) {
            throw new IllegalArgumentException("PostconditionInfo cannot be null");
        }

        final List<String> clauses = info.getEnsuresClauses();

        // Handle empty postcondition
        if (clauses.isEmpty()) {
            return SmtLibTerm.constant("true", SmtLibSort.BOOL);
        }

        // Encode each clause
        final List<SmtLibTerm> terms = new ArrayList<>();
        for (final String clause : clauses) {
            if (clause == null || clause.trim().isEmpty()) {
                LOGGER.fine("Skipping empty clause");
                continue;
            }

            final SmtLibTerm term = encodeClause(clause);
            // Only add non-trivial terms (skip true constants if we have other terms)
            if (!"true".equals(term.getName()) || terms.isEmpty()) {
                terms.add(term);
            }
        }

        // If all clauses were empty/trivial, return true
        if (terms.isEmpty()) {
            return SmtLibTerm.constant("true", SmtLibSort.BOOL);
        }

        // Single clause - return it directly
        if (terms.size() == 1) {
            return terms.get(0);
        }

        // Multiple clauses - combine with 'and' using SmtLibTerm.function
        return SmtLibTerm.function("and", SmtLibSort.BOOL, terms.toArray(new SmtLibTerm[0]));
    }

    /**
     * Encodes a single postcondition clause into an SMT-LIB2 term.
     * <p>
     * This is a public API for encoding individual postcondition clauses without
     * creating a full PostconditionInfo.
     * <p>
     * <b>Supported Syntax:</b>
     * <ul>
     *   <li>{@code \result} - Result variable</li>
     *   <li>{@code \old(x)} - Pre-state value</li>
     *   <li>{@code \null} - Null literal</li>
     *   <li>{@code \true}, {@code \false} - Boolean literals</li>
     *   <li>Comparison: {@code >=, <=, >, <, ==, !=}</li>
     *   <li>Logical: {@code &&, ||}</li>
     *   <li>Arithmetic: {@code +, -, *, /}</li>
     * </ul>
     *
     * @param clause the postcondition clause text
     * @return the SMT-LIB2 term representing the clause
     * @throws NullPointerException if clause is null
     */
    public @NonNull SmtLibTerm encodeClause(final @NonNull String clause) {
        Objects.requireNonNull(clause, "clause");

        if (clause.trim().isEmpty()) {
            return SmtLibTerm.constant("true", SmtLibSort.BOOL);
        }

        // Pre-process: replace \result and \old(x) with placeholders
        String processed = preProcess(clause);
        return parseClause(processed);
    }

    /**
     * Pre-processes a clause to replace JML constructs with placeholders.
     *
     * @param clause the original clause
     * @return the processed clause with placeholders
     */
    private String preProcess(final String clause) {
        String result = clause;

        // Replace \result with placeholder
        result = RESULT_PATTERN.matcher(result).replaceAll(RESULT_MARKER);

        // Replace \old(x) with placeholders
        final Matcher oldMatcher = OLD_PATTERN.matcher(result);
        final StringBuffer sb = new StringBuffer();
        while (oldMatcher.find()) {
            final String varName = oldMatcher.group(1);
            // Names matched by OLD_PATTERN contain only letters, digits and underscores, so no '$'
            // or '\\' reaches appendReplacement; \old(x) becomes _OLD_x_.
            oldMatcher.appendReplacement(sb, OLD_PREFIX + varName + OLD_SUFFIX);
        }
        oldMatcher.appendTail(sb);
        result = sb.toString();

        // Replace \null and other literals
        result = NULL_PATTERN.matcher(result).replaceAll("null");
        result = TRUE_PATTERN.matcher(result).replaceAll("true");
        result = FALSE_PATTERN.matcher(result).replaceAll("false");

        return result;
    }

    /**
     * Parses a pre-processed clause into an SMT-LIB2 term.
     *
     * @param clause the pre-processed clause
     * @return the SMT-LIB2 term
     */
    SmtLibTerm parseClause(String clause) {
        clause = clause.trim();

        // Check for disjunction (||)
        final Matcher disjMatcher = DISJUNCTION_PATTERN.matcher(clause);
        if (disjMatcher.matches()) {
            final String left = disjMatcher.group(1).trim();
            final String right = disjMatcher.group(2).trim();
            final SmtLibTerm leftTerm = parseClause(left);
            final SmtLibTerm rightTerm = parseClause(right);
            return SmtLibTerm.function("or", SmtLibSort.BOOL, leftTerm, rightTerm);
        }

        // Check for conjunction (&&)
        final Matcher conjMatcher = CONJUNCTION_PATTERN.matcher(clause);
        if (conjMatcher.matches()) {
            final String left = conjMatcher.group(1).trim();
            final String right = conjMatcher.group(2).trim();
            final SmtLibTerm leftTerm = parseClause(left);
            final SmtLibTerm rightTerm = parseClause(right);
            return SmtLibTerm.function("and", SmtLibSort.BOOL, leftTerm, rightTerm);
        }

        // Check for comparison
        final Matcher compMatcher = COMPARISON_PATTERN.matcher(clause);
        // The left group cannot contain comparison or logic characters, so the split happens at
        // the first comparison operator, and any later comparison stays inside the right operand.
        if (compMatcher.matches()) {
            final String left = compMatcher.group(1).trim();
            final String op = compMatcher.group(2).trim();
            final String right = compMatcher.group(3).trim();
            final SmtLibTerm leftTerm = parseExpression(left);
            final SmtLibTerm rightTerm = parseExpression(right);
            return createComparison(op, leftTerm, rightTerm);
        }

        // If no pattern matched, this is a warning case
        LOGGER.warning("Unrecognized postcondition pattern: " + clause);
        // An unparsed clause becomes true, so it adds no constraint instead of failing.
        return SmtLibTerm.constant("true", SmtLibSort.BOOL);
    }

    /**
     * Parses a simple expression (variable, constant, or simple arithmetic).
     *
     * @param expr the expression text
     * @return the SMT-LIB2 term
     */
    private SmtLibTerm parseExpression(String expr) {
        expr = expr.trim();

        // Handle \result placeholder
        if (expr.equals(RESULT_MARKER)) {
            return SmtLibTerm.variable(RESULT_VAR, resultSort);
        }

        // Handle \old(x) placeholder
        if (expr.startsWith(OLD_PREFIX) && expr.endsWith(OLD_SUFFIX) && expr.matches("[a-zA-Z0-9_]+")) {
            final String varName = expr.substring(
                OLD_PREFIX.length(),
                expr.length() - OLD_SUFFIX.length());

            // Pre-state value is version 0
            final String ssaName = varName + "_0";
            return SmtLibTerm.variable(ssaName, inferSort(varName));
        }

        // Handle literals
        if (expr.equals("null")) {
            // References, the result included, are declared with the fallback sort Int, where
            // null is 0; no "null" constant is declared.
            return SmtLibTerm.constant("0", SmtLibSort.INT);
        }
        if (expr.equals("true")) {
            return SmtLibTerm.constant("true", SmtLibSort.BOOL);
        }
        if (expr.equals("false")) {
            return SmtLibTerm.constant("false", SmtLibSort.BOOL);
        }
        if (expr.matches("-?\\d+")) {
            return SmtLibTerm.constant(expr, SmtLibSort.INT);
        }

        // Check for arithmetic operators
        if (expr.contains("+")) {
            return parseArithmetic(expr, "+");
        }
        // A leading minus is left out here so that a negative operand is not split at index 0;
        // "-5" is already caught by the integer check above.
        if (expr.contains("-") && !expr.startsWith("-")) {
            return parseArithmetic(expr, "-");
        }
        if (expr.contains("*") && expr.lastIndexOf('*') > expr.lastIndexOf('/')) {
            return parseArithmetic(expr, "*");
        }
        if (expr.contains("/")) {
            return parseArithmetic(expr, "/");
        }

        // Must be a variable reference - use current SSA version
        final String currentVersion = ssaEncoder.getCurrentVersionName(expr);
        return SmtLibTerm.variable(currentVersion, inferSort(expr));
    }

    /**
     * Parses an arithmetic expression.
     *
     * @param expr the expression text
     * @param operator the operator (+, -, *, /)
     * @return the SMT-LIB2 term
     */
    private SmtLibTerm parseArithmetic(final String expr, final String operator) {
        // Splitting at the last occurrence makes the operator left-associative, for example
        // "a-b-c" becomes (- (- a b) c).
        final int opIndex = expr.lastIndexOf(operator);  // Use last occurrence for left-associativity
        if (opIndex == -1 || (opIndex == 0 && operator.equals("-"))) {
            // Operator not found or is a unary minus at the start
            // Treat as variable or single-operand expression
            return parseExpression(expr.replace(operator, "").trim());
        }

        final String left = expr.substring(0, opIndex).trim();
        final String right = expr.substring(opIndex + 1).trim();

        final SmtLibTerm leftTerm = parseExpression(left);
        final SmtLibTerm rightTerm = parseExpression(right);

        // The arithmetic term always gets sort INT, whatever the sorts of its operands.
        return SmtLibTerm.function(operator.equals("/") ? "div" : operator, SmtLibSort.INT, leftTerm, rightTerm);
    }

    /**
     * Creates a comparison term from two operands.
     *
     * @param op the operator (>=, >, <=, <, ==, !=)
     * @param left the left operand
     * @param right the right operand
     * @return the comparison term
     */
    private SmtLibTerm createComparison(final String op, final SmtLibTerm left, final SmtLibTerm right) {
        // Handle boolean equality: x == true → x, x == false → (not x)
        if (op.equals("==") && left.getSort() == SmtLibSort.BOOL && right.getSort() == SmtLibSort.BOOL) {
            if ("true".equals(right.getName())) {
                // x == true → x
                return left;
            } else if ("false".equals(right.getName())) {
                // x == false → (not x)
                return SmtLibTerm.function("not", SmtLibSort.BOOL, left);
            }
        }

        final String smtOp = switch (op) {
            case ">=" -> ">=";
            case ">" -> ">";
            case "<=" -> "<=";
            case "<" -> "<";
            case "==" -> "=";
            case "!=" -> {
                // != is not a direct SMT-LIB2 operator, so we need to negate =
                yield "not";
            }
            default -> throw new IllegalArgumentException("Unknown operator: " + op);
        };

        // != is built as (not (= l r)); the "not" from the switch above is not used for it.
        if (op.equals("!=")) {
            final SmtLibTerm eqTerm = SmtLibTerm.function("=", SmtLibSort.BOOL, left, right);
            return SmtLibTerm.function("not", SmtLibSort.BOOL, eqTerm);
        }

        return SmtLibTerm.function(smtOp, SmtLibSort.BOOL, left, right);
    }

    /**
     * Infers the SMT-LIB2 sort for a variable based on its name.
     * <p>
     * This is a naming heuristic.
     *
     * @param varName the variable name
     * @return the inferred sort (defaults to INT)
     */
    private SmtLibSort inferSort(final String varName) {
        // Heuristic: check common naming patterns
        if (varName.startsWith("is") || varName.startsWith("has") ||
            varName.equals("flag") || varName.equals("closed")) {
            return SmtLibSort.BOOL;
        }
        // Default to INT
        return SmtLibSort.INT;
    }

    /**
     * Creates the {@code result} variable declaration in the SMT-LIB2 output.
     * <p>
     * This method should be called once before encoding any postconditions that
     * use {@code \result}. It declares the constant {@code result} with the
     * result sort.
     * <p>
     * <b>Side Effect:</b> Declares the constant {@code result} via the builder
     * <p>
     * Subsequent calls are ignored (result is declared only once).
     */
    public void createResultVariable() {
        // The flag keeps the declare-const from being emitted twice on one instance; it does not
        // know about declarations of "result" made elsewhere in the builder.
        if (!resultDeclared) {
            builder.declareConst(RESULT_VAR, resultSort);
            resultDeclared = true;
        }
    }
}
