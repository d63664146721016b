package io.github.cydebex.javafv.analyzer;

import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Exactness of conversions between primitive types, for primitive type patterns
 * (JLS 5.7.1, JEP 455).
 *
 * <p>A conversion from S to T is <em>unconditionally exact</em> when every value of S converts to
 * T without loss of information: the identity conversion and the exact widening conversions
 * ({@code byte} to {@code short}, {@code int}, {@code long}, {@code float}, {@code double};
 * {@code short} and {@code char} to {@code int}, {@code long}, {@code float}, {@code double};
 * {@code int} to {@code long} and {@code double}; {@code float} to {@code double}). A pattern of
 * type T then matches every value of S.</p>
 *
 * <p>Any other conversion between two numeric types (including {@code char}) is exact for some
 * values only, e.g. {@code int} to {@code float} or {@code int} to {@code byte}; a pattern then
 * tests at run time. {@code boolean} converts only to itself.</p>
 */
public final class PrimitiveConversionTable {

    /**
     * Exactness of a conversion.
     */
    public enum Exactness {
        /** Every value converts without loss; the pattern always matches. */
        UNCONDITIONALLY_EXACT,
        /** Some values convert without loss; the pattern tests each value at run time. */
        CONDITIONALLY_EXACT,
        /** No conversion exists between the types (or a type is not primitive). */
        NOT_EXACT
    }

    /**
     * Exact names only; wrapper names such as Integer are not in this set, so callers map them
     * with wrapperToPrimitive first.
     */
    private static final Set<String> PRIMITIVES =
            Set.of("boolean", "byte", "short", "char", "int", "long", "float", "double");

    /** Exact widening conversions, by source type. */
    private static final Map<String, Set<String>> EXACT_WIDENING = Map.of(
            "byte", Set.of("short", "int", "long", "float", "double"),
            "short", Set.of("int", "long", "float", "double"),
            "char", Set.of("int", "long", "float", "double"),
            "int", Set.of("long", "double"),
            "float", Set.of("double"));

    private static final Map<String, String> WRAPPERS = Map.of(
            "Boolean", "boolean",
            "Byte", "byte",
            "Short", "short",
            "Character", "char",
            "Integer", "int",
            "Long", "long",
            "Float", "float",
            "Double", "double");

    private PrimitiveConversionTable() {
        // utility class
    }

    /**
     * Returns whether a type name is one of the eight primitive types.
     *
     * @param typeName the type name
     * @return true for a primitive type name
     */
    public static boolean isPrimitive(@NonNull final String typeName) {
        return PRIMITIVES.contains(typeName);
    }

    /**
     * Returns the exactness of the conversion from one primitive type to another.
     *
     * @param fromPrimitive the source type
     * @param toPrimitive the target type
     * @return the exactness; {@link Exactness#NOT_EXACT} if either type is not primitive
     */
    public static @NonNull Exactness exactness(@NonNull final String fromPrimitive, @NonNull final String toPrimitive) {
        // Any name other than the eight primitives, including a wrapper or a qualified name,
        // yields NOT_EXACT rather than an exception.
        if (!isPrimitive(fromPrimitive) || !isPrimitive(toPrimitive)) {
            return Exactness.NOT_EXACT;
        }
        // The identity test runs before the boolean test below, so boolean to boolean is
        // unconditionally exact rather than not exact.
        if (fromPrimitive.equals(toPrimitive)
                || EXACT_WIDENING.getOrDefault(fromPrimitive, Set.of()).contains(toPrimitive)) {
            return Exactness.UNCONDITIONALLY_EXACT;
        }
        // Reached only for two different types, so a boolean here is paired with a numeric type,
        // for which no conversion exists.
        if (fromPrimitive.equals("boolean") || toPrimitive.equals("boolean")) {
            return Exactness.NOT_EXACT;
        }
        // Every remaining pair is numeric and outside the exact widenings; for int to float,
        // 16777217 (2^24 + 1) has no exact float while 16777216 does, and byte to char fails for
        // negative bytes.
        return Exactness.CONDITIONALLY_EXACT;
    }

    /**
     * Returns the primitive type of a wrapper class name.
     *
     * @param typeName a simple or {@code java.lang}-qualified wrapper name, e.g. {@code Integer}
     * @return the primitive type name, or null if the name is not a wrapper
     */
    public static @Nullable String wrapperToPrimitive(@NonNull final String typeName) {
        // Only the java.lang. prefix is stripped: java.lang.Integer gives int, while a name
        // qualified by any other package gives null. Matching is case-sensitive.
        String simple = typeName.startsWith("java.lang.") ? typeName.substring("java.lang.".length()) : typeName;
        return WRAPPERS.get(simple);
    }
}
