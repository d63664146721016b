package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.BlockTree;
import com.sun.source.tree.CompoundAssignmentTree;
import com.sun.source.tree.DoWhileLoopTree;
import com.sun.source.tree.EnhancedForLoopTree;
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
import com.sun.source.tree.Tree.Kind;
import com.sun.source.tree.UnaryTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.tree.WhileLoopTree;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.concurrent.ThreadSafe;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Infers loop invariants based on syntactic patterns and effect analysis.
 *
 * Auto-generates invariants for common patterns:
 * - Loop bounds: i <= arr.length, i <= n, init <= i
 * - Unchanged variables: x == \old(x)
 * - Loop counters: count >= \old(count)
 * - Accumulator patterns: sum >= \old(sum)
 *
 * Thread-safe: YES (immutable configuration, all methods are stateless)
 */
@ThreadSafe
public final class InvariantInferenceEngine {

    private static final Logger LOGGER = LoggerFactory.getLogger(InvariantInferenceEngine.class);

    private final EffectAnalyzer effectAnalyzer;

    /**
     * Constructor for dependency injection.
     *
     * Contract:
     * - Preconditions:
     *   * effectAnalyzer != null
     *
     * - Postconditions:
     *   * this.effectAnalyzer == effectAnalyzer
     *
     * - Invariants:
     *   * effectAnalyzer field is immutable and non-null
     *
     * - Thread Safety: Yes (immutable configuration)
     * - Null Behavior: Throws NullPointerException if effectAnalyzer is null
     *
     * @param effectAnalyzer analyzer for determining loop effects (must not be null)
     * @throws NullPointerException if effectAnalyzer is null
     */
    public InvariantInferenceEngine(@NonNull final EffectAnalyzer effectAnalyzer) {
        // Fails at construction so a null analyzer cannot surface later inside
        // inferUnchangedInvariants.
        this.effectAnalyzer = Objects.requireNonNull(effectAnalyzer, "effectAnalyzer must not be null");
    }

    /**
     * Default constructor using a new {@link EffectAnalyzer}.
     */
    public InvariantInferenceEngine() {
        this(new EffectAnalyzer());
    }

    /**
     * Infer invariants for a given loop.
     *
     * Contract:
     * - Preconditions:
     *   * loop != null (must be a loop AST node)
     *   * context != null
     *
     * - Postconditions:
     *   * Result is non-null
     *   * Result.isSuccess() == true iff invariants were inferred
     *   * If success, Result.getInvariants().isPresent() && !isEmpty()
     *   * If failure, Result.getFailure().isPresent() with reason and suggestion
     *
     * - Invariants:
     *   * Method does not modify input parameters
     *   * Method does not modify engine state
     *
     * - Thread Safety: Yes (stateless analysis, no shared mutable state)
     * - Null Behavior: NPE on null loop or context
     * - Exception Behavior:
     *   * NPE if loop or context is null
     *   * Returns failure when no invariant can be inferred
     *
     * @param loop Kind.FOR_LOOP, Kind.WHILE_LOOP, Kind.DO_WHILE_LOOP, Kind.ENHANCED_FOR_LOOP
     * @param context analysis context
     * @return InvariantInferenceResult with invariants or failure information
     * @throws NullPointerException if loop or context is null
     */
    @NonNull
    public InvariantInferenceResult inferInvariants(
            @NonNull final Tree loop,
            @NonNull final AnalysisContext context) {

        Objects.requireNonNull(loop, "loop must not be null");
        // Checked even though only the loop is read directly, because the context is passed on to
        // the EffectAnalyzer.
        Objects.requireNonNull(context, "context must not be null");

        LOGGER.debug("Attempting to infer invariants for loop: {}", loop.getKind());

        // Infer different types of invariants
        final List<List<String>> invariantSets = new ArrayList<>();

        // Bounds invariants (loop counters, array indices)
        invariantSets.add(inferBoundsInvariants(loop, context));

        // Unchanged variable invariants
        invariantSets.add(inferUnchangedInvariants(loop, context));

        // Structural pattern invariants (accumulators, loop counters)
        invariantSets.add(inferStructuralInvariants(loop, context));

        // Combine and deduplicate invariants
        final List<String> combined = combineInvariants(invariantSets);

        // The only failure case is an empty combined list, so every success result holds at least
        // one invariant. A tree that is not one of the four loop kinds always ends up here.
        if (combined.isEmpty()) {
            LOGGER.info("Could not infer invariants for loop at {}", loop.getKind());
            // The failure carries only the loop kind as its location, with no source position.
            return InvariantInferenceResult.failure(
                InferenceFailure.create(
                    "Cannot infer loop invariant for loop",
                    "Please annotate with @Invariant",
                    getLoopLocation(loop)
                )
            );
        }

        LOGGER.info("Inferred {} invariants for loop", combined.size());
        return InvariantInferenceResult.success(combined);
    }

