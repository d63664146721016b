package io.github.cydebex.javafv.smtlib;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Encodes pattern matching for primitive types and Wrapper types to SMT-LIB2 constraints.
 * Supports both primitive selectors directly and Wrapper objects with unboxing.
 *
 * <p>For primitive types (int, boolean, etc.):
 *   - Direct binding to selector value
 *
 * <p>For Wrapper types (Integer, Boolean, etc.):
 *   - Runtime type check via is-Wrapper predicate
 *   - Unboxing via intValue(), booleanValue(), etc.
 *   - Null checks to prevent NullPointerExceptions
 */
final class PrimitivePatternEncoder {

    /**
     * Holds the result of encoding primitive pattern matching.
     *
     * @param declarations SMT-LIB2 declare-const and declare-fun commands
     * @param assertions SMT-LIB2 assert commands defining value bindings
     * @param matchCondition expression determining if pattern matches
     */
    record PrimitivePatternEncoding(
        @NonNull List<String> declarations,
        @NonNull List<String> assertions,
        @NonNull String matchCondition
    ) {
        PrimitivePatternEncoding {
            Objects.requireNonNull(declarations, "declarations");
            Objects.requireNonNull(assertions, "assertions");
            Objects.requireNonNull(matchCondition, "matchCondition");

            declarations = List.copyOf(declarations);
            assertions = List.copyOf(assertions);
        }
    }

    /**
     * Maps Java primitive type names to SMT-LIB2 sorts.
     */
    private static final Map<String, SmtLibSort> PRIMITIVE_SORTS = Map.of(
        "byte", SmtLibSort.INT,
        "short", SmtLibSort.INT,
        "char", SmtLibSort.INT,
        "int", SmtLibSort.INT,
        "long", SmtLibSort.INT,
        "float", SmtLibSort.REAL,
        "double", SmtLibSort.REAL,
        "boolean", SmtLibSort.BOOL
    );

    /**
     * Maps Wrapper type names to their corresponding primitive types.
     */
    private static final Map<String, String> WRAPPER_TO_PRIMITIVE = Map.of(
        "Byte", "byte",
        "Short", "short",
        "Character", "char",
        "Integer", "int",
        "Long", "long",
        "Float", "float",
        "Double", "double",
        "Boolean", "boolean"
    );

    /**
     * Maps Wrapper type names to their unboxing function names.
     */
    private static final Map<String, String> UNBOXING_FUNCTIONS = Map.of(
        "Byte", "byteValue",
        "Short", "shortValue",
        "Character", "charValue",
        "Integer", "intValue",
        "Long", "longValue",
        "Float", "floatValue",
        "Double", "doubleValue",
        "Boolean", "booleanValue"
    );

    /**
     * Encodes pattern matching for a primitive or Wrapper selector type.
     *
     * <p>For primitive selectors (e.g., int x) matching primitive patterns (int n):
     * <ul>
     *   <li>Declares binding variable with primitive sort</li>
     *   <li>Asserts binding equals selector value</li>
     *   <li>Match condition is always true (no runtime type check)</li>
     * </ul>
     *
     * <p>For Wrapper selectors (e.g., Integer x) matching primitive patterns (int n):
     * <ul>
     *   <li>Declares type predicate function (is-Integer)</li>
     *   <li>Declares binding variable with primitive sort</li>
     *   <li>Asserts type predicate enforces non-null</li>
     *   <li>Asserts binding equals unboxed value (intValue(x))</li>
     *   <li>Match condition checks type predicate holds</li>
     * </ul>
     *
     * @param selectorVar name of the selector variable
     * @param selectorType declared type of selector (e.g., "int", "Integer")
     * @param patternType primitive type from pattern (e.g., "int", "boolean")
     * @param bindingName pattern variable name (e.g., "n")
     * @param caseIndex case index for unique naming
     * @return encoding result with declarations, assertions, and match condition
     * @throws NullPointerException if any parameter is null
     * @throws IllegalArgumentException if patternType is not a primitive type
     */
    @NonNull PrimitivePatternEncoding encode(
        final @NonNull String selectorVar,
        final @NonNull String selectorType,
        final @NonNull String patternType,
        final @NonNull String bindingName,
        final int caseIndex
    ) {
        Objects.requireNonNull(selectorVar, "selectorVar");
        Objects.requireNonNull(selectorType, "selectorType");
        Objects.requireNonNull(patternType, "patternType");
        Objects.requireNonNull(bindingName, "bindingName");

        final SmtLibSort sort = mapPrimitiveSort(patternType);
        // Appending the case index keeps binding names unique across cases; for example, n in case
        // 3 becomes n_3, so repeated pattern names do not clash.
        final String bindingVar = bindingName + "_" + caseIndex;

        // Wrapper selectors are told apart by type name alone; any other non-primitive selector
        // type is treated as a primitive.
        if (isWrapper(selectorType)) {
            return encodeWrapperSelector(selectorVar, selectorType, sort, bindingVar);
        } else {
            return encodePrimitiveSelector(selectorVar, sort, bindingVar);
        }
    }

