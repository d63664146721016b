package io.github.cydebex.javafv.solver.yices;

import io.github.cydebex.javafv.solver.CounterexampleParser;
import io.github.cydebex.javafv.solver.SolverInfo;
import io.github.cydebex.javafv.solver.SolverResult;
import io.github.cydebex.javafv.solver.UnsatCore;
import io.github.cydebex.javafv.solver.VerificationStatus;
import io.github.cydebex.javafv.verifier.Counterexample;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Parses Yices textual output into structured {@link SolverResult} objects.
 *
 * <p>The first non-empty output line is mapped as follows:
 * <ul>
 *   <li>{@code unsat} -- query is unsatisfiable (VerificationStatus.PROVED)</li>
 *   <li>{@code sat} -- query is satisfiable, optionally followed by a model
 *       (VerificationStatus.FAILED)</li>
 *   <li>{@code unknown} -- cannot determine satisfiability (VerificationStatus.UNKNOWN)</li>
 *   <li>{@code (error "msg")} -- solver error (VerificationStatus.SYNTAX_ERROR)</li>
 * </ul>
 *
 * <p>The first S-expression after {@code sat} is kept as the raw counterexample
 * and additionally parsed into a structured counterexample when possible.
 *
 * @see SolverResult
 * @see VerificationStatus
 */
public final class YicesOutputParser {

    /** Pattern for extracting error messages from {@code (error "...")} output. */
    private static final Pattern ERROR_PATTERN = Pattern.compile(
            "\\(error\\s+\"(.*)\"\\)"
    );

    private YicesOutputParser() {
        // Prevent instantiation
        throw new AssertionError("Utility class -- do not instantiate");
    }

    /**
     * Parse Yices output into a {@link SolverResult}.
     *
     * <p>The primary status line is the first trimmed non-empty line of {@code stdout}.
     * The model S-expression after {@code sat} is extracted as the counterexample.
     * The raw {@code stdout}, {@code stderr}, and {@code exitCode} are preserved as
     * diagnostics.
     *
     * @param stdout    standard output from the Yices process
     * @param stderr    standard error from the Yices process
     * @param exitCode  process exit code
     * @param info      solver version information
     * @param startTime epoch millis when solver invocation began
     * @param formula   the query sent to Yices
     * @return a fully-populated {@link SolverResult}
     */
    public static @NonNull SolverResult parse(
            @NonNull final String stdout,
            @NonNull final String stderr,
            final int exitCode,
            @NonNull final SolverInfo info,
            final long startTime,
            @NonNull final String formula) {
        Objects.requireNonNull(stdout, "stdout must not be null");
        Objects.requireNonNull(stderr, "stderr must not be null");
        Objects.requireNonNull(info, "info must not be null");
        Objects.requireNonNull(formula, "formula must not be null");

        // Duration is measured at parse time, so it also includes any time spent between process
        // exit and this call.
        final long duration = System.currentTimeMillis() - startTime;
        final String trimmed = stdout.strip();
        // The status is the first non-blank stripped line, so leading blank lines or indentation
        // do not hide "sat" or "unsat".
        final String firstLine = trimmed.lines()
                .map(String::strip)
                .filter(line -> !line.isEmpty())
                .findFirst()
                .orElse("");

        // Comparison is exact: "sat" must be the whole line, so "unsat" is never taken for "sat"
        // and "Sat" falls to the unexpected branch.
        if (firstLine.equals("unsat")) {
            return buildResult(VerificationStatus.PROVED, info, duration, formula,
                    null, stdout, stderr, exitCode);

        } else if (firstLine.equals("sat")) {
            final String model = extractModel(stdout);
            // This marker text is also what buildResult checks to skip structured parsing, so the
            // two strings must stay identical.
            final String counterexample = (model != null) ? model : "no model available";
            return buildResult(VerificationStatus.FAILED, info, duration, formula,
                    counterexample, stdout, stderr, exitCode);

        } else if (firstLine.equals("unknown")) {
            return buildResult(VerificationStatus.UNKNOWN, info, duration, formula,
                    null, stdout, stderr, exitCode);

        } else if (firstLine.startsWith("(error")) {
            // Only the first line is passed, so a multi-line error message is truncated to its
            // first line.
            final String errorMsg = extractError(firstLine);
            return buildResult(VerificationStatus.SYNTAX_ERROR, info, duration, formula,
                    errorMsg, stdout, stderr, exitCode);

        } else {
            // Unrecognized output, including empty stdout, maps to UNKNOWN with no counterexample;
            // raw output stays in the diagnostics.
            return buildUnexpectedResult(info, duration, formula, stdout, stderr, exitCode);
        }
    }

