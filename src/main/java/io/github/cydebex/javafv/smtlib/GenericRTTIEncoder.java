package io.github.cydebex.javafv.smtlib;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.type.TypeVariable;
import javax.lang.model.type.WildcardType;
import javax.lang.model.util.Types;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encoder for generic class RTTI (Runtime Type Information) and phantom type tracking.
 *
 * <p><b>Purpose:</b> Encode generic class type information into SMT-LIB with
 * phantom type parameter tracking to enable type-safe verification of generic variable operations.</p>
 *
 * <p><b>Key Features:</b></p>
 * <ul>
 *   <li>Variable patterns: parameterized types, raw types, type parameters, nested types</li>
 *   <li>Phantom type parameters: Track T0, T1, ..., Tn for each generic type
 *       (e.g., Box&lt;String&gt; → box_T0_phantom = String_T)</li>
 *   <li>Constraints: phantom var = concrete type</li>
 *   <li>Raw type handling: rttiVar = RawType (phantoms NOT tracked)</li>
 *   <li>Type parameter bounds: phantom var = symbolic bound type</li>
 * </ul>
 *
 * <p><b>SMT-LIB Encoding Example:</b></p>
 * <pre>{@code
 * // Java: Box<String> box
 * // Encoding:
 * (declare-const box_rtti Ref)
 * (assert (= box_rtti Box_T))
 * (declare-const box_T0_phantom Ref)  ; Phantom parameter
 * (assert (= box_T0_phantom String_T))
 * }</pre>
 *
 * <p><b>Design:</b></p>
 * <ul>
 *   <li><b>Builder accumulates:</b> All declarations and assertions go to the builder</li>
 *   <li><b>Immutable results:</b> Returns records with complete type information</li>
 *   <li><b>Accept collaborators:</b> TypeHierarchyEncoder, Types injected at construction</li>
 * </ul>
 *
 * @see TypeHierarchyEncoder for base class hierarchy encoding
 */
public final class GenericRTTIEncoder {

    private static final Logger LOGGER = LoggerFactory.getLogger(GenericRTTIEncoder.class);

    private final SmtLibBuilder builder;
    private final TypeHierarchyEncoder typeHierarchyEncoder;
    private final Types types;

    /**
     * Phantom type parameter with its constraint assertion.
     *
     * <p><b>Purpose:</b> Represent a phantom SMT-LIB constant (box_T0_phantom, box_T1_phantom, etc.) and
     * its constraint linking it to a concrete type or type parameter bound.</p>
     *
     * <p><b>Example:</b></p>
     * <pre>{@code
     * // Box<String> → PhantomParam(paramVar="box_T0_phantom", index=0,
     * //                             constraint="(= box_T0_phantom String_T)")
     * }</pre>
     *
     * @param paramVar SMT-LIB variable name (e.g., "box_T0_phantom", "map_T1_phantom")
     * @param index Type parameter index (0, 1, 2, ...)
     * @param constraint SMT-LIB constraint: (= paramVar concreteType)
     */
    public record PhantomParam(
            @NonNull String paramVar,
            int index,
            @NonNull SmtLibTerm constraint
    ) {
        /**
         * Validates phantom parameter is well-formed.
         */
        public PhantomParam {
            Objects.requireNonNull(paramVar, "paramVar must not be null");
            Objects.requireNonNull(constraint, "constraint must not be null");
            // Index must be zero or more; in nested encodings, inner phantoms hold offsets past
            // the enclosing count.
            if (index < 0) {
                throw new IllegalArgumentException("index must be non-negative: " + index);
            }
        }
    }

