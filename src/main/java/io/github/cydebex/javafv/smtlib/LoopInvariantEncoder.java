package io.github.cydebex.javafv.smtlib;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Encodes {@code loop invariant} clauses into SMT-LIB assertions for loop verification.
 *
 * <p><b>Supported Invariant Forms:</b>
 * <pre>{@code
 * // Variable bounds
 * loop invariant 0 <= i <= n;
 * loop invariant 0 <= i < n;
 *
 * // Comparisons
 * loop invariant i >= 0;
 * loop invariant j <= arr.length;
 *
 * // Quantifiers
 * loop invariant \exists integer k; arr[k] == target;
 *
 * // Conjunctions
 * loop invariant 0 <= i <= n && sum >= 0;
 *
 * // Disjunctions
 * loop invariant i == 0 || arr[i] >= 0;
 * loop invariant (x > 0 && y > 0) || (x < 0 && y < 0);
 *
 * // Implications
 * loop invariant i < n ==> arr[i] >= 0;
 * }</pre>
 *
 * <p>{@code loop assigns} and {@code loop variant} clauses are skipped.
 *
 * <p><b>SSA Integration:</b> Invariants reference program variables which must be
 * SSA-encoded. The encoder works with the SSA encoding layer to ensure consistent
 * variable versioning throughout loop verification.
 *
 * <p><b>Named Assertions:</b> Supports optional named assertions for debugging invariant
 * violations via {@code (get-unsat-core)}. Names follow pattern: {@code loop_inv_1},
 * {@code loop_inv_2}, etc.
 *
 * <p><b>Thread Safety:</b> This class is not thread-safe. Each verification task should
 * use its own encoder instance.
 */
public final class LoopInvariantEncoder {

  private static final Logger LOGGER = Logger.getLogger(LoopInvariantEncoder.class.getName());

  /**
   * Pattern to extract invariant expression from a loop invariant clause.
   * Format: "loop invariant <expression>;" (the trailing semicolon is optional).
   */
  private static final Pattern INVARIANT_PREFIX_PATTERN =
      Pattern.compile("^loop\\s+invariant\\s+(.+);?$");

  /**
   * Pattern to detect loop assigns clauses (should be skipped).
   */
  private static final Pattern ASSIGNS_PATTERN =
      Pattern.compile("^loop\\s+assigns\\s+.+;?$");

  /** Pattern to detect {@code loop variant} clauses, which are skipped. */
  private static final Pattern VARIANT_PATTERN =
      Pattern.compile("^loop\\s+variant\\s+.+;?$");

  /**
   * Pattern to extract array length expressions.
   * Format: "array_name.length"
   */
  private static final Pattern ARRAY_LENGTH_PATTERN =
      Pattern.compile("^(\\w+)\\.length$");

  /**
   * Pattern to extract array subscript expressions.
   * Format: "array_name[index]"
   */
  private static final Pattern ARRAY_SUBSCRIPT_PATTERN =
      Pattern.compile("^(\\w+)\\[(.+)]$");

  /**
   * Pattern for universal quantifiers: "\forall type var; body".
   * Group 1: type, group 2: bound variable, group 3: body.
   */
  private static final Pattern FORALL_PATTERN =
      Pattern.compile("^\\\\forall\\s+(\\w+)\\s+(\\w+)\\s*;\\s*(.+)$");

  private static final Pattern EXISTS_PATTERN =
      Pattern.compile("^\\\\exists\\s+(\\w+)\\s+(\\w+)\\s*;\\s*(.+)$");

  /**
   * Pattern for chained bounds: {@code lower <= var <= upper}.
   * Group 1: lower bound expression
   * Group 2: variable expression
   * Group 3: upper bound expression
   */
  private static final Pattern CHAINED_BOUNDS_PATTERN =
      Pattern.compile("^([\\w.]+)\\s*<=\\s*([\\w.]+)\\s*<=\\s*([\\w.]+)$");

  /**
   * Pattern for chained bounds with strict upper bound: lower <= var < upper.
   */
  private static final Pattern CHAINED_BOUNDS_LT_PATTERN =
      Pattern.compile("^([\\w.]+)\\s*<=\\s*([\\w.]+)\\s*<\\s*([\\w.]+)$");

  /**
   * Pattern to match comparison operators: >=, >, <=, <, ==, !=
   */
  private static final Pattern COMPARISON_PATTERN =
      Pattern.compile("^(.+?)\\s*(>=|>|<=|<|==|!=)\\s*(.+)$");

  private final SmtLibBuilder builder;
  private final SSAEncoder ssaEncoder;
  private final boolean useNamedAssertions;
  /**
   * Starts at 1 and is never reset, so one encoder reused across loops keeps numbering upward.
   */
  private int assertionCounter = 1;

  /**
   * Creates a new loop invariant encoder.
   *
   * @param builder the SMT-LIB builder to add assertions to
   * @param ssaEncoder the SSA encoder for managing program variables
   * @param useNamedAssertions if true, generates named assertions for debugging
   */
  public LoopInvariantEncoder(@NonNull SmtLibBuilder builder, @NonNull SSAEncoder ssaEncoder,
      boolean useNamedAssertions) {
    this.builder = Objects.requireNonNull(builder, "builder must not be null");
    this.ssaEncoder = Objects.requireNonNull(ssaEncoder, "ssaEncoder must not be null");
    this.useNamedAssertions = useNamedAssertions;
  }

  /**
   * Encode a loop invariant at a specific SSA version map without modifying the builder.
   * <p>
   * Invariants can be encoded at arbitrary SSA versions. Unlike {@link #encodeInvariant(String)},
   * this method does NOT add assertions to the builder - it only returns the encoded term.
   * </p>
   *
   * @param invariantExpr the invariant expression (e.g., "i >= 0 && i < n")
   * @param versionMap map from variable names to SSA version numbers
   * @return the encoded SMT-LIB term representing the invariant at the given versions
   * @throws NullPointerException if any argument is null
   * @throws IllegalArgumentException if invariant expression is malformed
   */
  public @NonNull SmtLibTerm encodeAtVersion(@NonNull String invariantExpr,
      java.util.@NonNull Map<String, Integer> versionMap) {
    Objects.requireNonNull(invariantExpr, "invariantExpr must not be null");
    Objects.requireNonNull(versionMap, "versionMap must not be null");

    return parseWithVersionMap(invariantExpr.trim(), versionMap);
  }

