package io.github.cydebex.javafv.smtlib;

import com.sun.source.tree.MethodInvocationTree;

import io.github.cydebex.javafv.analyzer.MethodSummary;
import io.github.cydebex.javafv.analyzer.PostconditionInfo;
import io.github.cydebex.javafv.analyzer.PreconditionInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.ExecutableType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.type.TypeVariable;
import javax.lang.model.util.Types;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encodes VC generation for generic method calls.
 *
 * <p>This encoder handles type parameter resolution, bound verification, and
 * specification substitution for generic method invocations.</p>
 *
 * <p><strong>Core Responsibilities:</strong></p>
 * <ul>
 *   <li>Resolve type arguments for generic method calls</li>
 *   <li>Generate bound verification conditions</li>
 *   <li>Generate subtype constraints for type arguments to bounds</li>
 *   <li>Substitute type parameters in preconditions and postconditions</li>
 * </ul>
 *
 * <p><strong>Type Parameter Resolution Algorithm:</strong></p>
 * <ol>
 *   <li>Extract type variables from method declaration</li>
 *   <li>Collect the type variables used in parameter and return types</li>
 *   <li>Map each type variable to its upper bound</li>
 *   <li>Use the upper bound as default for type variables not found in the signature</li>
 * </ol>
 *
 * <p><strong>Bound Verification Conditions:</strong></p>
 * <pre>
 * For type argument T_arg and bound T_bound:
 *   (assert (subtype T_arg T_bound))
 * Ensures that the actual type argument satisfies the bound constraint.
 * </pre>
 *
 * <p><strong>Thread Safety:</strong></p>
 * This class is <em>not</em> thread-safe.
 *
 * <p><strong>Example Usage:</strong></p>
 * <pre>{@code
 * GenericMethodCallEncoder encoder = new GenericMethodCallEncoder(
 *     builder, types, boundsEncoder, methodCallEncoder, hierarchyEncoder);
 *
 * // Encode generic call
 * MethodInvocationTree call = ...; // identity(5)
 * ExecutableType methodType = ...; // <T> T identity(T x)
 * GenericCallVC vc = encoder.encodeGenericCall(call, methodType);
 *
 * // vc.boundVCs() contains verification conditions for type bounds
 * }</pre>
 *
 * @see MethodCallEncoder
 * @see TypeParameterBoundsEncoder
 * @see TypeHierarchyEncoder
 * @see MethodSummary
 */
public final class GenericMethodCallEncoder {
    private static final Logger LOGGER = LoggerFactory.getLogger(GenericMethodCallEncoder.class);

    /** Name of the Object bound (default for all type parameters) */
    private static final String OBJECT_TYPE_NAME = "java.lang.Object";

    /** Suffix for type constants */
    private static final String TYPE_SUFFIX = "_T";

    /** Suffix for bound constants */
    private static final String BOUND_SUFFIX = "_bound";

    private final SmtLibBuilder builder;
    private final Types types;
    private final TypeParameterBoundsEncoder boundsEncoder;
    private final MethodCallEncoder methodCallEncoder;
    private final TypeHierarchyEncoder hierarchyEncoder;

