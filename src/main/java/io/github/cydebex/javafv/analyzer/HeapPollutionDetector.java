package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.ArrayAccessTree;
import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.ReturnTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.TypeCastTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.ArrayType;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.type.TypeVariable;
import javax.lang.model.type.WildcardType;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyzes varargs with generic types for heap pollution risk.
 *
 * <p><strong>What is Heap Pollution?</strong></p>
 * <p>Heap pollution occurs when a parameterized type variable refers to an object that is
 * not of that parameterized type. This typically happens with varargs of generic types,
 * because the implicit varargs array is created with an erased component type.</p>
 *
 * <p><strong>Detection Algorithms:</strong></p>
 * <ol>
 *   <li><b>Generic Varargs Detection:</b> Identify varargs with type variables or parameterized types</li>
 *   <li><b>@SafeVarargs Validation:</b> Check that @SafeVarargs is placed on a method that cannot be overridden</li>
 *   <li><b>Usage Pattern Analysis:</b> Detect if varargs array escapes or is written</li>
 * </ol>
 *
 * <p><strong>When is Heap Pollution Safe?</strong></p>
 * <pre>{@code
 * // SAFE #1: @SafeVarargs on final/static/private method
 * @SafeVarargs
 * public static <T> List<T> of(T... elements) {
 *     // Varargs array never escapes to outside code
 *     return Collections.unmodifiableList(Arrays.asList(elements));
 * }
 *
 * // SAFE #2: Varargs array properly typed (not generic)
 * public static String join(String... elements) {
 *     // String[] elements - no heap pollution possible
 *     return String.join(", ", elements);
 * }
 *
 * // SAFE #3: Varargs used internally, no escape
 * public static <T> void process(T... items) {
 *     for (T item : items) {
 *         use(item);  // No storage, no escape
 *     }
 * }
 *
 * // UNSAFE: Heap pollution possible
 * public static <T> T[] toArray(T... elements) {
 *     return elements;  // Escapes! Caller can do: Object[] arr = toArray("a", "b");
 * }
 * }</pre>
 *
 * <p><strong>Usage Example:</strong></p>
 * <pre>{@code
 * HeapPollutionDetector detector = new HeapPollutionDetector(types, elements);
 *
 * // Example 1: Detect unsafe generic varargs
 * ExecutableElement method = findMethod("toArray");
 * Optional<HeapPollutionRisk> risk = detector.analyzeMethod(method);
 * if (risk.isPresent()) {
 *     System.err.println(risk.get().formatWarningMessage());
 * }
 *
 * // Example 2: With @SafeVarargs (suppressed)
 * @SafeVarargs
 * static <T> List<T> of(T... elements) { ... }
 * // shouldWarn() is false - explicitly marked as safe
 *
 * // Example 3: Validate @SafeVarargs usage
 * if (!detector.isSafeVarargsValid(method)) {
 *     System.err.println("@SafeVarargs used incorrectly!");
 * }
 *
 * // Example 4: Check if varargs escapes
 * MethodTree methodTree = getMethodTree(method);
 * List<VarargsUsage> usages = detector.analyzeVarargsUsage(methodTree, varargsParam);
 * if (usages.stream().anyMatch(u -> u.kind() == UsageKind.ESCAPE)) {
 *     System.err.println("Varargs array escapes - heap pollution risk!");
 * }
 * }</pre>
 *
 * <p><strong>Known Limitations:</strong></p>
 * <ul>
 *   <li><b>Conservative Analysis:</b> Warns about varargs that might escape but don't</li>
 *   <li><b>Interprocedural Tracking:</b> Doesn't track across method boundaries</li>
 * </ul>
 *
 * @see SafeVarargs
 */
public final class HeapPollutionDetector {

    /**
     * Logger for diagnostic output.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(HeapPollutionDetector.class);

    /**
     * Types utility for type operations.
     */
    private final Types types;

    /**
     * Elements utility for element operations.
     */
    private final Elements elements;

