package io.github.cydebex.javafv.solver.z3;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.FuncDecl;
import com.microsoft.z3.Model;
import com.microsoft.z3.Solver;
import com.microsoft.z3.Status;
import com.microsoft.z3.Z3Exception;

import io.github.cydebex.javafv.verify.SourceMappedResult;
import io.github.cydebex.javafv.verify.VerificationResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Package-private Z3 verifier that accepts raw SMT-LIB2 input.
 *
 * Internal implementation detail - not part of public API.
 * Uses Z3's parseSMTLIB2String() to parse input, negates the conjunction of
 * all assertions, checks satisfiability, extracts models and unsat cores.
 *
 * <ul>
 *   <li>A single Context and Solver are kept for the verifier lifetime.</li>
 *   <li>Configurable timeout with default 5000ms.</li>
 *   <li>Parse errors and Z3 errors are returned as results instead of thrown.</li>
 * </ul>
 *
 * <p><b>Usage Pattern:</b></p>
 * <pre>{@code
 * try (SmtLibZ3Verifier verifier = new SmtLibZ3Verifier(5000)) {
 *     SourceMappedResult result = verifier.verify(smtInput);
 * }
 * }</pre>
 *
 * <p>The solver is reset at the start of each check, so assertions from a
 * previous verify() call do not carry over.</p>
 *
 * <p><b>Thread Safety:</b> NOT thread-safe. Each thread should create its own
 * verifier instance OR synchronize access externally.</p>
 */
final class SmtLibZ3Verifier implements AutoCloseable {
  private static final Logger logger = LoggerFactory.getLogger(SmtLibZ3Verifier.class);
  private final Context ctx;
  private final Solver solver;
  private boolean closed = false;
  private final long timeoutMillis;
  // True: check the negated conjunction (PROVED = asserts valid). False: check the asserts as
  // given, like the CLI solvers (PROVED = asserts unsatisfiable, sat = counterexample).
  private final boolean negateGoal;

  // Field for storing assertion locations (name -> location mapping)
  private final Map<String, SourceMappedResult.SourceLocation> assertionLocations;

  // Unsat core of the most recent proved verification
  private @NonNull List<String> lastUnsatCore = List.of();

  // Track name for the negated goal assertion (used during unsat core extraction)
  private static final String NEGATED_GOAL_TRACK_NAME = "negated_goal";

  /**
   * Package-private constructor with default 5000ms timeout.
   *
   * Initializes Z3 Context and Solver once for reuse across multiple verify() calls.
   *
   * <p><b>Resource Management:</b> Callers must call close() (or use
   * try-with-resources) to release the Z3 Context.</p>
   */
  SmtLibZ3Verifier() {
    this(5000);
  }

  /**
   * Package-private constructor with configurable timeout.
   *
   * Initializes Z3 Context and Solver with specified timeout.
   *
   * <p><b>Resource Management:</b> Callers must call close() (or use
   * try-with-resources) to release the Z3 Context.</p>
   *
   * @param timeoutMillis timeout in milliseconds, must be non-negative
   * @throws IllegalArgumentException if timeoutMillis is negative
   */
  SmtLibZ3Verifier(final long timeoutMillis) {
    this(timeoutMillis, true);
  }

  /**
   * Package-private constructor choosing how the assertions are read.
   *
   * @param timeoutMillis timeout in milliseconds, must be non-negative
   * @param negateGoal true to check the negated conjunction of the assertions, false to check
   *        the assertions as given (unsat = PROVED, sat = FAILED with counterexample)
   * @throws IllegalArgumentException if timeoutMillis is negative
   */
  SmtLibZ3Verifier(final long timeoutMillis, final boolean negateGoal) {
    this.negateGoal = negateGoal;
    if (timeoutMillis < 0) {
      throw new IllegalArgumentException(
          "timeoutMillis must be non-negative: " + timeoutMillis
      );
    }

    this.timeoutMillis = timeoutMillis;

    assertionLocations = new HashMap<>();

    // Configure Z3 with model production, timeout and unsat cores
    final Map<String, String> cfg = new HashMap<>();
    cfg.put("model", "true");
    // Zero is accepted by the constructor and passed through as-is to Z3.
    cfg.put("timeout", String.valueOf(timeoutMillis));
    // Needed so getUnsatCore can answer after assertAndTrack; without it core extraction below
    // fails with a Z3Exception.
    cfg.put("unsat_core", "true");

    // Z3 Context and Solver initialized once for reuse
    ctx = new Context(cfg);
    solver = ctx.mkSolver();
  }

