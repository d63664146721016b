package io.github.cydebex.javafv.solver.cvc5;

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
 * Parses CVC5 stdout into structured {@link SolverResult} objects.
 *
 * <p>CVC5 produces SMT-LIB2 output on stdout:</p>
 * <ul>
 *   <li>{@code unsat} -- verification condition is valid (PROVED)</li>
 *   <li>{@code sat} followed by a model -- counterexample found (FAILED)</li>
 *   <li>{@code unknown} -- solver cannot determine validity (UNKNOWN)</li>
 *   <li>{@code (error "message")} -- SMT-LIB2 syntax error (SYNTAX_ERROR)</li>
 * </ul>
 *
 * <p>Stateless utility class with no side effects. All methods are static.
 *
 * @see SolverResult
 * @see VerificationStatus
 */
public final class CVC5OutputParser {

    /** Regex pattern for extracting the message from an SMT-LIB2 error response. */
    private static final Pattern ERROR_PATTERN =
            Pattern.compile("\\(error\\s+\"(.*)\"\\)");

    private CVC5OutputParser() {
        // Utility class -- prevent instantiation
        throw new AssertionError("Utility class -- do not instantiate");
    }

    /**
     * Parses CVC5 output into a structured {@link SolverResult}.
     *
     * <p>Parsing logic, based on the first non-empty line of stdout:</p>
     * <ol>
     *   <li>If it is {@code "unsat"} &rarr; PROVED</li>
     *   <li>If it is {@code "sat"} &rarr; FAILED (extract model if present)</li>
     *   <li>If it is {@code "unknown"} &rarr; UNKNOWN</li>
     *   <li>If it starts with {@code "(error"} &rarr; SYNTAX_ERROR</li>
     *   <li>Otherwise &rarr; UNKNOWN with raw output diagnostic</li>
     * </ol>
     *
     * @param stdout the captured stdout from the CVC5 process (must not be null)
     * @param stderr the captured stderr from the CVC5 process (must not be null)
     * @param exitCode the process exit code
     * @param info the CVC5 solver metadata (must not be null)
     * @param startTime the wall-clock time (ms) when the process was started
     * @param formula the SMT-LIB2 formula string that was sent to CVC5
     * @return a fully populated SolverResult
     * @throws NullPointerException if any argument is null
     */
    public static @NonNull SolverResult parse(
            @NonNull String stdout,
            @NonNull String stderr,
            int exitCode,
            @NonNull SolverInfo info,
            long startTime,
            @NonNull String formula) {

        Objects.requireNonNull(stdout, "stdout must not be null");
        Objects.requireNonNull(stderr, "stderr must not be null");
        Objects.requireNonNull(info, "info must not be null");
        Objects.requireNonNull(formula, "formula must not be null");

        // Duration is measured from the caller's startTime to the moment parsing begins, so it
        // includes process runtime plus any time spent before parse was called.
        long duration = System.currentTimeMillis() - startTime;

        // Determine the first meaningful line of output
        String trimmed = stdout.strip();
        // Only the first non-blank line decides the status, so any later lines (model, core,
        // warnings) never change the verdict; blank or all-whitespace stdout gives an empty
        // firstLine and falls through to the unexpected-output branch.
        String firstLine = trimmed.lines()
                .map(String::strip)
                .filter(line -> !line.isEmpty())
                .findFirst()
                .orElse("");

        // Check for unsat (verification condition holds)
        if (firstLine.equals("unsat")) {
            return buildResult(VerificationStatus.PROVED, info, duration, formula, null, stdout, stderr, exitCode);
        }

        // Check for sat (counterexample found)
        if (firstLine.equals("sat")) {
            // A sat with no parenthesized model after it still reports FAILED, with a fixed
            // placeholder in place of the model text.
            String model = extractModel(stdout);
            // If no model section found, use a placeholder as counterexample
            String counterexample = (model != null) ? model : "no model available";
            return buildResult(VerificationStatus.FAILED, info, duration, formula, counterexample, stdout, stderr, exitCode);
        }

        // Check for unknown
        if (firstLine.equals("unknown")) {
            return buildResult(VerificationStatus.UNKNOWN, info, duration, formula, null, stdout, stderr, exitCode);
        }

        // Check for error
        if (firstLine.startsWith("(error")) {
            // Only the first line is passed, so an error message spread over several lines is cut
            // at the first line break.
            String errorMsg = extractError(firstLine);
            return buildResult(VerificationStatus.SYNTAX_ERROR, info, duration, formula, errorMsg, stdout, stderr, exitCode);
        }

        // Unexpected output -- default to UNKNOWN with raw output
        return buildUnexpectedResult(info, duration, formula, stdout, stderr, exitCode);
    }

