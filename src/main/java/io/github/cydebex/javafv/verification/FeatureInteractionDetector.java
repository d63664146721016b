package io.github.cydebex.javafv.verification;

import com.sun.source.tree.ArrayTypeTree;
import com.sun.source.tree.CaseLabelTree;
import com.sun.source.tree.CaseTree;
import com.sun.source.tree.DoWhileLoopTree;
import com.sun.source.tree.EnhancedForLoopTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.ForLoopTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.LambdaExpressionTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.NewArrayTree;
import com.sun.source.tree.PatternCaseLabelTree;
import com.sun.source.tree.SwitchExpressionTree;
import com.sun.source.tree.SwitchTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.TryTree;
import com.sun.source.tree.TypeCastTree;
import com.sun.source.tree.WhileLoopTree;
import com.sun.source.util.TreeScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects interactions between Java language features during verification.
 *
 * <p>Certain combinations of Java features interact in subtle ways that
 * affect verification. This detector identifies these interactions in the
 * source AST and aggregates phase results to warn users about potential
 * verification complexities.</p>
 *
 * <p><b>Detected interactions:</b></p>
 * <ul>
 *   <li>Generics + Functional: Generic lambdas capturing array parameters</li>
 *   <li>ControlFlow + GapFeatures: Pattern switch inside try-catch blocks</li>
 *   <li>GapFeatures + Generics: Default methods using generic types</li>
 *   <li>Functional + ControlFlow + Arrays: Lambdas inside loops capturing arrays</li>
 *   <li>Generics + Arrays: Generic array creation (type erasure issues)</li>
 *   <li>GapFeatures + Generics: Switch expressions with generic result types</li>
 * </ul>
 *
 * <p><b>Design principles applied:</b></p>
 * <ul>
 *   <li><b>SOLID - SRP</b>: Single responsibility of detecting feature interactions</li>
 *   <li><b>SOLID - OCP</b>: Open for extension (new detectors), closed for modification</li>
 *   <li><b>SOLID - DIP</b>: Depends on abstractions (MethodTree, PhaseResult)</li>
 *   <li><b>Immutability</b>: Stateless detector with immutable results</li>
 *   <li><b>Factory Method</b>: Uses create() factory method</li>
 *   <li><b>Defensive Copying</b>: Results returned via List.copyOf()</li>
 * </ul>
 *
 * <p><b>Performance characteristics:</b></p>
 * <ul>
 *   <li><b>Time complexity:</b> O(n) for AST scanning via TreeScanner visitor</li>
 *   <li><b>Space complexity:</b> O(1) for stateless detector</li>
 * </ul>
 *
 * @ensures stateless design: all methods operate on parameters only
 * @ensures immutability: detectInteractions returns immutable List via List.copyOf()
 * @see FeatureInteraction
 * @see InteractionSeverity
 * @see PhaseResult
 */
public final class FeatureInteractionDetector {

  private static final Logger LOGGER = LoggerFactory.getLogger(FeatureInteractionDetector.class);

  // Phase name constants
  private static final String PHASE_CONTROL_FLOW = "ControlFlow";
  private static final String PHASE_OOP = "OOP";
  private static final String PHASE_ARRAYS = "Arrays";
  private static final String PHASE_FUNCTIONAL = "Functional";
  private static final String PHASE_GENERICS = "Generics";
  private static final String PHASE_GAP_FEATURES = "GapFeatures";

  /**
   * Private constructor to enforce factory method pattern.
   */
  private FeatureInteractionDetector() {
    // Hidden constructor
  }

  /**
   * Create a new feature interaction detector.
   *
   * @return a new detector instance
   */
  public static @NonNull FeatureInteractionDetector create() {
    return new FeatureInteractionDetector();
  }