    /**
     * Kind of varargs usage detected in method body.
     *
     * <p>Used to determine if varargs array escapes or is polluted.</p>
     *
     * <p><strong>Example:</strong></p>
     * <pre>{@code
     * // READ_ONLY - Safe
     * public static <T> T first(T... items) {
     *     return items[0];  // Reads an element
     * }
     *
     * // ESCAPE - Unsafe
     * public static <T> T[] toArray(T... items) {
     *     return items;  // Returns array to caller
     * }
     *
     * // WRITE - Potentially unsafe
     * public static <T> void fill(T... items) {
     *     items[0] = null;  // Writes to array
     * }
     * }</pre>
     */
    public enum UsageKind {
        /**
         * Varargs array is only read, never written or escaped (SAFE).
         *
         * <p>Examples: array access for reading.</p>
         */
        READ_ONLY,

        /**
         * Varargs array elements are written (POTENTIALLY UNSAFE).
         *
         * <p>Examples: assignment to array elements.</p>
         */
        WRITE,

        /**
         * Varargs array escapes via return, assignment, cast or method invocation (UNSAFE).
         *
         * <p>Examples: return statement, assignment to another variable, passing to other method.</p>
         */
        ESCAPE
    }

    /**
     * Heap pollution risk detected in method with varargs.
     *
     * <p>Encapsulates information about varargs that might pollute heap.</p>
     *
     * <p><strong>Example:</strong></p>
     * <pre>{@code
     * Optional<HeapPollutionRisk> risk = detector.analyzeMethod(method);
     * if (risk.isPresent()) {
     *     HeapPollutionRisk r = risk.get();
     *     System.out.println("Method: " + r.method().getSimpleName());
     *     System.out.println("Varargs param: " + r.varargsParam().getSimpleName());
     *     System.out.println("Has @SafeVarargs: " + r.hasSafeVarargs());
     *     System.out.println(r.formatWarningMessage());
     * }
     * }</pre>
     *
     * @param method The method with potentially unsafe varargs
     * @param varargsParam The varargs parameter
     * @param componentType The component type of varargs array
     * @param hasSafeVarargs Whether method has @SafeVarargs annotation
     * @param shouldWarn Whether this risk should generate a warning
     */
    public record HeapPollutionRisk(
        @NonNull ExecutableElement method,
        @NonNull VariableElement varargsParam,
        @NonNull TypeMirror componentType,
        boolean hasSafeVarargs,
        boolean shouldWarn
    ) {
        /**
         * Create a heap pollution risk record.
         *
         * @param method The method
         * @param varargsParam The varargs parameter
         * @param componentType Component type
         * @param hasSafeVarargs Has @SafeVarargs
         * @param shouldWarn Should warn
         * @throws NullPointerException if method, varargsParam or componentType is null
         */
        public HeapPollutionRisk {
            // The record refuses null for its element fields. The two flags are primitives and
            // cannot be null.
            Objects.requireNonNull(method, "method must not be null");
            Objects.requireNonNull(varargsParam, "varargsParam must not be null");
            Objects.requireNonNull(componentType, "componentType must not be null");
        }

        /**
         * Format a warning message for this heap pollution risk.
         *
         * <p><strong>Example:</strong></p>
         * <pre>{@code
         * Heap pollution possible from varargs parameter 'elements' of type T...
         *   Issue: Varargs with parameterized element type creates implicit array where type parameters are erased
         *   Risk: Runtime ClassCastException if wrong element types are stored
         *   Suggestion: Add @SafeVarargs if method doesn't expose array to code that could store wrong elements
         *              OR ensure varargs is only read, never written/escaped
         * }</pre>
         *
         * @return Formatted warning message
         */
        public String formatWarningMessage() {
            final StringBuilder sb = new StringBuilder();
            // The message is built over several lines: a header naming the parameter and its
            // component type, then the issue and the risk.
            sb.append("Heap pollution possible from varargs parameter '")
              .append(varargsParam.getSimpleName())
              .append("' of type ")
              .append(componentType)
              .append("...\n");

            sb.append("  Issue: Varargs with parameterized element type creates ");
            sb.append("implicit array where type parameters are erased\n");

            sb.append("  Risk: Runtime ClassCastException if wrong element types are stored\n");

            // The last line has no trailing newline in either branch, so callers can append or
            // print without a blank line.
            if (hasSafeVarargs) {
                sb.append("  Status: @SafeVarargs present - suppressed");
            } else {
                sb.append("  Suggestion: Add @SafeVarargs if method doesn't expose array to code ");
                sb.append("that could store wrong elements\n");
                sb.append("             OR ensure varargs is only read, never written/escaped");
            }

            return sb.toString();
        }
    }