    /**
     * Parses CVC5 output with unsat core extraction.
     *
     * <p>When the solver returns {@code unsat}, the unsat core assertion names are
     * read from the parenthesized list that follows it in stdout.
     *
     * <p>The unsat core response format is: {@code (name1 name2 name3)}
     *
     * @param stdout the captured stdout from the CVC5 process (must not be null)
     * @param stderr the captured stderr from the CVC5 process (must not be null)
     * @param exitCode the process exit code
     * @param info the CVC5 solver metadata (must not be null)
     * @param startTime the wall-clock time (ms) when the process was started
     * @param formula the SMT-LIB2 formula string that was sent to CVC5
     * @return a fully populated SolverResult with unsat core if available
     * @throws NullPointerException if any argument is null
     */
    public static @NonNull SolverResult parseWithUnsatCore(
            @NonNull String stdout,
            @NonNull String stderr,
            int exitCode,
            @NonNull SolverInfo info,
            long startTime,
            @NonNull String formula) {

        Objects.requireNonNull(stdout, "stdout must not be null");
        Objects.requireNonNull(stderr, "stderr must not be null");
        Objects.requireNonNull(info, "info must not be null");
        Objects.requireNonNull(formula, "formula must not be null");

        long duration = System.currentTimeMillis() - startTime;

        // Determine the first meaningful line of output
        String trimmed = stdout.strip();
        String firstLine = trimmed.lines()
                .map(String::strip)
                .filter(line -> !line.isEmpty())
                .findFirst()
                .orElse("");

        // Check for unsat (verification condition holds) -- extract core
        if (firstLine.equals("unsat")) {
            // Extract unsat core from remaining output
            List<String> coreNames = extractUnsatCore(stdout);
            // An empty core list is stored as null rather than as an empty UnsatCore, so callers
            // see "no core" the same way whether parsing failed or the solver printed "()".
            UnsatCore unsatCore = coreNames.isEmpty()
                    ? null
                    : new UnsatCore(coreNames, info.name());
            // The core is attached only on this PROVED path; sat, unknown and error results are
            // built without one even if stdout holds a parenthesized list.
            return buildResultWithUnsatCore(VerificationStatus.PROVED, info, duration, formula, null, stdout, stderr, exitCode, unsatCore);
        }

        // Check for sat (counterexample found)
        if (firstLine.equals("sat")) {
            String model = extractModel(stdout);
            String counterexample = (model != null) ? model : "no model available";
            return buildResult(VerificationStatus.FAILED, info, duration, formula, counterexample, stdout, stderr, exitCode);
        }

        // Check for unknown
        if (firstLine.equals("unknown")) {
            return buildResult(VerificationStatus.UNKNOWN, info, duration, formula, null, stdout, stderr, exitCode);
        }

        // Check for error
        if (firstLine.startsWith("(error")) {
            String errorMsg = extractError(firstLine);
            return buildResult(VerificationStatus.SYNTAX_ERROR, info, duration, formula, errorMsg, stdout, stderr, exitCode);
        }

        // Unexpected output -- default to UNKNOWN with raw output
        return buildUnexpectedResult(info, duration, formula, stdout, stderr, exitCode);
    }

