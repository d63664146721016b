package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.ArrayAccessTree;
import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.NewArrayTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Streamlined analyzer for array bounds checking optimization using range analysis.
 *
 * <p>This facade coordinates specialized utility classes to prove that array accesses
 * are within bounds, allowing removal of runtime bounds checks for performance optimization.
 *
 * <p><b>Architecture</b>:
 * <ul>
 *   <li>{@link ArrayLengthTracker} — tracks array lengths from allocations with literal sizes</li>
 *   <li>{@link ExpressionRangeEvaluator} — evaluates expressions to interval ranges</li>
 * </ul>
 *
 * <p><b>Analysis Process</b> (for each array access {@code arr[i]}):
 * <ol>
 *   <li>Check if access is already guarded by control flow information</li>
 *   <li>Evaluate index range (using ExpressionRangeEvaluator)</li>
 *   <li>Evaluate array length range (using ArrayLengthTracker)</li>
 *   <li>Check if {@code indexRange ⊆ [0, lengthRange.low - 1]}</li>
 *   <li>Return result: {@code PROVABLY_SAFE}, {@code NEEDS_CHECK}, or {@code GUARDED}</li>
 * </ol>
 */
public final class ArrayBoundsAnalyzer {
    private final RangeAnalyzer rangeAnalyzer;
    private final ArrayLengthTracker lengthTracker;
    private final ExpressionRangeEvaluator exprEvaluator;

    /**
     * Result of array bounds analysis for a single access.
     *
     * <p>This enum describes the outcome of proving array bounds safety:
     * <ul>
     *   <li>{@link #PROVABLY_SAFE} - Range analysis proves access is in bounds</li>
     *   <li>{@link #NEEDS_CHECK} - Cannot prove safety, runtime check required</li>
     *   <li>{@link #GUARDED} - Access guarded by explicit bounds check in conditional</li>
     * </ul>
     */
    public enum BoundsCheckResult {
        /**
         * Bounds check is provably safe and can be removed.
         *
         * <p>Range analysis has proven that {@code indexRange ⊆ [0, lengthRange.low - 1]},
         * meaning the index is always within valid array bounds.
         */
        PROVABLY_SAFE,

        /**
         * Cannot prove safety - runtime check necessary.
         *
         * <p>Range analysis cannot prove the index is within bounds, typically because:
         * <ul>
         *   <li>Index range includes negative values</li>
         *   <li>Index range exceeds array length</li>
         *   <li>Array length range includes zero or negative values</li>
         *   <li>Index or length is unbounded</li>
         * </ul>
         */
        NEEDS_CHECK,

        /**
         * Access already guarded by explicit bounds check in control flow.
         *
         * <p>The access is inside a conditional that explicitly checks bounds,
         * such as {@code if (i >= 0 && i < arr.length)}.
         */
        GUARDED
    }

    /**
     * Creates an ArrayBoundsAnalyzer with default dependencies.
     *
     * <p>This constructor creates a new RangeAnalyzer and coordinates utility classes.
     */
    public ArrayBoundsAnalyzer() {
        this.lengthTracker = new ArrayLengthTracker();
        this.exprEvaluator = new ExpressionRangeEvaluator(lengthTracker);
        this.rangeAnalyzer = new RangeAnalyzer();
    }

    /**
     * Creates an ArrayBoundsAnalyzer with custom dependencies.
     *
     * @param rangeAnalyzer range analyzer for computing ranges
     * @param lengthTracker array length tracker
     * @throws NullPointerException if any parameter is null
     */
    public ArrayBoundsAnalyzer(@NonNull final RangeAnalyzer rangeAnalyzer,
                               @NonNull final ArrayLengthTracker lengthTracker) {
        this.rangeAnalyzer = java.util.Objects.requireNonNull(
                rangeAnalyzer,
                "rangeAnalyzer must not be null"
        );
        this.lengthTracker = java.util.Objects.requireNonNull(
                lengthTracker,
                "lengthTracker must not be null"
        );
        this.exprEvaluator = new ExpressionRangeEvaluator(lengthTracker);
    }

