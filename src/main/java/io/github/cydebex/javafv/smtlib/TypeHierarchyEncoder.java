package io.github.cydebex.javafv.smtlib;

import io.github.cydebex.javafv.AnalysisContext;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encodes Java class and interface hierarchies into SMT-LIB logic.
 *
 * <p>This component handles inheritance relations (extends) and interface implementations
 * (implements) by generating first-order predicates in SMT-LIB:</p>
 * <ul>
 *   <li><b>Subtype predicate:</b> {@code (subtype ChildType ParentType)} for class inheritance</li>
 *   <li><b>Implements predicate:</b> {@code (implements ClassType InterfaceType)} for interface implementation</li>
 *   <li><b>Transitivity axioms:</b> If A <: B and B <: C, then A <: C (requires quantifiers)</li>
 * </ul>
 *
 * <p><b>Design Pattern:</b> Composition Pattern - uses SmtLibBuilder to generate
 * predicate assertions in the SMT-LIB output.</p>
 *
 * <p><b>SMT-LIB Encoding Strategy:</b></p>
 * <pre>{@code
 * ; Type declarations
 * (declare-const Object Ref)
 * (declare-const Number Ref)
 * (declare-const Integer Ref)
 *
 * ; Subtype relations
 * (assert (subtype Integer Number))
 * (assert (subtype Number Object))
 *
 * ; Implements relations
 * (assert (implements Integer Comparable))
 *
 * ; Transitivity axiom (requires quantifiers)
 * (assert (forall ((a Ref) (b Ref) (c Ref))
 *   (=> (and (subtype a b) (subtype b c)) (subtype a c))))
 * }</pre>
 *
 * <p><b>Module Design Rationale:</b></p>
 * <ul>
 *   <li><b>Separated from {@link TypeSortMapper}</b> - Hierarchy is global state, not per-type mapping</li>
 *   <li><b>Uses composition with {@link SmtLibBuilder}</b> - Reuses predicate generation</li>
 *   <li><b>Manages global types declaration</b> - Tracks types used across the program</li>
 *   <li><b>Optional quantifier support</b> - Transitivity requires a logic with quantifiers (no {@code QF_} prefix)</li>
 * </ul>
 *
 * <p><b>Type Name Mangling:</b></p>
 * <p>Fully qualified Java names like {@code "java.lang.Integer"} are used directly as SMT-LIB symbols.
 * Dots are allowed in SMT-LIB identifiers, so no mangling is required.</p>
 *
 * <p><b>Example usage:</b></p>
 * <pre>{@code
 * TypeHierarchyEncoder encoder = new TypeHierarchyEncoder(builder, analysisContext);
 *
 * // Encode subtype relations
 * encoder.encodeSubtype("java.lang.Integer", "java.lang.Number");
 * encoder.encodeSubtype("java.lang.Number", "java.lang.Object");
 *
 * // Encode implements relations
 * encoder.encodeImplements("java.lang.Integer", "java.lang.Comparable");
 *
 * // Declare type predicates (subtype, implements)
 * encoder.declareTypePredicates(builder);
 *
 * // Encode transitivity axiom (if quantifiers supported)
 * encoder.encodeTransitivity();
 * }</pre>
 *
 * @see SmtLibBuilder for low-level SMT-LIB generation
 * @see TypeSortMapper for Java type to SMT-LIB sort mapping
 * @see AnalysisContext for hierarchy analysis results
 */
public final class TypeHierarchyEncoder {

    /** Logger for debugging and tracing */
    private static final Logger LOGGER =
        LoggerFactory.getLogger(TypeHierarchyEncoder.class);

    /** SMT-LIB builder for generating predicate assertions */
    private final SmtLibBuilder builder;

    /** Analysis context containing hierarchy metadata (nullable) */
    private final AnalysisContext analysisContext;

    /** Set of declared type constants to avoid duplicate declarations */
    private final Set<String> declaredTypes;

    /** Target logic for SMT-LIB output (e.g., "QF_AUFLIA") */
    private String logic;

    /**
     * Constructs a TypeHierarchyEncoder for the specified SMT-LIB builder.
     *
     * <p>The analysis context is optional and is set to null here.</p>
     *
     * @param builder the SMT-LIB builder for generating assertions; must not be null
     * @throws NullPointerException if builder is null
     */
    public TypeHierarchyEncoder(@NonNull SmtLibBuilder builder) {
        // Delegates with a null analysis context, which the two-argument constructor accepts.
        this(builder, null);
    }

