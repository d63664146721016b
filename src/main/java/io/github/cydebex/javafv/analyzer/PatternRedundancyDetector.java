package io.github.cydebex.javafv.analyzer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects redundant pattern cases: a repeat of an earlier case (same pattern shape and same
 * guard, binding names ignored) and any case after an unguarded unnamed pattern {@code _},
 * which already matched everything.
 *
 * <p>Wider-type dominance ({@code Object o} before {@code String s}) is reported by
 * {@link PatternDominanceChecker}.</p>
 */
final class PatternRedundancyDetector {

    private static final Logger LOGGER = LoggerFactory.getLogger(PatternRedundancyDetector.class);

    /**
     * Detects redundant cases in one switch.
     *
     * @param cases the cases in source order
     * @return one violation per redundant case
     */
    @NonNull List<RedundancyViolation> detect(@NonNull List<PatternCaseInfo> cases) {
        Objects.requireNonNull(cases, "cases");
        List<RedundancyViolation> violations = new ArrayList<>();
        // putIfAbsent keeps the first case for each signature, so every later duplicate is
        // reported against that first case.
        Map<String, PatternCaseInfo> seen = new HashMap<>();
        @Nullable PatternCaseInfo catchAll = null;
        for (PatternCaseInfo caseInfo : cases) {
            // After an unguarded _, every case except a plain "case null" is reported, including
            // default and constants.
            if (catchAll != null && caseInfo.labelKind() != PatternCaseInfo.CaseLabelKind.NULL) {
                violations.add(new RedundancyViolation(caseInfo.caseIndex(), String.format(
                        "Case %d (%s) is unreachable after the unnamed pattern in case %d",
                        caseInfo.caseIndex(), PatternDominanceChecker.describe(caseInfo), catchAll.caseIndex())));
                // Unreachable cases are never registered, so a duplicate after _ is reported only
                // as unreachable.
                continue;
            }
            String key = signature(caseInfo);
            if (key != null) {
                PatternCaseInfo first = seen.putIfAbsent(key, caseInfo);
                if (first != null) {
                    violations.add(new RedundancyViolation(caseInfo.caseIndex(), String.format(
                            "Case %d (%s) duplicates case %d and is redundant",
                            caseInfo.caseIndex(), PatternDominanceChecker.describe(caseInfo), first.caseIndex())));
                    continue;
                }
            }
            // A guarded _ never becomes the catch-all. A guard of exactly "true" counts as no
            // guard, as in PatternDominanceChecker.
            if (caseInfo.labelKind() == PatternCaseInfo.CaseLabelKind.UNNAMED_PATTERN
                    && (!caseInfo.hasGuard() || "true".equals(caseInfo.guardExpression()))) {
                catchAll = caseInfo;
            }
        }
        LOGGER.debug("Redundancy check over {} cases: {} violations", cases.size(), violations.size());
        return violations;
    }

    /**
     * Shape of a pattern case without binding names, or null for non-pattern labels.
     */
    private static @Nullable String signature(PatternCaseInfo caseInfo) {
        // Guard text is compared literally, so "a>b" and "a > b" differ. A "true" guard and no
        // guard also give different signatures.
        String guard = caseInfo.hasGuard() ? " when " + caseInfo.guardExpression() : "";
        return switch (caseInfo.labelKind()) {
            case TYPE_PATTERN -> "type:" + PatternDominanceChecker.simpleName(caseInfo.patternTypeName()) + guard;
            // Without a pattern tree only the record type is used, so two such cases of one record
            // with the same guard count as duplicates.
            case RECORD_PATTERN -> caseInfo.recordPattern() != null
                    ? "record:" + shape(caseInfo.recordPattern()) + guard
                    : "record:" + PatternDominanceChecker.simpleName(caseInfo.patternTypeName()) + guard;
            case UNNAMED_PATTERN -> "_" + guard;
            default -> null;
        };
    }

    /**
     * Binding names never appear in a shape, so Point(int x, int y) and Point(int a, int b) give
     * the same string.
     */
    private static String shape(RecordPatternInfo pattern) {
        if (pattern.isWildcard()) {
            return "_";
        }
        String type = PatternDominanceChecker.simpleName(pattern.recordTypeName());
        if (pattern.isBinding()) {
            return type;
        }
        List<String> components = new ArrayList<>();
        for (RecordPatternInfo component : pattern.componentPatterns()) {
            components.add(shape(component));
        }
        return type + "(" + String.join(",", components) + ")";
    }
}
