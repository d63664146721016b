package io.github.cydebex.javafv.smtlib;

import io.github.cydebex.javafv.analyzer.PatternBindingInfo;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * SMT-LIB encoding utilities for pattern bindings in instanceof and switch patterns.
 *
 * <p>This encoder provides low-level primitives for encoding pattern matching constructs:
 * <ul>
 *   <li>Selector variables representing the matched object</li>
 *   <li>Type predicate functions for type tests</li>
 *   <li>Cast functions for type conversions</li>
 *   <li>Pattern binding variables populated via type predicates</li>
 *   <li>Null exclusion assertions for type predicates</li>
 * </ul>
 *
 * <p><b>Example Usage:</b>
 * <pre>{@code
 * PatternBindingEncoder encoder = new PatternBindingEncoder(builder);
 *
 * // Encode: obj instanceof String s
 * encoder.encodeTypePredicate("String");
 * encoder.encodeCastFunction("String", SmtLibSort.REF);
 * String selectorVar = encoder.encodeSelector("obj", SmtLibSort.REF);
 * String bindingVar = encoder.encodeBinding(binding, selectorVar, SmtLibSort.REF);
 * }</pre>
 *
 * <p><b>Type Mapping:</b>
 * Boxed type names are mapped to appropriate SMT-LIB sorts:
 * <ul>
 *   <li>Integer, Long, Short, Byte → Int</li>
 *   <li>Float, Double → Real</li>
 *   <li>Boolean → Bool</li>
 *   <li>All other types → Ref (object references)</li>
 * </ul>
 *
 * @see PatternBindingInfo
 * @see SmtLibBuilder
 */
final class PatternBindingEncoder {

    private final SmtLibBuilder builder;

    // Type name to SMT-LIB sort mapping
    private static final Map<String, SmtLibSort> SORT_MAP = Map.ofEntries(
        // Integer types
        Map.entry("Integer", SmtLibSort.INT),
        Map.entry("Long", SmtLibSort.INT),
        Map.entry("Short", SmtLibSort.INT),
        Map.entry("Byte", SmtLibSort.INT),

        // Floating-point types
        Map.entry("Float", SmtLibSort.REAL),
        Map.entry("Double", SmtLibSort.REAL),

        // Boolean type
        Map.entry("Boolean", SmtLibSort.BOOL)
    );

    /**
     * Creates a PatternBindingEncoder with the given SMT-LIB builder.
     *
     * @param builder the SMT-LIB builder to use for term creation
     * @throws NullPointerException if builder is null
     */
    PatternBindingEncoder(@NonNull SmtLibBuilder builder) {
        this.builder = Objects.requireNonNull(builder, "builder");
    }

    /**
     * Encodes a selector variable representing the matched object.
     *
     * <p>The selector variable holds the object reference being tested against the pattern.
     * Generated name: {@code {name}_0} for SSA form.
     *
     * <p><b>Example:</b>
     * <pre>{@code
     * // Encode selector 'obj' with Ref sort
     * String selectorVar = encoder.encodeSelector("obj", SmtLibSort.REF);
     * // Returns "obj_0"
     * }</pre>
     *
     * @param selectorName the base name of the selector variable (e.g., "obj")
     * @param sort the SMT-LIB sort for the selector (typically REF)
     * @return the SSA versioned variable name (e.g., "obj_0")
     * @throws NullPointerException if any parameter is null
     */
    @NonNull String encodeSelector(@NonNull String selectorName, @NonNull SmtLibSort sort) {
        Objects.requireNonNull(selectorName, "selectorName");
        Objects.requireNonNull(sort, "sort");

        // The suffix is always "_0", so encoding the same selector twice redeclares the same
        // constant.
        String varName = selectorName + "_0";
        builder.declareConst(varName, sort);
        return varName;
    }

    /**
     * Encodes a type predicate function declaration.
     *
     * <p>Type predicates test whether a selector value is an instance of a specific type.
     * Generated signature: {@code (declare-fun is-{Type} (Ref) Bool)}
     *
     * <p><b>Example:</b>
     * <pre>{@code
     * encoder.encodeTypePredicate("String");
     * // Declares: (declare-fun is-String (Ref) Bool)
     *
     * encoder.encodeTypePredicate("Integer");
     * // Declares: (declare-fun is-Integer (Ref) Bool)
     * }</pre>
     *
     * @param typeName the type name (e.g., "String", "Integer")
     * @throws NullPointerException if typeName is null
     */
    void encodeTypePredicate(@NonNull String typeName) {
        Objects.requireNonNull(typeName, "typeName");

        String predicateName = "is-" + typeName;
        // The predicate always takes Ref, whatever the type name, so boxed types such as Integer
        // are still tested on a reference.
        builder.declareFun(predicateName, List.of(SmtLibSort.REF), SmtLibSort.BOOL);
    }

    /**
     * Encodes a cast function declaration.
     *
     * <p>Cast functions convert the selector value to a more specific type after a successful test.
     * Generated signature: {@code (declare-fun to-{Type} (Ref) {Sort})}
     *
     * <p><b>Example:</b>
     * <pre>{@code
     * encoder.encodeCastFunction("String", SmtLibSort.REF);
     * // Declares: (declare-fun to-String (Ref) Ref)
     *
     * encoder.encodeCastFunction("Integer", SmtLibSort.INT);
     * // Declares: (declare-fun to-Integer (Ref) Int)
     * }</pre>
     *
     * @param typeName the type name (e.g., "String", "Integer")
     * @param resultSort the SMT-LIB sort of the cast result
     * @throws NullPointerException if any parameter is null
     */
    void encodeCastFunction(@NonNull String typeName, @NonNull SmtLibSort resultSort) {
        Objects.requireNonNull(typeName, "typeName");
        Objects.requireNonNull(resultSort, "resultSort");

        String castName = "to-" + typeName;
        // The argument is always Ref; only the result sort varies, so a cast to Integer can yield
        // an Int.
        builder.declareFun(castName, List.of(SmtLibSort.REF), resultSort);
    }

