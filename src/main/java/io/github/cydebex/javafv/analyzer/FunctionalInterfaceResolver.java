package io.github.cydebex.javafv.analyzer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.ExecutableType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves functional interfaces to their single abstract method (SAM).
 *
 * <p>A functional interface is an interface with exactly one abstract method.
 * This resolver identifies the SAM and resolves generic types to their
 * instantiated signatures.
 *
 * <p>Key features:
 * <ul>
 *   <li>Identifies functional interfaces (exactly one abstract method)</li>
 *   <li>Ignores default and static methods (non-abstract)</li>
 *   <li>Excludes Object methods (equals, hashCode, toString)</li>
 *   <li>Resolves generic types via Types.asMemberOf()</li>
 * </ul>
 */
public final class FunctionalInterfaceResolver {

    /**
     * Trace logs each rejection reason in resolveSAM; the debug line is emitted only when a SAM is
     * actually found.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(FunctionalInterfaceResolver.class);

    /** Object methods that should be excluded when identifying SAM. */
    private static final Set<String> OBJECT_METHODS = Set.of(
        "equals", "hashCode", "toString", "getClass",
        "notify", "notifyAll", "wait", "clone", "finalize"
    );

    private final Elements elements;
    private final Types types;

    /**
     * Constructs a new FunctionalInterfaceResolver.
     *
     * @param elements javac's Elements utility for type elements
     * @param types javac's Types utility for type operations
     */
    public FunctionalInterfaceResolver(
        final @NonNull Elements elements,
        final @NonNull Types types
    ) {
        // Both utilities must come from the same processing environment as the TypeMirrors passed
        // to resolveSAM, or getAllMembers and asMemberOf may not recognise them.
        this.elements = Objects.requireNonNull(elements, "elements must not be null");
        this.types = Objects.requireNonNull(types, "types must not be null");
    }

    /**
     * Resolves a functional interface to its SAM and instantiated signature.
     *
     * @param targetType the type to resolve (can be parameterized, raw, or non-FI)
     * @return SAMResolution if type is a functional interface, empty otherwise
     */
    public Optional<SAMResolution> resolveSAM(final @NonNull TypeMirror targetType) {
        // Null is rejected eagerly; every other non-functional input yields Optional.empty(),
        // never an exception.
        Objects.requireNonNull(targetType, "targetType must not be null");

        LOGGER.trace("Resolving SAM for type: {}", targetType);

        // Check if type is a declared type (interface)
        if (targetType.getKind() != TypeKind.DECLARED) {
            LOGGER.trace("Type {} is not a declared type, returning empty", targetType);
            return Optional.empty();
        }

        // The cast is guarded by the DECLARED kind check above, so it cannot fail here.
        final DeclaredType declaredType = (DeclaredType) targetType;
        final Element element = declaredType.asElement();
        // Defensive check: a DECLARED type is expected to map to a TypeElement, but a non-type
        // element is treated as "not functional" rather than failing the cast.
        if (!(element instanceof TypeElement)) {
            LOGGER.trace("Type {} element is not a TypeElement, returning empty", targetType);
            return Optional.empty();
        }

        final TypeElement typeElement = (TypeElement) element;

        // Check if it's an interface
        if (typeElement.getKind() != ElementKind.INTERFACE) {
            // Classes, including abstract classes with one abstract method, and annotation types
            // are rejected here; only ElementKind.INTERFACE passes.
            LOGGER.trace("Type {} is not an interface, returning empty", typeElement.getQualifiedName());
            return Optional.empty();
        }

        // Find abstract methods (excluding Object methods and default/static methods)
        final List<ExecutableElement> abstractMethods = findAbstractMethods(typeElement);
        LOGGER.trace("Found {} abstract method(s) in {}", abstractMethods.size(), typeElement.getQualifiedName());

        // Must have exactly one abstract method to be functional interface
        if (abstractMethods.size() != 1) {
            LOGGER.trace("Type {} has {} abstract methods, not a functional interface",
                typeElement.getQualifiedName(), abstractMethods.size());
            return Optional.empty();
        }

        // Safe because the size was just checked to be exactly 1.
        final ExecutableElement samMethod = abstractMethods.get(0);

        // Resolve instantiated signature via Types.asMemberOf()
        final ExecutableType instantiatedSignature = resolveInstantiatedSignature(samMethod, declaredType);

        LOGGER.debug("Resolved SAM for {}: {} with signature {}",
            typeElement.getQualifiedName(), samMethod.getSimpleName(), instantiatedSignature);

        return Optional.of(new SAMResolution(samMethod, instantiatedSignature, declaredType));
    }