    /**
     * Analyzes an array access to determine if bounds checking can be optimized.
     *
     * <p>This is the primary entry point for bounds analysis. It checks if the access
     * is already guarded by control flow information, then uses range analysis to prove
     * that the index will be within bounds.
     *
     * @param access the array access tree to analyze
     * @param cfInfo control flow information for guard detection (may be null)
     * @param context the analysis context providing access to JavaFV pipeline data
     * @return {@link BoundsCheckResult} indicating whether check can be omitted
     * @throws NullPointerException if access or context is null
     */
    public @NonNull BoundsCheckResult analyze(
            @NonNull final ArrayAccessTree access,
            @Nullable final ControlFlowInfo cfInfo,
            @NonNull final AnalysisContext context) {

        return analyze(access, cfInfo, context, null);
    }

    /**
     * Analyzes an array access with compilation unit access for array length detection.
     *
     * <p>This overload allows providing the compilation unit directly, which is searched
     * for the array declaration before falling back to the context.
     *
     * @param access the array access tree to analyze
     * @param cfInfo control flow information for guard detection (may be null)
     * @param context the analysis context providing access to JavaFV pipeline data
     * @param compilationUnit optional compilation unit for array length detection (may be null)
     * @return {@link BoundsCheckResult} indicating whether check can be omitted
     * @throws NullPointerException if access or context is null
     */
    public @NonNull BoundsCheckResult analyze(
            @NonNull final ArrayAccessTree access,
            @Nullable final ControlFlowInfo cfInfo,
            @NonNull final AnalysisContext context,
            @Nullable final CompilationUnitTree compilationUnit) {

        // Both overloads of analyze end here, so a null access or context fails before any guard
        // or range work runs.
        java.util.Objects.requireNonNull(access, "access must not be null");
        java.util.Objects.requireNonNull(context, "context must not be null");

        // Check if already guarded by control flow
        if (cfInfo != null && isGuardedAccess(access, cfInfo)) {
            return BoundsCheckResult.GUARDED;
        }

        // Get access information with compilation unit
        final ArrayAccessInfo accessInfo = getAccessInfo(access, context, compilationUnit);

        // Handle constant index with known length
        if (accessInfo.isConstantIndex()) {
            // isConstantIndex can be true while constantIndex is null only if the record was built
            // that way elsewhere, so the null test keeps the unboxing below from throwing.
            final Long constIdx = accessInfo.constantIndex();
            // A known length is required here; without it a non-negative constant still has to go
            // through the range test below.
            if (constIdx != null && constIdx >= 0 && accessInfo.hasKnownLength()) {
                final Long length = accessInfo.knownLength();
                // Example: constant index 4 with known length 5 is safe, while index 5 with length
                // 5 is not and falls through to range analysis, which will also reject it.
                if (length != null && constIdx < length) {
                    return BoundsCheckResult.PROVABLY_SAFE;
                }
            }
            // Negative index is always unsafe
            if (constIdx != null && constIdx < 0) {
                return BoundsCheckResult.NEEDS_CHECK;
            }
        }

        // Use range analysis
        final Interval indexRange = accessInfo.indexRange();
        final Interval lengthRange = accessInfo.lengthRange();

        // A non-negative constant index with unknown length reaches this point too; its index
        // interval is still tested against whatever length interval was found.
        if (isRangeSafe(indexRange, lengthRange)) {
            return BoundsCheckResult.PROVABLY_SAFE;
        }

        return BoundsCheckResult.NEEDS_CHECK;
    }

    /**
     * Gets detailed access information without performing safety check.
     *
     * <p>This method extracts and analyzes all relevant information about an
     * array access but does not include the final safety determination.
     *
     * @param access the array access tree
     * @param context the analysis context
     * @return {@link ArrayAccessInfo} with detailed access information
     * @throws NullPointerException if access or context is null
     */
    public @NonNull ArrayAccessInfo getAccessInfo(
            @NonNull final ArrayAccessTree access,
            @NonNull final AnalysisContext context) {

        return getAccessInfo(access, context, null);
    }

