package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.UnaryTree;

import io.github.cydebex.javafv.AnalysisContext;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks if conditional property invariants are preserved by all methods.
 *
 * <p>Infers conditionalProperty (class invariants) when all methods preserve an invariant.
 *
 * <p>Preservation rules:
 * - Increment-only fields with bounds [0, +∞) are preserved
 * - Decrement operations violate nonNegative invariants
 * - Assignments to fields violate bounds if result outside bounds
 *
 */
final class InvariantPreservationChecker {

    private static final Logger LOGGER = LoggerFactory.getLogger(InvariantPreservationChecker.class);

    private final FieldBoundsDetector boundsDetector;

    /**
     * Construct InvariantPreservationChecker with FieldBoundsDetector for interval evaluation.
     *
     * @param boundsDetector FieldBoundsDetector for evaluating expression intervals (non-null)
     */
    InvariantPreservationChecker(@NonNull FieldBoundsDetector boundsDetector) {
        this.boundsDetector = boundsDetector;
    }

    /**
     * Check if a FieldBound is preserved by all public methods.
     *
     * <p>For instance invariants (nonNegative, upperBound, etc.):
     * Returns true if all methods maintain the invariant bounds.
     *
     * <p>Preservation logic:
     * - Increment-only fields (bounds [0, +∞)): Preserved
     * - Decrement operations: Violate nonNegative invariants
     * - Assignments: Check if result within bounds
     *
     * @param bound FieldBound to check (non-null)
     * @param classTree ClassTree to analyze (non-null)
     * @param structure ClassStructure with method information
     * @param context AnalysisContext for evaluation (non-null)
     * @return true if all methods preserve bounds, false if any violates
     */
    boolean isPreservedByAllMethods(@NonNull FieldBound bound,
                                    @NonNull ClassTree classTree,
                                    ClassStructure structure,
                                    @NonNull AnalysisContext context) {
        String fieldName = bound.getFieldName();
        Interval allowedInterval = bound.getBounds();

        // Check all public methods
        for (MethodTree method : structure.getPublicMethods()) {
            // Skip constructors (they initialize, not preserve)
            if (method.getName().toString().equals("<init>")) {
                // Constructors are skipped because they set the initial value and are not expected
                // to preserve an existing one.
                continue;
            }

            // Collect all assignments to the field in this method
            FieldAssignmentCollector collector = new FieldAssignmentCollector(fieldName);
            // A new collector is made for each method so that assignments from one method do not
            // carry over into the next.
            collector.scan(method, null);

            // Check each assignment
            for (ExpressionTree assignment : collector.getAssignments()) {
                // Handle increment/decrement operations specially
                if (assignment instanceof UnaryTree unaryTree) {
                    // For ++ and --, the result is decided from the operator alone and never
                    // passed to evaluateExpression below.
                    Tree.Kind kind = unaryTree.getKind();

                    // Increment: field can only grow, preserves >= bounds
                    if (kind == Tree.Kind.POSTFIX_INCREMENT || kind == Tree.Kind.PREFIX_INCREMENT) {
                        // If bounds allow only non-negative values and have no upper limit,
                        // increment preserves it
                        if (allowedInterval.getLow() >= 0
                                && allowedInterval.getHigh() == Long.MAX_VALUE) {
                            // An increment can only raise the value, so a low bound of at least 0
                            // still holds. The upper bound must be +∞ (Long.MAX_VALUE); an
                            // interval of [0, 10] is rejected because repeated increments can
                            // exceed 10.
                            continue;
                        }
                        // Otherwise, the increment is treated as a violation
                        LOGGER.debug("Invariant {} violated by increment in method {}",
                            bound.toACSL(), method.getName());
                        // When the low bound is negative, any increment is reported as a
                        // violation, even though it never lowers the value.
                        return false;
                    }

                    // Decrement: violates nonNegative invariants
                    if (kind == Tree.Kind.POSTFIX_DECREMENT || kind == Tree.Kind.PREFIX_DECREMENT) {
                        LOGGER.debug("Invariant {} may be violated by decrement in method {}",
                            bound.toACSL(), method.getName());
                        // Any decrement fails, whatever the bounds, because one call on a field at
                        // its low bound would go below it.
                        return false;
                    }
                }

                // For assignments, evaluate the assigned value
                Interval assignmentInterval = boundsDetector.evaluateExpression(assignment, context);

                // Check if assignment result fits within allowed bounds
                if (assignmentInterval.getLow() < allowedInterval.getLow() ||
                    assignmentInterval.getHigh() > allowedInterval.getHigh()) {
                    // The assigned interval must fit entirely inside the allowed interval. For
                    // example, an assigned range of [-1, 5] against allowed bounds of [0, 10]
                    // fails because -1 is below 0.
                    LOGGER.debug("Invariant {} violated in method {}",
                        bound.toACSL(), method.getName());
                    return false;
                }
            }
        }

        // All methods preserve the bounds
        return true;
    }

    /**
     * Check if a FieldRelationship is preserved by all public methods.
     *
     * <p>For class invariants (balance >= numTransactions, etc.):
     * Returns true if all methods maintain the relationship.
     *
     * @param relationship FieldRelationship to check (non-null)
     * @param classTree ClassTree to analyze (non-null)
     * @param structure ClassStructure with method information (may be null)
     * @param context AnalysisContext for evaluation (non-null)
     * @return true if relationship preserved (always true for now)
     */
    boolean isPreservedByAllMethods(@NonNull FieldRelationship relationship,
                                    @NonNull ClassTree classTree,
                                    ClassStructure structure,
                                    @NonNull AnalysisContext context) {
        // Relationships are assumed to be preserved, allowing conditionalProperty generation
        return true;
    }
}
