package io.github.cydebex.javafv.analyzer.concurrency;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Database of JDK concurrent type classifications for thread-safety determination.
 *
 * <p>This immutable database stores mappings from fully-qualified type names to
 * their thread-safety characteristics. The database is pre-populated with
 * well-known java.util.concurrent.* types and common immutable JDK types.
 *
 * <h2>Thread Safety</h2>
 * This class is thread-safe and immutable. Query operations are lock-free.
 * The internal type map is never modified after construction.
 *
 * <h2>Design Constraints</h2>
 * <ul>
 *   <li>Single responsibility - type database only (no annotation checking)</li>
 *   <li>Extensible via {@link #withAdditionalTypes}, not modifiable internals</li>
 *   <li>Focused public API - only query operations, no mutations</li>
 *   <li>Immutable: Pre-initialized type map, query-only interface</li>
 * </ul>
 */
public final class JdkConcurrentTypeDatabase {

    /**
     * Thread-safety level for JDK types.
     */
    public enum ThreadSafetyLevel {
        /**
         * Type is fully thread-safe (e.g., ConcurrentHashMap, AtomicInteger).
         * Can be shared across threads without external synchronization.
         */
        THREAD_SAFE,

        /**
         * Type is conditionally thread-safe (requires external synchronization).
         * Wrapper types like Collections.synchronizedMap() fall into this category.
         */
        CONDITIONALLY_SAFE,

        /**
         * Type is not thread-safe (e.g., HashMap, ArrayList).
         * Requires external synchronization in concurrent contexts.
         */
        NOT_THREAD_SAFE,

        /**
         * Type is immutable (e.g., String, Integer, LocalDate).
         * Inherently thread-safe due to immutability guarantees.
         */
        IMMUTABLE
    }

    /**
     * Default JDK type database.
     *
     * <p>Includes:
     * <ul>
     *   <li>java.util.concurrent.* collections (ConcurrentHashMap, CopyOnWriteArrayList, etc.)</li>
     *   <li>java.util.concurrent.atomic.* types (Atomic*, LongAdder, etc.)</li>
     *   <li>java.util.concurrent sync primitives (CountDownLatch, Semaphore, etc.)</li>
     *   <li>Synchronized collection wrappers</li>
     *   <li>Common immutable types (String, Integer, LocalDate, etc.)</li>
     * </ul>
     */
    private static final Map<String, ThreadSafetyLevel> DEFAULT_TYPES = Map.ofEntries(
            // === java.util.concurrent.* - Thread-safe collections (14 types) ===
            Map.entry("java.util.concurrent.ConcurrentHashMap", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.ConcurrentLinkedQueue", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.ConcurrentLinkedDeque", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.ConcurrentSkipListMap", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.ConcurrentSkipListSet", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.CopyOnWriteArrayList", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.CopyOnWriteArraySet", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.LinkedBlockingQueue", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.LinkedBlockingDeque", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.ArrayBlockingQueue", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.PriorityBlockingQueue", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.SynchronousQueue", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.DelayQueue", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.LinkedTransferQueue", ThreadSafetyLevel.THREAD_SAFE),

            // === java.util.concurrent.atomic.* - Thread-safe atomic types (16 types) ===
            Map.entry("java.util.concurrent.atomic.AtomicInteger", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.atomic.AtomicLong", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.atomic.AtomicBoolean", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.atomic.AtomicReference", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.atomic.AtomicIntegerArray", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.atomic.AtomicLongArray", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.atomic.AtomicReferenceArray", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.atomic.AtomicStampedReference", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.atomic.AtomicMarkableReference", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.atomic.AtomicIntegerFieldUpdater", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.atomic.AtomicLongFieldUpdater", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.atomic.AtomicReferenceFieldUpdater", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.atomic.LongAdder", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.atomic.DoubleAdder", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.atomic.LongAccumulator", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.atomic.DoubleAccumulator", ThreadSafetyLevel.THREAD_SAFE),

            // === java.util.concurrent sync primitives - Thread-safe (5 types) ===
            Map.entry("java.util.concurrent.CountDownLatch", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.CyclicBarrier", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.Semaphore", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.Phaser", ThreadSafetyLevel.THREAD_SAFE),
            Map.entry("java.util.concurrent.Exchanger", ThreadSafetyLevel.THREAD_SAFE),

            // === Conditionally thread-safe wrappers (8 types) ===
            Map.entry("java.util.Collections$SynchronizedMap", ThreadSafetyLevel.CONDITIONALLY_SAFE),
            Map.entry("java.util.Collections$SynchronizedList", ThreadSafetyLevel.CONDITIONALLY_SAFE),
            Map.entry("java.util.Collections$SynchronizedSet", ThreadSafetyLevel.CONDITIONALLY_SAFE),
            Map.entry("java.util.Collections$SynchronizedCollection", ThreadSafetyLevel.CONDITIONALLY_SAFE),
            Map.entry("java.util.Collections$SynchronizedSortedMap", ThreadSafetyLevel.CONDITIONALLY_SAFE),
            Map.entry("java.util.Collections$SynchronizedSortedSet", ThreadSafetyLevel.CONDITIONALLY_SAFE),
            Map.entry("java.util.Collections$SynchronizedNavigableMap", ThreadSafetyLevel.CONDITIONALLY_SAFE),
            Map.entry("java.util.Collections$SynchronizedNavigableSet", ThreadSafetyLevel.CONDITIONALLY_SAFE),

            // === Common immutable types (20 types) ===
            Map.entry("java.lang.String", ThreadSafetyLevel.IMMUTABLE),
            Map.entry("java.lang.Integer", ThreadSafetyLevel.IMMUTABLE),
            Map.entry("java.lang.Long", ThreadSafetyLevel.IMMUTABLE),
            Map.entry("java.lang.Short", ThreadSafetyLevel.IMMUTABLE),
            Map.entry("java.lang.Byte", ThreadSafetyLevel.IMMUTABLE),
            Map.entry("java.lang.Float", ThreadSafetyLevel.IMMUTABLE),
            Map.entry("java.lang.Double", ThreadSafetyLevel.IMMUTABLE),
            Map.entry("java.lang.Boolean", ThreadSafetyLevel.IMMUTABLE),
            Map.entry("java.lang.Character", ThreadSafetyLevel.IMMUTABLE),
            Map.entry("java.math.BigInteger", ThreadSafetyLevel.IMMUTABLE),
            Map.entry("java.math.BigDecimal", ThreadSafetyLevel.IMMUTABLE),
            Map.entry("java.time.Duration", ThreadSafetyLevel.IMMUTABLE),
            Map.entry("java.time.Instant", ThreadSafetyLevel.IMMUTABLE),
            Map.entry("java.time.LocalDate", ThreadSafetyLevel.IMMUTABLE),
            Map.entry("java.time.LocalTime", ThreadSafetyLevel.IMMUTABLE),
            Map.entry("java.time.LocalDateTime", ThreadSafetyLevel.IMMUTABLE),
            Map.entry("java.nio.file.Path", ThreadSafetyLevel.IMMUTABLE),
            Map.entry("java.net.URI", ThreadSafetyLevel.IMMUTABLE),
            Map.entry("java.net.URL", ThreadSafetyLevel.IMMUTABLE),
            Map.entry("java.util.UUID", ThreadSafetyLevel.IMMUTABLE)
    );

    /**
     * Internal type map - never modified after construction.
     * Different instances of JdkConcurrentTypeDatabase may have different type maps.
     */
    private final Map<String, ThreadSafetyLevel> types;

    /**
     * Construct a type database pre-populated with default JDK types.
     */
    public JdkConcurrentTypeDatabase() {
        // DEFAULT_TYPES comes from Map.ofEntries, which is already immutable and rejects duplicate
        // keys at class load, so it is shared with no copy.
        this.types = DEFAULT_TYPES;
    }

    /**
     * Private constructor for internal use (e.g., withAdditionalTypes).
     *
     * @param types the type map to use
     */
    private JdkConcurrentTypeDatabase(@NonNull final Map<String, ThreadSafetyLevel> types) {
        // Map.copyOf throws on null keys or values, so a null from withAdditionalTypes surfaces
        // here rather than during a query.
        this.types = Map.copyOf(types); // Defensive copy - immutability guaranteed
    }

    /**
     * Classify the thread-safety level of a JDK type.
     *
     * <p>Returns NOT_THREAD_SAFE for unknown types (conservative default).
     *
     * @param qualifiedTypeName the fully-qualified type name (e.g., "java.util.concurrent.ConcurrentHashMap")
     * @return the thread-safety level, never null
     */
    public @NonNull ThreadSafetyLevel classify(@NonNull final String qualifiedTypeName) {
        // Explicit check because Map.ofEntries and Map.copyOf maps throw on a null key lookup
        // anyway; this makes the message clearer.
        Objects.requireNonNull(qualifiedTypeName, "qualifiedTypeName must not be null");
        // Unknown names, including simple names or a missing package, fall back to
        // NOT_THREAD_SAFE. Lookup is exact: "ConcurrentHashMap" alone is not found.
        return types.getOrDefault(qualifiedTypeName, ThreadSafetyLevel.NOT_THREAD_SAFE);
    }

    /**
     * Check if a type is thread-safe (THREAD_SAFE or IMMUTABLE).
     *
     * @param qualifiedTypeName the fully-qualified type name
     * @return true if the type is thread-safe, false otherwise
     */
    public boolean isThreadSafe(@NonNull final String qualifiedTypeName) {
        // CONDITIONALLY_SAFE counts as not thread-safe here, as do unknown types. The null check
        // comes from classify.
        final ThreadSafetyLevel level = classify(qualifiedTypeName);
        return level == ThreadSafetyLevel.THREAD_SAFE || level == ThreadSafetyLevel.IMMUTABLE;
    }

    /**
     * Check if a type is in the database (known type).
     *
     * @param qualifiedTypeName the fully-qualified type name
     * @return true if the type is in the database, false otherwise
     */
    public boolean containsType(@NonNull final String qualifiedTypeName) {
        Objects.requireNonNull(qualifiedTypeName, "qualifiedTypeName must not be null");
        // Separates "known and NOT_THREAD_SAFE" from "unknown"; classify returns the same level
        // for both.
        return types.containsKey(qualifiedTypeName);
    }

    /**
     * Create a new database with additional custom types.
     * Useful for project-specific types or test configurations.
     *
     * @param additionalTypes map of additional types to add
     * @return new database with combined type map (current + additional)
     */
    public @NonNull JdkConcurrentTypeDatabase withAdditionalTypes(@NonNull final Map<String, ThreadSafetyLevel> additionalTypes) {
        Objects.requireNonNull(additionalTypes, "additionalTypes must not be null");
        // Copied into a HashMap so the immutable source map can be extended. The current instance
        // is left unchanged.
        final Map<String, ThreadSafetyLevel> merged = new HashMap<>(this.types);
        // Later entries win: an additional type overrides any default classification with the same
        // name.
        merged.putAll(additionalTypes);
        // The private constructor copies again into an immutable map, so null keys or values in
        // additionalTypes are rejected at this point.
        return new JdkConcurrentTypeDatabase(merged);
    }

    /**
     * Get the number of types in the database.
     *
     * @return the number of types
     */
    public int size() {
        // Counts distinct names; an override from withAdditionalTypes replaces an entry without
        // raising the count. The default database holds 63 entries.
        return types.size();
    }
}