    /**
     * Gets detailed access information without performing safety check.
     *
     * @param access the array access tree
     * @param context the analysis context
     * @param compilationUnit optional compilation unit for array length detection
     * @return {@link ArrayAccessInfo} with detailed access information
     */
    public @NonNull ArrayAccessInfo getAccessInfo(
            @NonNull final ArrayAccessTree access,
            @NonNull final AnalysisContext context,
            @Nullable final CompilationUnitTree compilationUnit) {

        java.util.Objects.requireNonNull(access, "access must not be null");
        // Checked again here because getAccessInfo is public and may be called without going
        // through analyze.
        java.util.Objects.requireNonNull(context, "context must not be null");

        // Extract array and index expressions
        final ExpressionTree arrayExpr = access.getExpression();
        final ExpressionTree indexExpr = access.getIndex();

        // Extract names
        final String arrayName = extractArrayName(arrayExpr);
        final String indexVarName = extractVariableName(indexExpr);

        // Capture range information from context
        RangeInfo rangeInfo = RangeInfo.empty();
        // Any exception while collecting lengths leaves rangeInfo empty, so the index is still
        // evaluated, just without array-length facts.
        try {
            rangeInfo = lengthTracker.collectArrayLengthsFromScope(access, context);
        } catch (Exception e) {
            // Fallback to empty range info if collection fails
        }

        // Try to find array length directly from compilation unit or context
        Long directLength = null;
        if (arrayName != null) {
            // The supplied compilation unit is searched before the context so that a caller-chosen
            // unit takes precedence over whatever the task parses.
            if (compilationUnit != null) {
                directLength = findArrayLengthFromCompilationUnit(arrayName, compilationUnit);
            }
            // The context fallback runs only when the compilation unit gave no literal length,
            // including when no unit was supplied.
            if (directLength == null) {
                directLength = findArrayLengthFromContext(arrayName, access, context);
            }
        }

        // Analyze index
        final Interval indexRange = exprEvaluator.evaluateExpression(indexExpr, rangeInfo, context);

        // Analyze array length
        Interval lengthRange = Interval.unbounded();
        Long knownLength = directLength;

        // A length found by direct declaration search wins over the range info; the range info is
        // consulted only when no direct length exists.
        if (knownLength == null && arrayName != null) {
            // Try to get length from range info
            lengthRange = rangeInfo.getRangeFor(arrayName + ".length");

            // Extract constant length if available
            if (lengthRange.isConstant()) {
                // A constant interval such as [8, 8] is turned back into knownLength 8 so the
                // constant-index path in analyze can use it.
                knownLength = lengthRange.getLow();
            }
        } else if (knownLength != null) {
            // Wrapping the direct length as a one-point interval keeps lengthRange consistent with
            // knownLength for isRangeSafe.
            lengthRange = Interval.constant(knownLength);
        }

        // Extract constant index if available
        Long constantIndex = null;
        boolean isConstantIndex = false;

        // A literal index is read directly, even when the evaluator would return a non-constant
        // interval for it.
        if (indexExpr instanceof LiteralTree literal) {
            Object value = literal.getValue();
            if (value instanceof Number number) {
                // Integer, long and char literals all convert through longValue; the literal index
                // 'A' becomes 65.
                constantIndex = number.longValue();
                isConstantIndex = true;
            }
        } else if (indexRange.isConstant()) {
            // A non-literal index whose interval is a single point, for example [3, 3], is also
            // treated as constant.
            constantIndex = indexRange.getLow();
            isConstantIndex = true;
        }

        return new ArrayAccessInfo(
                arrayName,
                indexVarName,
                isConstantIndex,
                constantIndex,
                knownLength,
                indexRange,
                lengthRange
        );
    }

    /**
     * Finds array length from the given compilation unit.
     *
     * @param arrayName name of the array
     * @param cu compilation unit to search
     * @return Long array length if found, null otherwise
     */
    private @Nullable Long findArrayLengthFromCompilationUnit(
            @NonNull final String arrayName,
            @NonNull final CompilationUnitTree cu) {

        // A fresh finder per search keeps foundLength from leaking between array names.
        final ArrayLengthFinder finder = new ArrayLengthFinder(arrayName);
        finder.scan(cu, null);
        return finder.foundLength;
    }