  /**
   * Extract all variable names referenced in an invariant expression.
   * <p>
   * This method recursively analyzes the invariant expression and extracts all
   * variable identifiers (e.g., "i", "n", "arr_length" for "arr.length", "arr" for "arr[i]").
   * Used to determine which SSA versions need to be in the version map for encoding.
   * </p>
   *
   * @param invariantExpr the invariant expression to analyze
   * @return an unmodifiable set of variable names referenced in the invariant
   * @throws NullPointerException if expression is null
   */
  public java.util.@NonNull Set<String> extractVariables(@NonNull String invariantExpr) {
    Objects.requireNonNull(invariantExpr, "invariantExpr must not be null");

    Set<String> variables = new HashSet<>();
    extractVariablesRecursive(invariantExpr.trim(), variables);
    return java.util.Collections.unmodifiableSet(variables);
  }

  /**
   * Loop phases at which an invariant can be encoded.
   */
  public enum LoopPhase {
    /** Entry phase: before the first iteration */
    ENTRY,

    /** Iteration start phase: at the start of an iteration */
    ITERATION_START,

    /** Iteration end phase: at the end of an iteration */
    ITERATION_END,

    /** Exit phase: after loop exit */
    EXIT
  }

  /**
   * Encode an invariant for a specific loop phase.
   * <p>
   * The variables referenced by the invariant are collected, each is mapped to the
   * SSA version chosen for the phase, and the invariant is encoded at those versions.
   * </p>
   *
   * @param invariantExpr the loop invariant expression (e.g., "i >= 0 && i < n")
   * @param phase the loop phase determining which SSA versions to use
   * @param encoder the SSAEncoder instance to query for version numbers
   * @return the encoded SMT-LIB term representing the invariant at the specified phase
   * @throws NullPointerException if any argument is null
   * @throws IllegalArgumentException if invariant expression is malformed
   */
  public @NonNull SmtLibTerm encodeForPhase(@NonNull String invariantExpr,
                                             @NonNull LoopPhase phase,
                                             @NonNull SSAEncoder encoder) {
    Objects.requireNonNull(invariantExpr, "invariantExpr must not be null");
    Objects.requireNonNull(phase, "phase must not be null");
    Objects.requireNonNull(encoder, "encoder must not be null");

    // Extract variables from invariant expression
    Set<String> variables = extractVariables(invariantExpr);

    // Build version map based on phase
    java.util.Map<String, Integer> versionMap = new java.util.HashMap<>();
    // Every referenced name gets an explicit entry, so getVersionedName never falls back to
    // version 0 for these variables.
    for (String varName : variables) {
      int version = getVersionForPhase(varName, phase, encoder);
      versionMap.put(varName, version);
    }

    // Encode invariant at selected versions
    return encodeAtVersion(invariantExpr, versionMap);
  }

  /**
   * Get the SSA version for a variable in the given loop phase.
   * <p>
   * Every phase currently uses the encoder's current version number for the variable.
   * </p>
   *
   * @param varName the variable name
   * @param phase the loop phase
   * @param encoder the SSAEncoder instance
   * @return the SSA version number appropriate for the phase
   * @throws IllegalArgumentException if phase is unrecognized
   */
  private int getVersionForPhase(@NonNull String varName,
                                  @NonNull LoopPhase phase,
                                  @NonNull SSAEncoder encoder) {
    // All phases currently resolve to the same current version, so the phase has no effect on the
    // result; a distinct phase must change its own case here.
    switch (phase) {
      case ENTRY:
        // Use current version for ENTRY phase
        return encoder.getCurrentVersionNumber(varName);

      case ITERATION_START:
        // Use current version - invariant encoded at iteration-start SSA versions
        return encoder.getCurrentVersionNumber(varName);

      case ITERATION_END:
        // Use current version - invariant encoded at iteration-end SSA versions
        return encoder.getCurrentVersionNumber(varName);

      case EXIT:
        // Use current version
        return encoder.getCurrentVersionNumber(varName);

      default:
        throw new IllegalArgumentException("Unknown phase: " + phase);
    }
  }

