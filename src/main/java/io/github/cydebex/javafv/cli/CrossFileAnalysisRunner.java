package io.github.cydebex.javafv.cli;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.util.JavacTask;
import com.sun.source.util.TreeScanner;
import com.sun.source.util.Trees;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.PluginConfig;
import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;
import io.github.cydebex.javafv.analyzer.LanguageContractAnalysisPipeline;
import io.github.cydebex.javafv.analyzer.crossfile.CrossFileAnalysisPipeline;
import io.github.cydebex.javafv.e2e.MavenProjectLoader;
import io.github.cydebex.javafv.message.AnalysisDiagnosticConverter;
import io.github.cydebex.javafv.message.CodedDiagnostic;
import io.github.cydebex.javafv.message.ErrorCode;
import io.github.cydebex.javafv.output.SarifWriter;
import io.github.cydebex.javafv.solver.ParallelSolverOrchestrator;
import io.github.cydebex.javafv.verification.SourceLocation;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs cross-file reflection analysis on a Maven project.
 *
 * <p>This runner orchestrates the {@link CrossFileAnalysisPipeline}. The first given source
 * file is used to locate the project root (the nearest ancestor containing {@code pom.xml});
 * all source files of that project are then analyzed and the results are written to stdout
 * (human-readable or SARIF).
 *
 * <p>Exit codes:
 * <ul>
 *   <li>Exit code 0: Clean (no diagnostics)</li>
 *   <li>Exit code 1: Findings exist (diagnostics)</li>
 *   <li>Exit code 2: Error (invalid input, no project root, no sources, no compiler)</li>
 * </ul>
 *
 * <h3>Example Usage:</h3>
 * <pre>{@code
 * CrossFileAnalysisRunner runner = new CrossFileAnalysisRunner();
 * int exitCode = runner.run(
 *     List.of(new File("MethodB.java"), new File("MethodA.java")),
 *     true,  // verbose
 *     false  // sarif
 * );
 * // exitCode: 0 (clean) | 1 (findings) | 2 (error)
 * }</pre>
 */
public final class CrossFileAnalysisRunner {

    private static final Logger LOGGER = LoggerFactory.getLogger(CrossFileAnalysisRunner.class);

    /** Exit code for clean analysis (no findings). */
    public static final int EXIT_CLEAN = 0;

    /** Exit code for analysis with findings (diagnostics emitted). */
    public static final int EXIT_FINDINGS = 1;

    /** Exit code for errors (invalid input, missing project root or compiler). */
    public static final int EXIT_ERROR = 2;

    /** Creates the orchestrator for the pipeline's inter-procedural solver step; null skips that step. */
    private @Nullable Supplier<ParallelSolverOrchestrator> solverOrchestratorFactory;

    /**
     * Sets the factory of the solver orchestrator that the pipeline's inter-procedural step uses.
     *
     * @param factory orchestrator factory, or null to skip the inter-procedural solver step
     */
    public void setSolverOrchestratorFactory(@Nullable Supplier<ParallelSolverOrchestrator> factory) {
        // Only pipelines created by later run calls use the factory. When it is null,
        // setSolverOrchestratorFactory is not called on the pipeline at all.
        this.solverOrchestratorFactory = factory;
    }

    /**
     * Executes multi-file analysis using real JavaC compilation.
     *
     * <p>This method orchestrates the following steps:
     * <ol>
     *   <li>Validates input (non-null, non-empty)</li>
     *   <li>Locates the project root and discovers all its source files</li>
     *   <li>Creates a shared JavaC task to obtain Elements and Types</li>
     *   <li>Creates PluginConfig with full analysis enabled</li>
     *   <li>Instantiates CrossFileAnalysisPipeline with real compiler infrastructure</li>
     *   <li>Processes each compilation unit through the pipeline</li>
     *   <li>Finalizes analysis to generate diagnostics</li>
     *   <li>Outputs results in human-readable or SARIF format</li>
     *   <li>Returns the appropriate exit code</li>
     * </ol>
     *
     * <p>Output format:
     * <ul>
     *   <li>Human-readable: Each diagnostic on a separate line</li>
     *   <li>SARIF: JSON output via SarifWriter</li>
     * </ul>
     *
     * <p>Exit codes:
     * <ul>
     *   <li>0: Clean analysis (no diagnostics)</li>
     *   <li>1: Analysis completed with findings (diagnostics present)</li>
     *   <li>2: Error (null/empty input, no pom.xml, no source files, no system compiler)</li>
     * </ul>
     *
     * @param sourceFiles non-null, non-empty list of Java source files; the first one locates the project root
     * @param verbose whether verbose output should be enabled
     * @param sarif whether SARIF JSON format should be used (vs human-readable)
     * @return exit code (0: clean, 1: findings, 2: error)
     * @throws Exception if unexpected error occurs during analysis
     */
    public int run(@NonNull List<File> sourceFiles, boolean verbose, boolean sarif) throws Exception {
        // The suppression flag defaults to off.
        return run(sourceFiles, verbose, sarif, false);
    }

