package io.github.cydebex.javafv.message;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Translates SMT vocabulary to user-friendly language.
 *
 * <p>This class is responsible for:
 * <ul>
 *   <li>Translating cryptic SMT-LIB terms to natural language</li>
 *   <li>Stripping SSA suffixes from variable names</li>
 *   <li>Detecting SMT vocabulary in messages</li>
 * </ul>
 *
 * <p>Example usage:
 * <pre>
 * MessageTranslator translator = new MessageTranslator();
 *
 * // Translate SMT term
 * String msg = translator.translateForUser("(check-sat) returned UNSAT");
 * // Result: "verification check returned verified successfully"
 *
 * // Strip SSA suffix
 * String varName = translator.stripSSASuffix("x_2_3");
 * // Result: "x"
 * </pre>
 *
 * <p>This class is <b>stateless</b> and <b>thread-safe</b>.
 */
public final class MessageTranslator {

    /**
     * Map of SMT term patterns to user-friendly replacements.
     *
     * <p>Patterns are compiled once. The immutable copy does not keep insertion order.
     */
    private static final Map<Pattern, String> TERM_TRANSLATIONS;

    static {
        // Insertion order is lost by Map.copyOf below, so no rule may rely on running before
        // another.
        Map<Pattern, String> translations = new LinkedHashMap<>();

        // Commands
        translations.put(Pattern.compile("\\(check-sat\\)"), "verification check");
        translations.put(Pattern.compile("\\(get-model\\)"), "counterexample retrieval");
        translations.put(Pattern.compile("\\(declare-fun"), "method signature");
        translations.put(Pattern.compile("\\(define-fun"), "function definition");
        translations.put(Pattern.compile("\\(assert"), "precondition");

        // Results
        translations.put(Pattern.compile("\\bUNSAT\\b"), "verified successfully");
        translations.put(Pattern.compile("\\bSAT\\b"), "verification failed (counterexample found)");
        translations.put(Pattern.compile("\\bUNKNOWN\\b"), "verification inconclusive");
        translations.put(Pattern.compile("\\bTIMEOUT\\b"), "verification timed out");

        // Types
        translations.put(Pattern.compile("\\bInt\\b"), "integer");
        translations.put(Pattern.compile("\\bBool\\b"), "boolean");
        translations.put(Pattern.compile("\\bReal\\b"), "decimal");

        // Rules overlap only through word boundaries: "\bSAT\b" cannot match inside "UNSAT", so
        // order does not matter for those.
        TERM_TRANSLATIONS = Map.copyOf(translations);
    }

    /**
     * SSA variable pattern: varname_N or varname_N_M.
     *
     * <p>Matches variables with numeric SSA suffixes:
     * <ul>
     *   <li>x_1 → group(1)="x", group(2)="1"</li>
     *   <li>x_1_2 → group(1)="x", group(2)="1_2"</li>
     * </ul>
     */
    private static final Pattern SSA_PATTERN = Pattern.compile(
        "\\b([a-zA-Z][a-zA-Z0-9_]*?)_(\\d+(?:_\\d+)?)\\b"
    );

    /**
     * Pattern for detecting SMT vocabulary in messages.
     *
     * <p>Matches any of the SMT terms that should be translated.
     */
    private static final Pattern SMT_VOCABULARY_PATTERN = Pattern.compile(
        "\\(check-sat\\)|" +
        "\\(get-model\\)|" +
        "\\(declare-fun|" +
        "\\(define-fun|" +
        "\\(assert|" +
        "\\bUNSAT\\b|" +
        "\\bSAT\\b|" +
        "\\bUNKNOWN\\b|" +
        "\\bTIMEOUT\\b|" +
        "\\bInt\\b|" +
        "\\bBool\\b|" +
        "\\bReal\\b"
    );

    /**
     * Translates SMT vocabulary to user-friendly language.
     *
     * <p>Applies all translation rules:
     * <ol>
     *   <li>SMT-LIB terms (check-sat → verification check)</li>
     *   <li>Result vocabulary (UNSAT → verified successfully)</li>
     *   <li>Type names (Int → integer)</li>
     *   <li>SSA suffixes removed (x_2 → x)</li>
     * </ol>
     *
     * @param smtMessage the SMT-LIB message to translate
     * @return user-friendly translation (or empty string if input is null/empty)
     */
    public @NonNull String translateForUser(@Nullable String smtMessage) {
        // Null and empty both give "", so callers never receive null.
        if (smtMessage == null || smtMessage.isEmpty()) {
            return "";
        }

        String result = smtMessage;

        // Apply term translations
        for (Map.Entry<Pattern, String> entry : TERM_TRANSLATIONS.entrySet()) {
            // Each rule rewrites the output of the previous one; a replacement text must not
            // contain a term another rule would rewrite.
            result = entry.getKey().matcher(result).replaceAll(entry.getValue());
        }

        // Strip SSA suffixes from identifiers
        result = stripSSASuffixesInMessage(result);

        return result;
    }