  /**
   * Recursively extract variable names from an expression.
   * <p>
   * Handles the supported expression forms:
   * </p>
   * <ul>
   * <li>Simple variables: "i", "n"</li>
   * <li>Array length: "arr.length" → extracts "arr_length"</li>
   * <li>Array subscripts: "arr[i]" → extracts "arr" and "i"</li>
   * <li>Comparisons: "i < n" → extracts "i" and "n"</li>
   * <li>Quantifiers: extracts from the body</li>
   * <li>Implications: extracts from antecedent and consequent</li>
   * <li>Logical operators: extracts from left and right operands</li>
   * <li>Parentheses: unwraps and processes inner expression</li>
   * </ul>
   *
   * @param expr the expression to analyze
   * @param variables accumulator set for extracted variable names
   */
  private void extractVariablesRecursive(@NonNull String expr, @NonNull Set<String> variables) {
    String trimmed = expr.trim();

    if (trimmed.isEmpty()) {
      return;
    }

    // Extract from array length expressions: arr.length
    Matcher arrayLengthMatcher = ARRAY_LENGTH_PATTERN.matcher(trimmed);
    if (arrayLengthMatcher.matches()) {
      String arrayName = arrayLengthMatcher.group(1);
      // Records "arr_length" rather than "arr" so the key matches the name
      // parseOperandWithVersions looks up for "arr.length"; both must build the same name or the
      // length would fall back to version 0.
      variables.add(arrayName + "_length");
      return;
    }

    // Extract from array subscript expressions: arr[i]
    Matcher arraySubMatcher = ARRAY_SUBSCRIPT_PATTERN.matcher(trimmed);
    if (arraySubMatcher.matches()) {
      String arrayName = arraySubMatcher.group(1);
      String indexExpr = arraySubMatcher.group(2).trim();
      // The array name itself is recorded so its SSA version can be looked up when encoding
      // "select" terms.
      variables.add(arrayName);
      extractVariablesRecursive(indexExpr, variables);
      return;
    }

    // Simple variable (identifier)
    if (trimmed.matches("[a-zA-Z_]\\w*")) {
      variables.add(trimmed);
      return;
    }

    // Numeric literal - no variables
    if (trimmed.matches("-?\\d+")) {
      return;
    }

    // Parenthesized expression - unwrap and process
    if (trimmed.startsWith("(") && findMatchingParen(trimmed, 0) == trimmed.length() - 1) {
      extractVariablesRecursive(trimmed.substring(1, trimmed.length() - 1).trim(), variables);
      return;
    }

    // Binary operators - process both sides, lowest precedence first
    List<String> operators = Arrays.asList("==>", "||", "&&");

    for (String op : operators) {
      int idx = findOperatorOutsideParens(trimmed, op);
      if (idx >= 0) {
        extractVariablesRecursive(trimmed.substring(0, idx).trim(), variables);
        extractVariablesRecursive(trimmed.substring(idx + op.length()).trim(), variables);
        return;
      }
    }

    // Unary NOT
    if (trimmed.startsWith("!")) {
      extractVariablesRecursive(trimmed.substring(1).trim(), variables);
      return;
    }

    // Comparison operators
    Matcher comparisonMatcher = COMPARISON_PATTERN.matcher(trimmed);

    if (comparisonMatcher.matches()) {
      extractVariablesRecursive(comparisonMatcher.group(1).trim(), variables);
      extractVariablesRecursive(comparisonMatcher.group(3).trim(), variables);
      return;
    }

    // Chained bounds: lower <= var <= upper
    Matcher chainedMatcher = CHAINED_BOUNDS_PATTERN.matcher(trimmed);
    if (chainedMatcher.matches()) {
      extractVariablesRecursive(chainedMatcher.group(1).trim(), variables);
      extractVariablesRecursive(chainedMatcher.group(2).trim(), variables);
      extractVariablesRecursive(chainedMatcher.group(3).trim(), variables);
      return;
    }

    // Chained bounds with strict upper: lower <= var < upper
    Matcher chainedLtMatcher = CHAINED_BOUNDS_LT_PATTERN.matcher(trimmed);
    if (chainedLtMatcher.matches()) {
      extractVariablesRecursive(chainedLtMatcher.group(1).trim(), variables);
      extractVariablesRecursive(chainedLtMatcher.group(2).trim(), variables);
      extractVariablesRecursive(chainedLtMatcher.group(3).trim(), variables);
      return;
    }

    // Universal quantifier: \forall type var; body
    Matcher forallMatcher = FORALL_PATTERN.matcher(trimmed);
    if (forallMatcher.matches()) {
      // Extract from body only
      extractVariablesRecursive(forallMatcher.group(3).trim(), variables);
      return;
    }

    // Existential quantifier: \exists type var; body
    Matcher existsMatcher = EXISTS_PATTERN.matcher(trimmed);
    if (existsMatcher.matches()) {
      // Extract from body only
      extractVariablesRecursive(existsMatcher.group(3).trim(), variables);
      return;
    }
  }

  /**
   * Parse invariant expression with explicit version map (no SSA lookups).
   * <p>
   * This is similar to {@link #parseInvariantExpression(String)} but accepts
   * a custom version map for SSA index selection instead of querying SSAEncoder.
   * </p>
   *
   * @param expr the expression to parse
   * @param versionMap map from variable names to SSA version numbers
   * @return the parsed SMT-LIB term
   * @throws IllegalArgumentException if expression is malformed
   */
  private @NonNull SmtLibTerm parseWithVersionMap(@NonNull String expr,
      java.util.@NonNull Map<String, Integer> versionMap) {
    String trimmed = expr.trim();
    if (trimmed.isEmpty()) {
      throw new IllegalArgumentException("Empty invariant expression");
    }

    // Handle implication: lowest precedence
    return parseImplicationWithVersions(trimmed, versionMap);
  }

  /**
   * Parse implication with version map: expr1 ==> expr2
   *
   * @param expr the expression
   * @param versionMap the version map for SSA index selection
   * @return the parsed term
   */
  private @NonNull SmtLibTerm parseImplicationWithVersions(@NonNull String expr,
      java.util.@NonNull Map<String, Integer> versionMap) {
    // Implication takes the first top-level "==>" and recurses on the right, so "a ==> b ==> c"
    // becomes (=> a (=> b c)), right-associative.
    int idx = findOperatorOutsideParens(expr, "==>");
    if (idx >= 0) {
      String left = expr.substring(0, idx).trim();
      String right = expr.substring(idx + 3).trim();
      SmtLibTerm leftTerm = parseDisjunctionWithVersions(left, versionMap);
      SmtLibTerm rightTerm = parseImplicationWithVersions(right, versionMap);
      return SmtLibTerm.function("=>", SmtLibSort.BOOL, leftTerm, rightTerm);
    }
    return parseDisjunctionWithVersions(expr, versionMap);
  }

  /**
   * Parse disjunction with version map: expr1 || expr2 || ...
   *
   * @param expr the expression
   * @param versionMap the version map for SSA index selection
   * @return the parsed term
   */
  private @NonNull SmtLibTerm parseDisjunctionWithVersions(@NonNull String expr,
      java.util.@NonNull Map<String, Integer> versionMap) {
    // The last "||" is used so the left part recurses as a disjunction and the right part is a
    // single conjunction, keeping "||" below "&&" in precedence.
    int idx = findLastOperatorOutsideParens(expr, "||");
    if (idx >= 0) {
      String left = expr.substring(0, idx).trim();
      String right = expr.substring(idx + 2).trim();
      SmtLibTerm leftTerm = parseDisjunctionWithVersions(left, versionMap);
      SmtLibTerm rightTerm = parseConjunctionWithVersions(right, versionMap);
      return SmtLibTerm.function("or", SmtLibSort.BOOL, leftTerm, rightTerm);
    }
    return parseConjunctionWithVersions(expr, versionMap);
  }