  /**
   * Verifies the given SMT-LIB2 input string.
   *
   * Parses the input, negates the conjunction of all assertions, checks SAT/UNSAT,
   * and returns appropriate SourceMappedResult.
   *
   * @param smtLibInput the SMT-LIB2 input string, must not be null
   * @return SourceMappedResult with status (PROVED, FAILED, UNKNOWN, SYNTAX_ERROR)
   * @throws NullPointerException if input is null
   * @throws IllegalStateException if the verifier has been closed
   */
  @NonNull SourceMappedResult verify(final @NonNull String smtLibInput) {
    return verifyWithLocations(smtLibInput, Collections.emptyMap());
  }

  /**
   * Verifies the given SMT-LIB2 input string with location tracking.
   *
   * Parses the input, negates the conjunction of all assertions, checks SAT/UNSAT,
   * and returns SourceMappedResult with source location mapping.
   *
   * <p>The given locations are added to the registered assertion locations.
   * Parse errors and Z3 errors are returned as SYNTAX_ERROR, other exceptions
   * as UNKNOWN.</p>
   *
   * @param smtLibInput the SMT-LIB2 input string, must not be null
   * @param locations assertion name to source location mapping, must not be null
   * @return SourceMappedResult with status and source location (PROVED, FAILED, UNKNOWN, SYNTAX_ERROR)
   * @throws NullPointerException if smtLibInput or locations is null
   * @throws IllegalStateException if the verifier has been closed
   */
  @NonNull SourceMappedResult verifyWithLocations(
      final @NonNull String smtLibInput,
      final @NonNull Map<String, SourceMappedResult.SourceLocation> locations
  ) {
    Objects.requireNonNull(smtLibInput, "smtLibInput must not be null");
    Objects.requireNonNull(locations, "locations must not be null");

    // Prevents use after close
    if (closed) {
      throw new IllegalStateException("Verifier has been closed");
    }

    // Reset unsat core at start of each verification
    lastUnsatCore = List.of();

    final long startTime = System.currentTimeMillis();

    // Locations accumulate over calls and are never removed except by close, so names from earlier
    // inputs can still match.
    assertionLocations.putAll(locations);

    try {
      // Parse SMT-LIB input using Z3's SMTLIB2 parser
      final BoolExpr[] assertions = parseSmtLib(smtLibInput);

      // Parse failure or no assertions yields a SYNTAX_ERROR result
      if (assertions == null || assertions.length == 0) {
        final VerificationResult baseResult = VerificationResult.syntaxError(
            "unknown",
            smtLibInput,
            "Failed to parse SMT-LIB input",
            System.currentTimeMillis() - startTime
        );
        return SourceMappedResult.fromVerificationResult(baseResult);
      }

      return checkSatisfiability(assertions, startTime);

    } catch (final Z3Exception e) {
      // Z3 errors are reported as SYNTAX_ERROR instead of thrown
      logger.error("Z3 error during verification", e);
      final VerificationResult baseResult = VerificationResult.syntaxError(
          "unknown",
          smtLibInput,
          "Z3 error: " + e.getMessage(),
          System.currentTimeMillis() - startTime
      );
      return SourceMappedResult.fromVerificationResult(baseResult);
    } catch (final Exception e) {
      logger.error("Unexpected error during verification", e);
      final VerificationResult baseResult = VerificationResult.unknown(
          "unknown",
          smtLibInput,
          System.currentTimeMillis() - startTime
      );
      return SourceMappedResult.fromVerificationResult(baseResult);
    }
  }

