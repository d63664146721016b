package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.Tree;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.CacheStatistics;
import io.github.cydebex.javafv.LRUCache;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Decorator that adds caching to any StaticAnalyzer implementation.
 *
 * <p>This wrapper intercepts calls to the delegate analyzer and stores
 * results in a shared cache. Subsequent calls for the same AST node
 * return cached results without re-executing the analysis.</p>
 *
 * <p>Example usage:</p>
 * <pre>{@code
 * StaticAnalyzer<Optional<String>> analyzer = new CachingAnalyzerWrapper<>(
 *     new MyExpensiveAnalyzer(),
 *     sharedCache,
 *     statistics,
 *     "MyAnalyzer"
 * );
 *
 * // First call executes analysis
 * Optional<String> result1 = analyzer.analyze(astNode, context);
 *
 * // Second call returns cached result
 * Optional<String> result2 = analyzer.analyze(astNode, context);
 * }</pre>
 *
 * @param <T> The type of analysis result produced by the wrapped analyzer
 */
public final class CachingAnalyzerWrapper<T> implements StaticAnalyzer<T> {

    private final @NonNull StaticAnalyzer<T> delegate;
    /**
     * Keyed by tree node alone, so a result cached under one context is returned for any later
     * context, and analyzers sharing the cache share entries for the same node.
     */
    private final @NonNull LRUCache<Tree, Object> cache;
    private final @NonNull CacheStatistics statistics;
    private final @NonNull String analyzerName;

    /**
     * Constructs a CachingAnalyzerWrapper with the specified delegate analyzer.
     *
     * @param delegate The analyzer to wrap with caching (cannot be null)
     * @param cache The shared cache instance (cannot be null)
     * @param statistics Statistics tracker for cache hits/misses (cannot be null)
     * @param analyzerName The name of the wrapped analyzer for statistics (cannot be null)
     * @throws NullPointerException if any parameter is null
     */
    public CachingAnalyzerWrapper(
            @NonNull StaticAnalyzer<T> delegate,
            @NonNull LRUCache<Tree, Object> cache,
            @NonNull CacheStatistics statistics,
            @NonNull String analyzerName) {
        this.delegate = Objects.requireNonNull(delegate, "delegate cannot be null");
        this.cache = Objects.requireNonNull(cache, "cache cannot be null");
        this.statistics = Objects.requireNonNull(statistics, "statistics cannot be null");
        this.analyzerName = Objects.requireNonNull(analyzerName, "analyzerName cannot be null");
    }

    /**
     * Analyzes an AST node with caching.
     *
     * <p>If the AST node has been analyzed before, returns the cached result.
     * Otherwise, delegates to the wrapped analyzer, caches the result, and
     * returns it.</p>
     *
     * @param node The AST node being analyzed
     * @param context The analysis context containing state and diagnostics
     * @return The analysis result of type T
     * @throws NullPointerException if node or context is null
     * @see StaticAnalyzer#analyze(Tree, AnalysisContext)
     */
    @Override
    public @NonNull T analyze(@NonNull Tree node, @NonNull AnalysisContext context) {
        Objects.requireNonNull(node, "node cannot be null");
        Objects.requireNonNull(context, "context cannot be null");

        // Track if this was a cache miss for accurate statistics
        final boolean[] isMiss = {false};

        // Check cache first, compute if absent
        Object rawResult = cache.computeIfAbsent(node, k -> {
            isMiss[0] = true;
            return delegate.analyze(node, context);
        });

        // Defensive check for type safety
        if (!delegate.getResultType().isInstance(rawResult)) {
            // Cache corruption or type mismatch - recompute and update cache
            statistics.recordMiss(analyzerName);
            T freshResult = delegate.analyze(node, context);
            cache.put(node, freshResult);
            return freshResult;
        }

        // Record statistics based on whether we computed or retrieved
        if (isMiss[0]) {
            statistics.recordMiss(analyzerName);
        } else {
            statistics.recordHit(analyzerName);
        }

        // Safe only because the isInstance check above passed for the delegate's result class.
        @SuppressWarnings("unchecked")
        T typedResult = (T) rawResult;
        return typedResult;
    }

    /**
     * Returns the result type of the wrapped analyzer.
     *
     * @return The class representing the analysis result type
     */
    @Override
    public @NonNull Class<T> getResultType() {
        return delegate.getResultType();
    }

    /**
     * Returns the name of the wrapped analyzer for statistics tracking.
     *
     * @return The analyzer name
     */
    public @NonNull String getAnalyzerName() {
        return analyzerName;
    }

    /**
     * Returns the wrapped delegate analyzer.
     *
     * <p>This can be useful for testing or inspection purposes.</p>
     *
     * @return The delegate analyzer
     */
    public @NonNull StaticAnalyzer<T> getDelegate() {
        return delegate;
    }
}