    /**
     * Finds array length by scanning the compilation units parsed by the context's task.
     *
     * <p>A length is returned only when the array name is declared exactly once across
     * all compilation units, with a literal size.
     *
     * @param arrayName name of the array variable
     * @param access array access tree for scope reference
     * @param context analysis context for accessing parsed code
     * @return array length if found, null otherwise
     */
    private @Nullable Long findArrayLengthFromContext(
            @NonNull final String arrayName,
            @NonNull final ArrayAccessTree access,
            @NonNull final AnalysisContext context) {

        try {
            // The result is discarded; any exception this call throws sends the method to its null
            // return.
            context.getTrees();
            // parse() returns all units of the task, so one finder scans them all and a same-named
            // declaration in another file leaves the length unknown.
            final Iterator<? extends CompilationUnitTree> iterator = context.getTask().parse().iterator();
            final ArrayLengthFinder finder = new ArrayLengthFinder(arrayName);

            while (iterator.hasNext()) {
                finder.scan(iterator.next(), null);
            }

            return finder.foundLength;
        } catch (Exception e) {
            // Any failure while parsing or scanning means the length is unknown, never an error
            // for the caller.
            return null;
        }
    }

    /**
     * Helper class to find array length from compilation unit.
     */
    private static class ArrayLengthFinder extends TreeScanner<Void, Void> {
        private final String arrayName;
        private int matches = 0;
        Long foundLength = null;

        ArrayLengthFinder(final String arrayName) {
            this.arrayName = arrayName;
        }

        @Override
        public Void visitVariable(final VariableTree node, final Void unused) {
            // Matching is by simple name only, so a second declaration with that name in any scope
            // or class leaves the length unknown.
            if (node.getName().toString().equals(arrayName)) {
                final ExpressionTree init = node.getInitializer();
                if (++matches > 1) {
                    foundLength = null;
                }
                // Only a new-array initializer with an explicit dimension is used; array
                // initializers such as {1, 2, 3} and other expressions leave the length unknown.
                if (matches == 1 && init instanceof NewArrayTree newArray) {
                    final List<? extends ExpressionTree> dims = newArray.getDimensions();
                    if (!dims.isEmpty()) {
                        // For a multi-dimensional allocation only the outer dimension is recorded.
                        final ExpressionTree dim = dims.getFirst();
                        if (dim instanceof LiteralTree literal) {
                            final Object val = literal.getValue();
                            if (val instanceof Number num) {
                                // Only a sole matching declaration sets the length; scanning
                                // continues so that any other declaration is still seen.
                                foundLength = num.longValue();
                            }
                        }
                    }
                }
            }
            // Calling super keeps the scan going into nested initializers and bodies.
            return super.visitVariable(node, unused);
        }
    }

    /**
     * Checks if an array access is guarded by explicit bounds checking in control flow.
     *
     * <p>Control flow guard detection is not performed; this method always
     * reports the access as not guarded.
     *
     * @param access the array access to check
     * @param cfInfo control flow information
     * @return always {@code false}
     * @throws NullPointerException if access or cfInfo is null
     */
    public boolean isGuardedAccess(
            @NonNull final ArrayAccessTree access,
            @NonNull final ControlFlowInfo cfInfo) {

        java.util.Objects.requireNonNull(access, "access must not be null");
        java.util.Objects.requireNonNull(cfInfo, "cfInfo must not be null");

        // Because this always returns false, analyze never yields GUARDED.
        return false;
    }

