package io.github.cydebex.javafv.incremental;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Cached verification state for all analyzed methods in a single class.
 *
 * <p>This record is serialized to JSON and stored in the cache directory.
 * A class's cache entry becomes stale when its structure hash changes
 * (field count/types, superclass, interfaces), because changes to class
 * structure invalidate all methods in the class.
 *
 * <p><b>Invariants:</b>
 * <ul>
 *   <li>{@code className} is fully qualified (e.g., "com.example.Foo")</li>
 *   <li>{@code cacheVersion} is the schema version (EXPECTED to be 1; mismatch on load -> discard)</li>
 *   <li>{@code methods} map: method key -> {@link MethodCacheEntry}</li>
 * </ul>
 *
 * @param cacheVersion Schema version for forward compatibility
 * @param className Fully qualified class name
 * @param classStructureHash Hash of class structure (hierarchy, fields)
 * @param methods Method key -> cached method entry; NEVER {@code null}
 * @param lastUpdated Timestamp of last cache write (System.currentTimeMillis)
 * @see MethodCacheEntry
 * @see IncrementalCache
 */
public record ClassCacheEntry(
    int cacheVersion,
    @NonNull String className,
    @NonNull String classStructureHash,
    @NonNull Map<String, MethodCacheEntry> methods,
    long lastUpdated
) {
    /**
     * Constructs a ClassCacheEntry with null validation.
     *
     * @throws NullPointerException if any parameter is null
     */
    public ClassCacheEntry {
        // Runs before the copy below, so a null map fails with this message rather than inside the
        // HashMap constructor.
        Objects.requireNonNull(className, "className must not be null");
        Objects.requireNonNull(classStructureHash, "classStructureHash must not be null");
        // The map is copied and then wrapped, so later changes to the caller's map never show
        // through this entry, and callers get UnsupportedOperationException if they try to mutate
        // it.
        Objects.requireNonNull(methods, "methods must not be null");
        // Defensive copy for immutability
        methods = Collections.unmodifiableMap(new HashMap<>(methods));
    }
}
