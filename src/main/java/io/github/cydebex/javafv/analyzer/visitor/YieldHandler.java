package io.github.cydebex.javafv.analyzer.visitor;

import com.sun.source.tree.Tree;
import com.sun.source.tree.YieldTree;

import io.github.cydebex.javafv.version.LanguageFeature;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Checks that the detected source version supports {@code yield}, which came with switch
 * expressions (Java 14).
 */
public final class YieldHandler implements NodeHandler {

    @Override
    public boolean canHandle(@NonNull Tree node) {
        return node instanceof YieldTree;
    }

    @Override
    public void handle(@NonNull Tree node, @NonNull VisitorContext context) {
        // yield is checked against the same feature as switch expressions. A yield inside an
        // unsupported switch expression therefore adds a second diagnostic for that feature.
        context.requireFeature(node, LanguageFeature.SWITCH_EXPRESSIONS);
    }
}
