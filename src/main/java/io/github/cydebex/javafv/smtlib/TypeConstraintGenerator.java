package io.github.cydebex.javafv.smtlib;

import com.sun.source.tree.MethodTree;
import com.sun.source.tree.VariableTree;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.lang.model.type.TypeKind;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates SMT-LIB constraints for Java types and their properties.
 *
 * <p>This class is responsible for generating type-level constraints that ensure
 * semantic correctness of encoded Java programs in SMT-LIB. It generates:</p>
 * <ul>
 *   <li><b>Null safety constraints</b> - var != null for reference type variables</li>
 *   <li><b>Array bounds constraints</b> - 0 <= index < length for array access</li>
 *   <li><b>Declaration constraints</b> - type-specific constraints for variable declarations</li>
 *   <li><b>Method parameter constraints</b> - constraints for all method parameters</li>
 * </ul>
 *
 * <p>This class integrates three composed encoding components:</p>
 * <ul>
 *   <li>{@link TypeSortMapper} - maps Java types to SMT-LIB sorts</li>
 *   <li>{@link NullSafetyEncoder} - generates null safety assertions</li>
 *   <li>{@link ArrayTranslator} - generates array bounds checks</li>
 * </ul>
 *
 * <p>Type Safety Properties:</p>
 * <ul>
 *   <li><b>Reference types</b> (Object, arrays) - must not be null (if null analysis enabled)</li>
 *   <li><b>Primitive types</b> (int, boolean, etc.) - no null constraint</li>
 *   <li><b>Array types</b> - element type constraint + bounds checking for accesses</li>
 * </ul>
 *
 * <p>Example usage:</p>
 * <pre>
 * {@code
 * TypeConstraintGenerator generator = new TypeConstraintGenerator(
 *     new SmtLibBuilder(),
 *     new TypeSortMapper(),
 *     new NullSafetyEncoder(new SmtLibBuilder()),
 *     new ArrayTranslator(new SmtLibBuilder())
 * );
 *
 * // Generate constraints for reference variable
 * List<SmtLibTerm> constraints = generator.generateVariableConstraints(
 *     "myObj",
 *     TypeKind.DECLARED,
 *     SmtLibSort.REF
 * );
 * // Generates: myObj != null
 *
 * // Generate array bounds constraint
 * SmtLibTerm boundsCheck = generator.generateArrayAccessConstraints(
 *     index,
 *     arrayLength
 * );
 * // Generates: (AND (>= index 0) (< index length))
 * }
 * </pre>
 *
 * <p>Configuration Options:</p>
 * <ul>
 *   <li>{@code enableNullChecks} - generate null safety constraints (default: true)</li>
 *   <li>{@code enableBoundsChecks} - generate array bounds constraints (default: true)</li>
 *   <li>{@code enableOverflowChecks} - generate arithmetic overflow constraints (default: false)</li>
 * </ul>
 *
 * @see TypeSortMapper for Java type to SMT-LIB sort mapping
 * @see NullSafetyEncoder for null checking constraints
 * @see ArrayTranslator for array semantics
 */
public final class TypeConstraintGenerator {

    /** Logger for debugging and tracing */
    private static final Logger LOGGER =
        LoggerFactory.getLogger(TypeConstraintGenerator.class);

    /** SMT-LIB builder for constraint generation */
    private final SmtLibBuilder builder;

    /** Type sort mapper for Java-to-SMT-LIB type conversion */
    private final TypeSortMapper typeSortMapper;

    /** Null safety encoder for null checking constraints */
    private final NullSafetyEncoder nullSafetyEncoder;

    /** Array translator for array bounds checking */
    private final ArrayTranslator arrayTranslator;

    /** Type hierarchy encoder for subtype relations (null if not provided) */
    private final TypeHierarchyEncoder typeHierarchyEncoder;

    /** Whether to generate null safety constraints */
    private boolean enableNullChecks = true;

    /** Whether to generate array bounds constraints */
    private boolean enableBoundsChecks = true;

    /** Whether to generate arithmetic overflow constraints */
    private boolean enableOverflowChecks = false;