    /**
     * Encodes a pattern binding variable with SSA versioning and type predicate assertion.
     *
     * <p>Creates a variable to hold the result of type casting, with a conditional assertion
     * that links the binding to the selector via type predicate.
     *
     * <p><b>Generated Pattern:</b>
     * <pre>{@code
     * // Declaration
     * (declare-const s_0 Ref)
     *
     * // Conditional assertion
     * (assert (=> (is-String obj_0)
     *             (= s_0 (to-String obj_0))))
     * }</pre>
     *
     * <p><b>Example:</b>
     * <pre>{@code
     * // binding named "s" with type "String"
     * String bindingVar = encoder.encodeBinding(binding, "obj_0", SmtLibSort.REF);
     * // Returns: "s_0"
     * // Generates:
     * //   (declare-const s_0 Ref)
     * //   (assert (=> (is-String obj_0) (= s_0 (to-String obj_0))))
     * }</pre>
     *
     * @param binding the pattern binding info containing binding name and type
     * @param selectorVar the SSA-versioned selector variable (e.g., "obj_0")
     * @param sort the SMT-LIB sort for the binding variable
     * @return the SSA-versioned binding variable name (e.g., "s_0")
     * @throws NullPointerException if any parameter is null
     */
    @NonNull String encodeBinding(
        @NonNull PatternBindingInfo binding,
        @NonNull String selectorVar,
        @NonNull SmtLibSort sort
    ) {
        Objects.requireNonNull(binding, "binding");
        Objects.requireNonNull(selectorVar, "selectorVar");
        Objects.requireNonNull(sort, "sort");

        // Generate SSA version 0 for binding variable
        String bindingVar = binding.name() + "_0";

        // Declare binding variable
        builder.declareConst(bindingVar, sort);

        // Assert type predicate conditional relationship:
        // (=> (is-{Type} selector) (= binding (to-{Type} selector)))
        String predicateName = "is-" + binding.typeName();
        // These names must match the ones built by encodeTypePredicate and encodeCastFunction for
        // the same type name, or the assertion refers to undeclared functions.
        String castName = "to-" + binding.typeName();

        // Build assertion string: (assert (=> (is-{Type} selector) (= binding (to-{Type} selector))))
        String assertion = "(=> (" + predicateName + " " + selectorVar + ") " +
                          "(= " + bindingVar + " (" + castName + " " + selectorVar + ")))";

        // The assertion is spliced in as raw text, so the names are not checked by the builder and
        // must already be valid SMT-LIB symbols.
        builder.addRawCommand("(assert " + assertion + ")");

        return bindingVar;
    }

    /**
     * Encodes a null exclusion assertion.
     *
     * <p>In switch patterns, null values should not match instanceof checks.
     * Generates the assertion
     * {@code (=> (= selector null_ref) (not (is-{Type} selector)))}.
     *
     * <p><b>Logic:</b>
     * <ul>
     *   <li>If selector is null → predicate should be false</li>
     *   <li>Ensures type predicates return false for null values</li>
     * </ul>
     *
     * <p><b>Example:</b>
     * <pre>{@code
     * encoder.encodeNullExclusion("obj_0", "String");
     * // Generates: (assert (=> (= obj_0 null_ref) (not (is-String obj_0))))
     * }</pre>
     *
     * @param selectorVar the SSA-versioned selector variable (e.g., "obj_0")
     * @param typeName the type name being tested (e.g., "String")
     * @throws NullPointerException if any parameter is null
     */
    void encodeNullExclusion(@NonNull String selectorVar, @NonNull String typeName) {
        Objects.requireNonNull(selectorVar, "selectorVar");
        Objects.requireNonNull(typeName, "typeName");

        // A null selector never satisfies an instanceof type test
        String predicateName = "is-" + typeName;

        // Build assertion: (=> (= selector null_ref) (not (is-{Type} selector)))
        String assertion = "(=> (= " + selectorVar + " null_ref) (not (" +
                          predicateName + " " + selectorVar + ")))";

        // This refers to the symbol null_ref, unlike NullSafetyEncoder, which declares null; the
        // script has to declare null_ref for this assertion to parse.
        builder.addRawCommand("(assert " + assertion + ")");
    }

    /**
     * Maps a Java type name to an SMT-LIB sort.
     *
     * <p>Type mapping:
     * <ul>
     *   <li>Integer, Long, Short, Byte → Int</li>
     *   <li>Float, Double → Real</li>
     *   <li>Boolean → Bool</li>
     *   <li>All other types (reference types) → Ref</li>
     * </ul>
     *
     * <p><b>Example:</b>
     * <pre>{@code
     * SmtLibSort sort = PatternBindingEncoder.mapSort("Integer");
     * // Returns: SmtLibSort.INT
     *
     * SmtLibSort sort = PatternBindingEncoder.mapSort("String");
     * // Returns: SmtLibSort.REF
     * }</pre>
     *
     * @param typeName the Java type name (e.g., "Integer", "String")
     * @return the corresponding SMT-LIB sort
     * @throws NullPointerException if typeName is null
     */
    static @NonNull SmtLibSort mapSort(@NonNull String typeName) {
        Objects.requireNonNull(typeName, "typeName");

        // Names are matched exactly and case-sensitively, so primitive names like int or qualified
        // names like java.lang.Integer fall back to Ref.
        return SORT_MAP.getOrDefault(typeName, SmtLibSort.REF);
    }
}