    /**
     * Infer loop bound invariants (e.g., i <= arr.length).
     *
     * Analyzes loop conditions and initialization to detect:
     * - Lower bounds: initialValue <= counter
     * - Upper bounds: counter <= loopBound
     * - Array bounds: index <= arr.length
     *
     * Contract:
     * - Postconditions:
     *   * Result is non-null (may be empty list)
     *   * All invariants reference loop variables and bounds
     *
     * - Thread Safety: Yes (stateless)
     *
     * @param loop the loop AST node
     * @param context analysis context
     * @return list of bound invariants, or empty list if none can be inferred
     */
    @NonNull
    public List<String> inferBoundsInvariants(
            @NonNull final Tree loop,
            @NonNull final AnalysisContext context) {

        final List<String> invariants = new ArrayList<>();

        // Analyze loop type
        if (loop instanceof final ForLoopTree forLoop) {
            inferForLoopBounds(forLoop, invariants);
        } else if (loop instanceof final WhileLoopTree whileLoop) {
            inferWhileLoopBounds(whileLoop, invariants);
        } else if (loop instanceof final DoWhileLoopTree doWhileLoop) {
            inferDoWhileLoopBounds(doWhileLoop, invariants);
        } else if (loop instanceof final EnhancedForLoopTree enhancedFor) {
            inferEnhancedForLoopBounds(enhancedFor, invariants);
        }

        return invariants;
    }

    /**
     * Infer unchanged variable invariants (e.g., n == \old(n)).
     *
     * Detects variables that are:
     * - Read within the loop body
     * - Never written within the loop body
     * - Array lengths referenced in the loop
     *
     * Contract:
     * - Postconditions:
     *   * Result is non-null (may be empty list)
     *   * All invariants assert equality with \old() reference
     *
     * - Thread Safety: Yes (stateless)
     *
     * @param loop the loop AST node
     * @param context analysis context
     * @return list of unchanged variable invariants
     */
    @NonNull
    public List<String> inferUnchangedInvariants(
            @NonNull final Tree loop,
            @NonNull final AnalysisContext context) {

        final List<String> invariants = new ArrayList<>();

        // Get loop body for effect analysis
        final StatementTree body = getLoopBody(loop);
        // Null only when the tree is not one of the four loop kinds.
        if (null == body) {
            return invariants;
        }

        // Analyze what the loop writes
        final EffectInfo effects = this.effectAnalyzer.analyze(body, context);
        final Set<String> modifiedVars = effects.getWrittenVariables();

        // Extract all variable reads from the loop body
        final Set<String> readVars = effects.getReadVariables();

        // Infer invariants for unchanged variables
        for (final String var : readVars) {
            // A variable is reported unchanged only if the EffectAnalyzer lists it as read and not
            // written.
            if (!modifiedVars.contains(var)) {
                invariants.add(var + " == \\old(" + var + ")");
            }
        }

        // Detect array length invariants
        final Set<String> arrays = collectArraysInLoop(loop);
        // Each array seen through ".length" in the body or condition gets a length-unchanged
        // invariant, whether or not the array is written.
        for (final String array : arrays) {
            invariants.add(array + ".length == \\old(" + array + ".length)");
        }

        return invariants;
    }

    /**
     * Infer structural pattern invariants (accumulators, loop counters, min/max).
     *
     * Detects common loop patterns:
     * - Accumulator: sum += value → sum >= \old(sum)
     * - Loop counter: count++ → count >= \old(count)
     * - Min/max tracking: if (x < min) min = x → min <= \old(min)
     *
     * Contract:
     * - Postconditions:
     *   * Result is non-null (may be empty list)
     *   * Invariants capture monotonic behavior
     *
     * - Thread Safety: Yes (stateless)
     *
     * @param loop the loop AST node
     * @param context analysis context
     * @return list of structural invariants
     */
    @NonNull
    public List<String> inferStructuralInvariants(
            @NonNull final Tree loop,
            @NonNull final AnalysisContext context) {

        final List<String> invariants = new ArrayList<>();

        final StatementTree body = getLoopBody(loop);
        if (null == body) {
            return invariants;
        }

        // Detect accumulator patterns (sum += x, sum = sum + x)
        detectAccumulatorPatterns(body, invariants);

        // Detect min/max tracking patterns
        detectMinMaxPatterns(body, invariants);

        // Detect loop counter patterns
        detectCounterPatterns(body, invariants);

        return invariants;
    }

