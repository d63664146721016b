package io.github.cydebex.javafv.analyzer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyzes null handling in pattern switches.
 *
 * <p>This class determines whether a pattern switch properly handles all possible
 * selector values, including null. Per JEP 441: "switch throws NullPointerException
 * if the selector expression evaluates to null, unless there is a case null."
 *
 * <p>Key rules from JEP 441:
 * <ul>
 *   <li>Explicit {@code case null} must be present for nullable types</li>
 *   <li>Default case does NOT handle null in pattern switches</li>
 *   <li>Primitive types can never be null (no check needed)</li>
 *   <li>Unconditional type patterns match null (but still need explicit handling)</li>
 * </ul>
 *
 * <p>Example:
 * <pre>{@code
 * // REQUIRED - handles null explicitly
 * switch (obj) {
 *     case null -> handleNull();
 *     case String s -> handleString(s);
 *     default -> handleOther();
 * }
 *
 * // ERROR - default does NOT match null in pattern switches
 * switch (obj) {
 *     case String s -> handleString(s);
 *     default -> handleOther();  // NPE still thrown if obj == null
 * }
 * }</pre>
 *
 * @see PatternSwitchInfo
 * @see NullPatternResult
 */
final class NullPatternAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(NullPatternAnalyzer.class);

    /**
     * Primitive types that can never be null and thus don't require null checks.
     */
    private static final Set<String> PRIMITIVE_TYPES = Set.of(
        "byte", "short", "int", "long", "float", "double", "boolean", "char"
    );

    /**
     * Analyzes null handling in a pattern switch.
     *
     * <p>The analysis proceeds through the following steps:
     * <ol>
     *   <li>Primitive types - null is impossible, return NOT_NEEDED</li>
     *   <li>Explicit {@code case null} - return EXPLICIT_NULL_CASE</li>
     *   <li>Combined {@code case null, default} - return NULL_DEFAULT_COMBINED</li>
     *   <li>Total type pattern ({@code case Type t} where Type == selectorType) -
     *       null matches but still requires explicit {@code case null} for NullPointerException</li>
     *   <li>Default case only - ERROR (default does NOT match null per JEP 441)</li>
     *   <li>No null handling - ERROR</li>
     * </ol>
     *
     * @param switchInfo the switch info to analyze
     * @return analysis result
     * @throws NullPointerException if switchInfo is null
     */
    @NonNull
    NullPatternResult analyze(@NonNull final PatternSwitchInfo switchInfo) {
        Objects.requireNonNull(switchInfo, "switchInfo");

        final String selectorType = switchInfo.selectorTypeName();

        LOGGER.debug("Analyzing null handling for switch with selector type '{}'", selectorType);

        // 1. Primitive types can never be null - no null check needed
        if (PRIMITIVE_TYPES.contains(selectorType)) {
            LOGGER.debug("Selector type '{}' is primitive, null handling not needed", selectorType);
            return new NullPatternResult(true, NullPatternResult.NullHandlingKind.NOT_NEEDED, List.of());
        }

        // 2. Scan cases for explicit null handling
        for (final PatternCaseInfo caseInfo : switchInfo.cases()) {
            // The first null label found ends the scan, so a later label never changes the
            // outcome.
            if (caseInfo.labelKind() == PatternCaseInfo.CaseLabelKind.NULL) {
                LOGGER.debug("Found explicit case null at index {}", caseInfo.caseIndex());
                return new NullPatternResult(true, NullPatternResult.NullHandlingKind.EXPLICIT_NULL_CASE, List.of());
            }
            if (caseInfo.labelKind() == PatternCaseInfo.CaseLabelKind.NULL_DEFAULT) {
                LOGGER.debug("Found case null, default at index {}", caseInfo.caseIndex());
                return new NullPatternResult(true, NullPatternResult.NullHandlingKind.NULL_DEFAULT_COMBINED, List.of());
            }
        }

        // 3. Check for total type pattern: case Type t where Type == selectorType
        //    Total patterns match null but per JEP 441, null still throws NPE unless explicit case null
        final List<String> errors = new ArrayList<>();
        // The checks below can stack up: a switch that has both a total pattern and a default gets
        // two errors.
        final boolean hasTotalPattern = hasTotalTypePattern(switchInfo);

        if (hasTotalPattern) {
            LOGGER.debug("Total type pattern found without null handling");
            errors.add("Exhaustive type patterns must still handle null explicitly. " +
                       "Add 'case null' before type pattern cases.");
        }

        // 4. Default case does NOT handle null in pattern switches (per JEP 441)
        if (switchInfo.hasDefaultCase()) {
            LOGGER.debug("Default case present but does not handle null per JEP 441");
            errors.add("Default case does not handle null in pattern switches (JEP 441). " +
                       "Add explicit 'case null' or 'case null, default'.");
        } else if (!hasTotalPattern) {
            // 5. No null handling at all for a nullable type
            LOGGER.debug("No default and no null handling for selector type '{}'", selectorType);
            errors.add("No null handling for nullable selector type '" + selectorType +
                       "'. Add 'case null' to handle null values.");
        }

        // Every path that reaches this point returns at least one error.
        return new NullPatternResult(false, NullPatternResult.NullHandlingKind.NOT_HANDLED, errors);
    }

    /**
     * Checks for total type pattern: {@code case Type t} where type matches selector type exactly.
     *
     * <p>Total patterns match all non-null values of the selector type and its subtypes.
     * Per JEP 441, even total patterns still need explicit null handling for NPE.
     *
     * @param switchInfo the switch info
     * @return true if a total type pattern exists (case Type t where Type == selectorType)
     */
    private boolean hasTotalTypePattern(@NonNull final PatternSwitchInfo switchInfo) {
        final String selectorType = switchInfo.selectorTypeName();

        for (final PatternCaseInfo caseInfo : switchInfo.cases()) {
            if (caseInfo.labelKind() == PatternCaseInfo.CaseLabelKind.TYPE_PATTERN) {
                // Check for unconditional total type pattern (no guard)
                if (!caseInfo.hasGuard() &&
                    selectorType.equals(caseInfo.patternTypeName())) {
                    return true;
                }
            }
        }

        return false;
    }
}
