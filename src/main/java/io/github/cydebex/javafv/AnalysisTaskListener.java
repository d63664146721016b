package io.github.cydebex.javafv;

import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.util.JavacTask;
import com.sun.source.util.TaskEvent;
import com.sun.source.util.TaskListener;
import com.sun.source.util.Trees;

import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;
import io.github.cydebex.javafv.message.AnalysisDiagnosticConverter;
import io.github.cydebex.javafv.message.CodedDiagnostic;
import io.github.cydebex.javafv.output.OutputFormat;
import io.github.cydebex.javafv.output.SarifWriter;
import io.github.cydebex.javafv.version.LanguageFeature;
import io.github.cydebex.javafv.version.VersionDetector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TaskListener that runs analysis on compilation units during javac compilation.
 *
 * <p><strong>Design principles applied:</strong>
 * <ul>
 *   <li>SRP: Handles only task lifecycle events
 *   <li>DI: TaskEvent dependency injected via method parameter
 *   <li>Fail fast: Validates event data
 * </ul>
 *
 * <p><strong>Lifecycle:</strong>
 * <ul>
 *   <li>started(): Called when compilation phase begins
 *   <li>finished(): Called when compilation phase completes, analysis runs here
 * </ul>
 *
 * <p><strong>Thread-safety:</strong>
 * This class is thread-safe. TaskListener methods are called by javac sequentially on the
 * main compilation thread. State fields (versionDetector) use synchronized initialization.
 *
 * <p><strong>Version detection:</strong> Detects Java version once per task (lazy initialization)
 * and reuses detector across all compilation units for performance. Uses double-checked locking
 * for thread-safe lazy initialization.
 */
public final class AnalysisTaskListener implements TaskListener {
  private static final Logger LOGGER = LoggerFactory.getLogger(AnalysisTaskListener.class);

  private final JavacTask task;
  private final PluginConfig config;
  private final Trees trees;
  private final Elements elements;
  private final Types types;

  /** Compiler arguments for version detection */
  private final String[] compilerArgs;

  /** Lazy-initialized version detector (reused across compilation units) */
  private volatile VersionDetector versionDetector;

  /** Lock for thread-safe lazy initialization of version detector */
  private final Object versionDetectorLock = new Object();

  /**
   * Creates a new analysis task listener with empty compiler arguments.
   *
   * @param task JavacTask
   * @param config plugin configuration
   */
  public AnalysisTaskListener(@NonNull JavacTask task, @NonNull PluginConfig config) {
    this(task, config, new String[0]);
  }

  /**
   * Creates a new analysis task listener with compiler arguments.
   *
   * @param task JavacTask
   * @param config plugin configuration
   * @param compilerArgs compiler arguments for version detection
   */
  public AnalysisTaskListener(
      @NonNull JavacTask task, @NonNull PluginConfig config, @Nullable String[] compilerArgs) {
    this.task = task;
    this.config = config;
    this.trees = Trees.instance(task);
    this.elements = task.getElements();
    this.types = task.getTypes();
    // The array is cloned so later changes to the caller's array cannot alter version detection.
    this.compilerArgs = compilerArgs != null ? compilerArgs.clone() : new String[0];
  }

  @Override
  public void started(@NonNull TaskEvent event) {
    // Not used - analysis runs during finished()
  }

  @Override
  public void finished(@NonNull TaskEvent event) {
    // Only ANALYZE events are handled, so analysis sees an attributed tree; this fires once per
    // compilation unit.
    if (event.getKind() != TaskEvent.Kind.ANALYZE) {
      return;
    }

    CompilationUnitTree compilationUnit = event.getCompilationUnit();
    if (compilationUnit == null) {
      return;
    }

    try {
      analyzeCompilationUnit(compilationUnit);
    } catch (Exception e) {
      LOGGER.error("Error analyzing compilation unit: {}",
          compilationUnit.getSourceFile().getName(), e);
    }
  }

