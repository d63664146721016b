package io.github.cydebex.javafv.e2e;

/**
 * Detail levels for E2E test reports.
 *
 * <p>Controls how much information is included in reports.
 */
public enum DetailLevel {
    /**
     * Summary-only reporting - essential metrics only.
     */
    SUMMARY,

    /**
     * Detailed reporting including warnings and errors.
     */
    DETAILED,

    /**
     * Verbose reporting with full context.
     */
    VERBOSE
}