    /**
     * Result of encoding a generic method call.
     *
     * <p>VC for generic method call.</p>
     *
     * <p>When a generic method is called, the verifier must:</p>
     * <ol>
     *   <li>Resolve type parameters to types</li>
     *   <li>Verify bounds are satisfied (T_arg <: T_bound)</li>
     *   <li>Substitute type parameters in preconditions/postconditions</li>
     * </ol>
     *
     * <p><strong>Invariants (enforced via compact constructor):</strong></p>
     * <ul>
     *   <li>{@code call} must not be null</li>
     *   <li>{@code boundVCs} must not be null (use empty list if none)</li>
     *   <li>{@code typeSubstitutions} must not be null (use empty map if none)</li>
     * </ul>
     *
     * @param call The method invocation
     * @param boundVCs List of bound verification conditions (must not be null)
     * @param typeSubstitutions Map of type parameter name to substituted type constant (must not be null)
     * @see MethodSummary
     */
    public record GenericCallVC(
        @org.checkerframework.checker.nullness.qual.NonNull MethodInvocationTree call,
        @org.checkerframework.checker.nullness.qual.NonNull List<SmtLibTerm> boundVCs,
        @org.checkerframework.checker.nullness.qual.NonNull Map<String, SmtLibTerm> typeSubstitutions
    ) {
        /**
         * Compact constructor with defensive copies for collections.
         *
         * @throws NullPointerException if any parameter is null
         */
        public GenericCallVC {
            java.util.Objects.requireNonNull(call, "call must not be null");
            java.util.Objects.requireNonNull(boundVCs, "boundVCs must not be null");
            java.util.Objects.requireNonNull(typeSubstitutions, "typeSubstitutions must not be null");

            // Defensive immutable copies
            boundVCs = List.copyOf(boundVCs);
            // Map.copyOf gives no iteration order, so the insertion order built in
            // encodeGenericCall is lost once stored here.
            typeSubstitutions = Map.copyOf(typeSubstitutions);
        }

        /**
         * Returns whether this call has bound verification conditions.
         *
         * @return true if there are bound VCs
         */
        public boolean hasBoundVCs() {
            return !boundVCs.isEmpty();
        }

        /**
         * Returns the number of bound verification conditions.
         *
         * @return Number of bound VCs
         */
        public int boundVCCount() {
            return boundVCs.size();
        }
    }

    /**
     * Represents a resolved type argument for a type parameter.
     *
     * <p>Maps a type parameter to its actual type argument used in the method call.</p>
     *
     * <p><strong>Example:</strong></p>
     * <pre>
     * // Method: <T> T identity(T x)
     * // Call: identity(5)
     *
     * TypeArgumentResolution resolution = new TypeArgumentResolution(
     *     typeParamT,      // The type parameter 'T'
     *     integerType,     // The resolved type argument 'Integer' (int auto-boxed)
     *     objectType);     // The bound (Object for unbounded)
     * </pre>
     *
     * @param typeParam The type variable (e.g., T in &lt;T&gt;)
     * @param typeArg The resolved type argument (e.g., Integer)
     * @param bound The upper bound (e.g., Object for &lt;T&gt;, Comparable&lt;T&gt; for &lt;T extends Comparable&lt;T&gt;&gt;)
     * @see TypeParameterBoundsEncoder
     */
    public record TypeArgumentResolution(
            @org.checkerframework.checker.nullness.qual.NonNull TypeVariable typeParam,
            @org.checkerframework.checker.nullness.qual.NonNull TypeMirror typeArg,
            @org.checkerframework.checker.nullness.qual.NonNull TypeMirror bound
    ) {
        /**
         * Constructs a type argument resolution.
         *
         * @param typeParam The type parameter
         * @param typeArg The actual type argument
         * @param bound The upper bound
         * @throws NullPointerException if any parameter is null
         */
        public TypeArgumentResolution {
            java.util.Objects.requireNonNull(typeParam, "typeParam must not be null");
            java.util.Objects.requireNonNull(typeArg, "typeArg must not be null");
            java.util.Objects.requireNonNull(bound, "bound must not be null");
        }
    }

    /**
     * Constructs a generic method call encoder.
     *
     * @param builder SMT-LIB builder for emitting assertions (must not be null)
     * @param types Types utility for type operations (must not be null)
     * @param boundsEncoder Bounds encoder for type parameter bounds (must not be null)
     * @param methodCallEncoder Method call encoder for precondition checking (must not be null)
     * @param hierarchyEncoder Hierarchy encoder for subtype constraints (must not be null)
     * @throws NullPointerException if any parameter is null
     */
    public GenericMethodCallEncoder(
            @org.checkerframework.checker.nullness.qual.NonNull SmtLibBuilder builder,
            @org.checkerframework.checker.nullness.qual.NonNull Types types,
            @org.checkerframework.checker.nullness.qual.NonNull TypeParameterBoundsEncoder boundsEncoder,
            @org.checkerframework.checker.nullness.qual.NonNull MethodCallEncoder methodCallEncoder,
            @org.checkerframework.checker.nullness.qual.NonNull TypeHierarchyEncoder hierarchyEncoder) {
        this.builder = java.util.Objects.requireNonNull(builder, "builder must not be null");
        this.types = java.util.Objects.requireNonNull(types, "types must not be null");
        this.boundsEncoder = java.util.Objects.requireNonNull(boundsEncoder, "boundsEncoder must not be null");
        this.methodCallEncoder = java.util.Objects.requireNonNull(methodCallEncoder, "methodCallEncoder must not be null");
        this.hierarchyEncoder = java.util.Objects.requireNonNull(hierarchyEncoder, "hierarchyEncoder must not be null");

        LOGGER.debug("GenericMethodCallEncoder created");
    }

