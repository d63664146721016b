package io.github.cydebex.javafv.analyzer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.TypeParameterElement;
import javax.lang.model.type.ArrayType;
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
 * Analyzes generic type parameters for methods and classes.
 *
 * Performs topological sort to handle dependencies between type parameters
 * (e.g., {@code <A, B extends Comparable<A>>} requires A to be declared first).
 *
 * <p>Handles bounds, wildcards, unbounded type parameters, and self-referential types.
 */
public final class GenericTypeAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(GenericTypeAnalyzer.class);

    private final Types types;

    /**
     * Represents a single bound of a type parameter.
     * For example, in {@code T extends Comparable<T>}, the bound is {@code extends Comparable<T>}.
     *
     * @param boundType the TypeMirror representing the bound (e.g., Comparable&lt;T&gt;)
     * @param kind      whether this is an {@code extends} or {@code super} bound
     * @param isSelfReferential true if the bound references the type parameter being bounded
     */
    public record BoundInfo(
        @NonNull TypeMirror boundType,
        @NonNull BoundKind kind,
        boolean isSelfReferential
    ) {
        public BoundInfo {
            Objects.requireNonNull(boundType, "boundType must not be null");
            Objects.requireNonNull(kind, "kind must not be null");
        }
    }

    /**
     * Kind of type parameter bound.
     */
    public enum BoundKind {
        /** Upper bound: {@code T extends X} */
        EXTENDS,
        /** Lower bound: {@code ? super X} */
        SUPER
    }

    /**
     * Information about a type parameter including its bounds and dependency order.
     *
     * @param name                 simple name of the type parameter (e.g., "T", "A", "B")
     * @param bounds               list of bounds (empty if unbounded)
     * @param dependencyOrder      position in dependency order
     * @param typeParameterElement the original javac TypeParameterElement
     */
    public record TypeParameterInfo(
        @NonNull String name,
        @NonNull List<BoundInfo> bounds,
        int dependencyOrder,
        @NonNull TypeParameterElement typeParameterElement
    ) {
        public TypeParameterInfo {
            Objects.requireNonNull(name, "name must not be null");
            Objects.requireNonNull(bounds, "bounds must not be null");
            Objects.requireNonNull(typeParameterElement, "typeParameterElement must not be null");
            // Defensive copy makes the record immutable regardless of the caller's list.
            bounds = List.copyOf(bounds);
        }

        /**
         * Returns true if this type parameter has any non-Object bounds.
         */
        public boolean hasBounds() {
            // A lone implicit Object bound still yields an entry in bounds, so emptiness alone
            // cannot decide; for example, T with bounds [Object] gives false, and T extends Number
            // gives true.
            return !bounds.isEmpty() && bounds.stream().anyMatch(b -> !isObjectBound(b.boundType()));
        }

        private static boolean isObjectBound(TypeMirror type) {
            // Compared by printed name, so only the exact form "java.lang.Object" counts, not an
            // annotated variant.
            return type.toString().equals("java.lang.Object");
        }
    }

    /**
     * Creates a new GenericTypeAnalyzer.
     *
     * @param types Java's Types utility for type operations
     */
    public GenericTypeAnalyzer(@NonNull Types types) {
        this.types = Objects.requireNonNull(types, "types must not be null");
    }

    /**
     * Analyzes method type parameters and returns them in dependency order.
     * Type parameters with no dependencies come first, followed by those that
     * depend on earlier parameters.
     *
     * @param method the executable element (method) to analyze
     * @return list of type parameter information in dependency order
     */
    public List<TypeParameterInfo> analyzeMethod(@NonNull ExecutableElement method) {
        Objects.requireNonNull(method, "method must not be null");

        List<? extends TypeParameterElement> typeParams = method.getTypeParameters();
        if (typeParams.isEmpty()) {
            LOGGER.trace("Method {} has no type parameters", method.getSimpleName());
            return List.of();
        }

        LOGGER.debug("Analyzing {} type parameter(s) for method {}",
            typeParams.size(), method.getSimpleName());

        return computeDependencyOrder(typeParams);
    }

    /**
     * Analyzes class/interface type parameters and returns them in dependency order.
     *
     * @param typeElement the type element (class or interface) to analyze
     * @return list of type parameter information in dependency order
     */
    public List<TypeParameterInfo> analyzeClass(@NonNull TypeElement typeElement) {
        Objects.requireNonNull(typeElement, "typeElement must not be null");

        List<? extends TypeParameterElement> typeParams = typeElement.getTypeParameters();
        if (typeParams.isEmpty()) {
            LOGGER.trace("Class {} has no type parameters", typeElement.getQualifiedName());
            return List.of();
        }

        LOGGER.debug("Analyzing {} type parameter(s) for class {}",
            typeParams.size(), typeElement.getQualifiedName());

        return computeDependencyOrder(typeParams);
    }

    /**
     * Computes dependency order for type parameters using topological sort.
     *
     * <p>Algorithm: Build dependency graph where each type parameter points to
     * parameters it depends on via bounds. Then perform topological sort.
     *
     * @param typeParams list of type parameter elements
     * @return sorted list of type parameter information
     */
    public List<TypeParameterInfo> computeDependencyOrder(@NonNull List<? extends TypeParameterElement> typeParams) {
        Objects.requireNonNull(typeParams, "typeParams must not be null");

        if (typeParams.isEmpty()) {
            return List.of();
        }

        // Build name-to-element map for quick lookup
        Map<String, TypeParameterElement> paramMap = new HashMap<>();
        for (TypeParameterElement param : typeParams) {
            // Keyed by simple name. Duplicate names within one scope would overwrite earlier
            // entries, but Java forbids them within a single declaration.
            paramMap.put(param.getSimpleName().toString(), param);
        }

        // Build dependency graph: name -> set of names it depends on
        Map<String, Set<String>> dependencies = new HashMap<>();
        for (TypeParameterElement param : typeParams) {
            String name = param.getSimpleName().toString();
            Set<String> deps = new HashSet<>();

            for (TypeMirror bound : param.getBounds()) {
                // Only names in this scope are recorded, so an outer class's type variable used in
                // a bound does not create an edge.
                collectTypeParameterReferences(bound, paramMap.keySet(), deps);
            }

            // Remove self-references
            deps.remove(name);
            dependencies.put(name, deps);
        }

        // Topological sort
        List<String> sorted = topologicalSort(typeParams, dependencies);

        // Build TypeParameterInfo objects
        List<TypeParameterInfo> result = new ArrayList<>();
        // dependencyOrder is the position after sorting, not the declaration index. For <B extends
        // List<A>, A>, A gets 0 and B gets 1.
        for (int i = 0; i < sorted.size(); i++) {
            String name = sorted.get(i);
            TypeParameterElement param = paramMap.get(name);

            // The full scope name set is passed here, whereas the public one-argument overload
            // passes only the parameter's own name.
            List<BoundInfo> bounds = extractBounds(param, paramMap.keySet());
            result.add(new TypeParameterInfo(name, bounds, i, param));
        }

        LOGGER.trace("Computed dependency order: {}",
            result.stream().map(TypeParameterInfo::name).toList());

        return result;
    }

    /**
     * Extracts bounds from a type parameter element.
     *
     * @param typeParam the type parameter element
     * @return list of bound information
     */
    public List<BoundInfo> extractBounds(@NonNull TypeParameterElement typeParam) {
        Objects.requireNonNull(typeParam, "typeParam must not be null");
        // With only its own name known, self-reference detection still works, because it checks
        // only the parameter's own name.
        return extractBounds(typeParam, Set.of(typeParam.getSimpleName().toString()));
    }

    /**
     * Extracts bounds from a type parameter element with known all type parameter names.
     *
     * @param typeParam           the type parameter element
     * @param allTypeParamNames   names of all type parameters in the same scope
     * @return list of bound information
     */
    private List<BoundInfo> extractBounds(TypeParameterElement typeParam, Set<String> allTypeParamNames) {
        List<TypeMirror> bounds = new ArrayList<>(typeParam.getBounds());

        // javac provides [Object] as implicit bound if no explicit bounds
        // Filter it out unless it's the only bound
        List<BoundInfo> result = new ArrayList<>();
        String paramName = typeParam.getSimpleName().toString();

        for (TypeMirror bound : bounds) {
            // Skip Object if there are other bounds (it's implicit)
            if (bounds.size() > 1 && bound.toString().equals("java.lang.Object")) {
                continue;
            }

            boolean isSelfReferential = detectSelfReferential(paramName, bound, allTypeParamNames);
            // Type parameter declarations can only have upper bounds, so every bound here is
            // EXTENDS; SUPER arises only from wildcards.
            result.add(new BoundInfo(bound, BoundKind.EXTENDS, isSelfReferential));
        }

        // If we filtered out all bounds but there was a single Object bound, keep it
        if (result.isEmpty() && bounds.size() == 1) {
            TypeMirror objectBound = bounds.get(0);
            result.add(new BoundInfo(objectBound, BoundKind.EXTENDS, false));
        }

        return result;
    }

    /**
     * Detects if a bound is self-referential (references the type parameter being bounded).
     *
     * <p>Examples:
     * <ul>
     *   <li>{@code T extends Comparable<T>} → {@code Comparable<T>} is self-referential</li>
     *   <li>{@code A extends Container<A>} → {@code Container<A>} is self-referential</li>
     *   <li>{@code B extends SealedBase<B>} → {@code SealedBase<B>} is self-referential</li>
     * </ul>
     *
     * @param typeParamName the name of the type parameter being bounded
     * @param bound         the bound TypeMirror
     * @return true if the bound references the type parameter itself
     */
    public boolean detectSelfReferential(@NonNull String typeParamName, @NonNull TypeMirror bound) {
        Objects.requireNonNull(typeParamName, "typeParamName must not be null");
        Objects.requireNonNull(bound, "bound must not be null");

        return detectSelfReferential(typeParamName, bound, Set.of(typeParamName));
    }

    /**
     * Internal method to detect self-referential bounds with all type parameter names.
     */
    private boolean detectSelfReferential(String typeParamName, TypeMirror bound, Set<String> allTypeParamNames) {
        // allTypeParamNames does not affect the result; only references to typeParamName itself
        // count.
        return containsTypeParameter(bound, typeParamName);
    }

    /**
     * Checks if a type contains a reference to a specific type parameter.
     *
     * @param type          the type to check
     * @param typeParamName the type parameter name to look for
     * @return true if the type contains a reference to the type parameter
     */
    private boolean containsTypeParameter(TypeMirror type, String typeParamName) {
        // Wildcard bounds may be null when absent, which is why this null check exists.
        if (type == null) {
            return false;
        }

        // Direct type variable reference
        if (type.getKind() == TypeKind.TYPEVAR) {
            TypeVariable typeVar = (TypeVariable) type;
            // Matching is by simple name, so a same-named variable from an enclosing scope also
            // counts as a match.
            return typeVar.asElement().getSimpleName().toString().equals(typeParamName);
        }

        // Check in type arguments (e.g., Comparable<T>)
        if (type.getKind() == TypeKind.DECLARED) {
            DeclaredType declaredType = (DeclaredType) type;
            for (TypeMirror typeArg : declaredType.getTypeArguments()) {
                if (containsTypeParameter(typeArg, typeParamName)) {
                    return true;
                }
            }
        }

        // Check wildcard bounds
        if (type.getKind() == TypeKind.WILDCARD) {
            WildcardType wildcard = (WildcardType) type;
            TypeMirror extendsBound = wildcard.getExtendsBound();
            TypeMirror superBound = wildcard.getSuperBound();

            if (extendsBound != null && containsTypeParameter(extendsBound, typeParamName)) {
                return true;
            }
            if (superBound != null && containsTypeParameter(superBound, typeParamName)) {
                return true;
            }
        }

        // Check array component type
        if (type.getKind() == TypeKind.ARRAY) {
            ArrayType arrayType = (ArrayType) type;
            // Covers bounds such as T extends Comparable<T[]>, where the reference is nested
            // inside an array component.
            return containsTypeParameter(arrayType.getComponentType(), typeParamName);
        }

        return false;
    }

    /**
     * Collects all type parameter names referenced in a type.
     *
     * @param type           the type to scan
     * @param typeParamNames set of all valid type parameter names
     * @param references     output set to collect referenced type parameter names
     */
    private void collectTypeParameterReferences(TypeMirror type, Set<String> typeParamNames, Set<String> references) {
        if (type == null) {
            return;
        }

        // Direct type variable reference
        if (type.getKind() == TypeKind.TYPEVAR) {
            TypeVariable typeVar = (TypeVariable) type;
            String name = typeVar.asElement().getSimpleName().toString();
            if (typeParamNames.contains(name)) {
                references.add(name);
            }
            // Type variable bounds are not followed, so transitive dependencies come only from the
            // graph built by the caller, not from this scan.
            return;
        }

        // Check in type arguments
        if (type.getKind() == TypeKind.DECLARED) {
            DeclaredType declaredType = (DeclaredType) type;
            for (TypeMirror typeArg : declaredType.getTypeArguments()) {
                collectTypeParameterReferences(typeArg, typeParamNames, references);
            }
        }

        // Check wildcard bounds
        if (type.getKind() == TypeKind.WILDCARD) {
            WildcardType wildcard = (WildcardType) type;
            // A null bound, meaning the wildcard lacks that side, is handled by the null check at
            // the top.
            collectTypeParameterReferences(wildcard.getExtendsBound(), typeParamNames, references);
            collectTypeParameterReferences(wildcard.getSuperBound(), typeParamNames, references);
        }

        // Check array component type
        if (type.getKind() == TypeKind.ARRAY) {
            ArrayType arrayType = (ArrayType) type;
            collectTypeParameterReferences(arrayType.getComponentType(), typeParamNames, references);
        }
    }

    /**
     * Performs topological sort on type parameters.
     *
     * @param typeParams   original list of type parameters (for tie-breaking in original order)
     * @param dependencies map of parameter name to set of dependency names
     * @return sorted list of type parameter names
     */
    private List<String> topologicalSort(List<? extends TypeParameterElement> typeParams,
                                          Map<String, Set<String>> dependencies) {
        // Calculate in-degree for each node (number of parameters it depends on)
        Map<String, Integer> inDegree = new HashMap<>();
        for (TypeParameterElement param : typeParams) {
            inDegree.put(param.getSimpleName().toString(), 0);
        }

        for (Map.Entry<String, Set<String>> entry : dependencies.entrySet()) {
            // Each node's in-degree is the number of distinct in-scope parameters it depends on,
            // after self-references were removed.
            inDegree.put(entry.getKey(), entry.getValue().size());
        }

        // Start with nodes that have no dependencies (in original order for stability)
        List<String> queue = new ArrayList<>();
        for (TypeParameterElement param : typeParams) {
            String name = param.getSimpleName().toString();
            // Seeding in declaration order keeps independent parameters in source order. For <B,
            // A> with no bounds, the result stays [B, A].
            if (dependencies.get(name).isEmpty()) {
                queue.add(name);
            }
        }

        List<String> result = new ArrayList<>();
        int index = 0;

        // The list is used as a FIFO queue with a moving index instead of removing elements, so
        // queue also records everything ever enqueued.
        while (index < queue.size()) {
            String current = queue.get(index++);
            result.add(current);

            // Process nodes that depend on current
            for (Map.Entry<String, Set<String>> entry : dependencies.entrySet()) {
                if (entry.getValue().contains(current)) {
                    String dependent = entry.getKey();
                    int newDegree = inDegree.get(dependent) - 1;
                    inDegree.put(dependent, newDegree);

                    // The contains check guards against double enqueueing; a node reaches 0 only
                    // once, since each edge is decremented once per distinct dependency.
                    if (newDegree == 0 && !queue.contains(dependent)) {
                        queue.add(dependent);
                    }
                }
            }
        }

        // Check for cycles
        if (result.size() != typeParams.size()) {
            LOGGER.warn("Possible cycle in type parameter dependencies, using declaration order");
            // Fall back to declaration order
            result.clear();
            for (TypeParameterElement param : typeParams) {
                result.add(param.getSimpleName().toString());
            }
        }

        return result;
    }
}
