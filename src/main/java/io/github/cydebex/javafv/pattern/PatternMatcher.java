package io.github.cydebex.javafv.pattern;

import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.ExpressionStatementTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.ForLoopTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.ParenthesizedTree;
import com.sun.source.tree.StatementTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.UnaryTree;
import com.sun.source.tree.VariableTree;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.EffectAnalyzer;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Selects the loop pattern that best describes a loop and returns its invariants.
 *
 * <p>Every known {@link LoopPattern} scores the loop; the highest score at or above
 * {@value #MIN_CONFIDENCE} wins (on a tie, the pattern listed first), and its
 * {@link LoopPattern#generateInvariants} result is returned. When no pattern is good enough, callers
 * fall back to {@link #generateConservativeInvariants}, which states only what holds for any loop:
 * the counter bounds of a simple counting for loop and the loop's assigns clause.
 */
public final class PatternMatcher {

    private static final Logger LOGGER = LoggerFactory.getLogger(PatternMatcher.class);

    /** Minimum confidence for a match, the same threshold CompositePattern applies to its parts. */
    static final double MIN_CONFIDENCE = 0.7;

    private static final String CONSERVATIVE_NAME = "ConservativePattern";

    private final List<LoopPattern> patterns;

    /**
     * Creates a matcher over all known loop patterns.
     */
    public PatternMatcher() {
        // Order is the tie-break: with equal scores the pattern earlier in this list is kept, so
        // reordering it can change which invariants are produced.
        this.patterns = List.of(
            new AccumulatorPattern(),
            new CompositePattern(),
            new CopyPattern(),
            new ExtremumPattern(),
            new FilterPattern(),
            new MapReducePattern(),
            new NestedLoopPattern(),
            new ReducePattern(),
            new SearchPattern(),
            new TransformPattern(),
            new ValidationPattern());
    }

    /**
     * Matches a loop against all patterns and generates the invariants of the best one.
     *
     * @param loop the loop tree (for, enhanced for, while or do-while)
     * @param ctx the analysis context
     * @return the best match, or empty when no pattern reaches the confidence threshold
     */
    public @NonNull Optional<PatternMatch> matchLoop(@NonNull final Tree loop, @NonNull final AnalysisContext ctx) {
        Objects.requireNonNull(loop, "loop must not be null");
        Objects.requireNonNull(ctx, "ctx must not be null");

        LoopPattern best = null;
        // Starting at the threshold lets the strict comparison below reject every score under 0.7
        // without a separate check.
        double bestScore = MIN_CONFIDENCE;
        for (final LoopPattern pattern : patterns) {
            final double score;
            try {
                score = pattern.match(loop, ctx);
            } catch (RuntimeException e) {
                // One faulty heuristic must not stop the others from being tried.
                LOGGER.warn("Pattern {} failed on {} loop: {}", pattern.name(), loop.getKind(), e.toString());
                // Only RuntimeException is caught here; an Error still ends the whole match.
                continue;
            }
            LOGGER.debug("Pattern {} scored {}", pattern.name(), score);
            // The first score of exactly 0.7 is taken through the second clause; a later score
            // must be strictly higher to replace it. With scores 0.7, 0.9 and 0.9 the second
            // pattern wins. A NaN score never qualifies.
            if (score > bestScore || (best == null && score >= MIN_CONFIDENCE)) {
                best = pattern;
                bestScore = score;
            }
        }
        if (best == null) {
            return Optional.empty();
        }
        try {
            // If the winner cannot generate invariants the result is empty; the runner-up is not
            // tried.
            return Optional.of(best.generateInvariants(loop, ctx));
        } catch (RuntimeException e) {
            LOGGER.warn("Pattern {} could not generate invariants: {}", best.name(), e.toString());
            return Optional.empty();
        }
    }

    /**
     * Generates invariants that hold for the loop without knowing its pattern: for a for loop
     * counting one variable up or down to a bound, {@code loop invariant start <= i <= bound;}
     * (or the mirror for a downward loop), and for any loop its {@code loop assigns} clause.
     *
     * @param loop the loop tree
     * @param ctx the analysis context
     * @return the conservative match (never null, confidence 0.0)
     */
    public @NonNull PatternMatch generateConservativeInvariants(@NonNull final Tree loop,
                                                               @NonNull final AnalysisContext ctx) {
        Objects.requireNonNull(loop, "loop must not be null");
        Objects.requireNonNull(ctx, "ctx must not be null");

        final PatternMatch.Builder builder = PatternMatch.builder(CONSERVATIVE_NAME)
            .confidence(0.0)
            .explanation("No specific pattern matched - generic loop bounds and assigns clause");

        // Only a classic for loop can get bounds; while, do-while and enhanced for loops get at
        // most the assigns clause and may end with no invariant at all.
        if (loop instanceof ForLoopTree forLoop) {
            final String bound = counterBound(forLoop);
            if (bound != null) {
                builder.addInvariant(bound);
            }
        }

        try {
            final String assigns = new EffectAnalyzer().analyze(loop, ctx).toACSLAssignsClause();
            // An empty clause is skipped so that no bare "loop assigns ;" line is produced.
            if (!assigns.isEmpty()) {
                builder.addInvariant("loop assigns " + assigns + ";");
            }
        } catch (RuntimeException e) {
            // A failed effect analysis only drops the assigns clause; the bound, if any, is still
            // returned.
            LOGGER.debug("Effect analysis failed for loop: {}", e.toString());
        }
        return builder.build();
    }

    /**
     * Derives the counter bound of {@code for (int i = start; i OP bound; ...)}: for {@code <} the
     * counter ends at the bound, for {@code <=} one past it, and mirrored for {@code >} and
     * {@code >=}.
     */
    private static @Nullable String counterBound(final ForLoopTree forLoop) {
        final List<? extends StatementTree> init = forLoop.getInitializer();
        // Exactly one declared and initialized counter is required; "for (i = 0; ...)" over an
        // existing variable, or two declarations, yields no bound.
        if (init.size() != 1 || !(init.get(0) instanceof VariableTree variable)
                || variable.getInitializer() == null) {
            return null;
        }
        // A missing condition, as in "for (;;)", is null and fails the instanceof test below.
        ExpressionTree condition = forLoop.getCondition();
        while (condition instanceof ParenthesizedTree parenthesized) {
            condition = parenthesized.getExpression();
        }
        // The counter must be the left operand; "n > i" is not recognized.
        if (!(condition instanceof BinaryTree binary)
                || !(binary.getLeftOperand() instanceof IdentifierTree counter)
                || !counter.getName().contentEquals(variable.getName())) {
            return null;
        }
        final String name = variable.getName().toString();
        final String start = variable.getInitializer().toString();
        final String limit = binary.getRightOperand().toString();
        // A compound update such as "i += 1" counts as step 0 and yields no bound.
        final int step = counterStep(forLoop, name);
        // Operands are copied as source text. For "for (int i = 0; i < n; i++)" this gives "loop
        // invariant 0 <= i <= n;"; with "i <= n" the counter exits at n + 1, giving "0 <= i <= n +
        // 1;"; "for (int i = n; i > 0; i--)" gives "0 <= i <= n;".
        return switch (binary.getKind()) {
            // The step direction must agree with the comparison; "i < n" with "i--" yields no
            // bound.
            case LESS_THAN -> step == 1
                ? "loop invariant " + start + " <= " + name + " <= " + limit + ";" : null;
            case LESS_THAN_EQUAL -> step == 1
                ? "loop invariant " + start + " <= " + name + " <= " + limit + " + 1;" : null;
            case GREATER_THAN -> step == -1
                ? "loop invariant " + limit + " <= " + name + " <= " + start + ";" : null;
            case GREATER_THAN_EQUAL -> step == -1
                ? "loop invariant " + limit + " - 1 <= " + name + " <= " + start + ";" : null;
            default -> null;
        };
    }

    /**
     * Returns 1 when the only update increments the counter by one, -1 when it decrements it by
     * one, and 0 otherwise.
     */
    private static int counterStep(final ForLoopTree forLoop, final String name) {
        // Exactly one update expression is accepted; "i++, j++" counts as step 0.
        final List<? extends ExpressionStatementTree> update = forLoop.getUpdate();
        if (update.size() != 1
                || !(update.get(0).getExpression() instanceof UnaryTree unary)
                || !(unary.getExpression() instanceof IdentifierTree id)
                || !id.getName().contentEquals(name)) {
            return 0;
        }
        return switch (unary.getKind()) {
            case POSTFIX_INCREMENT, PREFIX_INCREMENT -> 1;
            case POSTFIX_DECREMENT, PREFIX_DECREMENT -> -1;
            default -> 0;
        };
    }
}