    /**
     * Encodes a generic method call and generates verification conditions.
     *
     * <p><strong>Algorithm:</strong></p>
     * <ol>
     *   <li>Resolve type arguments for the method invocation</li>
     *   <li>Record a type constant substitution for each type parameter</li>
     *   <li>For each type parameter with non-Object bound:
     *     <ul>
     *       <li>Generate bound VC: T_arg <: T_bound</li>
     *       <li>Assert it on the builder</li>
     *     </ul>
     *   </li>
     * </ol>
     *
     * @param call The method invocation
     * @param executableType The executable type for the method
     * @return VC for generic call with bound verification conditions
     * @throws NullPointerException if any parameter is null
     */
    public GenericCallVC encodeGenericCall(
            @org.checkerframework.checker.nullness.qual.NonNull MethodInvocationTree call,
            @org.checkerframework.checker.nullness.qual.NonNull ExecutableType executableType) {
        java.util.Objects.requireNonNull(call, "call must not be null");
        java.util.Objects.requireNonNull(executableType, "executableType must not be null");

        LOGGER.debug("Encoding generic method call: {}", call);

        // Step 1: Resolve type arguments
        Map<TypeVariable, TypeMirror> typeArguments = resolveTypeArguments(call, executableType);

        // No type variables were resolved, so an empty result is returned and nothing is asserted
        // on the builder.
        if (typeArguments.isEmpty()) {
            LOGGER.trace("No type arguments for method call");
            return new GenericCallVC(call, List.of(), Map.of());
        }

        // Step 2: Generate bound VCs
        List<SmtLibTerm> boundVCs = new ArrayList<>();
        Map<String, SmtLibTerm> typeSubstitutions = new LinkedHashMap<>();

        for (Map.Entry<TypeVariable, TypeMirror> entry : typeArguments.entrySet()) {
            TypeVariable typeParam = entry.getKey();
            TypeMirror typeArg = entry.getValue();

            String typeParamName = typeParam.asElement().getSimpleName().toString();
            String typeArgConstant = getTypeConstantName(typeArg);

            // Store substitution
            SmtLibTerm typeArgTerm = SmtLibTerm.constant(typeArgConstant, SmtLibSort.REF);
            // Keyed by simple name, so two type variables with the same simple name overwrite each
            // other; the later entry wins.
            typeSubstitutions.put(typeParamName, typeArgTerm);

            // Generate bound VC
            TypeMirror upperBound = typeParam.getUpperBound();
            // Object or null bounds produce no VC; generateBoundVC repeats this check and may
            // still return null, hence the null test below.
            if (upperBound != null && !isObjectBound(upperBound)) {
                // With the default resolution the argument is the bound itself, so the VC asserts
                // the bound is a subtype of itself, e.g. (subtype Comparable_T Comparable_T).
                SmtLibTerm boundVC = generateBoundVC(typeParam, typeArg);
                if (boundVC != null) {
                    boundVCs.add(boundVC);
                    // The VC is asserted on the shared builder right away, so calling this method
                    // twice for the same call adds the assertion twice.
                    builder.addAssert(boundVC);
                    LOGGER.trace("Generated bound VC for {}: {}", typeParamName, boundVC);
                }
            }
        }

        LOGGER.debug("Encoded generic call with {} bound VCs and {} type substitutions",
                boundVCs.size(), typeSubstitutions.size());

        return new GenericCallVC(call, boundVCs, typeSubstitutions);
    }

