package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.DoWhileLoopTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.ForLoopTree;
import com.sun.source.tree.StatementTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.tree.WhileLoopTree;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Analyzes range constraints within loop structures.
 *
 * <p>This component handles for, while, and do-while loops by:</p>
 * <ul>
 *   <li>Initializing loop variables from their initializers</li>
 *   <li>Narrowing ranges based on loop conditions</li>
 *   <li>Collecting array lengths from the enclosing scope of for loops</li>
 *   <li>Applying widening operators for non-constant-bound loops</li>
 * </ul>
 *
 * <p>Key behaviors by loop type:</p>
 * <ul>
 *   <li><b>For loops (constant bounds):</b> Analyze body once with initial ranges
 *       (avoids iteration limit since we know the loop terminates)</li>
 *   <li><b>While loops:</b> Use widening for non-constant conditions</li>
 *   <li><b>Do-while loops:</b> Analyze body first, then check condition</li>
 * </ul>
 */
final class LoopRangeAnalysis {

    /**
     * This is a hard cap: after five passes the latest ranges are returned even if they have not
     * stabilized.
     */
    private static final int MAX_WIDENING_ITERATIONS = 5;

    private final ExpressionRangeEvaluator exprEvaluator;
    private final ConditionRangeNarrower condNarrower;
    private final ArrayLengthTracker arrayTracker;
    private final StaticAnalyzer<RangeInfo> coordinator;

    /**
     * Create loop range analysis component.
     *
     * @param exprEvaluator expression range evaluator for loop initializers
     * @param condNarrower condition range narrower for loop conditions
     * @param arrayTracker array length tracker for array size constraints
     * @param coordinator analyzer coordinator for nested statement analysis
     */
    LoopRangeAnalysis(
        @NonNull ExpressionRangeEvaluator exprEvaluator,
        @NonNull ConditionRangeNarrower condNarrower,
        @NonNull ArrayLengthTracker arrayTracker,
        @NonNull StaticAnalyzer<RangeInfo> coordinator) {
        this.exprEvaluator = exprEvaluator;
        this.condNarrower = condNarrower;
        this.arrayTracker = arrayTracker;
        this.coordinator = coordinator;
    }

    /**
     * Analyze for loop.
     *
     * <p>For loops with constant bounds are analyzed without full convergence iteration.
     * We analyze the body once with the initial loop variable range from the condition.</p>
     *
     * @param loop for loop tree
     * @param context analysis context
     * @return ranges from loop
     */
    @NonNull RangeInfo analyzeForLoop(@NonNull ForLoopTree loop, @NonNull AnalysisContext context) {
        Map<String, Interval> ranges = new HashMap<>();

        // Collect array lengths from enclosing scope
        RangeInfo scopeRanges = arrayTracker.collectArrayLengthsFromScope(loop, context);
        // Array lengths are put first so initializers and the condition can refer to them; later
        // puts replace any entry with the same name.
        ranges.putAll(scopeRanges.getRanges());

        // Analyze initializer (e.g., int i = 0)
        for (StatementTree init : loop.getInitializer()) {
            if (init instanceof VariableTree var) {
                String varName = var.getName().toString();
                ExpressionTree initializer = var.getInitializer();
                if (initializer != null) {
                    Interval initInterval = exprEvaluator.evaluateExpression(
                        initializer, RangeInfo.of(ranges), context);
                    // Initializers are evaluated in order with the ranges so far, so `int i = 0, j
                    // = i` sees i; a declaration with no initializer leaves its variable out.
                    ranges.put(varName, initInterval);
                }
            }
        }

        // Narrow by condition (e.g., i < 10  ->  i in [0, 9])
        ExpressionTree condition = loop.getCondition();
        boolean hasConstantBound = false;
        if (condition != null) {
            RangeInfo conditionRanges = condNarrower.analyzeCondition(
                condition, RangeInfo.of(ranges), context);
            // Condition results replace initializer ranges, e.g. i = [0,0] with i < 10 becomes i
            // in [0, 9].
            ranges.putAll(conditionRanges.getRanges());

            // Check if condition has constant bound (no widening needed)
            hasConstantBound = condNarrower.hasConstantBound(condition);
        }

        // Analyze body
        RangeInfo currentRanges = RangeInfo.of(ranges);
        // A single pass is enough only because the bound keeps the variable in its narrowed
        // interval; the update step itself is not looked at.
        if (hasConstantBound) {
            // For loops with constant bounds, analyze body once without widening
            // The loop variable is guaranteed to stay within its declared bounds
            StatementTree body = loop.getStatement();
            if (body != null) {
                RangeInfo bodyRanges = coordinator.analyze(body, context);
                // Body ranges are joined with, not substituted for, the loop-head ranges, so
                // variables the body does not assign keep their narrowed intervals.
                currentRanges = currentRanges.join(bodyRanges);
            }
        } else {
            // Loops without constant bounds need widening to converge
            currentRanges = analyzeLoopWithWidening(loop, currentRanges, context);
        }

        return currentRanges;
    }

