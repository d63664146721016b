package io.github.cydebex.javafv;

import io.github.cydebex.javafv.output.OutputFormat;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Configuration for Java-FV compiler plugin.
 *
 * <p>Immutable configuration parsed from javac plugin arguments. Uses Builder pattern for flexible
 * construction.
 *
 * <p><strong>Supported Options:</strong>
 *
 * <ul>
 *   <li><strong>outputDir</strong>: Directory for generated ACSL files (default: null, no output)
 *   <li><strong>verbose</strong>: Enable verbose logging (default: false)
 *   <li><strong>conservativeMode</strong>: Use conservative analysis (default: true)
 *   <li><strong>analysisTimeoutMs</strong>: Timeout per class analysis in milliseconds (default:
 *       5000)
 *   <li><strong>maxParallelism</strong>: Max parallel analysis tasks (default: CPU cores - 1)
 *   <li><strong>maxCacheSize</strong>: Max classes to keep in cache (default: 1000)
 *   <li><strong>reflectionWarningSeverity</strong>: How to report reflection warnings (default:
 *       WARNING)
 * </ul>
 *
 * <p><strong>Usage:</strong>
 *
 * <pre>
 * PluginConfig config = PluginConfig.builder()
 *     .outputDirectory("build/generated/acsl")
 *     .verbose(true)
 *     .analysisTimeoutMs(10000)
 *     .build();
 * </pre>
 */
public interface PluginConfig {
  /**
   * Output directory for generated ACSL files.
   *
   * @return output directory path, or null if no file generation
   */
  @Nullable String outputDirectory();

  /**
   * Enable verbose logging.
   *
   * @return true if verbose logging enabled
   */
  boolean verbose();

  /**
   * Use conservative analysis mode.
   *
   * <p>Conservative mode marks classes with unverifiable reflection or bytecode as unpure instead
   * of failing analysis.
   *
   * @return true if conservative mode enabled (default)
   */
  boolean conservativeMode();

  /**
   * Analysis timeout per class in milliseconds.
   *
   * @return timeout in milliseconds (default: 5000)
   */
  long analysisTimeoutMs();

  /**
   * Maximum parallel analysis tasks.
   *
   * @return max parallelism (default: CPU cores - 1)
   */
  int maxParallelism();

  /**
   * Maximum classes to keep in cache.
   *
   * @return max cache size (default: 1000)
   */
  int maxCacheSize();

  /**
   * Reflection warning severity.
   *
   * @return warning severity for reflection usage (default: WARNING)
   */
  WarningSeverity reflectionWarningSeverity();

  /**
   * Enable progress indicator during compilation.
   *
   * @return true if progress should be shown (default: true)
   */
  default boolean showProgress() {
    // The interface defaults mirror the builder's initial values so any other implementation
    // behaves the same when it does not override them.
    return true;
  }

  /**
   * Enable profiling reports.
   *
   * @return true if profiling is enabled (default: false)
   */
  default boolean profile() {
    return false;
  }

  /**
   * Output format for analysis results.
   *
   * @return desired output format, never null (default: TEXT)
   */
  default @NonNull OutputFormat format() {
    return OutputFormat.TEXT;
  }

  /**
   * Analysis depth level.
   *
   * <ul>
   *   <li><strong>SHALLOW</strong>: Fast analysis with reduced depth
   *   <li><strong>NORMAL</strong>: Balanced analysis
   *   <li><strong>DEEP</strong>: Thorough analysis (default)
   * </ul>
   *
   * @return analysis depth, never null (default: DEEP)
   */
  default @NonNull AnalysisDepth analysisDepth() {
    return AnalysisDepth.DEEP;
  }

  /**
   * Reflection warning severity levels.
   *
   * <ul>
   *   <li><strong>ERROR</strong>: Report reflection bypasses as verification errors
   *   <li><strong>WARNING</strong>: Report as warnings (default)
   *   <li><strong>IGNORE</strong>: Report as info-level diagnostics
   * </ul>
   */
  enum WarningSeverity {
    /** Report as error */
    ERROR,
    /** Report as warning (default) */
    WARNING,
    /** Report as info diagnostic */
    IGNORE
  }

