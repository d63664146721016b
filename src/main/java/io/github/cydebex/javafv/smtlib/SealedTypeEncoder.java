package io.github.cydebex.javafv.smtlib;

import io.github.cydebex.javafv.analyzer.ComponentInfo;
import io.github.cydebex.javafv.analyzer.PermittedSubtype;
import io.github.cydebex.javafv.analyzer.SealedHierarchy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Engine that encodes sealed type hierarchies into SMT-LIB theories.
 *
 * <p>This class is package-private.
 * It provides two encoding strategies:</p>
 *
 * <h3>Simple Encoding (Algebraic Datatypes)</h3>
 * <p>Used for fully-sealed hierarchies with records:</p>
 * <pre>{@code
 * sealed interface Shape permits Circle, Square {}
 * record Circle(double radius) implements Shape {}
 * record Square(double side) implements Shape {}
 * }</pre>
 * Generates:
 * <pre>
 * (declare-datatype Shape (
 *   (mk-Circle (radius Real))
 *   (mk-Square (side Real))
 * ))
 * </pre>
 *
 * <h3>Complex Encoding (Type Predicates)</h3>
 * <p>Used for hybrid hierarchies with mixed modifiers:</p>
 * <pre>{@code
 * sealed class Shape permits Circle, Polygon {}
 * final class Circle extends Shape {}
 * sealed class Polygon extends Shape permits Triangle, Square {}
 * non-sealed class Triangle extends Polygon {}
 * }</pre>
 * Generates:
 * <pre>
 * (declare-sort Type 0)
 * (declare-fun subtype (Type Type) Bool)
 * (declare-const Shape Type)
 * (declare-const Circle Type)
 * (assert (subtype Circle Shape))
 * ; Exhaustiveness (when no direct subtype is non-sealed):
 * (assert (forall ((x Type)) (=> (subtype x Shape) (or (= x Circle) (= x Polygon)))))
 * </pre>
 *
 * <h3>Tester Expressions</h3>
 * <p>For simple encoding, generates pattern matching expressions:</p>
 * <pre>
 * ((_ is mk-Circle) s)  ; true if s is Circle
 * ((_ is mk-Square) s)  ; true if s is Square
 * </pre>
 *
 */
final class SealedTypeEncoder {

    private static final Logger LOGGER = LoggerFactory.getLogger(SealedTypeEncoder.class);

    private final TypeSortMapper typeSortMapper;

    /**
     * Creates a new SealedTypeEncoder.
     *
     * @param typeSortMapper the type sort mapper for encoding record components (must be non-null)
     */
    SealedTypeEncoder(final @NonNull TypeSortMapper typeSortMapper) {
        this.typeSortMapper = Objects.requireNonNull(typeSortMapper, "typeSortMapper");
    }

    /**
     * Encodes a sealed hierarchy according to its kind classification.
     *
     * <p>Delegates to {@link #encodeSimple} for SIMPLE hierarchies
     * or {@link #encodeComplex} for COMPLEX hierarchies.</p>
     *
     * @param hierarchy the sealed hierarchy to encode (must be non-null)
     * @param builder the SMT-LIB builder to add constraints to (must be non-null)
     * @return the encoding result (must be non-null)
     * @throws NullPointerException if hierarchy or builder is null
     */
    @NonNull SealedTypeEncoding encode(final @NonNull SealedHierarchy hierarchy,
                                       final @NonNull SmtLibBuilder builder) {
        Objects.requireNonNull(hierarchy, "hierarchy");
        Objects.requireNonNull(builder, "builder");

        // The switch has no default, so a new hierarchy kind fails compilation here until it is
        // handled.
        return switch (hierarchy.hierarchyKind()) {
            case SIMPLE -> encodeSimple(hierarchy, builder);
            case COMPLEX -> encodeComplex(hierarchy, builder);
        };
    }