    /**
     * Encodes pattern matching for primitive selector types.
     * Direct binding with no runtime type checking needed.
     */
    private @NonNull PrimitivePatternEncoding encodePrimitiveSelector(
        final @NonNull String selectorVar,
        final @NonNull SmtLibSort sort,
        final @NonNull String bindingVar
    ) {
        final List<String> declarations = List.of(
            "(declare-const " + bindingVar + " " + sort.toSmtLib() + ")"
        );

        final List<String> assertions = List.of(
            "(assert (= " + bindingVar + " " + selectorVar + "))"
        );

        final String matchCondition = "true";

        return new PrimitivePatternEncoding(declarations, assertions, matchCondition);
    }

    /**
     * Encodes pattern matching for Wrapper selector types.
     * Includes runtime type checking and unboxing.
     */
    private @NonNull PrimitivePatternEncoding encodeWrapperSelector(
        final @NonNull String selectorVar,
        final @NonNull String wrapperType,
        final @NonNull SmtLibSort sort,
        final @NonNull String bindingVar
    ) {
        final String typePredicate = "is-" + wrapperType;
        // This lookup is non-null because the call is reached only when isWrapper(wrapperType)
        // holds, and both maps have the same keys.
        final String unboxFn = UNBOXING_FUNCTIONS.get(wrapperType);

        final List<String> declarations = new ArrayList<>();
        final List<String> assertions = new ArrayList<>();

        // Declare type predicate function (e.g., "(declare-fun is-Integer (Ref) Bool)")
        declarations.add("(declare-fun " + typePredicate + " (Ref) Bool)");

        // Declare binding variable with primitive sort
        declarations.add("(declare-const " + bindingVar + " " + sort.toSmtLib() + ")");

        // Assert type predicate enforces non-null
        // (assert (=> (is-Integer x) (not (= x null_ref))))
        assertions.add("(assert (=> (" + typePredicate + " " + selectorVar + ")" +
                       " (not (= " + selectorVar + " null_ref))))");

        // Assert binding equals unboxed value
        // (assert (=> (is-Integer x) (= n_0 (intValue x))))
        assertions.add("(assert (=> (" + typePredicate + " " + selectorVar + ")" +
                       " (= " + bindingVar + " (" + unboxFn + " " + selectorVar + "))))");

        // Match condition: check type predicate
        final String matchCondition = "(" + typePredicate + " " + selectorVar + ")";

        return new PrimitivePatternEncoding(declarations, assertions, matchCondition);
    }

    /**
     * Maps primitive type name to SMT-LIB2 sort.
     *
     * @param primitiveType primitive type name (e.g., "int", "boolean")
     * @return corresponding SMT-LIB2 sort
     * @throws NullPointerException if primitiveType is null
     * @throws IllegalArgumentException if primitiveType is not recognized
     */
    static @NonNull SmtLibSort mapPrimitiveSort(final @NonNull String primitiveType) {
        Objects.requireNonNull(primitiveType, "primitiveType");

        final SmtLibSort sort = PRIMITIVE_SORTS.get(primitiveType);
        if (sort == null) {
            throw new IllegalArgumentException("Not a primitive type: " + primitiveType);
        }
        return sort;
    }

    /**
     * Checks if the given type name is a recognized Java Wrapper type.
     * Recognized Wrapper types: Byte, Short, Character, Integer, Long, Float, Double, Boolean
     *
     * @param typeName type name to check
     * @return true if typeName is a Wrapper type, false otherwise
     */
    private static boolean isWrapper(final @NonNull String typeName) {
        return WRAPPER_TO_PRIMITIVE.containsKey(typeName);
    }

    /**
     * Converts a Java Wrapper type name to its corresponding primitive type name.
     * Returns null if wrapperType is not a recognized Wrapper type.
     *
     * @param wrapperType Wrapper type name (e.g., "Integer")
     * @return corresponding primitive type name (e.g., "int"), or null if not a Wrapper
     */
    static @Nullable String wrapperToPrimitive(final @NonNull String wrapperType) {
        return WRAPPER_TO_PRIMITIVE.get(wrapperType);
    }

}
