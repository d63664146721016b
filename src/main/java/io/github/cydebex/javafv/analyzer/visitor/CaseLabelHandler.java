package io.github.cydebex.javafv.analyzer.visitor;

import com.sun.source.tree.ConstantCaseLabelTree;
import com.sun.source.tree.DefaultCaseLabelTree;
import com.sun.source.tree.PatternCaseLabelTree;
import com.sun.source.tree.Tree;

import io.github.cydebex.javafv.version.LanguageFeature;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Checks that the detected source version supports the case labels used: pattern labels and
 * {@code case null} need pattern matching for switch (Java 21). Constant and {@code default}
 * labels are accepted as they have always been valid.
 */
public final class CaseLabelHandler implements NodeHandler {

    @Override
    public boolean canHandle(@NonNull Tree node) {
        // Default labels are accepted here even though handle never flags them, so every kind of
        // case label passes through this handler.
        return node instanceof PatternCaseLabelTree
                || node instanceof ConstantCaseLabelTree
                || node instanceof DefaultCaseLabelTree;
    }

    @Override
    public void handle(@NonNull Tree node, @NonNull VisitorContext context) {
        // A constant label needs pattern matching for switch only when its expression is the null
        // literal. Any other constant label, and every default label, passes without a check.
        if (node instanceof PatternCaseLabelTree
                || (node instanceof ConstantCaseLabelTree constant
                    && constant.getConstantExpression().getKind() == Tree.Kind.NULL_LITERAL)) {
            context.requireFeature(node, LanguageFeature.PATTERN_MATCHING_SWITCH);
        }
    }
}
