package io.github.cydebex.javafv.smtlib;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.lang.model.element.Element;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.ArrayType;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.Types;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encoder for Java array covariance verification to SMT-LIB2.
 *
 * <p>This encoder generates SMT-LIB2 formulas that model Java's array covariance rules
 * and runtime type checking. The key insight is that Java arrays know their component type
 * at runtime, and array stores can throw ArrayStoreException if the value is not a subtype
 * of the component type.
 *
 * <p><b>Java Semantics:</b>
 * <ul>
 *   <li><b>Covariance:</b> String[] can be assigned to Object[] variable</li>
 *   <li><b>Exception:</b> Object[] oArr = new String[1]; oArr[0] = new Integer(42);
 *       → ArrayStoreException</li>
 *   <li><b>Type Safety:</b> Store to String[] must check: DynamicType(value) <: String</li>
 * </ul>
 *
 * <p><b>SMT-LIB2 Encoding Strategy:</b>
 * <ul>
 *   <li><b>Element Types:</b> Array component types are REF variables (e.g., "arr_element_type")</li>
 *   <li><b>Runtime Types:</b> Values have RTTI variables (e.g., "value_rtti")</li>
 *   <li><b>Array Store Check:</b> Generate VC: (subtype value_rtti arr_element_type)</li>
 *   <li><b>Exact Optimization:</b> If elements are same exact type, skip check</li>
 * </ul>
 *
 * <p><b>Integration with TypeHierarchyEncoder:</b>
 * Element type hierarchies are declared through TypeHierarchyEncoder.
 *
 * <p><b>Example Usage:</b>
 * <pre>
 * // Check if a store into an array type needs an ArrayStoreException check
 * boolean needsCheck = encoder.needsCovarianceCheck(stringArrayType);
 *
 * // Generate VC: (subtype obj_rtti arr_element_type) must hold
 * SmtLibTerm vc = encoder.encodeArrayStoreCheck("arr", "obj", stringType);
 *
 * // Write to array → generates VCs for bounds + covariance
 * List&lt;SmtLibTerm&gt; vcs = encoder.encodeArrayWrite("arr", index, "value", arrayType);
 * </pre>
 *
 * <p>Thread-safety: NOT thread-safe. External synchronization required.
 *
 * @see TypeHierarchyEncoder
 */
