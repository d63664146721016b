package io.github.cydebex.javafv.smtlib;

import com.sun.source.tree.MethodTree;
import com.sun.source.tree.VariableTree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.lang.model.type.TypeKind;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encodes method parameters and return types in SMT-LIB format.
 *
 * <p>This class is responsible for:
 * <ul>
 * <li>Declaring parameter variables with appropriate SMT-LIB sorts
 * <li>Declaring result variables for return values
 * <li>Applying type constraints from TypeConstraintGenerator
 * <li>Handling null checks and bounds constraints
 * </ul>
 *
 * <p>SMT-LIB sorts:
 * <ul>
 * <li>array → (Array Int Int)
 * <li>void → Bool, no result variable declared
 * <li>other kinds → as mapped by TypeSortMapper
 * </ul>
 */
public final class MethodParameterEncoder {
    /**
     * Logs which parameter, result and length declarations were made.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodParameterEncoder.class);
    /**
     * Fixed name: encoding two non-void methods with one builder declares "result" twice.
     */
    private static final String RESULT_VAR = "result";
    /**
     * Array length variables are named after the SSA name, for example a_0 gives a_0_length.
     */
    private static final String LENGTH_SUFFIX = "_length";

    private final SmtLibBuilder builder;
    private final TypeSortMapper typeSortMapper;
    private final TypeConstraintGenerator constraintGenerator;
    private final SSAEncoder ssaEncoder;
    /**
     * Appended to on every declareParameter call and never cleared; this records the order in
     * which parameters were declared.
     */
    private final List<String> declaredParameters = new ArrayList<>();
    /**
     * Remains INT until encodeReturnType is called.
     */
    private SmtLibSort returnSort = SmtLibSort.INT;
    private boolean enableNullConstraints = true;
    private boolean enableBoundsConstraints = true;

    /**
     * Creates a method parameter encoder.
     *
     * @param builder SMT-LIB builder for generating terms
     * @param typeSortMapper mapper from Java types to SMT-LIB sorts
     * @param constraintGenerator generator for type-specific constraints
     * @param ssaEncoder SSA encoder for versioned variable names
     * @throws NullPointerException if any argument is null
     */
    public MethodParameterEncoder(
            @NonNull final SmtLibBuilder builder,
            @NonNull final TypeSortMapper typeSortMapper,
            @NonNull final TypeConstraintGenerator constraintGenerator,
            @NonNull final SSAEncoder ssaEncoder) {

        this.builder = Objects.requireNonNull(builder, "builder");
        this.typeSortMapper = Objects.requireNonNull(typeSortMapper, "typeSortMapper");
        this.constraintGenerator = Objects.requireNonNull(constraintGenerator, "constraintGenerator");
        this.ssaEncoder = Objects.requireNonNull(ssaEncoder, "ssaEncoder");
    }

    /**
     * Encodes all parameters of a method given types.
     *
     * <p>For each parameter:
     * <ol>
     * <li>Uses SSAEncoder to get the current version name
     * <li>Declares constant with appropriate sort
     * <li>Applies type constraints (ranges, null checks)
     * <li>For arrays, declares length variable (e.g., arr_length)
     * </ol>
     *
     * @param method Method tree whose parameter names are used
     * @param parameterTypes types of parameters (index-aligned with method params)
     * @throws NullPointerException if any argument is null
     * @throws IllegalArgumentException if types don't match the method's parameter count
     */
    public void encodeParameters(
            @NonNull final MethodTree method,
            @NonNull final TypeKind[] parameterTypes) {

        Objects.requireNonNull(method, "method");
        Objects.requireNonNull(parameterTypes, "parameterTypes");

        final List<? extends VariableTree> params = method.getParameters();

        if (params.size() != parameterTypes.length) {
            // Checked before any declaration, so a mismatch leaves the builder unchanged.
            throw new IllegalArgumentException(
                "Parameter count mismatch: method has " + params.size() +
                " parameters but " + parameterTypes.length + " types provided"
            );
        }

        LOGGER.debug("Encoding {} parameters for method", params.size());

        for (int i = 0; i < params.size(); i++) {
            final String paramName = params.get(i).getName().toString();
            final TypeKind kind = parameterTypes[i];

            // Declares the parameters in source order, so getDeclaredParameters lists them in that
            // order.
            declareParameter(paramName, kind);
        }
    }

    /**
     * Encodes return type and declares result variable.
     *
     * <p>For void methods, no result variable is declared.
     *
     * @param returnTypeKind return type kind
     * @return SMT-LIB sort for return type
     * @throws NullPointerException if returnTypeKind is null
     */
    public @NonNull SmtLibSort encodeReturnType(@NonNull final TypeKind returnTypeKind) {
        Objects.requireNonNull(returnTypeKind, "returnTypeKind");

        // Handle void return type
        if (returnTypeKind == TypeKind.VOID) {
            LOGGER.debug("Method has void return type, skipping result declaration");
            // Void sets returnSort to BOOL but declares no "result" variable, so any term that
            // refers to result would point at an undeclared symbol.
            this.returnSort = SmtLibSort.BOOL; // Default for void
            return this.returnSort;
        }

        // Map return type to SMT-LIB sort
        this.returnSort = typeSortMapper.mapType(returnTypeKind);

        // Declare result variable
        builder.declareConst(RESULT_VAR, returnSort);

        LOGGER.debug("Declared result variable with sort: {}", returnSort);

        return returnSort;
    }