    /**
     * Represents how varargs array is used in method body.
     *
     * <p>Tracks each use of the varargs parameter to determine if it escapes or is polluted.</p>
     *
     * <p><strong>Example:</strong></p>
     * <pre>{@code
     * public static <T> List<T> of(T... elements) {
     *     List<T> list = new ArrayList<>();
     *     Collections.addAll(list, elements);       // Escape: Passed to method
     *     return list;
     * }
     *
     * public static <T> T[] toArray(T... elements) {
     *     return elements;                          // Escape: Array returned directly - UNSAFE
     * }
     *
     * public static <T> void fill(T... elements) {
     *     elements[0] = null;                       // Write: Array element modified - UNSAFE
     * }
     * }</pre>
     *
     * @param usageTree The AST node where varargs is used
     * @param kind The kind of usage (READ_ONLY, WRITE, ESCAPE)
     * @param isSafe Whether this usage is safe
     */
    public record VarargsUsage(
        @NonNull Tree usageTree,
        @NonNull UsageKind kind,
        boolean isSafe
    ) {
        /**
         * Create a varargs usage record.
         *
         * @param usageTree The AST node
         * @param kind The usage kind
         * @param isSafe Whether safe
         * @throws NullPointerException if usageTree or kind is null
         */
        public VarargsUsage {
            // Both fields are required because every factory below passes a tree and a fixed kind.
            Objects.requireNonNull(usageTree, "usageTree must not be null");
            Objects.requireNonNull(kind, "kind must not be null");
        }

        /**
         * Create a read-only usage (SAFE).
         *
         * @param tree The AST node
         * @return VarargsUsage with READ_ONLY kind
         */
        public static VarargsUsage readOnly(@NonNull final Tree tree) {
            // isSafe is fixed by each factory. Only READ_ONLY is ever true, and hasOnlySafeUsages
            // relies on that.
            return new VarargsUsage(tree, UsageKind.READ_ONLY, true);
        }

        /**
         * Create a write usage (POTENTIALLY UNSAFE).
         *
         * @param tree The AST node
         * @return VarargsUsage with WRITE kind
         */
        public static VarargsUsage write(@NonNull final Tree tree) {
            return new VarargsUsage(tree, UsageKind.WRITE, false);
        }

        /**
         * Create an escape usage (UNSAFE).
         *
         * @param tree The AST node
         * @return VarargsUsage with ESCAPE kind
         */
        public static VarargsUsage escape(@NonNull final Tree tree) {
            return new VarargsUsage(tree, UsageKind.ESCAPE, false);
        }
    }

    /**
     * Creates a new heap pollution detector.
     *
     * <p><strong>Example:</strong></p>
     * <pre>{@code
     * Types types = processingEnv.getTypeUtils();
     * Elements elements = processingEnv.getElementUtils();
     * HeapPollutionDetector detector = new HeapPollutionDetector(types, elements);
     * }</pre>
     *
     * @param types The Types utility for type operations
     * @param elements The Elements utility for element operations
     * @throws NullPointerException if types or elements is null
     */
    public HeapPollutionDetector(@NonNull final Types types, @NonNull final Elements elements) {
        // Both utilities are kept for the detector's lifetime. The checks shown here use neither
        // of them.
        this.types = Objects.requireNonNull(types, "types must not be null");
        this.elements = Objects.requireNonNull(elements, "elements must not be null");
    }