  /**
   * Gets or initializes the version detector (lazy initialization with thread-safe fallback).
   *
   * <p>Detector is initialized once per task and reused across all compilation units for
   * performance. This avoids repeated version detection overhead.
   *
   * <p><strong>Lazy initialization:</strong> Version is detected during first analysis (finished()),
   * not during plugin init(), because the JavacTask may not have full compiler context during
   * init().
   *
   * <p><strong>Thread-safety:</strong> Uses double-checked locking pattern for lazy initialization.
   * While javac TaskListener methods are called sequentially, this provides defensive thread-safety.
   *
   * <p><strong>Fallback:</strong> If version detection fails (e.g., environment not ready),
   * defaults to Java 25 as fail-safe.
   *
   * @return version detector instance (never null)
   */
  private @NonNull VersionDetector getVersionDetector() {
    // The volatile field is read once into a local, so the null check and the returned value refer
    // to the same object.
    VersionDetector detector = versionDetector;
    if (detector != null) {
      return detector;
    }

    synchronized (versionDetectorLock) {
      // Re-reading under the lock stops two threads that both saw null from each running
      // detection.
      detector = versionDetector;
      if (detector != null) {
        return detector;
      }

      try {
        ProcessingEnvironment processingEnv = getProcessingEnvironment();
        // getProcessingEnvironment always returns null, so detection here depends only on the
        // compiler arguments.
        detector = VersionDetector.detect(processingEnv, compilerArgs);

        int version = detector.getSourceVersion();
        String method = detector.getDetectionMethod();

        LOGGER.info("Detected Java {} from {}", version, method);

        if (LOGGER.isDebugEnabled()) {
          EnumSet<LanguageFeature> features = detector.getAvailableFeatures();
          LOGGER.debug("Available features: {}", features);
        }
      } catch (Exception e) {
        // Defensive: fail safely with default Java 25
        LOGGER.warn("Version detection failed, defaulting to Java 25", e);
        // The fallback detector is cached just like a successful one, so a failed detection is
        // never retried for this task.
        detector = VersionDetector.detect(new String[0]);
      }

      // The field is published only after detection has finished, so readers outside the lock
      // never see a half-built detector.
      versionDetector = detector;
      return detector;
    }
  }

  /**
   * Returns the ProcessingEnvironment for version detection.
   *
   * <p>No processing environment is available here, so version detection relies on the
   * compiler arguments only.
   *
   * @return always null
   */
  private @Nullable ProcessingEnvironment getProcessingEnvironment() {
    return null;
  }

