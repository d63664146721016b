package io.github.cydebex.javafv.solver.bitwuzla;

import io.github.cydebex.javafv.solver.CounterexampleParser;
import io.github.cydebex.javafv.solver.SolverInfo;
import io.github.cydebex.javafv.solver.SolverResult;
import io.github.cydebex.javafv.solver.VerificationStatus;
import io.github.cydebex.javafv.verifier.Counterexample;

import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Parses Bitwuzla's SMT-LIB2 text protocol output into {@link SolverResult} instances.
 *
 * <p>Bitwuzla outputs SMT-LIB2 text responses:
 * <ul>
 * <li>{@code "unsat"} -- formula is unsatisfiable (proven correct)</li>
 * <li>{@code "sat"} -- formula is satisfiable (verification failed, counterexample available)</li>
 * <li>{@code "unknown"} -- solver could not determine satisfiability (timeout, incomplete theory)</li>
 * <li>{@code (error "...")} -- syntax or semantic error in the SMT-LIB2 input</li>
 * </ul>
 *
 * <p>Model extraction: when the result is sat, Bitwuzla may output a model in SMT-LIB2 format:
 * <pre>
 * (
 *   (define-fun x () (_ BitVec 32) #x00000000)
 *   (define-fun y () Bool false)
 * )
 * </pre>
 *
 * <p>This class delegates to {@link CounterexampleParser} for structured model parsing and stores
 * both raw model text and structured counterexamples in the result.
 *
 * @see BitwuzlaSolverBackend
 * @see SolverResult
 * @see CounterexampleParser
 */
public final class BitwuzlaOutputParser {

    /** Pattern to extract error message from Bitwuzla error output. */
    private static final Pattern ERROR_PATTERN = Pattern.compile("\\(error\\s+\"(.*)\"\\)");

    /**
     * This throws even when called through reflection, so no instance can ever exist.
     */
    private BitwuzlaOutputParser() {
        throw new AssertionError("Utility class -- do not instantiate");
    }

    /**
     * Parses Bitwuzla's stdout/stderr into a minimal {@link SolverResult}.
     *
     * <p>Status mapping:
     * <ul>
     * <li>{@code "unsat"} -> {@link VerificationStatus#PROVED}</li>
     * <li>{@code "sat"} -> {@link VerificationStatus#FAILED} with counterexample</li>
     * <li>{@code "unknown"} -> {@link VerificationStatus#UNKNOWN}</li>
     * <li>{@code "(error ...)"} -> {@link VerificationStatus#SYNTAX_ERROR}</li>
     * <li>Anything else -> {@link VerificationStatus#UNKNOWN} with diagnostics</li>
     * </ul>
     *
     * <p>On sat results, parses the model into structured format via {@link CounterexampleParser}
     * and stores both the raw model text and {@link Counterexample}.
     *
     * @param stdout the solver's standard output
     * @param stderr the solver's standard error
     * @param exitCode the solver process exit code
     * @param info metadata about the solver backend
     * @param startTime the System.currentTimeMillis() when solving started
     * @param formula the SMT-LIB2 formula that was checked
     * @return a {@link SolverResult} with status, output, formula, and structured counterexample
     */
    public static @NonNull SolverResult parse(@NonNull String stdout,
                                               @NonNull String stderr,
                                               int exitCode,
                                               @NonNull SolverInfo info,
                                               long startTime,
                                               @NonNull String formula) {
        Objects.requireNonNull(stdout, "stdout must not be null");
        Objects.requireNonNull(stderr, "stderr must not be null");
        Objects.requireNonNull(info, "info must not be null");
        Objects.requireNonNull(formula, "formula must not be null");

        // This includes process time and parsing time up to this point. It can come out negative
        // if the wall clock steps backwards.
        final long duration = System.currentTimeMillis() - startTime;
        final String trimmed = stdout.strip();
        // Only the first non-blank line decides the status. Leading blank lines or indentation do
        // not affect it.
        final String firstLine = trimmed.lines()
                .map(String::strip)
                .filter(line -> !line.isEmpty())
                .findFirst()
                .orElse("");

        // These are exact matches, so a line like "sat extra" falls through to the unexpected
        // branch.
        if (firstLine.equals("unsat")) {
            return buildResult(VerificationStatus.PROVED, info, duration, formula, null, stdout, stderr, exitCode);
        } else if (firstLine.equals("sat")) {
            final String model = extractModel(stdout);
            // The sentinel text is checked again in buildResult so that no model parsing is
            // attempted on it.
            final String counterexample = (model != null) ? model : "no model available";
            return buildResult(VerificationStatus.FAILED, info, duration, formula, counterexample, stdout, stderr, exitCode);
        } else if (firstLine.equals("unknown")) {
            return buildResult(VerificationStatus.UNKNOWN, info, duration, formula, null, stdout, stderr, exitCode);
        } else if (firstLine.startsWith("(error")) {
            // Only the first line is passed on, so an error message that spans several lines is
            // cut off at the first line break.
            final String errorMsg = extractError(firstLine);
            return buildResult(VerificationStatus.SYNTAX_ERROR, info, duration, formula, errorMsg, stdout, stderr, exitCode);
        } else {
            return buildUnexpectedResult(info, duration, formula, stdout, stderr, exitCode);
        }
    }

    /**
     * Extracts the model block from Bitwuzla's output.
     *
     * <p>When stdout starts with {@code "sat"}, the remaining lines form a model in SMT-LIB2
     * format: a balanced parenthesized expression containing {@code define-fun} lines.
     *
     * @param stdout the full Bitwuzla stdout
     * @return the model text (parenthesized expression), or null if no model is present
     */
    static @Nullable String extractModel(@NonNull String stdout) {
        // Find the "sat" token at the start (first non-whitespace content)
        int satIdx = -1;

        // Check if stdout starts with "sat" followed by whitespace/newline
        if (stdout.startsWith("sat\n") || stdout.startsWith("sat\r\n")) {
            // Only the exact line "sat" counts. A bare "\r" line ending without "\n" is never
            // matched here.
            satIdx = 0;
        } else {
            // Search for "sat" as a complete line
            int idx = stdout.indexOf("\nsat\n");
            if (idx >= 0) {
                // Point at the 's' and skip the newline just before it. For "x\nsat\n(...)", idx=1
                // gives satIdx=2.
                satIdx = idx + 1;
            } else {
                idx = stdout.indexOf("\r\nsat\r\n");
                if (idx >= 0) {
                    // This skips both characters of the "\r\n" pair.
                    satIdx = idx + 2;
                } else if (stdout.endsWith("\nsat") || stdout.endsWith("\r\nsat")) {
                    // "sat" at very end with no model
                    return null;
                } else if (stdout.equals("sat")) {
                    return null;
                }
            }
        }

        if (satIdx < 0) {
            return null;
        }

        // Find where content after "sat" begins
        int searchStart = satIdx + 3; // past "sat"

        // Skip any whitespace (newline) to find the model start "("
        int modelStart = -1;
        // The scan starts right after "sat". Only whitespace may sit between it and '('; anything
        // else means there is no model.
        for (int i = searchStart; i < stdout.length(); i++) {
            char c = stdout.charAt(i);
            if (c == '(') {
                modelStart = i;
                break;
            }
            if (!Character.isWhitespace(c)) {
                // Something other than whitespace or '(' -- no model
                return null;
            }
        }

        if (modelStart < 0) {
            return null;
        }

        // Extract balanced parenthesized expression
        int depth = 0;
        // Parentheses are counted without regard for SMT-LIB string literals or |quoted| symbols,
        // so a ')' inside one of those would end the model early.
        for (int i = modelStart; i < stdout.length(); i++) {
            char c = stdout.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                if (depth == 0) {
                    // This stops at the first balanced close, so any output after the model (for
                    // example a second check-sat) is left out.
                    return stdout.substring(modelStart, i + 1).strip();
                }
            }
        }

        // Unbalanced -- return what we have
        return stdout.substring(modelStart).strip();
    }

    /**
     * Extracts the error message from an SMT-LIB2 error line.
     *
     * <p>Expected format: {@code (error "message here")} --
     * returns the message without quotes.
     *
     * @param errorLine the raw error line from Bitwuzla stdout
     * @return the error message, or the full line if parsing fails
     */
    public static @NonNull String extractError(@NonNull String errorLine) {
        final Matcher matcher = ERROR_PATTERN.matcher(errorLine);
        // The capture is greedy, so escaped or inner quotes stay inside the message. For (error "a
        // \"b\"") it returns: a \"b\"
        if (matcher.find()) {
            return matcher.group(1);
        }
        // Fallback: strip outer parens and "error" keyword
        final String inner = errorLine.strip();
        if (inner.startsWith("(error ") && inner.endsWith(")")) {
            // The literal "(error " is 7 characters long; substring(7) removes it, and length()-1
            // drops the closing paren.
            return inner.substring(7, inner.length() - 1).strip();
        }
        return inner;
    }

    /**
     * Builds a {@link SolverResult} with the given standard fields and optional counterexample.
     */
    private static @NonNull SolverResult buildResult(@NonNull VerificationStatus status,
                                                      @NonNull SolverInfo info,
                                                      long duration,
                                                      @NonNull String formula,
                                                      @Nullable String counterexample,
                                                      @NonNull String stdout,
                                                      @NonNull String stderr,
                                                      int exitCode) {
        final SolverResult.Builder builder = SolverResult.builder()
                .status(status)
                .solverName(info.name())
                .solverVersion(info.version())
                .durationMillis(duration)
                .formula(formula);

        if (counterexample != null) {
            builder.counterexample(counterexample);
            // Parse structured model for FAILED status
            if (status == VerificationStatus.FAILED && !"no model available".equals(counterexample)) {
                final Map<String, Object> parsedValues = CounterexampleParser.parseModel(counterexample);
                // If nothing could be parsed, only the raw counterexample text is stored, with no
                // structured form.
                if (!parsedValues.isEmpty()) {
                    final Counterexample structuredCex = Counterexample.fromVariableMap(parsedValues);
                    builder.structuredCounterexample(structuredCex);
                }
            }
        }

        // The raw stdout is always kept, even on success, so that callers can inspect what the
        // solver actually printed.
        builder.diagnostic("rawOutput", stdout);
        builder.diagnostic("exitCode", String.valueOf(exitCode));
        if (!stderr.isEmpty()) {
            builder.diagnostic("stderr", stderr);
        }

        return builder.build();
    }

    /**
     * Builds a {@link SolverResult} for unexpected output (not sat/unsat/unknown/error).
     */
    private static @NonNull SolverResult buildUnexpectedResult(@NonNull SolverInfo info,
                                                                long duration,
                                                                @NonNull String formula,
                                                                @NonNull String stdout,
                                                                @NonNull String stderr,
                                                                int exitCode) {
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