    /**
     * Encodes a simple (fully-sealed) hierarchy as an algebraic datatype.
     *
     * <p>Each permitted subtype becomes a constructor with fields corresponding to
     * record components. Generates tester expressions for pattern matching.</p>
     *
     * @param hierarchy the simple hierarchy to encode (must be non-null, must be SIMPLE kind)
     * @param builder the SMT-LIB builder where datatype declaration is emitted (must be non-null)
     * @return the encoding result with DATATYPE kind and tester expressions (must be non-null)
     * @throws NullPointerException if hierarchy or builder is null
     */
    @NonNull SealedTypeEncoding encodeSimple(final @NonNull SealedHierarchy hierarchy,
                                             final @NonNull SmtLibBuilder builder) {
        Objects.requireNonNull(hierarchy, "hierarchy");
        Objects.requireNonNull(builder, "builder");

        LOGGER.debug("Encoding simple sealed hierarchy '{}' as algebraic datatype",
                     hierarchy.typeName());

        // Build constructors for each permitted subtype
        final List<SmtLibBuilder.DatatypeConstructor> constructors = new ArrayList<>();
        final List<String> testerExpressions = new ArrayList<>();
        // Selector names must be unique across the whole datatype
        final Set<String> selectorNames = new HashSet<>();

        for (final PermittedSubtype subtype : hierarchy.permittedSubtypes()) {
            // Constructor name: mk-<SubtypeName>
            final String ctorName = "mk-" + subtype.name();

            // Build fields from record components
            final List<SmtLibBuilder.DatatypeField> fields = new ArrayList<>();

            // Non-record subtypes get a constructor with no fields.
            if (subtype.isRecord()) {
                // Map each record component to a datatype field
                for (final ComponentInfo component : subtype.components()) {
                    // Determine sort for the component
                    // Use simple type name heuristic since we don't have full TypeTree here
                    final SmtLibSort sort = mapComponentType(component.typeName());

                    // A name already used by an earlier constructor gets the subtype name as prefix
                    final String selectorName = selectorNames.add(component.name())
                        ? component.name()
                        : subtype.name() + "-" + component.name();
                    selectorNames.add(selectorName);

                    fields.add(new SmtLibBuilder.DatatypeField(selectorName, sort));
                }
            }

            constructors.add(new SmtLibBuilder.DatatypeConstructor(ctorName, fields));

            // Generate tester expression for pattern matching
            // Format: ((_ is mk-TypeName) s)
            final String tester = "((_ is " + ctorName + ") s)";
            testerExpressions.add(tester);
        }

        // Declare the datatype in the builder
        builder.declareDatatype(hierarchy.typeName(), constructors);

        return new SealedTypeEncoding(
            SealedTypeEncoding.EncodingKind.DATATYPE,
            testerExpressions,
            List.of()  // No axioms for datatype encoding
        );
    }