  /**
   * Analyzes a compilation unit and generates ACSL specifications.
   *
   * <p>This method includes version detection:
   * <ol>
   *   <li>Lazy initialization of version detector (first invocation)
   *   <li>Create AnalysisContext with version detector
   *   <li>Log detected version for debugging
   *   <li>Delegate to CompilationUnitAnalyzer for AST traversal
   * </ol>
   *
   * <p><strong>Version detection happens here (not in init()):</strong> Environment is fully
   * available during finished() callbacks, but may not be during plugin init().
   *
   * <p><strong>Thread-safety:</strong> Version detection is performed once during initialization.
   * TaskListener methods are called sequentially by javac.
   *
   * @param compilationUnit compilation unit to analyze
   */
  private void analyzeCompilationUnit(@NonNull CompilationUnitTree compilationUnit) {
    String sourceFile = compilationUnit.getSourceFile().getName();
    // Under an output directory, reports keep the package's folders, so same-named sources in
    // different packages do not overwrite each other.
    String packageDir = compilationUnit.getPackageName() == null
        ? "" : compilationUnit.getPackageName().toString().replace('.', '/');
    LOGGER.info("Analyzing: {}", sourceFile);

    // Get or initialize version detector (lazy, thread-safe)
    VersionDetector detector = getVersionDetector();

    // Create analysis context with version detector (context per compilation unit)
    AnalysisContext context = AnalysisContext.create(
        task, trees, elements, types, config, compilationUnit, detector);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Analyzing {} with Java {} ({})",
                   sourceFile,
                   context.sourceVersion(),
                   detector.getDetectionMethod());
    }

    // Analyze the compilation unit AST
    CompilationUnitAnalyzer analyzer = new CompilationUnitAnalyzer(context);
    analyzer.setCompilationUnit(compilationUnit);
    // Specifications and diagnostics are read from the analyzer only after this traversal has
    // finished.
    compilationUnit.accept(analyzer, null);

    // Route contract diagnostics to SLF4J
    List<AnalysisDiagnostic> contractDiagnostics = analyzer.getDiagnostics();
    if (!contractDiagnostics.isEmpty()) {
      routeContractDiagnostics(contractDiagnostics, sourceFile, packageDir);
    }

    // Write results if any specifications were found
    if (analyzer.hasResults()) {
      // The writer also returns without writing when the specification list is empty.
      ACSLOutputWriter writer = new ACSLOutputWriter(config);
      writer.writeSpecifications(sourceFile, packageDir, analyzer.getSpecifications());
    }

    LOGGER.info("Completed analysis: {}", sourceFile);
  }

  /**
   * Routes contract diagnostics from analysis to SLF4J and optionally SARIF.
   *
   * <p>Routes diagnostics based on severity:
   * <ul>
   *   <li>ERROR: SLF4J error + console output
   *   <li>WARNING: SLF4J warning
   *   <li>INFO: SLF4J info
   * </ul>
   *
   * <p>If SARIF output format is configured, also writes diagnostics to SARIF file.
   *
   * @param diagnostics contract diagnostics to route
   * @param sourceFile source file being analyzed
   * @param packageDir folders of the source's package, empty for the unnamed package
   */
  private void routeContractDiagnostics(
      @NonNull final List<AnalysisDiagnostic> diagnostics,
      @NonNull final String sourceFile,
      @NonNull final String packageDir) {

    // Create converter for SARIF output
    AnalysisDiagnosticConverter converter = new AnalysisDiagnosticConverter();

    // Route to SLF4J by severity
    for (AnalysisDiagnostic d : diagnostics) {
      switch (d.getSeverity()) {
        case ERROR:
          LOGGER.error("{}", d.toConsoleString());
          // Errors are also printed to stderr so they show in compiler output even when SLF4J has
          // no appender configured.
          System.err.println(d.toConsoleString());
          break;
        case WARNING:
          LOGGER.warn("{}", d.toConsoleString());
          break;
        case INFO:
          LOGGER.info("{}", d.toConsoleString());
          break;
        // Severities other than these three are dropped from logging but still passed to SARIF
        // conversion.
        default:
          break;
      }
    }

    // Write SARIF file if requested
    if (config.format() == OutputFormat.SARIF) {
      // Convert AnalysisDiagnostics to CodedDiagnostics
      List<CodedDiagnostic> codedDiagnostics = converter.convertAll(diagnostics, sourceFile);

      if (!codedDiagnostics.isEmpty()) {
        try {
          // Use SarifWriter to write CodedDiagnostics to SARIF
          SarifWriter sarifWriter = new SarifWriter();
          // Each source file gets its own SARIF file holding only that unit's diagnostics; when
          // nothing converts, no file is written.
          String sarifJson = sarifWriter.writeResults(codedDiagnostics);

          // Determine output path for SARIF file
          Path sarifPath = determineSarifPath(sourceFile, packageDir);
          Path parent = sarifPath.getParent();
          // A bare file name has no parent, so the current directory is created instead, which is
          // harmless because it already exists.
          Files.createDirectories(parent != null ? parent : Paths.get("."));
          // writeString replaces any earlier report at this path, so running again on the same
          // source overwrites it.
          Files.writeString(sarifPath, sarifJson);

          LOGGER.info("Wrote SARIF report to: {}", sarifPath);
        } catch (IOException e) {
          LOGGER.error("Failed to write SARIF report for: {}", sourceFile, e);
        }
      }
    }
  }

  /**
   * Determines the output path for SARIF file based on source file and configuration.
   *
   * @param sourceFile source file path
   * @param packageDir folders of the source's package, kept under the output directory
   * @return SARIF output path
   */
  private @NonNull Path determineSarifPath(
      @NonNull final String sourceFile, @NonNull final String packageDir) {
    // Replace .java extension with .sarif.json
    String sarifFileName = sourceFile.replaceAll("\\.java$", ".sarif.json");

    // If output directory is configured, use it
    String outputDir = config.outputDirectory();
    // A blank directory counts as unset here, while ACSLOutputWriter only checks for null, so with
    // a blank setting the two outputs can end up in different places.
    if (outputDir != null && !outputDir.isBlank()) {
      Path outputDirPath = Paths.get(outputDir);
      String baseName = Paths.get(sourceFile).getFileName().toString();
      String sarifBaseName = baseName.replaceAll("\\.java$", ".sarif.json");
      return outputDirPath.resolve(packageDir).resolve(sarifBaseName);
    }

    // Otherwise, write next to source file
    return Paths.get(sarifFileName);
  }
}
