package io.github.cydebex.javafv.smtlib;

import io.github.cydebex.javafv.analyzer.GenericTypeAnalyzer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.type.TypeVariable;
import javax.lang.model.util.Types;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encodes bounded type parameters into SMT-LIB logic.
 *
 * <p>This component handles generic type parameter bounds by generating type constraints
 * in SMT-LIB format. It bridges {@link GenericTypeAnalyzer.TypeParameterInfo} (from JavaFV)
 * with SMT-LIB assertions.</p>
 *
 * <p><b>Design Pattern:</b> Composition Pattern - uses SmtLibBuilder and TypeHierarchyEncoder.</p>
 *
 * <p><b>SMT-LIB Encoding Strategy:</b></p>
 * <pre>{@code
 * ; Simple bound: <T extends Number>
 * ; Declare bound variable
 * (declare-const T_bound Ref)
 * ; Assert subtype constraint
 * (assert (subtype T_bound Number_T))
 *
 * ; Multiple bounds: <T extends Number & Comparable>
 * ; Declare bound variable once
 * (declare-const T_bound Ref)
 * ; Assert first bound
 * (assert (subtype T_bound Number_T))
 * ; Assert second bound
 * (assert (subtype T_bound Comparable_T))
 *
 * ; Object bound: <T extends Object>
 * ; No constraint needed (Object is universal supertype)
 * (declare-const T_bound Ref)
 * ; No assertions
 * }</pre>
 *
 * <p><b>Bound Representation:</b></p>
 * <ul>
 *   <li><b>Script-scoped naming:</b> {@code {typeParamName}_bound} (e.g., {@code T_bound})</li>
 *   <li><b>Reference sort:</b> All bound variables use {@code Ref} sort</li>
 *   <li><b>Subtype constraint:</b> {@code (subtype TypeParam_bound Bound)} for extends</li>
 *   <li><b>Supertype constraint:</b> {@code (subtype Bound TypeParam_bound)} for super</li>
 * </ul>
 *
 * <p><b>Usage Pattern:</b></p>
 * <pre>{@code
 * SmtLibBuilder builder = new SmtLibBuilder();
 * TypeHierarchyEncoder hierarchyEncoder = new TypeHierarchyEncoder(builder);
 * TypeParameterBoundsEncoder encoder = new TypeParameterBoundsEncoder(builder, hierarchyEncoder, types);
 *
 * // Encode bounds for a type parameter
 * GenericTypeAnalyzer analyzer = new GenericTypeAnalyzer(env);
 * TypeParameterInfo info = analyzer.analyzeTypeParameter(typeParam);
 * List<BoundEncoding> constraints = encoder.encodeBounds(List.of(info));
 *
 * // Or encode the bounds of a single type parameter
 * List<BoundEncoding> encodings = encoder.encodeSingleBound(info);
 * }</pre>
 *
 * <p><b>Integration:</b> Works with {@link GenericTypeAnalyzer} for bound extraction
 * and {@link TypeHierarchyEncoder} for type constant declarations.</p>
 *
 * @see GenericTypeAnalyzer for bound analysis
 * @see TypeHierarchyEncoder for subtype/implements encoding
 */
public final class TypeParameterBoundsEncoder {

    /** Logger for debugging and tracing */
    private static final Logger LOGGER =
        LoggerFactory.getLogger(TypeParameterBoundsEncoder.class);

    /** Java Object type name (universal supertype) */
    private static final String OBJECT_TYPE_NAME = "java.lang.Object";

    /** Bound variable suffix (e.g., T_bound for type parameter T) */
    private static final String BOUND_SUFFIX = "_bound";

    /** Type constant suffix (e.g., Number_T for type Number in constraints) */
    private static final String TYPE_SUFFIX = "_T";

    /** SMT-LIB builder for generating assertions */
    private final SmtLibBuilder builder;

    /** Type hierarchy encoder for declaring type constants */
    private final TypeHierarchyEncoder hierarchyEncoder;

    /** Javax.lang.model.util.Types utility */
    private final Types types;

    /** Set of type param bound variables already declared (to avoid duplicate declarations) */
    private final Set<String> declaredBoundVariables;

