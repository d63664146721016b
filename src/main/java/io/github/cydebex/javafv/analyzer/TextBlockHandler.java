package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.Tree;

import io.github.cydebex.javafv.smtlib.SmtLibSort;
import io.github.cydebex.javafv.smtlib.SmtLibTerm;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for Java text block and string literal processing with SMT-LIB encoding.
 *
 * <p>This class provides utilities for detecting string literals in the AST and encoding
 * them as SMT-LIB String sort terms. It escapes quotes before embedding
 * the value in an SMT-LIB string literal.
 *
 * <h3>Supported String Forms</h3>
 *
 * <ul>
 *   <li><b>Regular string literals:</b> {@code "hello"} - Simple string values</li>
 *   <li><b>Text blocks:</b> {@code """
 *       SELECT * FROM users
 *       """} - Multi-line strings (Java 15+)</li>
 *   <li><b>String constants:</b> {@code static final String s = "value"} - Module-level constants</li>
 * </ul>
 *
 * <h3>SMT-LIB String Encoding</h3>
 *
 * <p>String literals are encoded as SMT-LIB String sort terms with the form:
 * {@code "escaped_value"}
 *
 * <p>Special characters are escaped as follows:
 * <ul>
 *   <li><b>Quotes:</b> {@code "} is escaped as {@code ""}</li>
 *   <li><b>Backslashes:</b> {@code \} is preserved as-is</li>
 *   <li><b>Unicode:</b> Non-ASCII characters preserved as-is</li>
 * </ul>
 *
 * <h3>Usage Example</h3>
 *
 * <pre>{@code
 * TextBlockHandler handler = new TextBlockHandler();
 *
 * // Detect string literal
 * if (expressionTree instanceof LiteralTree literal && handler.isStringLiteral(literal)) {
 *     SmtLibTerm term = handler.encodeStringLiteral(literal);
 * }
 *
 * // Escape special characters
 * String escaped = handler.escapeSmtLib("quote: \" backslash: \\");
 * // Result: "quote: \"\" backslash: \\"
 * }</pre>
 *
 * <h3>Thread Safety</h3>
 *
 * <p>This class is thread-safe. All methods are stateless and safe to call
 * from multiple threads concurrently.
 *
 * <h3>Logging</h3>
 *
 * <p>Uses SLF4J for debug and warning output:
 * <ul>
 *   <li>DEBUG: String literal detection and encoding</li>
 *   <li>WARNING: String literals with a non-string value</li>
 * </ul>
 *
 * @see com.sun.source.tree.LiteralTree
 * @see io.github.cydebex.javafv.smtlib.SmtLibTerm
 * @see io.github.cydebex.javafv.smtlib.SmtLibSort
 */
public final class TextBlockHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(TextBlockHandler.class);

    /**
     * Creates a new TextBlockHandler instance.
     *
     * <p>The handler is stateless and can be reused across multiple encodings.
     */
    public TextBlockHandler() {
        LOGGER.debug("TextBlockHandler created");
    }

    /**
     * Checks if the given literal represents a string value.
     *
     * <p>This method returns true for both regular string literals and text blocks,
     * as text blocks are represented as string literals in the Javac AST.
     *
     * <p>Example:
     * <pre>{@code
     * // All these return true:
     * "hello"                    // Regular string literal
     * """
     * multiline text
     * """                        // Text block
     * }</pre>
     *
     * @param literal the literal tree to check (non-null)
     * @return true if this is a string literal, false otherwise
     * @throws NullPointerException if literal is null
     */
    public boolean isStringLiteral(@NonNull LiteralTree literal) {
        Objects.requireNonNull(literal, "literal must not be null");
        return literal.getKind() == Tree.Kind.STRING_LITERAL;
    }

    /**
     * Encodes a string literal as an SMT-LIB String sort term.
     *
     * <p>The returned term will have the format: {@code "escaped_value"}
     *
     * <p>Special characters are escaped as follows:
     * <ul>
     *   <li>Double quotes become {@code ""}</li>
     *   <li>Backslashes are preserved</li>
     *   <li>Unicode characters are preserved</li>
     * </ul>
     *
     * <p>Example:
     * <pre>{@code
     * // Input literal: "hello \"world\""
     * // Output term: SmtLibTerm.constant("\"hello \"\"world\"\"\"",
     * //                                   SmtLibSort.datatype("String"))
     * }</pre>
     *
     * @param literal the string literal to encode (non-null, must be string literal)
     * @return SMT-LIB String sort term, or null if not a string literal
     * @throws NullPointerException if literal is null
     */
    public @Nullable SmtLibTerm encodeStringLiteral(@NonNull LiteralTree literal) {
        Objects.requireNonNull(literal, "literal must not be null");

        // Non-string kinds return null rather than throwing, so callers must check the result.
        if (!isStringLiteral(literal)) {
            LOGGER.debug("Not a string literal, cannot encode: kind={}", literal.getKind());
            return null;
        }

        Object value = literal.getValue();
        // Text blocks reach here as STRING_LITERAL too; their value has already had javac's
        // indentation and escape processing applied.
        if (value instanceof String strValue) {
            String escaped = escapeSmtLib(strValue);
            // Wrapping happens after escaping, so the outer quotes are never doubled. Example:
            // hi"x becomes "hi""x".
            String smtLibString = "\"" + escaped + "\"";

            LOGGER.debug("Encoded string literal: {} -> {}", strValue, smtLibString);

            // The term is a constant of a datatype sort named String, not a built-in string sort.
            return SmtLibTerm.constant(
                    smtLibString,
                    SmtLibSort.datatype("String")
            );
        }

        // Should not happen if isStringLiteral passed
        LOGGER.warn("String literal has non-string value: {}", value);
        return null;
    }

    /**
     * Escapes special characters in the input string for embedding in an SMT-LIB string literal.
     *
     * <p>Escaping rules:
     * <ul>
     *   <li>Double quotes: {@code "} is escaped as {@code ""}</li>
     *   <li>Backslashes: {@code \} is preserved as-is</li>
     *   <li>Newlines: Preserved as literal newline characters</li>
     *   <li>Unicode: All characters preserved as-is</li>
     * </ul>
     *
     * <p>Performance: Uses StringBuilder for efficient string construction with
     * pre-sized initial capacity to minimize reallocations.
     *
     * <p>Examples:
     * <pre>{@code
     * escapeSmtLib("hello")              // "hello"
     * escapeSmtLib("hello \"world\"")    // "hello \"\"world\"\""
     * escapeSmtLib("C:\\path")           // "C:\\path" (backslash preserved)
     * escapeSmtLib("line1\nline2")       // "line1
     *                                    //  line2" (newline literal)
     * escapeSmtLib("Unicode: 日本語")     // "Unicode: 日本語" (preserved)
     * }</pre>
     *
     * @param input the string to escape (non-null)
     * @return escaped string safe for SMT-LIB embedding (non-null)
     * @throws NullPointerException if input is null
     */
    public @NonNull String escapeSmtLib(@NonNull String input) {
        Objects.requireNonNull(input, "input must not be null");

        // The empty string is returned unchanged; encodeStringLiteral then produces "" as the
        // literal.
        if (input.isEmpty()) {
            return input;
        }

        // Pre-size StringBuilder to avoid reallocations
        // Add some headroom for escaped characters (typically few)
        StringBuilder sb = new StringBuilder(input.length() + 16);

        // Iteration is by UTF-16 char, so a surrogate pair is copied as two chars in order and
        // stays intact.
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);

            switch (c) {
                case '"' -> {
                    // SMT-LIB: escape quote as two quotes
                    sb.append("\"\"");
                }
                case '\\' -> {
                    // SMT-LIB: backslash is not an escape, keep as-is
                    sb.append(c);
                }
                default -> {
                    // Preserve all other characters (including unicode)
                    sb.append(c);
                }
            }
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        return "TextBlockHandler{}";
    }
}
