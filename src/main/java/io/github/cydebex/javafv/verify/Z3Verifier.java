package io.github.cydebex.javafv.verify;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.FuncDecl;
import com.microsoft.z3.Model;
import com.microsoft.z3.Solver;
import com.microsoft.z3.Status;
import com.microsoft.z3.Z3Exception;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thin wrapper over Z3 theorem prover for ACSL verification.
 *
 * <p>Z3 is a SMT (Satisfiability Modulo Theories) solver developed by Microsoft. We use it to verify
 * that ACSL loop invariants and assertions actually hold, rather than just being well-formed.
 *
 * <p><b>Usage:</b>
 *
 * <pre>{@code
 * Z3Verifier verifier = new Z3Verifier();
 * VerificationResult result = verifier.verify("loop invariant sum >= 0;");
 * verifier.close(); // Release Z3 resources
 * }</pre>
 *
 * <p><b>Thread Safety:</b> Z3 Context is not thread-safe. Create one Z3Verifier per thread.
 *
 * <p><b>Note:</b> This is a simplified implementation. Full ACSL parsing would require a grammar-
 * based parser. This handles basic predicates (comparisons, arithmetic).
 */
public final class Z3Verifier implements AutoCloseable {

  private static final Logger logger = LoggerFactory.getLogger(Z3Verifier.class);

  // ACSL comment pattern for extracting verification conditions
  private static final Pattern ACSL_COMMENT = Pattern.compile("/\\*@\\s*(.*?)\\s*\\*/", Pattern.DOTALL);

  /**
   * Each clause pattern stops at the first ';', so only the first clause of a given kind is
   * checked.
   */
  private static final Pattern LOOP_INVARIANT =
      Pattern.compile("loop\\s+invariant\\s+(.+?);");
  private static final Pattern ASSERTION =
      Pattern.compile("assert\\s+(.+?);");
  private static final Pattern REQUIRES =
      Pattern.compile("requires\\s+(.+?);");
  private static final Pattern ENSURES =
      Pattern.compile("ensures\\s+(.+?);");

  private final Context ctx;
  private final Solver solver;
  private boolean closed = false;

  public Z3Verifier() {
    this(5000); // 5 second timeout per check
  }

  /**
   * Creates a verifier whose solver checks stop after the given time.
   *
   * @param timeoutMillis timeout per check in milliseconds
   */
  public Z3Verifier(long timeoutMillis) {
    Map<String, String> cfg = new HashMap<>();
    cfg.put("model", "true"); // Request models (counterexamples)
    // Z3 takes the timeout in milliseconds. A check that runs past it comes back as UNKNOWN, not
    // as an exception.
    cfg.put("timeout", String.valueOf(timeoutMillis));

    this.ctx = new Context(cfg);
    this.solver = ctx.mkSolver();
  }

  /**
   * Verify an ACSL specification clause.
   *
   * @param acslSpec ACSL comment or clause
   * @return VerificationResult with status (PROVED/FAILED/UNKNOWN)
   */
  public @NonNull VerificationResult verify(@NonNull String acslSpec) {
    return verify("unknown", acslSpec);
  }

  /**
   * Verify an ACSL specification clause with method name.
   *
   * @param methodName method containing the ACSL
   * @param acslSpec ACSL comment or clause
   * @return VerificationResult with status (PROVED/FAILED/UNKNOWN)
   */
  public @NonNull VerificationResult verify(@NonNull String methodName, @NonNull String acslSpec) {
    Objects.requireNonNull(methodName, "methodName must not be null");
    Objects.requireNonNull(acslSpec, "acslSpec must not be null");
    if (closed) {
      throw new IllegalStateException("Verifier has been closed");
    }

    long startTime = System.currentTimeMillis();

    try {
      // 1. Extract ACSL from comment
      String acsl = extractACSL(acslSpec);
      if (acsl == null || acsl.isEmpty()) {
        return VerificationResult.syntaxError(
            methodName,
            acslSpec,
            "Empty or malformed ACSL specification",
            System.currentTimeMillis() - startTime);
      }

      // 2. Parse ACSL clause type and predicate
      String predicate = parseACSLClause(acsl);
      if (predicate == null) {
        return VerificationResult.syntaxError(
            methodName,
            acslSpec,
            "Unknown ACSL clause type",
            System.currentTimeMillis() - startTime);
      }

      // 3. Translate to Z3 constraints
      BoolExpr z3Expr = translateToZ3(predicate);
      if (z3Expr == null) {
        return VerificationResult.unknown(
            methodName, acslSpec, System.currentTimeMillis() - startTime);
      }

      // 4. Check with Z3
      return checkWithZ3(methodName, acslSpec, z3Expr, startTime);
    } catch (Z3Exception e) {
      logger.error("Z3 error during verification", e);
      return VerificationResult.syntaxError(
          methodName, acslSpec, "Z3 error: " + e.getMessage(), System.currentTimeMillis() - startTime);
    } catch (Exception e) {
      logger.error("Unexpected error during verification", e);
      return VerificationResult.unknown(
          methodName, acslSpec, System.currentTimeMillis() - startTime);
    }
  }