    /**
     * Complete encoding result for a generic variable.
     *
     * <p><b>Purpose:</b> Bundle the RTTI variable and phantom type parameters
     * emitted for a generic variable declaration.</p>
     *
     * <p><b>SMT-LIB Structure:</b></p>
     * <pre>
     * (declare-const box_rtti Ref)                       ; RTTI variable
     * (assert (= box_rtti Box_T))
     *
     * ; Phantom type parameters (if not raw type)
     * (declare-const box_T0_phantom Ref)                 ; T0 phantom
     * (assert (= box_T0_phantom String_T))               ; T0 = String
     * </pre>
     *
     * @param varName The SMT-LIB variable name (e.g., "box")
     * @param rttiVar The RTTI variable name (e.g., "box_rtti")
     * @param phantomParams Phantom type parameters with constraints (empty for raw types)
     * @param isRawType true if variable is raw type (phantoms NOT tracked)
     */
    public record PhantomTypeEncoding(
            @NonNull String varName,
            @NonNull String rttiVar,
            @NonNull List<PhantomParam> phantomParams,
            boolean isRawType
    ) {
        /**
         * Validates phantom type encoding is well-formed.
         */
        public PhantomTypeEncoding {
            Objects.requireNonNull(varName, "varName must not be null");
            Objects.requireNonNull(rttiVar, "rttiVar must not be null");
            Objects.requireNonNull(phantomParams, "phantomParams must not be null");
            // The list is copied, so later changes to the caller's list do not alter the record.
            phantomParams = List.copyOf(phantomParams);
        }

        /**
         * Check if encoding has any phantom type parameters.
         *
         * @return true if phantom parameters are tracked (non-raw generic types)
         */
        public boolean hasPhantoms() {
            return !phantomParams.isEmpty();
        }
    }

    /**
     * Creates a new generic RTTI encoder.
     *
     * @param builder The SMT-LIB command builder (will accumulate commands)
     * @param typeHierarchyEncoder The type hierarchy encoder (for type constant declaration)
     * @param types The type utilities (for type erasure)
     */
    public GenericRTTIEncoder(
            @NonNull SmtLibBuilder builder,
            @NonNull TypeHierarchyEncoder typeHierarchyEncoder,
            @NonNull Types types
    ) {
        this.builder = Objects.requireNonNull(builder, "builder must not be null");
        this.typeHierarchyEncoder = Objects.requireNonNull(typeHierarchyEncoder, "typeHierarchyEncoder must not be null");
        this.types = Objects.requireNonNull(types, "types must not be null");
        LOGGER.debug("GenericRTTIEncoder created");
    }

    /**
     * Encode a parameterized generic variable declaration with phantom type tracking.
     *
     * <p><b>Purpose:</b> Generate SMT-LIB assertions for a generic variable, including
     * RTTI and phantom type parameters (T0, T1, ..., Tn).</p>
     *
     * <p><b>Algorithm:</b></p>
     * <ol>
     *   <li>Declare RTTI variable: (declare-const var_rtti Ref)</li>
     *   <li>Link RTTI to the erased base class type constant</li>
     *   <li>Extract type arguments from declared type (e.g., String from Box&lt;String&gt;)</li>
     *   <li>Declare phantom parameters: (declare-const var_T0_phantom Ref),
     *       (assert (= var_T0_phantom String_T))</li>
     * </ol>
     *
     * <p><b>Example:</b></p>
     * <pre>{@code
     * // Java: Box<String> box
     * PhantomTypeEncoding encoding = encoder.encodeGenericVariable("box", boxString);
     *
     * // SMT-LIB output:
     * // (declare-const box_rtti Ref)
     * // (assert (= box_rtti Box_T))
     * // (declare-const box_T0_phantom Ref)
     * // (assert (= box_T0_phantom String_T))
     * }</pre>
     *
     * <p><b>Type arguments:</b></p>
     * <ul>
     *   <li><b>Nested types:</b> Map&lt;K, List&lt;V&gt;&gt; → map_T0_phantom = K_bound,
     *       map_T1_phantom = List_T</li>
     *   <li><b>Type parameters:</b> T → phantom = T_bound (symbolic)</li>
     * </ul>
     *
     * @param varName The SMT-LIB variable name (e.g., "box", "map")
     * @param type The parameterized DeclaredType (e.g., Box&lt;String&gt;)
     * @return Complete encoding with RTTI and phantom parameters
     */
    public @NonNull PhantomTypeEncoding encodeGenericVariable(
            @NonNull String varName,
            @NonNull DeclaredType type
    ) {
        Objects.requireNonNull(varName, "varName must not be null");
        Objects.requireNonNull(type, "type must not be null");

        LOGGER.debug("Encoding generic variable: {} of type {}", varName, type);

        // Create RTTI variable name
        String rttiVar = varName + "_rtti";

        // Get base class name (erasure)
        TypeMirror erasedType = types.erasure(type);
        // The erasure drops type arguments, so Box<String> and Box<Integer> both link to the same
        // Box_T constant; only the phantoms tell them apart.
        String rawTypeName = getTypeName(erasedType);

        // Step 1: Declare RTTI variable
        builder.declareConst(rttiVar, SmtLibSort.REF);

        // Ensure base class declared
        typeHierarchyEncoder.declareTypeConstant(rawTypeName + "_T");

        // Link RTTI to base class
        SmtLibTerm rttiAssertion = SmtLibTerm.function("=",
                SmtLibSort.BOOL,
                SmtLibTerm.variable(rttiVar, SmtLibSort.REF),
                SmtLibTerm.constant(rawTypeName + "_T",
                        SmtLibSort.REF));
        builder.addAssert(rttiAssertion);

        // Step 2: Extract type arguments and encode phantom parameters
        List<? extends TypeMirror> typeArgs = type.getTypeArguments();
        List<PhantomParam> phantomParams = new ArrayList<>();

        // Phantom indices follow the order of the type arguments, so the i-th argument becomes
        // var_Ti_phantom; a type with no arguments yields an empty list that is still marked
        // non-raw.
        for (int i = 0; i < typeArgs.size(); i++) {
            TypeMirror typeArg = typeArgs.get(i);
            PhantomParam phantom = encodePhantomParameter(varName, i, typeArg);
            phantomParams.add(phantom);
        }

        LOGGER.debug("Encoded {} phantom parameters for {}", phantomParams.size(), varName);

        // The isRawType flag is always false here, even when typeArgs is empty.
        return new PhantomTypeEncoding(varName, rttiVar, phantomParams, false);
    }

