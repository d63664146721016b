package io.github.cydebex.javafv.smtlib;

import java.util.Objects;

import javax.lang.model.type.TypeKind;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Encodes Java null safety semantics into SMT-LIB verification conditions.
 *
 * <p>This encoder provides:
 * <ul>
 *   <li>Null checks before field access: {@code (not (= obj null))}</li>
 *   <li>Null checks before method calls: {@code (not (= receiver null))}</li>
 *   <li>Null constant declaration: {@code (declare-const null Ref)}</li>
 * </ul>
 *
 * <p><b>Null Constant Representation:</b>
 * <pre>
 * ; Null is represented as a special constant in the Ref sort
 * (declare-const null Ref)
 * </pre>
 *
 * <p><b>Verification Conditions:</b>
 * <ul>
 *   <li>Field access: {@code (not (= receiver null))}</li>
 *   <li>Method call: {@code (not (= receiver null))}</li>
 *   <li>These checks ensure receiver is not null before dereferencing</li>
 * </ul>
 *
 * <p><b>Example:</b>
 * <pre>
 * ; Java code: obj.field
 * ; Generated VC:
 * (not (= obj null))
 * ; Property name: "null_check_{n}"
 * </pre>
 *
 * <p><b>Thread Safety:</b> This class is not thread-safe; the check name
 * counter is mutable.
 */
public final class NullSafetyEncoder {

    /**
     * The SMT-LIB builder for creating terms.
     */
    private final SmtLibBuilder builder;
    /**
     * When false, every null check becomes the constant true, so callers' verification conditions
     * hold trivially.
     */
    private final boolean enableNullChecks;

    /**
     * Counter for generating unique null check property names.
     */
    private int checkCounter = 0;

    /**
     * Creates a new null safety encoder with the specified SMT-LIB builder.
     * Null checks are enabled by default.
     *
     * @param builder the SMT-LIB builder to use for term creation (must not be null)
     * @throws NullPointerException if {@code builder} is null
     */
    public NullSafetyEncoder(@NonNull SmtLibBuilder builder) {
        this(builder, true);
    }

    /**
     * Creates a new null safety encoder with the specified SMT-LIB builder and null-check flag.
     *
     * @param builder the SMT-LIB builder to use for term creation (must not be null)
     * @param enableNullChecks whether to generate null checks (true) or stub them (false)
     * @throws NullPointerException if {@code builder} is null
     */
    public NullSafetyEncoder(@NonNull SmtLibBuilder builder, boolean enableNullChecks) {
        this.builder = Objects.requireNonNull(builder, "builder must not be null");
        this.enableNullChecks = enableNullChecks;
    }

    /**
     * Generates a null check term for a reference-typed term.
     *
     * <p>When null checks are enabled, generates:
     * <pre>
     * (not (= ref null))
     * </pre>
     *
     * <p>When null checks are disabled (enableNullChecks=false), generates:
     * <pre>
     * true
     * </pre>
     *
     * @param ref the reference-typed term to check (must not be null)
     * @return the null check term (or true if checks disabled)
     * @throws NullPointerException if {@code ref} is null
     */
    public @NonNull SmtLibTerm generateNullCheck(@NonNull SmtLibTerm ref) {
        Objects.requireNonNull(ref, "ref must not be null");

        // If null checks are disabled, return 'true'
        if (!enableNullChecks) {
            // The constant true keeps the result a Bool term, so callers can combine it with other
            // conditions the same way whether checks are on or off.
            return SmtLibTerm.constant("true", SmtLibSort.BOOL);
        }

        // Create null constant in Ref sort
        // A reference held in an Int (the fallback sort for reference kinds) has null as 0, the
        // convention of the other encoders; comparing it with the Ref constant was ill-sorted.
        SmtLibTerm nullConstant = SmtLibSort.INT.equals(ref.getSort())
            ? SmtLibTerm.constant("0", SmtLibSort.INT)
            : SmtLibTerm.constant("null", SmtLibSort.REF);

        // Create equals: (= ref null)
        SmtLibTerm equals = builder.mkEq(ref, nullConstant);

        // Create not: (not (= ref null))
        return builder.mkNot(equals);
    }