  /**
   * Extract ACSL text from comment.
   *
   * @param acslSpec ACSL comment or clause
   * @return Extracted ACSL, or the trimmed input if it holds no ACSL comment
   */
  private String extractACSL(String acslSpec) {
    Matcher matcher = ACSL_COMMENT.matcher(acslSpec);
    if (matcher.find()) {
      return matcher.group(1).trim();
    }
    return acslSpec.trim();
  }

  /**
   * Parse ACSL clause to extract predicate.
   *
   * @param acsl ACSL text
   * @return Predicate string, or null if not recognized
   */
  private String parseACSLClause(String acsl) {
    // Try loop invariant
    Matcher m = LOOP_INVARIANT.matcher(acsl);
    if (m.find()) {
      return m.group(1).trim();
    }

    // Try assertion
    m = ASSERTION.matcher(acsl);
    if (m.find()) {
      return m.group(1).trim();
    }

    // Try requires
    m = REQUIRES.matcher(acsl);
    if (m.find()) {
      return m.group(1).trim();
    }

    // Try ensures
    m = ENSURES.matcher(acsl);
    if (m.find()) {
      return m.group(1).trim();
    }

    return null;
  }

  /**
   * Translate ACSL predicate to Z3 boolean expression.
   *
   * <p>Supports basic predicates: comparisons, arithmetic. Does not support complex ACSL features
   * like quantifiers, array operations, etc.
   *
   * @param predicate ACSL predicate string
   * @return Z3 boolean expression, or null if translation failed
   */
  private BoolExpr translateToZ3(String predicate) {
    try {
      // Simple predicate parser (not full ACSL grammar)
      // Supports: x > 0, x >= 0, x == y, x <= y, x < y, x + y, x - y, x * y

      // This is a simplified implementation
      // Full implementation would use a proper ACSL parser
      return translatePredicate(predicate);
    } catch (Exception e) {
      logger.warn("Failed to translate predicate: {}", predicate, e);
      return null;
    }
  }

  /**
   * Translate simple arithmetic predicate to Z3.
   *
   * <p>Handles: ==>, ==, !=, <, <=, >, >=, &&, ||, !
   *
   * @param pred predicate string
   * @return Z3 boolean expression
   */
  private BoolExpr translatePredicate(String pred) {
    // Remove whitespace
    pred = pred.trim();

    // Handle parentheses
    if (isEnclosedInParens(pred)) {
      return translatePredicate(pred.substring(1, pred.length() - 1));
    }

    // Handle negation
    if (pred.startsWith("!")
        && findOperator(pred, "==>") < 0
        && findOperator(pred, "||") < 0
        && findOperator(pred, "&&") < 0) {
      String inner = pred.substring(1).trim();
      if (isEnclosedInParens(inner)) {
        inner = inner.substring(1, inner.length() - 1);
      }
      BoolExpr innerExpr = translatePredicate(inner);
      return innerExpr != null ? ctx.mkNot(innerExpr) : null;
    }

    // Handle implication
    int implPos = findOperator(pred, "==>");
    if (implPos >= 0) {
      String left = pred.substring(0, implPos).trim();
      String right = pred.substring(implPos + 3).trim();
      BoolExpr leftExpr = translatePredicate(left);
      BoolExpr rightExpr = translatePredicate(right);

      if (leftExpr != null && rightExpr != null) {
        return ctx.mkImplies(leftExpr, rightExpr);
      }
      return null;
    }

    // Handle logical OR
    int orPos = findOperator(pred, "||");
    if (orPos >= 0) {
      String left = pred.substring(0, orPos).trim();
      String right = pred.substring(orPos + 2).trim();

      BoolExpr leftExpr = translatePredicate(left);
      BoolExpr rightExpr = translatePredicate(right);

      if (leftExpr != null && rightExpr != null) {
        return ctx.mkOr(leftExpr, rightExpr);
      }
      return null;
    }

    // Handle logical AND
    int andPos = findOperator(pred, "&&");
    if (andPos >= 0) {
      String left = pred.substring(0, andPos).trim();
      String right = pred.substring(andPos + 2).trim();

      BoolExpr leftExpr = translatePredicate(left);
      BoolExpr rightExpr = translatePredicate(right);

      if (leftExpr != null && rightExpr != null) {
        return ctx.mkAnd(leftExpr, rightExpr);
      }
      return null;
    }

    // Handle comparisons
    BoolExpr comparison = translateComparison(pred);
    if (comparison != null) {
      return comparison;
    }

    // Handle array access (simplified)
    if (pred.contains("[")) {
      // Array operations are complex - skip for now
      logger.debug("Array access not fully supported: {}", pred);
      return null;
    }

    logger.debug("Unknown predicate format: {}", pred);
    return null;
  }