    /**
     * Encode a raw type variable (phantoms NOT tracked).
     *
     * <p><b>Purpose:</b> Handle raw generic types (e.g., raw Box box) where type
     * parameters are lost. Verification degrades gracefully as raw types cannot
     * track phantom type parameters.</p>
     *
     * <p><b>SMT-LIB Encoding:</b></p>
     * <pre>
     * (declare-const box_rtti Ref)
     * (assert (= box_rtti Box_T))
     * ; NO phantom parameters (raw type - generic info lost)
     * </pre>
     *
     * <p><b>Note:</b> Raw types are unsound for generic verification.</p>
     *
     * @param varName The SMT-LIB variable name (e.g., "box")
     * @param type The raw DeclaredType (e.g., Box instead of Box&lt;String&gt;)
     * @return Encoding without phantom parameters
     */
    public @NonNull PhantomTypeEncoding encodeRawVariable(
            @NonNull String varName,
            @NonNull DeclaredType type
    ) {
        Objects.requireNonNull(varName, "varName must not be null");
        Objects.requireNonNull(type, "type must not be null");

        LOGGER.warn("Encoding raw type variable: {} of type {} - generic type safety cannot be verified",
                varName, type);

        // Create RTTI variable
        String rttiVar = varName + "_rtti";

        // Get type name (raw type - no parameterization)
        String typeName = getTypeName(type);

        // Step 1: Declare RTTI variable
        builder.declareConst(rttiVar, SmtLibSort.REF);

        // Ensure type declared
        typeHierarchyEncoder.declareTypeConstant(typeName + "_T");

        // Link RTTI to type
        SmtLibTerm rttiAssertion = SmtLibTerm.function("=",
                SmtLibSort.BOOL,
                SmtLibTerm.variable(rttiVar, SmtLibSort.REF),
                SmtLibTerm.constant(typeName + "_T",
                        SmtLibSort.REF));
        builder.addAssert(rttiAssertion);

        // Step 2: NO phantom parameters (raw type - generic info lost)
        builder.comment("Raw type: " + varName + " - phantom type parameters not tracked");

        // A raw encoding never carries phantoms, so hasPhantoms() is false for it.
        return new PhantomTypeEncoding(varName, rttiVar, List.of(), true);
    }

