package io.github.cydebex.javafv.solver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceLoader;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry for discovering, managing, and routing to available solver backends.
 *
 * <p>Uses Java's {@link ServiceLoader} mechanism for pluggable solver discovery at runtime.
 * Provides a mapping from solver name (z3, cvc5, yices, bitwuzla) to
 * the corresponding {@link SolverBackend} implementation.</p>
 *
 * <h2>Lifecycle</h2>
 * <ul>
 *   <li>Discovers solvers via ServiceLoader</li>
 *   <li>Tests each solver's availability</li>
 *   <li>Maintains map of available backends</li>
 *   <li>Manages lifecycle of all backends</li>
 * </ul>
 *
 * <h2>Thread Safety</h2>
 * <p>The backend map is unmodifiable after construction.
 * The {@link #getAvailableSolvers()} list is unmodifiable.</p>
 *
 * <h2>Usage Pattern</h2>
 * <pre>{@code
 * try (SolverRegistry registry = SolverRegistry.create()) {
 *     // Discovers all available solvers via ServiceLoader
 *     SolverBackend z3 = registry.getSolver("z3");
 *     SolverResult result = z3.verify(request);
 *
 *     // Or iterate all available solvers
 *     for (SolverBackend solver : registry.getAvailableSolvers()) {
 *         System.out.println(solver.getInfo().name());
 *     }
 * }
 * }</pre>
 *
 * @see SolverBackend
 * @see ServiceLoader
 */
public final class SolverRegistry implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(SolverRegistry.class);
    private final @NonNull Map<String, SolverBackend> backends;
    /**
     * Not volatile and not synchronized, so concurrent close() calls may each close every backend.
     */
    private boolean closed;

    private SolverRegistry(@NonNull Map<String, SolverBackend> backends) {
        // Copying into a LinkedHashMap keeps discovery order, which getAvailableSolvers and the
        // routing input then follow.
        this.backends = Collections.unmodifiableMap(
            new LinkedHashMap<>(Objects.requireNonNull(backends, "backends must not be null")));
        this.closed = false;
    }

    /**
     * Creates a SolverRegistry by discovering all available solver backends
     * via Java ServiceLoader.
     *
     * <p>Each solver's availability is checked via {@link SolverBackend#isAvailable()}.
     * Only solvers that are properly installed and functional are included.</p>
     *
     * @return new registry instance; never null
     * @throws SolverException if no solvers are available
     */
    public static @NonNull SolverRegistry create() {
        var discovered = new LinkedHashMap<String, SolverBackend>();

        var loader = ServiceLoader.load(SolverBackend.class);
        for (SolverBackend backend : loader) {
            try {
                if (backend.isAvailable()) {
                    // Keys are lowercased here, but getSolver, findSolver and hasSolver match
                    // exactly, so callers must pass lowercase names. A second provider with the
                    // same lowercased name replaces the first without closing it.
                    var name = backend.getInfo().name().toLowerCase();
                    discovered.put(name, backend);
                    logger.info("Registered solver: {} v{}",
                        backend.getInfo().name(),
                        backend.getInfo().version());
                } else {
                    logger.warn("{} solver not available", backend.getInfo().name());
                    // An unavailable backend is closed right away because it never enters the
                    // registry that would otherwise close it.
                    backend.close();
                }
            } catch (Exception e) {
                // A backend that throws is neither registered nor closed.
                logger.warn("Failed to initialize solver: {}", e.getMessage());
                // Continue with other solvers
            }
        }

        if (discovered.isEmpty()) {
            throw new SolverException(
                "No SMT solvers available. Ensure at least one solver backend is on the classpath " +
                "with a META-INF/services provider entry.");
        }

        logger.info("SolverRegistry created with {} solver(s): {}",
            discovered.size(), discovered.keySet());

        return new SolverRegistry(discovered);
    }

    /**
     * Creates a SolverRegistry that registers ONLY the named solvers among
     * those discovered via ServiceLoader.
     *
     * <p>Solver names are matched case-insensitively. If a name matches no
     * provider, it is silently skipped.</p>
     *
     * @param requestedNames solver names to include (case-insensitive)
     * @return new registry instance; never null
     * @throws NullPointerException if requestedNames is null
     * @throws SolverException if none of the requested solvers are available
     */
    public static @NonNull SolverRegistry createForSolvers(@NonNull List<String> requestedNames) {
        Objects.requireNonNull(requestedNames, "requestedNames must not be null");

        var normalizedNames = requestedNames.stream()
            .map(String::toLowerCase)
            .toList();

        var discovered = new LinkedHashMap<String, SolverBackend>();
        var allAvailable = new ArrayList<String>();

        var loader = ServiceLoader.load(SolverBackend.class);
        for (SolverBackend backend : loader) {
            try {
                // The name is read before the availability check, so a provider that throws from
                // getInfo() is skipped entirely.
                var name = backend.getInfo().name().toLowerCase();
                if (backend.isAvailable()) {
                    allAvailable.add(name);
                    if (normalizedNames.contains(name)) {
                        discovered.put(name, backend);
                        logger.info("Registered requested solver: {} v{}",
                            backend.getInfo().name(),
                            backend.getInfo().version());
                    } else {
                        // Available but not requested, so it is closed here since the registry
                        // will not own it.
                        backend.close();
                    }
                } else {
                    logger.warn("{} solver not available", backend.getInfo().name());
                    backend.close();
                }
            } catch (Exception e) {
                logger.warn("Failed to initialize solver: {}", e.getMessage());
            }
        }

        if (discovered.isEmpty()) {
            throw new SolverException(
                "None of the requested solvers are available. " +
                "Requested: " + normalizedNames + ". " +
                "Available: " + (allAvailable.isEmpty() ? "none" : allAvailable));
        }

        logger.info("SolverRegistry created with {} of {} requested solver(s): {}",
            discovered.size(), normalizedNames.size(), discovered.keySet());

        return new SolverRegistry(discovered);
    }

    /**
     * Creates a SolverRegistry from pre-configured backends.
     * Package-private for unit testing with mock backends.
     */
    static @NonNull SolverRegistry ofBackends(@NonNull Map<String, SolverBackend> backends) {
        Objects.requireNonNull(backends, "backends must not be null");
        // Empty maps are rejected, matching create(), so the orchestrator never sees a registry
        // with zero solvers.
        if (backends.isEmpty()) {
            throw new SolverException("At least one solver backend is required");
        }
        return new SolverRegistry(backends);
    }

    /**
     * Obtains a solver backend by name for direct solver selection.
     *
     * @param name solver name: "z3", "cvc5", "yices", "bitwuzla" (case-sensitive)
     * @return solver backend; never null
     * @throws NullPointerException if name is null
     * @throws SolverException if solver name is not recognized or not available
     */
    public @NonNull SolverBackend getSolver(@NonNull String name) {
        Objects.requireNonNull(name, "name must not be null");
        var backend = backends.get(name);
        if (backend == null) {
            throw new SolverException(
                "No solver registered with name '" + name + "'. " +
                "Available solvers: " + getAvailableSolverNames());
        }
        return backend;
    }

    /**
     * Looks up a solver by name.
     *
     * @param name solver name (case-sensitive)
     * @return Optional containing the solver backend if available, empty otherwise
     * @throws NullPointerException if name is null
     */
    public @NonNull Optional<SolverBackend> findSolver(@NonNull String name) {
        Objects.requireNonNull(name, "name must not be null");
        return Optional.ofNullable(backends.get(name));
    }

    /**
     * Returns all available solver backends.
     *
     * @return immutable list of available backends; never null
     */
    public @NonNull List<SolverBackend> getAvailableSolvers() {
        // A fresh copy on each call, in registration order.
        return List.copyOf(backends.values());
    }

    /**
     * Returns names of all available solvers.
     *
     * @return list of solver names (e.g., ["z3", "cvc5"]); never null
     */
    public @NonNull List<String> getAvailableSolverNames() {
        return List.copyOf(backends.keySet());
    }

    /**
     * Checks if a solver is registered by name.
     *
     * @param name solver name (case-sensitive)
     * @return true if solver is available
     * @throws NullPointerException if name is null
     */
    public boolean hasSolver(@NonNull String name) {
        Objects.requireNonNull(name, "name must not be null");
        return backends.containsKey(name);
    }

    /**
     * Returns the number of available solvers.
     *
     * @return count of available solvers
     */
    public int solverCount() {
        return backends.size();
    }

    /**
     * Closes all solver backends and releases native resources.
     *
     * <p>Safe to call multiple times. Redundant calls are ignored.</p>
     */
    @Override
    public void close() {
        if (!closed) {
            logger.debug("Closing SolverRegistry with {} solver(s)", backends.size());
            for (var entry : backends.entrySet()) {
                try {
                    logger.debug("Closing solver backend: {}", entry.getKey());
                    entry.getValue().close();
                } catch (Exception e) {
                    logger.warn("Error closing solver backend '{}': {}", entry.getKey(), e.getMessage());
                    // Continue closing other backends
                }
            }
            // The flag is set only after every backend has had its close attempted. A backend that
            // throws is logged and not retried on later calls.
            closed = true;
        }
    }
}