    /**
     * Analyze a method for heap pollution risk.
     *
     * <p>This is the main entry point. Determines if method's varargs parameter
     * has potential heap pollution risk.</p>
     *
     * <p><strong>Analysis Steps:</strong></p>
     * <ol>
     *   <li>Check if method has varargs parameter</li>
     *   <li>Check if varargs are generic (type variable or parameterized)</li>
     *   <li>Check if @SafeVarargs is present</li>
     *   <li>Generate warning if needed</li>
     * </ol>
     *
     * <p><strong>Example:</strong></p>
     * <pre>{@code
     * ExecutableElement method = ...; // "static <T> List<T> of(T... elements)"
     * Optional<HeapPollutionRisk> risk = detector.analyzeMethod(method);
     * if (risk.isPresent()) {
     *     HeapPollutionRisk r = risk.get();
     *     if (r.shouldWarn()) {
     *         System.err.println(r.formatWarningMessage());
     *     }
     * }
     * }</pre>
     *
     * @param method The method element to analyze
     * @return HeapPollutionRisk if method has risky varargs, empty otherwise
     * @throws NullPointerException if method is null
     */
    public Optional<HeapPollutionRisk> analyzeMethod(@NonNull final ExecutableElement method) {
        Objects.requireNonNull(method, "method must not be null");

        LOGGER.debug("Analyzing method '{}' for heap pollution", method.getSimpleName());

        // Check if method is varargs
        if (!method.isVarArgs()) {
            LOGGER.debug("Method '{}' is not varargs, skipping", method.getSimpleName());
            return Optional.empty();
        }

        // Get last parameter (varargs parameter)
        final List<? extends VariableElement> params = method.getParameters();
        // This guard keeps get(size - 1) from throwing on an empty parameter list. When the list
        // has entries, the varargs parameter is always the last one.
        if (params.isEmpty()) {
            return Optional.empty();
        }

        final VariableElement varargsParam = params.get(params.size() - 1);
        final TypeMirror varargsType = varargsParam.asType();

        // Check if varargs type is array
        if (varargsType instanceof ArrayType arrayType) {
            // The component type is kept only for the report. isVarargsGeneric reads the
            // parameter's type again on its own.
            final TypeMirror componentType = arrayType.getComponentType();

            // Check if component type is generic
            if (!isVarargsGeneric(varargsParam)) {
                LOGGER.debug("Varargs parameter '{}' is not generic, no heap pollution risk", varargsParam.getSimpleName());
                return Optional.empty();
            }

            // Method has generic varargs - check for @SafeVarargs
            final boolean hasSafeVarargs = hasSafeVarargs(method);
            // The warning decision depends only on whether the annotation is present.
            // isSafeVarargsValid and the usage analysis are not consulted here, so callers must
            // combine those results themselves.
            final boolean shouldWarn = !hasSafeVarargs;

            LOGGER.debug("Heap pollution risk detected for '{}': hasSafeVarargs={}, shouldWarn={}",
                method.getSimpleName(), hasSafeVarargs, shouldWarn);

            // A present result always means generic varargs were found. shouldWarn is false when
            // @SafeVarargs is already there.
            return Optional.of(new HeapPollutionRisk(method, varargsParam, componentType, hasSafeVarargs, shouldWarn));
        }

        return Optional.empty();
    }