    /**
     * Encode a type parameter variable (symbolic bounds).
     *
     * <p><b>Purpose:</b> Handle type parameters like T, E in generic methods.
     * Phantom parameters represent the bounds of the type parameter.</p>
     *
     * <p><b>Example:</b></p>
     * <pre>{@code
     * // Java: <T> void process(T value) { ... }
     * // Encoding:
     * (declare-const value_rtti Ref)
     * (assert (= value_rtti T_bound))                 ; Symbolic bound
     * (declare-const value_T0_phantom Ref)
     * (assert (= value_T0_phantom T_bound))           ; Phantom = type parameter
     * }</pre>
     *
     * @param varName The SMT-LIB variable name (e.g., "value")
     * @param typeVar The type parameter (e.g., T from &lt;T&gt;)
     * @return Encoding with symbolic phantom parameters
     */
    public @NonNull PhantomTypeEncoding encodeTypeParameterVariable(
            @NonNull String varName,
            @NonNull TypeVariable typeVar
    ) {
        Objects.requireNonNull(varName, "varName must not be null");
        Objects.requireNonNull(typeVar, "typeVar must not be null");

        String typeParamName = typeVar.asElement().getSimpleName().toString();
        LOGGER.debug("Encoding type parameter variable: {} of type param {}", varName, typeParamName);

        // Create RTTI variable
        String rttiVar = varName + "_rtti";

        // Symbolic constant for type parameter bound
        String boundVar = typeParamName + "_bound";

        // Step 1: Declare RTTI variable
        builder.declareConst(rttiVar, SmtLibSort.REF);

        // Link RTTI to symbolic bound
        SmtLibTerm rttiAssertion = SmtLibTerm.function("=",
                SmtLibSort.BOOL,
                SmtLibTerm.variable(rttiVar, SmtLibSort.REF),
                SmtLibTerm.variable(boundVar, SmtLibSort.REF));
        builder.addAssert(rttiAssertion);

        // Step 2: Single phantom parameter (index 0) bound to the type parameter itself
        String phantomVar = varName + "_T0_phantom";
        builder.declareConst(phantomVar, SmtLibSort.REF);

        SmtLibTerm phantomAssertion = SmtLibTerm.function("=",
                SmtLibSort.BOOL,
                SmtLibTerm.variable(phantomVar, SmtLibSort.REF),
                SmtLibTerm.variable(boundVar, SmtLibSort.REF));
        builder.addAssert(phantomAssertion);

        PhantomParam phantom = new PhantomParam(phantomVar, 0, phantomAssertion);

        return new PhantomTypeEncoding(varName, rttiVar, List.of(phantom), false);
    }

    /**
     * Encode a nested type variable (e.g., Outer&lt;K&gt;.Inner&lt;V&gt;).
     *
     * <p><b>Purpose:</b> Handle nested generic types where inner class has separate
     * type parameters from outer class.</p>
     *
     * <p><b>Example:</b></p>
     * <pre>{@code
     * // Java: Outer<String>.Inner<Integer> inner
     * // Encoding:
     * (declare-const inner_rtti Ref)
     * (assert (= inner_rtti Inner_T))
     *
     * ; Enclosing class phantoms
     * (declare-const inner_enclosing_T0_phantom Ref)  ; = String_T
     *
     * ; Inner class phantoms (index offset by enclosing parameter count)
     * (declare-const inner_T1_phantom Ref)            ; = Integer_T
     * }</pre>
     *
     * @param varName The SMT-LIB variable name (e.g., "inner")
     * @param type The nested DeclaredType (e.g., Inner&lt;Integer&gt;)
     * @param enclosingType The enclosing type (e.g., Outer&lt;String&gt;)
     * @return Encoding with both enclosing and inner type parameters
     */
    public @NonNull PhantomTypeEncoding encodeNestedTypeVariable(
            @NonNull String varName,
            @NonNull DeclaredType type,
            @NonNull DeclaredType enclosingType
    ) {
        Objects.requireNonNull(varName, "varName must not be null");
        Objects.requireNonNull(type, "type must not be null");
        Objects.requireNonNull(enclosingType, "enclosingType must not be null");

        LOGGER.debug("Encoding nested type variable: {} with enclosing type {}", varName, enclosingType);

        // Create RTTI variable
        String rttiVar = varName + "_rtti";

        // Get inner type name
        String innerTypeName = getTypeName(type);

        // Step 1: Declare RTTI variable
        builder.declareConst(rttiVar, SmtLibSort.REF);

        // Ensure inner type declared
        typeHierarchyEncoder.declareTypeConstant(innerTypeName + "_T");

        // Link RTTI to inner type
        SmtLibTerm rttiAssertion = SmtLibTerm.function("=",
                SmtLibSort.BOOL,
                SmtLibTerm.variable(rttiVar, SmtLibSort.REF),
                SmtLibTerm.constant(innerTypeName + "_T",
                        SmtLibSort.REF));
        builder.addAssert(rttiAssertion);

        // Step 2: Encode enclosing type phantom parameters
        List<? extends TypeMirror> enclosingArgs = enclosingType.getTypeArguments();
        List<PhantomParam> phantomParams = new ArrayList<>();

        for (int i = 0; i < enclosingArgs.size(); i++) {
            TypeMirror typeArg = enclosingArgs.get(i);
            // Enclosing phantoms use the "_enclosing" prefix with their own zero-based indices,
            // e.g. inner_enclosing_T0_phantom.
            PhantomParam phantom = encodePhantomParameter(varName + "_enclosing", i, typeArg);
            phantomParams.add(phantom);
        }

        // Step 3: Encode inner type phantom parameters (may reference enclosing type params)
        List<? extends TypeMirror> innerArgs = type.getTypeArguments();
        for (int i = 0; i < innerArgs.size(); i++) {
            TypeMirror typeArg = innerArgs.get(i);
            // Offset index by enclosing param count
            PhantomParam phantom = encodePhantomParameter(varName, enclosingArgs.size() + i, typeArg);
            phantomParams.add(phantom);
        }

        return new PhantomTypeEncoding(varName, rttiVar, phantomParams, false);
    }