    /**
     * Checks if a condition expression guards an array access.
     *
     * <p>This method analyzes a conditional expression to determine if it
     * explicitly checks the index against array bounds. It recognizes patterns like:
     * <ul>
     *   <li>{@code i >= 0 && i < arr.length}</li>
     *   <li>{@code i < arr.length && i >= 0}</li>
     *   <li>{@code i >= 0 && i < arr.length && arr[i] != null}</li>
     * </ul>
     *
     * @param condition the conditional expression
     * @param access the array access to check
     * @return {@code true} if the condition guards the access, {@code false} otherwise
     * @throws NullPointerException if condition or access is null
     */
    public boolean isConditionGuardFor(
            @NonNull final ExpressionTree condition,
            @NonNull final ArrayAccessTree access) {

        java.util.Objects.requireNonNull(condition, "condition must not be null");
        java.util.Objects.requireNonNull(access, "access must not be null");

        // Extract array and index names
        final String arrayName = extractArrayName(access.getExpression());
        final String indexName = extractVariableName(access.getIndex());

        // Guards are recognised only for a named array and a plain identifier index; an index such
        // as i + 1 never counts as guarded.
        if (arrayName == null || indexName == null) {
            return false;
        }

        // Analyze condition for bounds checks
        final GuardInfo guardInfo = analyzeGuardCondition(condition);

        // Both a lower bound and a strict upper bound must be present, so a one-sided check such
        // as i < arr.length alone is rejected.
        return guardInfo.guardsVariable(indexName) && guardInfo.guardsArray(arrayName)
                && guardInfo.hasLowerBound() && guardInfo.hasUpperBound();
    }

    /**
     * Analyzes all array accesses in a method for bounds check optimization.
     *
     * @param accesses the array accesses to analyze
     * @param cfInfo control flow information
     * @param context the analysis context
     * @return list of analysis results (one per access)
     * @throws NullPointerException if accesses or context is null
     */
    public @NonNull List<BoundsCheckResult> analyzeAll(
            @NonNull final List<ArrayAccessTree> accesses,
            @Nullable final ControlFlowInfo cfInfo,
            @NonNull final AnalysisContext context) {

        java.util.Objects.requireNonNull(accesses, "accesses must not be null");
        java.util.Objects.requireNonNull(context, "context must not be null");

        final List<BoundsCheckResult> results = new ArrayList<>(accesses.size());

        for (final ArrayAccessTree access : accesses) {
            // Each access is analyzed on its own, with no compilation unit, so lengths come only
            // from the context.
            results.add(analyze(access, cfInfo, context));
        }

        return results;
    }

    // Private helper methods

    /**
     * Checks if an index range is safe with respect to length.
     *
     * <p>A range is safe if:
     * <ol>
     *   <li>Index range is non-negative: {@code low >= 0}</li>
     *   <li>Index range is bounded above: {@code high < MAX_VALUE}</li>
     *   <li>Length range is bounded: {@code lengthRange} is not unbounded</li>
     *   <li>Length range is positive: {@code length.low > 0}</li>
     *   <li>Index range fits within: {@code indexRange.high < lengthRange.low}</li>
     * </ol>
     *
     * @param indexRange the index range to check
     * @param lengthRange the array length range
     * @return {@code true} if provably safe, {@code false} otherwise
     */
    private boolean isRangeSafe(
            @NonNull final Interval indexRange,
            @NonNull final Interval lengthRange) {

        // Condition 1: Index must be non-negative
        final long indexMin = indexRange.getLow();
        // Any possibly negative index fails first, whatever the length range is.
        if (indexMin < 0) {
            return false;
        }

        // Condition 2: Length must be bounded (not unbounded Interval)
        if (lengthRange.equals(Interval.unbounded())) {
            return false;
        }

        // Condition 3: High must not be infinite (MAX_VALUE represents infinity)
        final long indexMax = indexRange.getHigh();
        // Long.MAX_VALUE stands for an unbounded upper end, which can never be shown to fit.
        if (indexMax == Long.MAX_VALUE) {
            return false;
        }

        final long lengthMin = lengthRange.getLow();

        // Condition 4: Length must be positive (can't index zero-length array)
        if (lengthMin <= 0) {
            return false;
        }

        // Condition 5: Index must fit within array bounds
        // indexRange.high < length.low ensures index is always valid
        return indexMax < lengthMin;
    }