    /**
     * Constructs a TypeConstraintGenerator with required dependencies.
     *
     * <p>This constructor creates a generator without type hierarchy encoding capability.
     * For inheritance support, use the constructor that accepts a {@link TypeHierarchyEncoder}.</p>
     *
     * @param builder the SMT-LIB builder for constraint generation; must not be null
     * @param typeSortMapper the type sort mapper; must not be null
     * @param nullSafetyEncoder the null safety encoder; must not be null
     * @param arrayTranslator the array translator; must not be null
     * @throws NullPointerException if any parameter is null
     */
    public TypeConstraintGenerator(@NonNull SmtLibBuilder builder,
                                   @NonNull TypeSortMapper typeSortMapper,
                                   @NonNull NullSafetyEncoder nullSafetyEncoder,
                                   @NonNull ArrayTranslator arrayTranslator) {
        // The four-argument form passes null for the hierarchy encoder; that field is the only
        // dependency allowed to stay null.
        this(builder, typeSortMapper, nullSafetyEncoder, arrayTranslator, null);
    }

    /**
     * Constructs a TypeConstraintGenerator with all dependencies including type hierarchy encoder.
     *
     * <p>The type hierarchy encoder enables inheritance-aware type constraints and may be null.</p>
     *
     * @param builder the SMT-LIB builder for constraint generation; must not be null
     * @param typeSortMapper the type sort mapper; must not be null
     * @param nullSafetyEncoder the null safety encoder; must not be null
     * @param arrayTranslator the array translator; must not be null
     * @param typeHierarchyEncoder the type hierarchy encoder; may be null
     * @throws NullPointerException if any required parameter is null
     */
    public TypeConstraintGenerator(@NonNull SmtLibBuilder builder,
                                   @NonNull TypeSortMapper typeSortMapper,
                                   @NonNull NullSafetyEncoder nullSafetyEncoder,
                                   @NonNull ArrayTranslator arrayTranslator,
                                   @Nullable TypeHierarchyEncoder typeHierarchyEncoder) {
        // Required dependencies are checked eagerly so a missing one fails at construction rather
        // than on the first generated constraint.
        this.builder = Objects.requireNonNull(builder, "builder must not be null");
        this.typeSortMapper = Objects.requireNonNull(typeSortMapper, "typeSortMapper must not be null");
        this.nullSafetyEncoder = Objects.requireNonNull(nullSafetyEncoder, "nullSafetyEncoder must not be null");
        this.arrayTranslator = Objects.requireNonNull(arrayTranslator, "arrayTranslator must not be null");
        // Stored without a check because hierarchy encoding is optional; any code reading this
        // field must handle null.
        this.typeHierarchyEncoder = typeHierarchyEncoder; // Nullable
    }

    /**
     * Generates constraints for a variable based on its type.
     *
     * <p>This method generates appropriate constraints based on the variable's type:</p>
     * <ul>
     *   <li><b>Reference types</b> (TypeKind.DECLARED, ARRAY) - generates null safety constraint</li>
     *   <li><b>Primitive types</b> (int, boolean, etc.) - no constraints by default</li>
     *   <li><b>Integer types</b> (if overflow checks enabled) - generates range constraints</li>
     * </ul>
     *
     * <p>The generated constraint depends on configuration:</p>
     * <ul>
     *   <li>If {@code enableNullChecks == false} - no null constraints generated</li>
     *   <li>If type is reference - {@code name != null} constraint generated</li>
     *   <li>Otherwise - empty constraint list</li>
     * </ul>
     *
     * <p>Example:</p>
     * <pre>
     * {@code
     * // Reference type
     * List<SmtLibTerm> constraints = generator.generateVariableConstraints(
     *     "strings[0]", TypeKind.DECLARED, SmtLibSort.ref("String")
     * );
     * // Result: [(not (= strings[0] null))]
     *
     * // Primitive type
     * List<SmtLibTerm> constraints2 = generator.generateVariableConstraints(
     *     "count", TypeKind.INT, SmtLibSort.INT
     * );
     * // Result: [] (no constraints for primitives)
     * }
     * </pre>
     *
     * @param name the variable name; must not be null
     * @param kind the type kind; must not be null
     * @param sort the SMT-LIB sort for the variable; must not be null
     * @return list of generated constraints; never null, may be empty
     * @throws NullPointerException if any parameter is null
     */
    public @NonNull List<SmtLibTerm> generateVariableConstraints(
            @NonNull String name,
            @NonNull TypeKind kind,
            @NonNull SmtLibSort sort) {

        Objects.requireNonNull(name, "name must not be null");
        Objects.requireNonNull(kind, "kind must not be null");
        Objects.requireNonNull(sort, "sort must not be null");

        // A fresh list per call, so callers may add to or modify the result without affecting
        // later calls.
        List<SmtLibTerm> constraints = new ArrayList<>();

        // Generate null safety constraint for reference types
        if (enableNullChecks && typeSortMapper.isReferenceType(kind)) {
            // Null checks apply only to kinds the mapper reports as reference kinds: DECLARED,
            // ARRAY, TYPEVAR, WILDCARD and NULL. Primitives never get one.
            SmtLibTerm variable = SmtLibTerm.variable(name, sort);
            SmtLibTerm nullCheck = nullSafetyEncoder.generateNullCheck(variable);
            constraints.add(nullCheck);
            LOGGER.debug("Generated null check for variable: {}", name);
        }

        // Generate arithmetic overflow constraints for integer types (if enabled)
        if (enableOverflowChecks && isOverflowCheckableType(kind)) {
            // The term is rebuilt here rather than shared with the null-check block; the two
            // blocks cannot both fire, because overflow-checkable kinds are all primitives.
            SmtLibTerm variable = SmtLibTerm.variable(name, sort);
            // Range constants come from the Java kind, not the sort, so an INT variable mapped to
            // a bit-vector sort still gets Int-sorted bounds such as 2147483647.
            SmtLibTerm overflowCheck = generateOverflowCheck(variable, kind);
            constraints.add(overflowCheck);
            LOGGER.debug("Generated overflow check for variable: {}", name);
        }

        // Empty when checks are disabled or the kind is neither a reference nor an
        // overflow-checkable integer; for example, BOOLEAN, FLOAT and CHAR always give an empty
        // list.
        return constraints;
    }