    /**
     * Parse Yices output with unsat core extraction.
     *
     * <p>For an unsatisfiable query whose output includes an unsat core:
     * <pre>
     * unsat
     * (c0 c2 c4)
     * </pre>
     *
     * <p>This method extracts both the verification status and the unsat core.
     * For non-unsat results, the behavior is identical to {@link #parse}.
     *
     * @param stdout    standard output from the Yices process
     * @param stderr    standard error from the Yices process
     * @param exitCode  process exit code
     * @param info      solver version information
     * @param startTime epoch millis when solver invocation began
     * @param formula   the query sent to Yices
     * @return a fully-populated {@link SolverResult}
     */
    public static @NonNull SolverResult parseWithUnsatCore(
            @NonNull final String stdout,
            @NonNull final String stderr,
            final int exitCode,
            @NonNull final SolverInfo info,
            final long startTime,
            @NonNull final String formula) {
        Objects.requireNonNull(stdout, "stdout must not be null");
        Objects.requireNonNull(stderr, "stderr must not be null");
        Objects.requireNonNull(info, "info must not be null");
        Objects.requireNonNull(formula, "formula must not be null");

        final long duration = System.currentTimeMillis() - startTime;
        final String trimmed = stdout.strip();
        final String firstLine = trimmed.lines()
                .map(String::strip)
                .filter(line -> !line.isEmpty())
                .findFirst()
                .orElse("");

        if (firstLine.equals("unsat")) {
            // Extract unsat core from subsequent lines
            final List<String> coreNames = extractUnsatCore(stdout);
            // An empty core becomes null rather than an empty UnsatCore, so PROVED results without
            // core output carry no core.
            final UnsatCore unsatCore = coreNames.isEmpty()
                    ? null
                    : new UnsatCore(coreNames, info.name());

            return buildResultWithUnsatCore(VerificationStatus.PROVED, info, duration,
                    formula, null, stdout, stderr, exitCode, unsatCore);

        } else if (firstLine.equals("sat")) {
            final String model = extractModel(stdout);
            final String counterexample = (model != null) ? model : "no model available";
            return buildResult(VerificationStatus.FAILED, info, duration, formula,
                    counterexample, stdout, stderr, exitCode);

        } else if (firstLine.equals("unknown")) {
            return buildResult(VerificationStatus.UNKNOWN, info, duration, formula,
                    null, stdout, stderr, exitCode);

        } else if (firstLine.startsWith("(error")) {
            final String errorMsg = extractError(firstLine);
            return buildResult(VerificationStatus.SYNTAX_ERROR, info, duration, formula,
                    errorMsg, stdout, stderr, exitCode);

        } else {
            return buildUnexpectedResult(info, duration, formula, stdout, stderr, exitCode);
        }
    }

    /**
     * Extract unsat core names from Yices {@code get-unsat-core} output.
     *
     * <p>When the query is unsat and assertion names are provided, Yices outputs:
     * <pre>
     * unsat
     * (c0 c2 c4)
     * </pre>
     *
     * <p>Only the S-expression following the first {@code unsat} line is considered.
     *
     * @param stdout raw Yices output including unsat core
     * @return list of assertion names in the core, or empty list if not present
     */
    static @NonNull List<String> extractUnsatCore(@NonNull final String stdout) {
        final String trimmed = stdout.strip();

        // Find the position right after the first "unsat" keyword
        String afterUnsat = null;
        if (trimmed.startsWith("unsat")) {
            // Five characters is the length of "unsat".
            afterUnsat = trimmed.substring(5).strip();
        } else {
            // Only a line starting with "unsat" after a newline counts; for example "x\nunsat\n(a
            // b)" gives "(a b)". Yices output with "\r\n" still matches because "\n" precedes
            // "unsat".
            final int idx = trimmed.indexOf("\nunsat");
            if (idx >= 0) {
                // Skips six characters: the newline plus "unsat".
                afterUnsat = trimmed.substring(idx + 6).strip();
            }
        }

        if (afterUnsat == null || !afterUnsat.startsWith("(")) {
            return List.of();
        }

        // Find matching close paren
        int depth = 0;
        int end = -1;
        for (int i = 0; i < afterUnsat.length(); i++) {
            final char c = afterUnsat.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                // Stops at the paren closing the first one, so "(a b) (c)" yields only a and b;
                // nested lists are split on whitespace with their parentheses kept.
                if (depth == 0) {
                    end = i;
                    break;
                }
            }
        }

