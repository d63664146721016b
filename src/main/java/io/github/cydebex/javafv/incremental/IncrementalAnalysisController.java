package io.github.cydebex.javafv.incremental;

import io.github.cydebex.javafv.analyzer.crossfile.ProjectCallGraph;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrates incremental verification: decides which methods to skip based on cache.
 *
 * <p>DISABLED when:
 * <ul>
 *   <li>--full mode is active</li>
 *   <li>--depth shallow is active</li>
 * </ul>
 *
 * <p>Flow per class:
 * <ol>
 *   <li>Load cache</li>
 *   <li>Hash all methods in the class</li>
 *   <li>Compare with cache</li>
 *   <li>Mark changed methods + invalidation-propagated methods as "uncached"</li>
 *   <li>After analysis: update cache with results</li>
 * </ol>
 *
 * <p><b>Thread-safety:</b> NOT thread-safe.
 *
 * @see IncrementalCache
 * @see InvalidationComputer
 * @see MethodContentHasher
 */
public final class IncrementalAnalysisController {

    private static final Logger LOG = LoggerFactory.getLogger(IncrementalAnalysisController.class);

    /**
     * Passed into every ClassCacheEntry written by persistCache; it has to equal the version the
     * IncrementalCache was built with, or every entry written here is discarded on the next load.
     */
    private static final int CACHE_VERSION = 1;

    private final @NonNull IncrementalCache cache;
    private final boolean fullAnalysis;
    private final boolean shallowDepth;

    /** Accumulated per-method hashes for current analysis run. Key: classFqn -> (methodKey -> {sigHash, bodyHash}) */
    private final @NonNull Map<String, Map<String, String[]>> currentHashes;

    /** Current class structure hashes. Key: classFqn */
    private final @NonNull Map<String, String> currentClassStructureHashes;

    /** Set of method keys to skip (computed after call graph analyzed). */
    private @NonNull Set<String> methodsToSkip;

    /** Total methods seen (for skip count logging). */
    private int totalMethods;

    /** Skipped method count. */
    private int skippedMethods;

    /**
     * Creates an incremental analysis controller.
     *
     * @param cache the incremental cache
     * @param fullAnalysis true if --full mode (disables incremental)
     * @param shallowDepth true if --depth shallow (disables incremental)
     */
    public IncrementalAnalysisController(@NonNull IncrementalCache cache, boolean fullAnalysis, boolean shallowDepth) {
        this.cache = Objects.requireNonNull(cache, "cache must not be null");
        this.fullAnalysis = fullAnalysis;
        this.shallowDepth = shallowDepth;
        this.currentHashes = new HashMap<>();
        this.currentClassStructureHashes = new HashMap<>();
        // Starts empty so getMethodsToSkip never returns null before computeMethodsToSkip has run.
        this.methodsToSkip = Collections.emptySet();
    }

    /**
     * Returns true if incremental caching is active.
     *
     * <p>Disabled when {@code --full} or {@code --depth shallow} is active.
     *
     * @return {@code true} if incremental is enabled
     */
    public boolean isIncrementalEnabled() {
        if (fullAnalysis) {
            return false;
        }
        if (shallowDepth) {
            return false;
        }
        return true;
    }

    /**
     * Records a method's hashes during AST traversal.
     *
     * @param classFqn        fully-qualified class name
     * @param methodKey       method signature for overload disambiguation
     * @param sigHash         hash of method signature (modifiers, return type, name, params)
     * @param bodyHash        hash of method body text
     * @throws NullPointerException if any parameter is {@code null}
     */
    public void recordMethodHash(@NonNull String classFqn, @NonNull String methodKey,
                                  @NonNull String sigHash, @NonNull String bodyHash) {
        Objects.requireNonNull(classFqn);
        Objects.requireNonNull(methodKey);
        Objects.requireNonNull(sigHash);
        Objects.requireNonNull(bodyHash);

        // A second call for the same class and method key overwrites the earlier hashes, yet
        // totalMethods still goes up, so duplicates inflate the re-verified count.
        currentHashes
            .computeIfAbsent(classFqn, k -> new HashMap<>())
            .put(methodKey, new String[]{sigHash, bodyHash});
        totalMethods++;
    }

    /**
     * Records class structure hash for a given class.
     *
     * @param classFqn       fully-qualified class name
     * @param structureHash    hash of class structure
     * @throws NullPointerException if any parameter is {@code null}
     */
    public void recordClassStructure(@NonNull String classFqn, @NonNull String structureHash) {
        Objects.requireNonNull(classFqn);
        Objects.requireNonNull(structureHash);
        currentClassStructureHashes.put(classFqn, structureHash);
    }