    /**
     * Encode bounded type parameter preconditions.
     *
     * <p><b>Purpose:</b> Handles type parameters with bounds like
     * {@code T extends Number}.</p>
     *
     * <p>If upper bound is not Object, emits a non-null precondition for the
     * parameter (i.e., param != null when the type parameter is bounded).</p>
     *
     * <p><b>SMT-LIB output (bounded case):</b></p>
     * <pre>
     * (assert (not (= param_0 0)))
     * </pre>
     *
     * <p><b>When to skip:</b> If upper bound is missing, {@code Object} or {@code java.lang.Object},
     * no precondition is emitted.</p>
     *
     * @param paramName SMT-LIB parameter variable base name (e.g., "value" → "value_0")
     * @param typeVar   The type variable (e.g., T from &lt;T&gt;)
     */
    public void encodeBounds(
            @NonNull String paramName,
            @NonNull TypeVariable typeVar
    ) {
        Objects.requireNonNull(paramName, "paramName must not be null");
        Objects.requireNonNull(typeVar, "typeVar must not be null");

        TypeMirror upperBound = typeVar.getUpperBound();
        if (upperBound == null) {
            LOGGER.debug("No upper bound for type variable in param {}, skipping bound encoding", paramName);
            return;
        }

        if (isObjectBound(upperBound)) {
            LOGGER.debug("Upper bound is Object for param {}, skipping non-null precondition", paramName);
            return;
        }

        // Bounded type parameter — emit non-null precondition
        String paramVarName = paramName + "_0";
        // This term uses the Int sort, unlike the Ref sort used for the RTTI and phantom
        // constants.
        SmtLibTerm paramVar = SmtLibTerm.variable(paramVarName, SmtLibSort.INT);
        SmtLibTerm nullValue = SmtLibTerm.constant("0", SmtLibSort.INT);
        SmtLibTerm nonNullConstraint = builder.mkNot(builder.mkEq(paramVar, nullValue));
        builder.addAssert(nonNullConstraint);

        LOGGER.debug("Emitted non-null precondition for bounded param {}: (not (= {} 0))",
                paramName, paramVarName);
    }

    /**
     * Returns true if the given type mirror represents java.lang.Object.
     *
     * @param type The type mirror to check
     * @return true if type is Object
     */
    private boolean isObjectBound(TypeMirror type) {
        String typeName = type.toString();
        // The check compares only the string form, so any bound that prints as exactly "Object" or
        // "java.lang.Object" is treated as unbounded.
        return "java.lang.Object".equals(typeName) || "Object".equals(typeName);
    }