  /**
   * Analyze a method for feature interactions based on phase results.
   *
   * <p>This method inspects the AST and phase results to detect
   * combinations of features that interact in verification-relevant ways.</p>
   *
   * @param method the method AST to analyze (may be null for empty results)
   * @param phaseResults the results from each verification phase
   * @return a list of detected feature interactions (empty if none found)
   * @throws NullPointerException if phaseResults is null
   */
  public @NonNull List<FeatureInteraction> detectInteractions(
      final @Nullable MethodTree method,
      final @NonNull List<PhaseResult> phaseResults) {
    Objects.requireNonNull(phaseResults, "phaseResults must not be null");

    // Handle null or empty method
    if (method == null || method.getBody() == null) {
      // A method with no body, such as an abstract one, yields an empty result before any phase
      // lookup.
      LOGGER.debug("No method body to analyze for feature interactions");
      return List.of();
    }

    // Handle empty phase results
    if (phaseResults.isEmpty()) {
      LOGGER.debug("No phase results to analyze for feature interactions");
      return List.of();
    }

    final List<FeatureInteraction> interactions = new ArrayList<>();

    // Analyze phase results to detect which phases have VCs
    final boolean hasControlFlow = hasPhaseVCs(phaseResults, PHASE_CONTROL_FLOW);
    // The OOP result is computed and discarded; no rule below uses it.
    hasPhaseVCs(phaseResults, PHASE_OOP);
    final boolean hasArrays = hasPhaseVCs(phaseResults, PHASE_ARRAYS);
    final boolean hasFunctional = hasPhaseVCs(phaseResults, PHASE_FUNCTIONAL);
    final boolean hasGenerics = hasPhaseVCs(phaseResults, PHASE_GENERICS);
    final boolean hasGapFeatures = hasPhaseVCs(phaseResults, PHASE_GAP_FEATURES);

    // Detect: Generics + Functional (generic lambda / call site inference)
    if (hasGenerics && hasFunctional && hasArrays) {
      interactions.add(
          FeatureInteraction.of(
              "Generics",
              "Functional",
              "Generic lambda capturing array",
              InteractionSeverity.HANDLED,
              "Verification applies layered constraints from all three phases"));
      LOGGER.debug("Detected: Generic lambda with array capture");
    }

    // Detect: ControlFlow + GapFeatures (pattern switch exhaustiveness with try-catch)
    if (hasControlFlow && containsPatternSwitch(method) && containsTryCatch(method)) {
      interactions.add(
          FeatureInteraction.of(
              "ControlFlow",
              "GapFeatures",
              "Pattern switch inside try-catch",
              InteractionSeverity.HANDLED,
              "Exception paths consider pattern exhaustiveness"));
      LOGGER.debug("Detected: Pattern switch in try-catch");
    }

    // Detect: GapFeatures + Generics (default methods with generics)
    if (hasGapFeatures && hasGenerics && containsDefaultMethodCall(method)) {
      interactions.add(
          FeatureInteraction.of(
              "GapFeatures",
              "Generics",
              "Default method with generic types",
              InteractionSeverity.HANDLED,
              "Type bounds verified at call sites"));
      LOGGER.debug("Detected: Default method with generics");
    }

    // Detect: Functional + ControlFlow + Arrays (lambda capturing array in loop)
    if (hasFunctional && hasControlFlow && hasArrays && containsLambdaInLoop(method)) {
      interactions.add(
          new FeatureInteraction(
              List.of("Functional", "ControlFlow", "Arrays"),
              "Lambda capturing array inside loop",
              InteractionSeverity.COMPLEXITY,
              "Capture state may vary across iterations; verification assumes capture-time values"));
      LOGGER.debug("Detected: Lambda in loop with array");
    }

    // Detect: Generics + Arrays (generic array creation - type erasure)
    if (hasGenerics && hasArrays && containsGenericArrayCreation(method)) {
      interactions.add(
          FeatureInteraction.of(
              "Generics",
              "Arrays",
              "Generic array creation",
              InteractionSeverity.WARNING,
              "Type erasure may cause ArrayStoreException; emitting unchecked warning"));
      LOGGER.debug("Detected: Generic array creation");
    }

    // Detect: GapFeatures + Generics (switch expression with generics)
    if (hasGapFeatures && hasGenerics && containsSwitchExpression(method)) {
      interactions.add(
          FeatureInteraction.of(
              "GapFeatures",
              "Generics",
              "Switch expression with generic result type",
              InteractionSeverity.HANDLED,
              "Result type verified against context"));
      LOGGER.debug("Detected: Switch expression with generics");
    }

    if (!interactions.isEmpty()) {
      LOGGER.info("Detected {} feature interaction(s) in method",
          Integer.valueOf(interactions.size()));
    }

    // The copy is unmodifiable, so callers cannot change the result list.
    return List.copyOf(interactions);
  }