    /**
     * Extracts the array name from an expression.
     *
     * @param expr the array expression
     * @return the array name, or {@code null} if not extractable
     */
    private @Nullable String extractArrayName(@NonNull final ExpressionTree expr) {
        // Names built here are matched as plain strings against the keys of the form name.length.
        if (expr instanceof IdentifierTree identifier) {
            return identifier.getName().toString();
        } else if (expr instanceof MemberSelectTree memberSelect) {
            // Handle obj.field notation
            return memberSelect.getExpression().toString() + "." + memberSelect.getIdentifier();
        } else if (expr instanceof ArrayAccessTree nestedAccess) {
            // Handle 2D array: arr[i][j] is named by its inner array arr[i], not by arr
            return nestedAccess.toString();
        }

        return null;
    }

    /**
     * Extracts the variable name from an expression.
     *
     * @param expr the index expression
     * @return the variable name, or {@code null} if not a simple variable
     */
    private @Nullable String extractVariableName(@NonNull final ExpressionTree expr) {
        if (expr instanceof IdentifierTree identifier) {
            return identifier.getName().toString();
        }
        return null;
    }

    /**
     * Analyzes a guard condition to extract bounds check information.
     *
     * <p>This is a simplified analysis that looks for common bounds check patterns.
     *
     * @param condition the conditional expression
     * @return {@link GuardInfo} describing the bounds checks
     */
    private @NonNull GuardInfo analyzeGuardCondition(@NonNull final ExpressionTree condition) {
        final Set<String> guardedVariables = new HashSet<>();
        final Set<String> guardedArrays = new HashSet<>();
        boolean hasLowerBound = false;
        boolean hasUpperBound = false;

        // Recursively analyze the condition
        analyzeConditionRecursive(condition, guardedVariables, guardedArrays);

        // Record whether lower and upper bound checks are present; an if condition comes in
        // parentheses
        if (FieldBoundsDetector.unwrap(condition) instanceof BinaryTree binary) {
            // Pattern: i >= 0 && i < arr.length
            hasLowerBound = hasLowerBoundCheck(binary, guardedVariables);
            hasUpperBound = hasUpperBoundCheck(binary, guardedArrays);
        }

        return new GuardInfo(guardedVariables, guardedArrays, hasLowerBound, hasUpperBound);
    }

    /**
     * Recursively analyzes a condition expression for bounds checks.
     *
     * @param condition the condition to analyze
     * @param guardedVariables output set of variables with bounds checks
     * @param guardedArrays output set of arrays with length checks
     */
    private void analyzeConditionRecursive(
            @NonNull final ExpressionTree condition,
            @NonNull final Set<String> guardedVariables,
            @NonNull final Set<String> guardedArrays) {

        // Remove parentheses
        final ExpressionTree unwrapped = FieldBoundsDetector.unwrap(condition);

        if (unwrapped instanceof BinaryTree binary) {
            final Tree.Kind kind = binary.getKind();

            // Handle logical AND recursively
            if (kind == Tree.Kind.CONDITIONAL_AND) {
                analyzeConditionRecursive(binary.getLeftOperand(), guardedVariables, guardedArrays);
                analyzeConditionRecursive(binary.getRightOperand(), guardedVariables, guardedArrays);
                return;
            }

            // Check for comparison operators
            if (isComparisonOperator(kind)) {
                // The first plain identifier on either side is recorded, so i < arr.length and
                // arr.length > i both add i.
                final String varName = extractComparedVariable(binary);
                final String arrayName = extractComparedArrayLength(binary);

                if (varName != null) {
                    guardedVariables.add(varName);
                }
                if (arrayName != null) {
                    guardedArrays.add(arrayName);
                }
            }
        }
    }