    /**
     * Encode a single phantom parameter with its constraint.
     *
     * <p><b>Algorithm:</b></p>
     * <ol>
     *   <li>Generate phantom variable name: varName_T{index}_phantom</li>
     *   <li>Declare phantom variable</li>
     *   <li>Assert constraint: phantom = concrete type (or type parameter bound, or wildcard capture)</li>
     * </ol>
     *
     * @param varName The base SMT-LIB variable name
     * @param index The type parameter index (0, 1, 2, ...)
     * @param typeArg The type argument (e.g., String, Integer, or TypeVariable)
     * @return PhantomParam with constraint
     */
    private PhantomParam encodePhantomParameter(String varName, int index, TypeMirror typeArg) {
        // Names follow varName_T{index}_phantom, so index 1 on "map" gives map_T1_phantom; the
        // same varName and index emitted twice redeclares the same constant.
        String phantomVar = varName + "_T" + index + "_phantom";

        // Declare phantom variable
        builder.declareConst(phantomVar, SmtLibSort.REF);

        // Create constraint based on type argument kind
        SmtLibTerm constraint;

        if (typeArg.getKind() == TypeKind.TYPEVAR) {
            // Type parameter (T, E, etc.) → phantom = symbolic bound
            TypeVariable typeVar = (TypeVariable) typeArg;
            String typeParamName = typeVar.asElement().getSimpleName().toString();
            String boundVar = typeParamName + "_bound";

            constraint = SmtLibTerm.function("=",
                    SmtLibSort.BOOL,
                    SmtLibTerm.variable(phantomVar, SmtLibSort.REF),
                    SmtLibTerm.variable(boundVar, SmtLibSort.REF));
            builder.addAssert(constraint);

            LOGGER.trace("Phantom {} linked to symbolic bound {}", phantomVar, boundVar);

        } else if (typeArg.getKind() == TypeKind.WILDCARD) {
            // Wildcard (? extends X, ? super Y, ?) → phantom = capture variable
            WildcardType wildcard = (WildcardType) typeArg;
            // The capture constant is per variable and index, e.g. list_capture_0, so two
            // wildcards in one type get distinct captures.
            String captureVar = varName + "_capture_" + index;
            builder.declareConst(captureVar,
                    SmtLibSort.REF);

            // Link phantom to capture
            constraint = SmtLibTerm.function("=",
                    SmtLibSort.BOOL,
                    SmtLibTerm.variable(phantomVar, SmtLibSort.REF),
                    SmtLibTerm.variable(captureVar, SmtLibSort.REF));
            builder.addAssert(constraint);

            // Encode wildcard bounds as constraints on capture element
            encodeWildcardBounds(captureVar, wildcard);

            LOGGER.trace("Phantom {} linked to capture variable {}", phantomVar, captureVar);

        } else if (typeArg.getKind() == TypeKind.DECLARED) {
            // Concrete type (String, Integer, etc.) → phantom = type constant
            DeclaredType declaredArg = (DeclaredType) typeArg;
            String argTypeName = getTypeName(declaredArg);

            // Handle nested parameterized types (Map<String, List<Integer>>)
            List<? extends TypeMirror> nestedArgs = declaredArg.getTypeArguments();
            // Only the outer name of a nested argument is kept, so Map<String, List<Integer>>
            // gives map_T1_phantom = List_T and the Integer argument is not tracked.
            if (!nestedArgs.isEmpty()) {
                LOGGER.trace("Encoding nested parameterized type {} for phantom {}", declaredArg, phantomVar);
                // Nested parameterized types use the erased name
                TypeMirror erasedArg = types.erasure(declaredArg);
                argTypeName = getTypeName(erasedArg);
            }

            // Ensure type declared
            typeHierarchyEncoder.declareTypeConstant(argTypeName + "_T");

            constraint = SmtLibTerm.function("=",
                    SmtLibSort.BOOL,
                    SmtLibTerm.variable(phantomVar, SmtLibSort.REF),
                    SmtLibTerm.constant(argTypeName + "_T",
                            SmtLibSort.REF));
            builder.addAssert(constraint);

            LOGGER.trace("Phantom {} = concrete type {}", phantomVar, argTypeName);

        } else {
            // Fallback: Use toString() representation
            String typeName = typeArg.toString();
            // Kinds other than type variables, wildcards and declared types (arrays, for example)
            // use toString() as the symbol, so the constant name may contain characters such as
            // brackets or dots.
            typeHierarchyEncoder.declareTypeConstant(typeName + "_T");

            constraint = SmtLibTerm.function("=",
                    SmtLibSort.BOOL,
                    SmtLibTerm.variable(phantomVar, SmtLibSort.REF),
                    SmtLibTerm.constant(typeName + "_T",
                            SmtLibSort.REF));
            builder.addAssert(constraint);

            LOGGER.trace("Phantom {} = type {}", phantomVar, typeName);
        }

        return new PhantomParam(phantomVar, index, constraint);
    }