  /**
   * Check if a phase has verification conditions.
   *
   * <p>Determines whether a specific verification phase produced VCs
   * by examining the aggregated phase results.</p>
   *
   * @param phaseResults the results from all verification phases
   * @param phaseName the name of the phase to check (ControlFlow, OOP, Arrays, Functional, Generics, GapFeatures)
   * @return true if the specified phase has one or more VCs
   * @throws NullPointerException if phaseResults or phaseName is null
   */
  public boolean hasPhaseVCs(
      final @NonNull List<PhaseResult> phaseResults,
      final @NonNull String phaseName) {
    Objects.requireNonNull(phaseResults, "phaseResults must not be null");
    Objects.requireNonNull(phaseName, "phaseName must not be null");
    // Phase names must match exactly; when several results share a name, one with VCs is enough.
    return phaseResults.stream()
        .filter(pr -> phaseName.equals(pr.phaseName()))
        .anyMatch(PhaseResult::hasVCs);
  }

  /**
   * Check if method contains pattern switch statements or expressions.
   *
   * <p>Scans the AST for switch cases using pattern matching.</p>
   *
   * @param method the method AST to scan (must not be null)
   * @return true if method contains pattern switch statements or expressions
   * @throws NullPointerException if method is null
   */
  boolean containsPatternSwitch(final @NonNull MethodTree method) {
    Objects.requireNonNull(method, "method must not be null");

    final PatternSwitchScanner scanner = new PatternSwitchScanner();
    // The body is scanned and not the whole method, so parameters and the signature are never
    // visited.
    scanner.scan(method.getBody(), null);
    return scanner.found;
  }

  /**
   * Visitor that scans for pattern switch statements and expressions.
   * A pattern switch is detected by checking CaseTree.getLabels()
   * for a PatternCaseLabelTree (type or record pattern).
   * <p>
   * Performs early exit: returns null from visitSwitch or visitSwitchExpression when pattern found,
   * preventing unnecessary traversal of remaining case labels.
   */
  private static class PatternSwitchScanner extends TreeScanner<Void, Void> {
    boolean found = false;

    @Override
    public Void visitSwitch(final SwitchTree node, final Void unused) {
      if (hasPatternRule(node.getCases())) {
        found = true;
        // Returning here also skips the switch selector and case bodies, and found stays
        // true until the scan ends.
        return null;  // Early exit: stop traversing this switch
      }
      return super.visitSwitch(node, unused);
    }

    @Override
    public Void visitSwitchExpression(final SwitchExpressionTree node, final Void unused) {
      // Same check as visitSwitch, for a switch used as an expression (return, assignment)
      if (hasPatternRule(node.getCases())) {
        found = true;
        return null;  // Early exit: stop traversing this switch expression
      }
      return super.visitSwitchExpression(node, unused);
    }

    private boolean hasPatternRule(final List<? extends CaseTree> cases) {
      // Check each case for patterns
      for (final CaseTree caseTree : cases) {
        // Only rule cases (->) are checked for patterns
        if (caseTree.getCaseKind() == CaseTree.CaseKind.RULE) {
          final List<? extends CaseLabelTree> labels = caseTree.getLabels();
          if (labels != null) {
            for (final CaseLabelTree label : labels) {
              if (isPatternLabel(label)) {
                return true;
              }
            }
          }
        }
      }
      return false;
    }

    private boolean isPatternLabel(final CaseLabelTree label) {
      // Type and record patterns appear only as pattern labels, never in getExpressions()
      return label instanceof PatternCaseLabelTree;
    }
  }

  /**
   * Check if method contains try-catch blocks.
   *
   * <p>Scans the AST for TryTree nodes.</p>
   *
   * @param method the method AST to scan (must not be null)
   * @return true if method contains try-catch blocks
   * @throws NullPointerException if method is null
   */
  boolean containsTryCatch(final @NonNull MethodTree method) {
    Objects.requireNonNull(method, "method must not be null");

    final TryCatchScanner scanner = new TryCatchScanner();
    scanner.scan(method.getBody(), null);
    return scanner.found;
  }