    /**
     * Checks if a binary expression contains a lower bound check (i >= 0).
     */
    private boolean hasLowerBoundCheck(
            @NonNull final BinaryTree binary,
            @NonNull final Set<String> variables) {

        final Tree.Kind kind = binary.getKind();

        if (kind == Tree.Kind.GREATER_THAN_EQUAL) {
            // Looking for: var >= 0
            if (isZeroLiteral(binary.getRightOperand())) {
                final String var = extractVariableName(binary.getLeftOperand());
                return var != null && variables.contains(var);
            }
        } else if (kind == Tree.Kind.LESS_THAN_EQUAL) {
            // Looking for: 0 <= var
            if (isZeroLiteral(binary.getLeftOperand())) {
                final String var = extractVariableName(binary.getRightOperand());
                return var != null && variables.contains(var);
            }
        } else if (kind == Tree.Kind.GREATER_THAN) {
            // Looking for: var > -1
            if (isNegativeOneLiteral(binary.getRightOperand())) {
                final String var = extractVariableName(binary.getLeftOperand());
                return var != null && variables.contains(var);
            }
        } else if (kind == Tree.Kind.CONDITIONAL_AND) {
            // Check both sides of AND
            return (FieldBoundsDetector.unwrap(binary.getLeftOperand()) instanceof BinaryTree left &&
                        hasLowerBoundCheck(left, variables)) ||
                   (FieldBoundsDetector.unwrap(binary.getRightOperand()) instanceof BinaryTree right &&
                        hasLowerBoundCheck(right, variables));
        }

        return false;
    }

    /**
     * Checks if a binary expression contains an upper bound check (i < arr.length).
     */
    private boolean hasUpperBoundCheck(
            @NonNull final BinaryTree binary,
            @NonNull final Set<String> arrays) {

        final Tree.Kind kind = binary.getKind();

        if (kind == Tree.Kind.LESS_THAN) {
            // Looking for: var < arr.length
            final String arrayName = extractArrayLengthFromExpr(binary.getRightOperand());
            return arrayName != null && arrays.contains(arrayName);
        } else if (kind == Tree.Kind.LESS_THAN_EQUAL) {
            // var <= arr.length still allows var == arr.length, so it is not an upper bound
            return false;
        } else if (kind == Tree.Kind.GREATER_THAN) {
            // Looking for: arr.length > var
            final String arrayName = extractArrayLengthFromExpr(binary.getLeftOperand());
            return arrayName != null && arrays.contains(arrayName);
        } else if (kind == Tree.Kind.GREATER_THAN_EQUAL) {
            // arr.length >= var still allows var == arr.length, so it is not an upper bound
            return false;
        } else if (kind == Tree.Kind.CONDITIONAL_AND) {
            final boolean leftCheck =
                FieldBoundsDetector.unwrap(binary.getLeftOperand()) instanceof BinaryTree left &&
                    hasUpperBoundCheck(left, arrays);
            final boolean rightCheck =
                FieldBoundsDetector.unwrap(binary.getRightOperand()) instanceof BinaryTree right &&
                    hasUpperBoundCheck(right, arrays);
            return leftCheck || rightCheck;
        }

        return false;
    }

    /**
     * Checks if a tree kind is a comparison operator.
     */
    private boolean isComparisonOperator(final Tree.Kind kind) {
        return kind == Tree.Kind.LESS_THAN ||
               kind == Tree.Kind.LESS_THAN_EQUAL ||
               kind == Tree.Kind.GREATER_THAN ||
               kind == Tree.Kind.GREATER_THAN_EQUAL;
    }

    /**
     * Extracts a variable name from a comparison.
     */
    private @Nullable String extractComparedVariable(@NonNull final BinaryTree binary) {
        final String left = extractVariableName(binary.getLeftOperand());
        final String right = extractVariableName(binary.getRightOperand());
        // The left operand wins when both sides are plain identifiers.
        return left != null ? left : right;
    }

    /**
     * Extracts an array name from expressions like arr.length.
     */
    private @Nullable String extractComparedArrayLength(@NonNull final BinaryTree binary) {
        final String left = extractArrayLengthFromExpr(binary.getLeftOperand());
        final String right = extractArrayLengthFromExpr(binary.getRightOperand());
        return left != null ? left : right;
    }

