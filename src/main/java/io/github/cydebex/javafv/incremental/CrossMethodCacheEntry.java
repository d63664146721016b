package io.github.cydebex.javafv.incremental;

import io.github.cydebex.javafv.analyzer.concurrency.CrossMethodRaceResult;
import io.github.cydebex.javafv.analyzer.concurrency.GuardedByContract;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Persistent cache entry for a cross-method thread analysis result.
 *
 * <p>This record is serialized to JSON and stored in the cross-method cache directory.
 * It wraps a {@link io.github.cydebex.javafv.analyzer.concurrency.CrossMethodRaceResult}
 * plus the discovered {@link io.github.cydebex.javafv.analyzer.concurrency.GuardedByContract}
 * annotations, enabling full round-trip persistence of cross-method analysis output.
 *
 * <p>Stored separately from per-method/per-class entries to avoid collisions
 * and enable independent invalidation.
 *
 * @param classFqn fully-qualified class name (e.g., "com.example.Worker"); never {@code null}
 * @param raceResult complete cross-method race analysis result; never {@code null}
 * @param guardedByContracts discovered @GuardedBy contracts; may be empty; never {@code null}
 * @param lastUpdated timestamp of last cache write (System.currentTimeMillis)
 * @see IncrementalCache#putCrossMethodResult
 * @see IncrementalCache#getCrossMethodResult
 */
public record CrossMethodCacheEntry(
    @NonNull String classFqn,
    @NonNull CrossMethodRaceResult raceResult,
    @NonNull List<GuardedByContract> guardedByContracts,
    long lastUpdated
) {
    /**
     * Constructs a CrossMethodCacheEntry with null validation and defensive copy.
     *
     * @throws NullPointerException if {@code classFqn}, {@code raceResult}, or
     *                              {@code guardedByContracts} is {@code null}
     */
    public CrossMethodCacheEntry {
        // The checks come before List.copyOf, so a null list is reported with this message.
        Objects.requireNonNull(classFqn, "classFqn must not be null");
        Objects.requireNonNull(raceResult, "raceResult must not be null");
        // List.copyOf also rejects null elements, so a list holding a null contract throws
        // NullPointerException here.
        Objects.requireNonNull(guardedByContracts, "guardedByContracts must not be null");
        // Defensive copy for immutability
        guardedByContracts = List.copyOf(guardedByContracts);
    }
}
