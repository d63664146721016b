package io.github.cydebex.javafv.analyzer.visitor;

import com.sun.source.tree.SwitchExpressionTree;
import com.sun.source.tree.Tree;

import io.github.cydebex.javafv.version.LanguageFeature;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Checks that the detected source version supports switch expressions (Java 14).
 */
public final class SwitchExpressionHandler implements NodeHandler {

    @Override
    public boolean canHandle(@NonNull Tree node) {
        return node instanceof SwitchExpressionTree;
    }

    @Override
    public void handle(@NonNull Tree node, @NonNull VisitorContext context) {
        // Every switch expression requires the feature, with no exempt form. The returned flag is
        // ignored because requireFeature has already recorded any mismatch.
        context.requireFeature(node, LanguageFeature.SWITCH_EXPRESSIONS);
    }
}
