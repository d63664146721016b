package io.github.cydebex.javafv.smtlib;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Result of encoding a sealed type hierarchy into SMT-LIB.
 *
 * <p>Contains all information needed to reference and work with the encoded type:</p>
 * <ul>
 *   <li><b>encodingKind</b> - How the type was encoded (algebraic datatype vs type predicate)</li>
 *   <li><b>testerExpressions</b> - Functions to test which subtype a value belongs to</li>
 *   <li><b>axioms</b> - SMT-LIB constraints (subtype declarations, exhaustiveness)</li>
 * </ul>
 *
 * <h3>Encoding Strategies</h3>
 * <p>Simple hierarchies (fully-sealed with records):</p>
 * <ul>
 *   <li>Uses SMT-LIB algebraic datatypes (declare-datatype)</li>
 *   <li>testerExpressions contains pattern matching functions: ((_ is mk-Circle) s)</li>
 *   <li>axioms is empty (no additional constraints needed)</li>
 * </ul>
 *
 * <p>Complex hierarchies (hybrid modifiers):</p>
 * <ul>
 *   <li>Uses standard SMT-LIB sorts with type predicates</li>
 *   <li>testerExpressions is empty (no pattern matching)</li>
 *   <li>axioms contains subtype relations and exhaustiveness constraints</li>
 * </ul>
 *
 */
public record SealedTypeEncoding(
    @NonNull EncodingKind encodingKind,
    @NonNull List<String> testerExpressions,
    @NonNull List<String> axioms
) {
    /**
     * Canonical constructor with validation.
     *
     * @param encodingKind the kind of encoding used (must be non-null)
     * @param testerExpressions SMT-LIB tester function expressions (must be non-null)
     * @param axioms SMT-LIB axiom expressions (must be non-null)
     * @throws NullPointerException if any parameter is null
     */
    public SealedTypeEncoding {
        // Nulls are rejected before copying because List.copyOf would throw without naming the
        // field.
        Objects.requireNonNull(encodingKind, "encodingKind");
        Objects.requireNonNull(testerExpressions, "testerExpressions");
        Objects.requireNonNull(axioms, "axioms");

        // Make defensive copies for immutability
        testerExpressions = List.copyOf(testerExpressions);
        axioms = List.copyOf(axioms);
    }

    /**
     * Kind of SMT-LIB encoding used for a sealed hierarchy.
     *
     * <p>The encoding strategy determines how subtypes are represented:</p>
     * <ul>
     *   <li>DATATYPE - SMT-LIB algebraic datatype with constructors</li>
     *   <li>TYPE_PREDICATE - Standard sorts with subtype relations</li>
     * </ul>
     */
    public enum EncodingKind {
        /**
         * SMT-LIB algebraic datatype encoding.
         *
         * <p>Used for simple hierarchies where all subtypes are final records.
         * Generates:</p>
         * <pre>
         * (declare-datatype Shape (
         *   (mk-Circle (radius Real))
         *   (mk-Square (side Real))
         * ))
         * </pre>
         */
        DATATYPE,

        /**
         * Type predicate encoding with uninterpreted functions.
         *
         * <p>Used for complex hierarchies with non-sealed or non-final subtypes.
         * Generates:</p>
         * <pre>
         * (declare-fun subtype (Type Type) Bool)
         * (assert (subtype Circle Shape))
         * ; Exhaustiveness (if closed):
         * (assert (forall ((x Type)) (=> (subtype x Shape) (or (= x Circle) (= x Polygon)))))
         * </pre>
         */
        TYPE_PREDICATE
    }
}