  /**
   * Parse conjunction with version map: expr1 && expr2 && ...
   *
   * @param expr the expression
   * @param versionMap the version map for SSA index selection
   * @return the parsed term
   */
  private @NonNull SmtLibTerm parseConjunctionWithVersions(@NonNull String expr,
      java.util.@NonNull Map<String, Integer> versionMap) {
    int idx = findLastOperatorOutsideParens(expr, "&&");
    if (idx >= 0) {
      String left = expr.substring(0, idx).trim();
      String right = expr.substring(idx + 2).trim();
      SmtLibTerm leftTerm = parseConjunctionWithVersions(left, versionMap);
      SmtLibTerm rightTerm = parseUnaryWithVersions(right, versionMap);
      return SmtLibTerm.function("and", SmtLibSort.BOOL, leftTerm, rightTerm);
    }
    return parseUnaryWithVersions(expr, versionMap);
  }

  /**
   * Parse unary expressions with version map: !expr, (expr), quantifiers, comparisons.
   *
   * @param expr the expression
   * @param versionMap the version map for SSA index selection
   * @return the parsed term
   */
  private @NonNull SmtLibTerm parseUnaryWithVersions(@NonNull String expr,
      java.util.@NonNull Map<String, Integer> versionMap) {
    String trimmed = expr.trim();

    // Parentheses
    if (trimmed.startsWith("(") && findMatchingParen(trimmed, 0) == trimmed.length() - 1) {
      return parseImplicationWithVersions(trimmed.substring(1, trimmed.length() - 1).trim(),
          versionMap);
    }

    // NOT operator
    if (trimmed.startsWith("!")) {
      String inner = trimmed.substring(1).trim();
      SmtLibTerm innerTerm = parseUnaryWithVersions(inner, versionMap);
      return SmtLibTerm.function("not", SmtLibSort.BOOL, innerTerm);
    }

    // Universal quantifier: \forall type var; body
    Matcher forallMatcher = FORALL_PATTERN.matcher(trimmed);
    if (forallMatcher.matches()) {
      return parseQuantifierWithVersions("forall", forallMatcher, versionMap);
    }

    // Existential quantifier: \exists type var; body
    Matcher existsMatcher = EXISTS_PATTERN.matcher(trimmed);
    if (existsMatcher.matches()) {
      return parseQuantifierWithVersions("exists", existsMatcher, versionMap);
    }

    // Comparison expression
    return parseComparisonWithVersions(trimmed, versionMap);
  }

  /**
   * Parse quantifier expression with version map.
   *
   * @param quantifier "forall" or "exists"
   * @param matcher the pattern matcher with groups: type, var, body
   * @param versionMap the version map for SSA index selection
   * @return the parsed quantifier term as SMT-LIB string (raw)
   */
  private @NonNull SmtLibTerm parseQuantifierWithVersions(@NonNull String quantifier,
      @NonNull Matcher matcher, java.util.@NonNull Map<String, Integer> versionMap) {

    String type = matcher.group(1);
    String varName = matcher.group(2);
    String body = matcher.group(3).trim();

    // Map type to sort
    SmtLibSort sort = mapTypeToSort(type);

    // Parse body with the version map
    SmtLibTerm bodyTerm = parseImplicationWithVersions(body, versionMap);

    // Build quantifier term as raw SMT-LIB text
    String sortStr = sort.toSmtLib();
    // The quantifier is emitted as raw text, so the body is encoded before the binder exists; a
    // bound variable like "k" inside the body goes through the ordinary variable path and is
    // emitted versioned (e.g. "k_0"), so the binder uses that same versioned name.
    String quantifiedSmtLib = "(" + quantifier + " ((" + getVersionedName(varName, versionMap)
        + " " + sortStr + ")) " + bodyTerm.toSmtLib() + ")";

    // RawSmtLibTerm carries the prebuilt text; its toSmtLib returns the string as given rather
    // than rendering children.
    return new RawSmtLibTerm(quantifiedSmtLib, SmtLibSort.BOOL);
  }