  /**
   * Analysis depth levels.
   *
   * <ul>
   *   <li><strong>SHALLOW</strong>: Fast analysis with reduced depth
   *   <li><strong>NORMAL</strong>: Balanced analysis
   *   <li><strong>DEEP</strong>: Thorough analysis (default)
   * </ul>
   */
  enum AnalysisDepth {
    /** Fast analysis */
    SHALLOW,
    /** Balanced analysis */
    NORMAL,
    /** Thorough analysis (default) */
    DEEP
  }

  /**
   * Get additional thread-safe type patterns.
   *
   * <p>Thread-safe type patterns are used to determine if a field type is thread-safe and cannot
   * cause race conditions when mutated concurrently.
   *
   * @return list of additional thread-safe type patterns (e.g., "MyConcurrentMap")
   */
  default @NonNull List<String> additionalThreadSafeTypes() {
    return List.of();
  }

  /**
   * Get user summary configuration file path (YAML format).
   *
   * <p>Allows users to override or extend built-in library summaries.
   *
   * @return path to user summary YAML file, or null if not configured
   */
  default @Nullable String userSummaryPath() {
    return null;
  }

  /**
   * Get analysis store path for persistent caching.
   *
   * <p>When set, analysis results are persisted to disk for faster subsequent runs and
   * incremental analysis.
   *
   * @return path to analysis store directory, or null if in-memory only
   */
  default @Nullable String analysisStorePath() {
    return null;
  }

  /**
   * Enable warnings for reflection-based bypass patterns.
   *
   * <p>When enabled, reports warnings when reflection is used to bypass purity constraints.
   *
   * @return true if reflection warnings should be reported
   */
  default boolean warnReflection() {
    return false;
  }

  /**
   * Enable inter-procedural verification.
   *
   * <p>When enabled, verifies contracts across method boundaries at call sites.
   *
   * @return true if inter-procedural verification is enabled (default: true)
   */
  default boolean interProceduralVerification() {
    return true;
  }

  /**
   * Enable full whole-program analysis.
   *
   * <p>When enabled, analyzes all sources together as a single compilation unit for granular
   * verification of sealed interfaces, single-implementor detection, and cross-file contracts.
   *
   * @return true if full analysis mode is enabled
   */
  default boolean fullAnalysis() {
    return false;
  }

  /**
   * Get incremental cache directory for persistent analysis caching.
   *
   * <p>When set, enables incremental analysis that only re-analyzes changed classes.
   *
   * @return path to cache directory, or null if caching disabled
   */
  default @Nullable String incrementalCacheDir() {
    return null;
  }

  /**
   * Enable cross-file analysis.
   *
   * <p>When enabled, collects class metadata across all source files before analyzing. This enables
   * detection of cross-file inheritance lineage and single-implementor patterns.
   *
   * <p>Default: true (enabled for full cross-file analysis)
   *
   * @return true if cross-file analysis is enabled
   */
  default boolean crossFileAnalysisEnabled() {
    return true;
  }

  /**
   * Enable annotation-based contract verification.
   *
   * <p>When enabled, verifies contracts expressed via JFV annotations (@Ensures, @MayMutate).
   *
   * <p>Default: true
   *
   * @return true if annotation contract verification is enabled
   */
  default boolean enableAnnotationContracts() {
    return true;
  }

  /**
   * When true, ignore {@code //@FVSuppress} comments and report all diagnostics.
   *
   * <p>Default: false (respect {@code //@FVSuppress} comments).
   *
   * @return true if {@code //@FVSuppress} suppressions should be ignored
   */
  default boolean noSuppress() {
    return false;
  }

  /**
   * Create builder for PluginConfig.
   *
   * @return new builder instance
   */
  static Builder builder() {
    return new Builder();
  }

  /**
   * Get default configuration.
   *
   * @return default config (no output, not verbose, conservative mode enabled)
   */
  static PluginConfig defaults() {
    // Since this goes through build(), parallelism is already resolved from the CPU count, never
    // 0.
    return builder().build();
  }