    /**
     * Generates bounds checking constraints for array access.
     *
     * <p>Generates the following SMT-LIB constraints:</p>
     * <pre>
     * (AND
     *   (>= index 0)
     *   (< index length))
     * </pre>
     *
     * <p>This ensures that array accesses are within bounds:</p>
     * <ul>
     *   <li>Index must be non-negative (>= 0)</li>
     *   <li>Index must be less than array length (< length)</li>
     * </ul>
     *
     * <p>If bounds checks are disabled ({@code enableBoundsChecks == false}),
     * returns a constant true term.</p>
     *
     * <p>Example:</p>
     * <pre>
     * {@code
     * // Array access: arr[i]
     * SmtLibTerm index = SmtLibTerm.variable("i", SmtLibSort.INT);
     * SmtLibTerm length = SmtLibTerm.constant("10", SmtLibSort.INT);
     *
     * SmtLibTerm check = generator.generateArrayAccessConstraints(index, length);
     * // Result: (AND (>= i 0) (< i 10))
     * }
     * </pre>
     *
     * @param index the index term; must not be null
     * @param arrayLength the array length term; must not be null
     * @return SMT-LIB term representing the bounds check; never null
     * @throws NullPointerException if any parameter is null
     */
    public @NonNull SmtLibTerm generateArrayAccessConstraints(
            @NonNull SmtLibTerm index,
            @NonNull SmtLibTerm arrayLength) {

        Objects.requireNonNull(index, "index must not be null");
        Objects.requireNonNull(arrayLength, "arrayLength must not be null");

        // With checks disabled, a literal true is returned rather than null, so callers can always
        // conjoin the result without a null test.
        if (!enableBoundsChecks) {
            LOGGER.trace("Bounds checks disabled, returning trivial true");
            return SmtLibTerm.constant("true", SmtLibSort.BOOL);
        }

        // Delegate to ArrayTranslator which generates: (AND (>= index 0) (< index length))
        return arrayTranslator.generateBoundsCheck(index, arrayLength);
    }

