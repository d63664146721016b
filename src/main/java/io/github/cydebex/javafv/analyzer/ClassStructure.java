package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.MethodTree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Fields and public methods of one class, as collected by {@link InvariantAnalyzer}.
 *
 * <p>Filled once per class, then read by the field bound, relationship and constructor
 * detectors and by {@link InvariantPreservationChecker}. Fields keep their declaration order.
 * Not thread-safe; each analysis builds its own instance.
 */
final class ClassStructure {

    /**
     * One declared field.
     *
     * @param name the field name
     * @param typeText the source text of the declared type, e.g. {@code int} or {@code List<String>}
     * @param initializer the initializer expression, or null when there is none
     * @param isStatic whether the field is static
     * @param isFinal whether the field is final
     */
    record FieldDecl(@NonNull String name, @NonNull String typeText, @Nullable ExpressionTree initializer,
                     boolean isStatic, boolean isFinal) {

        /**
         * Returns whether the declared type is one of the eight primitive types.
         *
         * @return true for a primitive field
         */
        boolean isPrimitive() {
            // Exact text match: boxed types such as Integer and arrays such as int[] are not
            // primitive.
            return switch (typeText) {
                case "byte", "short", "int", "long", "char", "float", "double", "boolean" -> true;
                default -> false;
            };
        }

        /**
         * Returns whether the declared type is an integral primitive type, the only kind an
         * {@link Interval} can bound.
         *
         * @return true for byte, short, int, long and char fields
         */
        boolean isIntegral() {
            // float, double and boolean are primitive but excluded, because an Interval only
            // bounds integers.
            return switch (typeText) {
                case "byte", "short", "int", "long", "char" -> true;
                default -> false;
            };
        }
    }

    /**
     * Keyed by name. A re-added name replaces the declaration but keeps its first position, since
     * LinkedHashMap.put on an existing key keeps insertion order.
     */
    private final Map<String, FieldDecl> fields = new LinkedHashMap<>();
    /**
     * A list, so the same method added twice appears twice.
     */
    private final List<MethodTree> publicMethods = new ArrayList<>();

    /**
     * Creates an empty structure.
     */
    ClassStructure() {
        // filled by addField and addPublicMethod
    }

    /**
     * Records a field. A second field with the same name replaces the first.
     *
     * @param name the field name
     * @param typeText the source text of the type
     * @param initializer the initializer, or null
     * @param isStatic whether the field is static
     * @param isFinal whether the field is final
     */
    void addField(@NonNull String name, @NonNull String typeText, @Nullable ExpressionTree initializer,
                  boolean isStatic, boolean isFinal) {
        Objects.requireNonNull(name, "name must not be null");
        fields.put(name, new FieldDecl(name, Objects.requireNonNull(typeText, "typeText must not be null"),
            initializer, isStatic, isFinal));
    }

    /**
     * Records a public method or constructor.
     *
     * @param method the method
     */
    void addPublicMethod(@NonNull MethodTree method) {
        publicMethods.add(Objects.requireNonNull(method, "method must not be null"));
    }

    /**
     * Returns the public methods and constructors in declaration order.
     *
     * @return unmodifiable list of public methods
     */
    @NonNull List<MethodTree> getPublicMethods() {
        // An unmodifiable view, not a copy: methods added later show through.
        return Collections.unmodifiableList(publicMethods);
    }

    /**
     * Returns the fields by name, in declaration order.
     *
     * @return unmodifiable map from field name to declaration
     */
    @NonNull Map<String, FieldDecl> getFields() {
        // Also a live read-only view of the map.
        return Collections.unmodifiableMap(fields);
    }

    /**
     * Returns whether the class declares a field of this name.
     *
     * @param name the name
     * @return true for a declared field
     */
    boolean hasField(@NonNull String name) {
        return fields.containsKey(name);
    }

    /**
     * Returns whether the named field is static. Unknown names are not static.
     *
     * @param name the field name
     * @return true for a declared static field
     */
    boolean isStaticField(@NonNull String name) {
        FieldDecl field = fields.get(name);
        return field != null && field.isStatic();
    }
}
