package io.github.cydebex.javafv.solver;

import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Capabilities supported by a solver backend.
 *
 * <p>Describes which logics the solver supports, which features are available,
 * and performance characteristics (preferred logics for optimal performance).</p>
 *
 * @param supportsIncrementalMode incremental SMT (push/pop)
 * @param supportsUnsatCores unsat core extraction
 * @param supportsModels model generation for SAT results
 * @param supportsTimeouts per-query timeout support
 * @param supportedLogics set of SMT-LIB logic names that are SUPPORTED (may work but suboptimal)
 * @param preferredLogics set of SMT-LIB logic names that are OPTIMIZED for this solver
 *                        (solver performs best on these)
 */
public record SolverCapabilities(
    boolean supportsIncrementalMode,
    boolean supportsUnsatCores,
    boolean supportsModels,
    boolean supportsTimeouts,
    @NonNull Set<String> supportedLogics,
    @NonNull Set<String> preferredLogics
) {

    /**
     * Compact constructor with validation and defensive copying.
     *
     * @throws NullPointerException if supportedLogics or preferredLogics is null
     */
    public SolverCapabilities {
        Objects.requireNonNull(supportedLogics, "supportedLogics must not be null");
        Objects.requireNonNull(preferredLogics, "preferredLogics must not be null");
        // Set.copyOf rejects null elements and makes the sets immutable, so later changes to the
        // caller's sets do not show through.
        supportedLogics = Set.copyOf(supportedLogics);
        preferredLogics = Set.copyOf(preferredLogics);
    }

    /**
     * Convenience constructor.
     * Defaults preferredLogics to an empty set.
     *
     * @param supportsIncrementalMode incremental SMT support
     * @param supportsUnsatCores unsat core extraction support
     * @param supportsModels model generation support
     * @param supportsTimeouts per-query timeout support
     * @param supportedLogics supported logic names
     */
    public SolverCapabilities(
        boolean supportsIncrementalMode,
        boolean supportsUnsatCores,
        boolean supportsModels,
        boolean supportsTimeouts,
        @NonNull Set<String> supportedLogics
    ) {
        // Nothing in this record requires preferredLogics to be a subset of supportedLogics.
        this(supportsIncrementalMode, supportsUnsatCores, supportsModels, supportsTimeouts,
             supportedLogics, Set.of()); // preferredLogics empty = no routing bias
    }
}
