package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.Tree;

import io.github.cydebex.javafv.AnalysisContext;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Base interface for static code analyzers that extract semantic information
 * from AST nodes.
 *
 * <p>Implementations should:
 * <ul>
 *   <li>Be stateless and immutable (safe to cache results)
 *   <li>Return non-null results (use Optional or empty instances instead)
 *   <li>Handle all valid Tree node types gracefully
 *   <li>Provide null-safe implementations by default (user passes non-null)
 * </ul>
 *
 * @param <T> the analysis result type
 */
public interface StaticAnalyzer<T> {

    /**
     * Analyzes the given AST node and extracts semantic information.
     *
     * <p>Parameters are non-null by default (user must guarantee). Implementations
     * should gracefully handle nodes they don't understand by returning empty
     * result objects rather than throwing exceptions.
     *
     * @param node the AST node to analyze (non-null)
     * @param context the analysis context with caches and diagnostics (non-null)
     * @return analysis result (non-null, may signal absence of relevant info)
     */
    @NonNull T analyze(@NonNull Tree node, @NonNull AnalysisContext context);

    /**
     * Returns the type of analysis result produced.
     *
     * <p>Used for caching and debugging purposes.
     *
     * @return the result type class
     */
    @NonNull Class<T> getResultType();
}
