package io.github.cydebex.javafv;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.annotation.concurrent.ThreadSafe;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Bounded, thread-safe cache that evicts the least recently used entry.
 *
 * <p>Each {@link #get}, {@link #put} or {@link #computeIfAbsent} of a key makes it the most
 * recently used. When an insertion takes the cache above {@code maxSize} entries, the least
 * recently used entries are removed and passed to the eviction listener. A {@code maxSize} of 0
 * or less keeps nothing: every inserted entry is evicted at once.
 *
 * <p>{@link #computeIfAbsent} runs the mapping function without holding the lock and outside any
 * map method, because the function may run an analyzer that uses this cache again. If two threads
 * compute the same key at once, the first value stored wins and both callers receive it. The
 * eviction listener is also called without the lock held.
 *
 * @param <K> key type
 * @param <V> value type
 */
@ThreadSafe
public final class LRUCache<K, V> {

  private final int maxSize;
  private final BiConsumer<K, V> evictionListener;
  private final Object lock = new Object();
  /** Access-ordered map; guarded by {@code lock}. */
  private final LinkedHashMap<K, V> entries;

  /**
   * Creates a cache.
   *
   * @param maxSize the maximum number of entries kept; 0 or less disables caching
   * @param evictionListener called with each evicted key and value
   */
  public LRUCache(final int maxSize, @NonNull final BiConsumer<K, V> evictionListener) {
    this.maxSize = maxSize;
    this.evictionListener = Objects.requireNonNull(evictionListener, "evictionListener");
    // The third argument makes the map access-ordered, so get and put move a key to the end and
    // iteration starts at the least recently used entry. evictOverflow relies on this order.
    this.entries = new LinkedHashMap<>(16, 0.75f, true);
  }

  /**
   * Returns the value cached for the key and marks it most recently used.
   *
   * @param key the key
   * @return the value, or null if absent
   */
  public @Nullable V get(@NonNull final K key) {
    Objects.requireNonNull(key, "key");
    synchronized (lock) {
      return entries.get(key);
    }
  }

  /**
   * Stores a value, replacing any previous value for the key, and evicts the least recently used
   * entries if the cache is over its bound.
   *
   * @param key the key
   * @param value the value
   * @return the previous value, or null if there was none
   */
  public @Nullable V put(@NonNull final K key, @NonNull final V value) {
    Objects.requireNonNull(key, "key");
    Objects.requireNonNull(value, "value");
    final V previous;
    final List<Map.Entry<K, V>> evicted;
    synchronized (lock) {
      // Replacing an existing key keeps the size the same, so nothing is evicted unless maxSize is
      // 0 or less.
      previous = entries.put(key, value);
      evicted = evictOverflow();
    }
    // The listener runs after the lock is released, so a slow listener does not block other
    // threads. It may see the cache already changed by them.
    notifyEvicted(evicted);
    return previous;
  }

  /**
   * Returns the cached value for the key, computing and storing it if absent. The function runs
   * outside the lock and may use this cache itself. A null result is returned but not stored.
   *
   * @param key the key
   * @param mappingFunction computes the value
   * @return the cached or computed value
   */
  public @Nullable V computeIfAbsent(@NonNull final K key,
                                     @NonNull final Function<? super K, ? extends V> mappingFunction) {
    Objects.requireNonNull(key, "key");
    Objects.requireNonNull(mappingFunction, "mappingFunction");
    synchronized (lock) {
      final V cached = entries.get(key);
      if (cached != null) {
        return cached;
      }
    }
    // Another thread may store this key while the function runs. The second check below handles
    // that.
    final V computed = mappingFunction.apply(key);
    if (computed == null) {
      return null;
    }
    final List<Map.Entry<K, V>> evicted;
    synchronized (lock) {
      // The first stored value wins. This computed value is then dropped and is not passed to the
      // eviction listener.
      final V raced = entries.get(key);
      if (raced != null) {
        return raced;
      }
      entries.put(key, computed);
      evicted = evictOverflow();
    }
    notifyEvicted(evicted);
    return computed;
  }

  /** Removes the eldest entries above the bound; the caller holds the lock. */
  private @NonNull List<Map.Entry<K, V>> evictOverflow() {
    // A negative maxSize counts as 0, so even the entry just inserted is removed. With maxSize 2,
    // a third distinct put evicts exactly one entry.
    final int bound = Math.max(0, maxSize);
    if (entries.size() <= bound) {
      return List.of();
    }
    final List<Map.Entry<K, V>> evicted = new ArrayList<>();
    final Iterator<Map.Entry<K, V>> it = entries.entrySet().iterator();
    while (entries.size() > bound && it.hasNext()) {
      final Map.Entry<K, V> eldest = it.next();
      // The key and value are copied out because the map's own entry is removed next. Map.entry
      // rejects nulls, and put and computeIfAbsent never store them.
      evicted.add(Map.entry(eldest.getKey(), eldest.getValue()));
      it.remove();
    }
    return evicted;
  }

  /**
   * Listeners are called eldest first. If one throws, the rest are not notified, although every
   * listed entry has already been removed.
   */
  private void notifyEvicted(@NonNull final List<Map.Entry<K, V>> evicted) {
    for (Map.Entry<K, V> e : evicted) {
      evictionListener.accept(e.getKey(), e.getValue());
    }
  }
}
