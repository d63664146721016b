package io.github.cydebex.javafv.smtlib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A generated SMT-LIB 2 script for one method or loop, with the metadata gathered while it was
 * built: the logic, the declared variables, and the source location of each named assertion.
 *
 * <p>Instances are built with {@link #builder(String, String)} and are immutable.
 */
public final class SmtLibFile {

    /** Matches an {@code (assert} command, allowing whitespace after the parenthesis. */
    private static final Pattern ASSERT_COMMAND = Pattern.compile("\\(\\s*assert(?=[\\s(])");

    private final String methodName;
    private final String className;
    private final String logic;
    private final List<String> declaredVariables;
    private final Map<String, SourceLocation> assertionLocations;
    private final String content;
    private final int assertionCount;

    private SmtLibFile(@NonNull final Builder builder) {
        this.methodName = builder.methodName;
        this.className = builder.className;
        this.logic = builder.logic;
        // Copied so later builder calls do not change this file. The copy is unmodifiable.
        this.declaredVariables = List.copyOf(builder.declaredVariables);
        // The LinkedHashMap copy keeps insertion order and cuts the link to the builder, and the
        // wrapper blocks changes. Getters return these views directly.
        this.assertionLocations = java.util.Collections.unmodifiableMap(
            new LinkedHashMap<>(builder.assertionLocations));
        this.content = builder.content;
        // Counted once at build time from the final content. Empty content gives 0.
        this.assertionCount = countAssertions(builder.content);
    }

    /**
     * Starts building the script of a method.
     *
     * @param methodName the method the script verifies
     * @param className the enclosing class
     * @return a new builder
     */
    public static @NonNull Builder builder(@NonNull final String methodName,
                                           @NonNull final String className) {
        return new Builder(methodName, className);
    }

    /** @return the method the script verifies */
    public @NonNull String getMethodName() {
        return methodName;
    }

    /** @return the enclosing class of the method */
    public @NonNull String getClassName() {
        return className;
    }

    /** @return the SMT-LIB logic, or the empty string when none was set */
    public @NonNull String getLogic() {
        return logic;
    }

    /** @return the declared variable names, in declaration order */
    public @NonNull List<String> getDeclaredVariables() {
        return declaredVariables;
    }

    /** @return the source location of each named assertion, in insertion order */
    public @NonNull Map<String, SourceLocation> getAssertionLocations() {
        return assertionLocations;
    }

    /**
     * Returns the whole SMT-LIB script.
     *
     * @return the script text, never null (empty if no content was set)
     */
    public @NonNull String getContent() {
        return content;
    }

    /**
     * Returns the number of {@code (assert ...)} commands in the script. Text inside
     * {@code ;} comments and string literals is not counted.
     *
     * @return the number of assertions
     */
    public int getAssertionCount() {
        return assertionCount;
    }

    /**
     * Comments are stripped one line at a time because a ";" comment ends at the line break. "\R"
     * matches any line break. The added '\n' keeps lines apart and lets a trailing "(assert" meet
     * the lookahead. For example, "(assert (> x 0)) ; (assert y)" counts 1. "(assert-soft" and
     * "(assertion" never match, because the character after "assert" must be whitespace or '('.
     */
    private static int countAssertions(@NonNull final String content) {
        final StringBuilder code = new StringBuilder(content.length());
        for (String line : content.split("\\R")) {
            code.append(stripComment(line)).append('\n');
        }
        int count = 0;
        final Matcher m = ASSERT_COMMAND.matcher(code);
        while (m.find()) {
            count++;
        }
        return count;
    }

    /** Removes a trailing {@code ;} comment, ignoring semicolons inside string literals. */
    private static @NonNull String stripComment(@NonNull final String line) {
        // The string state starts over on each line.
        boolean inString = false;
        final StringBuilder sb = new StringBuilder(line.length());
        for (int i = 0; i < line.length(); i++) {
            final char c = line.charAt(i);
            // The quote and the string's contents are dropped, so neither ';' nor "(assert" inside
            // a literal counts. An SMT-LIB escaped quote "" toggles twice and stays inside the
            // string.
            if (c == '"') {
                inString = !inString;
                continue;
            }
            if (inString) {
                continue;
            }
            if (c == ';') {
                break;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "SmtLibFile[" + className + "." + methodName + ", " + assertionCount + " assertions]";
    }

    /**
     * Source position of a named assertion.
     *
     * @param line 1-based line
     * @param column 1-based column
     * @param fileName source file name
     */
    public record SourceLocation(int line, int column, @NonNull String fileName) {
        /** Validates the file name. */
        public SourceLocation {
            Objects.requireNonNull(fileName, "fileName");
        }
    }

    /**
     * Builder for {@link SmtLibFile}. Not thread-safe.
     */
    public static final class Builder {
        private final String methodName;
        private final String className;
        /**
         * Logic and content default to "" so the getters never return null.
         */
        private String logic = "";
        private final List<String> declaredVariables = new ArrayList<>();
        private final Map<String, SourceLocation> assertionLocations = new LinkedHashMap<>();
        private String content = "";

        private Builder(@NonNull final String methodName, @NonNull final String className) {
            this.methodName = Objects.requireNonNull(methodName, "methodName");
            this.className = Objects.requireNonNull(className, "className");
        }

        /**
         * Sets the SMT-LIB logic.
         *
         * @param logic the logic name, e.g. {@code QF_AUFLIA}
         * @return this builder
         */
        public @NonNull Builder setLogic(@NonNull final String logic) {
            this.logic = Objects.requireNonNull(logic, "logic");
            return this;
        }

        /**
         * Records a declared variable.
         *
         * @param name the variable name
         * @return this builder
         */
        public @NonNull Builder addDeclaredVariable(@NonNull final String name) {
            declaredVariables.add(Objects.requireNonNull(name, "name"));
            return this;
        }

        /**
         * Records the source location of a named assertion; a later location for the same name
         * replaces the earlier one.
         *
         * @param assertionName the {@code :named} label
         * @param location the source location
         * @return this builder
         */
        public @NonNull Builder addAssertionLocation(@NonNull final String assertionName,
                                                     @NonNull final SourceLocation location) {
            // Re-putting an existing name replaces its location but keeps the name's first
            // insertion position in iteration order.
            assertionLocations.put(Objects.requireNonNull(assertionName, "assertionName"),
                Objects.requireNonNull(location, "location"));
            return this;
        }

        /**
         * Sets the script text.
         *
         * @param smtText the complete SMT-LIB script
         * @return this builder
         */
        public @NonNull Builder setContent(@NonNull final String smtText) {
            this.content = Objects.requireNonNull(smtText, "smtText");
            return this;
        }

        /**
         * Builds the file.
         *
         * @return the immutable file
         */
        public @NonNull SmtLibFile build() {
            return new SmtLibFile(this);
        }
    }
}
