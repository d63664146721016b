package io.github.cydebex.javafv.solver;

import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Metadata describing a solver backend.
 *
 * <p>The {@code name} ("Z3", "CVC5", "Yices", "Bitwuzla") is lowercased by
 * {@link SolverRegistry} to form the registry key.</p>
 *
 * <p>Thread safety: Immutable and thread-safe.</p>
 *
 * @param name display name of the solver
 * @param version solver version, or "unknown" if it could not be detected
 * @param capabilities logics and features the solver supports
 * @param metadata further facts about the binding, e.g. {@code "binding" -> "cli-subprocess"}
 */
public record SolverInfo(
        @NonNull String name,
        @NonNull String version,
        @NonNull SolverCapabilities capabilities,
        @NonNull Map<String, Object> metadata) {

    /**
     * Compact constructor with validation and defensive copying.
     *
     * @throws NullPointerException if any component is null
     */
    public SolverInfo {
        // These checks run before any field is set, so a SolverInfo with a null name, version or
        // capabilities cannot exist.
        Objects.requireNonNull(name, "name must not be null");
        Objects.requireNonNull(version, "version must not be null");
        Objects.requireNonNull(capabilities, "capabilities must not be null");
        // Map.copyOf throws NullPointerException on null keys or values. It returns an
        // unmodifiable map, so later changes to the caller's map do not show here.
        metadata = Map.copyOf(Objects.requireNonNull(metadata, "metadata must not be null"));
    }
}
