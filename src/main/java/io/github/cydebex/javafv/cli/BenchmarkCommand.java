package io.github.cydebex.javafv.cli;

import io.github.cydebex.javafv.solver.MultiSolverResult;
import io.github.cydebex.javafv.solver.OrchestratorConfig;
import io.github.cydebex.javafv.solver.ParallelSolverOrchestrator;
import io.github.cydebex.javafv.solver.SolverException;
import io.github.cydebex.javafv.solver.SolverRegistry;
import io.github.cydebex.javafv.solver.VerificationRequest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * Benchmark command - runs the verify pipeline over a benchmark suite and scores the voted
 * verdicts against the expected ones.
 *
 * <p>Each file goes through {@link SmtLibDirectGenerator} and the
 * {@link ParallelSolverOrchestrator}, as in {@code verify}. The voted status maps to a
 * {@link BenchmarkVerdict} (PROVED → SAFE, FAILED → UNSAFE, else UNKNOWN), which is compared
 * with the expectation from {@link VerdictManifest} ({@code // @expected} header, else
 * {@code manifest.yml}). Each file is then correct, incorrect (a false alarm or a missed bug),
 * inconclusive (no definite answer) or unlabeled (no expectation).
 *
 * <p>Exit codes: 0 when no verdict is incorrect, 1 when any is, 2 on usage or fatal errors.
 */
@Command(
        name = "benchmark",
        mixinStandardHelpOptions = true,
        description = "Verify a benchmark suite and score the verdicts against the expected ones "
                + "(// @expected SAFE|UNSAFE|UNKNOWN headers or manifest.yml)"
)
public class BenchmarkCommand implements Callable<Integer> {
    private static final Logger logger = LoggerFactory.getLogger(BenchmarkCommand.class);

    /** Name of the manifest looked up next to the benchmark files when --manifest is not given. */
    static final String DEFAULT_MANIFEST = "manifest.yml";

    /**
     * arity "1..*" makes picocli require at least one input, so inputs is not empty once call()
     * runs.
     */
    @Parameters(
            index = "0..*",
            description = "Benchmark directories (their *.java files) and/or Java source files",
            arity = "1..*"
    )
    private List<File> inputs;

    @Option(
            names = {"-o", "--output"},
            description = "Output directory for generated .smt2 files (default: alongside .java files)"
    )
    private File outputDir;

    @Option(
            names = {"-v", "--verbose"},
            description = "Enable verbose logging and per-solver detail"
    )
    private boolean verbose;

    @Option(
            names = "--timeout",
            description = "Verification timeout per file in milliseconds (default: 5000)",
            defaultValue = "5000"
    )
    private long timeoutMs;

    @Option(
            names = "--solver",
            description = "Solver selection: z3, cvc5, yices, bitwuzla, or all (default: ${DEFAULT-VALUE})",
            defaultValue = "ALL"
    )
    private SolverSelection solverSelection;

    @Option(
            names = "--manifest",
            description = "Manifest of expected verdicts, lines of file:verdict (default: manifest.yml beside the files)"
    )
    private File manifest;

    /**
     * Public no-arg constructor for picocli.
     */
    public BenchmarkCommand() {
        // fields are injected by picocli
    }

    @Override
    public Integer call() {
        try {
            if (verbose) {
                System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "DEBUG");
            }

            List<Path> files = collectFiles();
            // null means collectFiles already printed the error for a bad argument. An empty list
            // means the arguments were valid but no .java file was found.
            if (files == null) {
                return 2;
            }
            if (files.isEmpty()) {
                System.err.println("Error: No .java benchmark files found in: " + inputs);
                return 2;
            }

            // The output directory is created before any solver starts. If it cannot be created,
            // the run ends with exit code 2 without verifying anything.
            if (outputDir != null && !outputDir.exists() && !outputDir.mkdirs()) {
                System.err.println("Error: Could not create output directory: " + outputDir);
                return 2;
            }

            // Parsed manifests are cached by manifest path for this run. Files in the same
            // directory, or all files when --manifest is given, share one parse.
            Map<Path, Map<String, BenchmarkVerdict>> manifests = new HashMap<>();
            SmtLibDirectGenerator generator = new SmtLibDirectGenerator(
                    outputDir != null ? outputDir.toPath() : null);
            MultiSolverResultFormatter formatter = new MultiSolverResultFormatter(verbose);
            List<Outcome> outcomes = new ArrayList<>();

            System.out.println("Running " + files.size() + " benchmark(s) with " + solverSelection + " solver(s)...");
            // Both resources are closed in reverse order when the loop ends. A SolverException
            // from creating them, such as no solver being available, ends the run with exit code
            // 2.
            try (SolverRegistry registry = createSolverRegistry();
                 ParallelSolverOrchestrator orchestrator = new ParallelSolverOrchestrator(
                         registry, new OrchestratorConfig(timeoutMs, timeoutMs * 3))) {
                // Any degradation notice is printed once to stderr, before the first file.
                orchestrator.getDegradationNotice().ifPresent(notice ->
                        System.err.println(formatter.formatDegradationWarning(notice)));

                for (Path file : files) {
                    // The expectation is resolved before generation. A file that later fails still
                    // has its expected verdict, so it is scored as inconclusive rather than
                    // unlabeled.
                    BenchmarkVerdict expected = VerdictManifest.resolve(file, manifestFor(file, manifests));
                    BenchmarkVerdict actual;
                    String detail;
                    try {
                        Path smt2 = generator.generate(file);
                        MultiSolverResult result = orchestrator.verify(
                                VerificationRequest.of(Files.readString(smt2), timeoutMs));
                        actual = BenchmarkVerdict.fromStatus(result.votedStatus());
                        detail = result.votedStatus() + ", confidence " + result.confidence()
                                + ", " + result.fraction() + " solvers agree";
                        if (verbose) {
                            System.out.println(formatter.formatResult(file.getFileName().toString(), result));
                        }
                    } catch (final SolverException e) {
                        logger.error("Solver error for {}: {}", file, e.getMessage(), e);
                        actual = BenchmarkVerdict.UNKNOWN;
                        detail = "solver error: " + e.getMessage();
                    } catch (final Exception e) {
                        // A file that cannot be translated counts as UNKNOWN; the run goes on.
                        logger.error("Error generating SMT-LIB for {}: {}", file, e.getMessage(), e);
                        actual = BenchmarkVerdict.UNKNOWN;
                        detail = "generation failed: " + e.getMessage();
                    }

                    // The category alone decides whether this file can make the exit code 1.
                    Outcome outcome = new Outcome(file, expected, actual, Category.of(expected, actual));
                    outcomes.add(outcome);
                    System.out.printf("  %s: expected %s, actual %s (%s) - %s%n",
                            file.getFileName(), expected, actual, detail, outcome.category().label);
                }
            } catch (final SolverException e) {
                System.err.println("Error: " + e.getMessage());
                System.err.println("Ensure at least one SMT solver is available.");
                return 2;
            }

            System.out.println();
            System.out.println(formatSummary(outcomes));

            // Only INCORRECT outcomes fail the run. Inconclusive and unlabeled files still give 0.
            boolean anyIncorrect = outcomes.stream().anyMatch(o -> o.category() == Category.INCORRECT);
            return anyIncorrect ? 1 : 0;
        } catch (final Exception e) {
            logger.error("Fatal error during benchmark", e);
            System.err.println("Fatal error: " + e.getMessage());
            if (verbose) {
                e.printStackTrace();
            }
            return 2;
        }
    }

    /**
     * Collects the benchmark files: the {@code *.java} files of each directory (sorted) and each
     * {@code .java} file given directly. Prints an error and returns null on a bad argument.
     */
    private @Nullable List<Path> collectFiles() throws IOException {
        List<Path> files = new ArrayList<>();
        for (File input : inputs) {
            Path path = input.toPath();
            if (Files.isDirectory(path)) {
                try (Stream<Path> entries = Files.list(path)) {
                    // Listing is not recursive. Only regular files ending in .java are taken,
                    // sorted within each directory so the order is stable. Inputs keep their
                    // command-line order.
                    entries.filter(Files::isRegularFile)
                           .filter(p -> p.getFileName().toString().endsWith(".java"))
                           .sorted()
                           .forEach(files::add);
                }
            } else if (!Files.exists(path)) {
                System.err.println("Error: File or directory does not exist: " + input);
                // Processing stops at the first bad argument, so later arguments are not checked.
                return null;
            } else if (!input.getName().endsWith(".java")) {
                System.err.println("Error: Not a Java file: " + input);
                return null;
            } else {
                files.add(path);
            }
        }
        return files;
    }

    /**
     * Returns the manifest map for a file: the {@code --manifest} file, else {@code manifest.yml}
     * in the file's directory. Each manifest is read once.
     */
    private @NonNull Map<String, BenchmarkVerdict> manifestFor(
            @NonNull Path file, @NonNull Map<Path, Map<String, BenchmarkVerdict>> cache) {
        Path manifestPath = manifest != null
                ? manifest.toPath()
                : file.toAbsolutePath().resolveSibling(DEFAULT_MANIFEST);
        // computeIfAbsent parses each manifest path at most once per run.
        return cache.computeIfAbsent(manifestPath, VerdictManifest::parseFromYaml);
    }

    /**
     * Creates the solver registry for the selection, as {@code verify} does.
     */
    private @NonNull SolverRegistry createSolverRegistry() {
        if (solverSelection == SolverSelection.ALL) {
            return SolverRegistry.create();
        }
        // Only the selected solvers are registered. ALL uses the registry's full default set.
        return SolverRegistry.createForSolvers(solverSelection.solverNames());
    }

    /**
     * Formats the totals per category.
     */
    private static @NonNull String formatSummary(@NonNull List<Outcome> outcomes) {
        Map<Category, Integer> counts = new HashMap<>();
        int falseAlarms = 0;
        int missedBugs = 0;
        for (Outcome o : outcomes) {
            counts.merge(o.category(), 1, Integer::sum);
            if (o.category() == Category.INCORRECT) {
                // An INCORRECT outcome always has two definite, differing verdicts. Expected SAFE
                // therefore means the actual was UNSAFE, a false alarm. The other case is expected
                // UNSAFE with actual SAFE, a missed bug.
                if (o.expected() == BenchmarkVerdict.SAFE) {
                    falseAlarms++;
                } else {
                    missedBugs++;
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Benchmark Summary:\n");
        sb.append("  Total: ").append(outcomes.size()).append('\n');
        // A category with no files has no map entry, so getOrDefault prints 0.
        sb.append("  Correct: ").append(counts.getOrDefault(Category.CORRECT, 0)).append('\n');
        sb.append("  Incorrect: ").append(counts.getOrDefault(Category.INCORRECT, 0))
          .append(" (false alarms: ").append(falseAlarms)
          .append(", missed bugs: ").append(missedBugs).append(")\n");
        sb.append("  Inconclusive: ").append(counts.getOrDefault(Category.INCONCLUSIVE, 0)).append('\n');
        sb.append("  Unlabeled: ").append(counts.getOrDefault(Category.UNLABELED, 0));
        return sb.toString();
    }

    /**
     * How an actual verdict compares with the expected one.
     */
    enum Category {
        CORRECT("correct"),
        /**
         * The label is printed per file, in capitals so a wrong verdict stands out in the listing.
         */
        INCORRECT("WRONG"),
        INCONCLUSIVE("inconclusive"),
        UNLABELED("no expectation");

        private final String label;

        Category(final String label) {
            this.label = label;
        }

        static @NonNull Category of(@NonNull BenchmarkVerdict expected, @NonNull BenchmarkVerdict actual) {
            // The order matters because a missing expectation wins over an UNKNOWN actual.
            // Expected UNKNOWN with actual SAFE gives UNLABELED. Expected SAFE with actual UNKNOWN
            // gives INCONCLUSIVE.
            if (expected == BenchmarkVerdict.UNKNOWN) {
                return UNLABELED;
            }
            if (actual == BenchmarkVerdict.UNKNOWN) {
                return INCONCLUSIVE;
            }
            return expected == actual ? CORRECT : INCORRECT;
        }
    }

    /**
     * One benchmark file's expected and actual verdict.
     */
    private record Outcome(
            @NonNull Path file,
            @NonNull BenchmarkVerdict expected,
            @NonNull BenchmarkVerdict actual,
            @NonNull Category category) {
    }
}