    /**
     * Analyze while loop.
     *
     * <p>Uses widening to ensure convergence for non-constant loop conditions.</p>
     *
     * @param loop while loop tree
     * @param context analysis context
     * @return ranges from loop
     */
    @NonNull RangeInfo analyzeWhileLoop(@NonNull WhileLoopTree loop, @NonNull AnalysisContext context) {
        // Unlike for loops, while loops start from no ranges, and enclosing array lengths are not
        // collected.
        RangeInfo currentRanges = RangeInfo.empty();

        // Analyze condition to narrow ranges
        ExpressionTree condition = loop.getCondition();
        if (condition != null) {
            currentRanges = condNarrower.analyzeCondition(condition, currentRanges, context);
        }

        // Analyze body with widening for convergence
        currentRanges = analyzeLoopWithWidening(loop, currentRanges, context);

        return currentRanges;
    }

    /**
     * Analyze do-while loop.
     *
     * <p>Unlike while loops, do-while loops execute the body first at least once,
     * then check the condition. The body is analyzed once and the condition
     * narrows the resulting ranges.</p>
     *
     * @param loop do-while loop tree
     * @param context analysis context
     * @return ranges from loop
     */
    @NonNull RangeInfo analyzeDoWhileLoop(@NonNull DoWhileLoopTree loop, @NonNull AnalysisContext context) {
        RangeInfo currentRanges = RangeInfo.empty();

        // Analyze body first (do-while executes body at least once)
        StatementTree body = loop.getStatement();
        if (body != null) {
            RangeInfo bodyRanges = coordinator.analyze(body, context);
            // Joining with empty ranges gives just the body's ranges.
            currentRanges = currentRanges.join(bodyRanges);
        }

        // Analyze condition to narrow ranges after first iteration
        ExpressionTree condition = loop.getCondition();
        if (condition != null) {
            // The condition is applied after the body, as the exit test of the first iteration.
            currentRanges = condNarrower.analyzeCondition(condition, currentRanges, context);
        }

        return currentRanges;
    }

    /**
     * Apply widening at loop head.
     *
     * <p>For each variable, widen its interval from previous to current iteration.
     * This ensures termination by jumping to unbounded limits when the interval
     * starts growing.</p>
     *
     * @param previous ranges from previous iteration
     * @param current ranges from current iteration
     * @return widened ranges
     * @throws NullPointerException if previous or current is null
     */
    @NonNull RangeInfo widenAtLoopHead(@NonNull RangeInfo previous, @NonNull RangeInfo current) {
        Objects.requireNonNull(previous, "previous must not be null");
        Objects.requireNonNull(current, "current must not be null");

        Map<String, Interval> widenedRanges = new HashMap<>();

        // For each variable in current, widen it
        for (String varName : current.getVariables()) {
            Interval currentInterval = current.getRangeFor(varName);
            Interval previousInterval = previous.getRangeFor(varName);

            // Apply widening operator
            Interval widened = previousInterval.widen(currentInterval);
            widenedRanges.put(varName, widened);
        }

        // Include any variables only in previous
        for (String varName : previous.getVariables()) {
            if (!widenedRanges.containsKey(varName)) {
                // Variables dropped from current keep their earlier interval instead of
                // disappearing.
                widenedRanges.put(varName, previous.getRangeFor(varName));
            }
        }

        return RangeInfo.of(widenedRanges);
    }

    /**
     * Analyze loop body with widening to ensure convergence.
     *
     * @param loop loop tree
     * @param initialRanges initial range information
     * @param context analysis context
     * @return ranges after loop convergence
     */
    private @NonNull RangeInfo analyzeLoopWithWidening(
        @NonNull Tree loop,
        @NonNull RangeInfo initialRanges,
        @NonNull AnalysisContext context) {

        RangeInfo currentRanges = initialRanges;
        // The first pass always runs, even when the initial ranges are empty, so the body is
        // analyzed at least once.
        RangeInfo previousRanges = RangeInfo.empty();
        int iteration = 0;

        while (iteration < MAX_WIDENING_ITERATIONS
            && (iteration == 0 || !currentRanges.equals(previousRanges))) {
            previousRanges = currentRanges;

            // Get loop body and analyze it
            StatementTree body = getLoopBody(loop);

            if (body != null) {
                RangeInfo bodyRanges = coordinator.analyze(body, context);
                // The body is reanalyzed with the same context each pass, so what changes from
                // pass to pass comes only from the join and widening.
                currentRanges = currentRanges.join(bodyRanges);
            }

            // Apply widening after first iteration to force termination
            if (iteration > 0) {
                currentRanges = widenAtLoopHead(previousRanges, currentRanges);
            }

            iteration++;
        }

        return currentRanges;
    }

    /**
     * Extract loop body statement from loop tree.
     *
     * @param loop loop tree (ForLoopTree, WhileLoopTree, or DoWhileLoopTree)
     * @return loop body statement, or null if not a supported loop type
     */
    private StatementTree getLoopBody(@NonNull Tree loop) {
        if (loop instanceof ForLoopTree) {
            return ((ForLoopTree) loop).getStatement();
        } else if (loop instanceof WhileLoopTree) {
            return ((WhileLoopTree) loop).getStatement();
        } else if (loop instanceof DoWhileLoopTree) {
            return ((DoWhileLoopTree) loop).getStatement();
        }
        // A null body (for example an enhanced-for loop) makes each widening pass a no-op, so the
        // loop stops after the second pass.
        return null;
    }
}