    /**
     * Resolves type arguments for a method invocation.
     *
     * <p><strong>Algorithm:</strong></p>
     * <ol>
     *   <li>Extract type variables from method declaration (&lt;T, U&gt;)</li>
     *   <li>Collect the type variables used in parameter types and the return type</li>
     *   <li>Map each collected type variable to its upper bound</li>
     *   <li>Map any remaining type variable to its upper bound as default</li>
     * </ol>
     *
     * <p>Explicit type arguments of the call are only logged.</p>
     *
     * @param call The method invocation
     * @param executableType The executable type for the method
     * @return Map of type parameter to resolved type argument
     * @throws NullPointerException if any parameter is null
     */
    public Map<TypeVariable, TypeMirror> resolveTypeArguments(
            @org.checkerframework.checker.nullness.qual.NonNull MethodInvocationTree call,
            @org.checkerframework.checker.nullness.qual.NonNull ExecutableType executableType) {
        java.util.Objects.requireNonNull(call, "call must not be null");
        java.util.Objects.requireNonNull(executableType, "executableType must not be null");

        Map<TypeVariable, TypeMirror> result = new LinkedHashMap<>();

        // Extract type variables from method declaration
        List<? extends TypeVariable> typeVariables = executableType.getTypeVariables();

        // Get explicit type arguments if present
        List<? extends com.sun.source.tree.Tree> explicitTypeArgs = call.getTypeArguments();
        // Explicit type arguments such as Foo.<String>bar() do not change the resolution; they are
        // only counted in the log.
        if (!explicitTypeArgs.isEmpty()) {
            LOGGER.trace("Method has {} explicit type arguments", explicitTypeArgs.size());
            // Explicit type arguments are not converted to TypeMirrors; resolution uses the declared types below
        }

        // For each parameter, collect type variables used in its type
        List<? extends TypeMirror> paramTypes = executableType.getParameterTypes();
        for (TypeMirror paramType : paramTypes) {
            collectTypeArgumentsFromType(paramType, typeVariables, result);
        }

        // Also check return type
        TypeMirror returnType = executableType.getReturnType();
        collectTypeArgumentsFromType(returnType, typeVariables, result);

        // For any remaining type variables without inferred types, use their bounds as defaults
        for (TypeVariable tv : typeVariables) {
            // Variables absent from the signature, or whose bound was null, are filled here, so
            // the result order is signature order followed by the remaining declaration order.
            if (!result.containsKey(tv)) {
                // Default to upper bound
                TypeMirror upperBound = tv.getUpperBound();
                // A bound of kind NONE is left out, so such a variable gets no entry and, in turn,
                // no substitution or bound VC.
                if (upperBound != null && upperBound.getKind() != TypeKind.NONE) {
                    result.put(tv, upperBound);
                }
            }
        }

        LOGGER.trace("Resolved {} type arguments", result.size());
        return result;
    }

    /**
     * Helper method to collect type arguments from a given type.
     *
     * <p>Recursively searches for type variables in the type and its type arguments,
     * and maps each one found to its upper bound.</p>
     *
     * @param type The type to search
     * @param typeVariables List of type variables to look for
     * @param result Output map to populate
     */
    private void collectTypeArgumentsFromType(
            TypeMirror type,
            List<? extends TypeVariable> typeVariables,
            Map<TypeVariable, TypeMirror> result) {

        if (type == null || type.getKind() == TypeKind.NONE) {
            return;
        }

        // If this type is a type variable, check if it's in our list
        if (type.getKind() == TypeKind.TYPEVAR) {
            TypeVariable tv = (TypeVariable) type;
            for (TypeVariable target : typeVariables) {
                // isSameType rather than equals, since the same type variable can appear as
                // distinct TypeMirror instances; the containsKey check keeps the first mapping
                // when a variable occurs in several parameters or the return type.
                if (types.isSameType(tv, target) && !result.containsKey(target)) {
                    // Found a type variable - use its upper bound as the inferred type
                    TypeMirror bound = target.getUpperBound();
                    if (bound != null) {
                        // The inferred type argument is the declared upper bound, not the type of
                        // the actual argument, so for <T extends Comparable<T>> the resolved
                        // argument is Comparable<T> itself for every call.
                        result.put(target, bound);
                    }
                }
            }
            // A type variable has no nested type arguments to search, so recursion stops here.
            return;
        }

        // If this is a declared type (like Pair<T, U>), check its type arguments
        if (type.getKind() == TypeKind.DECLARED) {
            DeclaredType declaredType = (DeclaredType) type;
            List<? extends TypeMirror> typeArgs = declaredType.getTypeArguments();
            for (TypeMirror typeArg : typeArgs) {
                // Only declared types are searched for nested arguments; array component types and
                // wildcard bounds are not, so T inside T[] or ? extends T is not collected here
                // and falls to the default loop.
                collectTypeArgumentsFromType(typeArg, typeVariables, result);
            }
        }
    }

