package io.github.cydebex.javafv.analyzer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.Name;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves type hierarchies, method overrides, and virtual method calls.
 * This component maintains knowledge about class hierarchies, interface
 * implementations, and virtual method dispatch.
 */
public final class TypeHierarchyResolver {
    private static final Logger LOGGER = LoggerFactory.getLogger(TypeHierarchyResolver.class);

    private final Types types;
    private final Elements elements;
    /**
     * Keyed by supertype, each value holds only the directly registered subtypes; this map is not
     * synchronized, so registration and lookup must not run concurrently.
     */
    private final Map<TypeElement, Set<TypeElement>> knownSubtypes;

    /**
     * Constructs a new TypeHierarchyResolver with the given JavaX utility classes.
     *
     * @param types the Types utility for type operations
     * @param elements the Elements utility for element operations
     * @throws NullPointerException if any parameter is null
     */
    public TypeHierarchyResolver(@NonNull Types types, @NonNull Elements elements) {
        this.types = Objects.requireNonNull(types, "types must not be null");
        this.elements = Objects.requireNonNull(elements, "elements must not be null");
        this.knownSubtypes = new HashMap<>();
    }

    /**
     * Determines if a method overrides a method in a superclass or interface.
     *
     * <p>This method searches both the superclass chain and implemented interfaces
     * to find if the given method overrides another method.
     *
     * @param method the method to check
     * @return the overridden method, or empty if this doesn't override anything
     * @throws NullPointerException if method is null
     */
    public Optional<ExecutableElement> getOverriddenMethod(ExecutableElement method) {
        Objects.requireNonNull(method, "method must not be null");

        // Get the enclosing class
        var enclosing = method.getEnclosingElement();
        // A method is expected to be declared in a class or interface; anything else is reported
        // as overriding nothing.
        if (!(enclosing instanceof TypeElement enclosingClass)) {
            LOGGER.debug("Method {} is not enclosed by a type element", method);
            return Optional.empty();
        }

        LOGGER.trace("Looking for overridden method of {} in {}", method, enclosingClass);

        // Search superclass chain
        var superclass = enclosingClass.getSuperclass();
        // The superclass chain ends when getSuperclass returns a NONE mirror, which happens for
        // java.lang.Object and for interfaces; the first match found walking upward wins, so the
        // nearest superclass declaration is returned before any interface.
        while (!superclass.getKind().equals(TypeKind.NONE)) {
            var superElement = asTypeElement(superclass);
            if (superElement == null) {
                break;
            }

            var overridden = findOverriddenMethodInType(method, superElement, enclosingClass);
            if (overridden.isPresent()) {
                LOGGER.debug("Found overridden method {} in superclass {}", overridden.get(), superElement);
                return overridden;
            }

            superclass = superElement.getSuperclass();
        }

        // Search implemented interfaces
        for (var ifaceMirror : getAllInterfaces(enclosingClass)) {
            var ifaceElement = asTypeElement(ifaceMirror);
            if (ifaceElement == null) {
                continue;
            }

            var overridden = findOverriddenMethodInType(method, ifaceElement, enclosingClass);
            if (overridden.isPresent()) {
                LOGGER.debug("Found overridden method {} in interface {}", overridden.get(), ifaceElement);
                return overridden;
            }
        }

        LOGGER.trace("No overridden method found for {}", method);
        return Optional.empty();
    }

    /**
     * Registers a known subtype relationship.
     *
     * @param subtype the subtype (implementing class or extending class)
     * @param supertype the supertype (interface or superclass)
     * @throws NullPointerException if either parameter is null
     */
    public void registerSubtype(@NonNull TypeElement subtype, @NonNull TypeElement supertype) {
        Objects.requireNonNull(subtype, "subtype must not be null");
        Objects.requireNonNull(supertype, "supertype must not be null");

        LOGGER.trace("Registering subtype: {} extends/implements {}", subtype.getQualifiedName(), supertype.getQualifiedName());
        // Registering the same pair twice has no effect, because the subtypes are kept in a set
        // per supertype.
        knownSubtypes.computeIfAbsent(supertype, k -> new HashSet<>()).add(subtype);
    }

    /**
     * Returns all known subtypes of the given type.
     *
     * @param type the type to find subtypes for
     * @return a set of all known direct and transitive subtypes
     * @throws NullPointerException if type is null
     */
    public Set<TypeElement> getKnownSubtypes(@NonNull TypeElement type) {
        Objects.requireNonNull(type, "type must not be null");

        var result = new HashSet<TypeElement>();
        collectKnownSubtypes(type, result, new HashSet<>());
        LOGGER.trace("Known subtypes of {}: {}", type.getQualifiedName(), result.size());
        return result;
    }

