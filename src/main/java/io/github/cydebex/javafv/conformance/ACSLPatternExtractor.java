package io.github.cydebex.javafv.conformance;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Extracts formal specification patterns from generated ACSL files.
 *
 * <p>This class parses ACSL specification files to identify patterns from the
 * pattern generator module. Patterns are identified via special comments in the
 * generated ACSL files in the format:
 * </p>
 * <pre>
 * // Pattern: IntegerArithmetic
 * </pre>
 *
 * <p>The extractor uses regular expressions to find pattern markers and returns
 * the list of unique patterns found.
 * </p>
 *
 * <p>Example usage:</p>
 * <pre>{@code
 * ACSLPatternExtractor extractor = new ACSLPatternExtractor();
 * Path acslFile = Paths.get("HelloWorld.acsl");
 * List<String> patterns = extractor.extractPatterns(acslFile);
 * // patterns contains: ["IntegerArithmetic", "BooleanLogic"]
 * }</pre>
 *
 * @see ConformanceTestReport
 */
public final class ACSLPatternExtractor {

    /**
     * Regular expression pattern to match pattern comments in ACSL files.
     * Matches: // Pattern: PatternName
     */
    private static final Pattern PATTERN_COMMENT =
        Pattern.compile("//\\s*Pattern:\\s*([A-Za-z][A-Za-z0-9\\s]*)");

    /**
     * Constructs a new pattern extractor.
     */
    public ACSLPatternExtractor() {
        // No initialization needed
    }

    /**
     * Extracts pattern names from an ACSL file.
     *
     * <p>The method reads the ACSL file and searches for pattern marker comments
     * in the format {@code // Pattern: PatternName}. Each unique pattern name
     * is added to the returned list.
     * </p>
     *
     * @param acslFile the ACSL file to parse (must not be null)
     * @return list of unique pattern names found in the file
     * @throws NullPointerException if acslFile is null
     */
    public @NonNull List<String> extractPatterns(@NonNull Path acslFile) {
        // Null is rejected up front, but a missing, unreadable or failing file all yield an empty
        // list rather than an exception, so callers cannot tell "no patterns" from "no file".
        Objects.requireNonNull(acslFile, "acslFile");

        if (!Files.exists(acslFile)) {
            return List.of();
        }

        if (!Files.isReadable(acslFile)) {
            return List.of();
        }

        try {
            // readAllLines decodes as UTF-8; a malformed byte sequence raises an IOException
            // subclass and lands in the empty-list branch below.
            List<String> lines = Files.readAllLines(acslFile);
            return extractPatternsFromLines(lines);
        } catch (IOException e) {
            return List.of();
        }
    }

    /**
     * Extracts unique pattern names from a list of file lines.
     *
     * <p>The method searches each line for pattern marker comments and collects
     * unique pattern names. The result maintains insertion order (LinkedHashSet).
     * </p>
     *
     * @param lines the file lines to search (must not be null)
     * @return list of unique pattern names
     */
    private @NonNull List<String> extractPatternsFromLines(@NonNull List<String> lines) {
        // A LinkedHashSet drops repeated names while keeping first-seen order, so the list order
        // follows the file.
        Set<String> uniquePatterns = new LinkedHashSet<>();

        for (String line : lines) {
            // Only the first marker on a line is taken, since find() is called once per line.
            Matcher matcher = PATTERN_COMMENT.matcher(line);
            if (matcher.find()) {
                // The name class allows inner whitespace, so "// Pattern: Integer Arithmetic  "
                // captures trailing spaces; trimming makes it "Integer Arithmetic" and keeps
                // duplicates from differing by padding.
                String patternName = matcher.group(1).trim();
                if (!patternName.isEmpty()) {
                    uniquePatterns.add(patternName);
                }
            }
        }

        // The returned list is a fresh mutable copy; callers may modify it without touching
        // internal state.
        return new ArrayList<>(uniquePatterns);
    }
}