    /**
     * Generates a bound verification condition for a type argument.
     *
     * <p>Creates a subtype constraint: T_arg <: T_bound</p>
     *
     * <p><strong>SMT-LIB Encoding:</strong></p>
     * <pre>
     * (subtype T_arg T_bound)
     * </pre>
     *
     * <p><strong>Example:</strong></p>
     * <pre>
     * // Type parameter: T extends Comparable&lt;T&gt;
     * // Type argument: String
     * // Generates: (subtype String_T Comparable_T)
     * </pre>
     *
     * @param typeParam The type variable (e.g., T)
     * @param typeArg The type argument (e.g., String)
     * @return VC term for bound verification, or null if no bound to check
     * @throws NullPointerException if any parameter is null
     */
    public @Nullable SmtLibTerm generateBoundVC(
            @org.checkerframework.checker.nullness.qual.NonNull TypeVariable typeParam,
            @org.checkerframework.checker.nullness.qual.NonNull TypeMirror typeArg) {
        java.util.Objects.requireNonNull(typeParam, "typeParam must not be null");
        java.util.Objects.requireNonNull(typeArg, "typeArg must not be null");

        TypeMirror upperBound = typeParam.getUpperBound();

        // Skip Object bound (always satisfied)
        if (upperBound == null || isObjectBound(upperBound)) {
            LOGGER.trace("Skipping Object bound for {}", typeParam);
            return null;
        }

        String typeArgConstant = getTypeConstantName(typeArg);
        String boundConstant = getTypeConstantName(upperBound);

        // Ensure type hierarchy is initialized
        hierarchyEncoder.declareTypeConstant(typeArgConstant);
        hierarchyEncoder.declareTypeConstant(boundConstant);

        // Generate: (subtype T_arg T_bound)
        SmtLibTerm typeArgTerm = SmtLibTerm.constant(typeArgConstant, SmtLibSort.REF);
        SmtLibTerm boundTerm = SmtLibTerm.constant(boundConstant, SmtLibSort.REF);

        // Builds a Bool-sorted application of "subtype" to two REF-sorted constants; it is
        // returned unasserted, and the caller decides whether to assert it.
        SmtLibTerm subtypeVC = SmtLibTerm.function("subtype", SmtLibSort.BOOL, typeArgTerm, boundTerm);

        LOGGER.trace("Generated bound VC: {} <: {}", typeArgConstant, boundConstant);
        return subtypeVC;
    }

