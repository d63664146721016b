package io.github.cydebex.javafv.solver;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Represents an unsatisfiable core from an SMT solver.
 *
 * <p>An unsat core is a minimal set of assertions that are mutually
 * unsatisfiable. It helps identify which assertions are conflicting
 * and contributed to the UNSAT result.
 *
 * <p>Example unsat core:
 * <pre>{@code
 * // If formula contains: (assert (! (= x 5) :named a))
 * //                      (assert (! (= x 6) :named b))
 * // The unsat core would be: ["a", "b"]
 * }</pre>
 *
 * <p>Thread safety: Immutable and thread-safe.
 *
 * @param assertionNames names of conflicting assertions (never null)
 * @param solverName name of the solver that produced this (never null)
 */
public record UnsatCore(
        @NonNull List<String> assertionNames,
        @NonNull String solverName) {

    /**
     * Compact constructor with validation.
     */
    public UnsatCore {
        Objects.requireNonNull(assertionNames, "assertionNames must not be null");
        Objects.requireNonNull(solverName, "solverName must not be null");
        // List.copyOf makes the stored list unmodifiable and independent of the caller's list, and
        // throws if any name is null.
        assertionNames = List.copyOf(assertionNames);
    }

    /**
     * Checks if this unsat core is empty.
     *
     * @return true if no assertions in core
     */
    public boolean isEmpty() {
        // An empty core is allowed; it means the solver reported no named assertions, not that the
        // core is missing.
        return assertionNames.isEmpty();
    }

    /**
     * Gets the number of assertions in the core.
     *
     * @return count of conflicting assertions
     */
    public int size() {
        return assertionNames.size();
    }
}
