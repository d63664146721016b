/*
 * Tests check the eviction order and eviction listener of a cache of at most a given number of
 * entries, a capacity of zero, a `computeIfAbsent` that calls back into the same cache, and a
 * caching wrapper that runs the wrapped analyzer once for repeated input while counting misses and
 * hits.
 */
package io.github.cydebex.javafv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.source.tree.Tree;

import io.github.cydebex.javafv.analyzer.CachingAnalyzerWrapper;
import io.github.cydebex.javafv.analyzer.StaticAnalyzer;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Eviction and statistics of the analysis cache ({@link LRUCache}, {@link CacheStatistics}, {@link CachingAnalyzerWrapper}). */
class LRUCacheTest {

    @Test
    void evictsLeastRecentlyUsedAndCountsEvictions() {
        CacheStatistics stats = new CacheStatistics();
        List<String> evicted = new ArrayList<>();
        LRUCache<String, Integer> cache = new LRUCache<>(2, (k, v) -> {
            evicted.add(k + "=" + v);
            stats.recordEviction();
        });
        cache.put("a", 1);
        cache.put("b", 2);
        cache.get("a");           // "b" is now the eldest
        // With capacity 2, adding "c" pushes out "b", the least recently used entry since
        // `get("a")`, so the listener sees "b=2" once.
        cache.put("c", 3);

        assertNull(cache.get("b"));
        assertEquals(1, cache.get("a"));
        assertEquals(List.of("b=2"), evicted);
        assertEquals(1, stats.getEvictions());
        assertEquals(3, cache.get("c"));

        // With capacity zero the entry is dropped as it is put; the listener feeds the same
        // statistics, so evictions go from 1 to 2.
        LRUCache<String, Integer> disabled = new LRUCache<>(0, (k, v) -> stats.recordEviction());
        disabled.put("x", 1);
        assertNull(disabled.get("x"));
        assertEquals(2, stats.getEvictions());
    }

    @Test
    void computeIfAbsentMayReenterTheCache() {
        LRUCache<String, Integer> cache = new LRUCache<>(10, (k, v) -> { });
        // The inner call stores 20 before the outer one finishes, and the outer value is 20 + 1 =
        // 21.
        int outer = cache.computeIfAbsent("outer", k -> cache.computeIfAbsent("inner", j -> 20) + 1);

        assertEquals(21, outer);
        assertEquals(20, cache.get("inner"));
        // The key is already cached, so 21 comes back and the function giving -1 has no effect.
        assertEquals(21, cache.computeIfAbsent("outer", k -> -1));
    }

    @Test
    void cachingWrapperRunsTheAnalyzerOnceAndCountsMissThenHit() {
        JavaSources src = JavaSources.parse("class C { }");
        AnalysisContext ctx = src.context();
        CacheStatistics stats = new CacheStatistics();
        // A one-element array lets the anonymous analyzer count its runs, since captured locals
        // must be effectively final.
        int[] runs = {0};
        StaticAnalyzer<String> delegate = new StaticAnalyzer<>() {
            @Override
            public String analyze(Tree node, AnalysisContext context) {
                runs[0]++;
                return "result";
            }

            @Override
            public Class<String> getResultType() {
                return String.class;
            }
        };
        CachingAnalyzerWrapper<String> wrapper =
                new CachingAnalyzerWrapper<>(delegate, new LRUCache<>(10, (k, v) -> { }), stats, "range");

        // The first call is a miss that runs the delegate and the second is a hit, giving a hit
        // rate of 1 / (1 + 1) = 0.5.
        assertEquals("result", wrapper.analyze(src.unit(), ctx));
        assertEquals("result", wrapper.analyze(src.unit(), ctx));
        assertEquals(1, runs[0]);
        assertEquals(1, stats.getHits());
        assertEquals(1, stats.getMisses());
        assertEquals(0.5, stats.getHitRate(), 1e-9);
    }
}
