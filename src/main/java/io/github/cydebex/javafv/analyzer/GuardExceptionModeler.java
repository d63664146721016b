package io.github.cydebex.javafv.analyzer;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyzes guard predicates for exception-throwing potential.
 *
 * <p>Determines whether guard predicates can throw exceptions and classifies
 * the exception types.
 *
 * <p>Classification strategy:
 * <ul>
 *   <li>Simple expressions (comparisons, instanceof) → NONE</li>
 *   <li>Method calls → UNKNOWN (may throw anything)</li>
 *   <li>Arithmetic operations → UNCHECKED (potential ArithmeticException)</li>
 * </ul>
 *
 * <p>Conservative approach: when uncertain, classify as UNKNOWN.
 */
final class GuardExceptionModeler {

    private static final Logger LOGGER = LoggerFactory.getLogger(GuardExceptionModeler.class);

    // Guards that may potentially invoke methods (conservative estimation)
    private static final Pattern METHOD_CALL_PATTERN = Pattern.compile("\\w+\\(");

    // Arithmetic operators that may throw ArithmeticException (division by zero, modulo)
    private static final Pattern ARITHMETIC_THROW_PATTERN = Pattern.compile("[/%]");

    /**
     * Analyzes a list of pattern cases for guard exception info.
     *
     * @param cases list of pattern case information
     * @return a list of guard exception info (one per case)
     */
    @NonNull
    List<GuardExceptionInfo> analyze(@NonNull List<PatternCaseInfo> cases) {
        // An empty list gives an empty result; the output has one entry per case, in the same
        // order.
        Objects.requireNonNull(cases, "cases");

        return cases.stream()
            .map(this::analyzeGuard)
            .toList();
    }

    /**
     * Analyzes a single case for guard exception information.
     *
     * @param caseInfo the pattern case
     * @return guard exception information
     */
    @NonNull
    private GuardExceptionInfo analyzeGuard(@NonNull PatternCaseInfo caseInfo) {
        // No guard → no exceptions
        if (!caseInfo.hasGuard() || caseInfo.guardExpression() == null) {
            // Both a false hasGuard and a null expression are treated as "no guard", so an
            // inconsistent PatternCaseInfo cannot cause an NPE below.
            LOGGER.debug("Case {} has no guard, skipping exception analysis", caseInfo.caseIndex());
            return new GuardExceptionInfo(
                caseInfo.caseIndex(),
                false,
                GuardExceptionInfo.ExceptionKind.NONE,
                ""
            );
        }

        String guard = caseInfo.guardExpression();
        LOGGER.debug("Analyzing guard expression for case {}: '{}'", caseInfo.caseIndex(), guard);

        // Check for method calls (conservative - can throw anything)
        if (METHOD_CALL_PATTERN.matcher(guard).find()) {
            LOGGER.debug("Guard contains method call, marking as potentially throwing (UNKNOWN)");
            return new GuardExceptionInfo(
                caseInfo.caseIndex(),
                true,
                GuardExceptionInfo.ExceptionKind.UNKNOWN,
                "Guard contains method call that may throw"
            );
        }

        // Check for arithmetic operations (may throw ArithmeticException)
        if (ARITHMETIC_THROW_PATTERN.matcher(guard).find()) {
            LOGGER.debug("Guard contains arithmetic operation, marking as potentially throwing (UNCHECKED)");
            return new GuardExceptionInfo(
                caseInfo.caseIndex(),
                true,
                GuardExceptionInfo.ExceptionKind.UNCHECKED,
                "Guard contains arithmetic operation that may throw ArithmeticException"
            );
        }

        // Simple guards (comparisons, equality) cannot throw
        LOGGER.debug("Guard is simple expression, no throw potential");
        // The fallback treats everything else as non-throwing, including field dereferences such
        // as a.b that could throw NullPointerException.
        return new GuardExceptionInfo(
            caseInfo.caseIndex(),
            false,
            GuardExceptionInfo.ExceptionKind.NONE,
            ""
        );
    }
}