    /**
     * Executes multi-file analysis using real JavaC compilation with suppression control.
     *
     * <p>Extends the base {@link #run(List, boolean, boolean)} with noSuppress support,
     * which is passed on to the pipeline configuration.
     *
     * @param sourceFiles non-null, non-empty list of Java source files; the first one locates the project root
     * @param verbose whether verbose output should be enabled
     * @param sarif whether SARIF JSON format should be used (vs human-readable)
     * @param noSuppress whether --no-suppress flag is active
     * @return exit code (0: clean, 1: findings, 2: error)
     * @throws Exception if unexpected error occurs during analysis
     */
    public int run(@NonNull List<File> sourceFiles, boolean verbose, boolean sarif, boolean noSuppress) throws Exception {
        // Reflection findings default to WARNING.
        return run(sourceFiles, verbose, sarif, noSuppress, PluginConfig.WarningSeverity.WARNING);
    }

    /**
     * Executes multi-file analysis using real JavaC compilation with suppression control and reflection severity.
     *
     * <p>Extends the base {@link #run(List, boolean, boolean, boolean)} with explicit
     * {@code reflectionSeverity} support, which is passed on to the pipeline configuration.
     *
     * @param sourceFiles non-null, non-empty list of Java source files; the first one locates the project root
     * @param verbose whether verbose output should be enabled
     * @param sarif whether SARIF JSON format should be used (vs human-readable)
     * @param noSuppress whether --no-suppress flag is active
     * @param reflectionSeverity severity level for reflection findings
     * @return exit code (0: clean, 1: findings, 2: error)
     * @throws Exception if unexpected error occurs during analysis
     */
    public int run(
            @NonNull List<File> sourceFiles,
            boolean verbose,
            boolean sarif,
            boolean noSuppress,
            PluginConfig.WarningSeverity reflectionSeverity) throws Exception {
        // Validate non-null and non-empty input
        if (sourceFiles == null || sourceFiles.isEmpty()) {
            // Null is checked despite the annotation, so a null list gives exit code 2 instead of
            // an exception.
            System.err.println("Error: No source files provided.");
            return EXIT_ERROR; // exit code 2
        }

        // Find project root from first file (walk up to find pom.xml)
        Path firstFile = sourceFiles.get(0).toPath().toAbsolutePath();
        // Only the first file locates the project. The other given files do not limit the
        // analysis, because every source file that the loader finds under the root is analyzed.
        Path projectRoot = findProjectRoot(firstFile);

        if (projectRoot == null) {
            System.err.println("Error: No pom.xml found in any ancestor directory of " + sourceFiles.get(0).getAbsolutePath());
            return EXIT_ERROR; // exit code 2
        }

        LOGGER.debug("Project root: {}", projectRoot);

        // Use MavenProjectLoader to discover files
        MavenProjectLoader loader = new MavenProjectLoader(projectRoot);
        // This order sets the progress numbering and decides which file the shared task compiles.
        List<Path> allFiles = loader.getSourceFiles();

        if (allFiles.isEmpty()) {
            System.err.println("No Java source files found in project.");
            return EXIT_ERROR; // exit code 2
        }

        LOGGER.debug("Discovered {} source files", allFiles.size());

        // Get system Java compiler
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // getSystemJavaCompiler returns null when the runtime has no compiler, such as a JRE.
        if (compiler == null) {
            System.err.println("Error: No system Java compiler found. Ensure a JDK (not JRE) is on the classpath.");
            return EXIT_ERROR; // exit code 2
        }

        // Create shared DiagnosticCollector for environment elements (Elements, Types)
        DiagnosticCollector<JavaFileObject> diagnosticCollector = new DiagnosticCollector<>();
        StandardJavaFileManager fileManager = compiler.getStandardFileManager(diagnosticCollector, null, null);

        // Create shared JavacTask to get Elements and Types
        Iterable<? extends JavaFileObject> firstFileUnits =
            fileManager.getJavaFileObjects(allFiles.get(0).toFile());

        // The shared task compiles only the project's first file. Its Elements and Types are the
        // ones given to the pipeline; each file gets its own below. "--release 22" fixes the
        // language level and platform API whatever JDK runs this, and "-proc:none" turns off
        // annotation processing.
        JavacTask sharedTask = (JavacTask) compiler.getTask(
            null, // out
            fileManager,
            diagnosticCollector, // Collect compilation diagnostics
            List.of("-proc:none", "--release", "22"), // Don't run annotation processors, target Java 22
            null, // classes to process
            firstFileUnits
        );

        // Parse and analyze to populate Elements and Types
        sharedTask.parse();
        // analyze() runs attribution, so the Elements and Types taken next belong to a completed
        // task.
        sharedTask.analyze();

        // Extract shared environment
        Elements elements = sharedTask.getElements();
        Types types = sharedTask.getTypes();

        // Create PluginConfig with fullAnalysis=true for multi-file analysis
        PluginConfig config = PluginConfig.builder()
            .fullAnalysis(true)
            .noSuppress(noSuppress)
            .reflectionWarningSeverity(reflectionSeverity)
            .build();

        // Create CrossFileAnalysisPipeline
        CrossFileAnalysisPipeline pipeline = new CrossFileAnalysisPipeline(config, elements, types);
        if (solverOrchestratorFactory != null) {
            pipeline.setSolverOrchestratorFactory(solverOrchestratorFactory);
        }

        // Process each file individually with its own fresh JavaFileManager
        int total = allFiles.size();
        // Any exception while compiling or analyzing a file counts here, not only parse errors.
        int skipped = 0;
        // Findings are collected across all files. They are printed ahead of the pipeline's own
        // diagnostics.
        List<ContractFinding> contractFindings = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            Path filePath = allFiles.get(i);
            // In SARIF mode the progress lines go to stderr, so stdout carries only the JSON
            // document.
            String fileName = filePath.getFileName().toString();
            (sarif ? System.err : System.out).printf("Analyzing: [%d/%d] %s%n", i + 1, total, fileName);

            // A failure in one file skips only that file. The loop goes on, and finalizeAnalysis
            // still runs over the files that were processed.
            try {
                // Create a fresh DiagnosticCollector and JavaFileManager for this file
                DiagnosticCollector<JavaFileObject> fileDiags = new DiagnosticCollector<>();
                // Each file gets a fresh manager and collector, so no compiler state carries over
                // between files. The finally block closes the manager even when the file fails.
                StandardJavaFileManager fileSpecificManager = compiler.getStandardFileManager(fileDiags, null, null);

                try {
                    // Create and parse this specific file
                    Iterable<? extends JavaFileObject> units =
                        fileSpecificManager.getJavaFileObjects(filePath.toFile());

                    JavacTask fileTask = (JavacTask) compiler.getTask(
                        null,
                        fileSpecificManager,
                        fileDiags,
                        List.of("-proc:none", "--release", "22"),
                        null,
                        units
                    );

                    // Parse the file
                    Iterable<? extends CompilationUnitTree> parsed = fileTask.parse();

                    // Analyze to populate element and type information
                    fileTask.analyze();

                    // Get elements and types for this file
                    Elements fileElements = fileTask.getElements();
                    Types fileTypes = fileTask.getTypes();
                    // Trees comes from the file's own task, so positions resolve against the trees
                    // that this task parsed.
                    Trees fileTrees = Trees.instance(fileTask);

                    // Process each compilation unit from this file
                    for (CompilationUnitTree cu : parsed) {
                        // The context uses the file's task, not the shared one, so contract
                        // analyzers see this file's attributed trees.
                        AnalysisContext ctx = AnalysisContext.create(
                            fileTask,
                            fileTrees,
                            fileElements,
                            fileTypes,
                            config,
                            cu
                        );

                        // Process through pipeline
                        pipeline.processCompilationUnit(cu, ctx);
                        // The contract analyzers run after the pipeline on the same unit and
                        // context.
                        contractFindings.addAll(analyzeLanguageContracts(cu, ctx));
                    }
                } finally {
                    // Close this file's file manager
                    fileSpecificManager.close();
                }
            } catch (Exception e) {
                // Skip files that fail to process
                System.err.printf("Warning: Skipping %s: %s%n", fileName, e.getMessage());
                skipped++;
            }
        }