    /**
     * Substitutes type parameters in a method summary with actual type arguments.
     *
     * <p>Replaces occurrences of type variable names (T, U, etc.) in preconditions and
     * postconditions with the names of their substituted type constants.</p>
     *
     * @param summary The method summary to substitute
     * @param typeSubstitutions Map of type parameter name to substituted type constant
     * @return New method summary with substitutions applied, or the given summary if there are none
     * @throws NullPointerException if any parameter is null
     */
    public MethodSummary substituteTypeParameters(
            @org.checkerframework.checker.nullness.qual.NonNull MethodSummary summary,
            @org.checkerframework.checker.nullness.qual.NonNull Map<String, SmtLibTerm> typeSubstitutions) {
        java.util.Objects.requireNonNull(summary, "summary must not be null");
        java.util.Objects.requireNonNull(typeSubstitutions, "typeSubstitutions must not be null");

        // No substitutions means the same summary instance is returned, not a copy.
        if (typeSubstitutions.isEmpty()) {
            return summary;
        }

        // Substitute in preconditions
        PreconditionInfo originalPre = summary.getPreconditions();
        List<String> newRequires = new ArrayList<>();
        for (String clause : originalPre.getRequiresClauses()) {
            String substituted = substituteInClause(clause, typeSubstitutions);
            newRequires.add(substituted);
        }

        // Parameters and confidence are carried over unchanged; only the clause text is rewritten.
        PreconditionInfo newPre = PreconditionInfo.builder()
                .withRequiresClauses(newRequires)
                .withParameters(originalPre.getParameters())
                .withConfidence(originalPre.getConfidence())
                .build();

        // Substitute in postconditions
        PostconditionInfo originalPost = summary.getPostconditions();
        List<String> newEnsures = new ArrayList<>();
        for (String clause : originalPost.getEnsuresClauses()) {
            String substituted = substituteInClause(clause, typeSubstitutions);
            newEnsures.add(substituted);
        }

        PostconditionInfo newPost = PostconditionInfo.builder()
                .withEnsuresClauses(newEnsures)
                .withAssignsClauses(originalPost.getAssignsClauses())
                .withConfidence(originalPost.getConfidence())
                .build();

        // Create new method summary with substituted conditions
        return MethodSummary.builder(summary.getMethod(), summary.getMethodName())
                .withPreconditions(newPre)
                .withPostconditions(newPost)
                .withModifiedFields(summary.getModifiedFields())
                .withModifiedParameters(summary.getModifiedParameters())
                .withReturnValue(summary.hasReturnValue())
                .withReturnValueNullability(summary.returnValueCanBeNull())
                .build();
    }

