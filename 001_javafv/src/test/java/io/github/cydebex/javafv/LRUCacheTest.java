package io.github.cydebex.javafv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Eviction and statistics of the analysis cache ({@link LRUCache}, {@link CacheStatistics}). */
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
        cache.put("c", 3);

        assertNull(cache.get("b"));
        assertEquals(1, cache.get("a"));
        assertEquals(List.of("b=2"), evicted);
        assertEquals(1, stats.getEvictions());
        assertEquals(2, cache.size());

        LRUCache<String, Integer> disabled = new LRUCache<>(0, (k, v) -> stats.recordEviction());
        disabled.put("x", 1);
        assertNull(disabled.get("x"));
        assertEquals(2, stats.getEvictions());
    }

    @Test
    void computeIfAbsentMayReenterTheCache() {
        LRUCache<String, Integer> cache = new LRUCache<>(10, (k, v) -> { });
        int outer = cache.computeIfAbsent("outer", k -> cache.computeIfAbsent("inner", j -> 20) + 1);

        assertEquals(21, outer);
        assertEquals(20, cache.get("inner"));
        assertEquals(21, cache.computeIfAbsent("outer", k -> -1));
    }

    @Test
    void statisticsCountHitsAndMissesPerAnalyzer() {
        CacheStatistics stats = new CacheStatistics();
        stats.recordMiss("range");
        stats.recordHit("range");
        stats.recordHit("range");
        stats.recordMiss("effect");

        assertEquals(2, stats.getHits("range"));
        assertEquals(1, stats.getMisses("effect"));
        assertEquals(0, stats.getHits("effect"));
        assertEquals(0.5, stats.getHitRate(), 1e-9);
    }
}