    /**
     * Represents encoded bound information for a type parameter.
     *
     * @param typeParam the type parameter name (e.g., "T")
     * @param boundConstraint the SMT-LIB term representing the bound constraint, or null if unbounded
     * @param isObjectBound true if bound is Object (no explicit constraint needed)
     */
    public record BoundEncoding(
        @NonNull String typeParam,
        @Nullable SmtLibTerm boundConstraint,
        boolean isObjectBound
    ) {
        /**
         * Constructs a BoundEncoding with validation.
         *
         * @throws NullPointerException if typeParam is null (boundConstraint can be null for unbounded)
         */
        public BoundEncoding {
            // boundConstraint may be null; this happens for Object bounds, which carry
            // isObjectBound set to true.
            Objects.requireNonNull(typeParam, "typeParam must not be null");
        }

        /**
         * Convenience method to check if this encoding has a constraint.
         *
         * @return true if there is a bound constraint (not null and not Object bound)
         */
        public boolean hasConstraint() {
            // The two checks agree for records built in this class, but a record built elsewhere
            // with a constraint and isObjectBound true still reports no constraint.
            return boundConstraint != null && !isObjectBound;
        }
    }

    /**
     * Constructs a TypeParameterBoundsEncoder.
     *
     * @param builder the SMT-LIB builder for generating assertions; must not be null
     * @param hierarchyEncoder the type hierarchy encoder for declaring type constants; must not be null
     * @param types the javax.lang.model.util.Types utility; must not be null
     * @throws NullPointerException if any parameter is null
     */
    public TypeParameterBoundsEncoder(
            @NonNull SmtLibBuilder builder,
            @NonNull TypeHierarchyEncoder hierarchyEncoder,
            @NonNull Types types) {
        this.builder = Objects.requireNonNull(builder, "builder must not be null");
        this.hierarchyEncoder = Objects.requireNonNull(hierarchyEncoder, "hierarchyEncoder must not be null");
        this.types = Objects.requireNonNull(types, "types must not be null");
        // This set is separate from the hierarchy encoder's set, because bound variables are
        // declared directly on the builder.
        this.declaredBoundVariables = new HashSet<>();
    }

    /**
     * Encodes bounds for multiple type parameters.
     *
     * <p>Iterates through all provided type parameters and generates SMT-LIB constraints
     * for each bound. Type parameters with no bounds produce no encodings.</p>
     *
     * <p><b>Example Usage:</b></p>
     * <pre>{@code
     * // Method: <T extends Number & Comparable, U extends Object>
     * GenericTypeAnalyzer analyzer = new GenericTypeAnalyzer(env);
     * List<TypeParameterInfo> typeParams =
     *     List.of(analyzer.analyzeTypeParameter(tT), analyzer.analyzeTypeParameter(tU));
     *
     * List<BoundEncoding> encodings = encoder.encodeBounds(typeParams);
     *
     * // encodings.get(0) = BoundEncoding("T", (subtype T_bound Number_T), false)
     * // encodings.get(1) = BoundEncoding("T", (subtype T_bound Comparable_T), false)
     * // encodings.get(2) = BoundEncoding("U", null, true) // Object is trivial
     * }</pre>
     *
     * @param typeParams the list of type parameter info to encode; must not be null
     * @return list of bound encodings (one per bound); never null, may be empty
     * @throws NullPointerException if typeParams is null
     */
    public List<BoundEncoding> encodeBounds(@NonNull List<GenericTypeAnalyzer.TypeParameterInfo> typeParams) {
        Objects.requireNonNull(typeParams, "typeParams must not be null");

        if (typeParams.isEmpty()) {
            LOGGER.trace("No type parameters to encode");
            // Returns an immutable empty list here, but a mutable ArrayList otherwise, so callers
            // must not rely on being able to modify the result.
            return List.of();
        }

        LOGGER.debug("Encoding bounds for {} type parameter(s)", typeParams.size());

        List<BoundEncoding> result = new ArrayList<>();

        for (GenericTypeAnalyzer.TypeParameterInfo param : typeParams) {
            // Results are flattened in parameter order then bound order, so one type parameter can
            // contribute several entries that share a name.
            List<BoundEncoding> paramEncodings = encodeSingleBound(param);
            result.addAll(paramEncodings);
        }

        LOGGER.debug("Generated {} bound encoding(s)", result.size());
        return result;
    }

