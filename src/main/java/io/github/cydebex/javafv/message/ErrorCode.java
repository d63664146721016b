package io.github.cydebex.javafv.message;

import io.github.cydebex.javafv.verification.Severity;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Error code taxonomy for user-facing diagnostics.
 *
 * <p>Format: &lt;type&gt;&lt;number&gt; where:
 * <ul>
 *   <li>E### = Errors (critical violations)</li>
 *   <li>W### = Warnings (potential issues)</li>
 *   <li>I### = Informational (notes, suggestions)</li>
 * </ul>
 *
 * <p>All codes have default messages and documentation URLs at https://verifier-docs.example/docs/errors#[code]
 */
public enum ErrorCode {
    // ===== ERRORS (E001-E012) =====
    E001("Verification condition failed", ErrorCategory.VERIFICATION, Severity.ERROR),
    /**
     * Codes E002, E009 and E010 share BOUNDS, so arithmetic faults group with index faults.
     */
    E002("Array index out of bounds detected", ErrorCategory.BOUNDS, Severity.ERROR),
    E003("Null pointer dereference detected", ErrorCategory.NULLNESS, Severity.ERROR),
    E004("Use-after-close violation", ErrorCategory.TEMPORAL, Severity.ERROR),
    E005("Contract precondition violated", ErrorCategory.CONTRACT, Severity.ERROR),
    E006("Contract postcondition violated", ErrorCategory.CONTRACT, Severity.ERROR),
    E007("Loop invariant violation", ErrorCategory.VERIFICATION, Severity.ERROR),
    E008("Loop variant not decreasing", ErrorCategory.VERIFICATION, Severity.ERROR),
    E009("Division by zero detected", ErrorCategory.BOUNDS, Severity.ERROR),
    E010("Integer overflow detected", ErrorCategory.BOUNDS, Severity.ERROR),
    E011("Data race detected", ErrorCategory.CONCURRENCY, Severity.ERROR),
    E012("Inconsistent @GuardedBy contract", ErrorCategory.CONCURRENCY, Severity.ERROR),

    // ===== WARNINGS (W001-W012) =====
    W001("Unchecked cast may fail at runtime", ErrorCategory.GENERICS, Severity.WARNING),
    W002("Virtual thread pinning detected", ErrorCategory.CONCURRENCY, Severity.WARNING),
    W003("Verification timed out", ErrorCategory.ANALYSIS, Severity.WARNING),
    W004("Solver returned unknown", ErrorCategory.ANALYSIS, Severity.WARNING),
    W005("Reflection bypasses static analysis", ErrorCategory.REFLECTION, Severity.WARNING),
    W006("Raw type usage loses type safety", ErrorCategory.GENERICS, Severity.WARNING),
    W007("Potential heap pollution", ErrorCategory.GENERICS, Severity.WARNING),
    W008("Serialization may bypass invariants", ErrorCategory.REFLECTION, Severity.WARNING),
    W009("Method not analyzed (too complex)", ErrorCategory.ANALYSIS, Severity.WARNING),
    W010("External call not verified", ErrorCategory.ANALYSIS, Severity.WARNING),
    W011("Potential data race (unverified)", ErrorCategory.CONCURRENCY, Severity.WARNING),
    W012("Degraded concurrency analysis", ErrorCategory.CONCURRENCY, Severity.WARNING),

    // ===== INFO (I001-I011) =====
    I001("Contract inferred with low confidence", ErrorCategory.INFERENCE, Severity.INFO),
    I002("Feature not supported in detected Java version", ErrorCategory.VERSION, Severity.INFO),
    I003("Verification skipped for this method", ErrorCategory.ANALYSIS, Severity.INFO),
    I004("Suppressed warning via annotation", ErrorCategory.ANALYSIS, Severity.INFO),
    I005("Trusted reflection via @TrustsReflection", ErrorCategory.REFLECTION, Severity.INFO),
    I006("Contract inferred with high confidence", ErrorCategory.INFERENCE, Severity.INFO),
    I007("Proof obligation discharged", ErrorCategory.VERIFICATION, Severity.INFO),
    I008("Performance profiling data available", ErrorCategory.PERFORMANCE, Severity.INFO),
    I009("Field verified race-free", ErrorCategory.CONCURRENCY, Severity.INFO),
    I010("@GuardedBy contract inferred", ErrorCategory.CONCURRENCY, Severity.INFO),
    I011("Lock-to-field protection mapping", ErrorCategory.CONCURRENCY, Severity.INFO),

    // ===== ANNOTATION-INFERENCE DIAGNOSTICS =====
    ANNOTATION_THROWS_CONTRACT(
        "@throws exception contract — existential throw condition",
        ErrorCategory.CONTRACT, Severity.INFO),
    /**
     * These named codes render their enum name as the code, e.g. ANNOTATION_NOTNULL_PRECONDITION
     * in place of an E-number.
     */
    ANNOTATION_NOTNULL_PRECONDITION(
        "@NotNull precondition violated — possibly-null argument",
        ErrorCategory.NULLNESS, Severity.ERROR),
    ANNOTATION_NOTNULL_POSTCONDITION(
        "@NotNull postcondition violated — method may return null",
        ErrorCategory.NULLNESS, Severity.ERROR),
    ANNOTATION_PURE_VIOLATION(
        "@Pure contract violated — method contains write effects",
        ErrorCategory.CONTRACT, Severity.ERROR),
    ANNOTATION_IMMUTABLE_VIOLATION(
        "@Immutable contract violated — post-constructor field assignment",
        ErrorCategory.CONTRACT, Severity.ERROR),
    /**
     * Also the target for "UNVERIFIED" messages in AnalysisDiagnosticConverter.
     */
    REFLECTION_DYNAMIC(
        "Reflection target not statically resolvable — UNVERIFIED",
        ErrorCategory.REFLECTION, Severity.WARNING),