  /**
   * Parse comparison expression with version map.
   *
   * @param expr the comparison expression
   * @param versionMap the version map for SSA index selection
   * @return the parsed comparison term
   */
  private @NonNull SmtLibTerm parseComparisonWithVersions(@NonNull String expr,
      java.util.@NonNull Map<String, Integer> versionMap) {

    String trimmed = expr.trim();

    // Check for chained bounds first: lower <= var <= upper
    Matcher chainedMatcher = CHAINED_BOUNDS_PATTERN.matcher(trimmed);
    if (chainedMatcher.matches()) {
      String lower = chainedMatcher.group(1);
      String var = chainedMatcher.group(2);
      String upper = chainedMatcher.group(3);

      // Parse each operand
      SmtLibTerm lowerTerm = parseOperandWithVersions(lower, versionMap);
      SmtLibTerm varTerm = parseOperandWithVersions(var, versionMap);
      SmtLibTerm upperTerm = parseOperandWithVersions(upper, versionMap);

      // Build: (and (<= lower var) (<= var upper))
      SmtLibTerm lowerBound = SmtLibTerm.function("<=", SmtLibSort.BOOL, lowerTerm, varTerm);
      SmtLibTerm upperBound = SmtLibTerm.function("<=", SmtLibSort.BOOL, varTerm, upperTerm);

      return SmtLibTerm.function("and", SmtLibSort.BOOL, lowerBound, upperBound);
    }

    // Check for chained bounds with strict upper: lower <= var < upper
    Matcher chainedLtMatcher = CHAINED_BOUNDS_LT_PATTERN.matcher(trimmed);
    if (chainedLtMatcher.matches()) {
      String lower = chainedLtMatcher.group(1);
      String var = chainedLtMatcher.group(2);
      String upper = chainedLtMatcher.group(3);

      // Parse each operand
      SmtLibTerm lowerTerm = parseOperandWithVersions(lower, versionMap);
      SmtLibTerm varTerm = parseOperandWithVersions(var, versionMap);
      SmtLibTerm upperTerm = parseOperandWithVersions(upper, versionMap);

      // Build: (and (<= lower var) (< var upper))
      SmtLibTerm lowerBound = SmtLibTerm.function("<=", SmtLibSort.BOOL, lowerTerm, varTerm);
      SmtLibTerm upperBound = SmtLibTerm.function("<", SmtLibSort.BOOL, varTerm, upperTerm);

      return SmtLibTerm.function("and", SmtLibSort.BOOL, lowerBound, upperBound);
    }

    // Try to match comparison operator
    Matcher comparisonMatcher = COMPARISON_PATTERN.matcher(trimmed);
    if (comparisonMatcher.matches()) {
      String left = comparisonMatcher.group(1).trim();
      String op = comparisonMatcher.group(2);
      String right = comparisonMatcher.group(3).trim();

      // Parse left and right operands
      SmtLibTerm leftTerm = parseOperandWithVersions(left, versionMap);
      SmtLibTerm rightTerm = parseOperandWithVersions(right, versionMap);

      // Map operator to SMT-LIB
      String smtOp;
      switch (op) {
        case "==":
          smtOp = "=";
          break;
        case "!=":
          smtOp = "distinct";
          break;
        default:
          smtOp = op; // >, >=, <, <=
      }

      return SmtLibTerm.function(smtOp, SmtLibSort.BOOL, leftTerm, rightTerm);
    }

    // No comparison operator - must be simple operand
    return parseOperandWithVersions(trimmed, versionMap);
  }

  /**
   * Parse operand with version map: variables, literals, array expressions.
   *
   * @param operand the operand expression
   * @param versionMap the version map for SSA index selection
   * @return the parsed operand as SMT-LIB term
   * @throws IllegalArgumentException if operand is malformed
   */
  private @NonNull SmtLibTerm parseOperandWithVersions(@NonNull String operand,
      java.util.@NonNull Map<String, Integer> versionMap) {

    String trimmed = operand.trim();

    // Parentheses
    if (trimmed.startsWith("(") && findMatchingParen(trimmed, 0) == trimmed.length() - 1) {
      return parseImplicationWithVersions(trimmed.substring(1, trimmed.length() - 1).trim(),
          versionMap);
    }

    // Numeric literal
    if (trimmed.matches("-?\\d+")) {
      // Only optional-minus integer literals are accepted; decimals or other forms fail below as
      // unrecognized operands.
      return SmtLibTerm.constant(trimmed, SmtLibSort.INT);
    }

    // Array subscript: arr[index]
    Matcher arraySubMatcher = ARRAY_SUBSCRIPT_PATTERN.matcher(trimmed);
    if (arraySubMatcher.matches()) {
      String arrayName = arraySubMatcher.group(1);
      String indexExpr = arraySubMatcher.group(2).trim();

      // Get SSA name for array using version map
      String ssaArrayName = getVersionedName(arrayName, versionMap);
      // Arrays are always typed Int to Int here, regardless of the element type in the source.
      SmtLibTerm arrayTerm = SmtLibTerm.variable(ssaArrayName, SmtLibSort.array(SmtLibSort.INT,
          SmtLibSort.INT));

      // Parse index expression
      SmtLibTerm indexTerm = parseOperandWithVersions(indexExpr, versionMap);

      return SmtLibTerm.function("select", SmtLibSort.INT, arrayTerm, indexTerm);
    }

    // Array length: arr.length
    Matcher arrayLengthMatcher = ARRAY_LENGTH_PATTERN.matcher(trimmed);
    if (arrayLengthMatcher.matches()) {
      String arrayName = arrayLengthMatcher.group(1);
      String lengthVar = arrayName + "_length";

      // Get SSA name using version map
      String ssaName = getVersionedName(lengthVar, versionMap);
      return SmtLibTerm.variable(ssaName, SmtLibSort.INT);
    }

    // Simple variable
    if (trimmed.matches("[a-zA-Z_]\\w*")) {
      String ssaName = getVersionedName(trimmed, versionMap);
      return SmtLibTerm.variable(ssaName, SmtLibSort.INT);
    }

    // Arithmetic like "n - 1" reaches here and is rejected, since no operand form accepts
    // operators.
    throw new IllegalArgumentException(
        "Unrecognized invariant operand: " + trimmed);
  }

  /**
   * Get versioned variable name using version map.
   *
   * @param varName the base variable name
   * @param versionMap the version map for SSA index selection
   * @return the versioned name (e.g., "x_1"); version 0 if the variable is not in the map
   */
  private @NonNull String getVersionedName(@NonNull String varName,
      java.util.@NonNull Map<String, Integer> versionMap) {
    // Variables absent from the map get version 0, so "i" encodes as "i_0"; a map {i=3} gives
    // "i_3".
    int version = versionMap.getOrDefault(varName, 0);
    return varName + "_" + version;
  }

  /**
   * Encodes a list of loop invariants into SMT-LIB assertions.
   *
   * <p>Each invariant is processed using {@link #encodeInvariant(String)}. All encoded
   * assertions are automatically added to the SmtLibBuilder. Null or blank entries are skipped.
   *
   * @param invariants the list of loop invariant clauses
   * @throws NullPointerException if invariants is null
   * @throws IllegalArgumentException if any invariant has unsupported syntax
   */
  public void encode(@NonNull List<String> invariants) {
    Objects.requireNonNull(invariants, "invariants must not be null");

    for (String clause : invariants) {
      // Null or blank entries are skipped so one empty slot does not abort the whole list; other
      // entries may still throw.
      if (clause == null || clause.trim().isEmpty()) {
        LOGGER.fine("Skipping null or empty clause");
        continue;
      }
      encodeInvariant(clause.trim());
    }
  }