    /**
     * Encodes bounds for a single type parameter.
     *
     * <p>Generates appropriate SMT-LIB assertions based on the bounds:</p>
     * <ul>
     *   <li><b>Unbounded:</b> {@code <T>} → No constraints</li>
     *   <li><b>Single extends bound:</b> {@code <T extends Number>} → {@code (subtype T_bound Number_T)}</li>
     *   <li><b>Multiple extends bounds:</b> {@code <T extends Number & Comparable>} →
     *       {@code (subtype T_bound Number_T)}, {@code (subtype T_bound Comparable_T)}</li>
     *   <li><b>Super bound:</b> {@code (subtype Integer_T T_bound)}</li>
     * </ul>
     *
     * <p><b>Processing Logic:</b></p>
     * <ol>
     *   <li>Extract bounds from {@link GenericTypeAnalyzer.TypeParameterInfo#bounds()}</li>
     *   <li>For each bound:
     *       <ul>
     *         <li>Skip Object bounds (trivial: {@code <T extends Object>})</li>
     *         <li>Generate subtype constraint for extends bounds</li>
     *         <li>Generate supertype constraint for super bounds</li>
     *       </ul>
     *   </li>
     *   <li>Return list of encodings (one per bound)</li>
     * </ol>
     *
     * <p><b>Example:</b></p>
     * <pre>{@code
     * // Class: class Box<T extends Number & Comparable<T>>
     * GenericTypeAnalyzer analyzer = new GenericTypeAnalyzer(env);
     * TypeParameterInfo info = analyzer.analyzeTypeParameter(tT);
     * List<BoundEncoding> encodings = encoder.encodeSingleBound(info);
     *
     * // encodings.get(0) = BoundEncoding("T", (subtype T_bound Number_T), false)
     * // encodings.get(1) = BoundEncoding("T", (subtype T_bound Comparable_T), false)
     * }</pre>
     *
     * @param param the type parameter info; must not be null
     * @return list of bound encodings (one per bound)
     * @throws NullPointerException if param is null
     */
    public List<BoundEncoding> encodeSingleBound(GenericTypeAnalyzer.@NonNull TypeParameterInfo param) {
        Objects.requireNonNull(param, "param must not be null");

        String typeParamName = param.name();
        // Each BoundInfo becomes exactly one encoding, including Object bounds, which become
        // placeholder entries with no constraint.
        List<GenericTypeAnalyzer.BoundInfo> bounds = param.bounds();

        // Unbounded type parameter
        if (bounds.isEmpty()) {
            LOGGER.trace("Type parameter {} has no bounds", typeParamName);
            // Returns before declaring T_bound, so an unbounded parameter leaves no trace in the
            // SMT-LIB output.
            return List.of();
        }

        // Declare the bound variable once per type parameter, even if multiple bounds exist
        declareBoundVariable(typeParamName);

        // Encode each bound separately
        List<BoundEncoding> result = new ArrayList<>();

        for (GenericTypeAnalyzer.BoundInfo boundInfo : bounds) {
            // encodeBoundConstraint also declares the bound variable itself, so the convenience
            // methods work without this earlier call.
            BoundEncoding encoding = encodeBoundConstraint(typeParamName, boundInfo);
            result.add(encoding);
        }

        return result;
    }

    /**
     * Encodes a single bound constraint for an extends bound.
     *
     * <p>This is a convenience method for encoding {@code <T extends X>} bounds.</p>
     *
     * <p><b>Constraint Format:</b></p>
     * <pre>{@code
     * (subtype TypeParam_bound BoundType)
     * }</pre>
     *
     * <p><b>Example:</b></p>
     * <pre>{@code
     * BoundEncoding encoding = encoder.encodeExtendsBound("T", numberType);
     * // encoding.boundConstraint() = (subtype T_bound Number_T)
     * }</pre>
     *
     * @param typeParam the type parameter name; must not be null
     * @param bound the bound type; must not be null
     * @return bound encoding for the extends constraint
     * @throws NullPointerException if typeParam or bound is null
     */
    public BoundEncoding encodeExtendsBound(@NonNull String typeParam, @NonNull TypeMirror bound) {
        Objects.requireNonNull(typeParam, "typeParam must not be null");
        Objects.requireNonNull(bound, "bound must not be null");

        // The third BoundInfo argument is always false here; its meaning lives in
        // GenericTypeAnalyzer.
        return encodeBoundConstraint(typeParam,
            new GenericTypeAnalyzer.BoundInfo(bound, GenericTypeAnalyzer.BoundKind.EXTENDS, false));
    }