    // ===== RESOURCE LIFECYCLE =====
    RESOURCE_LEAK(
        "Resource leak — AutoCloseable not closed on all paths",
        ErrorCategory.TEMPORAL, Severity.ERROR),

    // ===== IMPLICIT EXCEPTION CHECKING =====
    EXC_UNDECLARED_THROW(
        "Undeclared checked exception — not in throws clause",
        ErrorCategory.CONTRACT, Severity.ERROR),
    EXC_THROW_NULL(
        "throw null — NullPointerException per JLS §14.18",
        ErrorCategory.CONTRACT, Severity.ERROR),
    EXC_IMPLICIT_NPE(
        "Implicit NullPointerException — dereference of possibly-null reference",
        ErrorCategory.NULLNESS, Severity.ERROR),
    EXC_DIVISION_BY_ZERO(
        "Implicit ArithmeticException — divisor may be zero",
        ErrorCategory.BOUNDS, Severity.ERROR),

    // ===== REFLECTION MODELING =====
    REFLECTION_ACCESS_VIOLATION(
        "Reflection access violation — class/method/field inaccessible from calling context",
        ErrorCategory.REFLECTION, Severity.ERROR),
    REFLECTION_TYPE_MISMATCH(
        "Reflection type mismatch — argument type incompatible with signature",
        ErrorCategory.REFLECTION, Severity.ERROR),
    REFLECTION_NULL_VIOLATION(
        "Reflection null violation — null passed to non-nullable parameter or field",
        ErrorCategory.NULLNESS, Severity.ERROR),
    REFLECTION_MODULE_BOUNDARY(
        "Reflection module boundary violation — Java 9+ module access denied",
        ErrorCategory.REFLECTION, Severity.ERROR),

    // ===== ANNOTATION VERIFICATION =====
    ANN_CONTRACT_VIOLATED(
        "Annotation contract violated — verified result contradicts annotation claim",
        ErrorCategory.CONTRACT, Severity.ERROR),
    ANN_PARSE_ERROR(
        "Annotation expression unparseable or name unresolvable — fix or remove the annotation",
        ErrorCategory.CONTRACT, Severity.ERROR),
    ANN_SUPPRESSED(
        "Finding suppressed via @SuppressWarnings",
        ErrorCategory.ANALYSIS, Severity.INFO);

    /**
     * The anchor is the lowercased enum name, e.g. RESOURCE_LEAK gives "...errors#resource_leak".
     */
    private static final String DOC_BASE_URL = "https://verifier-docs.example/docs/errors#";

    private final @NonNull String defaultMessage;
    private final @NonNull ErrorCategory category;
    private final @NonNull Severity severity;

    /**
     * Creates an error code with default message, category, and severity.
     *
     * @param defaultMessage the default message template
     * @param category the error category
     * @param severity the severity level
     */
    ErrorCode(
        @NonNull String defaultMessage,
        @NonNull ErrorCategory category,
        @NonNull Severity severity
    ) {
        // Constructor does not check for null; each constant passes literals.
        this.defaultMessage = defaultMessage;
        this.category = category;
        this.severity = severity;
    }

    /**
     * Gets the error code identifier (e.g., "E001").
     *
     * @return the code string
     */
    public @NonNull String getCode() {
        // The code string is the enum name, so renaming a constant changes user-visible codes and
        // doc anchors.
        return name();
    }

    /**
     * Gets the default message template.
     *
     * @return the default message
     */
    public @NonNull String getDefaultMessage() {
        return defaultMessage;
    }

    /**
     * Gets the error category.
     *
     * @return the category
     */
    public @NonNull ErrorCategory getCategory() {
        return category;
    }

    /**
     * Gets the severity level.
     *
     * @return the severity
     */
    public @NonNull Severity getSeverity() {
        return severity;
    }

    /**
     * Formats the default message with provided arguments.
     *
     * <p>If formatting fails (e.g., mismatched arguments), returns the default message unchanged.
     *
     * @param args format arguments
     * @return formatted message
     */
    public @NonNull String format(Object... args) {
        // Null or empty args return the message untouched, so a "%" in it is never parsed.
        if (args == null || args.length == 0) {
            return defaultMessage;
        }
        try {
            // String.format throws IllegalFormatException, a subclass of IllegalArgumentException,
            // for bad format strings or args, which the catch covers.
            return String.format(defaultMessage, args);
        } catch (IllegalArgumentException e) {
            // Fallback to default message if formatting fails
            return defaultMessage;
        }
    }

    /**
     * Gets the documentation URL for this error code.
     *
     * <p>URL format: https://verifier-docs.example/docs/errors#[lowercase-code]
     * <p>Example: E001 -> https://verifier-docs.example/docs/errors#e001
     *
     * @return the documentation URL
     */
    public @NonNull String getDocUrl() {
        // name().toLowerCase() uses the default locale, so locales with special casing rules may
        // change the anchor.
        return DOC_BASE_URL + name().toLowerCase();
    }

    /**
     * Checks if this error code represents an error (severity = ERROR).
     *
     * @return true if ERROR severity
     */
    public boolean isError() {
        return severity == Severity.ERROR;
    }

    /**
     * Checks if this error code represents a warning (severity = WARNING).
     *
     * @return true if WARNING severity
     */
    public boolean isWarning() {
        return severity == Severity.WARNING;
    }

    /**
     * Checks if this error code represents an info message (severity = INFO).
     *
     * @return true if INFO severity
     */
    public boolean isInfo() {
        return severity == Severity.INFO;
    }
}