  /**
   * Encodes a single loop invariant into an SMT-LIB assertion.
   *
   * <p>The invariant expression is parsed, SSA versions are applied, and an assertion
   * is added to the builder. If {@code useNamedAssertions} is true, the assertion is
   * named with pattern {@code loop_inv_N}.
   *
   * <p><b>Supported Clause Formats:</b></p>
   * <ul>
   *   <li>{@code loop invariant <expr>;} - standard format</li>
   *   <li>{@code loop invariant <expr>} - without semicolon</li>
   * </ul>
   *
   * <p>{@code loop assigns} and {@code loop variant} clauses are skipped; blank clauses
   * are ignored.
   *
   * @param clause the invariant clause
   * @throws NullPointerException if clause is null
   * @throws IllegalArgumentException if clause has unsupported syntax
   */
  public void encodeInvariant(@NonNull String clause) {
    Objects.requireNonNull(clause, "clause must not be null");

    String trimmed = clause.trim();

    if (trimmed.isEmpty()) {
      return;
    }

    // Skip assigns clauses
    if (ASSIGNS_PATTERN.matcher(trimmed).matches()) {
      LOGGER.fine("Skipping loop assigns clause");
      return;
    }

    // Skip variant clauses — handled by LoopVariantEncoder
    if (VARIANT_PATTERN.matcher(trimmed).matches()) {
      LOGGER.fine("Skipping loop variant clause (handled by LoopVariantEncoder)");
      return;
    }

    // Extract invariant expression
    Matcher prefixMatcher = INVARIANT_PREFIX_PATTERN.matcher(trimmed);
    // Any clause not starting with "loop invariant" (after the skips above) is rejected.
    if (!prefixMatcher.matches()) {
      throw new IllegalArgumentException("Unrecognized loop clause format: " + trimmed);
    }

    String invariantExpr = prefixMatcher.group(1).trim();

    // Remove trailing semicolon if present
    if (invariantExpr.endsWith(";")) {
      invariantExpr = invariantExpr.substring(0, invariantExpr.length() - 1).trim();
    }

    // Parse invariant expression
    SmtLibTerm term = parseInvariantExpression(invariantExpr);

    // Add assertion (named or unnamed)
    addAssertion(term);
  }

  /**
   * Parse invariant expression with operator precedence.
   * <p>
   * Precedence order (lowest to highest):
   * <ol>
   *   <li>Implication (==>) - right associative</li>
   *   <li>Logical OR (||) - left associative</li>
   *   <li>Logical AND (&&) - left associative</li>
   *   <li>Unary NOT (!)</li>
   *   <li>Comparison (==, !=, &lt;, &lt;=, &gt;, &gt;=)</li>
   *   <li>Quantifiers (\forall, \exists)</li>
   *   <li>Parentheses</li>
   * </ol>
   * </p>
   *
   * @param expr the expression to parse
   * @return the parsed SMT-LIB term
   * @throws NullPointerException if expr is null
   * @throws IllegalArgumentException if expression is empty or malformed
   */
  @NonNull
  SmtLibTerm parseInvariantExpression(@NonNull String expr) {
    String trimmed = expr.trim();
    if (trimmed.isEmpty()) {
      throw new IllegalArgumentException("Empty invariant expression");
    }

    // Handle implication: lowest precedence
    return parseImplication(trimmed);
  }

  /**
   * Parse implication: expr1 ==> expr2
   */
  private @NonNull SmtLibTerm parseImplication(@NonNull String expr) {
    int idx = findOperatorOutsideParens(expr, "==>");
    if (idx >= 0) {
      String left = expr.substring(0, idx).trim();
      String right = expr.substring(idx + 3).trim();
      SmtLibTerm leftTerm = parseDisjunction(left);
      SmtLibTerm rightTerm = parseImplication(right); // Right associative
      return SmtLibTerm.function("=>", SmtLibSort.BOOL, leftTerm, rightTerm);
    }
    return parseDisjunction(expr);
  }

  /**
   * Parse disjunction: expr1 || expr2 || ...
   */
  private @NonNull SmtLibTerm parseDisjunction(@NonNull String expr) {
    int idx = findLastOperatorOutsideParens(expr, "||");
    if (idx >= 0) {
      String left = expr.substring(0, idx).trim();
      String right = expr.substring(idx + 2).trim();
      SmtLibTerm leftTerm = parseDisjunction(left);
      SmtLibTerm rightTerm = parseConjunction(right);
      return SmtLibTerm.function("or", SmtLibSort.BOOL, leftTerm, rightTerm);
    }
    return parseConjunction(expr);
  }

  /**
   * Parse conjunction: expr1 && expr2 && ...
   */
  private @NonNull SmtLibTerm parseConjunction(@NonNull String expr) {
    int idx = findLastOperatorOutsideParens(expr, "&&");
    if (idx >= 0) {
      String left = expr.substring(0, idx).trim();
      String right = expr.substring(idx + 2).trim();
      SmtLibTerm leftTerm = parseConjunction(left);
      SmtLibTerm rightTerm = parseUnary(right);
      return SmtLibTerm.function("and", SmtLibSort.BOOL, leftTerm, rightTerm);
    }
    return parseUnary(expr);
  }

