package io.github.cydebex.javafv.incremental;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import io.github.cydebex.javafv.analyzer.concurrency.CrossMethodRaceResult;
import io.github.cydebex.javafv.analyzer.concurrency.GuardedByContract;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Disk-based incremental caching manager for verification results.
 *
 * <p>Manages JSON cache files on disk. One file per class, mirroring
 * package structure:
 * <pre>
 * cacheDir/
 *   com/example/util/
 *     Helper.json
 *     Calculator.json
 *   com/example/service/
 *     UserService.json
 * </pre>
 *
 * <p>Cache files are written <b>atomically</b> (write to temp file,
 * rename over target) to prevent corruption if the process is killed.
 *
 * <p><b>Thread-safety:</b> Each class writes its own file. Concurrent writes
 * to different files are safe. Concurrent writes to the SAME file are NOT safe.
 *
 * <p><b>Cache version:</b> Each cache file contains a version number. If version
 * does not match current, the entry is discarded (all methods re-verified).
 *
 * @see ClassCacheEntry
 * @see MethodCacheEntry
 * @see InvalidationComputer
 */
public final class IncrementalCache {

    private static final Logger LOG = LoggerFactory.getLogger(IncrementalCache.class);

    /** Root directory for cache files. */
    private final @NonNull Path cacheDir;

    /** Current cache schema version. Mismatches cause cache discard. */
    private final int currentCacheVersion;

    /** Gson instance with pretty printing for human-readable cache files. */
    private final @NonNull Gson gson;

    /**
     * Creates an IncrementalCache manager.
     *
     * @param cacheDir              root directory for cache files
     * @param currentCacheVersion   current cache schema version
     * @throws NullPointerException if cacheDir is {@code null}
     */
    public IncrementalCache(@NonNull Path cacheDir, int currentCacheVersion) {
        this.cacheDir = Objects.requireNonNull(cacheDir, "cacheDir must not be null");
        this.currentCacheVersion = currentCacheVersion;
        this.gson = new GsonBuilder().setPrettyPrinting().create();
    }

    /**
     * Computes the cache file path for a given class fully-qualified name.
     *
     * <p>Uses package-mirroring: dots in fqn map to directory separators.
     * Example: "com.example.util.Helper" -> "com/example/util/Helper.json"
     *
     * @param classFqn fully-qualified class name
     * @return path to cache file (may not exist); never {@code null}
     */
    public @NonNull Path cacheFileForClass(@NonNull String classFqn) {
        Objects.requireNonNull(classFqn, "classFqn must not be null");
        // Nested-class names containing '$' keep the '$' in the file name; only the dots become
        // directories.
        String relativePath = classFqn.replace('.', '/') + ".json";
        return cacheDir.resolve(relativePath);
    }

    /**
     * Persists cache data for a verified class.
     *
     * <p>Creates directory structure if not exists.
     * Writes atomically (temp file + rename).
     *
     * @param entry class cache entry to persist
     * @throws IOException if unable to write (disk full, path not writable)
     */
    public void writeClassCache(@NonNull ClassCacheEntry entry) throws IOException {
        Objects.requireNonNull(entry, "entry must not be null");
        Path cacheFile = cacheFileForClass(entry.className());
        atomicJsonWrite(cacheFile, entry);
    }

    /**
     * Loads cache data for a class.
     *
     * <p>Returns {@link Optional#empty()} when:
     * <ul>
     *   <li>Cache file does not exist (class not yet analyzed)</li>
     *   <li>Cache version mismatch (schema changed)</li>
     *   <li>JSON parse error (corrupt file -> fallback to full)</li>
     * </ul>
     *
     * @param classFqn fully-qualified class name
     * @return cached entry if valid, Optional.empty() otherwise; NEVER {@code null}
     */
    public @NonNull Optional<ClassCacheEntry> loadClassCache(@NonNull String classFqn) {
        Objects.requireNonNull(classFqn, "classFqn must not be null");
        Path cacheFile = cacheFileForClass(classFqn);
        // A missing file is a normal cache miss and is not logged, unlike the read failures in
        // loadFromFile.
        if (!Files.exists(cacheFile)) {
            return Optional.empty();
        }
        return loadFromFile(cacheFile);
    }