    /**
     * Extracts unsat core assertion names from CVC5 stdout.
     *
     * <p>The expected format is:</p>
     * <pre>
     * unsat
     * (name1 name2 name3)
     * </pre>
     *
     * <p>Returns an empty list if no core is found or the format is unexpected.
     *
     * @param stdout the raw stdout from CVC5
     * @return immutable list of assertion names in the unsat core
     */
    static @NonNull List<String> extractUnsatCore(@NonNull String stdout) {
        // Find "unsat" followed by a parenthesized list of names
        String trimmed = stdout.strip();

        // Find the line with the core: starts with '(' after "unsat"
        String afterUnsat = null;
        // Both branches leave afterUnsat starting right after the word "unsat", so "unsat\n(a b)"
        // yields "(a b)"; text such as "unsatisfiable" also matches this prefix check.
        if (trimmed.startsWith("unsat")) {
            afterUnsat = trimmed.substring("unsat".length()).strip();
        } else {
            // Try finding "unsat" anywhere at the start of a line
            int idx = trimmed.indexOf("\nunsat");
            if (idx >= 0) {
                // The offset 6 is the length of "\nunsat", placing the substring just past the
                // word.
                afterUnsat = trimmed.substring(idx + 6).strip();
            }
        }

        // A core must open with '(' immediately after optional whitespace; any other text after
        // unsat means no core.
        if (afterUnsat == null || !afterUnsat.startsWith("(")) {
            return List.of();
        }

        // Extract content inside parentheses, handling nesting by depth
        int depth = 0;
        int end = -1;
        // Depth counting stops at the parenthesis that closes the first one, so "(a (b) c) (x)"
        // ends after "c)" and the trailing list is ignored.
        for (int i = 0; i < afterUnsat.length(); i++) {
            char c = afterUnsat.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                if (depth == 0) {
                    end = i;
                    break;
                }
            }
        }

        // Unbalanced input with no closing match yields an empty core rather than a partial one.
        if (end < 0) {
            return List.of();
        }

        String coreText = afterUnsat.substring(1, end).strip();
        if (coreText.isEmpty()) {
            return List.of();
        }