    /**
     * Encodes a single bound constraint for a super bound.
     *
     * <p>This is a convenience method for encoding super bounds.</p>
     *
     * <p><b>Constraint Format:</b></p>
     * <pre>{@code
     * (subtype BoundType TypeParam_bound)
     * }</pre>
     *
     * <p><b>Example:</b></p>
     * <pre>{@code
     * BoundEncoding encoding = encoder.encodeSuperBound("T", integerType);
     * // encoding.boundConstraint() = (subtype Integer_T T_bound)
     * }</pre>
     *
     * @param typeParam the type parameter name; must not be null
     * @param bound the bound type; must not be null
     * @return bound encoding for the super constraint
     * @throws NullPointerException if typeParam or bound is null
     */
    public BoundEncoding encodeSuperBound(@NonNull String typeParam, @NonNull TypeMirror bound) {
        Objects.requireNonNull(typeParam, "typeParam must not be null");
        Objects.requireNonNull(bound, "bound must not be null");

        return encodeBoundConstraint(typeParam,
            new GenericTypeAnalyzer.BoundInfo(bound, GenericTypeAnalyzer.BoundKind.SUPER, false));
    }

    /**
     * Checks if a type mirror represents the Object type.
     *
     * <p>Used to identify trivial bounds ({@code <T extends Object>}) which don't
     * require explicit constraints in SMT-LIB.</p>
     *
     * <p><b>Example:</b></p>
     * <pre>{@code
     * boolean isObj = encoder.isObjectBound(objectType); // true
     * boolean isNum = encoder.isObjectBound(numberType); // false
     * }</pre>
     *
     * @param type the type to check; must not be null
     * @return true if the type is java.lang.Object, false otherwise
     * @throws NullPointerException if type is null
     */
    public boolean isObjectBound(@NonNull TypeMirror type) {
        Objects.requireNonNull(type, "type must not be null");

        String typeName = type.toString();
        // Matched on the rendered string, so both the qualified and the simple spelling count as
        // Object. Any other class whose simple name renders as "Object" would match too.
        return OBJECT_TYPE_NAME.equals(typeName) || "Object".equals(typeName);
    }

    /**
     * Gets the SMT-LIB type name for a type mirror.
     *
     * <p>Converts a {@link TypeMirror} to a constant name suitable for use in
     * subtype predicates.</p>
     *
     * <p><b>Naming Strategy:</b></p>
     * <ul>
     *   <li><b>Declared types:</b> {@code SimpleClassName_T} (e.g., {@code Number_T})</li>
     *   <li><b>Type variables:</b> {@code {name}_bound} (e.g., {@code T_bound})</li>
     * </ul>
     *
     * <p><b>Example:</b></p>
     * <pre>{@code
     * TypeMirror numberType = ...; // java.lang.Number
     * String name = encoder.getTypeConstantName(numberType); // "Number_T"
     *
     * TypeMirror varType = ...; // T (type variable)
     * String varName = encoder.getTypeConstantName(varType); // "T_bound"
     * }</pre>
     *
     * @param type the type mirror; must not be null
     * @return the SMT-LIB type constant name
     * @throws NullPointerException if type is null
     */
    public String getTypeConstantName(@NonNull TypeMirror type) {
        Objects.requireNonNull(type, "type must not be null");

        // Handle type variables
        if (type.getKind() == TypeKind.TYPEVAR) {
            TypeVariable typeVar = (TypeVariable) type;
            // Only the simple name is used, so the same-named type variables of two generic
            // declarations share one T_bound constant.
            String name = typeVar.asElement().getSimpleName().toString();
            return name + BOUND_SUFFIX;
        }

        // Handle declared types
        if (type.getKind() == TypeKind.DECLARED) {
            DeclaredType declaredType = (DeclaredType) type;
            Element element = declaredType.asElement();

            if (element instanceof TypeElement typeElement) {
                String simpleName = typeElement.getSimpleName().toString();
                // The package is dropped: java.lang.Number gives Number_T. Two classes with the
                // same simple name in different packages collapse to one constant.
                return simpleName + TYPE_SUFFIX;
            }
        }

        // Fallback: use string representation
        // Strip generic parameters from the type name
        String typeName = type.toString();
        // The test is > 0 rather than >= 0; a string starting with '<' is not cut.
        int angleIndex = typeName.indexOf('<');
        if (angleIndex > 0) {
            typeName = typeName.substring(0, angleIndex);
        }
        // Also strip package names for simple names
        int dotIndex = typeName.lastIndexOf('.');
        if (dotIndex >= 0) {
            // Cut after generics are removed, so dots inside type arguments cannot affect the
            // result, for example a.b.C<x.Y> gives C_T.
            typeName = typeName.substring(dotIndex + 1);
        }
        // The fallback also applies to arrays and primitives; for example, int gives int_T.
        return typeName + TYPE_SUFFIX;
    }

