package io.github.cydebex.javafv.analyzer.crossfile;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.NestingKind;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.ArrayType;
import javax.lang.model.type.IntersectionType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.type.TypeVariable;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Structured fully-qualified method name used as the lookup key for JDK summary databases.
 *
 * <p>This is a Java {@code record}. Records provide value-object semantics
 * with automatic {@code equals}, {@code hashCode}, and component accessors;
 * {@code toString} is overridden to return {@link #toKey()}.
 *
 * <p>The key format used by {@link JdkMethodSummaryDatabase} is produced by
 * {@link #toKey()}:
 * <pre>
 *   className + "#" + methodName + "(" + String.join(",", paramTypes) + "):" + returnType
 * </pre>
 *
 * <p>Example: for {@code java.util.List.of(Object x)}:
 * <pre>
 *   "java.util.List#of(java.lang.Object):java.util.List"
 * </pre>
 *
 * @param className  the fully-qualified name of the declaring class or interface
 * @param methodName the simple method name (no parameter list)
 * @param paramTypes the erased parameter type names, in declaration order; must not be null
 * @param returnType the erased return type name
 */
public record MethodFQN(
        @NonNull String className,
        @NonNull String methodName,
        @NonNull List<String> paramTypes,
        @NonNull String returnType
) {

    /**
     * Compact canonical constructor: validates that no component is null
     * and defensively copies {@code paramTypes} into an unmodifiable list.
     */
    public MethodFQN {
        Objects.requireNonNull(className, "className must not be null");
        Objects.requireNonNull(methodName, "methodName must not be null");
        Objects.requireNonNull(paramTypes, "paramTypes must not be null");
        Objects.requireNonNull(returnType, "returnType must not be null");
        // Copying first and then wrapping means later changes to the caller's list never alter the
        // key. List.copyOf also rejects null elements, so a null parameter type name fails here.
        paramTypes = Collections.unmodifiableList(List.copyOf(paramTypes));
    }

    /**
     * Returns the canonical string key used to look up this method in
     * {@link JdkMethodSummaryDatabase}.
     *
     * <p>Format: {@code className#methodName(paramTypes joined by ","):returnType}
     *
     * @return a non-null, non-empty string key
     */
    public @NonNull String toKey() {
        final String params = String.join(",", paramTypes);
        // Example: ("java.util.List", "of", ["java.lang.Object"], "java.util.List") becomes
        // "java.util.List#of(java.lang.Object):java.util.List". With no parameters the result is
        // "java.util.List#of():java.util.List".
        return className + "#" + methodName + "(" + params + "):" + returnType;
    }

    /**
     * Factory method to create a {@link MethodFQN} from a javax.lang.model
     * {@link ExecutableElement}.
     *
     * <p>Resolves:
     * <ul>
     *   <li>{@code className} — from the enclosing {@link TypeElement}</li>
     *   <li>{@code methodName} — from the element's simple name</li>
     *   <li>{@code paramTypes} — from the parameter types of the element with
     *       type arguments stripped</li>
     *   <li>{@code returnType} — from the return type of the element with
     *       type arguments stripped</li>
     * </ul>
     *
     * <p>For constructors, the {@code methodName} is {@code "<init>"}.
     * For static initializers, it is {@code "<clinit>"}.
     *
     * @param element the executable element to convert; must not be null
     * @return a new MethodFQN with non-null components; never null
     */
    public static @NonNull MethodFQN fromExecutableElement(final @NonNull ExecutableElement element) {
        Objects.requireNonNull(element, "element must not be null");

        // The cast assumes the executable is declared directly inside a type; any other enclosing
        // element would throw ClassCastException.
        final TypeElement enclosingClass = (TypeElement) element.getEnclosingElement();
        final String className = resolveClassName(enclosingClass);

        final String methodName;
        if (element.getKind() == ElementKind.CONSTRUCTOR) {
            methodName = "<init>";
        } else if (element.getKind() == ElementKind.STATIC_INIT) {
            methodName = "<clinit>";
        } else {
            methodName = element.getSimpleName().toString();
        }

        // Parameter order is kept, because the key tells overloads apart by position.
        final List<String> paramTypes = element.getParameters().stream()
                .map(param -> erasedTypeName(param.asType()))
                .collect(Collectors.toList());

        final String returnType = erasedTypeName(element.getReturnType());

        return new MethodFQN(className, methodName, paramTypes, returnType);
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    /**
     * Resolves the class name from a {@link TypeElement}, using {@code $} to separate
     * nested classes from their enclosing class.
     *
     * @param typeElement the enclosing type element
     * @return the class name; never null
     */
    private static @NonNull String resolveClassName(final @NonNull TypeElement typeElement) {
        final String qualifiedName = typeElement.getQualifiedName().toString();

        // Empty qualified name (anonymous or local class): derive from the enclosing type,
        // or fall back to a stable placeholder.
        if (qualifiedName.isEmpty()) {
            final Element enclosing = typeElement.getEnclosingElement();
            if (enclosing instanceof TypeElement) {
                // Local or anonymous types get their simple name appended to the enclosing type's
                // resolved name; an anonymous class has an empty simple name, so the result ends
                // in "$".
                return resolveClassName((TypeElement) enclosing) + "$" + typeElement.getSimpleName();
            }
            // Every type with no name and no enclosing type shares this one placeholder, so their
            // methods can map to the same key.
            return "$Anonymous";
        }

        // Member classes are named EnclosingClass$Member, matching JVM binary naming.
        if (typeElement.getNestingKind() == NestingKind.MEMBER) {
            final Element enclosing = typeElement.getEnclosingElement();
            if (enclosing instanceof TypeElement) {
                // Example: a member class Inner inside a.b.Outer becomes "a.b.Outer$Inner" instead
                // of "a.b.Outer.Inner". Deeper nesting recurses one level at a time.
                return resolveClassName((TypeElement) enclosing) + "$" + typeElement.getSimpleName();
            }
        }

        return qualifiedName;
    }

    /**
     * Returns the erased type name (raw type, no type arguments) for a {@link TypeMirror}
     * as a string.
     *
     * <p>A type variable is replaced by its erased bound, also as an array component. Otherwise
     * the {@link TypeMirror#toString()} representation is used, with everything from the first
     * {@code <} to the last {@code >} stripped.
     *
     * @param typeMirror the type mirror to erase; must not be null
     * @return the erased type name; never null
     */
    static @NonNull String erasedTypeName(final @NonNull TypeMirror typeMirror) {
        if (typeMirror.getKind() == TypeKind.TYPEVAR) {
            return erasedTypeName(((TypeVariable) typeMirror).getUpperBound());
        }
        if (typeMirror.getKind() == TypeKind.INTERSECTION) {
            return erasedTypeName(((IntersectionType) typeMirror).getBounds().get(0));
        }
        if (typeMirror.getKind() == TypeKind.ARRAY) {
            return erasedTypeName(((ArrayType) typeMirror).getComponentType()) + "[]";
        }
        final String fullName = typeMirror.toString();
        // Strip generic type arguments if present: "java.util.List<E>" -> "java.util.List"
        final int angleIndex = fullName.indexOf('<');
        if (angleIndex >= 0) {
            // Cutting from the first '<' to the last '>' drops every type argument but keeps any
            // array suffix. For example "java.util.Map<K,V>" becomes "java.util.Map", so all
            // parameterisations of a type share one key.
            return fullName.substring(0, angleIndex) + fullName.substring(fullName.lastIndexOf('>') + 1);
        }
        return fullName;
    }

    @Override
    public String toString() {
        // toString returns the lookup key so that logs show exactly the string used for database
        // lookups.
        return toKey();
    }
}
