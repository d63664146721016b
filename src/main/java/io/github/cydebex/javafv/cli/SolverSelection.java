package io.github.cydebex.javafv.cli;

import java.util.List;

/**
 * Solver selection enum.
 *
 * <p>Use {@link #solverNames()} to obtain the list of solver binary names
 * for this selection.
 */
public enum SolverSelection {
    /** Run only Z3 solver. */
    Z3,
    /** Run only CVC5 solver. */
    CVC5,
    /** Run only Yices solver. */
    YICES,
    /** Run only Bitwuzla solver. */
    BITWUZLA,
    /** Run all four solvers: Z3, CVC5, Yices, Bitwuzla. */
    ALL;

    /**
     * Returns the list of solver binary names corresponding to this selection.
     *
     * @return immutable list of solver names (never empty)
     */
    public List<String> solverNames() {
        // The switch covers every constant with no default, so adding a constant without a case is
        // a compile error.
        return switch (this) {
            case Z3 -> List.of("z3");
            case CVC5 -> List.of("cvc5");
            case YICES -> List.of("yices");
            case BITWUZLA -> List.of("bitwuzla");
            // The order here is the order in which ALL lists the solvers.
            case ALL -> List.of("z3", "cvc5", "yices", "bitwuzla");
        };
    }
}