    /**
     * Strips SSA suffix from a variable name.
     *
     * <p>SSA naming patterns:
     * <ul>
     *   <li>x_2 → x (single version)</li>
     *   <li>x_2_3 → x (two-level version)</li>
     *   <li>x → x (no change)</li>
     * </ul>
     *
     * @param variableName the variable name to strip
     * @return base variable name without SSA suffix
     */
    public @NonNull String stripSSASuffix(@Nullable String variableName) {
        // Null and empty both give "".
        if (variableName == null || variableName.isEmpty()) {
            return "";
        }

        // Match pattern: identifier followed by _number(s)
        // This regex says: starts with letter/underscore, then any chars, then _digit+ (one or more times)
        Pattern ssaSuffix = Pattern.compile("^([a-zA-Z_][a-zA-Z0-9_]*)(_\\d+)+$");
        Matcher matcher = ssaSuffix.matcher(variableName);

        // On a match, stripTrailingSsaSuffix removes at most two numeric groups, so "x_1_2_3"
        // becomes "x_1".
        if (matcher.matches()) {
            return stripTrailingSsaSuffix(variableName);
        }

        return variableName;
    }

    /**
     * Strips the trailing SSA suffix from an identifier.
     *
     * <p>Removes a trailing suffix of the form _N_M, or else _N.
     *
     * @param name the variable name
     * @return name without trailing SSA suffix
     */
    private String stripTrailingSsaSuffix(String name) {
        // Try multi-level first: base_N_M
        Pattern multiLevel = Pattern.compile("^(.+)_\\d+_\\d+$");
        // Tried first so "x_2_3" gives "x", not "x_2".
        Matcher multiMatcher = multiLevel.matcher(name);
        if (multiMatcher.matches()) {
            return multiMatcher.group(1);
        }

        // Try single-level: base_N
        Pattern singleLevel = Pattern.compile("^(.+)_\\d+$");
        Matcher singleMatcher = singleLevel.matcher(name);
        if (singleMatcher.matches()) {
            String base = singleMatcher.group(1);
            // Don't strip if base ends with underscore (avoids matching var__N)
            if (!base.isEmpty() && !base.matches(".*_$")) {
                return base;
            }
        }

        return name;
    }

    /**
     * Strips SSA suffixes from identifiers in a message.
     *
     * <p>Only strips suffixes from word-like identifiers, not from numeric literals
     * or type names. For example:
     * <ul>
     *   <li>x_1_2 → x</li>
     *   <li>10_5 → 10_5 (numeric literal, not changed)</li>
     *   <li>Int → Int (type name, not changed)</li>
     * </ul>
     *
     * @param message the message to process
     * @return message with SSA suffixes removed from identifiers
     */
    private String stripSSASuffixesInMessage(String message) {
        // The lazy base group stops at the first _digits suffix, e.g. "a_1_2" gives "a" and "10_5"
        // is skipped since it must start with a letter.
        Matcher matcher = SSA_PATTERN.matcher(message);
        StringBuilder result = new StringBuilder();

        while (matcher.find()) {
            // The base holds only letters, digits and underscores, so appendReplacement sees no
            // "$" or "\" to interpret.
            String baseName = matcher.group(1);
            // Replace with base name only
            matcher.appendReplacement(result, baseName);
        }
        // Text after the last match is copied unchanged.
        matcher.appendTail(result);

        return result.toString();
    }

    /**
     * Checks if a message contains SMT vocabulary that should be translated.
     *
     * @param message the message to check
     * @return true if SMT vocabulary is found
     */
    public boolean containsSmtVocabulary(@Nullable String message) {
        if (message == null || message.isEmpty()) {
            return false;
        }
        // find looks for any occurrence, not a full-string match.
        return SMT_VOCABULARY_PATTERN.matcher(message).find();
    }
}