    /**
     * Check if varargs parameter has generic component type.
     *
     * <p>Varargs are generic if component type is:</p>
     * <ul>
     *   <li>Type variable (T, E, etc.)</li>
     *   <li>Parameterized type (List&lt;String&gt;)</li>
     *   <li>Wildcard type (&lt;?&gt;, &lt;? extends T&gt;)</li>
     *   <li>Array of a type containing type variables</li>
     * </ul>
     *
     * <p><strong>Example:</strong></p>
     * <pre>{@code
     * // Generic varargs
     * static <T> void varargs(T... args);              // true
     * static <E> void add(E... elements);              // true
     * static void processList(List<String>... lists);  // true
     * static void wildcard(List<?>... lists);          // true
     *
     * // Non-generic varargs
     * static void strings(String... args);             // false
     * static void integers(Integer... args);           // false
     * static void objects(Object... args);             // false
     * }</pre>
     *
     * @param varargs The varargs parameter
     * @return true if component type is generic
     * @throws NullPointerException if varargs is null
     */
    public boolean isVarargsGeneric(@NonNull final VariableElement varargs) {
        Objects.requireNonNull(varargs, "varargs must not be null");

        final TypeMirror type = varargs.asType();
        if (type instanceof ArrayType arrayType) {
            final TypeMirror componentType = arrayType.getComponentType();

            // Only the component type decides the result. For List<String>..., that component is
            // List<String>.
            return isPollutionRisk(componentType);
        }

        // A varargs parameter always has an array type, so this branch only applies to parameters
        // that are not varargs.
        return false;
    }

    /**
     * Check if method has @SafeVarargs annotation.
     *
     * <p><strong>Example:</strong></p>
     * <pre>{@code
     * @SafeVarargs
     * static <T> List<T> of(T... elements) { ... }
     * // hasSafeVarargs() returns true
     * }</pre>
     *
     * @param method The method element
     * @return true if @SafeVarargs is present
     * @throws NullPointerException if method is null
     */
    public boolean hasSafeVarargs(@NonNull final ExecutableElement method) {
        Objects.requireNonNull(method, "method must not be null");

        // This reads the annotation declared on this element only. An annotation on a method that
        // this one overrides is not seen.
        return method.getAnnotation(SafeVarargs.class) != null;
    }

    /**
     * Validate that @SafeVarargs is used correctly.
     *
     * <p>@SafeVarargs is valid if:</p>
     * <ul>
     *   <li>Method is final, static, or private (can't be overridden)</li>
     *   <li>OR method is constructor (constructors are implicitly final)</li>
     * </ul>
     *
     * <p>@SafeVarargs is invalid on:</p>
     * <ul>
     *   <li>Non-final, non-static, non-private methods (can be overridden)</li>
     *   <li>Methods that are not varargs</li>
     * </ul>
     *
     * <p><strong>Example:</strong></p>
     * <pre>{@code
     * // Valid @SafeVarargs
     * @SafeVarargs
     * public static <T> List<T> of(T... elements) { ... }  // static - OK
     *
     * @SafeVarargs
     * public final <T> void process(T... items) { ... }  // final - OK
     *
     * @SafeVarargs
     * private <T> void internal(T... items) { ... }  // private - OK
     *
     * // Invalid @SafeVarargs
     * @SafeVarargs
     * public <T> void process(T... items) { ... }  // non-final, non-static - INVALID
     * }</pre>
     *
     * @param method The method element with @SafeVarargs
     * @return true if @SafeVarargs usage is valid
     * @throws NullPointerException if method is null
     */
    public boolean isSafeVarargsValid(@NonNull final ExecutableElement method) {
        Objects.requireNonNull(method, "method must not be null");

        // This check runs before the constructor check, so a constructor without varargs is also
        // reported as invalid.
        if (!method.isVarArgs()) {
            return false;  // Not varargs - @SafeVarargs meaningless
        }

        final Set<javax.lang.model.element.Modifier> modifiers = method.getModifiers();

        // Constructors are implicitly final
        if (method.getKind() == javax.lang.model.element.ElementKind.CONSTRUCTOR) {
            return true;
        }

        // Method must be final, static, or private to be safe
        return modifiers.contains(javax.lang.model.element.Modifier.FINAL) ||
               modifiers.contains(javax.lang.model.element.Modifier.STATIC) ||
               modifiers.contains(javax.lang.model.element.Modifier.PRIVATE);
    }

