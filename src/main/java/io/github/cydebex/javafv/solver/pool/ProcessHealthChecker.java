/*
 * Reports whether pooled solver processes are still running, for a map keyed by solver name. The
 * map reference is kept rather than copied, so entries added or removed later are reflected in
 * each check. checkAll gives a liveness flag for every entry and logs a warning for each dead one,
 * while isHealthy checks a single name.
 */
package io.github.cydebex.javafv.solver.pool;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProcessHealthChecker {

    private static final Logger logger = LoggerFactory.getLogger(ProcessHealthChecker.class);

    private final @NonNull Map<String, PooledSolverProcess> processes;

    public ProcessHealthChecker(@NonNull final Map<String, PooledSolverProcess> processes) {
        this.processes = Objects.requireNonNull(processes, "processes must not be null");
    }

    public @NonNull Map<String, Boolean> checkAll() {
        // A LinkedHashMap keeps the results in the source map's iteration order.
        final Map<String, Boolean> results = new LinkedHashMap<>();

        for (final Map.Entry<String, PooledSolverProcess> entry : processes.entrySet()) {
            final boolean alive = entry.getValue().isAlive();
            results.put(entry.getKey(), alive);

            if (!alive) {
                logger.warn("Pooled solver process '{}' is dead", entry.getKey());
            }
        }

        return results;
    }

    public boolean isHealthy(@NonNull final String solverName) {
        Objects.requireNonNull(solverName, "solverName must not be null");

        final PooledSolverProcess process = processes.get(solverName);
        // An unknown solver name counts as unhealthy, the same as a dead process.
        if (process == null) {
            logger.debug("No pooled process for solver '{}'", solverName);
            return false;
        }

        return process.isAlive();
    }
}