    /**
     * Generates all constraints for a variable declaration.
     *
     * <p>This convenience method combines type mapping and constraint generation:</p>
     * <ol>
     *   <li>Maps the TypeKind to an SMT-LIB sort using {@link TypeSortMapper}</li>
     *   <li>Generates type-appropriate constraints using
     *       {@link #generateVariableConstraints(String, TypeKind, SmtLibSort)}</li>
     * </ol>
     *
     * <p>Example:</p>
     * <pre>
     * {@code
     * List<SmtLibTerm> constraints = generator.generateDeclarationConstraints(
     *     "message", TypeKind.DECLARED
     * );
     * // Result: [(not (= message null))]
     * }
     * </pre>
     *
     * @param name the variable name; must not be null
     * @param kind the type kind; must not be null
     * @return list of generated constraints; never null, may be empty
     * @throws NullPointerException if any parameter is null
     */
    public @NonNull List<SmtLibTerm> generateDeclarationConstraints(
            @NonNull String name,
            @NonNull TypeKind kind) {

        Objects.requireNonNull(name, "name must not be null");
        Objects.requireNonNull(kind, "kind must not be null");

        // Map Java type to SMT-LIB sort
        SmtLibSort sort = typeSortMapper.mapType(kind);

        // The sort comes from mapType, so a reference kind such as DECLARED falls through to its
        // default branch and gets the Int sort with a logged warning.
        LOGGER.debug("Generating declaration constraints for variable: {} (type: {})", name, kind);

        // Generate type-appropriate constraints
        return generateVariableConstraints(name, kind, sort);
    }

    /**
     * Generates constraints for all parameters of a method.
     *
     * <p>Iterates through all method parameters and generates appropriate constraints
     * for each parameter based on its type. This is used during method encoding to
     * ensure that all parameters satisfy type safety properties.</p>
     *
     * <p>The method:</p>
     * <ol>
     *   <li>Extracts parameter names from the MethodTree</li>
     *   <li>Matches each parameter with its type from the parameterTypes array</li>
     *   <li>Generates constraints using {@link #generateDeclarationConstraints(String, TypeKind)}</li>
     *   <li>Collects all constraints into a single list</li>
     * </ol>
     *
     * <p>Example:</p>
     * <pre>
     * {@code
     * // Method: public void foo(String s, int x, Object[] arr)
     * MethodTree method = ...;
     * TypeKind[] types = {TypeKind.DECLARED, TypeKind.INT, TypeKind.ARRAY};
     *
     * List<SmtLibTerm> constraints = generator.generateMethodParameterConstraints(
     *     method, types
     * );
     * // Result: [s != null, arr != null]
     * // Note: x (int) has no constraints by default
     * }
     * </pre>
     *
     * @param method the method tree; must not be null
     * @param parameterTypes array of parameter type kinds; must not be null, length must match method parameters
     * @return list of generated constraints for all parameters; never null, may be empty
     * @throws NullPointerException if any parameter is null
     * @throws IllegalArgumentException if parameter count doesn't match
     */
    public @NonNull List<SmtLibTerm> generateMethodParameterConstraints(
            @NonNull MethodTree method,
            @NonNull TypeKind[] parameterTypes) {

        Objects.requireNonNull(method, "method must not be null");
        Objects.requireNonNull(parameterTypes, "parameterTypes must not be null");

        List<? extends VariableTree> params = method.getParameters();

        // Checked before anything is generated so that a mismatch never yields a partial list of
        // constraints.
        if (params.size() != parameterTypes.length) {
            throw new IllegalArgumentException(
                "Parameter count mismatch: method has " + params.size() +
                " parameters but " + parameterTypes.length + " types provided");
        }

        List<SmtLibTerm> allConstraints = new ArrayList<>();

        // Generate constraints for each parameter
        for (int i = 0; i < params.size(); i++) {
            // Parameters and types are paired by position; the i-th entry of parameterTypes must
            // describe the i-th declared parameter.
            String paramName = params.get(i).getName().toString();
            TypeKind kind = parameterTypes[i];

            // Generate constraints for this parameter
            List<SmtLibTerm> paramConstraints = generateDeclarationConstraints(paramName, kind);
            // Constraints keep parameter order, and each parameter's terms stay in the order
            // generateVariableConstraints produces them.
            allConstraints.addAll(paramConstraints);
        }

        LOGGER.debug("Generated {} constraints for {} method parameters",
                     allConstraints.size(), params.size());

        return allConstraints;
    }

    /**
     * Sets whether to generate null safety constraints.
     *
     * <p>When enabled (default), the generator produces null checking constraints
     * for reference type variables.</p>
     *
     * @param enable true to enable null checks, false to disable
     */
    public void setEnableNullChecks(boolean enable) {
        // Flags are mutable and not synchronized; a change affects only constraints generated
        // afterwards, never terms already returned.
        this.enableNullChecks = enable;
        LOGGER.debug("Null checks {}", enable ? "enabled" : "disabled");
    }

