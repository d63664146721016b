package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.MethodTree;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Derives invariants of final instance fields from the values constructors give them.
 *
 * <p>A final field keeps the value its initializer or constructor stores, so whatever holds
 * for all those values holds for the object's whole life; {@link InvariantAnalyzer} therefore
 * adds these predicates without a preservation check. For each final instance field whose
 * value comes from its initializer or from every constructor (those delegating with
 * {@code this(...)} excepted):
 * <ul>
 *   <li>an integral field gets the join of the stored values, e.g. {@code this.capacity >= 1}
 *       for {@code if (capacity <= 0) throw ...; this.capacity = capacity;} or
 *       {@code this.max == 10} for {@code max = 10};</li>
 *   <li>a reference field gets {@code this.items != \null} when every stored value is non-null
 *       (see {@link FieldBoundsDetector#isNonNullValue}).</li>
 * </ul>
 */
final class ConstructorInvariantExtractor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConstructorInvariantExtractor.class);

    /**
     * Creates an extractor. It keeps no state between calls.
     */
    ConstructorInvariantExtractor() {
        // stateless
    }

    /**
     * Returns the ACSL predicates that hold for the final instance fields after construction.
     *
     * @param classTree the class
     * @param structure its fields
     * @return predicates without the invariant keyword, in field declaration order
     */
    @NonNull List<String> analyzeConstructors(@NonNull ClassTree classTree, @NonNull ClassStructure structure) {
        Objects.requireNonNull(classTree, "classTree must not be null");
        Objects.requireNonNull(structure, "structure must not be null");
        List<MethodTree> constructors = FieldBoundsDetector.constructors(classTree);
        List<String> invariants = new ArrayList<>();

        for (ClassStructure.FieldDecl field : structure.getFields().values()) {
            // Static fields are not per object, and a non-final field can change after
            // construction, so neither gets an invariant.
            if (!field.isFinal() || field.isStatic()) {
                continue;
            }
            if (field.isIntegral()) {
                Interval range = storedRange(field, constructors);
                if (range != null) {
                    invariants.add(FieldBound.range(field.name(), range, false).toACSL());
                }
            } else if (!field.isPrimitive() && allStoredNonNull(field, constructors)) {
                invariants.add(FieldBound.nonNull(field.name(), false).toACSL());
            }
        }
        LOGGER.debug("Constructor invariants of {}: {}", classTree.getSimpleName(), invariants);
        return invariants;
    }

    private static @Nullable Interval storedRange(ClassStructure.FieldDecl field, List<MethodTree> constructors) {
        if (field.initializer() != null) {
            // Java forbids assigning a final field that has an initializer, so the constructors
            // need not be read here.
            return bounded(FieldBoundsDetector.valueInterval(field.initializer(), null));
        }
        // A single constructor that misses the field leaves its value unknown, so no invariant is
        // stated.
        if (!FieldBoundsDetector.assignedByAllConstructors(field.name(), constructors)) {
            return null;
        }
        Interval joined = null;
        for (MethodTree ctor : constructors) {
            for (ExpressionTree value : FieldBoundsDetector.assignments(field.name(), ctor)) {
                Interval v = FieldBoundsDetector.valueInterval(value, ctor);
                // Every stored value widens the range: 10 in one constructor and 20 in another
                // give [10, 20].
                joined = joined == null ? v : joined.join(v);
            }
        }
        // No assignment found at all also gives no invariant.
        return joined == null ? null : bounded(joined);
    }

    private static @Nullable Interval bounded(Interval interval) {
        // A fully unbounded interval states nothing, and an empty one with its low above its high
        // describes no value, so both yield null.
        boolean unbounded = interval.getLow() == Long.MIN_VALUE && interval.getHigh() == Long.MAX_VALUE;
        return unbounded || interval.getLow() > interval.getHigh() ? null : interval;
    }

    private static boolean allStoredNonNull(ClassStructure.FieldDecl field, List<MethodTree> constructors) {
        if (field.initializer() != null) {
            return FieldBoundsDetector.isNonNullValue(field.initializer(), null);
        }
        if (!FieldBoundsDetector.assignedByAllConstructors(field.name(), constructors)) {
            return false;
        }
        for (MethodTree ctor : constructors) {
            for (ExpressionTree value : FieldBoundsDetector.assignments(field.name(), ctor)) {
                if (!FieldBoundsDetector.isNonNullValue(value, ctor)) {
                    return false;
                }
            }
        }
        return true;
    }
}
