package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.Tree;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A finding reported by one of the analyzers.
 *
 * <p>A diagnostic carries a severity, a message and, when known, the kind of the tree it was
 * found on and its source position. The message is kept verbatim: its prefix (for example
 * {@code [SPATIAL]}, {@code [PINNING-HIGH]} or {@code [javafv/EXC-01]}) is parsed downstream to
 * infer the analysis phase and the error code.</p>
 *
 * <p>Position values follow javac: a line or column of {@code 0} or below (javac's
 * {@code NOPOS} is {@code -1}) means that no position is known. A diagnostic built without a
 * position has line and column {@code 0}.</p>
 *
 * <p>Instances are immutable and built with {@link #builder(Severity, String)}.</p>
 */
public final class AnalysisDiagnostic {

    /**
     * Severity of a diagnostic.
     */
    public enum Severity {
        /** A definite fault. */
        ERROR,
        /** A possible fault. */
        WARNING,
        /** Information only. */
        INFO
    }

    private final Severity severity;
    private final String message;
    private final Tree.@Nullable Kind nodeKind;
    /**
     * Long, to match javac's getLineNumber and getColumnNumber. If never set, line and column stay
     * 0, meaning unknown.
     */
    private final long line;
    private final long column;
    private final @Nullable String sourceFile;

    /**
     * Values are copied, so a builder reused after build does not change diagnostics already
     * built.
     */
    private AnalysisDiagnostic(@NonNull final Builder builder) {
        this.severity = builder.severity;
        this.message = builder.message;
        this.nodeKind = builder.nodeKind;
        this.line = builder.line;
        this.column = builder.column;
        this.sourceFile = builder.sourceFile;
    }

    /**
     * Starts a diagnostic.
     *
     * @param severity the severity
     * @param message the message, kept verbatim
     * @return a new builder
     * @throws NullPointerException if severity or message is null
     */
    public static @NonNull Builder builder(@NonNull final Severity severity, @NonNull final String message) {
        return new Builder(severity, message);
    }

    /**
     * Returns the severity.
     *
     * @return the severity
     */
    public @NonNull Severity getSeverity() {
        return severity;
    }

    /**
     * Returns the message as given to the builder.
     *
     * @return the message
     */
    public @NonNull String getMessage() {
        return message;
    }

    /**
     * Returns the kind of tree the diagnostic was reported on.
     *
     * @return the tree kind, or null if not set
     */
    public Tree.@Nullable Kind getNodeKind() {
        return nodeKind;
    }

    /**
     * Returns the 1-based line, or a value of 0 or below when unknown.
     *
     * @return the line
     */
    public long getLine() {
        return line;
    }

    /**
     * Returns the 1-based column, or a value of 0 or below when unknown.
     *
     * @return the column
     */
    public long getColumn() {
        return column;
    }

    /**
     * Returns the source file the diagnostic belongs to.
     *
     * @return the source file, or null if not set
     */
    public @Nullable String getSourceFile() {
        return sourceFile;
    }

    /**
     * Returns a one-line form for console output, e.g. {@code [ERROR] Foo.java:12:5: message}.
     *
     * <p>Parts that are not known are left out: without a file the position follows the severity
     * directly, and without a line no position is printed.</p>
     *
     * @return the console line
     */
    public @NonNull String toConsoleString() {
        StringBuilder sb = new StringBuilder();
        sb.append('[').append(severity).append("] ");
        boolean located = false;
        if (sourceFile != null) {
            sb.append(sourceFile);
            located = true;
        }
        if (line > 0) {
            sb.append(located ? ":" : "line ").append(line);
            // A column is printed only together with a known line. A column without a line is
            // dropped.
            if (column > 0) {
                sb.append(':').append(column);
            }
            located = true;
        }
        if (located) {
            sb.append(": ");
        }
        return sb.append(message).toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // The class is final, so instanceof keeps equals symmetric.
        if (!(o instanceof AnalysisDiagnostic)) {
            return false;
        }
        final AnalysisDiagnostic that = (AnalysisDiagnostic) o;
        // Every field takes part. Severity and nodeKind are enums, so == is enough, and message is
        // never null.
        return line == that.line
                && column == that.column
                && severity == that.severity
                && message.equals(that.message)
                && nodeKind == that.nodeKind
                && Objects.equals(sourceFile, that.sourceFile);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal diagnostics hash alike.
        return Objects.hash(severity, message, nodeKind, line, column, sourceFile);
    }

    @Override
    public String toString() {
        return "AnalysisDiagnostic{" + severity + ", '" + message + "', kind=" + nodeKind
                + ", line=" + line + ", column=" + column + ", file=" + sourceFile + '}';
    }

    /**
     * Builder for {@link AnalysisDiagnostic}.
     */
    public static final class Builder {
        private final Severity severity;
        private final String message;
        private Tree.@Nullable Kind nodeKind;
        private long line;
        private long column;
        private @Nullable String sourceFile;

        private Builder(@NonNull final Severity severity, @NonNull final String message) {
            this.severity = Objects.requireNonNull(severity, "severity must not be null");
            this.message = Objects.requireNonNull(message, "message must not be null");
        }

        /**
         * Sets the kind of the tree the finding belongs to.
         *
         * @param kind the tree kind (may be null)
         * @return this builder
         */
        public @NonNull Builder nodeKind(final Tree.@Nullable Kind kind) {
            this.nodeKind = kind;
            return this;
        }

        /**
         * Sets the line (javac's {@code getLineNumber()}; {@code -1} means unknown).
         *
         * @param line the line
         * @return this builder
         */
        public @NonNull Builder line(final long line) {
            this.line = line;
            return this;
        }

        /**
         * Sets the column (javac's {@code getColumnNumber()}; {@code -1} means unknown).
         *
         * @param column the column
         * @return this builder
         */
        public @NonNull Builder column(final long column) {
            this.column = column;
            return this;
        }

        /**
         * Sets the source file.
         *
         * @param sourceFile the file path or name (may be null)
         * @return this builder
         */
        public @NonNull Builder sourceFile(final @Nullable String sourceFile) {
            this.sourceFile = sourceFile;
            return this;
        }

        /**
         * Builds the diagnostic; the builder may be reused.
         *
         * @return a new diagnostic
         */
        public @NonNull AnalysisDiagnostic build() {
            // Each call takes the builder's current values, so two builds with a change in between
            // give two different diagnostics.
            return new AnalysisDiagnostic(this);
        }
    }
}
