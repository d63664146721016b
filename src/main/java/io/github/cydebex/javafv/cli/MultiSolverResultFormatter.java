package io.github.cydebex.javafv.cli;

import io.github.cydebex.javafv.solver.ConfidenceLevel;
import io.github.cydebex.javafv.solver.DegradationNotice;
import io.github.cydebex.javafv.solver.MultiSolverResult;
import io.github.cydebex.javafv.solver.SolverResult;
import io.github.cydebex.javafv.solver.VerificationStatus;
import io.github.cydebex.javafv.verifier.Counterexample;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Formats {@link MultiSolverResult} for CLI output, handling clean agreement,
 * disagreement, counterexamples, degradation warnings, and summary statistics.
 *
 * <p>This formatter produces human-readable terminal output suitable for CI/CD
 * pipelines and developer workstations. It automatically detects disagreement
 * scenarios and escalates output detail when solvers disagree.
 *
 * @see MultiSolverResult
 * @see SolverResult
 * @see DegradationNotice
 */
public final class MultiSolverResultFormatter {

    private final boolean verbose;

    /**
     * Creates a new formatter.
     *
     * @param verbose if {@code true}, shows individual solver details for all results
     */
    public MultiSolverResultFormatter(final boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Formats a single multi-solver verification result for CLI output.
     *
     * <p>Output format for clean agreement (3/3 PROVED):
     * <pre>
     *   MyClass.myMethod(): PROVED (confidence: HIGH, 3/3 solvers agree)
     * </pre>
     *
     * <p>Output format for disagreement:
     * <pre>
     *   WARNING: Solvers disagree on this verification
     *   MyClass.myMethod(): PROVED (confidence: MEDIUM, 2/3 solvers agree)
     *     Z3 v4.12: PROVED (100ms)
     *     CVC5 v1.0: UNSAT (150ms)
     *     Yices v2.6: SAT (3000ms) - counterexample:
     *       x = -1
     *       Explanation: variable x must be non-negative when input is negative
     * </pre>
     *
     * @param methodName the qualified method name (e.g., "MyClass.myMethod()")
     * @param result     the multi-solver result
     * @return formatted CLI output string
     */
    public @NonNull String formatResult(final @NonNull String methodName,
                                        final @NonNull MultiSolverResult result) {
        Objects.requireNonNull(methodName, "methodName must not be null");
        Objects.requireNonNull(result, "result must not be null");

        StringBuilder sb = new StringBuilder();

        // Disagreement warning header
        if (result.hasDisagreement()) {
            sb.append("  WARNING: Solvers disagree on this verification\n");
        }

        // Main result line: method: STATUS (confidence: LEVEL, N/M solvers agree)
        sb.append("  ")
                .append(methodName)
                .append(": ")
                .append(result.votedStatus())
                .append(" (confidence: ")
                .append(result.confidence())
                .append(", ")
                .append(result.fraction())
                .append(" solvers agree)");

        // Show individual solver results when disagreement exists or verbose mode
        if (result.hasDisagreement() || verbose) {
            // Per-solver lines are added after the main line only on disagreement or in verbose
            // mode; in all other cases the output is a single line with no trailing newline.
            sb.append('\n');
            for (SolverResult sr : result.individualResults()) {
                sb.append("    ")
                        .append(sr.solverName())
                        .append(" v")
                        .append(sr.solverVersion())
                        .append(": ")
                        .append(sr.status())
                        .append(" (")
                        .append(sr.durationMillis())
                        .append("ms)");

                // Structured counterexample display
                if (sr.structuredCounterexample().isPresent()) {
                    // A structured counterexample takes precedence, and the plain-text
                    // counterexample is shown only when there is no structured one.
                    Counterexample cex = sr.structuredCounterexample().get();
                    sb.append(" - counterexample:\n");
                    for (Map.Entry<String, Object> entry : cex.getVariableValues().entrySet()) {
                        sb.append("      ")
                                .append(entry.getKey())
                                .append(" = ")
                                .append(entry.getValue())
                                .append('\n');
                    }
                    // Continuation lines of a multi-line explanation are indented to line up under
                    // the first line.
                    if (!cex.getExplanation().isEmpty() && verbose) {
                        sb.append("      Explanation: ")
                                .append(cex.getExplanation().replaceAll("\n", "\n      "))
                                .append('\n');
                    }
                    // Remove trailing newline
                    sb.setLength(sb.length() - 1);
                } else {
                    sr.counterexample().ifPresent(ce ->
                            sb.append(" - counterexample: ").append(ce));
                }

                // Proof core annotation
                sr.unsatCore().ifPresent(core -> {
                    // An empty unsat core prints nothing, so "proof depends on 0 assertion(s)"
                    // never appears.
                    if (!core.isEmpty()) {
                        sb.append(" - proof depends on ")
                                .append(core.size())
                                .append(" assertion(s):\n");
                        for (String name : core.assertionNames()) {
                            sb.append("      ").append(name).append('\n');
                        }
                        // Remove trailing newline
                        sb.setLength(sb.length() - 1);
                    }
                });

                sb.append('\n');
            }
            // Remove trailing newline
            sb.setLength(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * Formats a degradation notice as a warning message.
     *
     * <p>Output format:
     * <pre>
     * WARNING: Degraded mode - 3 of 5 solvers available. Missing: cvc5, yices
     * </pre>
     *
     * @param notice the degradation notice
     * @return formatted warning string
     */
    public @NonNull String formatDegradationWarning(final @NonNull DegradationNotice notice) {
        Objects.requireNonNull(notice, "notice must not be null");

        String missing = String.join(", ", notice.missingSolvers());
        return "WARNING: Degraded mode - "
                + notice.availableSolvers()
                + " of "
                + notice.expectedSolvers()
                + " solvers available. Missing: "
                + missing;
    }

    /**
     * Formats summary statistics for an entire verification batch.
     *
     * <p>Output format:
     * <pre>
     * Verification Summary:
     *   Total: N
     *   Proved: N
     *   Failed: N
     *   Unknown: N
     *   Confidence: N HIGH, N MEDIUM, N LOW
     *   Solvers used: name, name
     *   Disagreements: N of M verifications
     * </pre>
     *
     * @param results the list of per-method multi-solver results
     * @return formatted summary string
     */
    public @NonNull String formatSummary(final @NonNull List<MultiSolverResult> results) {
        Objects.requireNonNull(results, "results must not be null");

        int total = results.size();
        long proved = results.stream()
                .filter(r -> r.votedStatus() == VerificationStatus.PROVED)
                .count();
        long failed = results.stream()
                .filter(r -> r.votedStatus() == VerificationStatus.FAILED)
                .count();
        // Everything that is not PROVED or FAILED counts as unknown, including TIMEOUT and
        // SYNTAX_ERROR; e.g. 5 results with 2 proved and 1 failed show Unknown: 2.
        long unknown = total - proved - failed;

        long highCount = results.stream()
                .filter(r -> r.confidence() == ConfidenceLevel.HIGH)
                .count();
        long mediumCount = results.stream()
                .filter(r -> r.confidence() == ConfidenceLevel.MEDIUM)
                .count();
        long lowCount = results.stream()
                .filter(r -> r.confidence() == ConfidenceLevel.LOW)
                .count();

        // Collect all unique solver names across all results
        Set<String> solverNames = new LinkedHashSet<>();
        for (MultiSolverResult result : results) {
            for (SolverResult sr : result.individualResults()) {
                solverNames.add(sr.solverName());
            }
        }

        long disagreements = results.stream()
                .filter(MultiSolverResult::hasDisagreement)
                .count();

        StringBuilder sb = new StringBuilder();
        sb.append("Verification Summary:\n");
        // An empty list still produces the full summary with every count at zero and an empty
        // solvers line.
        sb.append("  Total: ").append(total).append('\n');
        sb.append("  Proved: ").append(proved).append('\n');
        sb.append("  Failed: ").append(failed).append('\n');
        sb.append("  Unknown: ").append(unknown).append('\n');
        sb.append("  Confidence: ")
                .append(highCount).append(" HIGH, ")
                .append(mediumCount).append(" MEDIUM, ")
                .append(lowCount).append(" LOW").append('\n');
        sb.append("  Solvers used: ")
                .append(solverNames.stream()
                        .collect(Collectors.joining(", ")))
                .append('\n');
        sb.append("  Disagreements: ")
                .append(disagreements).append(" of ").append(total).append(" verifications");

        return sb.toString();
    }
}
