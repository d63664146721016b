package io.github.cydebex.javafv.cli;

import io.github.cydebex.javafv.solver.VerificationStatus;

import java.util.Locale;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Verdict of a benchmark program: expected (from {@link VerdictManifest}) or actual (from the
 * voted solver status).
 */
public enum BenchmarkVerdict {
    /** The program's verification conditions hold. */
    SAFE,
    /** The program violates a verification condition. */
    UNSAFE,
    /** No verdict: no expectation given, or the solvers gave no definite answer. */
    UNKNOWN;

    /**
     * Parses an {@code @expected} tag or a manifest value, case-insensitively after trimming.
     * The SV-COMP synonyms {@code true} and {@code false} mean SAFE and UNSAFE.
     * Never throws: null or unrecognised text gives {@link #UNKNOWN}.
     *
     * @param tag the tag text
     * @return the verdict
     */
    public static @NonNull BenchmarkVerdict fromExpectedTag(@Nullable String tag) {
        if (tag == null) {
            return UNKNOWN;
        }
        // Case folding with Locale.ROOT does not depend on the default locale. For example, " true
        // " becomes "TRUE" and gives SAFE.
        return switch (tag.trim().toUpperCase(Locale.ROOT)) {
            case "SAFE", "TRUE" -> SAFE;
            case "UNSAFE", "FALSE" -> UNSAFE;
            default -> UNKNOWN;
        };
    }

    /**
     * Maps a voted solver status to a verdict: PROVED is SAFE, FAILED is UNSAFE, anything else
     * (TIMEOUT, UNKNOWN, SYNTAX_ERROR) is UNKNOWN.
     *
     * @param status the voted status
     * @return the verdict
     */
    public static @NonNull BenchmarkVerdict fromStatus(@NonNull VerificationStatus status) {
        // The switch covers every status and has no default. A new VerificationStatus constant
        // then fails compilation here until it is mapped.
        return switch (status) {
            case PROVED -> SAFE;
            case FAILED -> UNSAFE;
            case TIMEOUT, UNKNOWN, SYNTAX_ERROR -> UNKNOWN;
        };
    }
}
