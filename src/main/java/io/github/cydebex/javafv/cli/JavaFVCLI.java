/*
 * Runs the java-fv command line with picocli, whose parsed arguments fill the option fields of the
 * chosen subcommand before its call method runs. The integer that call returns becomes the process
 * exit status. The generate path checks every input file, turns each one into an SMT-LIB file and
 * prints per-file and total counts. The verify path either hands the whole project to the
 * cross-file runner or runs a single-file pipeline: generate one formula per file, send each to a
 * parallel multi-solver orchestrator, print each formatted result, optionally write a report, then
 * print a summary. In that pipeline the result list stays index-aligned with the source file list,
 * and method names for output and reports are derived from it.
 */
package io.github.cydebex.javafv.cli;

import io.github.cydebex.javafv.PluginConfig;
import io.github.cydebex.javafv.output.MultiSolverSarifWriter;
import io.github.cydebex.javafv.report.ReportGenerator;
import io.github.cydebex.javafv.solver.MultiSolverResult;
import io.github.cydebex.javafv.solver.OrchestratorConfig;
import io.github.cydebex.javafv.solver.ParallelSolverOrchestrator;
import io.github.cydebex.javafv.solver.SolverException;
import io.github.cydebex.javafv.solver.SolverRegistry;
import io.github.cydebex.javafv.solver.VerificationRequest;
import io.github.cydebex.javafv.solver.VerificationStatus;
import io.github.cydebex.javafv.verify.VerificationResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * Command-line interface for Java-FV formal verification tool.
 */
@Command(
        name = "java-fv",
        mixinStandardHelpOptions = true,
        version = "Java-FV 4.0.0",
        description = "Formal verification tool for Java - infers SMT-LIB verification conditions from Java source code",
        subcommands = {
                JavaFVCLI.GenerateCommand.class,
                JavaFVCLI.VerifyCommand.class,
                BenchmarkCommand.class
        }
)
public class JavaFVCLI implements Callable<Integer> {
    // Static, so the nested command classes log through this same logger.
    private static final Logger logger = LoggerFactory.getLogger(JavaFVCLI.class);

    // execute returns the exit code of whichever command ran, so each call method's return value
    // becomes the process status.
    public static void main(final String[] args) {
        int exitCode = createCommandLine().execute(args);
        System.exit(exitCode);
    }

    // Package-private so the parser can be built without calling System.exit. Case-insensitive
    // enum matching lets lowercase values such as all or warning match the upper-case enum
    // constants used as defaults below.
    static CommandLine createCommandLine() {
        CommandLine cmd = new CommandLine(new JavaFVCLI());
        cmd.setCaseInsensitiveEnumValuesAllowed(true);
        return cmd;
    }

    // Reached only when no subcommand is named; it prints usage and reports success.
    @Override
    public Integer call() {
        CommandLine.usage(this, System.out);
        return 0;
    }

    /**
     * Generate command - generates .smt2 files from Java source.
     */
    @Command(
            name = "generate",
            mixinStandardHelpOptions = true,
            description = "Generate SMT-LIB verification conditions from Java source files"
    )
    static class GenerateCommand implements Callable<Integer> {
        /**
         * The minimum arity of one makes picocli reject a generate call with no files before call
         * runs, so sourceFiles is non-empty inside call.
         */
        @Parameters(
                index = "0..*",
                description = "Java source files to process",
                arity = "1..*"
        )
        private List<File> sourceFiles;

        @Option(
                names = {"-o", "--output"},
                description = "Output directory for generated .smt2 files (default: alongside .java files)"
        )
        private File outputDir;

        @Option(
                names = {"-v", "--verbose"},
                description = "Enable verbose logging"
        )
        private boolean verbose;

        @Option(
                names = "--timeout",
                description = "Analysis timeout per method in milliseconds (default: 5000)",
                defaultValue = "5000"
        )
        private long timeoutMs;

        @Option(
                names = "--conservative",
                description = "Conservative mode: emit weaker but provably correct specs (default: true)",
                defaultValue = "true"
        )
        private boolean conservative;

