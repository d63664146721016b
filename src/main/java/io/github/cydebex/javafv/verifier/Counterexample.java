package io.github.cydebex.javafv.verifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Structured representation of a counter-example found during verification.
 *
 * <p>Contains the variable assignments that violate a verification condition,
 * along with human-readable explanations and suggested fixes.</p>
 *
 * <h2>Example</h2>
 * <pre>{@code
 * Map<String, Object> values = Map.of("x", 10, "i", 0);
 * Counterexample ce = Counterexample.create(
 *     values,
 *     "Original counterexample from solver: ...",
 *     List.of(
 *         "Strengthen the loop invariant to enforce that i ≤ x",
 *         "Add a precondition that restricts the inputs"
 *     )
 * );
 *
 * Map<String, Object> vars = ce.getVariableValues();
 * String explanation = ce.getExplanation();
 * }</pre>
 */
public final class Counterexample {

    private final @NonNull Map<String, Object> variableValues;
    private final @NonNull String explanation;
    private final @NonNull List<String> suggestedFixes;

    private Counterexample(
        final @NonNull Map<String, Object> variableValues,
        final @NonNull String explanation,
        final @NonNull List<String> suggestedFixes
    ) {
        // Defensive copies into LinkedHashMap and ArrayList decouple the instance from the
        // caller's collections and keep the caller's iteration order; a null key or value in the
        // input is copied as is.
        this.variableValues = Collections.unmodifiableMap(
            new LinkedHashMap<>(Objects.requireNonNull(variableValues, "variableValues must not be null"))
        );
        this.explanation = Objects.requireNonNull(explanation, "explanation must not be null");
        this.suggestedFixes = Collections.unmodifiableList(
            new ArrayList<>(Objects.requireNonNull(suggestedFixes, "suggestedFixes must not be null"))
        );
    }

    /**
     * Factory method: Create a counterexample with explicit explanation and suggestions.
     *
     * @param variableValues Map of variable names to their values
     * @param explanation Human-readable explanation of the counterexample
     * @param suggestedFixes List of suggested fixes
     * @return Immutable Counterexample instance
     */
    public static @NonNull Counterexample create(
        final @NonNull Map<String, Object> variableValues,
        final @NonNull String explanation,
        final @NonNull List<String> suggestedFixes
    ) {
        return new Counterexample(variableValues, explanation, suggestedFixes);
    }

    /**
     * Factory method: Create a counterexample from just variable values.
     *
     * <p>Uses a default explanation and no suggested fixes.</p>
     *
     * @param variableValues Map of variable names to their values
     * @return Immutable Counterexample instance
     */
    public static @NonNull Counterexample fromVariableMap(final @NonNull Map<String, Object> variableValues) {
        // Default explanation with an empty fix list, for callers that only have the solver's
        // variable assignments.
        return new Counterexample(variableValues, "Counterexample found by solver", List.of());
    }

    /**
     * Returns the variable values that violate the verification condition.
     *
     * @return Unmodifiable map of variable names to values
     */
    public @NonNull Map<String, Object> getVariableValues() {
        return variableValues;
    }

    /**
     * Returns the human-readable explanation of the counterexample.
     *
     * @return Explanation string
     */
    public @NonNull String getExplanation() {
        return explanation;
    }

    /**
     * Returns the list of suggested fixes.
     *
     * @return Unmodifiable list of suggested fix descriptions
     */
    public @NonNull List<String> getSuggestedFixes() {
        return suggestedFixes;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Counterexample)) return false;
        final Counterexample other = (Counterexample) obj;
        // Map equality ignores entry order, so two instances with the same assignments in a
        // different order are equal.
        return variableValues.equals(other.variableValues)
            && explanation.equals(other.explanation)
            && suggestedFixes.equals(other.suggestedFixes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(variableValues, explanation, suggestedFixes);
    }

    /**
     * Returns a string representation of this counterexample.
     *
     * <p>Formats variable values, explanation, and suggested fixes.</p>
     *
     * @return String representation
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Counterexample{\n");
        sb.append("  variableValues=").append(formatVariableValues()).append(",\n");
        sb.append("  explanation='").append(explanation).append("',\n");
        sb.append("  suggestedFixes=").append(suggestedFixes).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Formats variable values for string representation.
     */
    private String formatVariableValues() {
        // An empty map prints as "{}"; otherwise entries print in insertion order, e.g. {x=10,
        // i=0}.
        if (variableValues.isEmpty()) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Object> entry : variableValues.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append(entry.getKey()).append("=").append(entry.getValue());
            first = false;
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Returns detailed information for debugging.
     *
     * <p>Provides complete details about the counterexample including
     * all variable values and full explanation text.</p>
     *
     * @return Detailed string with full information
     */
    public @NonNull String toDetailedString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Verification failed: ").append(explanation).append("\n\n");

        // The assignment and fix sections are omitted entirely when empty, leaving only the
        // explanation line.
        if (!variableValues.isEmpty()) {
            sb.append("Counter-example:\n");
            for (Map.Entry<String, Object> entry : variableValues.entrySet()) {
                sb.append("  ").append(entry.getKey()).append(" = ")
                  .append(entry.getValue()).append("\n");
            }
            sb.append("\n");
        }

        if (!suggestedFixes.isEmpty()) {
            sb.append("Suggested fixes:\n");
            for (int i = 0; i < suggestedFixes.size(); i++) {
                // Fixes are numbered from 1 for display, e.g. "  1. Add a precondition".
                sb.append("  ").append(i + 1).append(". ").append(suggestedFixes.get(i)).append("\n");
            }
        }

        return sb.toString();
    }
}