    /**
     * Sets whether to generate array bounds constraints.
     *
     * <p>When enabled (default), the generator produces bounds checking constraints
     * for array accesses.</p>
     *
     * @param enable true to enable bounds checks, false to disable
     */
    public void setEnableBoundsChecks(boolean enable) {
        this.enableBoundsChecks = enable;
        LOGGER.debug("Bounds checks {}", enable ? "enabled" : "disabled");
    }

    /**
     * Sets whether to generate arithmetic overflow constraints.
     *
     * <p>When enabled, the generator produces range constraints for integer types
     * to ensure values stay within type bounds.</p>
     *
     * <p>Default: false (disabled)</p>
     *
     * @param enable true to enable overflow checks, false to disable
     */
    public void setEnableOverflowChecks(boolean enable) {
        this.enableOverflowChecks = enable;
        LOGGER.debug("Overflow checks {}", enable ? "enabled" : "disabled");
    }

    /**
     * Returns whether null checks are enabled.
     *
     * @return true if null checks are enabled, false otherwise
     */
    public boolean isNullChecksEnabled() {
        return enableNullChecks;
    }

    /**
     * Returns whether bounds checks are enabled.
     *
     * @return true if bounds checks are enabled, false otherwise
     */
    public boolean isBoundsChecksEnabled() {
        return enableBoundsChecks;
    }

    /**
     * Returns whether overflow checks are enabled.
     *
     * @return true if overflow checks are enabled, false otherwise
     */
    public boolean isOverflowChecksEnabled() {
        return enableOverflowChecks;
    }

    /**
     * Checks if a type supports arithmetic overflow checking.
     *
     * <p>Integer types (byte, short, int, long) support overflow checking.</p>
     *
     * @param kind the type kind
     * @return true if overflow checking applies to this type
     */
    private boolean isOverflowCheckableType(@NonNull TypeKind kind) {
        // CHAR is left out even though it is integral, so char variables never get a range
        // constraint.
        return kind == TypeKind.BYTE ||
               kind == TypeKind.SHORT ||
               kind == TypeKind.INT ||
               kind == TypeKind.LONG;
    }

    /**
     * Generates arithmetic overflow constraints for integer variables.
     *
     * <p>Generates constraints ensuring the variable stays within type bounds:</p>
     * <ul>
     *   <li>byte: -128 <= x <= 127</li>
     *   <li>short: -32768 <= x <= 32767</li>
     *   <li>int: -2147483648 <= x <= 2147483647</li>
     *   <li>long: -9223372036854775808 <= x <= 9223372036854775807</li>
     * </ul>
     *
     * @param variable the variable term
     * @param kind the type kind
     * @return SMT-LIB term representing the overflow check
     */
    private @NonNull SmtLibTerm generateOverflowCheck(
            @NonNull SmtLibTerm variable,
            @NonNull TypeKind kind) {

        // long holds every bound, including Long.MIN_VALUE, so no case overflows when stored here.
        long min, max;

        switch (kind) {
            case BYTE:
                min = Byte.MIN_VALUE;
                max = Byte.MAX_VALUE;
                break;
            case SHORT:
                min = Short.MIN_VALUE;
                max = Short.MAX_VALUE;
                break;
            case INT:
                min = Integer.MIN_VALUE;
                max = Integer.MAX_VALUE;
                break;
            case LONG:
                min = Long.MIN_VALUE;
                max = Long.MAX_VALUE;
                break;
            default:
                // Unreachable from generateVariableConstraints, which filters with
                // isOverflowCheckableType first; both lists must be kept in step.
                throw new IllegalArgumentException("Overflow checks only apply to integer types: " + kind);
        }

        // Bounds are rendered in decimal, for example -128 and 127 for byte; the negative minimum
        // appears as a signed literal string.
        SmtLibTerm minTerm = SmtLibTerm.constant(String.valueOf(min), SmtLibSort.INT);
        SmtLibTerm maxTerm = SmtLibTerm.constant(String.valueOf(max), SmtLibSort.INT);

        // (AND (>= variable min) (<= variable max))
        SmtLibTerm lowerBound = builder.mkGe(variable, minTerm);
        SmtLibTerm upperBound = builder.mkLe(variable, maxTerm);

        // Both bounds are inclusive: byte admits exactly the 256 values from -128 to 127.
        return builder.mkAnd(lowerBound, upperBound);
    }

}
