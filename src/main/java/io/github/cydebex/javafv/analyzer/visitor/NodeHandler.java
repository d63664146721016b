package io.github.cydebex.javafv.analyzer.visitor;

import com.sun.source.tree.Tree;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A step of the {@link NodeHandlerChain}: inspects one kind of tree node and reports findings as
 * diagnostics in the {@link VisitorContext}.
 */
public interface NodeHandler {

    /**
     * Tells whether this handler inspects the node.
     *
     * @param node the visited node
     * @return true when {@link #handle} should be called for it
     */
    boolean canHandle(@NonNull Tree node);

    /**
     * Inspects a node accepted by {@link #canHandle}.
     *
     * @param node    the node
     * @param context the traversal context receiving diagnostics
     */
    void handle(@NonNull Tree node, @NonNull VisitorContext context);
}
