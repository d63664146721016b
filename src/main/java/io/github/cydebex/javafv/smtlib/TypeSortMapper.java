package io.github.cydebex.javafv.smtlib;

import java.util.Objects;

import javax.lang.model.type.TypeKind;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps Java TypeKind to SMT-LIB sorts.
 *
 * <p>This class implements the "sorts-based" approach for SMT-LIB encoding,
 * where Java primitive types map directly to SMT-LIB sorts.
 * Java semantics are enforced through explicit assertions in the SMT-LIB input,
 * not as built-in solver properties.</p>
 *
 * <p>Type Mapping Strategy:</p>
 * <ul>
 *   <li>Boolean → Bool</li>
 *   <li>Byte, Short, Int, Long → Int (unbounded model) or BitVec (bounded model)</li>
 *   <li>Float, Double → Real</li>
 *   <li>Char → Int (unbounded model) or BitVec 16 (bounded model)</li>
 *   <li>Other kinds → Int (fallback, with a warning)</li>
 *   <li>Array types → (Array Int ElementSort)</li>
 * </ul>
 *
 * <p>Design principles:</p>
 * <ul>
 *   <li>Sorts define TYPES (WHAT things are)</li>
 *   <li>Functions define BEHAVIOR (WHAT things DO)</li>
 *   <li>Java semantics enforced through SMT-LIB assertions</li>
 * </ul>
 *
 * Example usage:
 * <pre>
 * TypeSortMapper mapper = new TypeSortMapper();
 * SmtLibSort boolSort = mapper.mapType(TypeKind.BOOLEAN);
 * // boolSort == SmtLibSort.BOOL
 *
 * SmtLibSort arraySort = mapper.mapArrayType(TypeKind.INT);
 * // arraySort == (Array Int Int)
 * </pre>
 */
public final class TypeSortMapper {

    /** Logger for debugging and tracing */
    private static final Logger LOGGER =
        LoggerFactory.getLogger(TypeSortMapper.class);

    /** Flag for bounded vs unbounded integer arithmetic */
    private final boolean useBoundedArithmetic;

    /**
     * Creates a TypeSortMapper with unbounded integer arithmetic (default).
     */
    public TypeSortMapper() {
        this(false);
    }

    /**
     * Creates a TypeSortMapper with configurable integer mode.
     *
     * @param useBoundedArithmetic true for bounded integers (bit-vector sorts),
     *                             false for unbounded integers (Int)
     */
    public TypeSortMapper(boolean useBoundedArithmetic) {
        // Immutable after construction; equals and hashCode depend only on this flag.
        this.useBoundedArithmetic = useBoundedArithmetic;
    }

    /**
     * Maps a Java TypeKind to the corresponding SMT-LIB sort.
     *
     * <p>Unknown or unsupported TypeKinds will trigger a warning and fallback to Int sort.</p>
     *
     * @param kind The Java TypeKind to map
     * @return An immutable SmtLibSort instance
     * @throws NullPointerException if kind is null
     */
    public @NonNull SmtLibSort mapType(@NonNull TypeKind kind) {
        Objects.requireNonNull(kind, "kind");

        switch (kind) {
            case BOOLEAN:
                return SmtLibSort.BOOL;

            // Unbounded model uses Int for all integer types; bounded model uses BitVec
            case BYTE:
                // Bit-vector widths follow the Java sizes: 8, 16, 32 and 64 bits for byte, short,
                // int and long.
                return useBoundedArithmetic ? SmtLibSort.bitvec(8) : SmtLibSort.INT;
            case SHORT:
                return useBoundedArithmetic ? SmtLibSort.bitvec(16) : SmtLibSort.INT;
            case INT:
                return useBoundedArithmetic ? SmtLibSort.bitvec(32) : SmtLibSort.INT;
            case LONG:
                return useBoundedArithmetic ? SmtLibSort.bitvec(64) : SmtLibSort.INT;

            case CHAR:
                // char uses 16 bits like short; the sort alone does not tell signed from unsigned,
                // so any such difference must come from separate assertions.
                return useBoundedArithmetic ? SmtLibSort.bitvec(16) : SmtLibSort.INT;

            case FLOAT:
            case DOUBLE:
                // Real is exact arithmetic, so float rounding and double rounding are not modelled
                // by the sort itself.
                return SmtLibSort.REAL;

            default:
                LOGGER.warn("Unknown or unsupported TypeKind: {}. Falling back to Int sort.", kind);
                // Reference kinds such as DECLARED and ARRAY reach this branch too; no Ref sort is
                // returned from here.
                return SmtLibSort.INT; // Conservative fallback
        }
    }

    /**
     * Maps an array type to the corresponding SMT-LIB array sort.
     *
     * <p>Returns (Array Int ElementSort).</p>
     *
     * @param elementKind The element TypeKind for the array
     * @return Array sort in SMT-LIB format: (Array Int ElementSort)
     * @throws NullPointerException if elementKind is null
     */
    public @NonNull SmtLibSort mapArrayType(@NonNull TypeKind elementKind) {
        Objects.requireNonNull(elementKind, "elementKind");

        SmtLibSort elementSort = mapType(elementKind);
        // The index sort is always Int, even in bounded mode where the elements may be
        // bit-vectors.
        return SmtLibSort.array(SmtLibSort.INT, elementSort);
    }

    /**
     * Checks if a TypeKind represents a numeric type.
     *
     * @param kind The TypeKind to check
     * @return true if numeric, false otherwise
     * @throws NullPointerException if kind is null
     */
    public boolean isNumericType(@NonNull TypeKind kind) {
        Objects.requireNonNull(kind, "kind");

        switch (kind) {
            case BYTE:
            case SHORT:
            case INT:
            case LONG:
            // CHAR counts as numeric here, although it is not overflow-checked in
            // TypeConstraintGenerator.
            case CHAR:
            case FLOAT:
            case DOUBLE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Checks if a TypeKind represents a boolean type.
     *
     * @param kind The TypeKind to check
     * @return true if boolean, false otherwise
     * @throws NullPointerException if kind is null
     */
    public boolean isBooleanType(@NonNull TypeKind kind) {
        Objects.requireNonNull(kind, "kind");
        return kind == TypeKind.BOOLEAN;
    }

    /**
     * Checks if a TypeKind represents a reference type (needs Ref sort).
     *
     * @param kind The TypeKind to check
     * @return true if reference type, false otherwise
     * @throws NullPointerException if kind is null
     */
    public boolean isReferenceType(@NonNull TypeKind kind) {
        Objects.requireNonNull(kind, "kind");

        switch (kind) {
            case DECLARED:
            case ARRAY:
            case TYPEVAR:
            case WILDCARD:
            // The NULL kind counts as a reference, so a null-typed variable also gets a not-null
            // constraint when null checks are on.
            case NULL:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns whether this mapper uses bounded arithmetic.
     *
     * @return true if bounded arithmetic is enabled, false otherwise
     */
    public boolean isUsingBoundedArithmetic() {
        return useBoundedArithmetic;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof TypeSortMapper other)) return false;
        return this.useBoundedArithmetic == other.useBoundedArithmetic;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(useBoundedArithmetic);
    }

    @Override
    public String toString() {
        return "TypeSortMapper{" +
                "useBoundedArithmetic=" + useBoundedArithmetic +
                '}';
    }
}
