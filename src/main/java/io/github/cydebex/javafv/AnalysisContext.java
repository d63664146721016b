package io.github.cydebex.javafv;

import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.Tree;
import com.sun.source.util.JavacTask;
import com.sun.source.util.TreePath;
import com.sun.source.util.Trees;

import io.github.cydebex.javafv.verification.SourceLocation;
import io.github.cydebex.javafv.version.LanguageFeature;
import io.github.cydebex.javafv.version.VersionDetector;
import io.github.cydebex.javafv.version.VersionReport;
import io.github.cydebex.javafv.version.VersionWarning;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.concurrent.ThreadSafe;
import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Encapsulates context for analysis operations.
 *
 * <p>Holds all necessary components for analysis. Follows the principle of dependency injection
 * to avoid tight coupling.
 *
 * <p><strong>Design principles applied:</strong>
 *
 * <ul>
 *   <li>SRP: Encapsulates only analysis context
 *   <li>DI: Dependencies injected via constructor (factory methods)
 * </ul>
 *
 * <p><strong>Thread-safety:</strong> Recorded version warnings are guarded by an internal lock.
 */
@ThreadSafe
public final class AnalysisContext {

  private final JavacTask task;
  private final Trees trees;
  private final Elements elements;
  private final Types types;
  private final PluginConfig config;
  private final @Nullable CompilationUnitTree compilationUnit;
  private final VersionDetector versionDetector;
  private final int sourceVersion;
  private final List<VersionWarning> versionWarnings;
  private final Object warningsLock = new Object();

  /**
   * Bounded cache for analysis results.
   * Uses LRU eviction to prevent OutOfMemoryError on large codebases.
   */
  private final LRUCache<Tree, Object> analysisCache;

  /**
   * Statistics for cache performance monitoring.
   */
  private final CacheStatistics cacheStatistics;

  /**
   * Private constructor - use factory method.
   *
   * @param task the JavacTask
   * @param trees the Trees utility
   * @param elements the Elements utility
   * @param types the Types utility
   * @param config the plugin configuration
   * @param compilationUnit the current compilation unit (optional)
   * @param versionDetector the version detector for this context
   */
  private AnalysisContext(
      @NonNull JavacTask task,
      @NonNull Trees trees,
      @NonNull Elements elements,
      @NonNull Types types,
      @NonNull PluginConfig config,
      @Nullable CompilationUnitTree compilationUnit,
      @NonNull VersionDetector versionDetector) {
    this.task = task;
    this.trees = trees;
    this.elements = elements;
    this.types = types;
    this.config = config;
    this.compilationUnit = compilationUnit;
    this.versionDetector = versionDetector;
    // The source version is read once here, so later changes inside the detector are not seen by
    // supports() or by recorded warnings.
    this.sourceVersion = versionDetector.getSourceVersion();
    // The warnings list is only read or changed while holding warningsLock; every reader gets a
    // copy, so the list itself never leaves this object.
    this.versionWarnings = new ArrayList<>();
    this.cacheStatistics = new CacheStatistics();
    // The eviction callback only counts evictions in cacheStatistics; evicted analysis results are
    // dropped, so a later lookup of that tree returns null and must be recomputed.
    this.analysisCache = new LRUCache<>(
        config.maxCacheSize(),
        (key, value) -> cacheStatistics.recordEviction()
    );
  }

  /**
   * Private constructor that detects the version without a processing environment.
   *
   * @param task the JavacTask
   * @param trees the Trees utility
   * @param elements the Elements utility
   * @param types the Types utility
   * @param config the plugin configuration
   * @param compilationUnit the current compilation unit (optional)
   */
  private AnalysisContext(
      @NonNull JavacTask task,
      @NonNull Trees trees,
      @NonNull Elements elements,
      @NonNull Types types,
      @NonNull PluginConfig config,
      @Nullable CompilationUnitTree compilationUnit) {
    // With no processing environment and no compiler arguments, the version comes from the
    // detector's own default rather than from the compilation being analyzed.
    this(
        task,
        trees,
        elements,
        types,
        config,
        compilationUnit,
        VersionDetector.detect((javax.annotation.processing.ProcessingEnvironment) null, new String[0]));
  }