    /**
     * Finds all abstract methods in the interface (including inherited).
     *
     * @param typeElement the interface type element
     * @return list of abstract method elements (excluding Object methods)
     */
    private List<ExecutableElement> findAbstractMethods(final TypeElement typeElement) {
        // Duplicates are not removed, so an abstract method inherited through two paths with the
        // same signature would count twice unless getAllMembers already merges it.
        final List<ExecutableElement> abstractMethods = new ArrayList<>();

        // Use elements.getAllMembers() to get all methods (including inherited)
        for (final Element member : elements.getAllMembers(typeElement)) {
            if (member.getKind() != ElementKind.METHOD) {
                continue;
            }

            final ExecutableElement method = (ExecutableElement) member;

            // Check if abstract (no body - javac marks as ABSTRACT)
            if (!method.getModifiers().contains(Modifier.ABSTRACT)) {
                continue;
            }

            // Exclude static methods (they're methods on the interface itself, not instance methods)
            if (method.getModifiers().contains(Modifier.STATIC)) {
                continue;
            }

            // Exclude Object methods
            if (isObjectMethod(method)) {
                continue;
            }

            abstractMethods.add(method);
        }

        return abstractMethods;
    }

    /**
     * Checks if method is an Object method (equals, hashCode, toString, etc.).
     *
     * @param method the method to check
     * @return true if method is an Object method
     */
    private boolean isObjectMethod(final ExecutableElement method) {
        final String methodName = method.getSimpleName().toString();
        // Cheap name pre-filter; the switch below decides by parameter count only.
        if (!OBJECT_METHODS.contains(methodName)) {
            return false;
        }

        // Verify signature matches Object method
        return switch (methodName) {
            case "equals" -> method.getParameters().size() == 1;
            case "hashCode", "toString", "getClass" -> method.getParameters().isEmpty();
            // Any arity of 0 to 2 matches, covering all three wait overloads.
            case "wait" -> method.getParameters().size() <= 2; // wait(), wait(long), wait(long, int)
            case "notify", "notifyAll" -> method.getParameters().isEmpty();
            case "clone", "finalize" -> method.getParameters().isEmpty();
            default -> false;
        };
    }

    /**
     * Resolves the instantiated signature of a method given the declared type.
     *
     * @param method the method element
     * @param declaredType the declared type containing the method
     * @return the instantiated ExecutableType with type arguments substituted
     */
    private ExecutableType resolveInstantiatedSignature(final ExecutableElement method, final DeclaredType declaredType) {
        try {
            // Use Types.asMemberOf to get the method signature as seen from the declared type
            final TypeMirror memberType = types.asMemberOf(declaredType, method);

            // asMemberOf of a method normally returns an ExecutableType; if it does not, control
            // falls through to the raw-type fallback.
            if (memberType instanceof ExecutableType) {
                return (ExecutableType) memberType;
            }
        } catch (final IllegalArgumentException e) {
            LOGGER.warn("Could not resolve instantiated signature for {} in {}: {}",
                method.getSimpleName(), declaredType, e.getMessage());
        }

        // Fallback to method's raw type
        return (ExecutableType) method.asType();
    }

    /**
     * Result of SAM (Single Abstract Method) resolution for a functional interface.
     *
     * @param samMethod the abstract method element
     * @param instantiatedSignature the method signature with type arguments substituted
     * @param interfaceType the declared functional interface type
     */
    public record SAMResolution(
        @NonNull ExecutableElement samMethod,
        @NonNull ExecutableType instantiatedSignature,
        @NonNull DeclaredType interfaceType
    ) {
        /**
         * Validates that all parameters are non-null.
         */
        public SAMResolution {
            // These checks guarantee the derived accessors below never dereference null.
            Objects.requireNonNull(samMethod, "samMethod must not be null");
            Objects.requireNonNull(instantiatedSignature, "instantiatedSignature must not be null");
            Objects.requireNonNull(interfaceType, "interfaceType must not be null");
        }

        /**
         * Returns the method name of the SAM.
         *
         * @return method simple name
         */
        public String methodName() {
            return samMethod.getSimpleName().toString();
        }

        /**
         * Returns the parameter count of the SAM.
         *
         * @return number of parameters
         */
        public int parameterCount() {
            // Counts come from the instantiated signature, not the element; both give the same
            // arity because substitution only changes types.
            return instantiatedSignature.getParameterTypes().size();
        }

        /**
         * Returns the return type of the SAM (as instantiated).
         *
         * @return return type mirror
         */
        public TypeMirror returnType() {
            return instantiatedSignature.getReturnType();
        }

        /**
         * Returns the parameter types of the SAM (as instantiated).
         *
         * @return list of parameter type mirrors
         */
        public List<? extends TypeMirror> parameterTypes() {
            return instantiatedSignature.getParameterTypes();
        }
    }
}
