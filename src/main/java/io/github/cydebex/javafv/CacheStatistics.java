package io.github.cydebex.javafv;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.concurrent.ThreadSafe;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Thread-safe counters of analysis-cache hits, misses and evictions.
 *
 * @see LRUCache
 * @see io.github.cydebex.javafv.analyzer.CachingAnalyzerWrapper
 */
@ThreadSafe
public final class CacheStatistics {

  private final AtomicLong hits = new AtomicLong();
  private final AtomicLong misses = new AtomicLong();
  private final AtomicLong evictions = new AtomicLong();

  /** Creates statistics with all counters at zero. */
  public CacheStatistics() {
    // counters start at zero
  }

  /**
   * Records a cache hit for an analyzer.
   *
   * @param analyzerName the analyzer whose result was found in the cache
   */
  public void recordHit(@NonNull final String analyzerName) {
    // Counts are kept only as totals. The analyzer name is checked for null but not stored, so
    // there are no per-analyzer figures.
    Objects.requireNonNull(analyzerName, "analyzerName");
    hits.incrementAndGet();
  }

  /**
   * Records a cache miss for an analyzer.
   *
   * @param analyzerName the analyzer whose result had to be computed
   */
  public void recordMiss(@NonNull final String analyzerName) {
    Objects.requireNonNull(analyzerName, "analyzerName");
    misses.incrementAndGet();
  }

  /** Records the eviction of one cache entry. */
  public void recordEviction() {
    evictions.incrementAndGet();
  }

  /** @return total hits */
  public long getHits() {
    return hits.get();
  }

  /** @return total misses */
  public long getMisses() {
    return misses.get();
  }

  /** @return total evictions */
  public long getEvictions() {
    return evictions.get();
  }

  /**
   * Returns hits / (hits + misses).
   *
   * @return the hit rate in [0, 1], 0 when there were no lookups
   */
  public double getHitRate() {
    // The two counters are read separately, so under concurrent updates the rate can combine two
    // moments. Because h is also part of total, the rate still never exceeds 1.
    final long h = hits.get();
    final long total = h + misses.get();
    // For example, 3 hits and 1 miss give 0.75.
    return total == 0 ? 0.0 : (double) h / total;
  }

  @Override
  public String toString() {
    // String.format uses the default locale, so the hit rate may print with a comma as its decimal
    // separator.
    return String.format("CacheStatistics[hits=%d, misses=%d, evictions=%d, hitRate=%.2f]",
        getHits(), getMisses(), getEvictions(), getHitRate());
  }
}