  /**
   * Builder for PluginConfig.
   *
   * <p>Uses fluent interface for readable construction.
   */
  final class Builder {
    private String outputDirectory;
    private boolean verbose;
    /**
     * conservativeMode starts true while verbose relies on the implicit false default.
     */
    private boolean conservativeMode = true;
    private long analysisTimeoutMs = 5000;
    /**
     * Any value of 0 or less at build time means derive from the CPU count.
     */
    private int maxParallelism = 0; // 0 = auto-detect
    private int maxCacheSize = 1000;
    private WarningSeverity reflectionWarningSeverity = WarningSeverity.WARNING;
    private boolean showProgress = true;
    private boolean profile = false;
    private OutputFormat format = OutputFormat.TEXT;
    private AnalysisDepth analysisDepth = AnalysisDepth.DEEP;
    private String userSummaryPath;
    private String analysisStorePath;
    private boolean warnReflection = false;
    private boolean interProceduralVerification = true;
    private boolean fullAnalysis = false;
    private String incrementalCacheDir;
    private boolean crossFileAnalysisEnabled = true;
    private boolean enableAnnotationContracts = true;
    private boolean noSuppress = false;

    /**
     * Set output directory for generated ACSL files.
     *
     * @param outputDirectory directory path (can be null for no file generation)
     * @return this builder
     */
    public Builder outputDirectory(String outputDirectory) {
      this.outputDirectory = outputDirectory;
      return this;
    }

    /**
     * Enable/disable verbose logging.
     *
     * @param verbose true to enable verbose logging
     * @return this builder
     */
    public Builder verbose(boolean verbose) {
      this.verbose = verbose;
      return this;
    }

    /**
     * Set conservative mode.
     *
     * <p>Conservative mode marks classes with unverifiable reflection or bytecode as unpure instead
     * of failing analysis.
     *
     * @param conservativeMode true to enable conservative mode
     * @return this builder
     */
    public Builder conservativeMode(boolean conservativeMode) {
      this.conservativeMode = conservativeMode;
      return this;
    }

    /**
     * Set analysis timeout per class in milliseconds.
     *
     * @param analysisTimeoutMs timeout in milliseconds
     * @return this builder
     */
    public Builder analysisTimeoutMs(long analysisTimeoutMs) {
      this.analysisTimeoutMs = analysisTimeoutMs;
      return this;
    }

    /**
     * Set maximum parallel analysis tasks.
     *
     * @param maxParallelism max parallelism
     * @return this builder
     */
    public Builder maxParallelism(int maxParallelism) {
      this.maxParallelism = maxParallelism;
      return this;
    }

    /**
     * Set maximum classes to keep in cache.
     *
     * @param maxCacheSize max cache size
     * @return this builder
     */
    public Builder maxCacheSize(int maxCacheSize) {
      this.maxCacheSize = maxCacheSize;
      return this;
    }

    /**
     * Set reflection warning severity.
     *
     * @param reflectionWarningSeverity warning severity
     * @return this builder
     */
    public Builder reflectionWarningSeverity(WarningSeverity reflectionWarningSeverity) {
      // Unlike format and analysisDepth, null is stored as is here and returned unchanged.
      this.reflectionWarningSeverity = reflectionWarningSeverity;
      return this;
    }

    /**
     * Set whether to show progress indicator.
     *
     * @param showProgress true to show progress
     * @return this builder
     */
    public Builder showProgress(boolean showProgress) {
      this.showProgress = showProgress;
      return this;
    }

    /**
     * Set whether to enable profiling.
     *
     * @param profile true to enable profiling
     * @return this builder
     */
    public Builder profile(boolean profile) {
      this.profile = profile;
      return this;
    }

    /**
     * Set output format.
     *
     * @param format desired output format (null defaults to TEXT)
     * @return this builder
     */
    public Builder format(@Nullable OutputFormat format) {
      // Null is replaced with TEXT, so format() never returns null as the interface promises.
      this.format = format != null ? format : OutputFormat.TEXT;
      return this;
    }

    /**
     * Set analysis depth.
     *
     * @param analysisDepth analysis depth (null defaults to DEEP)
     * @return this builder
     */
    public Builder analysisDepth(@Nullable AnalysisDepth analysisDepth) {
      // Null is replaced with DEEP for the same never-null guarantee as format.
      this.analysisDepth = analysisDepth != null ? analysisDepth : AnalysisDepth.DEEP;
      return this;
    }

    /**
     * Set user summary configuration file path.
     *
     * @param userSummaryPath path to user summary YAML file
     * @return this builder
     */
    public Builder userSummaryPath(String userSummaryPath) {
      this.userSummaryPath = userSummaryPath;
      return this;
    }

    /**
     * Set analysis store path for persistent caching.
     *
     * @param analysisStorePath path to analysis store directory
     * @return this builder
     */
    public Builder analysisStorePath(String analysisStorePath) {
      this.analysisStorePath = analysisStorePath;
      return this;
    }