        // Names are split on runs of whitespace only, so a nested group like "(b c)" becomes the
        // tokens "(b" and "c)".
        return Arrays.stream(coreText.split("\\s+"))
                .filter(s -> !s.isEmpty())
                .toList();
    }

    /**
     * Extracts the model/counterexample section from SAT stdout.
     *
     * <p>When CVC5 returns {@code sat}, the output is expected to have the form:
     * <pre>
     * sat
     * (model
     *   ...
     * )
     * </pre>
     * This method extracts the parenthesized model section that directly follows
     * the "sat" line, or returns null if there is none.
     *
     * @param stdout the raw stdout from CVC5
     * @return the model/counterexample string, or null if no model section follows "sat"
     */
    static String extractModel(@NonNull String stdout) {
        // Find the "sat" at the start of a line (or the very start)
        int satIdx = -1;
        // Only "sat" as a whole line counts; a first line like "satisfiable" is not matched, and a
        // sat line after other lines needs a leading newline to be found.
        if (stdout.startsWith("sat\n") || stdout.startsWith("sat\r\n")) {
            satIdx = 0; // Will be used to compute remainder
        } else {
            int idx = stdout.indexOf("\nsat\n");
            if (idx >= 0) {
                satIdx = idx + 1; // Points at 's'
            } else {
                idx = stdout.indexOf("\r\nsat\r\n");
                if (idx >= 0) {
                    // Skipping two characters steps over "\r\n" so satIdx lands on the 's'.
                    satIdx = idx + 2; // Points at 's'
                } else {
                    // Check for "sat" at end of string (no model)
                    if (stdout.endsWith("\nsat") || stdout.endsWith("\r\nsat")) {
                        return null;
                    }
                    if (stdout.equals("sat")) {
                        return null;
                    }
                }
            }
        }

        // No standalone sat line was found anywhere, so there is no model to extract.
        if (satIdx < 0) {
            return null;
        }

        // Get everything after "sat" (skip "sat" and the newline)
        int searchStart = satIdx + 3; // skip "sat"

        // Skip whitespace/newline after "sat"
        int modelStart = -1;
        // Only whitespace may separate sat from the model; anything else means the next output is
        // not a model, so null is returned.
        for (int i = searchStart; i < stdout.length(); i++) {
            char c = stdout.charAt(i);
            if (c == '(') {
                modelStart = i;
                break;
            } else if (!Character.isWhitespace(c)) {
                // Non-whitespace, non-paren text after sat -- no model section
                return null;
            }
        }

        if (modelStart < 0) {
            return null;
        }

        // Find the matching closing parenthesis of the model
        int depth = 0;
        // Returns the first balanced parenthesized block, e.g. "(model (define-fun x () Int 3))"
        // is returned whole even with text after it.
        for (int i = modelStart; i < stdout.length(); i++) {
            char c = stdout.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                if (depth == 0) {
                    return stdout.substring(modelStart, i + 1).strip();
                }
            }
        }

        // Unbalanced parens -- return everything from the opening paren
        return stdout.substring(modelStart).strip();
    }

    /**
     * Extracts the error message from an SMT-LIB2 error response.
     *
     * <p>Expected format: {@code (error "message text")}
     *
     * @param errorLine the error line or stdout containing the error
     * @return the extracted error message, or the raw line if pattern does not match
     */
    public static @NonNull String extractError(@NonNull String errorLine) {
        // The greedy group takes everything up to the last quote before a ')', so escaped or extra
        // quotes stay inside the returned message.
        Matcher matcher = ERROR_PATTERN.matcher(errorLine);
        if (matcher.find()) {
            return matcher.group(1);
        }
        // Fallback: return the line stripped of (error " and ")
        String inner = errorLine.strip();
        // Fallback for error lines without a quoted message: "(error foo)" becomes "foo"; the
        // index 7 is the length of "(error ".
        if (inner.startsWith("(error ") && inner.endsWith(")")) {
            return inner.substring(7, inner.length() - 1).strip();
        }
        return inner;
    }

    /**
     * Builds a {@link SolverResult} with the given status and common metadata.
     */
    private static @NonNull SolverResult buildResult(
            @NonNull VerificationStatus status,
            @NonNull SolverInfo info,
            long duration,
            @NonNull String formula,
            String counterexample,
            @NonNull String stdout,
            @NonNull String stderr,
            int exitCode) {

        SolverResult.Builder builder = SolverResult.builder()
                .status(status)
                .solverName(info.name())
                .solverVersion(info.version())
                .durationMillis(duration)
                .formula(formula);

        if (counterexample != null) {
            builder.counterexample(counterexample);

            // Parse structured counterexample from model text when status is FAILED
            if (status == VerificationStatus.FAILED && !"no model available".equals(counterexample)) {
                Map<String, Object> parsedValues =
                        CounterexampleParser.parseModel(counterexample);
                // When the model yields no variables, only the raw counterexample text is kept and
                // no structured counterexample is set.
                if (!parsedValues.isEmpty()) {
                    Counterexample structuredCex = Counterexample.fromVariableMap(parsedValues);
                    builder.structuredCounterexample(structuredCex);
                }
            }
        }

        // Always include raw output as diagnostic for debugging
        builder.diagnostic("rawOutput", stdout);
        builder.diagnostic("exitCode", String.valueOf(exitCode));

        if (!stderr.isEmpty()) {
            builder.diagnostic("stderr", stderr);
        }

        return builder.build();
    }

    /**
     * Builds a {@link SolverResult} with an unsat core.
     *
     * @param status the verification status (typically PROVED)
     * @param info the solver metadata
     * @param duration verification duration in milliseconds
     * @param formula the SMT-LIB2 formula sent to the solver
     * @param counterexample optional counterexample string
     * @param stdout raw stdout
     * @param stderr raw stderr
     * @param exitCode process exit code
     * @param unsatCore the extracted unsat core (may be null)
     * @return a fully populated SolverResult
     */
    private static @NonNull SolverResult buildResultWithUnsatCore(
            @NonNull VerificationStatus status,
            @NonNull SolverInfo info,
            long duration,
            @NonNull String formula,
            String counterexample,
            @NonNull String stdout,
            @NonNull String stderr,
            int exitCode,
            UnsatCore unsatCore) {

        SolverResult.Builder builder = SolverResult.builder()
                .status(status)
                .solverName(info.name())
                .solverVersion(info.version())
                .durationMillis(duration)
                .formula(formula);

        if (counterexample != null) {
            builder.counterexample(counterexample);
            if (status == VerificationStatus.FAILED && !"no model available".equals(counterexample)) {
                Map<String, Object> parsedValues =
                        CounterexampleParser.parseModel(counterexample);
                if (!parsedValues.isEmpty()) {
                    Counterexample structuredCex = Counterexample.fromVariableMap(parsedValues);
                    builder.structuredCounterexample(structuredCex);
                }
            }
        }

        // The status check keeps a core off any non-PROVED result even if a caller passes one.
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
     * Builds a {@link SolverResult} for unexpected/unrecognized solver output.
     */
    private static @NonNull SolverResult buildUnexpectedResult(
            @NonNull SolverInfo info,
            long duration,
            @NonNull String formula,
            @NonNull String stdout,
            @NonNull String stderr,
            int exitCode) {

        // Unrecognized output carries no counterexample or core, only the raw diagnostics for
        // inspection.
        SolverResult.Builder builder = SolverResult.builder()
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