  /**
   * Creates a new AnalysisContext with version detection (factory method).
   *
   * @param task the JavacTask
   * @param trees the Trees utility
   * @param elements the Elements utility
   * @param types the Types utility
   * @param config the plugin configuration
   * @return the analysis context
   */
  public static AnalysisContext create(
      @NonNull JavacTask task,
      @NonNull Trees trees,
      @NonNull Elements elements,
      @NonNull Types types,
      @NonNull PluginConfig config) {
    // This context has no compilation unit, so getCompilationUnit() returns null for it.
    return new AnalysisContext(task, trees, elements, types, config, null);
  }

  /**
   * Creates a new AnalysisContext with specific compilation unit (factory method).
   *
   * @param task the JavacTask
   * @param trees the Trees utility
   * @param elements the Elements utility
   * @param types the Types utility
   * @param config the plugin configuration
   * @param compilationUnit the current compilation unit
   * @return the analysis context
   */
  public static AnalysisContext create(
      @NonNull JavacTask task,
      @NonNull Trees trees,
      @NonNull Elements elements,
      @NonNull Types types,
      @NonNull PluginConfig config,
      @Nullable CompilationUnitTree compilationUnit) {
    return new AnalysisContext(task, trees, elements, types, config, compilationUnit);
  }

  /**
   * Creates a new AnalysisContext with a given version detector (factory method).
   *
   * @param task the JavacTask
   * @param trees the Trees utility
   * @param elements the Elements utility
   * @param types the Types utility
   * @param config the plugin configuration
   * @param compilationUnit the current compilation unit
   * @param versionDetector the version detector
   * @return the analysis context
   */
  public static AnalysisContext create(
      @NonNull JavacTask task,
      @NonNull Trees trees,
      @NonNull Elements elements,
      @NonNull Types types,
      @NonNull PluginConfig config,
      @Nullable CompilationUnitTree compilationUnit,
      @NonNull VersionDetector versionDetector) {
    // Callers that analyze many compilation units pass one shared detector here, so detection runs
    // once instead of once per context.
    return new AnalysisContext(task, trees, elements, types, config, compilationUnit, versionDetector);
  }

  /**
   * Returns the JavacTask.
   *
   * @return non-null JavacTask instance
   */
  public @NonNull JavacTask getTask() {
    return task;
  }

  /**
   * Returns the Trees utility.
   *
   * @return non-null Trees instance
   */
  public @NonNull Trees getTrees() {
    return trees;
  }

  /**
   * Returns the Elements utility.
   *
   * @return non-null Elements instance
   */
  public @NonNull Elements getElements() {
    return elements;
  }

  /**
   * Returns the Types utility.
   *
   * @return non-null Types instance
   */
  public @NonNull Types getTypes() {
    return types;
  }

  /**
   * Returns the plugin configuration.
   *
   * @return non-null PluginConfig instance
   */
  public @NonNull PluginConfig getConfig() {
    return config;
  }

  /**
   * Returns the current compilation unit.
   *
   * @return compilation unit, or null if not in a compilation unit context
   */
  public @Nullable CompilationUnitTree getCompilationUnit() {
    return compilationUnit;
  }

  /**
   * Returns the attributed type of a tree of the current compilation unit.
   *
   * @param tree a tree of the current compilation unit
   * @return its type, or null when there is no compilation unit or the tree is not attributed
   */
  public @Nullable TypeMirror typeOf(@NonNull Tree tree) {
    if (compilationUnit == null) {
      return null;
    }
    try {
      TreePath path = TreePath.getPath(compilationUnit, tree);
      return path == null ? null : trees.getTypeMirror(path);
    } catch (RuntimeException e) {
      return null;
    }
  }

  /**
   * Returns the detected Java source version.
   *
   * @return Java version (e.g., 8, 11, 17, 21, 25)
   */
  public int sourceVersion() {
    return sourceVersion;
  }