    /**
     * Constructs a TypeHierarchyEncoder with analysis context.
     *
     * @param builder the SMT-LIB builder for generating assertions; must not be null
     * @param analysisContext the analysis context with hierarchy metadata; may be null
     * @throws NullPointerException if builder is null (analysisContext may be null)
     */
    public TypeHierarchyEncoder(@NonNull SmtLibBuilder builder,
                               @Nullable AnalysisContext analysisContext) {
        this.builder = Objects.requireNonNull(builder, "builder must not be null");
        // Kept as given with no null check; this class never reads it.
        this.analysisContext = analysisContext;
        // Tracks names only for this encoder. A name declared through the builder by some other
        // path is not seen here.
        this.declaredTypes = new HashSet<>();
        // The default is quantifier-free, so encodeTransitivity skips its work until setLogic
        // selects a logic without the QF_ prefix.
        this.logic = "QF_AUFLIA"; // Default logic: Quantifier-Free with Arrays, UF, Linear Integer Arithmetic
    }

    /**
     * Encodes a subtype relation between two Java types.
     *
     * <p>Generates the assertion:</p>
     * <pre>{@code
     * (assert (subtype ChildType ParentType))
     * }</pre>
     *
     * <p>For example, {@code Integer extends Number} generates:</p>
     * <pre>{@code
     * (assert (subtype java.lang.Integer java.lang.Number))
     * }</pre>
     *
     * <p><b>CRITICAL</b>: Types must be declared before use in predicates.</p>
     * <ul>
     *   <li>SMT-LIB solvers require all symbols to be declared</li>
     *   <li>This implementation automatically declares both child and parent types</li>
     *   <li>Declaration happens once per type (tracked in {@code declaredTypes})</li>
     * </ul>
     *
     * <p><b>Example usage:</b></p>
     * <pre>{@code
     * encoder.encodeSubtype("java.lang.ArrayList", "java.lang.List");
     * // Generates:
     * // (declare-const |java.lang.ArrayList| Ref)
     * // (declare-const |java.lang.List| Ref)
     * // (assert (subtype |java.lang.ArrayList| |java.lang.List|))
     * }</pre>
     *
     * @param childType the fully qualified name of the child type (e.g., "java.lang.Integer");
     *                  must not be null
     * @param parentType the fully qualified name of the parent type (e.g., "java.lang.Number");
     *                   must not be null
     * @throws NullPointerException if childType or parentType is null
     */
    public void encodeSubtype(@NonNull String childType, @NonNull String parentType) {
        Objects.requireNonNull(childType, "childType must not be null");
        Objects.requireNonNull(parentType, "parentType must not be null");

        LOGGER.debug("Encoding subtype relation: {} <: {}", childType, parentType);

        // Declare both types if not already declared
        declareTypeConstant(childType);
        // Both endpoints are declared before the assertion is added, so the declare-const lines
        // always come before the first use in the builder's stream.
        declareTypeConstant(parentType);

        // Create type constant terms
        SmtLibSort typeSort = SmtLibSort.REF;
        // The constant keeps the name exactly as passed; two spellings of one type, such as a
        // simple and a qualified name, become separate symbols.
        SmtLibTerm childTerm = SmtLibTerm.constant(childType, typeSort);
        SmtLibTerm parentTerm = SmtLibTerm.constant(parentType, typeSort);

        // Generate (subtype ChildType ParentType) predicate
        SmtLibTerm subtypePredicate = SmtLibTerm.function(
            "subtype",
            SmtLibSort.BOOL,
            childTerm,
            parentTerm
        );

        // Add as assertion
        builder.addAssert(subtypePredicate);
    }