    /**
     * Analyze how varargs parameter is used in method body.
     *
     * <p>Scans method body to find uses of varargs and classify them as
     * READ_ONLY, WRITE, or ESCAPE.</p>
     *
     * <p><strong>Algorithm:</strong></p>
     * <ol>
     *   <li>Traverse method body AST</li>
     *   <li>Find references to varargs parameter</li>
     *   <li>Classify each usage:</li>
     *   <ul>
     *     <li>Array element read: READ_ONLY</li>
     *     <li>Array element assignment: WRITE</li>
     *     <li>Return, assignment, method argument, cast or copy to Object[]: ESCAPE</li>
     *   </ul>
     * </ol>
     *
     * <p><strong>Example:</strong></p>
     * <pre>{@code
     * // Safe: read-only
     * static <T> T first(T... args) {
     *     return args[0];  // READ_ONLY
     * }
     *
     * // Unsafe: escape
     * static <T> T[] toArray(T... args) {
     *     return args;  // ESCAPE
     * }
     *
     * // Potentially unsafe: write
     * static <T> void fill(T... args) {
     *     args[0] = null;  // WRITE
     * }
     * }</pre>
     *
     * @param methodTree The method tree
     * @param varargs The varargs parameter
     * @return List of varargs usages detected
     * @throws NullPointerException if methodTree or varargs is null
     */
    public List<VarargsUsage> analyzeVarargsUsage(
        @NonNull final MethodTree methodTree,
        @NonNull final VariableElement varargs
    ) {
        Objects.requireNonNull(methodTree, "methodTree must not be null");
        Objects.requireNonNull(varargs, "varargs must not be null");

        // Abstract and native methods have no body. They yield an empty list, which
        // hasOnlySafeUsages treats as all safe.
        if (methodTree.getBody() == null) {
            return List.of();
        }

        final String varargsName = varargs.getSimpleName().toString();
        // A new collector is made on each call, so usages from earlier analyses never carry over.
        final VarargsUsageCollector collector = new VarargsUsageCollector(varargsName);
        // The scanner's parameter type is Void, so null is the only argument passed down the
        // traversal.
        collector.scan(methodTree.getBody(), null);

        return collector.getUsages();
    }

    /**
     * Check if type contains type variables.
     *
     * <p>Recursively checks:</p>
     * <ul>
     *   <li>Type variables (T, E, etc.)</li>
     *   <li>Parameterized types (List&lt;T&gt;)</li>
     *   <li>Wildcard types (&lt;?&gt;, &lt;? extends T&gt;)</li>
     *   <li>Array types (T[])</li>
     * </ul>
     *
     * @param type The type to check
     * @return true if type contains type variables
     * @throws NullPointerException if type is null
     */
    public boolean containsTypeVariable(@NonNull final TypeMirror type) {
        Objects.requireNonNull(type, "type must not be null");

        return switch (type.getKind()) {
            case TYPEVAR -> true;  // Direct type variable

            // Only this type's own arguments are searched. For Map<String, List<T>>, the search
            // recurses into List<T> and finds T. A raw or non-generic type has no arguments and
            // yields false.
            case DECLARED -> {
                // Check type arguments
                final DeclaredType declaredType = (DeclaredType) type;
                for (final TypeMirror typeArg : declaredType.getTypeArguments()) {
                    if (containsTypeVariable(typeArg)) {
                        yield true;
                    }
                }
                yield false;
            }

            case ARRAY -> {
                // Check component type
                final ArrayType arrayType = (ArrayType) type;
                // Arrays are unwrapped one level per call, so T[][] reaches T after two steps.
                yield containsTypeVariable(arrayType.getComponentType());
            }

            case WILDCARD -> {
                // Check wildcard bounds
                final WildcardType wildcardType = (WildcardType) type;
                final TypeMirror extendsBound = wildcardType.getExtendsBound();
                final TypeMirror superBound = wildcardType.getSuperBound();

                if (extendsBound != null && containsTypeVariable(extendsBound)) {
                    yield true;
                }
                if (superBound != null && containsTypeVariable(superBound)) {
                    yield true;
                }
                yield false;
            }

            // Primitive, error and other kinds contain no type variables.
            default -> false;
        };
    }