  /**
   * Register a source location for an assertion.
   *
   * @param assertionName the SMT assertion identifier
   * @param location the source location
   * @throws NullPointerException if assertionName or location is null
   */
  void registerAssertionLocation(
      final @NonNull String assertionName,
      final SourceMappedResult.@NonNull SourceLocation location
  ) {
    Objects.requireNonNull(assertionName, "assertionName must not be null");
    Objects.requireNonNull(location, "location must not be null");
    assertionLocations.put(assertionName, location);
  }

  /**
   * Parses SMT-LIB input string and returns assertions array.
   *
   * <p>Catches parse exceptions and returns null instead of throwing.</p>
   *
   * @param input SMT-LIB2 input string, must not be null
   * @return array of parsed assertions, or null if parsing fails
   */
  private BoolExpr[] parseSmtLib(final @NonNull String input) {
    try {
      // Use Z3's parseSMTLIB2String with null arrays (no prelude)
      // This parses all assertions in the input
      final BoolExpr[] assertions = ctx.parseSMTLIB2String(
          input,
          null,  // sortNames - no custom sorts
          null,  // sorts - no custom sorts
          null,  // declNames - no custom functions
          null   // decls - no custom functions
      );
      logger.debug("Parsed {} assertions from SMT-LIB input", assertions.length);
      return assertions;

    } catch (final Z3Exception e) {
      logger.warn("Failed to parse SMT-LIB input", e);
      // Null signals a parse failure to the caller, which turns it into a SYNTAX_ERROR result.
      return null;
    }
  }

  /**
   * Checks satisfiability of the negated conjunction of assertions.
   *
   * <p>The solver is reset before adding the negated formula.</p>
   *
   * @param assertions array of parsed SMT assertions, must not be null
   * @param startTime verification start time for elapsed time calculation
   * @return SourceMappedResult with appropriate status
   */
  private @NonNull SourceMappedResult checkSatisfiability(
      final @NonNull BoolExpr[] assertions,
      final long startTime
  ) {
    // Reset solver state before adding assertions
    solver.reset();

    // Combine all assertions with AND operator to form single Boolean expression
    final BoolExpr formula = (assertions.length == 1)
        ? assertions[0]
        : ctx.mkAnd(assertions);

    // Negated mode: the goal is valid if its negation is UNSAT; otherwise the asserts are checked
    solver.add(negateGoal ? ctx.mkNot(formula) : formula);

    final Status status = solver.check();
    final long elapsedTime = System.currentTimeMillis() - startTime;

    return switch (status) {
      case UNSATISFIABLE -> {
        // Checked formula is unsatisfiable -> proved
        lastUnsatCore = extractUnsatCoreFromAssertions(assertions);

        final VerificationResult baseResult = VerificationResult.proved(
            "unknown", // functionName not available at this layer
            formula.toString(),
            elapsedTime
        );

        // Wrap in SourceMappedResult (no location for PROVED case)
        yield SourceMappedResult.fromVerificationResult(baseResult);
      }

      case SATISFIABLE -> {
        // Checked formula is satisfiable -> found counterexample
        final Model model = solver.getModel();

        final String counterexample = extractCounterexample(model);

        // The first assertion that the model makes false names the failure, using the same
        // assertion_N names as the unsat core trackers; the solver core is the fallback.
        final String falseAssertionName = findFalseAssertion(model, assertions);
        final String failedAssertionName =
            falseAssertionName != null ? falseAssertionName : extractFailedAssertion();

        final VerificationResult baseResult = VerificationResult.failed(
            "unknown", // functionName not available at this layer
            formula.toString(),
            counterexample,
            elapsedTime
        );

        // Wrap in SourceMappedResult with location if available
        if (failedAssertionName != null && assertionLocations.containsKey(failedAssertionName)) {
          final SourceMappedResult.SourceLocation location = assertionLocations.get(failedAssertionName);
          yield SourceMappedResult.failed(baseResult, location, failedAssertionName);
        } else {
          yield SourceMappedResult.fromVerificationResult(baseResult);
        }
      }

      case UNKNOWN -> {
        // Solver could not determine satisfiability (timeout, too complex, etc.)
        final VerificationResult baseResult = VerificationResult.unknown(
            "unknown",
            formula.toString(),
            elapsedTime
        );

        yield SourceMappedResult.fromVerificationResult(baseResult);
      }
    };
  }

