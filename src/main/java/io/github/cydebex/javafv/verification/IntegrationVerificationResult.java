/*
 * Collects the outcome of checking feature pairings for one verification unit: a pass flag, the
 * issues found, and the names of the pairings checked. The lists are copied into unmodifiable form
 * at construction, and every query, filter and text form is derived from them on each call. The
 * passed flag is stored as given and is not recomputed from issue severities, so summarize and
 * report print it independently of any ERROR issues.
 */
package io.github.cydebex.javafv.verification;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

public record IntegrationVerificationResult(
    boolean passed,
    @NonNull List<IntegrationIssue> issues,
    @NonNull VerificationUnit verificationUnit,
    @NonNull List<String> verifiedCombinations
) {
    /**
     * A shared result that passed, with no issues and no combinations.
     */
    public static final IntegrationVerificationResult EMPTY =
        new IntegrationVerificationResult(true, List.of(), VerificationUnit.empty(""), List.of());

    public IntegrationVerificationResult {
        Objects.requireNonNull(issues, "issues must not be null");
        Objects.requireNonNull(verificationUnit, "verificationUnit must not be null");
        Objects.requireNonNull(verifiedCombinations, "verifiedCombinations must not be null");
        // Unmodifiable copies keep later changes to the caller's lists out of this result. The
        // verification unit is stored as passed in.
        issues = List.copyOf(issues);
        verifiedCombinations = List.copyOf(verifiedCombinations);
    }

    public boolean hasErrors() {
        return issues.stream().anyMatch(i -> i.severity() == Severity.ERROR);
    }

    public boolean hasWarnings() {
        return issues.stream().anyMatch(i -> i.severity() == Severity.WARNING);
    }

    public int issueCount() {
        return issues.size();
    }

    public int combinationCount() {
        return verifiedCombinations.size();
    }
    /**
     * Keeps the issues in their original order. errors, warnings and infos below are thin wrappers
     * over this method.
     */
    public @NonNull List<IntegrationIssue> issuesBySeverity(@NonNull Severity severity) {
        Objects.requireNonNull(severity, "severity must not be null");
        return issues.stream()
            .filter(i -> i.severity() == severity)
            .toList();
    }

    /**
     * Matching uses String.equals, so it is exact and case-sensitive. The feature and phase
     * filters below work the same way.
     */
    public @NonNull List<IntegrationIssue> filterByCategory(@NonNull String category) {
        Objects.requireNonNull(category, "category must not be null");
        return issues.stream()
            .filter(i -> i.category().equals(category))
            .toList();
    }

    public @NonNull List<IntegrationIssue> filterByV1Feature(@NonNull String v1Feature) {
        Objects.requireNonNull(v1Feature, "v1Feature must not be null");
        return issues.stream()
            .filter(i -> i.v1Feature().equals(v1Feature))
            .toList();
    }

    public @NonNull List<IntegrationIssue> filterByV2Phase(@NonNull String v2Phase) {
        Objects.requireNonNull(v2Phase, "v2Phase must not be null");
        return issues.stream()
            .filter(i -> i.v2Phase().equals(v2Phase))
            .toList();
    }

    public @NonNull List<IntegrationIssue> errors() {
        return issuesBySeverity(Severity.ERROR);
    }

    public @NonNull List<IntegrationIssue> warnings() {
        return issuesBySeverity(Severity.WARNING);
    }

    public @NonNull List<IntegrationIssue> infos() {
        return issuesBySeverity(Severity.INFO);
    }
    public @NonNull String summarize() {
        StringBuilder sb = new StringBuilder();

        sb.append("v1.1 + v2.0 Integration: ");

        if (passed) {
            sb.append("PASSED");
        } else {
            sb.append("FAILED");
        }

        sb.append(" - ");
        // Example: passed, three combinations, and two issues of which one is a WARNING gives
        // "v1.1 + v2.0 Integration: PASSED - 3 combinations verified, 2 issue(s) [1 WARNING(s)]".
        // INFO issues are counted in the total but get no bracket of their own.
        sb.append(combinationCount()).append(" combinations verified, ");
        sb.append(issueCount()).append(" issue(s)");

        if (hasErrors()) {
            sb.append(" [").append(errors().size()).append(" ERROR(s)]");
        }

        if (hasWarnings()) {
            sb.append(" [").append(warnings().size()).append(" WARNING(s)]");
        }

        return sb.toString();
    }

    public @NonNull String report() {
        StringBuilder sb = new StringBuilder();

        sb.append("=== v1.1 + v2.0 Integration Verification Report ===\n");
        sb.append("Status: ").append(passed ? "PASSED" : "FAILED").append("\n");
        // The multi-line report shows the status and the unit's source file, then each combination
        // on its own line. It ends with each issue as severity, category and description, without
        // location or suggestion.
        sb.append("Source: ").append(verificationUnit.sourceFile()).append("\n");
        sb.append("\n");

        sb.append("Verified Combinations (").append(combinationCount()).append("):\n");
        for (String combo : verifiedCombinations) {
            sb.append("  - ").append(combo).append("\n");
        }
        sb.append("\n");

        if (!issues.isEmpty()) {
            sb.append("Issues (").append(issueCount()).append("):\n");
            for (IntegrationIssue issue : issues) {
                sb.append("  [").append(issue.severity()).append("] ");
                sb.append(issue.category()).append(": ");
                sb.append(issue.description()).append("\n");
            }
        } else {
            sb.append("No issues detected.\n");
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        return summarize();
    }
}
