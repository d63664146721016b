package io.github.cydebex.javafv.lsp.config;

import io.github.cydebex.javafv.lsp.analysis.AnalysisTier;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

/**
 * Immutable configuration of the language server for one workspace, built by
 * {@link ProjectDiscovery} or taken from {@link #defaults()}.
 *
 * <p>It gives the source roots and class path the javac parser resolves against, the deepest
 * analysis tier the scheduler may run, and the absolute directory the cross-file analysis keeps
 * its incremental cache in.
 */
public final class LspServerConfig {

    private final List<Path> sourceRoots;
    private final List<Path> classPathEntries;
    private final AnalysisTier maxAnalysisTier;
    /**
     * Always absolute once the constructor returns.
     */
    private final Path incrementalCacheDir;

    /**
     * Creates a configuration.
     *
     * @param sourceRoots source roots for javac's source path
     * @param classPathEntries class path entries for javac
     * @param maxAnalysisTier the deepest tier to run
     * @param incrementalCacheDir the incremental cache directory; made absolute
     */
    public LspServerConfig(List<Path> sourceRoots, List<Path> classPathEntries,
            AnalysisTier maxAnalysisTier, Path incrementalCacheDir) {
        // Copied so this configuration cannot be changed through the caller's lists; null elements
        // are rejected.
        this.sourceRoots = List.copyOf(Objects.requireNonNull(sourceRoots, "sourceRoots must not be null"));
        this.classPathEntries = List.copyOf(
                Objects.requireNonNull(classPathEntries, "classPathEntries must not be null"));
        // Required with no fallback; defaults() supplies FULL when nothing is configured.
        this.maxAnalysisTier = Objects.requireNonNull(maxAnalysisTier, "maxAnalysisTier must not be null");
        // The cache path is handed on as a string, so a relative path would resolve against the
        // server's working directory rather than the workspace.
        this.incrementalCacheDir = Objects.requireNonNull(incrementalCacheDir,
                "incrementalCacheDir must not be null").toAbsolutePath();
    }

    /**
     * Returns the configuration used when there is no workspace root or discovery failed: no
     * source roots or class path, every tier, and a cache under the system temporary directory.
     *
     * @return the default configuration
     */
    public static LspServerConfig defaults() {
        // With no workspace, the cache goes in a java-fv directory under the system temporary
        // directory, for example /tmp/java-fv.
        return new LspServerConfig(List.of(), List.of(), AnalysisTier.FULL,
                Path.of(System.getProperty("java.io.tmpdir"), "java-fv"));
    }

    /** @return the source roots (may be empty) */
    public List<Path> getSourceRoots() {
        // Unmodifiable copy, so callers can read it but not change the configuration.
        return sourceRoots;
    }

    /** @return the class path entries (may be empty) */
    public List<Path> getClassPathEntries() {
        return classPathEntries;
    }

    /** @return the deepest analysis tier to run */
    public AnalysisTier getMaxAnalysisTier() {
        return maxAnalysisTier;
    }

    /** @return the absolute incremental cache directory */
    public Path getIncrementalCacheDir() {
        return incrementalCacheDir;
    }

    @Override
    public String toString() {
        // Intended for log output of the effective configuration; the cache path shown is already
        // absolute.
        return "LspServerConfig{sourceRoots=" + sourceRoots + ", classPath=" + classPathEntries
                + ", maxTier=" + maxAnalysisTier + ", cache=" + incrementalCacheDir + '}';
    }
}