  /**
   * Checks if a language feature is supported by the source version.
   *
   * @param feature the language feature to check
   * @return true if feature is available in the source version
   * @throws NullPointerException if feature is null
   */
  public boolean supports(@NonNull final LanguageFeature feature) {
    // The explicit check keeps the failure a NullPointerException with a clear message even when
    // the nullness annotation is not enforced at run time.
    if (feature == null) {
      throw new NullPointerException("feature must not be null");
    }
    return feature.isAvailableIn(sourceVersion);
  }

  /**
   * Returns the version detector for this context.
   *
   * <p>Useful for accessing detailed version information and feature support.
   *
   * @return version detector instance
   */
  public @NonNull VersionDetector getVersionDetector() {
    return versionDetector;
  }

  /**
   * Returns a version report for this context.
   *
   * <p>The report includes source version, available features, and any warnings encountered.
   *
   * @return non-null version report
   */
  public @NonNull VersionReport getVersionReport() {
    // The lock keeps the warnings copy consistent with any concurrent recordVersionWarning call;
    // the feature set comes from the detector and is not guarded by this lock.
    synchronized (warningsLock) {
      return VersionReport.of(
          sourceVersion,
          versionDetector.getAvailableFeatures(),
          new ArrayList<>(versionWarnings));
    }
  }

  /**
   * Records a version warning for graceful degradation.
   *
   * @param feature the unsupported feature
   * @param location where the feature was used
   * @throws NullPointerException if feature or location is null
   */
  public void recordVersionWarning(
      @NonNull final LanguageFeature feature,
      @NonNull final SourceLocation location) {
    if (feature == null) {
      throw new NullPointerException("feature must not be null");
    }
    if (location == null) {
      throw new NullPointerException("location must not be null");
    }

    // The warning is built outside the lock so the critical section holds only the list append.
    final VersionWarning warning = VersionWarning.of(feature, sourceVersion, location);
    synchronized (warningsLock) {
      versionWarnings.add(warning);
    }
  }

  /**
   * Returns a copy of the recorded version warnings.
   *
   * <p>The list is a defensive copy and modifications will not affect the context.
   *
   * @return list of warnings (never null, may be empty)
   */
  public @NonNull List<VersionWarning> getVersionWarnings() {
    synchronized (warningsLock) {
      // A copy is returned so callers can iterate or modify it without holding the lock and
      // without racing writers.
      return new ArrayList<>(versionWarnings);
    }
  }

  /**
   * Returns the bounded LRU cache for analysis results.
   *
   * <p>The cache has a configurable maximum size and uses LRU eviction policy to prevent
   * OutOfMemoryError on large codebases.
   *
   * @return non-null LRU cache instance with statistics tracking
   */
  public @NonNull LRUCache<Tree, Object> getCache() {
    return analysisCache;
  }

  /**
   * Returns cache statistics for monitoring and performance tuning.
   *
   * @return non-null cache statistics
   */
  public @NonNull CacheStatistics getCacheStatistics() {
    return cacheStatistics;
  }

  /**
   * Convenience method to cache an analysis result.
   *
   * @param tree the tree node
   * @param result the analysis result
   * @deprecated Use {@code getCache().put(tree, result)} directly for clarity
   */
  @Deprecated
  public void cacheResult(@NonNull Tree tree, @NonNull Object result) {
    analysisCache.put(tree, result);
  }

  /**
   * Convenience method to retrieve a cached analysis result.
   *
   * @param tree the tree node
   * @param resultType the expected result type
   * @return cached result, or null if not found or type mismatch
   * @deprecated Use {@code getCache().get(tree)} and cast directly for clarity
   */
  @Deprecated
  public <T> T getCachedResult(@NonNull Tree tree, @NonNull Class<T> resultType) {
    // A null result stands for three cases: the tree was never cached, it was evicted, or the
    // stored value has another type.
    final Object result = analysisCache.get(tree);
    // On a type mismatch the stored entry stays in the cache; it is only reported as absent to
    // this caller.
    if (result != null && resultType.isInstance(result)) {
      return resultType.cast(result);
    }
    return null;
  }
}