    /**
     * Loads all cached class entries from the cache directory.
     *
     * @return list of valid class cache entries; NEVER {@code null}, may be empty
     */
    public @NonNull List<ClassCacheEntry> loadAllCachedClasses() {
        if (!Files.exists(cacheDir)) {
            return Collections.emptyList();
        }

        List<ClassCacheEntry> entries = new ArrayList<>();
        // The walk also covers the cross-method sub-directory. Those files parse as
        // ClassCacheEntry with a default version of 0, so they are dropped unless the current
        // version is 0.
        try (Stream<Path> files = Files.walk(cacheDir)) {
            files
                .filter(p -> p.toString().endsWith(".json"))
                .forEach(p -> loadFromFile(p).ifPresent(entries::add));
        } catch (IOException e) {
            // A walk failure keeps the entries already collected and returns a partial list rather
            // than throwing.
            LOG.warn("Failed to walk cache directory: {}", cacheDir, e);
        }
        return entries;
    }

    /**
     * Computes the cache file path for a class in the cross-method sub-directory.
     *
     * <p>Uses package-mirroring under {@code cacheDir/cross-method/}:
     * <pre>
     * cacheDir/cross-method/com/example/Worker.json
     * </pre>
     *
     * @param classFqn fully-qualified class name
     * @return path to cross-method cache file (may not exist); never {@code null}
     */
    public @NonNull Path crossMethodCacheFileForClass(@NonNull String classFqn) {
        Objects.requireNonNull(classFqn, "classFqn must not be null");
        String relativePath = classFqn.replace('.', '/') + ".json";
        // A separate subtree keeps cross-method files from colliding with per-class files of the
        // same class name.
        return cacheDir.resolve("cross-method").resolve(relativePath);
    }

    /**
     * Persists a cross-method analysis result for the given class.
     *
     * <p>Writes atomically (temp file + rename) to prevent corruption.
     * Creates intermediate directories as needed.
     *
     * @param classFqn   fully-qualified class name
     * @param result     cross-method race analysis result
     * @param contracts  discovered {@code @GuardedBy} contracts
     * @throws IOException          if unable to write (disk full, path not writable)
     * @throws NullPointerException if any argument is {@code null}
     */
    public void putCrossMethodResult(@NonNull String classFqn,
                                      @NonNull CrossMethodRaceResult result,
                                      @NonNull List<GuardedByContract> contracts)
            throws IOException {
        Objects.requireNonNull(classFqn, "classFqn must not be null");
        Objects.requireNonNull(result, "result must not be null");
        Objects.requireNonNull(contracts, "contracts must not be null");

        CrossMethodCacheEntry entry = new CrossMethodCacheEntry(
            classFqn, result, contracts, System.currentTimeMillis());
        Path cacheFile = crossMethodCacheFileForClass(classFqn);
        atomicJsonWrite(cacheFile, entry);
    }

    /**
     * Loads a cached cross-method result for the given class.
     *
     * <p>Returns {@link Optional#empty()} when the cache file is absent
     * or corrupted (treated as cache miss, not error).
     *
     * @param classFqn fully-qualified class name
     * @return cached entry if valid, {@code Optional.empty()} otherwise; NEVER {@code null}
     */
    public @NonNull Optional<CrossMethodCacheEntry> getCrossMethodResult(@NonNull String classFqn) {
        Objects.requireNonNull(classFqn, "classFqn must not be null");

        Path cacheFile = crossMethodCacheFileForClass(classFqn);
        if (!Files.exists(cacheFile)) {
            return Optional.empty();
        }

        try (Reader reader = Files.newBufferedReader(cacheFile)) {
            // Unlike loadFromFile, no version is checked here, so old-format cross-method entries
            // are returned as long as they parse.
            CrossMethodCacheEntry entry = gson.fromJson(reader, CrossMethodCacheEntry.class);
            // Gson returns null for an empty file, which is treated the same as a miss.
            if (entry == null) {
                LOG.warn("Null cross-method cache: {}", cacheFile);
                return Optional.empty();
            }
            return Optional.of(entry);
        } catch (JsonSyntaxException e) {
            LOG.warn("Corrupt cross-method cache: {}", cacheFile, e);
            return Optional.empty(); // Treat as miss, not error
        } catch (IOException e) {
            LOG.warn("Failed to read cross-method cache: {}", cacheFile, e);
            return Optional.empty();
        }
    }