    /**
     * Combine inferred invariants, removing duplicates and prioritizing simplicity.
     *
     * Contract:
     * - Preconditions:
     *   * invariantSets != null (may be empty or contain empty lists)
     *
     * - Postconditions:
     *   * Result is non-null (may be empty list)
     *   * Result contains no duplicates
     *   * Result is sorted by simplicity (shortest invariants first)
     *   * Result preserves all invariants from input
     *
     * - Thread Safety: Yes (stateless, no shared mutable state)
     * - Null Behavior: NPE if invariantSets is null
     *
     * @param invariantSets collection of invariant lists to combine
     * @return combined, deduplicated, prioritized list of invariants
     * @throws NullPointerException if invariantSets is null
     */
    @NonNull
    public List<String> combineInvariants(@NonNull final List<List<String>> invariantSets) {

        // Deduplicates before sorting. The same text from different passes is kept once: "count >=
        // \old(count)" can come from both an accumulator "count += 1" and a counter "count++".
        final Set<String> combined = new LinkedHashSet<>();

        // Add all invariants from all sets (LinkedHashSet preserves order and deduplicates)
        for (final List<String> invariantSet : invariantSets) {
            // A null inner list would throw here. The lists built by inferInvariants are never
            // null.
            combined.addAll(invariantSet);
        }

        // Convert to list and prioritize simplicity (shorter strings first)
        final List<String> result = new ArrayList<>(combined);
        // Orders by length first, then by String.compareTo. The result is therefore the same
        // whatever order the three inference passes ran in. Example: "i <= n" and "0 <= i" both
        // have 6 characters, so the tie is broken by character and "0 <= i" comes first because
        // '0' sorts before 'i'.
        result.sort((a, b) -> {
            // Sort by length (shorter is simpler), then alphabetically
            final int lengthDiff = a.length() - b.length();
            if (lengthDiff != 0) {
                return lengthDiff;
            }
            return a.compareTo(b);
        });

        return result;
    }

    // Private helper methods

    /**
     * Infer bounds for a for-loop.
     */
    private void inferForLoopBounds(final ForLoopTree forLoop, final List<String> invariants) {
        // Extract loop variable from initializer
        final List<? extends StatementTree> initializers = forLoop.getInitializer();
        // When the initializer declares several variables, the last declaration wins. In "for (int
        // i = 0, j = 10; ...)" loopVar is "j" and initialValue is 10.
        String loopVar = null;
        Long initialValue = null;

        for (final StatementTree init : initializers) {
            if (init instanceof final VariableTree varTree) {
                loopVar = varTree.getName().toString();
                // Stays null when the initializer is not a numeric literal, for example "int i =
                // start". The monotonic bounds below are then skipped, but the condition bound can
                // still be added.
                initialValue = extractLiteralValue(varTree.getInitializer());
            }
        }

        // Extract bound from condition
        final ExpressionTree condition = forLoop.getCondition();
        if (null != condition) {
            // Unwrap parentheses
            ExpressionTree unwrapped = unwrapParentheses(condition);

            if (unwrapped instanceof final BinaryTree binary) {
                // Only a top-level binary comparison is used. Conditions joined with && or ||
                // reach the default branch and add nothing.
                inferBoundsFromCondition(binary, loopVar, initialValue, invariants);
            }
        }

        // Check for increment/decrement pattern
        final List<? extends ExpressionStatementTree> updates = forLoop.getUpdate();
        // Only updates whose target is loopVar set the flags. In "i++, j--" with loopVar "i",
        // only the increment counts.
        boolean isIncrementing = false;
        boolean isDecrementing = false;

        for (final ExpressionStatementTree update : updates) {
            final ExpressionTree expr = update.getExpression();
            if (expr instanceof final UnaryTree unary
                    && Objects.equals(loopVar, extractIdentifierName(unary.getExpression()))) {
                final Kind kind = unary.getKind();
                if (kind == Kind.PREFIX_INCREMENT || kind == Kind.POSTFIX_INCREMENT) {
                    isIncrementing = true;
                } else if (kind == Kind.PREFIX_DECREMENT || kind == Kind.POSTFIX_DECREMENT) {
                    isDecrementing = true;
                }
            } else if (expr instanceof final CompoundAssignmentTree compound
                    && Objects.equals(loopVar, extractIdentifierName(compound.getVariable()))) {
                // Only the operator kind and the target are checked, not the amount. "j += 1"
                // sets no flag when loopVar is "i".
                if (compound.getKind() == Kind.PLUS_ASSIGNMENT) {
                    isIncrementing = true;
                } else if (compound.getKind() == Kind.MINUS_ASSIGNMENT) {
                    isDecrementing = true;
                }
            }
        }

        // Add monotonic bound for incrementing loops
        if (null != loopVar && null != initialValue && isIncrementing) {
            // Example: "for (int i = 0; i < n; i++)" yields "0 <= i" here and "i <= n" from the
            // condition.
            invariants.add(initialValue + " <= " + loopVar);
        }

        // Add monotonic bound for decrementing loops
        if (null != loopVar && null != initialValue && isDecrementing) {
            // Example: "for (int i = 10; i > 0; i--)" yields "i <= 10" here and "i >= 0" from the
            // condition.
            invariants.add(loopVar + " <= " + initialValue);
        }
    }