    /**
     * Declares a parameter variable.
     *
     * <p>Process:
     * <ol>
     * <li>Map Java type to SMT-LIB sort
     * <li>Get SSA version name from SSAEncoder
     * <li>Declare constant with SSA name
     * <li>Generate and assert type constraints
     * <li>For arrays: declare and constrain length variable
     * </ol>
     *
     * @param name parameter name (base name, will be versioned)
     * @param kind Java type kind
     * @throws NullPointerException if arguments are null
     */
    public void declareParameter(
            @NonNull final String name,
            @NonNull final TypeKind kind) {

        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(kind, "kind");

        final SmtLibSort sort = getParameterSort(kind);

        // Get version from SSA encoder
        final String ssaName = ssaEncoder.getVersion(name);

        // Declare parameter with SSA name
        builder.declareConst(ssaName, sort);
        // Recorded after the declaration and before the constraints, so the name is listed even if
        // constraint generation throws.
        declaredParameters.add(ssaName);

        LOGGER.debug("Declared parameter: {} with sort: {}", ssaName, sort);

        // Generate and assert type constraints
        final List<SmtLibTerm> constraints =
            constraintGenerator.generateVariableConstraints(ssaName, kind, sort);

        for (final SmtLibTerm constraint : constraints) {
            // Apply constraints based on configuration
            if (shouldApplyConstraint(constraint, kind)) {
                // The null and bounds flags are applied inside the generator through the setters,
                // not by this filter.
                builder.addAssert(constraint);
                LOGGER.trace("Added constraint for {}: {}", ssaName, constraint);
            }
        }

        // For array types, declare length variable
        if (kind == TypeKind.ARRAY) {
            final String lengthName = ssaName + LENGTH_SUFFIX;
            // Declared even when bounds constraints are disabled; only the non-negativity assert
            // depends on the flag.
            builder.declareConst(lengthName, SmtLibSort.INT);

            // Array length is non-negative (if bounds constraints enabled)
            if (enableBoundsConstraints) {
                final SmtLibTerm lengthVar = SmtLibTerm.variable(lengthName, SmtLibSort.INT);
                final SmtLibTerm zero = SmtLibTerm.constant("0", SmtLibSort.INT);
                final SmtLibTerm lengthConstraint = builder.mkGe(lengthVar, zero);
                builder.addAssert(lengthConstraint);

                LOGGER.debug("Declared array length: {} with non-negative constraint", lengthName);
            }
        }
    }

    /**
     * Gets SMT-LIB sort for Java type kind.
     *
     * <p>Handles array types specially:
     * <ul>
     * <li>ARRAY type kind → (Array Int Int)
     * <li>Other kinds → delegates to typeSortMapper
     * </ul>
     *
     * @param kind Java type kind
     * @return SMT-LIB sort
     * @throws NullPointerException if kind is null
     */
    public @NonNull SmtLibSort getParameterSort(@NonNull final TypeKind kind) {
        Objects.requireNonNull(kind, "kind");

        // Handle array types - Int elements assumed
        if (kind == TypeKind.ARRAY) {
            // The element sort is always Int, whatever the array's actual element type.
            return SmtLibSort.array(SmtLibSort.INT, SmtLibSort.INT);
        }

        // Delegate to type sort mapper for primitives and objects
        return typeSortMapper.mapType(kind);
    }

    /**
     * Gets list of all declared parameters (with SSA versions).
     *
     * <p>Returns the list in declaration order.
     *
     * @return unmodifiable list of parameter names (versioned)
     */
    public @NonNull List<String> getDeclaredParameters() {
        // The returned list is a read-only view, so it also shows parameters declared later.
        return Collections.unmodifiableList(declaredParameters);
    }

    /**
     * Gets the return sort for the method.
     *
     * @return return sort (Bool for void, or actual return type sort)
     */
    public @NonNull SmtLibSort getReturnSort() {
        return returnSort;
    }

    /**
     * Sets whether null constraints should be generated.
     *
     * @param enable true to enable null checks
     */
    public void setEnableNullConstraints(final boolean enable) {
        this.enableNullConstraints = enable;
        // Passes the flag on to the generator, which is where filtering actually happens; both
        // sides must stay in sync.
        constraintGenerator.setEnableNullChecks(enable);
        LOGGER.debug("Null constraints {}", enable ? "enabled" : "disabled");
    }

    /**
     * Sets whether bounds constraints should be generated.
     *
     * @param enable true to enable bounds checks
     */
    public void setEnableBoundsConstraints(final boolean enable) {
        this.enableBoundsConstraints = enable;
        // Also decides whether array length variables get their non-negativity assert in
        // declareParameter.
        constraintGenerator.setEnableBoundsChecks(enable);
        LOGGER.debug("Bounds constraints {}", enable ? "enabled" : "disabled");
    }

    /**
     * Gets whether null constraints are enabled.
     *
     * @return true if null constraints will be generated
     */
    public boolean isNullConstraintsEnabled() {
        return enableNullConstraints;
    }

    /**
     * Gets whether bounds constraints are enabled.
     *
     * @return true if bounds constraints will be generated
     */
    public boolean isBoundsConstraintsEnabled() {
        return enableBoundsConstraints;
    }

    /**
     * Determines whether a constraint should be applied.
     *
     * <p>Currently every generated constraint is applied; filtering by
     * configuration happens in the constraint generator.
     *
     * @param constraint the constraint to check
     * @param kind Java type kind
     * @return always true
     */
    private boolean shouldApplyConstraint(
            @NonNull final SmtLibTerm constraint,
            @NonNull final TypeKind kind) {

        // Every constraint passes, so the configuration flags take effect only through the
        // constraint generator.
        return true;
    }

}
