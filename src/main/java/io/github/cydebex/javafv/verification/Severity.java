package io.github.cydebex.javafv.verification;

/**
 * Severity of a verification warning or diagnostic.
 *
 * <p>The constants are declared in ascending order of severity, so the natural (ordinal) order
 * sorts {@link #INFO} first and {@link #ERROR} last; {@link #getLevel()} gives the same order as
 * a number.
 *
 * @see Warning
 * @see AggregatedWarning
 */
public enum Severity {
    /** Informational note; verification is unaffected. */
    INFO(0),

    /** Possible problem or loss of precision; verification continues. */
    WARNING(1),

    /** Definite problem; the verification result is not trustworthy. */
    ERROR(2);

    /**
     * Levels follow the declaration order, so comparing levels and comparing constants give the
     * same result. A new constant must keep both in step.
     */
    private final int level;

    Severity(final int level) {
        this.level = level;
    }

    /**
     * Returns the numeric level: INFO &lt; WARNING &lt; ERROR.
     *
     * @return the level, higher meaning more severe
     */
    public int getLevel() {
        return level;
    }
}