    /**
     * Generates a null check before a field access.
     *
     * <p>The receiver of a field access must not be null: {@code (not (= receiver null))}
     *
     * <p>Example:
     * <pre>
     * ; Java: obj.field
     * (not (= obj null))
     * </pre>
     *
     * @param receiver the object receiver of the field access (must not be null)
     * @return the null check term
     * @throws NullPointerException if {@code receiver} is null
     */
    public @NonNull SmtLibTerm generateFieldAccessCheck(@NonNull SmtLibTerm receiver) {
        Objects.requireNonNull(receiver, "receiver must not be null");
        return generateNullCheck(receiver);
    }

    /**
     * Generates a null check before a method call.
     *
     * <p>The receiver of a method call must not be null: {@code (not (= receiver null))}
     *
     * <p>Example:
     * <pre>
     * ; Java: obj.method()
     * (not (= obj null))
     * </pre>
     *
     * @param receiver the object receiver of the method call (must not be null)
     * @return the null check term
     * @throws NullPointerException if {@code receiver} is null
     */
    public @NonNull SmtLibTerm generateMethodCallCheck(@NonNull SmtLibTerm receiver) {
        Objects.requireNonNull(receiver, "receiver must not be null");
        return generateNullCheck(receiver);
    }

    /**
     * Declares the null constant in the Ref sort.
     *
     * <p>This declaration should be included at the beginning of the SMT-LIB script:
     * <pre>
     * (declare-const null Ref)
     * </pre>
     *
     * <p>The null constant is a special value that all reference-typed terms can be
     * compared against to check for nullability.
     *
     * @param builder the SMT-LIB builder to use for declaration (must not be null)
     * @throws NullPointerException if {@code builder} is null
     */
    public void declareNullConstant(@NonNull SmtLibBuilder builder) {
        // This uses the builder passed in, not the encoder's own, so the declaration goes to
        // whichever script the caller supplies.
        Objects.requireNonNull(builder, "builder must not be null");
        // Declare null as a constant in the Ref sort
        builder.declareConst("null", SmtLibSort.REF);
    }

    /**
     * Checks if a type is nullable (can hold a null value).
     *
     * <p>Nullable types:
     * <ul>
     *   <li>Class/interface types (all object types)</li>
     *   <li>Array types</li>
     *   <li>Generic type variables (T, E, K, V, etc.)</li>
     *   <li>Null type itself</li>
     * </ul>
     *
     * <p>Non-nullable types:
     * <ul>
     *   <li>Primitive types (int, boolean, char, etc.) and void</li>
     *   <li>All other type kinds</li>
     * </ul>
     *
     * @param kind the type kind to check (must not be null)
     * @return true if the type can be null, false otherwise
     * @throws NullPointerException if {@code kind} is null
     */
    public boolean isNullable(@NonNull TypeKind kind) {
        Objects.requireNonNull(kind, "kind must not be null");

        // Kinds such as WILDCARD, EXECUTABLE or ERROR fall to the default and count as
        // non-nullable.
        return switch (kind) {
            // Nullable types: object references, arrays, type variables, null itself
            case DECLARED, ARRAY, TYPEVAR, NULL -> true;

            // Non-nullable types: primitives
            case BOOLEAN, BYTE, SHORT, INT, LONG,
                 CHAR, FLOAT, DOUBLE, VOID -> false;

            // Other type kinds are treated as non-nullable
            default -> false;
        };
    }

    /**
     * Generates a unique null check property name.
     *
     * <p>Format: "null_check_{n}"
     *
     * <p>Example: "null_check_1", "null_check_2", ...
     *
     * @return the null check property name
     */
    public @NonNull String getNextCheckName() {
        // The counter is incremented before use, so names start at null_check_1 and are unique
        // only within this instance.
        checkCounter++;
        return "null_check_" + checkCounter;
    }

    /**
     * Returns whether null checks are enabled.
     *
     * @return true if null checks are enabled, false if they generate stubs
     */
    public boolean isNullChecksEnabled() {
        return enableNullChecks;
    }
}
