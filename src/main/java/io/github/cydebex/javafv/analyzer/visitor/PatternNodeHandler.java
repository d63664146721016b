package io.github.cydebex.javafv.analyzer.visitor;

import com.sun.source.tree.AnyPatternTree;
import com.sun.source.tree.BindingPatternTree;
import com.sun.source.tree.DeconstructionPatternTree;
import com.sun.source.tree.Tree;

import io.github.cydebex.javafv.version.LanguageFeature;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Checks that the detected source version supports the patterns used: type (binding) patterns,
 * record (deconstruction) patterns, and the unnamed pattern or variable {@code _}.
 *
 * <p>The pattern-switch semantics (dominance, null handling, redundancy) are checked by
 * {@code PatternSwitchAnalysisPipeline} and are not repeated here.</p>
 */
public final class PatternNodeHandler implements NodeHandler {

    @Override
    public boolean canHandle(@NonNull Tree node) {
        return node instanceof BindingPatternTree
                || node instanceof DeconstructionPatternTree
                || node instanceof AnyPatternTree;
    }

    @Override
    public void handle(@NonNull Tree node, @NonNull VisitorContext context) {
        // Each node requires exactly one feature. A record pattern asks only for RECORD_PATTERNS,
        // not for the instanceof pattern feature as well.
        if (node instanceof DeconstructionPatternTree) {
            context.requireFeature(node, LanguageFeature.RECORD_PATTERNS);
        } else if (node instanceof AnyPatternTree) {
            context.requireFeature(node, LanguageFeature.UNNAMED_PATTERNS);
        } else if (node instanceof BindingPatternTree binding) {
            // A binding whose variable is named "_" is the unnamed variable. It needs
            // UNNAMED_PATTERNS rather than instanceof pattern matching. Any other name, such as
            // "s", needs PATTERN_MATCHING_INSTANCEOF.
            LanguageFeature feature = "_".equals(binding.getVariable().getName().toString())
                    ? LanguageFeature.UNNAMED_PATTERNS
                    : LanguageFeature.PATTERN_MATCHING_INSTANCEOF;
            context.requireFeature(node, feature);
        }
    }
}