    /**
     * Check if component type is a heap pollution risk.
     *
     * <p>Pollution risk exists if component type is:</p>
     * <ul>
     *   <li>Type variable (T, E, etc.) - ALWAYS RISK</li>
     *   <li>Parameterized type (List&lt;String&gt;) - RISK (type args erased)</li>
     *   <li>Wildcard type (&lt;?&gt;) - RISK (can contain anything)</li>
     *   <li>Primitive array (int[]) - NO RISK (not generic)</li>
     *   <li>Object array (Object[]) - NO RISK (not generic)</li>
     *   <li>Non-generic type (String) - NO RISK (concrete type)</li>
     * </ul>
     *
     * @param componentType The component type to check
     * @return true if component type poses pollution risk
     * @throws NullPointerException if componentType is null
     */
    public boolean isPollutionRisk(@NonNull final TypeMirror componentType) {
        Objects.requireNonNull(componentType, "componentType must not be null");

        // Primitive types are never risk
        if (componentType.getKind().isPrimitive()) {
            return false;
        }

        // Type variables are always risk (erased at runtime)
        if (componentType instanceof TypeVariable) {
            return true;
        }

        // Wildcard types are risk (can contain anything)
        if (componentType instanceof WildcardType) {
            return true;
        }

        // Parameterized types are risk (type args erased)
        if (componentType instanceof DeclaredType declaredType) {
            // If no type arguments, it's NOT a risk (concrete type)
            // If has type arguments, it IS a risk
            return !declaredType.getTypeArguments().isEmpty();
        }

        // Check if type contains type variables (e.g., T[], List<? extends E>[])
        return containsTypeVariable(componentType);
    }

    /**
     * Check if method's varargs usage is safe (read-only).
     *
     * <p>Safe usage means varargs is only read, never written or escaped.</p>
     *
     * <p><strong>Example:</strong></p>
     * <pre>{@code
     * // Safe: read-only
     * static <T> T first(T... args) {
     *     return args[0];  // array access - read-only
     * }
     *
     * // Unsafe: escape
     * static <T> T[] toArray(T... args) {
     *     return args;  // returned - escape
     * }
     * }</pre>
     *
     * @param usages List of varargs usages
     * @return true if all usages are safe (READ_ONLY)
     * @throws NullPointerException if usages is null
     */
    public boolean hasOnlySafeUsages(@NonNull final List<VarargsUsage> usages) {
        Objects.requireNonNull(usages, "usages must not be null");

        // allMatch on an empty list is true, so a method that never touches its varargs, or has no
        // body, counts as safe.
        return usages.stream().allMatch(VarargsUsage::isSafe);
    }

    /**
     * TreeScanner to collect varargs usages.
     *
     * <p>Traverses method AST and records each use of varargs parameter.</p>
     */
    private static final class VarargsUsageCollector extends TreeScanner<Void, Void> {

        /**
         * Name of the varargs parameter we're tracking.
         */
        private final String varargsName;

        /**
         * Collected varargs usages.
         */
        private final List<VarargsUsage> usages = new ArrayList<>();

        /**
         * Create a collector for the given varargs parameter.
         *
         * @param varargsName Name of varargs parameter
         */
        VarargsUsageCollector(final String varargsName) {
            this.varargsName = varargsName;
        }

        /**
         * Get collected usages.
         *
         * @return Immutable list of usages
         */
        List<VarargsUsage> getUsages() {
            // The list is copied before wrapping, so the result does not change if the collector
            // scans again.
            return Collections.unmodifiableList(new ArrayList<>(usages));
        }