    /**
     * Declares a bound variable for a type parameter if not already declared.
     *
     * <p>Generates:</p>
     * <pre>{@code
     * (declare-const {typeParam}_bound Ref)
     * }</pre>
     *
     * @param typeParamName the type parameter name
     */
    private void declareBoundVariable(String typeParamName) {
        String boundVarName = typeParamName + BOUND_SUFFIX;

        // Deduplicated per encoder instance; after clear() the same name is declared again on the
        // builder.
        if (!declaredBoundVariables.contains(boundVarName)) {
            builder.declareConst(boundVarName, SmtLibSort.REF);
            declaredBoundVariables.add(boundVarName);
            LOGGER.trace("Declared bound variable: {}", boundVarName);
        }
    }

    /**
     * Encodes a single bound constraint.
     *
     * <p><b>Processing:</b></p>
     * <ol>
     *   <li>Check if bound is Object (trivial) → Return encoding with no constraint</li>
     *   <li>Declare bound variable if needed</li>
     *   <li>Get type constant name for bound type</li>
     *   <li>Generate subtype or supertype predicate based on bound kind</li>
     * </ol>
     *
     * @param typeParamName the type parameter name
     * @param boundInfo the bound info
     * @return bound encoding with constraint
     */
    private BoundEncoding encodeBoundConstraint(String typeParamName, GenericTypeAnalyzer.BoundInfo boundInfo) {
        TypeMirror boundType = boundInfo.boundType();

        // Check if this is an Object bound (trivial, no constraint needed)
        if (isObjectBound(boundType)) {
            LOGGER.trace("Skipping trivial Object bound for type parameter {}", typeParamName);
            // Neither the bound variable nor any type constant is declared here, so a parameter
            // whose only bound is Object declares nothing through this method.
            return new BoundEncoding(typeParamName, null, true);
        }

        // Declare bound variable if needed
        declareBoundVariable(typeParamName);

        // Get type constant name for bound type
        String boundTypeConstant = getTypeConstantName(boundType);

        // Declare the bound type constant
        hierarchyEncoder.declareTypeConstant(boundTypeConstant);

        // Create term for bound variable (a variable, not a constant)
        SmtLibTerm paramBound = SmtLibTerm.variable(
            typeParamName + BOUND_SUFFIX,
            SmtLibSort.REF
        );
        // The term name must equal the constant declared above through the hierarchy encoder, or
        // the solver sees an undeclared symbol.
        SmtLibTerm boundTypeTerm = SmtLibTerm.constant(boundTypeConstant, SmtLibSort.REF);

        // Generate constraint based on bound kind
        SmtLibTerm constraint;

        // Every kind other than EXTENDS is treated as a super bound, with the argument order
        // reversed.
        if (boundInfo.kind() == GenericTypeAnalyzer.BoundKind.EXTENDS) {
            // <T extends X> → (subtype T_bound X_T)
            constraint = SmtLibTerm.function(
                "subtype",
                SmtLibSort.BOOL,
                paramBound,
                boundTypeTerm
            );
            LOGGER.trace("Encoding extends bound: {} <: {}", typeParamName, boundTypeConstant);
        } else {
            // super bound → (subtype X_T T_bound)
            constraint = SmtLibTerm.function(
                "subtype",
                SmtLibSort.BOOL,
                boundTypeTerm,
                paramBound
            );
            LOGGER.trace("Encoding super bound: {} <: {}", boundTypeConstant, typeParamName);
        }

        // Add assertion
        builder.addAssert(constraint);

        // The assertion is already in the builder when this returns; the returned record is
        // informational and need not be re-added.
        return new BoundEncoding(typeParamName, constraint, false);
    }

    /**
     * Clears all declared bound variables.
     *
     * <p>Useful for testing or when resetting the encoder state.</p>
     */
    public void clear() {
        LOGGER.debug("Clearing declared bound variables");
        // Declarations already emitted to the builder stay there, and the hierarchy encoder's type
        // set is left untouched.
        declaredBoundVariables.clear();
    }

    /**
     * Gets the set of declared bound variable names.
     *
     * @return immutable copy of declared bound variable names
     */
    public Set<String> getDeclaredBoundVariables() {
        return Set.copyOf(declaredBoundVariables);
    }
}