    /**
     * Encodes a complex (hybrid) hierarchy as type predicates.
     *
     * <p>Generates uninterpreted Sort declarations and subtype assertions.
     * When no direct subtype is non-sealed, adds an exhaustiveness axiom.</p>
     *
     * @param hierarchy the complex hierarchy to encode (must be non-null, must be COMPLEX kind)
     * @param builder the SMT-LIB builder for adding raw commands (must be non-null)
     * @return the encoding result with TYPE_PREDICATE kind and axioms (must be non-null)
     * @throws NullPointerException if hierarchy or builder is null
     */
    @NonNull SealedTypeEncoding encodeComplex(final @NonNull SealedHierarchy hierarchy,
                                               final @NonNull SmtLibBuilder builder) {
        Objects.requireNonNull(hierarchy, "hierarchy");
        Objects.requireNonNull(builder, "builder");

        LOGGER.debug("Encoding complex sealed hierarchy '{}' as type predicates",
                     hierarchy.typeName());

        final List<String> axioms = new ArrayList<>();

        // Declare the uninterpreted Type sort
        // Format: (declare-sort Type 0)
        builder.addRawCommand("(declare-sort Type 0)");

        // Declare the subtype relation
        // Format: (declare-fun subtype (Type Type) Bool)
        builder.addRawCommand("(declare-fun subtype (Type Type) Bool)");

        // Declare constants for the parent type and all permitted subtypes
        builder.addRawCommand("(declare-const " + hierarchy.typeName() + " Type)");
        for (final PermittedSubtype subtype : hierarchy.permittedSubtypes()) {
            builder.addRawCommand("(declare-const " + subtype.name() + " Type)");
        }

        // Assert subtype relations: (assert (subtype Circle Shape))
        for (final PermittedSubtype subtype : hierarchy.permittedSubtypes()) {
            final String assertion = "(assert (subtype " + subtype.name() +
                                    " " + hierarchy.typeName() + "))";
            builder.addRawCommand(assertion);
            // Subtype assertions are both sent to the builder and returned as axioms, so callers
            // must not add the returned axioms again.
            axioms.add(assertion);
        }

        // Add exhaustiveness axiom for closed hierarchies
        // Format: (assert (forall ((x Type)) (=> (subtype x ParentType) (or (= x Subtype1) ...))))
        //
        // Exhaustiveness applies only when no direct permitted subtype is non-sealed.
        final boolean fullySealedHierarchy = hierarchy.permittedSubtypes().stream()
            .noneMatch(s -> s.modifier() == PermittedSubtype.SubtypeModifier.NON_SEALED);

        if (fullySealedHierarchy) {
            // With subtypes Circle and Polygon under Shape this builds "(assert (forall ((x Type))
            // (=> (subtype x Shape) (or (= x Circle) (= x Polygon)))))".
            final StringBuilder exhaustiveness = new StringBuilder();
            exhaustiveness.append("(assert (forall ((x Type)) (=> (subtype x ")
                         .append(hierarchy.typeName())
                         .append(") (or");

            for (final PermittedSubtype subtype : hierarchy.permittedSubtypes()) {
                exhaustiveness.append(" (= x ").append(subtype.name()).append(")");
            }

            // Four parens close the or, the implication, the forall and the assert.
            exhaustiveness.append("))))");

            final String axiom = exhaustiveness.toString();
            builder.addRawCommand(axiom);
            axioms.add(axiom);
        }

        return new SealedTypeEncoding(
            SealedTypeEncoding.EncodingKind.TYPE_PREDICATE,
            List.of(),  // No tester expressions for predicate encoding
            axioms
        );
    }

    /**
     * Maps a Java type name to an SMT-LIB sort.
     *
     * <p>Simple heuristic-based mapping for common Java primitive and wrapper types.
     * Used when encoding record component fields.</p>
     *
     * <p>This is a simplified mapping for use in the encoder. For full type mapping
     * support (arrays, generics, references), use TypeSortMapper directly.</p>
     *
     * @param typeName the Java type name (e.g., "int", "Double", "boolean")
     * @return the corresponding SMT-LIB sort
     */
    private SmtLibSort mapComponentType(final String typeName) {
        return switch (typeName) {
            case "int", "Integer" -> SmtLibSort.INT;
            case "boolean", "Boolean" -> SmtLibSort.BOOL;
            case "long", "Long" -> SmtLibSort.INT;
            case "double", "Double", "float", "Float" -> SmtLibSort.REAL;
            case "byte", "Byte" -> SmtLibSort.INT;
            case "short", "Short" -> SmtLibSort.INT;
            case "char", "Character" -> SmtLibSort.INT;
            // Any name not listed, including reference and fully qualified types, becomes Int;
            // long and char also become unbounded Int, not bit-vectors.
            default -> {
                // For reference types and unknowns, use Int as placeholder
                LOGGER.debug("Unknown component type '{}', mapping to Int", typeName);
                yield SmtLibSort.INT;
            }
        };
    }
}