  /**
   * Parse unary expressions: !expr, (expr), quantifiers, comparisons.
   */
  private @NonNull SmtLibTerm parseUnary(@NonNull String expr) {
    String trimmed = expr.trim();

    // Parentheses
    if (trimmed.startsWith("(") && findMatchingParen(trimmed, 0) == trimmed.length() - 1) {
      return parseImplication(trimmed.substring(1, trimmed.length() - 1).trim());
    }

    // NOT operator
    if (trimmed.startsWith("!")) {
      String inner = trimmed.substring(1).trim();
      SmtLibTerm innerTerm = parseUnary(inner);
      return SmtLibTerm.function("not", SmtLibSort.BOOL, innerTerm);
    }

    // Universal quantifier: \forall type var; body
    Matcher forallMatcher = FORALL_PATTERN.matcher(trimmed);
    if (forallMatcher.matches()) {
      return parseQuantifier("forall", forallMatcher);
    }

    // Existential quantifier: \exists type var; body
    Matcher existsMatcher = EXISTS_PATTERN.matcher(trimmed);
    if (existsMatcher.matches()) {
      return parseQuantifier("exists", existsMatcher);
    }

    // Comparison expression
    return parseComparison(trimmed);
  }

  /**
   * Parse quantifier expression.
   *
   * @param quantifier "forall" or "exists"
   * @param matcher the pattern matcher with groups: type, var, body
   * @return the parsed quantifier term as SMT-LIB string
   */
  private @NonNull SmtLibTerm parseQuantifier(@NonNull String quantifier, @NonNull Matcher matcher) {
    String type = matcher.group(1);
    String varName = matcher.group(2);
    String body = matcher.group(3).trim();

    // Map type to sort
    SmtLibSort sort = mapTypeToSort(type);

    // Parse body (which may reference the bound variable)
    SmtLibTerm bodyTerm = parseImplication(body);

    // Build quantifier term as raw SMT-LIB text
    // Format: (forall ((k Int)) body) or (exists ((k Int)) body)
    String sortStr = sort.toSmtLib();
    String quantifiedSmtLib = "(" + quantifier + " ((" + ssaEncoder.getVersion(varName) + " "
        + sortStr + ")) " + bodyTerm.toSmtLib() + ")";

    return new RawSmtLibTerm(quantifiedSmtLib, SmtLibSort.BOOL);
  }

  /**
   * Parse comparison expression: operand1 op operand2, or chained bounds.
   *
   * @param expr the comparison expression
   * @return the parsed comparison term
   * @throws IllegalArgumentException if expression is malformed
   */
  private @NonNull SmtLibTerm parseComparison(@NonNull String expr) {
    String trimmed = expr.trim();

    // Check for chained bounds first: lower <= var <= upper
    Matcher chainedMatcher = CHAINED_BOUNDS_PATTERN.matcher(trimmed);
    if (chainedMatcher.matches()) {
      String lower = chainedMatcher.group(1);
      String var = chainedMatcher.group(2);
      String upper = chainedMatcher.group(3);

      // Parse each operand
      SmtLibTerm lowerTerm = parseOperand(lower);
      SmtLibTerm varTerm = parseOperand(var);
      SmtLibTerm upperTerm = parseOperand(upper);

      // Build: (and (<= lower var) (<= var upper))
      SmtLibTerm lowerBound = SmtLibTerm.function("<=", SmtLibSort.BOOL, lowerTerm, varTerm);
      SmtLibTerm upperBound = SmtLibTerm.function("<=", SmtLibSort.BOOL, varTerm, upperTerm);

      return SmtLibTerm.function("and", SmtLibSort.BOOL, lowerBound, upperBound);
    }

    // Check for chained bounds with strict upper: lower <= var < upper
    Matcher chainedLtMatcher = CHAINED_BOUNDS_LT_PATTERN.matcher(trimmed);
    if (chainedLtMatcher.matches()) {
      String lower = chainedLtMatcher.group(1);
      String var = chainedLtMatcher.group(2);
      String upper = chainedLtMatcher.group(3);

      // Parse each operand
      SmtLibTerm lowerTerm = parseOperand(lower);
      SmtLibTerm varTerm = parseOperand(var);
      SmtLibTerm upperTerm = parseOperand(upper);

      // Build: (and (<= lower var) (< var upper))
      SmtLibTerm lowerBound = SmtLibTerm.function("<=", SmtLibSort.BOOL, lowerTerm, varTerm);
      SmtLibTerm upperBound = SmtLibTerm.function("<", SmtLibSort.BOOL, varTerm, upperTerm);

      return SmtLibTerm.function("and", SmtLibSort.BOOL, lowerBound, upperBound);
    }

    // Try to match comparison operator
    Matcher comparisonMatcher = COMPARISON_PATTERN.matcher(trimmed);
    if (comparisonMatcher.matches()) {
      String left = comparisonMatcher.group(1).trim();
      String op = comparisonMatcher.group(2);
      String right = comparisonMatcher.group(3).trim();

      // Parse left and right operands
      SmtLibTerm leftTerm = parseOperand(left);
      SmtLibTerm rightTerm = parseOperand(right);

      // Map operator to SMT-LIB
      String smtOp;
      switch (op) {
        case "==":
          smtOp = "=";
          break;
        case "!=":
          smtOp = "distinct";
          break;
        default:
          smtOp = op; // >, >=, <, <=
      }

      return SmtLibTerm.function(smtOp, SmtLibSort.BOOL, leftTerm, rightTerm);
    }

    // No comparison operator - must be simple operand
    return parseOperand(trimmed);
  }

