package io.github.cydebex.javafv.analyzer;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * One case of a pattern switch.
 *
 * @param caseIndex position of the case in its switch, unique per switch (results are keyed by it)
 * @param labelKind what the case label matches
 * @param patternTypeName the type tested by a type or record pattern, null otherwise
 * @param bindings the variables the case binds, in order
 * @param hasGuard whether the case has a {@code when} guard
 * @param guardExpression the source text of the guard, null without a guard; {@code "true"} is an
 *     always-true guard
 * @param recordPattern the record pattern tree of a {@link CaseLabelKind#RECORD_PATTERN} case,
 *     null otherwise
 */
public record PatternCaseInfo(
        int caseIndex,
        @NonNull CaseLabelKind labelKind,
        @Nullable String patternTypeName,
        @NonNull List<PatternBindingInfo> bindings,
        boolean hasGuard,
        @Nullable String guardExpression,
        @Nullable RecordPatternInfo recordPattern) {

    /**
     * What a case label matches.
     */
    public enum CaseLabelKind {
        /** A type pattern, e.g. {@code case String s}. */
        TYPE_PATTERN,
        /** A record pattern, e.g. {@code case Point(int x, int y)}. */
        RECORD_PATTERN,
        /** The unnamed pattern, {@code case _}. */
        UNNAMED_PATTERN,
        /** A constant label, e.g. {@code case 1} or an enum constant. */
        CONSTANT,
        /** {@code case null}. */
        NULL,
        /** {@code case null, default}. */
        NULL_DEFAULT,
        /** {@code default}. */
        DEFAULT
    }

    /**
     * @param caseIndex the case index (must not be negative)
     * @param labelKind the label kind (must not be null)
     * @param patternTypeName the tested type
     * @param bindings the bindings (copied; must not be null)
     * @param hasGuard whether a guard is present
     * @param guardExpression the guard text
     * @param recordPattern the record pattern
     */
    public PatternCaseInfo {
        // Zero is allowed and is the first case. Only the index, labelKind and bindings are
        // checked here. A guardExpression without hasGuard, or a missing recordPattern on a
        // RECORD_PATTERN case, passes through unchecked.
        if (caseIndex < 0) {
            throw new IllegalArgumentException("caseIndex must not be negative: " + caseIndex);
        }
        Objects.requireNonNull(labelKind, "labelKind must not be null");
        // List.copyOf also rejects null elements and returns an unmodifiable list, so later
        // changes to the caller's list never reach this record.
        bindings = List.copyOf(Objects.requireNonNull(bindings, "bindings must not be null"));
    }
}