    /**
     * Encodes an implements relation between a class and an interface.
     *
     * <p>Generates the assertion:</p>
     * <pre>{@code
     * (assert (implements ClassType InterfaceType))
     * }</pre>
     *
     * <p>For example, {@code Integer implements Comparable} generates:</p>
     * <pre>{@code
     * (assert (implements java.lang.Integer java.lang.Comparable))
     * }</pre>
     *
     * <p><b>CRITICAL</b>: Types must be declared before use in predicates.</p>
     * <ul>
     *   <li>SMT-LIB solvers require all symbols to be declared</li>
     *   <li>This implementation automatically declares both class and interface types</li>
     *   <li>Declaration happens once per type (tracked in {@code declaredTypes})</li>
     * </ul>
     *
     * <p><b>Example usage:</b></p>
     * <pre>{@code
     * encoder.encodeImplements("java.util.ArrayList", "java.util.List");
     * // Generates:
     * // (declare-const |java.util.ArrayList| Ref)
     * // (declare-const |java.util.List| Ref)
     * // (assert (implements |java.util.ArrayList| |java.util.List|))
     * }</pre>
     *
     * @param className the fully qualified name of the implementing class (e.g., "java.lang.Integer");
     *                  must not be null
     * @param interfaceName the fully qualified name of the implemented interface (e.g., "java.lang.Comparable");
     *                      must not be null
     * @throws NullPointerException if className or interfaceName is null
     */
    public void encodeImplements(@NonNull String className, @NonNull String interfaceName) {
        // Duplicate calls with the same pair add the same assertion again; only type declarations
        // are deduplicated.
        Objects.requireNonNull(className, "className must not be null");
        Objects.requireNonNull(interfaceName, "interfaceName must not be null");

        LOGGER.debug("Encoding implements relation: {} implements {}", className, interfaceName);

        // Declare both types if not already declared
        declareTypeConstant(className);
        declareTypeConstant(interfaceName);

        // Create type constant terms
        SmtLibSort typeSort = SmtLibSort.REF;
        SmtLibTerm classTerm = SmtLibTerm.constant(className, typeSort);
        SmtLibTerm interfaceTerm = SmtLibTerm.constant(interfaceName, typeSort);

        // Generate (implements ClassType InterfaceType) predicate
        SmtLibTerm implementsPredicate = SmtLibTerm.function(
            "implements",
            SmtLibSort.BOOL,
            classTerm,
            interfaceTerm
        );

        // Add as assertion
        builder.addAssert(implementsPredicate);
    }

    /**
     * Declares type hierarchy predicates in the SMT-LIB stream.
     *
     * <p>Generates two function declarations:</p>
     * <pre>{@code
     * (declare-fun subtype (Ref Ref) Bool)
     * (declare-fun implements (Ref Ref) Bool)
     * }</pre>
     *
     * <p><b>CRITICAL</b>: These declarations must be added before any subtype or implements
     * assertions in the SMT-LIB stream.</p>
     *
     * <p><b>Type Representation</b>: Java types are represented as {@code Ref} sort constants
     * (e.g., {@code java.lang.Integer} is a {@code Ref} constant).</p>
     *
     * <p><b>Example usage:</b></p>
     * <pre>{@code
     * SmtLibBuilder builder = new SmtLibBuilder();
     * TypeHierarchyEncoder encoder = new TypeHierarchyEncoder(builder);
     *
     * // First: Declare predicates
     * encoder.declareTypePredicates(builder);
     *
     * // Then: Encode relations
     * encoder.encodeSubtype("java.lang.Integer", "java.lang.Number");
     * }</pre>
     *
     * @param builder the SMT-LIB builder to add declarations to; must not be null
     * @throws NullPointerException if builder is null
     */
    public void declareTypePredicates(@NonNull SmtLibBuilder builder) {
        // Writes to the builder passed in, not to the field. Passing a different builder puts the
        // predicates in a separate stream from the assertions.
        Objects.requireNonNull(builder, "builder must not be null");

        LOGGER.debug("Declaring type predicates");

        // Add comments explaining predicates
        builder.comment("Type hierarchy encoding: subtype and implements predicates");
        // Not guarded against repeats; calling this twice declares subtype and implements twice.
        builder.comment("Note: Using Ref sort for type constants");

        // Declare subtype predicate: (subtype ChildType ParentType) -> Bool
        builder.declareFun("subtype", java.util.List.of(SmtLibSort.REF, SmtLibSort.REF), SmtLibSort.BOOL);

        // Declare implements predicate: (implements ClassType InterfaceType) -> Bool
        builder.declareFun("implements", java.util.List.of(SmtLibSort.REF, SmtLibSort.REF), SmtLibSort.BOOL);
    }

    /**
     * Declares a type constant if it has not been declared yet.
     *
     * <p>Generates:</p>
     * <pre>{@code
     * (declare-const TypeName Ref)
     * }</pre>
     *
     * <p>Types are represented as {@code Ref} sort constants.</p>
     *
     * <p><b>Idempotent</b>: Multiple calls with the same typeName have no effect
     * after the first (tracked in {@code declaredTypes}).</p>
     *
     * @param typeName the fully qualified type name (e.g., "java.lang.Integer"); must not be null
     * @throws NullPointerException if typeName is null
     */
    public void declareTypeConstant(@NonNull String typeName) {
        // Public so that other encoders can share this deduplication set; the bounds encoder
        // declares its type constants through this method.
        Objects.requireNonNull(typeName, "typeName must not be null");

        // Skip if already declared
        if (declaredTypes.contains(typeName)) {
            LOGGER.trace("Type already declared: {}", typeName);
            // A name stays marked until clear(), so after a clear it would be declared again on
            // the builder.
            return;
        }

        LOGGER.debug("Declaring type constant: {}", typeName);

        // Declare as Ref sort constant
        builder.declareConst(typeName, SmtLibSort.REF);

        // Track as declared
        declaredTypes.add(typeName);
    }

