package io.github.cydebex.javafv.verification;

import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Unified output structure combining all verification data for a single source file.
 *
 * <p>VerificationUnit consolidates method verification units, warnings, performance metrics,
 * and SMT-LIB2 encodings into a single cohesive data structure. It has no dependencies on the
 * compiler API.</p>
 *
 * <p><b>Design Philosophy:</b></p>
 * <ul>
 *   <li>Single source of truth for all verification results</li>
 *   <li>Immutable structure with defensive copying</li>
 *   <li>Rich query methods for verification status</li>
 *   <li>Aggregation of method-level and file-level concerns</li>
 * </ul>
 *
 * <p><b>Usage Pattern:</b></p>
 * <pre>
 * VerificationUnit unit = new VerificationUnit(
 *     "MyClass.java",
 *     methodUnits,
 *     warnings,
 *     metrics,
 *     smtEncodings
 * );
 *
 * if (unit.allVerified()) {
 *     System.out.println("All methods verified successfully");
 * } else if (unit.hasErrors()) {
 *     System.out.println("Verification failed for: " + unit.failedMethods());
 * }
 * </pre>
 *
 * @param sourceFile source file path (required, non-null)
 * @param methodUnits verification results for all methods (required, defensive copy)
 * @param warnings aggregated warnings from all pipeline phases (required, defensive copy)
 * @param performanceMetrics verification performance data (required)
 * @param smtEncodings SMT-LIB2 encodings keyed by method name (required, defensive copy)
 *
 * @see MethodVerificationUnit
 * @see WarningAggregator
 * @see PerformanceMetrics
 */