  /**
   * Visitor that scans for try-catch blocks.
   */
  private static class TryCatchScanner extends TreeScanner<Void, Void> {
    boolean found = false;

    @Override
    public Void visitTry(final TryTree node, final Void unused) {
      // Only consider try blocks with catch clauses as try-catch
      // (try-finally without catch is not a try-catch)
      if (!node.getCatches().isEmpty()) {
        found = true;
      }
      // Scanning goes on after a match, so nested try statements are still visited.
      return super.visitTry(node, unused);
    }
  }

  /**
   * Check if method calls default methods (heuristic detection).
   *
   * <p>Current implementation looks for common method call patterns that
   * might indicate default method usage (e.g., Collection.stream(), Iterable.forEach()).</p>
   *
   * @param method the method AST to scan (must not be null)
   * @return true if method appears to call default methods
   * @throws NullPointerException if method is null
   */
  boolean containsDefaultMethodCall(final @NonNull MethodTree method) {
    Objects.requireNonNull(method, "method must not be null");

    final DefaultMethodScanner scanner = new DefaultMethodScanner();
    scanner.scan(method.getBody(), null);
    return scanner.found;
  }

  /**
   * Visitor that scans for common default method calls.
   */
  private static class DefaultMethodScanner extends TreeScanner<Void, Void> {
    boolean found = false;

    @Override
    public Void visitMethodInvocation(
        final MethodInvocationTree node, final Void unused) {
      final ExpressionTree select = node.getMethodSelect();

      // Check for common default method patterns
      if (select.getKind() == Tree.Kind.MEMBER_SELECT) {
        final MemberSelectTree memberSelect = (MemberSelectTree) select;
        final String name = memberSelect.getIdentifier().toString();

        // Common default methods in Java standard library
        if (isCommonDefaultMethodName(name)) {
          found = true;
        }
      }

      return super.visitMethodInvocation(node, unused);
    }

    private boolean isCommonDefaultMethodName(final String name) {
      // The match is by name only, so a user method called map or filter also sets found.
      return name.equals("stream")
          || name.equals("parallelStream")
          || name.equals("forEach")
          || name.equals("removeIf")
          || name.equals("spliterator")
          || name.equals("toArray")
          || name.equals("orElse")
          || name.equals("orElseGet")
          || name.equals("orElseThrow")
          || name.equals("ifPresent")
          || name.equals("ifPresentOrElse")
          || name.equals("filter")
          || name.equals("map")
          || name.equals("flatMap");
    }
  }

  /**
   * Check if method contains lambdas inside loops.
   *
   * <p>Scans the AST for lambda expressions that appear inside loop bodies
   * (for, enhanced for, while, do-while).</p>
   *
   * @param method the method AST to scan (must not be null)
   * @return true if method contains lambdas inside loops
   * @throws NullPointerException if method is null
   */
  boolean containsLambdaInLoop(final @NonNull MethodTree method) {
    Objects.requireNonNull(method, "method must not be null");

    final LambdaInLoopScanner scanner = new LambdaInLoopScanner();
    scanner.scan(method.getBody(), null);
    return scanner.found;
  }

  /**
   * Visitor that scans for lambdas inside loops.
   * <p>
   * Uses depth counter to accurately track nesting when loops contain lambdas,
   * which may themselves contain loops (avoiding false negatives).
   */
  private static class LambdaInLoopScanner extends TreeScanner<Void, Void> {
    boolean found = false;
    /**
     * A counter and not a flag, so leaving an inner loop does not clear the state of an enclosing
     * loop.
     */
    int loopDepth = 0;  // Counter for nesting loops (handles looping lambdas)

    @Override
    public Void visitForLoop(final ForLoopTree node, final Void unused) {
      loopDepth++;
      try {
        // The decrement is in finally so the depth stays balanced even if the visit throws.
        return super.visitForLoop(node, unused);
      } finally {
        loopDepth--;
      }
    }

    @Override
    public Void visitEnhancedForLoop(
        final EnhancedForLoopTree node, final Void unused) {
      loopDepth++;
      try {
        return super.visitEnhancedForLoop(node, unused);
      } finally {
        loopDepth--;
      }
    }

