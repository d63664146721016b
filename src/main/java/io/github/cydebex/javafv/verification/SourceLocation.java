package io.github.cydebex.javafv.verification;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Position in a source file, used by warnings, diagnostics and SARIF output.
 *
 * <p>A line or column of -1 (or any value below 1) means "unknown". Use {@link #isKnown()} before
 * relying on the line.
 *
 * @param file source file path or name
 * @param line 1-based line, or -1 if unknown
 * @param column 1-based column, or -1 if unknown
 */
public record SourceLocation(@NonNull String file, int line, int column) {

    /** Location used when nothing is known about the position. */
    public static final SourceLocation UNKNOWN = new SourceLocation("<unknown>", -1, -1);

    /**
     * Validates the file.
     *
     * @throws NullPointerException if file is null
     */
    public SourceLocation {
        // Only the file is checked. Line and column are stored as given, so 0 and other negative
        // values also count as unknown.
        Objects.requireNonNull(file, "file must not be null");
    }

    /**
     * Creates a location with an unknown column.
     *
     * @param file source file
     * @param line 1-based line, or -1 if unknown
     * @return the location
     */
    public static @NonNull SourceLocation of(@NonNull final String file, final int line) {
        return new SourceLocation(file, line, -1);
    }

    /**
     * Creates a location.
     *
     * @param file source file
     * @param line 1-based line, or -1 if unknown
     * @param column 1-based column, or -1 if unknown
     * @return the location
     */
    public static @NonNull SourceLocation of(@NonNull final String file, final int line,
                                             final int column) {
        return new SourceLocation(file, line, column);
    }

    /**
     * Tells whether the line is known.
     *
     * @return true if the line is positive
     */
    public boolean isKnown() {
        // A line of 0 is unknown as well, because lines are 1-based.
        return line > 0;
    }

    /**
     * Formats the location as {@code File.java:42}, or {@code File.java:42:7} when the column is
     * known. An unknown line gives the file alone.
     *
     * @return the display string
     */
    public @NonNull String toDisplayString() {
        if (!isKnown()) {
            // An unknown line hides the column, even when the column is positive.
            return file;
        }
        return column > 0 ? file + ":" + line + ":" + column : file + ":" + line;
    }
}