        // The summary goes to stderr in both modes, so it never mixes with SARIF on stdout.
        if (skipped > 0) {
            System.err.printf("Warning: %d file(s) skipped due to parse errors%n", skipped);
        }

        // Finalize analysis and generate diagnostics
        CrossFileAnalysisPipeline.CrossFileAnalysisResult result = pipeline.finalizeAnalysis();

        (sarif ? System.err : System.out).printf("Cross-file analysis complete: %d methods, %d cross-file edges%n",
            result.methodCount(), result.crossFileEdgeCount());

        // Output results (SARIF or human-readable)
        if (sarif) {
            // Only the SARIF JSON is written to stdout in this mode.
            printSarifOutput(result, contractFindings, System.out);
        } else {
            printHumanReadableOutput(result, contractFindings, System.out);
        }

        // Tiered exit code: exit 1 if there are any findings
        boolean hasFindings = !result.diagnostics().isEmpty() || !contractFindings.isEmpty()
                || result.totalFailedCallSites() > 0;
        // Failed call sites count as findings even when no diagnostic was produced. Any contract
        // finding, pipeline diagnostic or failed call site gives exit code 1.
        return hasFindings ? EXIT_FINDINGS : EXIT_CLEAN;
    }

    /**
     * Executes multi-file analysis, optionally in incremental mode.
     *
     * <p>Exit codes:
     * <ul>
     *   <li>0: Clean analysis (no diagnostics)</li>
     *   <li>1: Analysis completed with findings (diagnostics present)</li>
     *   <li>2: Error (null/empty input, no pom.xml, no source files, no system compiler)</li>
     * </ul>
     *
     * @param sourceFiles    non-null, non-empty list of Java source files; the first one locates the project root
     * @param verbose        whether verbose output should be enabled
     * @param sarif          whether SARIF JSON format should be used (vs human-readable)
     * @param noSuppress     whether --no-suppress flag is active
     * @param incremental    whether incremental mode is enabled; if false delegates to standard run()
     * @return exit code (0: clean, 1: findings, 2: error)
     * @throws Exception if unexpected error occurs during analysis
     */
    public int run(
            @NonNull List<File> sourceFiles,
            boolean verbose,
            boolean sarif,
            boolean noSuppress,
            boolean incremental) throws Exception {
        // A null cache directory selects the default location under the project root.
        return run(sourceFiles, verbose, sarif, noSuppress, incremental, null);
    }

    /**
     * Executes multi-file analysis, optionally in incremental mode with a custom cache directory.
     *
     * <p>When {@code incremental=true}, the pipeline is configured with full analysis disabled
     * and an incremental cache directory. If {@code cacheDirOverride} is {@code null} or blank,
     * the cache directory defaults to {@code projectRoot/target/java-fv}.
     *
     * <p>Exit codes:
     * <ul>
     *   <li>0: Clean analysis (no diagnostics)</li>
     *   <li>1: Analysis completed with findings (diagnostics present)</li>
     *   <li>2: Error (null/empty input, no pom.xml, no source files, no system compiler)</li>
     * </ul>
     *
     * @param sourceFiles    non-null, non-empty list of Java source files; the first one locates the project root
     * @param verbose        whether verbose output should be enabled
     * @param sarif          whether SARIF JSON format should be used (vs human-readable)
     * @param noSuppress     whether --no-suppress flag is active
     * @param incremental    whether incremental mode is enabled; if false delegates to standard run()
     * @param cacheDirOverride path to the summary cache directory, or null to use the
     *                         default location under {@code projectRoot/target/java-fv}
     * @return exit code (0: clean, 1: findings, 2: error)
     * @throws Exception if unexpected error occurs during analysis
     */
    public int run(
            @NonNull List<File> sourceFiles,
            boolean verbose,
            boolean sarif,
            boolean noSuppress,
            boolean incremental,
            @Nullable String cacheDirOverride) throws Exception {
        // Reflection findings default to WARNING, the same as in the non-incremental overloads.
        return run(sourceFiles, verbose, sarif, noSuppress, incremental, cacheDirOverride, PluginConfig.WarningSeverity.WARNING);
    }

    /**
     * Executes multi-file analysis, optionally in incremental mode with a custom cache directory
     * and reflection severity.
     *
     * <p>Extends
     * {@link #run(List, boolean, boolean, boolean, boolean, String)}
     * with explicit {@code reflectionSeverity} support, which is passed on to the pipeline configuration.
     *
     * @param sourceFiles    non-null, non-empty list of Java source files; the first one locates the project root
     * @param verbose        whether verbose output should be enabled
     * @param sarif          whether SARIF JSON format should be used (vs human-readable)
     * @param noSuppress     whether --no-suppress flag is active
     * @param incremental    whether incremental mode is enabled; if false delegates to standard run()
     * @param cacheDirOverride path to the summary cache directory, or null to use the
     *                         default location under {@code projectRoot/target/java-fv}
     * @param reflectionSeverity severity level for reflection findings
     * @return exit code (0: clean, 1: findings, 2: error)
     * @throws Exception if unexpected error occurs during analysis
     */
    public int run(
            @NonNull List<File> sourceFiles,
            boolean verbose,
            boolean sarif,
            boolean noSuppress,
            boolean incremental,
            @Nullable String cacheDirOverride,
            PluginConfig.WarningSeverity reflectionSeverity) throws Exception {
        // Without incremental mode the full-analysis run is used, and cacheDirOverride is ignored.
        if (!incremental) {
            // Delegate to standard run() — no incremental behavior
            return run(sourceFiles, verbose, sarif, noSuppress, reflectionSeverity);
        }

        // Validate non-null and non-empty input
        if (sourceFiles == null || sourceFiles.isEmpty()) {
            System.err.println("Error: No source files provided.");
            return EXIT_ERROR;
        }

        // Find project root from first file (walk up to find pom.xml)
        Path firstFile = sourceFiles.get(0).toPath().toAbsolutePath();
        // The project root is located from the first file, as in the full run. Only the
        // configuration differs below.
        Path projectRoot = findProjectRoot(firstFile);

        if (projectRoot == null) {
            System.err.println("Error: No pom.xml found in any ancestor directory of " + sourceFiles.get(0).getAbsolutePath());
            return EXIT_ERROR;
        }

        LOGGER.debug("Project root (incremental): {}", projectRoot);

        // Use MavenProjectLoader to discover files
        MavenProjectLoader loader = new MavenProjectLoader(projectRoot);
        List<Path> allFiles = loader.getSourceFiles();

        if (allFiles.isEmpty()) {
            System.err.println("No Java source files found in project.");
            return EXIT_ERROR;
        }

        LOGGER.debug("Discovered {} source files (incremental)", allFiles.size());

        // Get system Java compiler
        JavaCompiler compiler = javax.tools.ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            System.err.println("Error: No system Java compiler found. Ensure a JDK (not JRE) is on the classpath.");
            return EXIT_ERROR;
        }

        // Create shared DiagnosticCollector for environment elements (Elements, Types)
        javax.tools.DiagnosticCollector<javax.tools.JavaFileObject> diagnosticCollector =
                new javax.tools.DiagnosticCollector<>();
        javax.tools.StandardJavaFileManager fileManager =
                compiler.getStandardFileManager(diagnosticCollector, null, null);

        // Create shared JavacTask to get Elements and Types
        Iterable<? extends javax.tools.JavaFileObject> firstFileUnits =
                fileManager.getJavaFileObjects(allFiles.get(0).toFile());

        com.sun.source.util.JavacTask sharedTask = (com.sun.source.util.JavacTask) compiler.getTask(
                null,
                fileManager,
                diagnosticCollector,
                java.util.List.of("-proc:none", "--release", "22"),
                null,
                firstFileUnits
        );

        // Parse and analyze to populate Elements and Types
        sharedTask.parse();
        sharedTask.analyze();

        // Extract shared environment
        javax.lang.model.util.Elements elements = sharedTask.getElements();
        // These come from the shared task. The cache directory chosen next treats a blank override
        // like null; for example, root /p gives /p/target/java-fv.
        javax.lang.model.util.Types types = sharedTask.getTypes();

        // Determine cache directory
        String cacheDir = (cacheDirOverride != null && !cacheDirOverride.isBlank())
                ? cacheDirOverride
                : projectRoot.resolve("target").resolve("java-fv").toString();

        // Create PluginConfig with fullAnalysis=false and incrementalCacheDir for incremental multi-file analysis
        PluginConfig config = PluginConfig.builder()
                .fullAnalysis(false)
                .incrementalCacheDir(cacheDir)
                .noSuppress(noSuppress)
                .reflectionWarningSeverity(reflectionSeverity)
                .build();

        // Create CrossFileAnalysisPipeline in incremental mode
        CrossFileAnalysisPipeline pipeline = new CrossFileAnalysisPipeline(config, elements, types);
        // This pipeline runs with full analysis off and the cache directory set. Otherwise it is
        // built the same way as in the full run.
        if (solverOrchestratorFactory != null) {
            pipeline.setSolverOrchestratorFactory(solverOrchestratorFactory);
        }

        // Process each file individually with its own fresh JavaFileManager
        int total = allFiles.size();
        int skipped = 0;
        List<ContractFinding> contractFindings = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            java.nio.file.Path filePath = allFiles.get(i);
            String fileName = filePath.getFileName().toString();
            (sarif ? System.err : System.out).printf("Analyzing: [%d/%d] %s%n", i + 1, total, fileName);

            try {
                // Create a fresh DiagnosticCollector and JavaFileManager for this file
                javax.tools.DiagnosticCollector<javax.tools.JavaFileObject> fileDiags =
                        new javax.tools.DiagnosticCollector<>();
                javax.tools.StandardJavaFileManager fileSpecificManager =
                        compiler.getStandardFileManager(fileDiags, null, null);

                try {
                    // Create and parse this specific file
                    Iterable<? extends javax.tools.JavaFileObject> units =
                            fileSpecificManager.getJavaFileObjects(filePath.toFile());

                    com.sun.source.util.JavacTask fileTask = (com.sun.source.util.JavacTask) compiler.getTask(
                            null,
                            fileSpecificManager,
                            fileDiags,
                            java.util.List.of("-proc:none", "--release", "22"),
                            null,
                            units
                    );

                    // Parse the file
                    Iterable<? extends com.sun.source.tree.CompilationUnitTree> parsed = fileTask.parse();

                    // Analyze to populate element and type information
                    fileTask.analyze();

                    // Get elements and types for this file
                    javax.lang.model.util.Elements fileElements = fileTask.getElements();
                    javax.lang.model.util.Types fileTypes = fileTask.getTypes();
                    com.sun.source.util.Trees fileTrees = com.sun.source.util.Trees.instance(fileTask);

                    // Process each compilation unit from this file
                    for (com.sun.source.tree.CompilationUnitTree cu : parsed) {
                        AnalysisContext ctx = AnalysisContext.create(
                                fileTask,
                                fileTrees,
                                fileElements,
                                fileTypes,
                                config,
                                cu
                        );

                        // Process through pipeline
                        pipeline.processCompilationUnit(cu, ctx);
                        contractFindings.addAll(analyzeLanguageContracts(cu, ctx));
                    }
                } finally {
                    // Close this file's file manager
                    fileSpecificManager.close();
                }
            } catch (Exception e) {
                // Skip files with errors
                System.err.printf("Warning: Skipping %s: %s%n", fileName, e.getMessage());
                skipped++;
            }
        }

        if (skipped > 0) {
            System.err.printf("Warning: %d file(s) skipped due to parse errors%n", skipped);
        }

        // Finalize analysis and generate diagnostics
        CrossFileAnalysisPipeline.CrossFileAnalysisResult result = pipeline.finalizeAnalysis();

        (sarif ? System.err : System.out).printf("Cross-file analysis complete: %d methods, %d cross-file edges%n",
                result.methodCount(), result.crossFileEdgeCount());

        if (verbose) {
            // verbose only gates this debug line and does not change the printed output.
            LOGGER.debug("[Incremental] pipeline completed with incremental controller enabled");
        }

        // Output results (SARIF or human-readable)
        if (sarif) {
            printSarifOutput(result, contractFindings, System.out);
        } else {
            printHumanReadableOutput(result, contractFindings, System.out);
        }

        // Tiered exit code: exit 1 if there are any findings
        boolean hasFindings = !result.diagnostics().isEmpty() || !contractFindings.isEmpty()
                || result.totalFailedCallSites() > 0;
        // This uses the same exit rule as the full run, with failed call sites counting as
        // findings.
        return hasFindings ? EXIT_FINDINGS : EXIT_CLEAN;
    }

    /** A language-contract finding with the severity its analyzer gave it (e.g. by --reflection-severity). */
    private record ContractFinding(@NonNull CodedDiagnostic diagnostic, AnalysisDiagnostic.@NonNull Severity severity) {
    }

    /**
     * Finds the project root directory by walking up the directory tree looking for pom.xml.
     *
     * <p>Starts from the file's directory and checks each ancestor until pom.xml is found.
     *
     * @param startPath starting path (typically a file or directory)
     * @return project root directory, or null if no pom.xml found
     */
    private static Path findProjectRoot(Path startPath) {
        // A file starts the search from its directory. The nearest pom.xml wins, so a module's pom
        // is found before its parent's. For example, /p/m/src/A.java with pom.xml in /p/m and /p
        // gives /p/m. Reaching the filesystem root without a match returns null.
        Path current = Files.isDirectory(startPath) ? startPath : startPath.getParent();
        while (current != null) {
            if (Files.exists(current.resolve("pom.xml"))) {
                return current;
            }
            current = current.getParent();
        }
        return null;
    }

    /**
     * Runs the language-contract analyzers (checked exceptions, null contracts, @Pure, reflection
     * safety, resource lifecycle, annotation contracts) on every class and method of a unit.
     * Diagnostics that a {@code @SuppressWarnings("javafv:…")} downgraded, or that
     * {@code --reflection-severity ignore} made informational, come back as INFO and are dropped.
     *
     * @param cu  the compilation unit
     * @param ctx its analysis context
     * @return the findings, with file and line and the severity their analyzer gave them
     */
    private static @NonNull List<ContractFinding> analyzeLanguageContracts(
            @NonNull CompilationUnitTree cu, @NonNull AnalysisContext ctx) {
        // A new contract pipeline and converter are created for each compilation unit.
        LanguageContractAnalysisPipeline contracts = new LanguageContractAnalysisPipeline();
        AnalysisDiagnosticConverter converter = new AnalysisDiagnosticConverter();
        // Every finding from this unit is reported against this source file's name.
        String file = cu.getSourceFile().getName();
        List<ContractFinding> found = new ArrayList<>();
        new TreeScanner<Void, Void>() {
            @Override
            public Void visitClass(ClassTree node, Void p) {
                add(contracts.analyzeClass(node, ctx).getDiagnostics());
                // Calling super continues the scan, so nested classes are analyzed too. The
                // methods of nested and anonymous classes are also visited.
                return super.visitClass(node, p);
            }

            @Override
            public Void visitMethod(MethodTree node, Void p) {
                add(contracts.analyzeMethod(node, ctx).getDiagnostics());
                return super.visitMethod(node, p);
            }

            private void add(List<AnalysisDiagnostic> diagnostics) {
                for (AnalysisDiagnostic d : diagnostics) {
                    // INFO diagnostics are dropped, including those downgraded by suppression or
                    // by the reflection severity setting.
                    if (d.getSeverity() != AnalysisDiagnostic.Severity.INFO) {
                        CodedDiagnostic c = converter.convert(d, file);
                        // The rebuilt diagnostic keeps the converter's code, location and
                        // suggestions but uses the analyzer's own message text.
                        found.add(new ContractFinding(
                                new CodedDiagnostic(c.code(), d.getMessage(), c.location(), c.suggestions()),
                                d.getSeverity()));
                    }
                }
            }
        }.scan(cu, null);
        return found;
    }

    /**
     * Prints human-readable diagnostic output to the given PrintStream.
     *
     * <p>Diagnostics already starting with "ERROR" or "WARN" are printed as-is; others are
     * prefixed with "ERROR: " if they mention "error" (case-insensitive), otherwise with "WARN: ".
     *
     * @param result analysis result containing diagnostics
     * @param contractFindings language-contract findings, printed first with file and line
     * @param out output stream to write to
     */
    private static void printHumanReadableOutput(CrossFileAnalysisPipeline.CrossFileAnalysisResult result,
            List<ContractFinding> contractFindings, PrintStream out) {
        for (ContractFinding f : contractFindings) {
            CodedDiagnostic d = f.diagnostic();
            // The prefix follows the analyzer's severity: anything other than ERROR prints as
            // WARN.
            out.println((f.severity() == AnalysisDiagnostic.Severity.ERROR ? "ERROR: " : "WARN: ")
                    + d.location().toDisplayString() + ": " + d.message());
        }
        for (String diagnostic : result.diagnostics()) {
            // The prefix test is case-sensitive, while the "error" test is not. For example, "Type
            // error in X" prints as "ERROR: Type error in X".
            if (diagnostic.startsWith("ERROR") || diagnostic.startsWith("WARN")) {
                out.println(diagnostic);
            } else if (diagnostic.toLowerCase().contains("error")) {
                out.println("ERROR: " + diagnostic);
            } else {
                out.println("WARN: " + diagnostic);
            }
        }
    }

    /**
     * Prints SARIF JSON output to the given PrintStream.
     *
     * <p>Uses {@link SarifWriter} to generate SARIF JSON output.
     * When {@link CrossFileAnalysisPipeline.CrossFileAnalysisResult#codedDiagnostics()} is non-empty,
     * those are passed directly to the SARIF writer to preserve error codes, locations, and related locations.
     * Falls back to converting the legacy {@code diagnostics()} strings when codedDiagnostics is empty.
     *
     * @param result analysis result containing diagnostics
     * @param contractFindings language-contract findings, written ahead of the pipeline's
     * @param out output stream to write to
     */
    static void printSarifOutput(CrossFileAnalysisPipeline.CrossFileAnalysisResult result,
            List<ContractFinding> contractFindings, PrintStream out) {
        SarifWriter writer = new SarifWriter();
        // The fallback is used only when the coded list is empty and the string list is not.
        // Otherwise the coded list is used, even when it is empty.
        List<CodedDiagnostic> codedDiags = result.codedDiagnostics();
        // Fall back to string-based diagnostics if codedDiagnostics is empty
        List<CodedDiagnostic> effectiveDiags = codedDiags.isEmpty() && !result.diagnostics().isEmpty()
            ? convertStringDiagnostics(result.diagnostics())
            : codedDiags;
        // Contract findings come first, then the pipeline's. Only the CodedDiagnostic is passed to
        // SARIF, not the finding's severity.
        List<CodedDiagnostic> all = new ArrayList<>(contractFindings.stream().map(ContractFinding::diagnostic).toList());
        all.addAll(effectiveDiags);
        String sarifJson = writer.writeResults(all);
        out.println(sarifJson);
    }

    /**
     * Converts legacy string diagnostics to {@link CodedDiagnostic} objects for SARIF output.
     *
     * <p>Used as a fallback when {@link CrossFileAnalysisPipeline.CrossFileAnalysisResult#codedDiagnostics()}
     * is empty but string-based {@code diagnostics()} contains messages.
     *
     * @param stringDiags legacy diagnostic message strings
     * @return list of CodedDiagnostic wrapping the string messages
     */
    private static @NonNull List<CodedDiagnostic> convertStringDiagnostics(@NonNull List<String> stringDiags) {
        List<CodedDiagnostic> result = new ArrayList<>();
        for (String diag : stringDiags) {
            ErrorCode code;
            // Only the prefix, matched case-sensitively, picks the code. A message that merely
            // contains "error" stays I003 here, although the text output prints it as ERROR.
            if (diag.startsWith("ERROR")) {
                code = ErrorCode.E001;
            } else if (diag.startsWith("WARN")) {
                code = ErrorCode.W003;
            } else {
                code = ErrorCode.I003;
            }
            // These diagnostics carry no source position and no suggestions.
            result.add(new CodedDiagnostic(code, diag, SourceLocation.UNKNOWN, List.of()));
        }
        return result;
    }
}