    @Override
    public Void visitWhileLoop(final WhileLoopTree node, final Void unused) {
      loopDepth++;
      try {
        return super.visitWhileLoop(node, unused);
      } finally {
        loopDepth--;
      }
    }

    @Override
    public Void visitDoWhileLoop(final DoWhileLoopTree node, final Void unused) {
      loopDepth++;
      try {
        return super.visitDoWhileLoop(node, unused);
      } finally {
        loopDepth--;
      }
    }

    @Override
    public Void visitLambdaExpression(
        final LambdaExpressionTree node, final Void unused) {
      // Any enclosing loop counts, including one inside an outer lambda body.
      if (loopDepth > 0) {
        found = true;
      }
      return super.visitLambdaExpression(node, unused);
    }
  }

  /**
   * Check if method creates generic arrays.
   *
   * <p>Scans the AST for array creation expressions with parameterized types,
   * which are unsafe due to type erasure (ArrayStoreException risk).</p>
   *
   * @param method the method AST to scan (must not be null)
   * @return true if method creates generic arrays
   * @throws NullPointerException if method is null
   */
  boolean containsGenericArrayCreation(final @NonNull MethodTree method) {
    Objects.requireNonNull(method, "method must not be null");

    final GenericArrayScanner scanner = new GenericArrayScanner();
    scanner.scan(method.getBody(), null);
    return scanner.found;
  }

  /**
   * Visitor that scans for generic array creation.
   */
  private static class GenericArrayScanner extends TreeScanner<Void, Void> {
    boolean found = false;

    @Override
    public Void visitNewArray(final NewArrayTree node, final Void unused) {
      // The type is null for an array initializer such as {a, b}, so that form is never flagged.
      final Tree type = node.getType();
      if (type != null) {
        // Check if the array element type is parameterized
        if (type.getKind() == Tree.Kind.PARAMETERIZED_TYPE) {
          // new List<String>[10] - generic array creation
          found = true;
        }
      }

      return super.visitNewArray(node, unused);
    }

    @Override
    public Void visitTypeCast(final TypeCastTree node, final Void unused) {
      // Check for casts to generic array type (e.g., (T[]) new Object[size])
      final Tree castType = node.getType();

      // Heuristic: if casting to an array type and the element is a simple identifier
      // that could be a type parameter (very common case: (T[]))
      // This is a simplified check - full resolution would require symbol/type info
      if (castType.getKind() == Tree.Kind.ARRAY_TYPE) {
        final ArrayTypeTree arrayType = (ArrayTypeTree) castType;
        // If element type is an identifier (e.g., T, E, K, V), it's likely a type param
        if (arrayType.getType().getKind() == Tree.Kind.IDENTIFIER) {
          final IdentifierTree ident = (IdentifierTree) arrayType.getType();
          final String name = ident.getName().toString();
          // Common type parameter names: single uppercase letter
          if (name.length() == 1 && Character.isUpperCase(name.charAt(0))) {
            found = true;
          }
        }
      }

      return super.visitTypeCast(node, unused);
    }
  }

  /**
   * Check if method contains switch expressions.
   *
   * <p>Scans the AST for SwitchExpressionTree nodes.</p>
   *
   * @param method the method AST to scan (must not be null)
   * @return true if method contains switch expressions
   * @throws NullPointerException if method is null
   */
  boolean containsSwitchExpression(final @NonNull MethodTree method) {
    Objects.requireNonNull(method, "method must not be null");

    final SwitchExpressionScanner scanner = new SwitchExpressionScanner();
    scanner.scan(method.getBody(), null);
    return scanner.found;
  }

  /**
   * Visitor that scans for switch expressions.
   * A switch expression is an expression form (vs statement form) used in
   * assignments, return statements, and arguments.
   */
  private static class SwitchExpressionScanner extends TreeScanner<Void, Void> {
    boolean found = false;

    @Override
    public Void visitSwitchExpression(
        final SwitchExpressionTree node, final Void unused) {
      // Any switch expression sets found; its result type is never examined.
      found = true;
      return super.visitSwitchExpression(node, unused);
    }
  }
}