    /**
     * Represents a target method implementation with its containing type.
     *
     * @param type the type that contains the method implementation
     * @param method the method element
     */
    public record MethodTarget(TypeElement type, ExecutableElement method) {
        /**
         * Constructs a new MethodTarget.
         *
         * @throws NullPointerException if any parameter is null
         */
        public MethodTarget {
            Objects.requireNonNull(type, "type must not be null");
            Objects.requireNonNull(method, "method must not be null");
        }
    }

    /**
     * Resolves a virtual method call to all possible target method implementations.
     *
     * <p>This method performs virtual method dispatch resolution:
     * <ol>
     * <li>Find the method in the static receiver type</li>
     * <li>Find all overriding implementations in known subtypes</li>
     * <li>Exclude abstract methods (only return concrete implementations)</li>
     * </ol>
     *
     * @param receiverType the static type of the receiver expression
     * @param methodName the name of the method
     * @param parameterTypes the parameter types of the method
     * @return a set of all possible method implementations for this virtual call
     * @throws NullPointerException if any parameter is null
     */
    public Set<MethodTarget> resolveVirtualCall(
            @NonNull TypeMirror receiverType,
            @NonNull Name methodName,
            @NonNull List<TypeMirror> parameterTypes) {
        Objects.requireNonNull(receiverType, "receiverType must not be null");
        Objects.requireNonNull(methodName, "methodName must not be null");
        Objects.requireNonNull(parameterTypes, "parameterTypes must not be null");

        var targets = new HashSet<MethodTarget>();

        // Convert TypeMirror to TypeElement
        var receiverElement = asTypeElement(receiverType);
        // Primitive, array and type-variable receivers have no declaring TypeElement, so they
        // resolve to no targets rather than failing.
        if (receiverElement == null) {
            LOGGER.debug("Cannot resolve virtual call on non-declared type: {}", receiverType);
            return targets;
        }

        LOGGER.trace("Resolving virtual call: {}.{}()", receiverElement.getQualifiedName(), methodName);

        // Add the method in the static receiver type (if it's concrete)
        findMethod(receiverElement, methodName, parameterTypes)
                .ifPresent(m -> {
                    // Abstract declarations are skipped because they cannot be dispatch targets; a
                    // call on an interface whose implementors are unregistered therefore resolves
                    // to an empty set.
                    if (!m.getModifiers().contains(Modifier.ABSTRACT)) {
                        targets.add(new MethodTarget(receiverElement, m));
                    }
                });

        // Add all overriding implementations in known subtypes
        for (var subtype : getKnownSubtypes(receiverElement)) {
            // findMethod looks only at methods declared directly in the subtype, so a subtype that
            // inherits the implementation adds no target of its own; the declaring type supplies
            // it instead, if it is itself the receiver or a registered subtype.
            findMethod(subtype, methodName, parameterTypes)
                    .ifPresent(m -> {
                        if (!m.getModifiers().contains(Modifier.ABSTRACT)) {
                            targets.add(new MethodTarget(subtype, m));
                        }
                    });
        }

        LOGGER.debug("Resolved {} target(s) for {}.{}()", targets.size(), receiverElement.getQualifiedName(), methodName);
        return targets;
    }

    /**
     * Returns all interfaces implemented by a type, including transitively.
     *
     * @param type the type to query
     * @return a set of all implemented interfaces (direct and inherited)
     * @throws NullPointerException if type is null
     */
    public Set<TypeElement> getImplementedInterfaces(@NonNull TypeElement type) {
        Objects.requireNonNull(type, "type must not be null");

        var result = new HashSet<TypeElement>();
        collectInterfaces(type, result, new HashSet<>());
        LOGGER.trace("Interfaces implemented by {}: {}", type.getQualifiedName(), result.size());
        return result;
    }

    // Private helper methods

    private Optional<ExecutableElement> findOverriddenMethodInType(
            ExecutableElement method,
            TypeElement typeElement,
            TypeElement enclosingClass) {
        for (var member : typeElement.getEnclosedElements()) {
            if (member.getKind() == ElementKind.METHOD) {
                var candidate = (ExecutableElement) member;
                // Elements.overrides is evaluated from the viewpoint of the original enclosing
                // class, not the supertype being scanned, so visibility and inherited-member rules
                // are judged where the overriding method lives.
                if (elements.overrides(method, candidate, enclosingClass)) {
                    return Optional.of(candidate);
                }
            }
        }
        return Optional.empty();
    }