    /**
     * Infer bounds from a loop condition expression.
     */
    private void inferBoundsFromCondition(
            final BinaryTree binary,
            final String loopVar,
            final Long initialValue,
            final List<String> invariants) {

        final ExpressionTree left = binary.getLeftOperand();
        final ExpressionTree right = binary.getRightOperand();
        final Kind kind = binary.getKind();

        // Extract variable names and values
        String leftName = extractIdentifierName(left);
        String rightName = extractIdentifierName(right);
        final Long leftLiteral = extractLiteralValue(left);
        Long rightLiteral = extractLiteralValue(right);

        // Array length references
        String arrayLengthExpr = extractArrayLengthExpr(right);
        if (null == arrayLengthExpr) {
            arrayLengthExpr = extractArrayLengthExpr(left);
        }

        // Infer bounds based on comparison operator and operand types
        switch (kind) {
            case LESS_THAN:
                // A null loopVar (while and do-while loops, or a for loop without a declared
                // variable) accepts any identifier on the left. Otherwise the left identifier must
                // equal the declared loop variable.
                if (null != leftName && (null == loopVar || leftName.equals(loopVar))) {
                    // A strict bound is widened to <= so the invariant still holds after the last
                    // iteration, when the counter equals the bound. Example: with "i < 5" it ends
                    // at i == 5, and "i <= 5" holds.
                    if (null != rightName) {
                        // i < n  →  i <= n
                        invariants.add(leftName + " <= " + rightName);
                    } else if (null != arrayLengthExpr) {
                        // i < arr.length  →  i <= arr.length
                        invariants.add(leftName + " <= " + arrayLengthExpr);
                    } else if (null != rightLiteral) {
                        // i < literal
                        invariants.add(leftName + " <= " + rightLiteral);
                    }
                }
                break;

            case LESS_THAN_EQUAL:
                if (null != leftName && (null == loopVar || leftName.equals(loopVar))) {
                    if (null != rightName) {
                        // i <= n  →  i <= n (keep as is)
                        invariants.add(leftName + " <= " + rightName);
                    } else if (null != arrayLengthExpr) {
                        // i <= arr.length
                        invariants.add(leftName + " <= " + arrayLengthExpr);
                    } else if (null != rightLiteral) {
                        // i <= literal
                        invariants.add(leftName + " <= " + rightLiteral);
                    }
                }
                break;

            case GREATER_THAN:
                if (null != leftName && (null == loopVar || leftName.equals(loopVar))) {
                    // Literal is checked before name here, and name before literal in the
                    // less-than cases. An operand can be only one of the two, so the order does
                    // not change the result.
                    if (null != rightLiteral) {
                        // i > 0  →  i >= 0
                        invariants.add(leftName + " >= " + rightLiteral);
                    } else if (null != rightName) {
                        // i > x
                        invariants.add(leftName + " >= " + rightName);
                    }
                }
                break;

            case GREATER_THAN_EQUAL:
                if (null != leftName && (null == loopVar || leftName.equals(loopVar))) {
                    if (null != rightLiteral) {
                        // i >= 0
                        invariants.add(leftName + " >= " + rightLiteral);
                    } else if (null != rightName) {
                        // i >= x
                        invariants.add(leftName + " >= " + rightName);
                    }
                }
                break;

            // Equality, inequality and arithmetic conditions yield no bound. Comparisons with the
            // variable on the right, such as "n > i", also yield none.
            default:
                // Other operators not handled
                break;
        }
    }

    /**
     * Infer bounds for a while-loop.
     */
    private void inferWhileLoopBounds(final WhileLoopTree whileLoop, final List<String> invariants) {
        final ExpressionTree condition = unwrapParentheses(whileLoop.getCondition());

        if (condition instanceof final BinaryTree binary) {
            // No initializer is available for while loops, so only condition-derived bounds are
            // produced, never "init <= i".
            inferBoundsFromCondition(binary, null, null, invariants);
        }
    }

    /**
     * Infer bounds for a do-while loop.
     */
    private void inferDoWhileLoopBounds(final DoWhileLoopTree doWhileLoop, final List<String> invariants) {
        final ExpressionTree condition = unwrapParentheses(doWhileLoop.getCondition());

        if (condition instanceof final BinaryTree binary) {
            inferBoundsFromCondition(binary, null, null, invariants);
        }
    }

    /**
     * Infer bounds for an enhanced for-loop (for-each).
     */
    private void inferEnhancedForLoopBounds(
            final EnhancedForLoopTree enhancedFor,
            final List<String> invariants) {

        final String loopVar = enhancedFor.getVariable().getName().toString();
        final ExpressionTree expression = enhancedFor.getExpression();

        // For array iteration: for (int x : arr)
        if (expression instanceof IdentifierTree) {
            // Only a plain identifier is handled. "for (x : this.items)" or "for (x : list())"
            // adds nothing.
            final String collectionName = ((IdentifierTree) expression).getName().toString();
            // The loop variable is an element, not an index, so no bounds needed;
            // the iterated collection reference stays unchanged
            invariants.add(collectionName + " == \\old(" + collectionName + ")");
        }
    }