    /**
     * Enable reflection bypass warnings.
     *
     * @param warnReflection true to enable warnings
     * @return this builder
     */
    public Builder warnReflection(boolean warnReflection) {
      this.warnReflection = warnReflection;
      return this;
    }

    /**
     * Enable/disable inter-procedural verification.
     *
     * @param interProceduralVerification true to enable
     * @return this builder
     */
    public Builder interProceduralVerification(boolean interProceduralVerification) {
      this.interProceduralVerification = interProceduralVerification;
      return this;
    }

    /**
     * Enable/disable full whole-program analysis.
     *
     * @param fullAnalysis true to enable full analysis mode
     * @return this builder
     */
    public Builder fullAnalysis(boolean fullAnalysis) {
      this.fullAnalysis = fullAnalysis;
      return this;
    }

    /**
     * Set incremental cache directory.
     *
     * @param incrementalCacheDir path to cache directory
     * @return this builder
     */
    public Builder incrementalCacheDir(String incrementalCacheDir) {
      this.incrementalCacheDir = incrementalCacheDir;
      return this;
    }

    /**
     * Enable/disable cross-file analysis.
     *
     * <p>When enabled, collects class metadata across all source files before analyzing. This
     * enables detection of cross-file inheritance lineage and single-implementor patterns.
     *
     * @param crossFileAnalysisEnabled true to enable cross-file analysis
     * @return this builder
     */
    public Builder crossFileAnalysisEnabled(boolean crossFileAnalysisEnabled) {
      this.crossFileAnalysisEnabled = crossFileAnalysisEnabled;
      return this;
    }

    /**
     * Enable/disable annotation-based contract verification.
     *
     * <p>When enabled, verifies contracts expressed via JFV annotations (@Ensures, @MayMutate).
     *
     * @param enableAnnotationContracts true to enable annotation contract verification
     * @return this builder
     */
    public Builder enableAnnotationContracts(boolean enableAnnotationContracts) {
      this.enableAnnotationContracts = enableAnnotationContracts;
      return this;
    }

    /**
     * Ignore {@code //@FVSuppress} comments and report all diagnostics.
     *
     * @param noSuppress true to ignore {@code //@FVSuppress} comments
     * @return this builder
     */
    public Builder noSuppress(boolean noSuppress) {
      this.noSuppress = noSuppress;
      return this;
    }

    /**
     * Build PluginConfig instance.
     *
     * @return new PluginConfig
     */
    public PluginConfig build() {
      // Auto-detect parallelism if not set
      int actualParallelism = maxParallelism;
      // Auto-detection keeps one core free but never goes below 1: 8 processors give 7, 1 or 2
      // processors give 1.
      if (actualParallelism <= 0) {
        actualParallelism = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
      }

      // Argument order must match the PluginConfigImpl constructor exactly; several neighbouring
      // parameters share a type, so a swap would still compile.
      return new PluginConfigImpl(
          outputDirectory,
          verbose,
          conservativeMode,
          analysisTimeoutMs,
          actualParallelism,
          maxCacheSize,
          reflectionWarningSeverity,
          showProgress,
          profile,
          format,
          analysisDepth,
          userSummaryPath,
          analysisStorePath,
          warnReflection,
          interProceduralVerification,
          fullAnalysis,
          incrementalCacheDir,
          crossFileAnalysisEnabled,
          enableAnnotationContracts,
          noSuppress);
    }
  }

  /** Immutable implementation of PluginConfig. */
  final class PluginConfigImpl implements PluginConfig {
    private final String outputDirectory;
    private final boolean verbose;
    private final boolean conservativeMode;
    private final long analysisTimeoutMs;
    private final int maxParallelism;
    private final int maxCacheSize;
    private final WarningSeverity reflectionWarningSeverity;
    private final boolean showProgress;
    private final boolean profile;
    private final OutputFormat format;
    private final AnalysisDepth analysisDepth;
    private final String userSummaryPath;
    private final String analysisStorePath;
    private final boolean warnReflection;
    private final boolean interProceduralVerification;
    private final boolean fullAnalysis;
    private final String incrementalCacheDir;
    private final boolean crossFileAnalysisEnabled;
    private final boolean enableAnnotationContracts;
    private final boolean noSuppress;