    private List<TypeMirror> getAllInterfaces(TypeElement type) {
        var result = new HashSet<TypeMirror>();
        collectAllInterfaces(type, result, new HashSet<>());
        // The set removes interfaces reached along several paths, but it compares mirrors, so two
        // distinct mirror instances of the same interface may both survive.
        return result.stream().toList();
    }

    private void collectAllInterfaces(TypeElement type, Set<TypeMirror> result, Set<TypeElement> visited) {
        if (visited.contains(type)) {
            return;
        }
        visited.add(type);

        // Add direct interfaces
        for (var iface : type.getInterfaces()) {
            result.add(iface);
            var ifaceElement = asTypeElement(iface);
            if (ifaceElement != null) {
                collectAllInterfaces(ifaceElement, result, visited);
            }
        }

        // Recurse to superclass
        var superclass = type.getSuperclass();
        if (!superclass.getKind().equals(TypeKind.NONE)) {
            var superElement = asTypeElement(superclass);
            if (superElement != null) {
                collectAllInterfaces(superElement, result, visited);
            }
        }
    }

    private void collectKnownSubtypes(TypeElement type, Set<TypeElement> result, Set<TypeElement> visited) {
        // The visited set stops infinite recursion when registrations form a cycle, for example A
        // registered under B and B under A.
        if (visited.contains(type)) {
            return;
        }
        visited.add(type);

        // Only relationships recorded through registerSubtype are followed; nothing is derived
        // from the compiler's view of the hierarchy, so an unregistered subtype is never reported.
        var directSubtypes = knownSubtypes.get(type);
        if (directSubtypes != null) {
            for (var subtype : directSubtypes) {
                // Every subtype reached is added, including ones whose own subtypes were already
                // visited, so the result holds direct and transitive subtypes. For B under A and C
                // under B, asking for A yields {B, C}.
                result.add(subtype);
                collectKnownSubtypes(subtype, result, visited);
            }
        }
    }

    private void collectInterfaces(TypeElement type, Set<TypeElement> result, Set<TypeElement> visited) {
        if (visited.contains(type)) {
            return;
        }
        visited.add(type);

        // Add direct interfaces
        for (var iface : type.getInterfaces()) {
            // Unlike collectAllInterfaces, interfaces that do not map to a TypeElement are left
            // out of the result entirely.
            var ifaceElement = asTypeElement(iface);
            if (ifaceElement != null) {
                result.add(ifaceElement);
                collectInterfaces(ifaceElement, result, visited);
            }
        }

        // Recurse to superclass
        var superclass = type.getSuperclass();
        if (!superclass.getKind().equals(TypeKind.NONE)) {
            var superElement = asTypeElement(superclass);
            if (superElement != null) {
                collectInterfaces(superElement, result, visited);
            }
        }
    }

    private Optional<ExecutableElement> findMethod(
            TypeElement type,
            Name methodName,
            List<TypeMirror> parameterTypes) {
        for (var member : type.getEnclosedElements()) {
            if (member.getKind() == ElementKind.METHOD) {
                var method = (ExecutableElement) member;
                // Matching needs the same simple name and exactly the same parameter types in
                // order; a subtype method with a subtype or boxed parameter is not treated as a
                // match.
                if (method.getSimpleName().equals(methodName)
                        && matchesParameterTypes(method, parameterTypes)) {
                    return Optional.of(method);
                }
            }
        }
        return Optional.empty();
    }

    private boolean matchesParameterTypes(ExecutableElement method, List<TypeMirror> expectedTypes) {
        List<? extends VariableElement> params = method.getParameters();
        // A differing parameter count rejects the candidate before any per-index comparison, which
        // keeps the loop below within both lists' bounds.
        if (params.size() != expectedTypes.size()) {
            return false;
        }

        // Handle empty parameter list case
        if (expectedTypes.isEmpty() && params.isEmpty()) {
            return true;
        }

        for (int i = 0; i < params.size(); i++) {
            // isSameType is used rather than equals because two mirrors for one type are not
            // guaranteed to be the same object.
            if (!types.isSameType(params.get(i).asType(), expectedTypes.get(i))) {
                return false;
            }
        }
        return true;
    }

    private TypeElement asTypeElement(TypeMirror typeMirror) {
        // Returns null for anything that is not a declared type backed by a TypeElement; callers
        // treat null as the end of a chain or as a type to skip.
        if (typeMirror instanceof DeclaredType declaredType) {
            Element element = declaredType.asElement();
            if (element instanceof TypeElement typeElement) {
                return typeElement;
            }
        }
        return null;
    }
}