  /**
   * Check whether the whole string is wrapped in one matching pair of parentheses.
   *
   * @param s string to check
   * @return true if the opening parenthesis closes at the last character
   */
  private boolean isEnclosedInParens(String s) {
    if (!s.startsWith("(") || !s.endsWith(")")) {
      return false;
    }
    int depth = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '(') {
        depth++;
      } else if (c == ')') {
        depth--;
        if (depth == 0 && i < s.length() - 1) {
          return false;
        }
      }
    }
    return depth == 0;
  }

  /**
   * Find operator position (right to left for left-associativity).
   *
   * @param expr expression string
   * @param op operator to find
   * @return position, or -1 if not found
   */
  private int findOperator(String expr, String op) {
    int depth = 0;
    int opLen = op.length();

    for (int i = expr.length() - opLen; i >= 0; i--) {
      char c = expr.charAt(i);

      if (c == ')') {
        depth++;
      } else if (c == '(') {
        depth--;
      } else if (depth == 0) {
        if (expr.substring(i, i + opLen).equals(op)) {
          return i;
        }
      }
    }

    return -1;
  }

  /**
   * Translate comparison expression to Z3.
   *
   * @param expr comparison string (e.g., "x > 0", "y <= 10")
   * @return Z3 boolean expression, or null if not a comparison
   */
  private BoolExpr translateComparison(String expr) {
    // Try various comparison operators
    String[] ops = {"<=", ">=", "==", "!=", "<", ">"};

    for (String op : ops) {
      int pos = findOperator(expr, op);
      if (pos >= 0) {
        String left = expr.substring(0, pos).trim();
        String right = expr.substring(pos + op.length()).trim();

        ArithExpr leftExpr = translateArithExpr(left);
        ArithExpr rightExpr = translateArithExpr(right);

        if (leftExpr != null && rightExpr != null) {
          return switch (op) {
            case "<" -> ctx.mkLt(leftExpr, rightExpr);
            case "<=" -> ctx.mkLe(leftExpr, rightExpr);
            case ">" -> ctx.mkGt(leftExpr, rightExpr);
            case ">=" -> ctx.mkGe(leftExpr, rightExpr);
            case "==" -> ctx.mkEq(leftExpr, rightExpr);
            case "!=" -> ctx.mkNot(ctx.mkEq(leftExpr, rightExpr));
            default -> null;
          };
        }
      }
    }

    return null;
  }

  /**
   * Translate arithmetic expression to Z3.
   *
   * <p>Handles: +, -, *, variables, integers
   *
   * @param expr arithmetic expression string
   * @return Z3 arithmetic expression, or null if translation failed
   */
  private ArithExpr translateArithExpr(String expr) {
    // Operand sides arrive already trimmed, but recursion on sub-slices needs the trim again.
    expr = expr.trim();

    // Try integer literal
    try {
      int value = Integer.parseInt(expr);
      return ctx.mkInt(value);
    } catch (NumberFormatException e) {
      // Not an integer literal
    }

    // Handle binary operators
    int plusPos = findOperator(expr, "+");
    if (plusPos >= 0) {
      String left = expr.substring(0, plusPos).trim();
      String right = expr.substring(plusPos + 1).trim();

      ArithExpr leftExpr = translateArithExpr(left);
      ArithExpr rightExpr = translateArithExpr(right);

      if (leftExpr != null && rightExpr != null) {
        return ctx.mkAdd(leftExpr, rightExpr);
      }
    }

    int minusPos = findOperator(expr, "-");
    // A '-' at index 0 is a leading sign, not a binary minus, so it is not split.
    if (minusPos > 0) { // > 0 to avoid unary minus
      String left = expr.substring(0, minusPos).trim();
      String right = expr.substring(minusPos + 1).trim();

      ArithExpr leftExpr = translateArithExpr(left);
      ArithExpr rightExpr = translateArithExpr(right);

      if (leftExpr != null && rightExpr != null) {
        return ctx.mkSub(leftExpr, rightExpr);
      }
    }

    int multPos = findOperator(expr, "*");
    if (multPos >= 0) {
      String left = expr.substring(0, multPos).trim();
      String right = expr.substring(multPos + 1).trim();

      ArithExpr leftExpr = translateArithExpr(left);
      ArithExpr rightExpr = translateArithExpr(right);

      if (leftExpr != null && rightExpr != null) {
        return ctx.mkMul(leftExpr, rightExpr);
      }
    }

    // Handle parentheses
    if (expr.startsWith("(") && expr.endsWith(")")) {
      return translateArithExpr(expr.substring(1, expr.length() - 1));
    }

    // Handle variables (simplified - assume int sort)
    if (expr.matches("[a-zA-Z_][a-zA-Z0-9_]*")) {
      return ctx.mkIntConst(expr);
    }

    return null;
  }

  /**
   * Check Z3 expression for satisfiability.
   *
   * <p>If the predicate is NEGATED and is UNSATISFIABLE, then the original predicate is always true
   * (PROVED).
   *
   * <p>If the negated predicate is SATISFIABLE, then there exists a counterexample (FAILED).
   *
   * @param methodName method name
   * @param acslSpec original ACSL spec
   * @param expr Z3 boolean expression
   * @param startTime verification start time
   * @return VerificationResult
   */
  private VerificationResult checkWithZ3(
      String methodName, String acslSpec, BoolExpr expr, long startTime) {

    // Reset clears assertions left by an earlier call. Without it, a previous negated predicate
    // would constrain this check.
    solver.reset();

    // Negate the expression (we want to prove it always holds)
    BoolExpr notExpr = ctx.mkNot(expr);
    solver.add(notExpr);

    Status status = solver.check();
    long elapsedTime = System.currentTimeMillis() - startTime;

    return switch (status) {
      case UNSATISFIABLE ->
          // Negation is unsatisfiable => original is always true => PROVED
          VerificationResult.proved(methodName, acslSpec, elapsedTime);

      // A model exists only after a SATISFIABLE check, so the counterexample is read here and
      // nowhere else.
      case SATISFIABLE -> {
        // Negation is satisfiable => we found a counterexample => FAILED
        Model model = solver.getModel();
        String counterexample = extractCounterexample(model);
        yield VerificationResult.failed(methodName, acslSpec, counterexample, elapsedTime);
      }

      case UNKNOWN ->
          // Z3 couldn't determine => UNKNOWN
          VerificationResult.unknown(methodName, acslSpec, elapsedTime);
    };
  }

  /**
   * Extract counterexample from Z3 model.
   *
   * @param model Z3 model
   * @return counterexample string
   */
  private String extractCounterexample(Model model) {
    // Output example: for "x > 0" refuted with x = 0, the text is "x = 0". Several constants are
    // joined as "x = 0, y = -1".
    StringBuilder sb = new StringBuilder();

    // Extract variable assignments from model
    FuncDecl<?>[] decls = model.getConstDecls();
    for (int i = 0; i < decls.length; i++) {
      if (i > 0) sb.append(", ");
      FuncDecl<?> decl = decls[i];
      sb.append(decl.getName()).append(" = ");
      sb.append(model.getConstInterp(decl));
    }

    // A predicate with no variables, such as "1 > 2", has no constants in its model, hence the
    // fallback text.
    return sb.length() > 0 ? sb.toString() : "no variable assignments";
  }

  @Override
  public void close() {
    // Repeat calls do nothing, so close() is idempotent. verify() refuses to run once closed is
    // set.
    if (!closed) {
      if (solver != null) {
        solver.reset();
      }
      if (ctx != null) {
        ctx.close();
      }
      closed = true;
    }
  }
}