  /**
   * Extracts unsat core from assertions for diagnostic purposes.
   *
   * <p>Uses Z3 {@code assertAndTrack} with named boolean constants as trackers
   * to enable unsat core extraction. Each assertion is tracked with a unique
   * name, and the negated goal is also tracked. When the combined formula is
   * UNSAT, Z3's unsat core indicates which assertions were involved in the
   * proof.</p>
   *
   * <p>The solver state is reset before use.</p>
   *
   * @param assertions array of parsed SMT assertions; must not be null
   * @return unmodifiable list of tracker names in the unsat core (without the
   *         negated goal), or empty list if the check is not UNSAT or extraction throws
   */
  private @NonNull List<String> extractUnsatCoreFromAssertions(@NonNull final BoolExpr[] assertions) {
    try {
      solver.reset();

      // Assert each original assertion with a unique tracker
      BoolExpr[] trackers = new BoolExpr[assertions.length];
      for (int i = 0; i < assertions.length; i++) {
        // Tracker names are assertion_0, assertion_1 and so on, matching the order of the parsed
        // assertions; e.g. a core of assertion_2 points to the third assert.
        trackers[i] = ctx.mkBoolConst("assertion_" + i);
        solver.assertAndTrack(assertions[i], trackers[i]);
      }

      // Assert the negation of the combined goal with its own tracker
      BoolExpr formula = (assertions.length == 1) ? assertions[0] : ctx.mkAnd(assertions);
      BoolExpr negGoalTrack = ctx.mkBoolConst(NEGATED_GOAL_TRACK_NAME);
      // The negated goal's own tracker is filtered out below so the returned list names only input
      // assertions.
      if (negateGoal) {
        solver.assertAndTrack(ctx.mkNot(formula), negGoalTrack);
      }

      Status coreStatus = solver.check();
      // Any other status, including UNKNOWN from the timeout, yields an empty core rather than an
      // error.
      if (coreStatus == Status.UNSATISFIABLE) {
        Expr<?>[] core = solver.getUnsatCore();
        List<String> coreNames = Arrays.stream(core)
            .map(Expr::toString)
            .filter(name -> !NEGATED_GOAL_TRACK_NAME.equals(name))
            .collect(Collectors.toUnmodifiableList());
        logger.debug("Extracted unsat core with {} assertions: {}", coreNames.size(), coreNames);
        return coreNames;
      }

      logger.debug("Second check for unsat core returned {}, expected UNSATISFIABLE", coreStatus);
      return List.of();
    } catch (final Z3Exception e) {
      // Unsat core extraction failure must not abort the caller.
      // The proof result is already valid; we only lose diagnostic information.
      logger.debug("Failed to extract unsat core from assertions", e);
      return List.of();
    }
  }

  /**
   * Returns the unsat core from the most recent verification.
   *
   * <ul>
   *   <li>Returns empty {@code List.of()} before any verification</li>
   *   <li>After a PROVED verification ({@code UNSAT} result), returns the
   *       tracked assertion names in the unsat core</li>
   *   <li>After FAILED/UNKNOWN/ERROR, remains empty ({@code List.of()})</li>
   * </ul>
   *
   * @return unmodifiable list of assertion names in the unsat core; empty if no
   *         VC has been proved or if extraction failed
   */
  @NonNull List<String> getLastUnsatCore() {
    return lastUnsatCore;
  }