    /**
     * Invalidates (deletes) the cross-method cache file for the given class.
     *
     * <p>No-op if the file does not exist.
     *
     * @param classFqn fully-qualified class name
     */
    public void invalidateCrossMethodResult(@NonNull String classFqn) {
        Objects.requireNonNull(classFqn, "classFqn must not be null");
        Path cacheFile = crossMethodCacheFileForClass(classFqn);
        try {
            Files.deleteIfExists(cacheFile);
        } catch (IOException e) {
            LOG.warn("Failed to invalidate cross-method cache for {}: {}", classFqn, e.getMessage());
        }
    }

    /**
     * Deletes all cache files and sub-directories, keeping the cache directory itself.
     */
    public void clearCache() {
        if (!Files.exists(cacheDir)) {
            return;
        }
        try {
            Files.walkFileTree(cacheDir, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // The walk goes depth-first: files are removed first, then each directory once
                    // it is empty in postVisitDirectory.
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    // Don't delete cacheDir itself
                    if (!dir.equals(cacheDir)) {
                        Files.delete(dir);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            LOG.warn("Failed to clear cache directory: {}", cacheDir, e);
        }
    }

    /**
     * Writes an object to JSON atomically (temp file + rename).
     */
    private void atomicJsonWrite(@NonNull Path target, @NonNull Object content) throws IOException {
        // Ensure directory chain exists
        Files.createDirectories(target.getParent());

        // Atomic write: temp file in same directory, then rename
        Path tmpFile = Files.createTempFile(target.getParent(), "cache-", ".tmp");
        try {
            // The writer is closed before the move so all bytes are flushed to disk before the
            // target is replaced.
            try (Writer writer = Files.newBufferedWriter(tmpFile)) {
                gson.toJson(content, writer);
            }
            // If the file system cannot move atomically, this throws
            // AtomicMoveNotSupportedException, the temp file is deleted, and the write fails.
            Files.move(tmpFile, target,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Clean up temp file on failure
            Files.deleteIfExists(tmpFile);
            // A failure inside the deleteIfExists cleanup would replace the original exception.
            throw e;
        }
    }

    /**
     * Loads and validates a cache file, returning Optional.empty() on any error.
     *
     * <p>Checks:
     * <ol>
     *   <li>File is readable JSON</li>
     *   <li>Schema version matches current version</li>
     * </ol>
     */
    private @NonNull Optional<ClassCacheEntry> loadFromFile(@NonNull Path file) {
        try (Reader reader = Files.newBufferedReader(file)) {
            ClassCacheEntry entry = gson.fromJson(reader, ClassCacheEntry.class);
            if (entry == null) {
                LOG.warn("Null entry in cache file: {}", file);
                return Optional.empty();
            }

            // Version check
            if (entry.cacheVersion() != currentCacheVersion) {
                LOG.warn("Cache version mismatch in {}: expected {}, got {}",
                    file, currentCacheVersion, entry.cacheVersion());
                return Optional.empty();
            }

            return Optional.of(entry);
        } catch (JsonSyntaxException e) {
            LOG.warn("Corrupt cache file: {}", file, e);
            return Optional.empty();
        } catch (IOException e) {
            LOG.warn("Failed to read cache file: {}", file, e);
            return Optional.empty();
        }
    }
}
