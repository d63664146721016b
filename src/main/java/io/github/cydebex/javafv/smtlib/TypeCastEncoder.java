package io.github.cydebex.javafv.smtlib;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Verifies Java type casts with disjoint type hierarchy constraints.
 *
 * <p>Same-type casts generate no verification conditions. If one of the types
 * is primitive and the other is not (other than a primitive and its own
 * wrapper), the cast is treated as disjoint and a
 * VC (false) is generated. Otherwise, the cast is modelled as either
 * succeeding or throwing ClassCastException.
 *
 * <p>Dependencies: SmtLibBuilder (injected)
 */
public final class TypeCastEncoder {

    /**
     * Java primitive types that are disjoint from object types.
     */
    private static final Set<String> PRIMITIVE_TYPES = Set.of(
        "int", "long", "short", "byte", "char", "float", "double", "boolean"
    );

    /**
     * Each primitive type mapped to its wrapper type; casts between the two
     * are boxing or unboxing conversions and are not disjoint.
     */
    private static final Map<String, String> PRIMITIVE_WRAPPERS = Map.of(
        "int", "Integer", "long", "Long", "short", "Short", "byte", "Byte",
        "char", "Character", "float", "Float", "double", "Double", "boolean", "Boolean"
    );

    /**
     * Object types that are disjoint from primitive types.
     * These types can never be cast to/from primitives.
     */
    private static final Set<String> OBJECT_WRAPPER_DISJOINT_FROM_PRIMITIVES = Set.of(
        "String", "Integer", "Long", "Short", "Byte", "Character",
        "Float", "Double", "Boolean", "Object", "Number"
    );

    /**
     * Every assertion and declaration from encodeCast goes into this builder.
     */
    private final SmtLibBuilder builder;

    /**
     * Creates a new TypeCastEncoder with the given SMT-LIB builder.
     *
     * @param builder SMT-LIB builder for generating verification conditions
     * @throws NullPointerException if builder is null
     */
    public TypeCastEncoder(@NonNull SmtLibBuilder builder) {
        this.builder = Objects.requireNonNull(builder, "builder");
    }

    /**
     * Encode a type cast for runtime verification.
     *
     * <p>If types are disjoint (primitive vs object), generates VC (false).
     *
     * <p>Otherwise declares flags modelling that the cast either succeeds or
     * throws ClassCastException.
     *
     * @param targetTypeName Target type name
     * @param sourceTypeName Source type name
     * @param innerTerm SMT term representing the expression being cast
     * @param castId Unique ID for this cast (for naming variables)
     */
    public void encodeCast(@NonNull String targetTypeName,
                          @NonNull String sourceTypeName,
                          @NonNull SmtLibTerm innerTerm,
                          int castId) {
        Objects.requireNonNull(targetTypeName, "targetTypeName");
        Objects.requireNonNull(sourceTypeName, "sourceTypeName");
        Objects.requireNonNull(innerTerm, "innerTerm");

        // Check if cast is same type (safe, no verification needed)
        if (isSafeCast(targetTypeName, sourceTypeName)) {
            return;
        }

        // Check if types are disjoint
        if (isDisjointCast(targetTypeName, sourceTypeName)) {
            // Generate VC (false) for a disjoint cast
            builder.addAssert(SmtLibTerm.constant("false", SmtLibSort.BOOL));
            return;
        }

        // Types are compatible - runtime check with exception handling

        // Declare cast pass/fail flags
        String castOkName = "cast_ok_" + castId;
        String castCceName = "cast_cce_" + castId;

        builder.declareConst(castOkName, SmtLibSort.BOOL);
        builder.declareConst(castCceName, SmtLibSort.BOOL);

        SmtLibTerm castOkVar = SmtLibTerm.variable(castOkName, SmtLibSort.BOOL);
        SmtLibTerm castCceVar = SmtLibTerm.variable(castCceName, SmtLibSort.BOOL);

        // (not cast_ok) => cast_cce
        // This represents: if cast doesn't succeed, CCE must be thrown
        SmtLibTerm notCastOk = SmtLibTerm.function("not", SmtLibSort.BOOL, castOkVar);
        // Only this one direction is asserted: a cast may both succeed and throw, and inner term
        // is not referenced in any assertion.
        SmtLibTerm implication = SmtLibTerm.function("=>", SmtLibSort.BOOL, notCastOk, castCceVar);

        builder.addAssert(implication);
    }

    /**
     * Check if a cast is safe (target and source are the same type).
     */
    private boolean isSafeCast(String targetTypeName, String sourceTypeName) {
        // Same type is always safe
        return targetTypeName.equals(sourceTypeName);
    }

    /**
     * Check if a cast to targetTypeName from sourceTypeName is disjoint.
     *
     * <p>Disjoint means: target is primitive AND source is not primitive,
     * or target is not primitive AND source is primitive, unless one is the
     * wrapper type of the other.
     *
     * @param targetTypeName Target type
     * @param sourceTypeName Source type
     * @return true if types are disjoint
     */
    private boolean isDisjointCast(String targetTypeName, String sourceTypeName) {
        boolean targetIsPrimitive = PRIMITIVE_TYPES.contains(targetTypeName);
        boolean sourceIsPrimitive = PRIMITIVE_TYPES.contains(sourceTypeName);

        // Boxing or unboxing between a primitive and its wrapper: legal
        if (targetTypeName.equals(PRIMITIVE_WRAPPERS.get(sourceTypeName))
                || sourceTypeName.equals(PRIMITIVE_WRAPPERS.get(targetTypeName))) {
            return false;
        }

        // Object to primitive: disjoint
        if (targetIsPrimitive && !sourceIsPrimitive) {
            return true;
        }

        // Primitive to object: disjoint
        if (!targetIsPrimitive && sourceIsPrimitive) {
            return true;
        }

        return false;
    }
}