    /**
     * Extracts array name from expressions like arr.length.
     */
    private @Nullable String extractArrayLengthFromExpr(@NonNull final ExpressionTree expr) {
        if (expr instanceof MemberSelectTree memberSelect) {
            // Any member named length is matched, whether or not its target is an array.
            if ("length".equals(memberSelect.getIdentifier().toString())) {
                return extractArrayName(memberSelect.getExpression());
            }
        }
        return null;
    }

    /**
     * Checks if an expression is a literal zero.
     */
    private boolean isZeroLiteral(@NonNull final ExpressionTree expr) {
        if (expr instanceof LiteralTree literal) {
            final Object value = literal.getValue();
            // 0L and 0.0 both count as zero through longValue.
            return value instanceof Number number && number.longValue() == 0;
        }
        return false;
    }

    /**
     * Checks if an expression is a literal negative one.
     */
    private boolean isNegativeOneLiteral(@NonNull final ExpressionTree expr) {
        if (expr instanceof LiteralTree literal) {
            final Object value = literal.getValue();
            // A literal -1 reaches this only if the tree stores it as a literal; a unary minus
            // applied to 1 is not a LiteralTree, so it is not matched.
            return value instanceof Number number && number.longValue() == -1;
        }
        return false;
    }

    /**
     * Information about a single array access for analysis.
     *
     * <p>This record contains all relevant information extracted from an array access,
     * including names, constant values, and range information.
     *
     * @param arrayName the name of the array being accessed (e.g., "arr")
     * @param indexVarName the name of the index variable (e.g., "i"), or null if not a simple variable
     * @param isConstantIndex {@code true} if the index is a compile-time constant
     * @param constantIndex the constant index value if applicable, or null
     * @param knownLength the known array length if available, or null
     * @param indexRange the range of possible index values
     * @param lengthRange the range of possible array length values
     */
    public record ArrayAccessInfo(
        @Nullable String arrayName,
        @Nullable String indexVarName,
        boolean isConstantIndex,
        @Nullable Long constantIndex,
        @Nullable Long knownLength,
        @NonNull Interval indexRange,
        @NonNull Interval lengthRange
    ) {

        /**
         * Validates the array access info record.
         *
         * @throws NullPointerException if indexRange or lengthRange is null
         */
        public ArrayAccessInfo {
            java.util.Objects.requireNonNull(indexRange, "indexRange must not be null");
            java.util.Objects.requireNonNull(lengthRange, "lengthRange must not be null");
        }

        /**
         * Checks if the array length is known at compile time.
         *
         * @return {@code true} if length is known constant, {@code false} otherwise
         */
        public boolean hasKnownLength() {
            return knownLength != null;
        }
    }

    /**
     * Information about guard conditions that protect an array access.
     *
     * <p>This internal record tracks which variables and arrays are checked
     * by a conditional expression.
     *
     * @param guardedVariables variables that appear in bounds checks
     * @param guardedArrays arrays that appear in length checks
     * @param hasLowerBound {@code true} if a lower bound check (>= 0) exists
     * @param hasUpperBound {@code true} if an upper bound check (< length) exists
     */
    private record GuardInfo(
        @NonNull Set<String> guardedVariables,
        @NonNull Set<String> guardedArrays,
        boolean hasLowerBound,
        boolean hasUpperBound
    ) {

        /**
         * Validates the guard info record.
         *
         * @throws NullPointerException if guardedVariables or guardedArrays is null
         */
        GuardInfo {
            java.util.Objects.requireNonNull(guardedVariables, "guardedVariables must not be null");
            java.util.Objects.requireNonNull(guardedArrays, "guardedArrays must not be null");
        }

        /**
         * Checks if a variable is guarded by bounds checks.
         *
         * @param varName the variable name
         * @return {@code true} if variable appears in checks, {@code false} otherwise
         */
        boolean guardsVariable(@NonNull final String varName) {
            return guardedVariables.contains(varName);
        }

        /**
         * Checks if an array is guarded by length checks.
         *
         * @param arrayName the array name
         * @return {@code true} if array length appears in checks, {@code false} otherwise
         */
        boolean guardsArray(@NonNull final String arrayName) {
            return guardedArrays.contains(arrayName);
        }
    }
}