        @Override
        public Void visitAssignment(final AssignmentTree node, final Void v) {
            // Check if varargs is assigned to array element
            final ExpressionTree variable = node.getVariable();
            // The write check and the escape check below are independent. args[0] = args records
            // both a WRITE and an ESCAPE for the same node.
            if (variable instanceof ArrayAccessTree arrayAccess) {
                // Array element assignment: varargs[0] = value
                if (isVarargsReference(arrayAccess.getExpression())) {
                    usages.add(VarargsUsage.write(node));
                }
            }

            // Check if varargs escapes to variable
            if (isVarargsReference(node.getExpression())) {
                // Varargs assigned to variable - potential escape
                usages.add(VarargsUsage.escape(node));
            }

            // Recursing into the left side also reaches visitArrayAccess. As a result, args[0] = x
            // records a READ_ONLY entry after its WRITE. That entry is safe and does not change
            // the outcome of hasOnlySafeUsages.
            return super.visitAssignment(node, v);
        }

        @Override
        public Void visitReturn(final ReturnTree node, final Void v) {
            // Check if varargs is returned (escape)
            if (node.getExpression() != null && isVarargsReference(node.getExpression())) {
                usages.add(VarargsUsage.escape(node));
            }

            return super.visitReturn(node, v);
        }

        @Override
        public Void visitMethodInvocation(final MethodInvocationTree node, final Void v) {
            // Check if varargs is passed to method (escape)
            for (final ExpressionTree arg : node.getArguments()) {
                // One entry is added per matching argument, and each entry points at the whole
                // invocation. f(args, args) records two ESCAPE usages on the same node.
                if (isVarargsReference(arg)) {
                    usages.add(VarargsUsage.escape(node));
                }
            }

            // Nested calls are still visited, so g(f(args)) records the escape once, on the inner
            // call f.
            return super.visitMethodInvocation(node, v);
        }

        @Override
        public Void visitTypeCast(final TypeCastTree node, final Void v) {
            // Check if varargs is cast
            if (isVarargsReference(node.getExpression())) {
                // Cast to Object[] - potential escape
                final String castType = node.getType().toString();
                // The check is a substring match on the source text of the cast type. Both
                // Object[] and java.lang.Object[] match. Casts to T[], Object or any other type
                // add no entry.
                if (castType.contains("Object[]") || castType.contains("Object...")) {
                    usages.add(VarargsUsage.escape(node));
                }
            }

            return super.visitTypeCast(node, v);
        }

        @Override
        public Void visitVariable(final VariableTree node, final Void v) {
            // Check if varargs is assigned to new variable (escape)
            if (node.getInitializer() != null && isVarargsReference(node.getInitializer())) {
                // Assigned to an Object[] variable - potential escape
                final String typeString = node.getType().toString();
                // The match is on the declared type's source text, as in the cast check above. T[]
                // copy = args adds no entry here, while Object[] copy = args does.
                if (typeString.contains("Object[]") || typeString.equals("Object[]")) {
                    usages.add(VarargsUsage.escape(node));
                }
            }

            return super.visitVariable(node, v);
        }

        @Override
        public Void visitArrayAccess(final ArrayAccessTree node, final Void v) {
            // Check if varargs array is accessed (read)
            if (isVarargsReference(node.getExpression())) {
                // Only indexed access counts as a read. args.length and for-each loops over args
                // add no entry, because neither is an ArrayAccessTree.
                usages.add(VarargsUsage.readOnly(node));
            }

            return super.visitArrayAccess(node, v);
        }

        @Override
        public Void visitIdentifier(final IdentifierTree node, final Void v) {
            // Check if this is a reference to varargs parameter
            if (node.getName().toString().equals(varargsName)) {
                // Don't add usage here - will be captured by context visitors
            }

            return super.visitIdentifier(node, v);
        }

        /**
         * Check if expression references varargs parameter.
         *
         * @param expr Expression to check
         * @return true if expr refers to varargs
         */
        private boolean isVarargsReference(final ExpressionTree expr) {
            // Matching is by simple name only. A parenthesized (args) or a qualified reference is
            // not an IdentifierTree and does not match. Any identifier spelled like the parameter
            // does match.
            if (expr instanceof IdentifierTree identifier) {
                return identifier.getName().toString().equals(varargsName);
            }
            return false;
        }
    }
}