        // Unbalanced output gives no core rather than a partial list.
        if (end < 0) {
            return List.of();
        }

        final String coreText = afterUnsat.substring(1, end).strip();
        if (coreText.isEmpty()) {
            return List.of();
        }

        return Arrays.stream(coreText.split("\\s+"))
                .filter(s -> !s.isEmpty())
                .toList();
    }

    /**
     * Extract the model block from Yices {@code sat} output.
     *
     * <p>Locates a standalone {@code sat} line and returns the first balanced
     * S-expression that follows it (only whitespace may come in between).
     * If the parentheses are unbalanced, everything from the opening parenthesis
     * to the end of the output is returned.
     *
     * <p>When {@code sat} is the last line with nothing after it, or something other
     * than an S-expression follows it, returns {@code null}.
     *
     * @param stdout full Yices stdout
     * @return model block as raw S-expression string, or {@code null} if not present
     */
    static String extractModel(@NonNull final String stdout) {
        // Find "sat" as a standalone line (the status line)
        int satIdx = -1;
        // Uses the unstripped stdout, so leading whitespace or blank lines before "sat" make every
        // standalone-line check fail and no model is found.
        if (stdout.startsWith("sat\n") || stdout.startsWith("sat\r\n")) {
            satIdx = 0;
        } else {
            // Requires newlines on both sides so that "unsat" or a "sat" inside a model is not
            // taken as the status line.
            int idx = stdout.indexOf("\nsat\n");
            if (idx >= 0) {
                satIdx = idx + 1; // skip the leading newline
            } else {
                // A lone "\r\n" form is tried only after "\n" forms fail; satIdx is moved past
                // both characters.
                idx = stdout.indexOf("\r\nsat\r\n");
                if (idx >= 0) {
                    satIdx = idx + 2;
                } else {
                    // Check if "sat" is at end of stdout with nothing after
                    if (stdout.endsWith("\nsat") || stdout.endsWith("\r\nsat")) {
                        return null;
                    }
                    if (stdout.equals("sat")) {
                        return null;
                    }
                }
            }
        }

        if (satIdx < 0) {
            return null;
        }

        // After "sat" there may be whitespace/newline then an opening paren
        final int searchStart = satIdx + 3; // skip "sat"

        // Find first '(' after "sat"
        int modelStart = -1;
        for (int i = searchStart; i < stdout.length(); i++) {
            final char c = stdout.charAt(i);
            if (c == '(') {
                modelStart = i;
                break;
            } else if (!Character.isWhitespace(c)) {
                // Non-whitespace before '(' means sat has something else after it
                return null;
            }
        }

        if (modelStart < 0) {
            return null;
        }

        // Find the end of the first balanced S-expression starting at modelStart
        int depth = 0;
        for (int i = modelStart; i < stdout.length(); i++) {
            final char c = stdout.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                // Counting ignores string literals, so a parenthesis inside a quoted value in the
                // model would shift the end.
                if (depth == 0) {
                    // Include content up to and including the matching closing paren
                    return stdout.substring(modelStart, i + 1).strip();
                }
            }
        }

        // If we get here, parentheses are unbalanced; return everything from the model start
        return stdout.substring(modelStart).strip();
    }

    /**
     * Extract the error message from a Yices {@code (error "...")} output line.
     *
     * @param errorLine the line starting with {@code (error}
     * @return the extracted error message, or the raw line if no match
     */
    public static @NonNull String extractError(@NonNull final String errorLine) {
        // The greedy group stops at the last quote before the final paren, so escaped or embedded
        // quotes stay in the message.
        final Matcher matcher = ERROR_PATTERN.matcher(errorLine);
        if (matcher.find()) {
            return matcher.group(1);
        }
        // Fallback: strip (error and trailing paren
        final String inner = errorLine.strip();
        if (inner.startsWith("(error ") && inner.endsWith(")")) {
            // Seven characters is the length of "(error ", leaving the text between it and the
            // closing paren.
            return inner.substring(7, inner.length() - 1).strip();
        }
        return inner;
    }

    /**
     * Build a standard {@link SolverResult} with the given verification status.
     */
    private static @NonNull SolverResult buildResult(
            @NonNull final VerificationStatus status,
            @NonNull final SolverInfo info,
            final long duration,
            @NonNull final String formula,
            final String counterexample,
            @NonNull final String stdout,
            @NonNull final String stderr,
            final int exitCode) {

        final SolverResult.Builder builder = SolverResult.builder()
                .status(status)
                .solverName(info.name())
                .solverVersion(info.version())
                .durationMillis(duration)
                .formula(formula);

        if (counterexample != null) {
            builder.counterexample(counterexample);

            // Parse a structured counterexample for FAILED status
            if (status == VerificationStatus.FAILED && !"no model available".equals(counterexample)) {
                final Map<String, Object> parsedValues = CounterexampleParser.parseModel(counterexample);
                if (!parsedValues.isEmpty()) {
                    final Counterexample structuredCex = Counterexample.fromVariableMap(parsedValues);
                    builder.structuredCounterexample(structuredCex);
                }
            }
        }

        // Diagnostics are always present; stderr is added only when non-empty.
        builder.diagnostic("rawOutput", stdout);
        builder.diagnostic("exitCode", String.valueOf(exitCode));
        if (!stderr.isEmpty()) {
            builder.diagnostic("stderr", stderr);
        }

        return builder.build();
    }

    /**
     * Build a {@link SolverResult} with unsat core for PROVED status.
     */
    private static @NonNull SolverResult buildResultWithUnsatCore(
            @NonNull final VerificationStatus status,
            @NonNull final SolverInfo info,
            final long duration,
            @NonNull final String formula,
            final String counterexample,
            @NonNull final String stdout,
            @NonNull final String stderr,
            final int exitCode,
            final UnsatCore unsatCore) {

        final SolverResult.Builder builder = SolverResult.builder()
                .status(status)
                .solverName(info.name())
                .solverVersion(info.version())
                .durationMillis(duration)
                .formula(formula);

        if (counterexample != null) {
            builder.counterexample(counterexample);

            // Parse a structured counterexample for FAILED status
            if (status == VerificationStatus.FAILED && !"no model available".equals(counterexample)) {
                final Map<String, Object> parsedValues = CounterexampleParser.parseModel(counterexample);
                if (!parsedValues.isEmpty()) {
                    final Counterexample structuredCex = Counterexample.fromVariableMap(parsedValues);
                    builder.structuredCounterexample(structuredCex);
                }
            }
        }

        // Add unsat core if available and result is PROVED
        if (unsatCore != null && status == VerificationStatus.PROVED) {
            builder.unsatCore(unsatCore);
        }

        builder.diagnostic("rawOutput", stdout);
        builder.diagnostic("exitCode", String.valueOf(exitCode));
        if (!stderr.isEmpty()) {
            builder.diagnostic("stderr", stderr);
        }

        return builder.build();
    }

    /**
     * Build a {@link SolverResult} for unexpected/unrecognized output.
     */
    private static @NonNull SolverResult buildUnexpectedResult(
            @NonNull final SolverInfo info,
            final long duration,
            @NonNull final String formula,
            @NonNull final String stdout,
            @NonNull final String stderr,
            final int exitCode) {

        final SolverResult.Builder builder = SolverResult.builder()
                .status(VerificationStatus.UNKNOWN)
                .solverName(info.name())
                .solverVersion(info.version())
                .durationMillis(duration)
                .formula(formula)
                .diagnostic("rawOutput", stdout)
                .diagnostic("exitCode", String.valueOf(exitCode));
        if (!stderr.isEmpty()) {
            builder.diagnostic("stderr", stderr);
        }

        return builder.build();
    }
}