public final class ArrayCovarianceEncoder {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArrayCovarianceEncoder.class);

    /** SMT-LIB2 builder for term construction. */
    private final SmtLibBuilder builder;

    /** Type hierarchy encoder for element type hierarchies. */
    private final TypeHierarchyEncoder typeHierarchy;

    /** Javac type utilities for type checks. */
    private final Types types;

    /**
     * Creates a new ArrayCovarianceEncoder.
     *
     * @param builder the SMT-LIB2 builder to use, must not be null
     * @param typeHierarchy the type hierarchy encoder, must not be null
     * @param types the javac type utilities, must not be null
     * @throws NullPointerException if any parameter is null
     */
    public ArrayCovarianceEncoder(@NonNull SmtLibBuilder builder,
                                   @NonNull TypeHierarchyEncoder typeHierarchy,
                                   @NonNull Types types) {
        this.builder = Objects.requireNonNull(builder, "builder must not be null");
        this.typeHierarchy = Objects.requireNonNull(typeHierarchy, "typeHierarchy must not be null");
        this.types = Objects.requireNonNull(types, "types must not be null");
        LOGGER.debug("ArrayCovarianceEncoder created");
    }

    /**
     * Checks if a type is a covariant array type that requires runtime type checks.
     *
     * <p>Java arrays of reference types are covariant: String[] is assignable to Object[].
     * This means array stores require ArrayStoreException checks.
     *
     * <p><b>Requires Check:</b>
     * <ul>
     *   <li>Reference array types: String[], Object[], List[] → true</li>
     * </ul>
     *
     * <p><b>Does NOT Require Check:</b>
     * <ul>
     *   <li>Primitive arrays: int[], double[], boolean[] → false (invariant, no covariance)</li>
     *   <li>Non-array types → false</li>
     * </ul>
     *
     * @param arrayType the type to check, must not be null
     * @return true if this type requires covariance checks
     * @throws NullPointerException if arrayType is null
     */
    public boolean needsCovarianceCheck(@NonNull TypeMirror arrayType) {
        Objects.requireNonNull(arrayType, "arrayType must not be null");

        // Non-array types don't need checks
        if (arrayType.getKind() != TypeKind.ARRAY) {
            LOGGER.trace("Not an array type: {} - no covariance check needed", arrayType);
            return false;
        }

        // The cast is safe only because the kind was checked to be ARRAY just above.
        ArrayType array = (ArrayType) arrayType;
        TypeMirror componentType = array.getComponentType();

        // Primitive arrays don't need checks (invariant)
        if (componentType.getKind().isPrimitive()) {
            LOGGER.trace("Primitive array {} - no covariance check needed", arrayType);
            return false;
        }

        // Reference arrays are covariant - need checks
        LOGGER.debug("Reference array {} - covariance check needed", arrayType);
        return true;
    }

    /**
     * Encodes an array store covariance check.
     *
     * <p>Generates SMT-LIB2 verification condition to check Java's ArrayStoreException rule:
     * value must be a subtype of the array's component type.
     *
     * <p><b>Generated VC:</b>
     * <pre>
     * (subtype <value_rtti> <array_element_type>)
     * </pre>
     *
     * <p><b>Example:</b>
     * <pre>
     * String[] arr = new String[5];
     * Object obj = "test";
     * arr[0] = (String) obj;  // Safe: String <: String
     *
     * Object obj2 = Integer.valueOf(5);
     * arr[1] = obj2;  // ArrayStoreException: Integer </: String
     * </pre>
     *
     * <p><b>Generated SMT-LIB2:</b>
     * <pre>
     * ; Check if value can be stored in array
     * (subtype obj_rtti arr_element_type)
     * </pre>
     *
     * @param arrayName the name of the array variable, must not be null
     * @param valueName the name of the value being stored, must not be null
     * @param declaredElementType the array's declared element type, must not be null
     * @return SMT-LIB2 term representing the verification condition
     * @throws NullPointerException if any parameter is null
     */
    public @NonNull SmtLibTerm encodeArrayStoreCheck(@NonNull String arrayName,
                                                     @NonNull String valueName,
                                                     @NonNull TypeMirror declaredElementType) {
        Objects.requireNonNull(arrayName, "arrayName must not be null");
        Objects.requireNonNull(valueName, "valueName must not be null");
        Objects.requireNonNull(declaredElementType, "declaredElementType must not be null");

        LOGGER.debug("Encoding ArrayStoreException check: {}[] <- {}", arrayName, valueName);

        // Get runtime type constant for value
        SmtLibTerm valueRtti = getValueRtti(valueName);

        // Get element type variable of the array
        SmtLibTerm arrayElementType = getArrayElementType(arrayName);

        // Generate subtype check: (subtype value_rtti component_type)
        // This must hold for the array store to be safe
        SmtLibTerm subtypeCheck = SmtLibTerm.function(
            "subtype",
            SmtLibSort.BOOL,
            valueRtti,
            arrayElementType
        );

        LOGGER.debug("Generated ArrayStoreException VC: {}", subtypeCheck.toSmtLib());
        return subtypeCheck;
    }

    /**
     * Gets the runtime type (RTTI) constant for a value.
     *
     * <p>Returns a constant representing the dynamic type of a value at runtime,
     * using the naming convention "<valueName>_rtti".
     *
     * @param valueName the name of the value, must not be null
     * @return SMT-LIB2 term representing the runtime type
     * @throws NullPointerException if valueName is null
     */
    public @NonNull SmtLibTerm getValueRtti(@NonNull String valueName) {
        Objects.requireNonNull(valueName, "valueName must not be null");

        // Create RTTI variable name
        String rttiVar = valueName + "_rtti";

        // Return as REF sort (type constant)
        return SmtLibTerm.variable(rttiVar, SmtLibSort.REF);
    }

    /**
     * Gets the declared element type constant for an array.
     *
     * <p>Returns a constant representing the array's declared component type,
     * using the naming convention "<arrayName>_element_type".
     *
     * @param arrayName the name of the array, must not be null
     * @return SMT-LIB2 term representing the declared element type
     * @throws NullPointerException if arrayName is null
     */
    public @NonNull SmtLibTerm getArrayElementType(@NonNull String arrayName) {
        Objects.requireNonNull(arrayName, "arrayName must not be null");

        // Create element type variable name
        String elementTypeVar = arrayName + "_element_type";

        // Return as REF sort (type constant)
        return SmtLibTerm.variable(elementTypeVar, SmtLibSort.REF);
    }

    /**
     * Declares RTTI variables for an array and value.
     *
     * <p>This method must be called before generating covariance checks.
     * It declares the necessary variables in the SMT-LIB2 script.
     *
     * <p><b>Declared Variables:</b>
     * <ul>
     *   <li>{@code <valueName>_rtti : REF} - value's runtime type</li>
     *   <li>{@code <arrayName>_element_type : REF} - array's component type</li>
     * </ul>
     *
     * <p><b>Thread-safety:</b> NOT thread-safe.
     *
     * @param arrayName the name of the array, must not be null
     * @param valueName the name of the value, must not be null
     * @throws NullPointerException if any parameter is null
     */
    public void declareRttiVariables(@NonNull String arrayName, @NonNull String valueName) {
        Objects.requireNonNull(arrayName, "arrayName must not be null");
        Objects.requireNonNull(valueName, "valueName must not be null");

        // This only emits declarations and does not record them, so calling it twice for the same
        // names declares the same constants twice.
        builder.comment("RTTI variables for array covariance check");

        // Declare value's runtime type
        builder.declareConst(valueName + "_rtti", SmtLibSort.REF);

        // Declare array's element type
        builder.declareConst(arrayName + "_element_type", SmtLibSort.REF);
    }

    /**
     * Checks if array covariance check can be omitted for optimization.
     *
     * <p>If the declared element type is exactly the same as the value's static type,
     * or the element type is final and the value is a subtype of it,
     * no runtime check is needed.
     *
     * <p><b>Example:</b>
     * <pre>
     * String[] arr = new String[5];
     * String str = "test";
     * arr[0] = str;  // Skip check (exact type match)
     * </pre>
     *
     * @param valueType the value's declared type, must not be null
     * @param arrayElementType the array's declared element type, must not be null
     * @return true if the check can be omitted
     * @throws NullPointerException if any parameter is null
     */
    public boolean canSkipCovarianceCheck(@NonNull TypeMirror valueType,
                                          @NonNull TypeMirror arrayElementType) {
        Objects.requireNonNull(valueType, "valueType must not be null");
        Objects.requireNonNull(arrayElementType, "arrayElementType must not be null");

        // If exact same type, skip check
        if (types.isSameType(valueType, arrayElementType)) {
            LOGGER.debug("Exact type match {} - skipping covariance check", valueType);
            return true;
        }

        // If element type is final and value is subtype, skip check
        // (final class can't be subclassed)
        if (isFinalType(arrayElementType) && types.isSubtype(valueType, arrayElementType)) {
            LOGGER.debug("Final element type {} with compatible value - skipping covariance check",
                arrayElementType);
            return true;
        }

        // Cannot skip - check needed
        return false;
    }

    /**
     * Checks if a type is final (can't be subclassed).
     *
     * @param type the type to check, must not be null
     * @return true if the type is final
     */
    private boolean isFinalType(@NonNull TypeMirror type) {
        // Arrays, primitives and type variables are never treated as final, so the final shortcut
        // never applies to them.
        if (type.getKind() != TypeKind.DECLARED) {
            return false;
        }

        if (type instanceof DeclaredType declaredType) {
            Element element = declaredType.asElement();
            if (element instanceof TypeElement typeElement) {
                return typeElement.getModifiers().contains(Modifier.FINAL);
            }
        }

        return false;
    }

    /**
     * Encodes a type constant for array covariance checking.
     *
     * <p>Produces a REF constant named "<typeName>_T".
     *
     * @param typeName the fully qualified type name, must not be null
     * @return SMT-LIB2 term representing the type constant
     * @throws NullPointerException if typeName is null
     */
    public @NonNull SmtLibTerm encodeTypeConstant(@NonNull String typeName) {
        Objects.requireNonNull(typeName, "typeName must not be null");
        // The "_T" suffix must match the names used in encodeElementTypeHierarchy, so constraints
        // and the hierarchy refer to the same constants.
        return SmtLibTerm.constant(typeName + "_T", SmtLibSort.REF);
    }

    /**
     * Encodes array write verification conditions.
     *
     * <p>This method generates all necessary VCs for an array write operation:
     * <ol>
     *   <li>Bounds checks: index >= 0 and index < arr.length (two separate VCs)</li>
     *   <li>Covariance check (for reference arrays): subtype(value_rtti, element_type)</li>
     * </ol>
     *
     * <p><b>Example:</b>
     * <pre>
     * String[] arr = new String[5];
     * Object obj = "test";
     * arr[0] = (String) obj;
     * // Generates:
     * //   (bounds) (>= 0 0)
     * //   (bounds) (< 0 arr_length)
     * //   (covariance) (subtype obj_rtti arr_element_type)
     * </pre>
     *
     * @param arrayName the name of the array, must not be null
     * @param index the index expression, must not be null
     * @param valueName the name of the value being stored, must not be null
     * @param arrayType the array's type, must not be null
     * @return list of SMT-LIB2 terms representing all necessary VCs
     * @throws NullPointerException if any parameter is null
     */
    public @NonNull List<SmtLibTerm> encodeArrayWrite(@NonNull String arrayName,
                                                      @NonNull SmtLibTerm index,
                                                      @NonNull String valueName,
                                                      @NonNull TypeMirror arrayType) {
        Objects.requireNonNull(arrayName, "arrayName must not be null");
        Objects.requireNonNull(index, "index must not be null");
        Objects.requireNonNull(valueName, "valueName must not be null");
        Objects.requireNonNull(arrayType, "arrayType must not be null");

        List<SmtLibTerm> vcs = new ArrayList<>();

        // VC 1: Bounds check (0 <= index < length)
        SmtLibTerm lengthVar = SmtLibTerm.variable(arrayName + "_length", SmtLibSort.INT);
        SmtLibTerm zeroConst = SmtLibTerm.constant("0", SmtLibSort.INT);

        // Lower bound: index >= 0
        SmtLibTerm lowerBound = SmtLibTerm.function(
            ">=",
            SmtLibSort.BOOL,
            index,
            zeroConst
        );
        // The two bounds are added as separate VCs, unlike ArrayTranslator's combined (and ...),
        // so each failing bound can be reported on its own.
        vcs.add(lowerBound);

        // Upper bound: index < length
        SmtLibTerm upperBound = SmtLibTerm.function(
            "<",
            SmtLibSort.BOOL,
            index,
            lengthVar
        );
        vcs.add(upperBound);

        // VC 2: Covariance check (for reference arrays)
        if (needsCovarianceCheck(arrayType)) {
            // The cast is valid because needsCovarianceCheck returns true only for ARRAY kinds.
            ArrayType array = (ArrayType) arrayType;
            TypeMirror elementType = array.getComponentType();

            SmtLibTerm covarianceVc = encodeArrayStoreCheck(arrayName, valueName, elementType);
            vcs.add(covarianceVc);

            LOGGER.debug("Generated {} VCs for array write: 2 bounds + 1 covariance", vcs.size());
        } else {
            LOGGER.debug("Generated {} VCs for array write: 2 bounds only", vcs.size());
        }

        return vcs;
    }

    /**
     * Constrain a value to a specific exact runtime type.
     *
     * <p>This method adds an assertion that the value's runtime type must be
     * exactly the specified type.
     *
     * <p><b>Generated SMT-LIB2:</b>
     * <pre>
     * (assert (= value_rtti TargetType_T))
     * </pre>
     *
     * @param valueName the name of the value, must not be null
     * @param exactType the exact runtime type, must not be null
     * @throws NullPointerException if any parameter is null
     */
    public void constrainExactType(@NonNull String valueName, @NonNull String exactType) {
        Objects.requireNonNull(valueName, "valueName must not be null");
        Objects.requireNonNull(exactType, "exactType must not be null");

        SmtLibTerm valueRtti = getValueRtti(valueName);
        SmtLibTerm typeConstant = encodeTypeConstant(exactType);

        // Assert: value_rtti = ExactType_T
        SmtLibTerm constraint = SmtLibTerm.function(
            "=",
            SmtLibSort.BOOL,
            valueRtti,
            typeConstant
        );

        // This is an assertion added to the builder, not a returned VC, so it constrains every
        // later query in the same script.
        builder.addAssert(constraint);

        LOGGER.debug("Constrained {} RTTI to exact type {}", valueName, exactType);
    }

    /**
     * Encodes type hierarchy for element types.
     *
     * <p>This is a convenience method that delegates to TypeHierarchyEncoder.
     * It declares the element types and relates them in the type hierarchy.
     *
     * @param childType the child element type, must not be null
     * @param parentType the parent element type, must not be null
     * @throws NullPointerException if any parameter is null
     */
    public void encodeElementTypeHierarchy(@NonNull String childType,
                                          @NonNull String parentType) {
        Objects.requireNonNull(childType, "childType must not be null");
        Objects.requireNonNull(parentType, "parentType must not be null");

        // Declare type constants
        typeHierarchy.declareTypeConstant(childType + "_T");
        typeHierarchy.declareTypeConstant(parentType + "_T");

        // Encode direct subtype relationship
        typeHierarchy.encodeSubtype(childType + "_T", parentType + "_T");

        LOGGER.debug("Encoded element type hierarchy: {} <: {}", childType, parentType);
    }

    @Override
    public String toString() {
        return "ArrayCovarianceEncoder{" +
               "typeHierarchy=" + typeHierarchy +
               '}';
    }
}