    /**
     * Detect accumulator patterns: sum += x, sum = sum + x.
     */
    private void detectAccumulatorPatterns(final StatementTree body, final List<String> invariants) {
        // Works on the flattened statement list, so assignments inside if/else branches count.
        // Statements inside nested loops do not, because those loops are kept whole.
        final List<StatementTree> statements = flattenStatements(body);

        for (final StatementTree stmt : statements) {
            if (stmt instanceof ExpressionStatementTree) {
                final ExpressionTree expr = ((ExpressionStatementTree) stmt).getExpression();

                if (expr instanceof final CompoundAssignmentTree compound) {
                    // Only the "+=" kind counts. "-=" and "*=" give no invariant here.
                    if (compound.getKind() == Kind.PLUS_ASSIGNMENT) {
                        final String varName = extractIdentifierName(compound.getVariable());
                        if (null != varName) {
                            // Accumulator: var += expr  →  var >= \old(var)
                            invariants.add(varName + " >= \\old(" + varName + ")");
                        }
                    }
                } else if (expr instanceof final AssignmentTree assignment) {
                    // sum = sum + x  →  sum >= \old(sum)
                    final String varName = extractIdentifierName(assignment.getVariable());
                    final ExpressionTree value = assignment.getExpression();

                    if (value instanceof final BinaryTree binary) {
                        // Requires a plain-identifier target. "a[i] = a[i] + x" has no name and is
                        // skipped.
                        if (binary.getKind() == Kind.PLUS) {
                            final String leftName = extractIdentifierName(binary.getLeftOperand());
                            final String rightName = extractIdentifierName(binary.getRightOperand());

                            // var = var + expr OR var = expr + var
                            if (null != varName && varName.equals(leftName)) {
                                // Both operand orders, "sum = sum + x" and "sum = x + sum", yield
                                // the same text.
                                invariants.add(varName + " >= \\old(" + varName + ")");
                            } else if (null != varName && varName.equals(rightName)) {
                                invariants.add(varName + " >= \\old(" + varName + ")");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Detect min/max tracking patterns.
     */
    private void detectMinMaxPatterns(final StatementTree body, final List<String> invariants) {
        // Because flattenStatements keeps each IfTree and also descends into it, nested ifs are
        // each examined here.
        final List<StatementTree> statements = flattenStatements(body);

        for (final StatementTree stmt : statements) {
            if (stmt instanceof final IfTree ifTree) {
                final ExpressionTree condition = unwrapParentheses(ifTree.getCondition());
                final StatementTree thenPart = ifTree.getThenStatement();

                if (condition instanceof final BinaryTree binary) {
                    final Kind kind = binary.getKind();

                    // Detect: if (x < min) min = x
                    if (kind == Kind.LESS_THAN) {
                        // The tracked variable is taken from the right operand, so "if (x < min)"
                        // tracks "min". "if (min > x)" does not match this pattern.
                        final String rightName = extractIdentifierName(binary.getRightOperand());
                        // Any plain assignment to that name in the then-branch counts; the
                        // assigned value is not checked. The else-branch is ignored.
                        if (null != rightName && containsMinAssignment(thenPart, rightName)) {
                            invariants.add(rightName + " <= \\old(" + rightName + ")");
                        }
                    }

                    // Detect: if (x > max) max = x
                    if (kind == Kind.GREATER_THAN) {
                        final String rightName = extractIdentifierName(binary.getRightOperand());
                        // Uses the same assignment check as the min case, so the direction comes
                        // from the operator alone.
                        if (null != rightName && containsMaxAssignment(thenPart, rightName)) {
                            invariants.add(rightName + " >= \\old(" + rightName + ")");
                        }
                    }
                }
            }
        }
    }

    /**
     * Detect counter patterns: count++, count--, etc.
     */
    private void detectCounterPatterns(final StatementTree body, final List<String> invariants) {
        final List<StatementTree> statements = flattenStatements(body);

        for (final StatementTree stmt : statements) {
            if (stmt instanceof ExpressionStatementTree) {
                final ExpressionTree expr = ((ExpressionStatementTree) stmt).getExpression();

                if (expr instanceof final UnaryTree unary) {
                    final Kind kind = unary.getKind();

                    // Prefix and postfix forms give the same invariant, since only the variable's
                    // value after the statement matters.
                    if (kind == Kind.PREFIX_INCREMENT || kind == Kind.POSTFIX_INCREMENT) {
                        final String varName = extractIdentifierName(unary.getExpression());
                        if (null != varName) {
                            invariants.add(varName + " >= \\old(" + varName + ")");
                        }
                    } else if (kind == Kind.PREFIX_DECREMENT || kind == Kind.POSTFIX_DECREMENT) {
                        final String varName = extractIdentifierName(unary.getExpression());
                        if (null != varName) {
                            invariants.add(varName + " <= \\old(" + varName + ")");
                        }
                    }
                }
            }
        }
    }

    /**
     * Check if a statement contains a min assignment to the given variable.
     */
    private boolean containsMinAssignment(final StatementTree stmt, final String varName) {
        final List<StatementTree> statements = flattenStatements(stmt);

        for (final StatementTree s : statements) {
            if (s instanceof ExpressionStatementTree) {
                final ExpressionTree expr = ((ExpressionStatementTree) s).getExpression();

                if (expr instanceof final AssignmentTree assignment) {
                    final String targetName = extractIdentifierName(assignment.getVariable());
                    // varName is never null here, so calling equals on it handles a null
                    // targetName.
                    if (varName.equals(targetName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Check if a statement contains a max assignment to the given variable.
     */
    private boolean containsMaxAssignment(final StatementTree stmt, final String varName) {
        // Same logic as min assignment
        return containsMinAssignment(stmt, varName);
    }

    /**
     * Get the loop body from a loop AST node.
     */
    private StatementTree getLoopBody(final Tree loop) {
        // Returns the body statement, which may be a single statement rather than a block.
        // flattenStatements handles both.
        if (loop instanceof ForLoopTree) {
            return ((ForLoopTree) loop).getStatement();
        } else if (loop instanceof WhileLoopTree) {
            return ((WhileLoopTree) loop).getStatement();
        } else if (loop instanceof DoWhileLoopTree) {
            return ((DoWhileLoopTree) loop).getStatement();
        } else if (loop instanceof EnhancedForLoopTree) {
            return ((EnhancedForLoopTree) loop).getStatement();
        }
        return null;
    }

    /**
     * Collect all array references in the loop.
     */
    private Set<String> collectArraysInLoop(final Tree loop) {
        // Iteration order of this HashSet does not matter, because combineInvariants sorts the
        // output.
        final Set<String> arrays = new HashSet<>();

        final StatementTree body = getLoopBody(loop);
        if (null != body) {
            collectArraysFromTree(body, arrays);
        }

        // Also check condition
        ExpressionTree condition = null;
        if (loop instanceof ForLoopTree) {
            condition = ((ForLoopTree) loop).getCondition();
        } else if (loop instanceof WhileLoopTree) {
            condition = ((WhileLoopTree) loop).getCondition();
        } else if (loop instanceof DoWhileLoopTree) {
            condition = ((DoWhileLoopTree) loop).getCondition();
        }

        if (null != condition) {
            collectArraysFromExpression(condition, arrays);
        }

        return arrays;
    }

    /**
     * Collect arrays from a tree node.
     */
    private void collectArraysFromTree(final Tree tree, final Set<String> arrays) {
        // Descends only into blocks, expression statements, ifs and nested for loops. While,
        // do-while and enhanced-for bodies inside the loop are not searched.
        if (tree instanceof BlockTree) {
            for (final StatementTree stmt : ((BlockTree) tree).getStatements()) {
                collectArraysFromTree(stmt, arrays);
            }
        } else if (tree instanceof ExpressionStatementTree) {
            collectArraysFromExpression(((ExpressionStatementTree) tree).getExpression(), arrays);
        } else if (tree instanceof final IfTree ifTree) {
            collectArraysFromExpression(ifTree.getCondition(), arrays);
            collectArraysFromTree(ifTree.getThenStatement(), arrays);
            if (null != ifTree.getElseStatement()) {
                collectArraysFromTree(ifTree.getElseStatement(), arrays);
            }
        } else if (tree instanceof final ForLoopTree forLoop) {
            if (null != forLoop.getCondition()) {
                collectArraysFromExpression(forLoop.getCondition(), arrays);
            }
            collectArraysFromTree(forLoop.getStatement(), arrays);
        }
    }

    /**
     * Collect array references from an expression.
     */
    private void collectArraysFromExpression(final ExpressionTree expr, final Set<String> arrays) {
        // Matches only "name.length". "a[i].length" and "this.a.length" give no name. Expressions
        // other than binary ones, such as method arguments or assignment values, are not
        // traversed.
        if (expr instanceof final MemberSelectTree memberSelect) {
            // arr.length
            if ("length".equals(memberSelect.getIdentifier().toString())) {
                final String arrayName = extractIdentifierName(memberSelect.getExpression());
                if (null != arrayName) {
                    arrays.add(arrayName);
                }
            }
        } else if (expr instanceof final BinaryTree binary) {
            collectArraysFromExpression(binary.getLeftOperand(), arrays);
            collectArraysFromExpression(binary.getRightOperand(), arrays);
        }
    }

    /**
     * Extract identifier name from an expression (if it's a simple identifier).
     *
     * @param expr the AST expression node
     * @return the identifier name, or {@code null} if expression is not a simple identifier
     */
    private String extractIdentifierName(final ExpressionTree expr) {
        return expr instanceof final IdentifierTree identifier ? identifier.getName().toString() : null;
    }

    /**
     * Extract a numeric literal value from an expression as a long.
     *
     * @param expr the AST expression node
     * @return the literal value, or {@code null} if expression is not a numeric literal
     */
    private Long extractLiteralValue(final ExpressionTree expr) {
        // Character literals give a Character, not a Number, so they return null here.
        if (expr instanceof final LiteralTree literal) {
            final Object value = literal.getValue();
            if (value instanceof final Number number) {
                // Floating literals are truncated: 2.5 becomes 2.
                return number.longValue();
            }
        }
        return null;
    }

    /**
     * Extract array length expression (e.g., "arr.length").
     *
     * @param expr the AST expression node
     * @return the array length expression (e.g., "arr.length"), or {@code null} if not an array length access
     */
    private String extractArrayLengthExpr(final ExpressionTree expr) {
        if (expr instanceof final MemberSelectTree memberSelect &&
            "length".equals(memberSelect.getIdentifier().toString())) {
            final String arrayName = extractIdentifierName(memberSelect.getExpression());
            if (null != arrayName) {
                return arrayName + ".length";
            }
        }
        return null;
    }

    /**
     * Flatten nested statements into a list.
     */
    private List<StatementTree> flattenStatements(final StatementTree body) {
        final List<StatementTree> result = new ArrayList<>();

        // Blocks are replaced by their contents. Ifs are kept and their branches added after them.
        // Every other statement, including nested loops and switches, is added whole without
        // descending. A null input gives an empty list.
        if (body instanceof BlockTree) {
            for (final StatementTree stmt : ((BlockTree) body).getStatements()) {
                result.addAll(flattenStatements(stmt));
            }
        } else if (body instanceof final IfTree ifTree) {
            result.add(body);
            result.addAll(flattenStatements(ifTree.getThenStatement()));
            if (null != ifTree.getElseStatement()) {
                result.addAll(flattenStatements(ifTree.getElseStatement()));
            }
        } else if (null != body) {
            result.add(body);
        }

        return result;
    }

    /**
     * Get a human-readable location string for a loop.
     */
    private String getLoopLocation(final Tree loop) {
        return loop.getKind().toString();
    }

    /**
     * Unwrap parenthesized expressions.
     */
    private ExpressionTree unwrapParentheses(final ExpressionTree expr) {
        ExpressionTree current = expr;
        // Loops so nested parentheses such as "((i < n))" reach the comparison.
        while (current instanceof final ParenthesizedTree paren) {
            current = paren.getExpression();
        }
        return current;
    }

    /**
     * Result of invariant inference containing either invariants or failure information.
     *
     * This class uses the Result pattern to represent success/failure without exceptions.
     *
     * Invariants:
     * - isSuccess == true implies invariants.isPresent()
     * - isSuccess == false implies failure.isPresent()
     * - At most one of invariants/failure is present
     *
     * Thread Safety: Yes (immutable, all fields final)
     * Null Safety: All methods return @NonNull values
     */
    public static final class InvariantInferenceResult {
        private final List<String> invariants;
        private final InferenceFailure failure;
        private final boolean success;

        private InvariantInferenceResult(
                final List<String> invariants,
                final InferenceFailure failure,
                final boolean success) {
            // Copies into an unmodifiable list, so later changes to the caller's list do not show
            // through. A null list is kept null, which makes getInvariants return an empty
            // Optional for failures.
            this.invariants = invariants != null
                ? Collections.unmodifiableList(new ArrayList<>(invariants))
                : null;
            this.failure = failure;
            this.success = success;
        }

        /**
         * Create a successful result with inferred invariants.
         *
         * Contract:
         * - Preconditions:
         *   * invariants != null
         *
         * - Postconditions:
         *   * Result.isSuccess() == true
         *   * Result.getInvariants().isPresent() == true
         *   * Result.getInvariants().get().equals(invariants)
         *   * Result.getFailure().isEmpty() == true
         *
         * - Invariants:
         *   * Result is immutable
         *   * Invariants list is defensively copied
         *
         * - Thread Safety: Yes (immutable result)
         *
         * @param invariants inferred invariants
         * @return successful result
         */
        @NonNull
        public static InvariantInferenceResult success(@NonNull final List<String> invariants) {
            return new InvariantInferenceResult(invariants, null, true);
        }

        /**
         * Create a failure result with reason and suggestion.
         *
         * Contract:
         * - Preconditions:
         *   * failure != null
         *
         * - Postconditions:
         *   * Result.isSuccess() == false
         *   * Result.getInvariants().isEmpty() == true
         *   * Result.getFailure().isPresent() == true
         *   * Result.getFailure().get().equals(failure)
         *
         * - Invariants:
         *   * Result is immutable
         *
         * - Thread Safety: Yes (immutable result)
         *
         * @param failure failure information with reason and suggestion
         * @return failure result
         */
        @NonNull
        public static InvariantInferenceResult failure(@NonNull final InferenceFailure failure) {
            return new InvariantInferenceResult(null, failure, false);
        }

        /**
         * Check if inference was successful.
         *
         * Contract:
         * - Postconditions:
         *   * Returns true iff invariants were successfully inferred
         *   * Returns false iff failure information is available
         *
         * - Thread Safety: Yes (immutable result)
         *
         * @return true if inference succeeded, false otherwise
         */
        public boolean isSuccess() {
            return success;
        }

        /**
         * Get the inferred invariants (if successful).
         *
         * Contract:
         * - Preconditions: None (safe to call on any result)
         *
         * - Postconditions:
         *   * If isSuccess() == true: Result.isPresent() == true
         *   * If isSuccess() == false: Result.isEmpty() == true
         *
         * - Invariants:
         *   * Returned Optional is never null
         *
         * - Thread Safety: Yes (immutable result)
         * - Null Behavior: Never returns null
         *
         * @return Optional containing invariants if successful, empty otherwise
         */
        @NonNull
        public Optional<List<String>> getInvariants() {
            return Optional.ofNullable(invariants);
        }

        /**
         * Get the failure information (if failed).
         *
         * Contract:
         * - Preconditions: None (safe to call on any result)
         *
         * - Postconditions:
         *   * If isSuccess() == false: Result.isPresent() == true
         *   * If isSuccess() == true: Result.isEmpty() == true
         *
         * - Invariants:
         *   * Returned Optional is never null
         *
         * - Thread Safety: Yes (immutable result)
         * - Null Behavior: Never returns null
         *
         * @return Optional containing failure information if failed, empty otherwise
         */
        @NonNull
        public Optional<InferenceFailure> getFailure() {
            return Optional.ofNullable(failure);
        }
    }

    /**
     * Failure information when invariant inference cannot proceed.
     *
     * Provides an explanation of why no invariants could be inferred,
     * along with an actionable suggestion for fixing the issue.
     *
     * Thread Safety: Yes (immutable, all fields final)
     */
    public static final class InferenceFailure {
        private final String reason;
        private final String suggestion;
        private final String loopLocation;

        private InferenceFailure(
                final String reason,
                final String suggestion,
                final String loopLocation) {
            this.reason = reason;
            this.suggestion = suggestion;
            this.loopLocation = loopLocation;
        }

        /**
         * Create a failure with reason, suggestion, and location.
         *
         * Contract:
         * - Preconditions:
         *   * reason != null
         *   * suggestion != null
         *   * loopLocation != null
         *
         * - Postconditions:
         *   * Result is non-null
         *   * Result.getReason().equals(reason)
         *   * Result.getSuggestion().equals(suggestion)
         *   * Result.getLoopLocation().equals(loopLocation)
         *
         * - Invariants:
         *   * All fields are immutable
         *
         * - Thread Safety: Yes (immutable result)
         *
         * @param reason explanation of why inference failed
         * @param suggestion actionable suggestion (e.g., "Please annotate with @Invariant")
         * @param loopLocation human-readable loop location (e.g., "FOR_LOOP")
         * @return failure information
         */
        @NonNull
        public static InferenceFailure create(
                @NonNull final String reason,
                @NonNull final String suggestion,
                @NonNull final String loopLocation) {

            return new InferenceFailure(reason, suggestion, loopLocation);
        }

        /**
         * Get the failure reason.
         *
         * @return the failure reason
         */
        @NonNull
        public String getReason() {
            return reason;
        }

        /**
         * Get the actionable suggestion.
         *
         * @return the actionable suggestion
         */
        @NonNull
        public String getSuggestion() {
            return suggestion;
        }

        /**
         * Get the loop location.
         *
         * @return the loop location
         */
        @NonNull
        public String getLoopLocation() {
            return loopLocation;
        }

        /**
         * Get a formatted error message combining all fields.
         *
         * Contract:
         * - Postconditions:
         *   * Format: "reason at location. suggestion"
         *
         * - Thread Safety: Yes (immutable result)
         *
         * @return formatted error message
         */
        @NonNull
        public String toMessage() {
            // Example: "Cannot infer loop invariant for loop at FOR_LOOP. Please annotate with
            // @Invariant".
            return reason + " at " + loopLocation + ". " + suggestion;
        }

        /**
         * Human-readable representation for debugging.
         *
         * <p>Use {@link #toMessage()} for error messages and the getters for programmatic access.
         *
         * @return human-readable string representation for debugging
         */
        @Override
        public String toString() {
            return "InferenceFailure{" +
                "reason='" + reason + '\'' +
                ", suggestion='" + suggestion + '\'' +
                ", loopLocation='" + loopLocation + '\'' +
                '}';
        }
    }
}