    /**
     * Helper method to substitute type parameters in a specification clause.
     *
     * <p>Simple string replacement of type variable names with their substituted constants.</p>
     *
     * @param clause The original clause
     * @param typeSubstitutions Map of type parameter name to substituted constant
     * @return Substituted clause
     */
    private String substituteInClause(String clause, Map<String, SmtLibTerm> typeSubstitutions) {
        StringBuilder alternatives = new StringBuilder();
        for (String typeParam : typeSubstitutions.keySet()) {
            if (alternatives.length() > 0) {
                alternatives.append('|');
            }
            alternatives.append(Pattern.quote(typeParam));
        }
        // Plain textual replacement, not a structural SMT substitution; whole identifiers only,
        // in a single pass so one replacement is never rewritten by another
        Matcher matcher = Pattern.compile("(?<![\\w$])(?:" + alternatives + ")(?![\\w$])").matcher(clause);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String replacement = typeSubstitutions.get(matcher.group()).getName();
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Checks if a type bound is Object (the default bound).
     *
     * @param type The type to check
     * @return true if the type is Object, false otherwise
     * @throws NullPointerException if type is null
     */
    public boolean isObjectBound(@org.checkerframework.checker.nullness.qual.NonNull TypeMirror type) {
        java.util.Objects.requireNonNull(type, "type must not be null");

        String typeName = type.toString();

        // Check if this is a compound bound (intersection type)
        // Intersection types contain '&', so they're not simple Object bounds
        if (typeName.contains("&")) {
            return false;
        }

        // Check for java.lang.Object or simple "Object"
        return OBJECT_TYPE_NAME.equals(typeName) || "Object".equals(typeName);
    }

    /**
     * Converts a TypeMirror to a type constant name for SMT-LIB.
     *
     * <p>Appends type suffix to distinguish type-level constants from value-level variables.</p>
     *
     * <p><strong>Examples:</strong></p>
     * <ul>
     *   <li>java.lang.String → String_T</li>
     *   <li>java.lang.Object → Object_T</li>
     *   <li>T (type variable) → T_bound</li>
     * </ul>
     *
     * @param type The type
     * @return Type constant name with appropriate suffix
     * @throws NullPointerException if type is null
     */
    public String getTypeConstantName(@org.checkerframework.checker.nullness.qual.NonNull TypeMirror type) {
        java.util.Objects.requireNonNull(type, "type must not be null");

        // For type variables, use the variable name with BOUND_SUFFIX
        if (type.getKind() == TypeKind.TYPEVAR) {
            TypeVariable typeVar = (TypeVariable) type;
            // The type variable's simple name plus "_bound", so every type variable named T maps
            // to "T_bound" regardless of which method declares it or what it is bound to.
            String name = typeVar.asElement().getSimpleName().toString();
            return name + BOUND_SUFFIX;
        }

        // For declared types, use simple class name with TYPE_SUFFIX
        if (type.getKind() == TypeKind.DECLARED) {
            DeclaredType declaredType = (DeclaredType) type;
            Element element = declaredType.asElement();
            if (element instanceof TypeElement typeElement) {
                String simpleName = typeElement.getSimpleName().toString();
                // Only the simple name is used, so two classes with the same simple name in
                // different packages share one constant, e.g. both become "Date_T".
                return simpleName + TYPE_SUFFIX;
            }
        }

        // For other types, use toString with TYPE_SUFFIX
        String typeName = type.toString();

        // Extract just the simple name (remove type arguments and package)
        int angleIndex = typeName.indexOf('<');
        // Greater than zero, not greater or equal, so a name starting with '<' keeps its text; for
        // "java.util.List<T>" this yields "java.util.List" and then "List".
        if (angleIndex > 0) {
            typeName = typeName.substring(0, angleIndex);
        }
        int dotIndex = typeName.lastIndexOf('.');
        // "a.b.C" becomes "C"; a name with no dot is kept whole.
        if (dotIndex >= 0) {
            typeName = typeName.substring(dotIndex + 1);
        }

        return typeName + TYPE_SUFFIX;
    }

    /**
     * Encodes a generic method call with precondition checking.
     *
     * <p>Convenience method that encodes the call, substitutes type parameters,
     * generates bound VCs, and checks preconditions.</p>
     *
     * @param call The method invocation
     * @param executableType The executable type
     * @param summary The method summary
     * @param actuals Actual arguments
     * @param returnSort Return sort
     * @return VC for generic call with preconditions checked
     * @throws NullPointerException if any parameter is null
     */
    public GenericCallVC encodeGenericCallWithContracts(
            @org.checkerframework.checker.nullness.qual.NonNull MethodInvocationTree call,
            @org.checkerframework.checker.nullness.qual.NonNull ExecutableType executableType,
            @org.checkerframework.checker.nullness.qual.NonNull MethodSummary summary,
            @org.checkerframework.checker.nullness.qual.NonNull Map<String, SmtLibTerm> actuals,
            @org.checkerframework.checker.nullness.qual.NonNull SmtLibSort returnSort) {
        java.util.Objects.requireNonNull(call, "call must not be null");
        java.util.Objects.requireNonNull(executableType, "executableType must not be null");
        java.util.Objects.requireNonNull(summary, "summary must not be null");
        java.util.Objects.requireNonNull(actuals, "actuals must not be null");
        java.util.Objects.requireNonNull(returnSort, "returnSort must not be null");

        // Step 1: Encode generic call (resolve type arguments, generate bound VCs)
        GenericCallVC callVC = encodeGenericCall(call, executableType);

        // Step 2: Substitute type parameters in method summary
        MethodSummary substitutedSummary = substituteTypeParameters(summary, callVC.typeSubstitutions());

        // Step 3: Check preconditions using substituted summary
        methodCallEncoder.encodeMethodCall(substitutedSummary, actuals, returnSort);

        return callVC;
    }

    /**
     * Returns the SMT-LIB builder.
     *
     * @return The builder (never null)
     */
    public @org.checkerframework.checker.nullness.qual.NonNull SmtLibBuilder getBuilder() {
        return builder;
    }

    /**
     * Returns the Types utility.
     *
     * @return The types utility (never null)
     */
    public @org.checkerframework.checker.nullness.qual.NonNull Types getTypes() {
        return types;
    }
}