public record VerificationUnit(
    @NonNull String sourceFile,
    @NonNull List<MethodVerificationUnit> methodUnits,
    @NonNull List<AggregatedWarning> warnings,
    @NonNull PerformanceMetrics performanceMetrics,
    @NonNull Map<String, String> smtEncodings
) {
    /**
     * Compact constructor with validation and defensive copying.
     *
     * @throws NullPointerException if any parameter is null
     */
    public VerificationUnit {
        // Null checks run before the copies so the message names the field; the copy calls would
        // throw without that context.
        java.util.Objects.requireNonNull(sourceFile, "sourceFile must not be null");
        java.util.Objects.requireNonNull(methodUnits, "methodUnits must not be null");
        java.util.Objects.requireNonNull(warnings, "warnings must not be null");
        java.util.Objects.requireNonNull(performanceMetrics, "performanceMetrics must not be null");
        java.util.Objects.requireNonNull(smtEncodings, "smtEncodings must not be null");

        // Defensive copying for mutable collections
        methodUnits = List.copyOf(methodUnits);
        warnings = List.copyOf(warnings);
        // Map.copyOf throws on null keys or values, so every method name maps to a real encoding;
        // getSmtEncoding can then return null only for a missing key.
        smtEncodings = Map.copyOf(smtEncodings);
    }

    /**
     * Returns total count of verification conditions across all methods.
     *
     * @return sum of VCs from all method units
     */
    public int totalVCCount() {
        // Plain int sum: a total above Integer.MAX_VALUE wraps without error.
        return methodUnits.stream()
                          .mapToInt(MethodVerificationUnit::totalVCCount)
                          .sum();
    }

    /**
     * Checks if all methods were successfully verified.
     *
     * <p>Returns true only if every method unit reports all VCs as verified.
     * Returns true for empty unit (vacuous truth).</p>
     *
     * @return true if all VCs verified or no methods to verify
     */
    public boolean allVerified() {
        // Without this guard allMatch would also give true on an empty stream; the branch keeps
        // the empty case explicit, and summarize relies on it to print ALL VERIFIED for a file
        // with no methods.
        if (methodUnits.isEmpty()) {
            return true; // Vacuous truth: nothing to verify
        }
        return methodUnits.stream()
                          .allMatch(MethodVerificationUnit::isFullyVerified);
    }

    /**
     * Checks if any verification errors occurred.
     *
     * @return true if any method has failed VCs
     */
    public boolean hasErrors() {
        // A method can be neither fully verified nor erroring (only pending), so hasErrors is not
        // the negation of allVerified.
        return methodUnits.stream()
                          .anyMatch(MethodVerificationUnit::hasErrors);
    }

    /**
     * Checks if any verification conditions are still pending.
     *
     * @return true if any method has pending VCs
     */
    public boolean hasPendingVCs() {
        return methodUnits.stream()
                          .anyMatch(MethodVerificationUnit::hasPendingVCs);
    }

    /**
     * Returns number of methods in this verification unit.
     *
     * @return method count
     */
    public int methodCount() {
        return methodUnits.size();
    }

    /**
     * Returns number of warnings collected.
     *
     * @return warning count
     */
    public int warningCount() {
        return warnings.size();
    }

    /**
     * Finds method verification unit by method name.
     *
     * @param methodName method name to search for
     * @return method verification unit, or null if not found
     */
    public MethodVerificationUnit getMethodUnit(@NonNull String methodName) {
        java.util.Objects.requireNonNull(methodName, "methodName must not be null");

        // Returns the first match only; overloaded methods sharing a name cannot be told apart
        // here.
        return methodUnits.stream()
                          .filter(m -> m.methodName().equals(methodName))
                          .findFirst()
                          .orElse(null);
    }

    /**
     * Retrieves SMT-LIB2 encoding for a specific method.
     *
     * @param methodName method name
     * @return SMT-LIB2 encoding, or null if not found
     */
    public String getSmtEncoding(@NonNull String methodName) {
        java.util.Objects.requireNonNull(methodName, "methodName must not be null");
        // Keyed by bare method name; a later method of the same name is kept under name#position.
        return smtEncodings.get(methodName);
    }

    /**
     * Returns list of methods that failed verification.
     *
     * @return failed method units (hasErrors() == true)
     */
    public @NonNull List<MethodVerificationUnit> failedMethods() {
        return methodUnits.stream()
                          .filter(MethodVerificationUnit::hasErrors)
                          .toList();
    }

    /**
     * Returns list of methods that were fully verified.
     *
     * @return verified method units (isFullyVerified() == true)
     */
    public @NonNull List<MethodVerificationUnit> verifiedMethods() {
        return methodUnits.stream()
                          .filter(MethodVerificationUnit::isFullyVerified)
                          .toList();
    }

    /**
     * Returns warnings filtered by severity.
     *
     * @param severity severity level to filter by
     * @return warnings matching the specified severity
     */
    public List<AggregatedWarning> getWarnings(Severity severity) {
        java.util.Objects.requireNonNull(severity, "severity must not be null");

        return warnings.stream()
                       .filter(w -> w.severity() == severity)
                       .toList();
    }

    /**
     * Generates summary string for logging or display.
     *
     * @return human-readable summary (e.g., "MyClass.java: 5 method(s), 12 VC(s) - 2 FAILED, 3 warning(s)")
     */
    public @NonNull String summarize() {
        var sb = new StringBuilder();
        sb.append(sourceFile).append(": ");
        sb.append(methodCount()).append(" method(s), ");
        sb.append(totalVCCount()).append(" VC(s)");

        // Order matters: errors take precedence over pending, so a file with both failed and
        // pending VCs shows only the FAILED count.
        if (allVerified()) {
            sb.append(" - ALL VERIFIED");
        } else if (hasErrors()) {
            // Counts failing methods, not failing VCs; e.g. 2 methods with 3 failed VCs each shows
            // "2 FAILED".
            sb.append(" - ").append(failedMethods().size()).append(" FAILED");
        } else if (hasPendingVCs()) {
            sb.append(" - PENDING");
        }

        if (warningCount() > 0) {
            sb.append(", ").append(warningCount()).append(" warning(s)");
        }

        return sb.toString();
    }

    /**
     * Creates empty verification unit for edge cases (e.g., analysis failed).
     *
     * @param sourceFile source file path
     * @return empty verification unit
     */
    public static @NonNull VerificationUnit empty(@NonNull String sourceFile) {
        // Not a singleton: each call builds a new unit. It reports allVerified() true because it
        // holds no methods.
        return new VerificationUnit(
            sourceFile,
            List.of(),
            List.of(),
            PerformanceMetrics.empty(),
            Map.of()
        );
    }
}