        /**
         * All inputs are checked before anything is generated, so one bad path aborts with status
         * 2 and no output is written.
         */
        @Override
        public Integer call() {
            try {
                // Configure logging
                if (verbose) {
                    System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "DEBUG");
                }

                logger.info("Generating SMT-LIB verification conditions for {} files", sourceFiles.size());
                logger.info("Output directory: {}", outputDir != null ? outputDir : "alongside source files");
                logger.info("Timeout: {} ms", timeoutMs);
                logger.info("Conservative mode: {}", conservative);

                // Validate input files
                for (File sourceFile : sourceFiles) {
                    // The first missing or non-Java file stops the loop, so later bad files are
                    // not reported in the same run.
                    if (!sourceFile.exists()) {
                        System.err.println("Error: File does not exist: " + sourceFile);
                        return 2;
                    }

                    // The test is on the file name only and is case-sensitive, so Foo.JAVA is
                    // rejected and a directory named x.java passes this check.
                    if (!sourceFile.getName().endsWith(".java")) {
                        System.err.println("Error: Not a Java file: " + sourceFile);
                        return 2;
                    }
                }

                // Ensure output directory exists
                if (outputDir != null) {
                    // Because of short-circuit evaluation, mkdirs runs only when the path is
                    // absent. A path that already exists as a regular file skips creation and is
                    // caught by the isDirectory check below.
                    if (!outputDir.exists() && !outputDir.mkdirs()) {
                        System.err.println("Error: Could not create output directory: " + outputDir);
                        return 2;
                    }
                    if (!outputDir.isDirectory()) {
                        System.err.println("Error: Output path is not a directory: " + outputDir);
                        return 2;
                    }
                }

                // Generate .smt2 files
                SmtLibDirectGenerator smtGenerator = new SmtLibDirectGenerator(
                    outputDir != null ? outputDir.toPath() : null
                );

                // Keeps the order of the command-line arguments, so results can be printed in the
                // same order.
                List<Path> sourcePaths = sourceFiles.stream()
                        .map(File::toPath)
                        .toList();

                // Failures are reported per file through error() rather than thrown, so one broken
                // file does not stop the others.
                List<SmtLibDirectGenerator.GenerationResult> results =
                        smtGenerator.generateAll(sourcePaths);

                // Print summary
                int successCount = 0;
                int errorCount = 0;
                int totalMethodsWithVCs = 0;
                int totalMethodsSkipped = 0;

                // Method counts are summed only over successful files, because a result with an
                // error has no meaningful counts.
                for (SmtLibDirectGenerator.GenerationResult result : results) {
                    if (result.error() == null) {
                        successCount++;
                        totalMethodsWithVCs += result.methodsWithVCs();
                        totalMethodsSkipped += result.methodsSkipped();

                        System.out.println("Generated SMT-LIB for "
                                + result.sourceFile().getFileName() + ": "
                                + result.methodsWithVCs() + " methods with VCs, "
                                + result.methodsSkipped() + " skipped (no contracts)");
                    } else {
                        errorCount++;
                        System.err.println("Error processing "
                                + result.sourceFile().getFileName() + ": "
                                + result.error());
                    }
                }

                System.out.println("\nGeneration complete:");
                System.out.println("  Success: " + successCount);
                System.out.println("  Errors: " + errorCount);
                System.out.println("  Total: " + results.size() + " files, "
                        + totalMethodsWithVCs + " methods with VCs, "
                        + totalMethodsSkipped + " skipped");

                // Any single failure makes the whole run fail. For example, with three files of
                // which one errors, successCount is 2, errorCount is 1 and the status is 2.
                return errorCount > 0 ? 2 : 0;
            } catch (final Exception e) {
                // Anything not handled above, including runtime exceptions from the generator,
                // becomes status 2. The stack trace is printed only in verbose mode.
                logger.error("Fatal error during generation", e);
                System.err.println("Fatal error: " + e.getMessage());
                if (verbose) {
                    e.printStackTrace();
                }
                return 2;
            }
        }
    }

    /**
     * Verify command - generates .smt2 files and runs SMT solver verification.
     */
    @Command(
            name = "verify",
            mixinStandardHelpOptions = true,
            description = "Generate SMT-LIB verification conditions and verify with SMT solvers (Z3, CVC5, Yices)"
    )
    static class VerifyCommand implements Callable<Integer> {
        /**
         * Zero files are allowed here so the cross-file mode can be selected through options
         * alone. The single-file and cross-file paths each check for an empty list themselves.
         */
        @Parameters(
                index = "0..*",
                description = "Java source files to verify",
                arity = "0..*"
        )
        private List<File> sourceFiles;

        @Option(
                names = {"-o", "--output"},
                description = "Output directory for generated files"
        )
        private File outputDir;

        @Option(
                names = {"-v", "--verbose"},
                description = "Enable verbose logging"
        )
        private boolean verbose;

        @Option(
                names = "--timeout",
                description = "Verification timeout per method in milliseconds (default: 5000)",
                defaultValue = "5000"
        )
        private long timeoutMs;

        /**
         * Turned into a list of solver names by solverNames(), which is used both for the log line
         * and to build the registry.
         */
        @Option(
                names = "--solver",
                description = "Solver selection: z3, cvc5, yices, or all (default: ${DEFAULT-VALUE})",
                defaultValue = "ALL"
        )
        private SolverSelection solverSelection;

        /**
         * Kept as a free string and compared case-insensitively in generateReport. Values other
         * than sarif, html, json or both still print the Step 3 line but write no file.
         */
        @Option(
                names = "--report",
                description = "Generate report in specified format: html, json, sarif, or both (default: none)"
        )
        private String reportFormat;

        /**
         * For sarif this path is always used as given. For html or json it is used only when its
         * name ends in the matching extension; otherwise the default name is used. With both and
         * out.html, HTML goes to out.html and JSON goes to report.json.
         */
        @Option(
                names = "--report-output",
                description = "Output path for report (default: report.html or report.json)"
        )
        private File reportOutput;

        /**
         * When set, every other option except those passed to the cross-file runner is ignored.
         */
        @Option(
                names = "--full-analysis",
                description = "Run full cross-file analysis on the entire Maven project (CI-friendly: exit 1 on findings, 0 on clean)"
        )
        private boolean fullAnalysis;

        /**
         * Only forwarded to the cross-file runner; the single-file pipeline does not read it.
         */
        @Option(
                names = "--no-suppress",
                description = "Bypass @SuppressWarnings(\"javafv:*\") annotations — report all annotation contract diagnostics "
                        + "at full severity (useful for CI/audit mode)",
                defaultValue = "false"
        )
        private boolean noSuppress;

        /**
         * Read only by the cross-file path, where it also sends progress text to stderr.
         */
        @Option(
                names = "--sarif",
                description = "Output SARIF JSON format (for --full-analysis mode)"
        )
        private boolean sarif;

        /**
         * Forwarded only to the cross-file runner.
         */
        @Option(
                names = "--reflection-severity",
                description = "Reflection warning severity: error, warning, ignore (default: ${DEFAULT-VALUE})",
                defaultValue = "WARNING"
        )
        private PluginConfig.WarningSeverity reflectionSeverity;

        /**
         * Incremental verification flag; when {@code --full-analysis} is active this flag
         * is ignored with a warning.
         */
        @Option(
                names = "--incremental",
                description = "Enable incremental verification — skip re-verifying methods whose source is unchanged "
                        + "since the last run. Uses --incremental-cache-dir to persist hashes between runs. "
                        + "Ignored when --full-analysis is set.",
                defaultValue = "false"
        )
        private boolean incremental;

        /**
         * Cache directory for incremental verification. Defaults to {@code ~/.java-fv/cache}.
         */
        @Option(
                names = "--incremental-cache-dir",
                description = "Directory to store incremental verification cache (default: ${DEFAULT-VALUE})",
                defaultValue = "${user.home}/.java-fv/cache"
        )
        private String incrementalCacheDir;

        /**
         * The mode is chosen before verbose logging is configured; the cross-file path sets that
         * up again itself.
         */
        @Override
        public Integer call() {
            // Warn when --incremental is paired with --full-analysis
            if (incremental && fullAnalysis) {
                // Printed to stderr so it does not mix with a SARIF document on stdout.
                System.err.println(
                        "WARNING: --incremental is ignored when --full-analysis is set "
                        + "(full re-verification always runs).");
            }

            // Cross-file analysis mode (also the runner's incremental mode) — completely different from single-file mode
            if (fullAnalysis || incremental) {
                // These modes return before the single-file checks, so the .java extension
                // and output directory checks below do not apply to them.
                return runCrossFileAnalysis();
            }

            // One outer handler turns any unexpected failure in the single-file pipeline into
            // status 2.
            try {
                // Configure logging
                if (verbose) {
                    System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "DEBUG");
                }

                // Validate at least one source file provided
                if (sourceFiles == null || sourceFiles.isEmpty()) {
                    System.err.println("Error: At least one source file is required. Use --full-analysis for project-wide analysis.");
                    return 2;
                }

                logger.info("Verifying {} files", sourceFiles.size());
                logger.info("Timeout: {} ms", timeoutMs);
                logger.info("Solver selection: {}", solverSelection);
                logger.info("Report format: {}", reportFormat != null ? reportFormat : "none");

                // Validate input files
                for (File sourceFile : sourceFiles) {
                    // The same fail-fast checks as in generate: the first bad file ends the run
                    // with status 2.
                    if (!sourceFile.exists()) {
                        System.err.println("Error: File does not exist: " + sourceFile);
                        return 2;
                    }

                    if (!sourceFile.getName().endsWith(".java")) {
                        System.err.println("Error: Not a Java file: " + sourceFile);
                        return 2;
                    }
                }

                // Ensure output directory exists
                if (outputDir != null && !outputDir.exists() && !outputDir.mkdirs()) {
                    // Unlike generate, an existing path is accepted here without checking that it
                    // is a directory.
                    System.err.println("Error: Could not create output directory: " + outputDir);
                    return 2;
                }

                // Step 1: Generate .smt2 files
                System.out.println("Step 1: Generating SMT-LIB verification conditions...");
                // A null directory is passed when no output option is given.
                SmtLibDirectGenerator smtGenerator = new SmtLibDirectGenerator(
                    outputDir != null ? outputDir.toPath() : null
                );

                // Any generation failure returns immediately, so this list always has one entry
                // per source file in the same order. The name lookups at the verify loop, the
                // SARIF writer and the legacy conversion all depend on this alignment.
                List<Path> smt2Files = new ArrayList<>();
                for (File sourceFile : sourceFiles) {
                    try {
                        // Files are generated one at a time; the first failure stops the run
                        // before any solver is started.
                        Path smt2File = smtGenerator.generate(sourceFile.toPath());
                        smt2Files.add(smt2File);
                        System.out.println("  Generated: " + smt2File);
                    } catch (final Exception e) {
                        logger.error("Error generating SMT-LIB for {}: {}", sourceFile, e.getMessage(), e);
                        System.err.println("  Error: " + sourceFile + ": " + e.getMessage());
                        return 2;
                    }
                }

                // Step 2: Verify with selected solvers via ParallelSolverOrchestrator
                System.out.println("\nStep 2: Verifying specifications with " + solverSelection + " solver(s)...");
                // Computed even for ALL, but in that case the registry is built by its default
                // factory and this list is not used.
                List<String> requestedSolvers = solverSelection.solverNames();

                // try-with-resources closes the orchestrator first and the registry after it, so
                // the registry outlives every solver call.
                try (SolverRegistry registry = createSolverRegistry(requestedSolvers)) {
                    // Both timeouts come from the one option, with the second three times the
                    // first. For example, the default 5000 ms gives 5000 and 15000.
                    OrchestratorConfig orchestratorConfig = new OrchestratorConfig(timeoutMs, timeoutMs * 3);
                    MultiSolverResultFormatter resultFormatter = new MultiSolverResultFormatter(verbose);

                    try (ParallelSolverOrchestrator orchestrator = new ParallelSolverOrchestrator(registry, orchestratorConfig)) {
                        // Print degradation notice if active
                        orchestrator.getDegradationNotice().ifPresent(notice ->
                                System.err.println(resultFormatter.formatDegradationWarning(notice)));

                        // Filled in file order; used for the report and summary after the loop.
                        List<MultiSolverResult> multiSolverResults = new ArrayList<>();

                        // Walks the indices so the source file that produced each formula can be
                        // found for its display name.
                        for (int i = 0; i < smt2Files.size(); i++) {
                            Path smt2File = smt2Files.get(i);
                            // replace removes every literal occurrence of .java, not just the
                            // suffix. Foo.java becomes Foo, and My.javaUtil.java becomes MyUtil.
                            String methodName = sourceFiles.get(i).getName().replace(".java", "");

                            try {
                                // The whole generated file is sent as one formula. An IOException
                                // here is not a SolverException, so it reaches the outer handler
                                // and gives status 2.
                                String formula = Files.readString(smt2File);
                                // The per-method timeout goes both into the request and into the
                                // orchestrator configuration above.
                                VerificationRequest request = VerificationRequest.of(formula, timeoutMs);
                                MultiSolverResult msResult = orchestrator.verify(request);
                                multiSolverResults.add(msResult);

                                // Each result is printed as soon as it arrives, so partial output
                                // is already visible if a later file fails.
                                String formattedOutput = resultFormatter.formatResult(methodName, msResult);
                                System.out.println(formattedOutput);

                            } catch (final SolverException e) {
                                // One solver failure aborts the whole batch with status 2, and
                                // neither a report nor a summary is written.
                                System.err.println("Error verifying " + methodName + ": " + e.getMessage());
                                logger.error("Solver error for {}: {}", smt2File, e.getMessage(), e);
                                return 2;
                            }
                        }

                        // Step 3: Generate report if requested
                        if (reportFormat != null && !reportFormat.isEmpty()) {
                            // Runs only after every file has been verified, so the report covers
                            // the full batch.
                            System.out.println("\nStep 3: Generating report...");
                            generateReport(multiSolverResults, reportFormat, reportOutput);
                        }

                        // Print summary
                        System.out.println("\n" + resultFormatter.formatSummary(multiSolverResults));

                        // Return exit code 1 if any verification failed
                        boolean anyFailed = multiSolverResults.stream()
                                .anyMatch(r -> r.votedStatus() == VerificationStatus.FAILED);
                        // Only a voted FAILED gives status 1. A batch of two PROVED and one
                        // TIMEOUT still exits 0, and so do UNKNOWN and SYNTAX_ERROR.
                        return anyFailed ? 1 : 0;
                    }
                } catch (SolverException e) {
                    // Reached when building the registry or orchestrator throws, or when closing
                    // them does. A verify-time SolverException is handled inside the loop instead.
                    System.err.println("Error: " + e.getMessage());
                    System.err.println("Ensure at least one SMT solver is available.");
                    return 2;
                }

            } catch (final Exception e) {
                // Covers report-writing failures as well as unexpected runtime errors.
                logger.error("Fatal error during verification", e);
                System.err.println("Fatal error: " + e.getMessage());
                if (verbose) {
                    e.printStackTrace();
                }
                return 2;
            }
        }

        /**
         * Creates a {@link SolverRegistry} respecting the solver selection flag.
         * When {@link SolverSelection#ALL} is selected, delegates to the default factory.
         * Otherwise, filters to only the requested solver names.
         */
        private @NonNull SolverRegistry createSolverRegistry(final @NonNull List<String> requestedSolvers) {
            if (solverSelection == SolverSelection.ALL) {
                return SolverRegistry.create();
            }
            return SolverRegistry.createForSolvers(requestedSolvers);
        }

        /**
         * Generates verification reports from multi-solver results.
         * SARIF output is written with {@link MultiSolverSarifWriter}; HTML and JSON output
         * converts the results to {@link VerificationResult} for the {@link ReportGenerator}.
         *
         * @param multiSolverResults the multi-solver verification results
         * @param format the report format (html, json, sarif, both)
         * @param customOutput custom output path (optional)
         * @throws Exception if report generation fails
         */
        private void generateReport(
                final @NonNull List<MultiSolverResult> multiSolverResults,
                final @NonNull String format,
                final @Nullable File customOutput) throws Exception {

            // SARIF format uses MultiSolverSarifWriter directly
            if (format.equalsIgnoreCase("sarif")) {
                // A custom path is used as given, whatever its extension. Otherwise
                // report.sarif.json goes into the output directory, or into the working directory
                // when none is set.
                Path sarifPath = customOutput != null ? customOutput.toPath() :
                        Path.of(outputDir != null ? outputDir.getPath() : ".", "report.sarif.json");

                MultiSolverSarifWriter sarifWriter = new MultiSolverSarifWriter();

                // Build method names from source files
                List<String> methodNames = new ArrayList<>(multiSolverResults.size());
                // Names are taken from sourceFiles by index, which is valid only because results
                // and files are aligned.
                for (int i = 0; i < multiSolverResults.size(); i++) {
                    methodNames.add(sourceFiles.get(i).getName().replace(".java", ""));
                }

                String sarifJson = sarifWriter.writeResults(methodNames, multiSolverResults);
                // Files.writeString with no options creates or truncates the file, so an earlier
                // report at the same path is replaced. The parent directory must already exist.
                Files.writeString(sarifPath, sarifJson);
                System.out.println("  SARIF report: " + sarifPath.toAbsolutePath());
                // Returning here means a SARIF request never also writes HTML or JSON.
                return;
            }

            // HTML/JSON report generation
            ReportGenerator reportGenerator = new ReportGenerator();

            // Convert MultiSolverResult -> VerificationResult for ReportGenerator compatibility
            List<VerificationResult> results = convertToLegacyResults(multiSolverResults);

            // both writes HTML and then JSON from the same converted list.
            if (format.equalsIgnoreCase("html") || format.equalsIgnoreCase("both")) {
                // Without a custom path, both files default to the output directory or to the
                // working directory.
                Path htmlPath = customOutput != null && customOutput.getName().endsWith(".html")
                        ? customOutput.toPath()
                        : Path.of(outputDir != null ? outputDir.getPath() : ".", "report.html");

                // If this throws, the JSON report for both is not written and the exception
                // reaches the caller's handler.
                reportGenerator.generateHTMLReport(results, htmlPath);
                System.out.println("  HTML report: " + htmlPath.toAbsolutePath());
            }

            if (format.equalsIgnoreCase("json") || format.equalsIgnoreCase("both")) {
                // A custom file is used only when its name ends with .json; any other name,
                // including an .html one, falls back to report.json.
                Path jsonPath = customOutput != null && customOutput.getName().endsWith(".json")
                        ? customOutput.toPath()
                        : Path.of(outputDir != null ? outputDir.getPath() : ".", "report.json");

                reportGenerator.generateJSONReport(results, jsonPath);
                System.out.println("  JSON report: " + jsonPath.toAbsolutePath());
            }
        }

        /**
         * Converts {@link MultiSolverResult} list to {@link VerificationResult} list
         * for the {@link ReportGenerator}.
         */
        private @NonNull List<VerificationResult> convertToLegacyResults(
                final @NonNull List<MultiSolverResult> multiSolverResults) {
            // Presized to the input, because each multi-solver result maps to exactly one legacy
            // result.
            List<VerificationResult> legacy = new ArrayList<>(multiSolverResults.size());
            for (int i = 0; i < multiSolverResults.size(); i++) {
                MultiSolverResult msr = multiSolverResults.get(i);
                // Uses the same name derivation as the verify loop, so names match the printed
                // output.
                String methodName = sourceFiles.get(i).getName().replace(".java", "");
                VerificationResult vr = mapToLegacyResult(methodName, msr);
                legacy.add(vr);
            }
            return legacy;
        }

        /**
         * Maps a {@link MultiSolverResult} to a legacy {@link VerificationResult}.
         */
        private static @NonNull VerificationResult mapToLegacyResult(
                final @NonNull String methodName,
                final @NonNull MultiSolverResult msr) {
            // This is a switch expression over an enum without a default, so it must cover every
            // VerificationStatus constant. Adding a constant makes this method fail to compile
            // until a case is added.
            return switch (msr.votedStatus()) {
                // Every legacy result gets the fixed solver label multi-solver, because the voted
                // outcome is not tied to one solver.
                case PROVED -> VerificationResult.proved(methodName, "multi-solver", msr.durationMillis());
                case FAILED -> {
                    // All counterexamples are joined into one string; for example, x = -1 and y =
                    // 0 become x = -1; y = 0. An empty list gives a fixed message instead.
                    String ce = msr.allCounterexamples().isEmpty()
                            ? "verification failed"
                            : String.join("; ", msr.allCounterexamples());
                    yield VerificationResult.failed(methodName, "multi-solver", ce, msr.durationMillis());
                }
                case TIMEOUT -> VerificationResult.timeout(methodName, "multi-solver", msr.durationMillis());
                case UNKNOWN -> VerificationResult.unknown(methodName, "multi-solver", msr.durationMillis());
                // The legacy result gets fixed text, because no parser message is carried over
                // here.
                case SYNTAX_ERROR -> VerificationResult.syntaxError(methodName, "multi-solver",
                        "syntax error detected", msr.durationMillis());
            };
        }

        /**
         * Returns the {@code --reflection-severity} option value.
         *
         * @return the configured {@link PluginConfig.WarningSeverity}; default is WARNING
         */
        PluginConfig.WarningSeverity getReflectionSeverity() {
            // Package-private, so code in the same package can read the parsed value without
            // running a command.
            return reflectionSeverity;
        }

        /**
         * Runs full cross-file analysis on the project that contains the given source files.
         * Delegates to {@link CrossFileAnalysisRunner}.
         * Exit codes: 0 = clean, 1 = findings detected, 2 = fatal error.
         *
         * @return exit code
         */
        private int runCrossFileAnalysis() {
            // Wraps runner setup and the run itself, so any exception becomes status 2.
            try {
                // Configure logging
                if (verbose) {
                    // Set again here because the mode check in call returns before the single-file
                    // path configures logging.
                    System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "DEBUG");
                }

                // --full-analysis requires at least one source file to determine the project root.
                if (sourceFiles == null || sourceFiles.isEmpty()) {
                    // The message names --full-analysis even when the call came here through
                    // --incremental alone.
                    System.err.println("Error: --full-analysis requires at least one source file to determine the project root.");
                    return 2;
                }

                // Validate source files
                for (File f : sourceFiles) {
                    // Missing files only produce a warning here; the run continues, unlike
                    // single-file mode, which stops on the first one.
                    if (!f.exists()) {
                        System.err.println("Warning: File does not exist: " + f);
                    }
                }

                // In SARIF mode stdout carries only the JSON document, so progress goes to stderr.
                (sarif ? System.err : System.out).println("Running full cross-file analysis on project...");
                // Created for each call and given its orchestrator source before run is invoked.
                CrossFileAnalysisRunner runner = new CrossFileAnalysisRunner();
                // The registry outlives each orchestrator the pipeline's inter-procedural step creates and closes.
                try (SolverRegistry registry = createSolverRegistry(solverSelection.solverNames())) {
                    // Each call to the factory builds a new orchestrator over the one shared
                    // registry, using the same timeouts as the single-file pipeline.
                    runner.setSolverOrchestratorFactory(() ->
                            new ParallelSolverOrchestrator(registry, new OrchestratorConfig(timeoutMs, timeoutMs * 3)));
                    // The runner's status is returned directly. Incremental mode reaches the
                    // runner only without --full-analysis: --incremental alone passes true, and
                    // adding --full-analysis passes false. The registry closes after run returns.
                    return runner.run(sourceFiles, verbose, sarif, noSuppress,
                            incremental && !fullAnalysis, incrementalCacheDir,
                            reflectionSeverity);
                }

            } catch (final Exception e) {
                // The same fatal handling as in the other paths: log, print the message, and print
                // the stack trace only in verbose mode.
                logger.error("Fatal error during cross-file analysis", e);
                System.err.println("Fatal error: " + e.getMessage());
                if (verbose) {
                    e.printStackTrace();
                }
                return 2;
            }
        }
    }
}
