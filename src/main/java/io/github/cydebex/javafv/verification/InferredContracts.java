/*
 * Holds two lists of inferred precondition and postcondition strings as an immutable value. It
 * offers counts, a one-line summary, and merge, which concatenates two instances into a new one.
 */
package io.github.cydebex.javafv.verification;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

public record InferredContracts(
    @NonNull List<String> preconditions,
    @NonNull List<String> postconditions
) {
    public static final InferredContracts EMPTY = new InferredContracts(List.of(), List.of());

    /**
     * Null lists are rejected first. Each list is then replaced by an unmodifiable copy, so later
     * changes to the caller's list do not show up here. List.copyOf also throws on null elements.
     */
    public InferredContracts {
        Objects.requireNonNull(preconditions, "preconditions must not be null");
        Objects.requireNonNull(postconditions, "postconditions must not be null");
        preconditions = List.copyOf(preconditions);
        postconditions = List.copyOf(postconditions);
    }

    public boolean hasContracts() {
        return !preconditions.isEmpty() || !postconditions.isEmpty();
    }

    public boolean hasPreconditions() {
        return !preconditions.isEmpty();
    }

    public boolean hasPostconditions() {
        return !postconditions.isEmpty();
    }

    public int totalCount() {
        return preconditions.size() + postconditions.size();
    }
    public @NonNull String summarize() {
        if (!hasContracts()) {
            return "No contracts inferred";
        }
        return String.format("%d precondition(s), %d postcondition(s)",
            preconditions.size(), postconditions.size());
    }

    public @NonNull InferredContracts merge(@NonNull InferredContracts other) {
        Objects.requireNonNull(other, "other must not be null");

        // The shortcut compares by identity with EMPTY. Another instance holding two empty lists
        // still takes the copying path below, which gives the same contents.
        if (this == EMPTY) {
            return other;
        }
        if (other == EMPTY) {
            return this;
        }

        // The receiver's entries come first, then the other's, and duplicates are kept: [a] merged
        // with [a, b] gives [a, a, b].
        List<String> mergedPre = new java.util.ArrayList<>(preconditions);
        mergedPre.addAll(other.preconditions);

        List<String> mergedPost = new java.util.ArrayList<>(postconditions);
        mergedPost.addAll(other.postconditions);

        return new InferredContracts(mergedPre, mergedPost);
    }
}