  /**
   * Parse operand: variables, literals, array expressions.
   *
   * @param operand the operand expression
   * @return the parsed operand as SMT-LIB term
   * @throws IllegalArgumentException if operand is malformed
   */
  private @NonNull SmtLibTerm parseOperand(@NonNull String operand) {
    String trimmed = operand.trim();

    // Parentheses
    if (trimmed.startsWith("(") && findMatchingParen(trimmed, 0) == trimmed.length() - 1) {
      return parseImplication(trimmed.substring(1, trimmed.length() - 1).trim());
    }

    // Numeric literal
    if (trimmed.matches("-?\\d+")) {
      return SmtLibTerm.constant(trimmed, SmtLibSort.INT);
    }

    // Array subscript: arr[index]
    Matcher arraySubMatcher = ARRAY_SUBSCRIPT_PATTERN.matcher(trimmed);
    if (arraySubMatcher.matches()) {
      String arrayName = arraySubMatcher.group(1);
      String indexExpr = arraySubMatcher.group(2).trim();

      // Get SSA name for array
      String ssaArrayName = ssaEncoder.getVersion(arrayName);
      SmtLibTerm arrayTerm = SmtLibTerm.variable(ssaArrayName, SmtLibSort.array(SmtLibSort.INT,
          SmtLibSort.INT));

      // Parse index expression
      SmtLibTerm indexTerm = parseOperand(indexExpr);

      return SmtLibTerm.function("select", SmtLibSort.INT, arrayTerm, indexTerm);
    }

    // Array length: arr.length
    Matcher arrayLengthMatcher = ARRAY_LENGTH_PATTERN.matcher(trimmed);
    if (arrayLengthMatcher.matches()) {
      String arrayName = arrayLengthMatcher.group(1);
      String lengthVar = arrayName + "_length";

      // Get SSA name
      String ssaName = ssaEncoder.getVersion(lengthVar);
      return SmtLibTerm.variable(ssaName, SmtLibSort.INT);
    }

    // Simple variable
    if (trimmed.matches("[a-zA-Z_]\\w*")) {
      String ssaName = ssaEncoder.getVersion(trimmed);
      return SmtLibTerm.variable(ssaName, SmtLibSort.INT);
    }

    throw new IllegalArgumentException(
        "Unrecognized invariant operand: " + trimmed);
  }

  /**
   * Map JML type names to SMT-LIB sorts.
   */
  private @NonNull SmtLibSort mapTypeToSort(@NonNull String type) {
    // Case-insensitive, so "Integer" and "INT" both map to Int.
    switch (type.toLowerCase()) {
      case "integer":
      case "int":
        return SmtLibSort.INT;
      case "boolean":
      case "bool":
        return SmtLibSort.BOOL;
      case "real":
      case "double":
      case "float":
        return SmtLibSort.REAL;
      default:
        throw new IllegalArgumentException("Unsupported quantifier type: " + type);
    }
  }

  /**
   * Find operator outside parentheses and brackets (returns first occurrence).
   */
  private int findOperatorOutsideParens(@NonNull String expr, @NonNull String operator) {
    int depth = 0;
    int bracketDepth = 0;

    // Scans only start positions where the whole operator still fits; a closing bracket or paren
    // in the final operator.length()-1 characters is never counted, which is harmless because no
    // operator can start there anyway.
    for (int i = 0; i <= expr.length() - operator.length(); i++) {
      char c = expr.charAt(i);

      if (c == '(') {
        depth++;
      } else if (c == ')') {
        depth--;
      } else if (c == '[') {
        bracketDepth++;
      } else if (c == ']') {
        bracketDepth--;
      } else if (depth == 0 && bracketDepth == 0) {
        // A top-level quantifier extends to the end of the expression
        if (expr.startsWith("\\forall", i) || expr.startsWith("\\exists", i)) {
          return -1;
        }
        // Check if operator starts at this position
        if (expr.startsWith(operator, i)) {
          return i;
        }
      }
    }

    return -1;
  }

  /**
   * Find operator outside parentheses and brackets (returns last occurrence for left-associativity).
   */
  private int findLastOperatorOutsideParens(@NonNull String expr, @NonNull String operator) {
    int depth = 0;
    int bracketDepth = 0;
    int lastIdx = -1;

    // Same scan as findOperatorOutsideParens but keeps the last hit, so "a && b && c" splits as
    // "(a && b)" and "c", giving left-associative nesting: (and (and a b) c).
    for (int i = 0; i <= expr.length() - operator.length(); i++) {
      char c = expr.charAt(i);

      if (c == '(') {
        depth++;
      } else if (c == ')') {
        depth--;
      } else if (c == '[') {
        bracketDepth++;
      } else if (c == ']') {
        bracketDepth--;
      } else if (depth == 0 && bracketDepth == 0) {
        // A top-level quantifier extends to the end of the expression
        if (expr.startsWith("\\forall", i) || expr.startsWith("\\exists", i)) {
          break;
        }
        // Check if operator starts at this position
        if (expr.startsWith(operator, i)) {
          lastIdx = i;
        }
      }
    }

    return lastIdx;
  }

  /**
   * Find matching closing parenthesis for opening parenthesis at index.
   */
  private int findMatchingParen(@NonNull String expr, int openIdx) {
    // Counts depth from openIdx, so the returned index is the paren that closes the one at
    // openIdx; returns -1 when it is never closed.
    int depth = 0;
    for (int i = openIdx; i < expr.length(); i++) {
      char c = expr.charAt(i);
      if (c == '(') {
        depth++;
      } else if (c == ')') {
        depth--;
        if (depth == 0) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Adds an assertion to the builder, using named assertions if configured.
   */
  private void addAssertion(@NonNull SmtLibTerm term) {
    // Names count from 1 per encoder instance and advance only for named assertions, giving
    // loop_inv_1, loop_inv_2 in call order.
    if (useNamedAssertions) {
      String name = "loop_inv_" + assertionCounter;
      builder.assertNamed(name, term);
      assertionCounter++;
    } else {
      builder.addAssert(term);
    }
  }

  /**
   * Raw SMT-LIB term wrapper for quantifier expressions.
   */
  private static final class RawSmtLibTerm extends SmtLibTerm {

    private final String smtLib;
    private final SmtLibSort sort;

    RawSmtLibTerm(@NonNull String smtLib, @NonNull SmtLibSort sort) {
      // The "__raw__" name and empty argument list are placeholders for the superclass; output
      // comes from the overridden toSmtLib.
      super("__raw__", sort, java.util.Collections.emptyList());
      this.smtLib = Objects.requireNonNull(smtLib);
      this.sort = Objects.requireNonNull(sort);
    }

    @Override
    public @NonNull String toSmtLib() {
      return smtLib;
    }

    @Override
    public @NonNull SmtLibSort getSort() {
      return sort;
    }
  }
}