  /**
   * Returns the tracker name of the first assertion that the model evaluates to false.
   *
   * @param model Z3 model of the satisfiable check
   * @param assertions parsed SMT assertions
   * @return tracker name such as assertion_0, or null if every assertion holds in the model
   */
  private String findFalseAssertion(final @NonNull Model model, final @NonNull BoolExpr[] assertions) {
    for (int i = 0; i < assertions.length; i++) {
      if (model.eval(assertions[i], true).isFalse()) {
        return "assertion_" + i;
      }
    }
    return null;
  }

  /**
   * Extracts counterexample from Z3 model.
   *
   * @param model Z3 model containing variable assignments
   * @return human-readable string representation of variable assignments
   */
  private @NonNull String extractCounterexample(final @NonNull Model model) {
    final StringBuilder sb = new StringBuilder();

    // Extract all variable assignments from model
    final FuncDecl<?>[] decls = model.getConstDecls();
    for (int i = 0; i < decls.length; i++) {
      if (i > 0) {
        sb.append(", ");
      }

      final FuncDecl<?> decl = decls[i];
      sb.append(decl.getName()).append(" = ");

      // Get the value in the model
      final Expr<?> value = model.getConstInterp(decl);
      sb.append(value);
    }

    // An empty model, for example when the negation is satisfiable with no constants, gives a
    // fixed text instead of an empty string.
    return sb.length() > 0 ? sb.toString() : "no variable assignments";
  }

  /**
   * Extracts failed assertion name from unsat core.
   *
   * <p>Returns the first non-empty name found in the solver's unsat core.</p>
   *
   * @return assertion name (tracker name) from unsat core, or null if unavailable
   */
  private String extractFailedAssertion() {
    try {
      final Expr<?>[] unsatCore = solver.getUnsatCore();
      if (unsatCore.length > 0) {
        // Find the first assertion name in the unsat core
        for (final Expr<?> expr : unsatCore) {
          final String name = expr.toString();
          // Empty names are skipped and, when none remain, null is returned so the caller falls
          // back to a result without a location.
          if (!name.isEmpty()) {
            logger.debug("Failed assertion: {}", name);
            return name;
          }
        }
        return null;
      }
      return null;
    } catch (final Z3Exception e) {
      // Unsat core not available
      logger.debug("Unsat core not available", e);
      return null;
    }
  }

  /**
   * Closes the Z3 Context and releases native resources.
   *
   * <p>Z3 Context and Solver hold native resources that are not managed by GC.
   * This method is idempotent - safe to call multiple times. After close(),
   * verify() throws IllegalStateException.</p>
   *
   * <pre>{@code
   * try (SmtLibZ3Verifier verifier = new SmtLibZ3Verifier(5000)) {
   *   SourceMappedResult result = verifier.verify(smtInput);
   * }
   * }</pre>
   */
  @Override
  public void close() {
    if (!closed) {
      logger.debug("Closing SmtLibZ3Verifier");

      if (solver != null) {
        // The solver is reset before its context is closed, since the solver belongs to that
        // context.
        solver.reset();
      }

      // Z3 Context holds native memory that must be explicitly freed
      if (ctx != null) {
        ctx.close();
      }

      assertionLocations.clear();

      // Set last, so if ctx.close throws, the verifier is not marked closed and close can be
      // called again.
      closed = true;
    }
  }

  /**
   * Returns the configured timeout in milliseconds.
   *
   * @return timeout in milliseconds
   */
  long getTimeoutMillis() {
    return timeoutMillis;
  }

  /**
   * Returns the closed state of the verifier.
   *
   * @return true if verifier is closed, false otherwise
   */
  boolean isClosed() {
    return closed;
  }

}