    /**
     * Every field is final and the lists-free set of values is copied by assignment, so an
     * instance cannot change after build().
     */
    PluginConfigImpl(
        String outputDirectory,
        boolean verbose,
        boolean conservativeMode,
        long analysisTimeoutMs,
        int maxParallelism,
        int maxCacheSize,
        WarningSeverity reflectionWarningSeverity,
        boolean showProgress,
        boolean profile,
        OutputFormat format,
        AnalysisDepth analysisDepth,
        String userSummaryPath,
        String analysisStorePath,
        boolean warnReflection,
        boolean interProceduralVerification,
        boolean fullAnalysis,
        String incrementalCacheDir,
        boolean crossFileAnalysisEnabled,
        boolean enableAnnotationContracts,
        boolean noSuppress) {
      this.outputDirectory = outputDirectory;
      this.verbose = verbose;
      this.conservativeMode = conservativeMode;
      this.analysisTimeoutMs = analysisTimeoutMs;
      this.maxParallelism = maxParallelism;
      this.maxCacheSize = maxCacheSize;
      this.reflectionWarningSeverity = reflectionWarningSeverity;
      this.showProgress = showProgress;
      this.profile = profile;
      this.format = format;
      this.analysisDepth = analysisDepth;
      this.userSummaryPath = userSummaryPath;
      this.analysisStorePath = analysisStorePath;
      this.warnReflection = warnReflection;
      this.interProceduralVerification = interProceduralVerification;
      this.fullAnalysis = fullAnalysis;
      this.incrementalCacheDir = incrementalCacheDir;
      this.crossFileAnalysisEnabled = crossFileAnalysisEnabled;
      this.enableAnnotationContracts = enableAnnotationContracts;
      this.noSuppress = noSuppress;
    }

    @Override
    public String outputDirectory() {
      return outputDirectory;
    }

    @Override
    public boolean verbose() {
      return verbose;
    }

    @Override
    public boolean conservativeMode() {
      return conservativeMode;
    }

    @Override
    public long analysisTimeoutMs() {
      return analysisTimeoutMs;
    }

    @Override
    public int maxParallelism() {
      return maxParallelism;
    }

    @Override
    public int maxCacheSize() {
      return maxCacheSize;
    }

    @Override
    public WarningSeverity reflectionWarningSeverity() {
      return reflectionWarningSeverity;
    }

    @Override
    public boolean showProgress() {
      return showProgress;
    }

    @Override
    public boolean profile() {
      return profile;
    }

    @Override
    public OutputFormat format() {
      return format;
    }

    @Override
    public AnalysisDepth analysisDepth() {
      return analysisDepth;
    }

    @Override
    public String userSummaryPath() {
      return userSummaryPath;
    }

    @Override
    public String analysisStorePath() {
      return analysisStorePath;
    }

    @Override
    public boolean warnReflection() {
      return warnReflection;
    }

    @Override
    public boolean interProceduralVerification() {
      return interProceduralVerification;
    }

    @Override
    public boolean fullAnalysis() {
      return fullAnalysis;
    }

    @Override
    public String incrementalCacheDir() {
      return incrementalCacheDir;
    }

    @Override
    public boolean crossFileAnalysisEnabled() {
      return crossFileAnalysisEnabled;
    }

    @Override
    public boolean enableAnnotationContracts() {
      return enableAnnotationContracts;
    }

    @Override
    public boolean noSuppress() {
      return noSuppress;
    }

    @Override
    public String toString() {
      // Only a subset of fields is printed; the path settings, fullAnalysis,
      // enableAnnotationContracts and noSuppress are left out of this log form.
      return "PluginConfig{"
          + "outputDirectory='"
          + outputDirectory
          + '\''
          + ", verbose="
          + verbose
          + ", conservativeMode="
          + conservativeMode
          + ", analysisTimeoutMs="
          + analysisTimeoutMs
          + ", maxParallelism="
          + maxParallelism
          + ", maxCacheSize="
          + maxCacheSize
          + ", reflectionWarningSeverity="
          + reflectionWarningSeverity
          + ", showProgress="
          + showProgress
          + ", profile="
          + profile
          + ", format="
          + format
          + ", analysisDepth="
          + analysisDepth
          + ", warnReflection="
          + warnReflection
          + ", interProceduralVerification="
          + interProceduralVerification
          + ", crossFileAnalysisEnabled="
          + crossFileAnalysisEnabled
          + '}';
    }
  }
}