    /**
     * Encodes the transitivity axiom for subtype relation.
     *
     * <p>The transitivity axiom states:</p>
     * <pre>{@code
     * ; Transitivity: If A <: B and B <: C, then A <: C
     * (assert (forall ((a Ref) (b Ref) (c Ref))
     *   (=> (and (subtype a b) (subtype b c)) (subtype a c))))
     * }</pre>
     *
     * <p><b>IMPORTANT</b>: This requires quantifier support (forall).</p>
     * <ul>
     *   <li>Requires a logic without the {@code QF_} prefix (e.g., {@code AUFLIA})</li>
     *   <li>If quantifiers are not supported, this method logs a warning and skips the axiom</li>
     *   <li>Currently the axiom is only written as comments; no assertion is generated</li>
     * </ul>
     *
     * <p><b>Soundness</b>: Without transitivity, we cannot automatically infer indirect
     * subtype relations (e.g., {@code Integer <: Object} from {@code Integer <: Number} and
     * {@code Number <: Object}). The axiom enables compositional reasoning.</p>
     *
     * <p><b>Performance Note</b>: Transitivity axioms can impact solver performance for large
     * hierarchies.</p>
     *
     * <p><b>Example</b>:</p>
     * <pre>{@code
     * TypeHierarchyEncoder encoder = new TypeHierarchyEncoder(builder, context);
     * encoder.setLogic("AUFLIA");
     *
     * encoder.encodeSubtype("java.lang.Integer", "java.lang.Number");
     * encoder.encodeSubtype("java.lang.Number", "java.lang.Object");
     *
     * encoder.encodeTransitivity();
     * }</pre>
     */
    public void encodeTransitivity() {
        // Check if quantifiers are supported
        if (!isQuantifierLogic()) {
            // Any logic starting with QF_ stops here with a warning, and nothing is written to the
            // builder.
            LOGGER.warn("Skipping transitivity axiom: logic {} doesn't support quantifiers", logic);
            return;
        }

        LOGGER.debug("Encoding transitivity axiom for subtype relation");

        // Only comments are emitted; the quantified assertion itself is not generated
        builder.comment("Transitivity axiom for subtype relation");
        builder.comment("(assert (forall ((a Ref) (b Ref) (c Ref))");
        builder.comment("  (=> (and (subtype a b) (subtype b c)) (subtype a c))))");
        builder.comment("Note: Quantifier support deferred to Phase 4");
    }

    /**
     * Sets the target logic for SMT-LIB output.
     *
     * <p>Common logics supporting type hierarchies:</p>
     * <ul>
     *   <li><b>QF_AUFLIA</b> - Quantifier-Free with Arrays, Uninterpreted Functions, Linear Integer Arithmetic (default)</li>
     *   <li><b>QF_DT</b> - Quantifier-Free with Datatypes</li>
     *   <li><b>AUFLIA</b> - With quantifiers (required for transitivity axiom)</li>
     * </ul>
     *
     * @param logic the logic string (e.g., "QF_AUFLIA"); must not be null
     * @throws NullPointerException if logic is null
     */
    public void setLogic(@NonNull String logic) {
        // logic can never become null through this setter, so the null test in isQuantifierLogic
        // guards only the field's declared type.
        this.logic = Objects.requireNonNull(logic, "logic must not be null");
        LOGGER.debug("Set logic to: {}", logic);
    }

    /**
     * Checks if the current logic supports quantifiers.
     *
     * @return true if logic supports quantifiers (required for transitivity axiom)
     */
    public boolean isQuantifierLogic() {
        // Decided purely by prefix: "AUFLIA" counts as quantified and "QF_AUFLIA" does not; the
        // check is case-sensitive.
        return logic != null && !logic.startsWith("QF_");
    }

    /**
     * Returns the set of declared type names.
     *
     * @return immutable set of type names that have been declared
     */
    public @NonNull Set<String> getDeclaredTypes() {
        // Returns a snapshot; later declarations do not show up in a set already returned.
        return Set.copyOf(declaredTypes);
    }

    /**
     * Clears the declared types set.
     *
     * <p>Useful for testing or when reinitializing the encoder.</p>
     */
    public void clear() {
        LOGGER.debug("Clearing declared types");
        // Only the tracking set is reset. Declarations already written to the builder stay there.
        declaredTypes.clear();
    }
}