    /**
     * Encode wildcard type bounds as SMT-LIB constraints.
     *
     * <p><b>Purpose:</b> Handle wildcard types (?, ? extends X, ? super Y) by
     * encoding bounds as subtype constraints on capture variable.</p>
     *
     * <p><b>SMT-LIB Encoding:</b></p>
     * <pre>
     * ; Case 1: ? extends Number
     * (assert (subtype num_capture_0 Number_T))       ; Upper bound
     *
     * ; Case 2: ? super Integer
     * (assert (subtype Integer_T list_capture_0))     ; Lower bound (reversed)
     *
     * ; Case 3: ? (unbounded)
     * (assert (subtype value_capture_0 Object_T))     ; Implicit bound
     * </pre>
     *
     * <p><b>Important:</b> Wildcards lose type safety - verification can only rely on
     * declared bounds, not the specific captured type.</p>
     *
     * @param captureVar The SMT-LIB capture variable (e.g., "list_capture_0")
     * @param wildcard The wildcard type (e.g., ? extends Number)
     */
    private void encodeWildcardBounds(String captureVar, WildcardType wildcard) {
        // Get wildcard bounds (extends X, super Y, or unbounded)
        TypeMirror extendsBound = wildcard.getExtendsBound();
        TypeMirror superBound = wildcard.getSuperBound();

        // An extends bound takes priority; a super bound is checked only when there is no extends
        // bound, so at most one subtype assertion is emitted per wildcard.
        if (extendsBound != null) {
            // Case 1: ? extends X → upper bound constraint
            String boundTypeName = getTypeName(extendsBound);
            typeHierarchyEncoder.declareTypeConstant(boundTypeName + "_T");

            SmtLibTerm subtypeCheck = SmtLibTerm.function("subtype",
                    SmtLibSort.BOOL,
                    SmtLibTerm.variable(captureVar, SmtLibSort.REF),
                    SmtLibTerm.constant(boundTypeName + "_T",
                            SmtLibSort.REF));
            builder.addAssert(subtypeCheck);

            LOGGER.trace("Wildcard capture {} <: {}", captureVar, boundTypeName);

        } else if (superBound != null) {
            // Case 2: ? super Y → lower bound constraint
            String boundTypeName = getTypeName(superBound);
            typeHierarchyEncoder.declareTypeConstant(boundTypeName + "_T");

            // Lower bound constraint: Y <: capture (reversed subtype check)
            SmtLibTerm subtypeCheck = SmtLibTerm.function("subtype",
                    SmtLibSort.BOOL,
                    SmtLibTerm.constant(boundTypeName + "_T",
                            SmtLibSort.REF),
                    SmtLibTerm.variable(captureVar, SmtLibSort.REF));
            builder.addAssert(subtypeCheck);

            LOGGER.trace("Wildcard {} <: capture {}", boundTypeName, captureVar);

        } else {
            // Case 3: ? (unbounded) → implicit bound Object
            typeHierarchyEncoder.declareTypeConstant("Object_T");

            SmtLibTerm subtypeCheck = SmtLibTerm.function("subtype",
                    SmtLibSort.BOOL,
                    SmtLibTerm.variable(captureVar, SmtLibSort.REF),
                    SmtLibTerm.constant("Object_T",
                            SmtLibSort.REF));
            builder.addAssert(subtypeCheck);

            LOGGER.trace("Unbounded wildcard capture {} <: Object", captureVar);
        }
    }

    /**
     * Get the simple type name for an SMT-LIB symbol.
     *
     * <p>Uses the type element's simple name for declared types, otherwise strips
     * the package prefix from the type's string form.</p>
     *
     * @param typeMirror The type to get name for
     * @return Type name (e.g., "String", "Integer", "Box")
     */
    private String getTypeName(TypeMirror typeMirror) {
        // Try to extract from DeclaredType first
        if (typeMirror instanceof DeclaredType declaredType) {
            Element element = declaredType.asElement();
            // A declared type whose element is not a TypeElement falls through to the string form
            // below.
            if (element instanceof TypeElement typeElement) {
                return typeElement.getSimpleName().toString();
            }
        }

        // Fallback: Use toString and extract simple name
        String typeString = typeMirror.toString();

        // Strip package prefix (e.g., "java.lang.String" → "String")
        int lastDot = typeString.lastIndexOf('.');
        // For a nested name such as "Outer.Inner", only "Inner" is kept, so inner types with the
        // same name in different outer classes share one symbol.
        return lastDot >= 0 ? typeString.substring(lastDot + 1) : typeString;
    }

    @NonNull
    @Override
    public String toString() {
        return "GenericRTTIEncoder{" +
                "typeHierarchyEncoder=" + typeHierarchyEncoder +
                '}';
    }
}