    /**
     * Computes which methods to skip based on cache comparison.
     *
     * <p>Needs the call graph for invalidation propagation.
     *
     * @param graph project call graph
     * @return set of method keys to skip; NEVER {@code null}
     * @throws NullPointerException if parameter is {@code null}
     */
    public @NonNull Set<String> computeMethodsToSkip(@NonNull ProjectCallGraph graph) {
        Objects.requireNonNull(graph, "graph must not be null");

        // In full or shallow mode nothing is skipped and the cache is never read.
        if (!isIncrementalEnabled()) {
            this.methodsToSkip = Collections.emptySet();
            this.skippedMethods = 0;
            return methodsToSkip;
        }

        Set<String> changedMethods = new LinkedHashSet<>();
        Set<String> classStructureInvalidated = new LinkedHashSet<>();
        // Method keys from every class are merged into one set, so keys must be unique across
        // classes for the skip set to be right.
        Set<String> allCurrentMethods = new HashSet<>();

        for (Map.Entry<String, Map<String, String[]>> classEntry : currentHashes.entrySet()) {
            String classFqn = classEntry.getKey();
            Map<String, String[]> methods = classEntry.getValue();
            allCurrentMethods.addAll(methods.keySet());

            // A missing, corrupt or version-mismatched file all come back empty, and every method
            // in the class is then treated as changed.
            Optional<ClassCacheEntry> cached = cache.loadClassCache(classFqn);
            if (cached.isEmpty()) {
                // No cache for this class - all methods are changed
                changedMethods.addAll(methods.keySet());
                continue;
            }

            ClassCacheEntry cachedClass = cached.get();
            // When no structure hash was recorded for the class, the structure check is skipped
            // and only the per-method hashes decide.
            String currentStructHash = currentClassStructureHashes.get(classFqn);

            // Check class structure hash
            if (currentStructHash != null && !currentStructHash.equals(cachedClass.classStructureHash())) {
                // Class structure changed - invalidate ALL methods in this class
                classStructureInvalidated.addAll(methods.keySet());
                // The per-method comparison is not needed here, because every method in the class
                // is already invalidated.
                continue;
            }

            // Compare per-method hashes
            for (Map.Entry<String, String[]> methodEntry : methods.entrySet()) {
                String methodKey = methodEntry.getKey();
                String[] hashes = methodEntry.getValue();
                // Index 0 is the signature hash and index 1 the body hash, the order
                // recordMethodHash stores them in.
                String sigHash = hashes[0];
                String bodyHash = hashes[1];

                // Cached methods that no longer exist in the current source are ignored, so
                // deleted methods neither invalidate nor get skipped.
                MethodCacheEntry cachedMethod = cachedClass.methods().get(methodKey);
                if (cachedMethod == null) {
                    // New method (not in cache) - changed
                    changedMethods.add(methodKey);
                } else if (!sigHash.equals(cachedMethod.signatureHash()) || !bodyHash.equals(cachedMethod.bodyHash())) {
                    // Signature or body changed
                    changedMethods.add(methodKey);
                }
                // else: both hashes match -> unchanged, eligible for skip
            }
        }

        // Compute transitive invalidation set
        Set<String> invalidated = InvalidationComputer.computeInvalidationSet(
            changedMethods, classStructureInvalidated, graph);

        // Skip set = all current methods MINUS invalidated set
        Set<String> skipSet = new LinkedHashSet<>(allCurrentMethods);
        // Example: with current methods {a, b, c}, where c changed and b calls c, the invalidated
        // set is {c, b} and the skip set is {a}.
        skipSet.removeAll(invalidated);

        this.methodsToSkip = Collections.unmodifiableSet(skipSet);
        this.skippedMethods = skipSet.size();

        // The re-verified count is totalMethods minus skipped, so it is off if recordMethodHash
        // was called more than once for the same method.
        LOG.debug("Incremental: {} skipped, {} re-verified", skippedMethods, totalMethods - skippedMethods);

        return methodsToSkip;
    }

    /**
     * Persists updated cache entries after analysis completes.
     */
    public void persistCache() {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Map<String, String[]>> classEntry : currentHashes.entrySet()) {
            String classFqn = classEntry.getKey();
            Map<String, String[]> methods = classEntry.getValue();

            Map<String, MethodCacheEntry> methodEntries = new HashMap<>();
            for (Map.Entry<String, String[]> methodEntry : methods.entrySet()) {
                String methodKey = methodEntry.getKey();
                String[] hashes = methodEntry.getValue();
                // Every recorded method is stored as verified, with the same timestamp; the
                // analysis outcome is not consulted.
                methodEntries.put(methodKey, new MethodCacheEntry(
                    methodKey, hashes[0], hashes[1], now, true));
            }

            // A missing structure hash is stored as an empty string. On the next run any recorded
            // hash will not equal it, and the whole class is invalidated.
            String structHash = currentClassStructureHashes.getOrDefault(classFqn, "");
            ClassCacheEntry entry = new ClassCacheEntry(CACHE_VERSION, classFqn, structHash, methodEntries, now);

            // Each class is written on its own, so one failed write does not stop the rest.
            try {
                cache.writeClassCache(entry);
            } catch (IOException e) {
                // On failure the old file stays (or none exists), so the next run falls back to
                // the earlier cache state or to full analysis for that class.
                LOG.warn("Failed to persist cache for {}: {}", classFqn, e.getMessage());
                // Non-fatal
            }
        }
    }

    /**
     * Returns summary for verbose logging.
     *
     * @return human-readable skip summary; never {@code null}
     */
    public @NonNull String getSkipSummary() {
        int reVerified = totalMethods - skippedMethods;
        return String.format("Incremental: %d skipped, %d re-verified", skippedMethods, reVerified);
    }

    /**
     * Returns the set of method keys to skip.
     *
     * @return set of skip keys; never {@code null}
     */
    public @NonNull Set<String> getMethodsToSkip() {
        return methodsToSkip;
    }

    /**
     * Returns total method count seen.
     *
     * @return method count
     */
    public int getTotalMethods() {
        return totalMethods;
    }

    /**
     * Returns skipped method count.
     *
     * @return skipped count
     */
    public int getSkippedMethods() {
        return skippedMethods;
    }
}
