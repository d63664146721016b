package io.github.cydebex.javafv.lsp.codelens;

import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;
import io.github.cydebex.javafv.analyzer.MethodSummary;
import io.github.cydebex.javafv.lsp.analysis.AnalysisTier;
import io.github.cydebex.javafv.lsp.analysis.TieredAnalysisResult;

import java.util.Objects;

/**
 * Static utility for resolving a {@link VerificationStatus} from a {@link TieredAnalysisResult}.
 *
 * <p>All logic is pure (no I/O, no side effects) — the class has no fields and
 * no instances.
 *
 * <h3>Resolution rules (in priority order)</h3>
 * <ol>
 *   <li>If {@link TieredAnalysisResult#deepestTier()} is {@link AnalysisTier#SYNTAX_ONLY} →
 *       {@link VerificationStatus#NOT_ANALYZED}.</li>
 *   <li>If the method is absent from {@link TieredAnalysisResult#methodSummaries()} →
 *       {@link VerificationStatus#NOT_ANALYZED}.</li>
 *   <li>If any {@link AnalysisDiagnostic} in {@code contractDiagnostics} has
 *       {@code Severity.ERROR} and its message contains {@code methodName} →
 *       {@link VerificationStatus#FAILED}.</li>
 *   <li>Else if {@link TieredAnalysisResult#deepestTier()} ordinal &ge;
 *       {@link AnalysisTier#FAST_SMT} ordinal → {@link VerificationStatus#PROVEN}.</li>
 *   <li>Else → {@link VerificationStatus#UNKNOWN}.</li>
 * </ol>
 *
 * <p>Tier comparison uses ordinal arithmetic rather than a {@code switch} on
 * {@link AnalysisTier} enum constants.
 *
 * @see VerificationStatus
 */
public final class VerificationStatusResolver {

    private VerificationStatusResolver() {
        // utility class — no instances
    }

    /**
     * Resolves the {@link VerificationStatus} for {@code methodName} based on {@code result}.
     *
     * @param methodName  the simple or class-qualified method name to query
     *                    (e.g., {@code "transfer"} or {@code "BankAccount.transfer"})
     * @param result      the current tiered analysis result
     * @return the resolved verification status for the method
     * @throws NullPointerException if either argument is {@code null}
     */
    public static VerificationStatus resolveStatus(
            final String methodName,
            final TieredAnalysisResult result) {

        Objects.requireNonNull(methodName, "methodName must not be null");
        Objects.requireNonNull(result, "result must not be null");

        // Rule 0: if we only have SYNTAX_ONLY results, show NOT_ANALYZED regardless of other rules
        if (result.deepestTier() == AnalysisTier.SYNTAX_ONLY) {
            return VerificationStatus.NOT_ANALYZED;
        }

        // Rule 1: method must be tracked for any meaningful status
        final MethodSummary summary = result.methodSummaries().get(methodName);
        if (summary == null) {
            return VerificationStatus.NOT_ANALYZED;
        }

        // Rule 2: any ERROR-severity contract diagnostic for this method → FAILED
        for (final AnalysisDiagnostic diag : result.contractDiagnostics()) {
            if (isErrorSeverity(diag) && mentionsMethod(diag, methodName)) {
                return VerificationStatus.FAILED;
            }
        }

        // Rule 3: FAST_SMT or deeper analysis completed without errors → PROVEN
        if (result.deepestTier().ordinal() >= AnalysisTier.FAST_SMT.ordinal()) {
            return VerificationStatus.PROVEN;
        }

        // Rule 4: tiers below FAST_SMT → UNKNOWN
        return VerificationStatus.UNKNOWN;
    }

    // ---- private helpers ----

    private static boolean isErrorSeverity(final AnalysisDiagnostic diag) {
        return diag.getSeverity() == AnalysisDiagnostic.Severity.ERROR;
    }

    private static boolean mentionsMethod(final AnalysisDiagnostic diag, final String methodName) {
        final String message = diag.getMessage();
        // Diagnostics without a message never count against a method.
        return message != null && message.contains(methodName);
    }
}
